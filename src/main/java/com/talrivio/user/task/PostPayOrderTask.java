/*
 * Builds a form POST to order/pay carrying order_sn, pay_way and the common parameters, encoded as
 * UTF-8. mPayWay is kept so parseResponse knows which reply shape to return. After preProcess
 * accepts the reply, "wxpay" gets data parsed by Gson into a PayReq, and every other pay_way gets
 * the whole JSONObject. A rejected reply yields null, and a failure is passed to the callback as
 * EXCEPTION.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.util.Duration;
import com.talrivio.user.util.LogUtil;
import com.talrivio.user.util.TaskUtil;
import com.talrivio.user.util.Utils;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Pays an order the given way: "wxpay" returns the PayReq to send to WeChat, "balance" returns the
 * whole response JSON once the balance is charged.
 */
public class PostPayOrderTask extends ZhiMaTask {

	private final String mPayWay;

	public PostPayOrderTask(ITaskCallback callback, Context context, String order_sn, String pay_way) {
		setCallback(callback);
		mPayWay = pay_way;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_sn", order_sn));
		params.add(new BasicNameValuePair("pay_way", pay_way));
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "order/pay";
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpUriRequest = post;

		// Only the url is logged here, not the form fields.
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
				// The comparison is exact and case-sensitive, so "WXPAY" would get the JSONObject.
				o = "wxpay".equals(mPayWay) ? new Gson().fromJson(obj.getString("data"), PayReq.class) : obj;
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
