/*
 * Requests live areas whose name matches a keyword within a region and returns the response's
 * "data" array as a list of LiveAreaInfo. The constructor only builds the GET request and stores
 * it in mHttpUriRequest. parseResponse later reads the body and deserializes it only when
 * preProcess accepts the JSON. Any thrown error is reported to the callback as EXCEPTION.
 */
package com.talrivio.user.task;

import android.content.Context;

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

public class GetLiveAreaListByKeywordTask extends ZhiMaTask {

	public GetLiveAreaListByKeywordTask(ITaskCallback callback, Context context, String keyword, String region_id) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// keyword must be non-null because trim() is called on it. Only the outer blanks are
		// removed, so "  oak park " is sent as "oak park".
		params.add(new BasicNameValuePair("name", keyword.trim()));
		params.add(new BasicNameValuePair("region_id", region_id));
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "suggest/live_area_list?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		LogUtil.d("url = " + url);
	}

	@SuppressWarnings({ "unused", "rawtypes" })
	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		Duration.setStart();
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				Gson gson = new Gson();

				// getString throws if "data" is missing. The catch then reports EXCEPTION to the
				// callback, and the method still returns null.
				List<LiveAreaInfo> liveAreaInfos = gson.fromJson(obj.getString("data"), new TypeToken<ArrayList<LiveAreaInfo>>() {
				}.getType());

				returnObj = liveAreaInfos;
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		// This is null when preProcess rejects the JSON or parsing threw; otherwise it is the
		// deserialized list.
		return returnObj;
	}
}
