/*
 * Fetches the detail of one order, identified by its order number, and returns the response's
 * "data" object as an OrderDetail. The constructor builds the GET request and logs its full URL.
 * parseResponse deserializes only after preProcess accepts the JSON, and otherwise returns null.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.OrderDetail;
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

//订单详情
public class GetOrderDetailTask extends ZhiMaTask {

	public GetOrderDetailTask(ITaskCallback callback, Context context, String order_sn) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// order_sn is added as given, with no null or blank check.
		params.add(new BasicNameValuePair("order_sn", order_sn));
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "order/detail?" + HttpUtils.buildParamListInHttpRequest(params);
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

				// "data" must be present because getString throws otherwise. That lands in the
				// catch, which reports EXCEPTION and leaves the result null.
				OrderDetail orderdetail = gson.fromJson(obj.getString("data"), new TypeToken<OrderDetail>() {
				}.getType());
				returnObj = orderdetail;
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		// When preProcess rejects the response, this method makes no callback call of its own and
		// simply returns null. Only thrown errors trigger EXCEPTION here.
		return returnObj;
	}
}
