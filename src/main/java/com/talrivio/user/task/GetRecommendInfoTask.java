/*
 * Fetches recommendation content for a region and live area and returns the response's "data"
 * object as a RecommendInfo. The token is put into the query by this class, and
 * TaskUtil.addCommonParam is called with false. parseResponse deserializes once preProcess accepts
 * the JSON. It reports thrown errors as EXCEPTION only when a callback is set.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.RecommendInfo;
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

public class GetRecommendInfoTask extends ZhiMaTask{

	/**
	 * regionId is sent as region_id and live_area_id as live_area_id, so callers must pass the
	 * region first. The token is added explicitly here.
	 */
	public GetRecommendInfoTask(ITaskCallback callback, Context context, String regionId,String live_area_id,String token) {

		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("region_id", regionId));
		params.add(new BasicNameValuePair("live_area_id", live_area_id));
		TaskUtil.addCommonParam(context, params, false);

		String url = GlobalConstants.BASE_URL + "recommend/index?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		// query string carries the token, so it is not logged
		LogUtil.d("url = " + GlobalConstants.BASE_URL + "recommend/index");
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
				Gson gson = new Gson();

				// optString gives an empty string when "data" is missing, and Gson then returns
				// null. So the result can be null even when preProcess accepted the response.
				RecommendInfo info = gson.fromJson(obj.optString("data"), RecommendInfo.class);
				returnObj = info;
				// Timing is ended and logged only on this accepted path; a rejected or failed
				// response leaves it unlogged.
				Duration.setEnd();
				LogUtil.d("duration = " + Duration.getDuration());
			}
		} catch (Exception e) {
			if(getCallBack()!=null){
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		return returnObj;
	}
}
