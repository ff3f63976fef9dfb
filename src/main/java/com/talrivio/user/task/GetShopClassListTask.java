/*
 * Fetches the store classes recommended for a region and live area and returns them as a list of
 * ShopClass. The constructor adds the token itself, calls TaskUtil.addCommonParam with false, and
 * builds the GET request. Once preProcess accepts the JSON, parseResponse deserializes "data" as
 * an array. Thrown errors reach the callback as EXCEPTION only when a callback is set.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.ShopClass;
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

public class GetShopClassListTask extends ZhiMaTask {
	public GetShopClassListTask(ITaskCallback callback, Context context,String region_id,
			String live_area_id,String token) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("region_id", region_id));
		params.add(new BasicNameValuePair("live_area_id", live_area_id));
		TaskUtil.addCommonParam(context, params, false);

		String url = GlobalConstants.BASE_URL + "recommend/store_class_list?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		// query string carries the token, so it is not logged
		LogUtil.d("url = " + GlobalConstants.BASE_URL + "recommend/store_class_list");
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
				// Starting from an empty list means a response without "data" returns an empty
				// list, not null.
				List<ShopClass> shopClassess = new ArrayList<ShopClass>();
				if (obj.has("data")) {
					Gson gson = new Gson();

					// If "data" is present but not a JSON array, Gson throws and the callback gets
					// EXCEPTION.
					shopClassess = gson.fromJson(obj.optString("data"), new TypeToken<ArrayList<ShopClass>>() {
					}.getType());
				}
				// Timing is ended and logged only when preProcess accepts the response.
				Duration.setEnd();
				LogUtil.d("duration = " + Duration.getDuration());

				returnObj = shopClassess;
			}
		} catch (Exception e) {
			if(getCallBack()!=null){
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		// This is null when preProcess rejects the JSON or an exception was thrown.
		return returnObj;
	}
}
