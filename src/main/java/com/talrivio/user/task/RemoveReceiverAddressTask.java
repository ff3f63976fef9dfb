/*
 * Deletes a saved delivery address by id with a POST that puts the id and the common parameters in
 * both the query string and the UTF-8 form body. parseResponse returns the marker string "success"
 * only when preProcess accepts the reply, so a non-null result means the reply was accepted. Read
 * or JSON errors go to the callback as EXCEPTION and return null.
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

public class RemoveReceiverAddressTask extends ZhiMaTask {

	//删除收货地址
	public RemoveReceiverAddressTask(ITaskCallback callBack, String  address_id, Context context) {
		super.setCallback(callBack);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("address_id", address_id));

		// Common parameters are added with the flag true, after address_id.
		TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "address/del?" + HttpUtils.buildParamListInHttpRequest(params);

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
		String s = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject dataObj = new JSONObject(responseStr);
			if (preProcess(dataObj)) {
				// The reply's data is not read; acceptance by preProcess alone decides the result.
				s = "success";
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}

		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		return s;
	}
}
