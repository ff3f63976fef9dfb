/*
 * Fetches the current user's profile with a GET request carrying the token in its query string,
 * and decodes the reply's "data" into a ProfileInfo. parseResponse checks the reply with
 * preProcess first. Read or parse errors go to the callback as EXCEPTION when one is set, and the
 * result is then null.
 */
package com.talrivio.user.task;

import com.google.gson.Gson;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.ProfileInfo;
import com.talrivio.user.net.HttpUtils;
import com.talrivio.user.util.Duration;
import com.talrivio.user.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RefreshProfileInfoTask extends ZhiMaTask {

	public RefreshProfileInfoTask(ITaskCallback callBack, String token) {
		setCallback(callBack);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The token is the only parameter; unlike the other tasks here, no common parameters are
		// added, so no Context is needed.
		params.add(new BasicNameValuePair("token", token));

		String url = GlobalConstants.BASE_URL + "user/me?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				Gson gson = new Gson();
				// getString throws if "data" is missing; otherwise Gson maps the JSON text onto
				// the fields of ProfileInfo.
				ProfileInfo profileInfo = gson.fromJson(obj.getString("data"), ProfileInfo.class);
				returnObj = profileInfo;
			}
		} catch (Exception e) {
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		return returnObj;
	}
}
