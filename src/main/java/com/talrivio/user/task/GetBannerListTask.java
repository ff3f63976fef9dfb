/*
 * Fetches the banner list for a region and live area with a GET request and turns the
 * data.banner_list JSON array into a list of BannerInfo. All parameters ride in the query string.
 * parseResponse returns that list when preProcess accepts the reply, and null otherwise.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.BannerInfo;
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

public class GetBannerListTask extends ZhiMaTask {

	/**
	 * regionId and live_area_id are separate arguments, sent as region_id and live_area_id
	 * respectively.
	 */
	public GetBannerListTask(ITaskCallback callback, Context context,
			String regionId, String live_area_id, String token) {
		super();
		setCallback(callback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("region_id", regionId));
		params.add(new BasicNameValuePair("live_area_id", live_area_id));
		// This task passes false to addCommonParam, as several other tasks do.
		TaskUtil.addCommonParam(context, params, false);
		String url = GlobalConstants.BASE_URL + "recommend/banner_list?"
				+ HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		LogUtil.d("url = " + url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		Duration.setStart();
		try {
			JSONObject object = new JSONObject(Utils.getContent(response));
			if (preProcess(object)) {
				JSONObject dataObject = object.getJSONObject("data");
				Gson gson = new Gson();
				// getString throws when banner_list is missing, and the catch turns that into an
				// EXCEPTION callback and a null result; a JSON null value makes Gson return null
				// instead of a list.
				List<BannerInfo> banners = gson.fromJson(dataObject
						.getString("banner_list"),
						new TypeToken<ArrayList<BannerInfo>>() {
						}.getType());
				returnObj = banners;
				// Timing is closed only on the success path; a rejected reply or an exception
				// skips the duration log.
				Duration.setEnd();
				LogUtil.d("duration = " + Duration.getDuration());
			}
		} catch (Exception e) {
			// The callback is null-checked before the exception is reported, so a task built
			// without a callback simply returns null.
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		return returnObj;
	}

}
