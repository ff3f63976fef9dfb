/*
 * Searches live areas by name, optionally limited to a city, and returns the response's "data"
 * array as an ArrayList of LiveAreaInfo. The constructor adds only the filters that were supplied,
 * then the parameters from TaskUtil.addCommonParam. parseResponse deserializes only when
 * preProcess accepts the JSON, and on that path it never returns a null list.
 */
package com.talrivio.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.LiveAreaInfo;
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

public class GetLiveAreaListTask extends ZhiMaTask {

	public GetLiveAreaListTask(Context context, ITaskCallback callBack, String search, String city_id) {
		super.setCallback(callBack);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (search != null) {
			// Every space is removed, not just the outer ones, so "oak park" is sent as "oakpark".
			// A null search leaves the name filter out.
			params.add(new BasicNameValuePair("name", search.replace(" ", "")));
		}
		// A null or empty city_id omits the filter instead of sending an empty value.
		if(!TextUtils.isEmpty(city_id)){
			params.add(new BasicNameValuePair("city_id", city_id));
		}
		
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "search/live_area_list?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@SuppressWarnings("unused")
	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		ArrayList<LiveAreaInfo> list = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject dataObj = new JSONObject(responseStr);
			if (preProcess(dataObj)) {
				Gson gson = new Gson();
				ArrayList<LiveAreaInfo> liveAreaInfos = gson.fromJson(dataObj.optString("data"),
						new TypeToken<ArrayList<LiveAreaInfo>>() {
						}.getType());
				// When "data" is missing, optString gives an empty string and Gson yields null.
				// Substituting an empty list keeps callers from seeing null on success.
				if(liveAreaInfos == null){
					liveAreaInfos = new ArrayList<LiveAreaInfo>();
				}
				list = liveAreaInfos;
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			// Failures report EXCEPTION to the callback and return null.
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		return list;
	}
}
