/*
 * Logs in with a mobile number and captcha, POSTing them with client_id and the common parameters,
 * and returns the reply's token and uid as a Pair. The constructor prepares mHttpUriRequest.
 * parseResponse runs once the reply arrives, checks it with preProcess and then reads the "data"
 * object. Read or parse errors go to the callback as EXCEPTION when one is set, and the result is
 * then null.
 */
package com.talrivio.user.task;

import android.content.Context;
import android.util.Pair;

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

public class LoginTask extends ZhiMaTask {
	public LoginTask(ITaskCallback callback, Context context, String mobile, String captcha, String client_id) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("captcha", captcha));
		params.add(new BasicNameValuePair("client_id", client_id));
		// Common parameters are added with the flag false here, while the voucher and address
		// tasks pass true.
		TaskUtil.addCommonParam(context, params, false);
		// The same parameters go both into the URL query string and into the form body below.
		String url = GlobalConstants.BASE_URL + "user/login?" + HttpUtils.buildParamListInHttpRequest(params);
		HttpPost httpPost = new HttpPost(url);
		try {
			// If this throws, the exception is only logged and the POST carries no entity.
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
				// getJSONObject throws when "data" is missing or is not an object, which lands in
				// the catch; optString then gives "" for a missing token or uid. The Pair holds
				// the token first and the uid second.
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
