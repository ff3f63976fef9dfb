/*
 * Submits an order and decodes the reply's "data" into an OrderDetail. The constructor either
 * refers to a saved address by id or sends a full address inline. It then adds the other order
 * fields and the common parameters and posts them as a UTF-8 form body with no query string.
 * parseResponse checks the reply with preProcess before decoding with Gson. Failures go to the
 * callback as EXCEPTION and return null.
 */
package com.talrivio.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.OrderDetail;
import com.talrivio.user.model.ReceiverAddress;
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

public class PostSubmitOrderTask extends ZhiMaTask {

	public PostSubmitOrderTask(ITaskCallback callback, Context context, String shop_id, String expect_time,
			String address_id, String order_message, String goods_list, String voucher_id, ReceiverAddress address) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("expect_time", expect_time));
		// A non-empty address_id wins, and the address object is then ignored. An empty or null id
		// sends the inline fields instead: for example, address_id "" plus an address sends
		// true_name, mob_phone, live_area_id, live_area_name and address.
		if (TextUtils.isEmpty(address_id)) {
			// When the id is empty and the address is null, no address parameter is sent at all.
			if (address != null) {
				params.add(new BasicNameValuePair("true_name", address.true_name));
				params.add(new BasicNameValuePair("mob_phone", address.mob_phone));
				params.add(new BasicNameValuePair("live_area_id", address.live_area_id));
				params.add(new BasicNameValuePair("live_area_name", address.live_area_name));
				params.add(new BasicNameValuePair("address", address.address));
			}
		} else {
			params.add(new BasicNameValuePair("address_id", address_id));
		}
		params.add(new BasicNameValuePair("order_message", order_message));
		params.add(new BasicNameValuePair("goods_list", goods_list));
		// shop_id is sent under "store_id", and voucher_id is added whatever its value.
		params.add(new BasicNameValuePair("store_id", shop_id));
		params.add(new BasicNameValuePair("voucher_id", voucher_id));
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "order/do_order";
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpUriRequest = post;

		LogUtil.d("url = " + url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Object o = null;
		Duration.setStart();
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				Gson gson = new Gson();
				// getString throws when "data" is missing, which sends that case to the catch as
				// EXCEPTION.
				o = gson.fromJson(obj.getString("data"), new TypeToken<OrderDetail>() {
				}.getType());
			}

		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());
		return o;
	}
}
