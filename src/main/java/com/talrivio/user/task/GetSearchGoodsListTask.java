/*
 * Searches goods by keyword, optionally narrowed by live area, region and store, one page at a
 * time. It returns a SearchObjResult holding the GoodInfo list and an end-of-results flag. The
 * constructor builds the GET request from these filters plus TaskUtil.addCommonParam. Once
 * preProcess accepts the JSON, parseResponse reads "end" and the array nested at
 * "data.goods_list".
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.logic.SearchObjResult;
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

//搜索
public class GetSearchGoodsListTask extends ZhiMaTask {

	public GetSearchGoodsListTask(Context context, ITaskCallback callBack, String search,
			String live_area_id, String Store_id, String region_id, int p) {

		super.setCallback(callBack);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (search != null) {
			// All spaces are removed, so "red apple" is sent as "redapple". A null search omits
			// keyword altogether.
			params.add(new BasicNameValuePair("keyword", Utils.getString(search.replace(" ", ""), "")));
		}
		params.add(new BasicNameValuePair("live_area_id", Utils.getString(live_area_id, "")));
		params.add(new BasicNameValuePair("region_id", Utils.getString(region_id, "")));
		params.add(new BasicNameValuePair("store_id", Utils.getString(Store_id, "")));
		// Page numbers below 1 leave p out of the query; for example, p = 0 sends no page.
		if(p >= 1){
			params.add(new BasicNameValuePair("p", String .valueOf(p)));
		}
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "search/goods_list?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		SearchObjResult returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject dataObj = new JSONObject(responseStr);
			if (preProcess(dataObj)) {
				Gson gson = new Gson();

				// A missing "end" defaults to 1, so isEnd is true unless the server sends another
				// value. For example, end 0 gives false.
				boolean isEnd = (dataObj.optInt("end", 1) == 1);
				
				List<GoodInfo> goodInfos = new ArrayList<GoodInfo>();
				// Without "data" the result keeps an empty list. With it, "data" must be an object
				// holding goods_list, or the getters throw and the callback gets EXCEPTION.
				if (dataObj.has("data")) {
					JSONObject data = dataObj.getJSONObject("data");
					String strGoodsJson = data.getString("goods_list");

					goodInfos = gson.fromJson(strGoodsJson, new TypeToken<ArrayList<GoodInfo>>() {
					}.getType());
				}
				
				SearchObjResult searchObjResult = new SearchObjResult();
				searchObjResult.object = goodInfos;
				searchObjResult.isEnd = isEnd;
				
				returnObj = searchObjResult;
			}

		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			// Failures report EXCEPTION to the callback and leave the result null.
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		return returnObj;
	}
}
