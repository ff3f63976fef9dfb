/*
 * The constructor builds the whole GET request up front: goods_ids plus the common parameters,
 * encoded into the query of goods/goods_list_by_ids. parseResponse later reads the body, lets
 * preProcess judge the reply, and turns data.goods_list into a List of GoodInfo through Gson. A
 * reply that preProcess rejects gives null. A parse failure is reported to the callback as
 * EXCEPTION before null is returned.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.net.HttpUtils;
import com.talrivio.user.util.Duration;
import com.talrivio.user.util.LogUtil;
import com.talrivio.user.util.TaskUtil;
import com.talrivio.user.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The goods of the comma-joined goods_ids, as a List of GoodInfo; ids the server does not know are
 * left out.
 */
public class GetGoodListByIdsTask extends ZhiMaTask {

	public GetGoodListByIdsTask(ITaskCallback callback, Context context,
			String goodsIds) {
		super();
		setCallback(callback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_ids", goodsIds));
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "goods/goods_list_by_ids?"
				+ HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		LogUtil.d("url = " + url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		// Duration's start and end are static and shared by every task that times itself.
		Duration.setStart();
		try {
			String responseStr = Utils.getContent(response);
			JSONObject object = new JSONObject(responseStr);
			if (preProcess(object)) {
				// A reply without a data object throws here and takes the EXCEPTION path.
				List<GoodInfo> goodInfos = new Gson().fromJson(
						object.getJSONObject("data").optString("goods_list"),
						new TypeToken<ArrayList<GoodInfo>>() {
						}.getType());
				returnObj = goodInfos;
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}

		Duration.setEnd();
		LogUtil.d("GetGoodListByIdsTask-----duration = "
				+ Duration.getDuration());
		return returnObj;
	}

}
