/*
 * Sends a logout POST carrying the given token and the common parameters, and returns the reply's
 * "data" field as a string. The constructor builds mHttpUriRequest. parseResponse reads the body
 * and lets preProcess decide whether it is accepted before it extracts anything. Read or JSON
 * errors go to the callback as EXCEPTION when one is set, and the result is then null.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.talrivio.user.GlobalConstants;
import com.talrivio.user.net.HttpUtils;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LogoutTask extends ZhiMaTask {
	public LogoutTask(ITaskCallback callback, Context context, String token) {
		setCallback(callback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Common parameters and the given token are both appended to the URL and sent as the form
		// body; the stored token is already cleared when logout runs.
		TaskUtil.addCommonParam(context, params, false);
		// The token is added after the common parameters, so it comes last in both the query
		// string and the body.
		params.add(new BasicNameValuePair("token", token));
		String url = GlobalConstants.BASE_URL + "user/logout?" + HttpUtils.buildParamListInHttpRequest(params);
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
				// optString gives "" when "data" is absent, so an accepted reply yields a non-null
				// string and a rejected one yields null.
				String data = obj.optString("data");
				returnObj = data;
			}
		}  catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		return returnObj;
	}
}
