/*
 * Requests a fresh token with a POST whose form body holds only the common parameters, and returns
 * the new token and uid as a Pair. The constructor prepares mHttpUriRequest. parseResponse checks
 * the reply with preProcess and then reads the "data" object. Errors go to the callback as
 * EXCEPTION when one is set, and the result is then null.
 */
package com.talrivio.user.task;

import android.content.Context;
import android.util.Pair;

import com.talrivio.user.GlobalConstants;
import com.talrivio.user.util.Duration;
import com.talrivio.user.util.LogUtil;
import com.talrivio.user.util.TaskUtil;
import com.talrivio.user.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class RefreshTokenTask extends ZhiMaTask {
	public RefreshTokenTask(ITaskCallback callback, Context context, String token) {
		setCallback(callback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The common parameters, added with the flag true, are the whole content of the request,
		// and the URL has no query string.
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "user/refresh_token";
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			LogUtil.d(e.toString());
		}
		mHttpUriRequest = httpPost;
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);

			if (preProcess(obj)) {
				// A missing "data" object throws into the catch, and a missing token or uid
				// becomes "". The Pair order is token then uid, as in the login task.
				JSONObject dataObj = obj.getJSONObject("data");
				String token = dataObj.optString("token");
				String uid = dataObj.optString("uid");
				Pair<String, String> data = new Pair<String, String>(token, uid);
				returnObj = data;
			}
		} catch (Exception e) {
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		return returnObj;
	}
}
