/*
 * Resolves a longitude, latitude and point-of-interest string into the user's live area, returned
 * as a LiveAreaInfo parsed from the reply's data field. The inputs go in the query string of a GET
 * request. parseResponse returns null when preProcess rejects the reply or parsing fails.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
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

public class GetLiveAreaIdTask extends ZhiMaTask {

	public GetLiveAreaIdTask(ITaskCallback callback, Context context,
			double longitude, double latitude, String poi) {
		super();
		setCallback(callback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Appending "" turns each double into its Double.toString form, and a null poi becomes the
		// text "null" instead of being left out.
		params.add(new BasicNameValuePair("longitude", longitude + ""));
		params.add(new BasicNameValuePair("latitude", latitude + ""));
		params.add(new BasicNameValuePair("poi", poi + ""));
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "location/live_area?"
				+ HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		LogUtil.d("url = " + url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject object = new JSONObject(responseStr);
			if (preProcess(object)) {
				// getString throws when data is missing, and the catch reports that to the
				// callback as EXCEPTION with a null result.
				String dataStr = object.getString("data");
				Gson gson = new Gson();
				LiveAreaInfo liveAreaInfo = gson.fromJson(dataStr,
						LiveAreaInfo.class);
				returnObj = liveAreaInfo;
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		return returnObj;
	}

}
