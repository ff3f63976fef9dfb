/*
 * Fetches the goods recommended for a region and live area and returns them as a list of
 * SugGoodInfo. The constructor sends the token, region and live area, calls
 * TaskUtil.addCommonParam with false, and stores the GET request. After preProcess accepts the
 * JSON, parseResponse deserializes "data" as an array. On a thrown error it calls the callback
 * with EXCEPTION if one is set, then returns null.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.SugGoodInfo;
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

public class GetSugGoodListTask extends ZhiMaTask {

	public GetSugGoodListTask(ITaskCallback callback, Context context,String region_id,
			String live_area_id,String token) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// token, region_id and live_area_id are added as given; none of them is checked for null
		// or blank.
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("region_id", region_id));
		params.add(new BasicNameValuePair("live_area_id", live_area_id));
		TaskUtil.addCommonParam(context, params, false);

		String url = GlobalConstants.BASE_URL + "recommend/goods_list?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		// query string carries the token, so it is not logged
		LogUtil.d("url = " + GlobalConstants.BASE_URL + "recommend/goods_list");
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		Duration.setStart();
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			
			if (preProcess(obj)) {
				// An absent "data" leaves this empty list as the result, so callers get an empty
				// list rather than null.
				List<SugGoodInfo> sugGoodInfos = new ArrayList<SugGoodInfo>();
				if (obj.has("data")) {
					Gson gson = new Gson();

					// Here "data" is expected to be the array itself. A non-array value makes Gson
					// throw, and the catch reports EXCEPTION.
					sugGoodInfos = gson.fromJson(obj.optString("data"), new TypeToken<ArrayList<SugGoodInfo>>() {
					}.getType());
				}
				// The duration is logged only on this accepted path.
				Duration.setEnd();
				LogUtil.d("duration = " + Duration.getDuration());

				returnObj = sugGoodInfos;
			}
		} catch (Exception e) {
			if(getCallBack()!=null){
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		return returnObj;
	}
}
