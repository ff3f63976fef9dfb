/*
 * Loads the user's saved receiver addresses and returns them as an ArrayList of ReceiverAddress.
 * Once preProcess accepts the JSON, parseResponse deserializes "data", or falls back to an empty
 * list when that value is empty. Errors while reading or parsing go to the callback as EXCEPTION
 * and leave the result null.
 */
package com.talrivio.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.ReceiverAddress;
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
import org.json.JSONObject;

//用户收货地址
public class GetReceiverAddressListTask extends ZhiMaTask {

	public GetReceiverAddressListTask(ITaskCallback callBack, Context context) {
		super.setCallback(callBack);

		// No task-specific parameters are added. The list starts empty and holds only what
		// TaskUtil.addCommonParam puts in.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "user/receiver_addresses?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@SuppressWarnings("unused")
	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		ArrayList<ReceiverAddress> list = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject dataObj = new JSONObject(responseStr);
			if (preProcess(dataObj)) {
				Gson gson = new Gson();

				String strAddressesJson = dataObj.optString("data");
				ArrayList<ReceiverAddress> receiverAddresses = null;
				// optString returns an empty string when "data" is absent. As a result, a response
				// without addresses still yields an empty list instead of null.
				if (TextUtils.isEmpty(strAddressesJson)) {
					receiverAddresses = new ArrayList<ReceiverAddress>();
				} else {
					// Data that is not a JSON array makes Gson throw, and the catch below reports
					// EXCEPTION.
					receiverAddresses = gson.fromJson(strAddressesJson, new TypeToken<ArrayList<ReceiverAddress>>() {
					}.getType());
				}

				list = receiverAddresses;
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		return list;
	}
}
