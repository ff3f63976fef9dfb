/*
 * Updates a saved delivery address by POSTing each field of a ReceiverAddress, keyed by
 * address_id, and returns the address_id found in the reply. The constructor copies the address
 * fields into parameters that go both into the query string and into the UTF-8 form body.
 * parseResponse checks the reply with preProcess and then reads "data.address_id". On a read or
 * parse error it calls the callback with EXCEPTION.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.ReceiverAddress;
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

public class ModifyReceiverAddressTask extends ZhiMaTask {

	// 修改收货地址
	public ModifyReceiverAddressTask(ITaskCallback callBack, ReceiverAddress address, Context context) {
		super.setCallback(callBack);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// address must not be null, because its fields are read directly. Each field value is sent
		// as given.
		params.add(new BasicNameValuePair("address_id", address.address_id));
		params.add(new BasicNameValuePair("true_name", address.true_name));
		params.add(new BasicNameValuePair("mob_phone", address.mob_phone));
		params.add(new BasicNameValuePair("live_area_name", address.live_area_name));
		params.add(new BasicNameValuePair("live_area_id", address.live_area_id));
		params.add(new BasicNameValuePair("address", address.address));

		// Common parameters are added with the flag true, after the address fields.
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "address/modify?" + HttpUtils.buildParamListInHttpRequest(params);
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
		String address_id = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject dataObj = new JSONObject(responseStr);
			if (preProcess(dataObj)) {

				JSONObject jsonObject = dataObj.getJSONObject("data");
				// getString throws if "data" or its "address_id" is missing, so that case reaches
				// the catch and is reported as EXCEPTION.
				address_id = jsonObject.getString("address_id");
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			// A null return also covers a response rejected by preProcess, which has raised its
			// own EXCEPTION callback.
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}

		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		return address_id;
	}
}
