/*
 * Fetches one page of the user's orders and returns the page's Order list together with whether
 * more pages follow. The constructor sends the page number as p. Once preProcess accepts the JSON,
 * parseResponse deserializes "data" and packs the result into a two-element Object array.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.Order;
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

//订单列表
public class GetOrderListTask extends ZhiMaTask {

	public GetOrderListTask(ITaskCallback callback, Context context, int page) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// page is sent unchanged, including zero or negative values.
		params.add(new BasicNameValuePair("p", String.valueOf(page)));
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "user/order_list?" + HttpUtils.buildParamListInHttpRequest(params);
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

				// A missing "data" gives an empty string here, which Gson turns into a null list
				// rather than an empty one.
				List<Order> orders = gson.fromJson(obj.optString("data"), new TypeToken<ArrayList<Order>>() {
				}.getType());
				
				// Element 0 is the list, and element 1 is a Boolean that is true only when "end"
				// is 0: end 0 gives true, end 1 gives false. A missing "end" makes getInt throw,
				// so the callback gets EXCEPTION and null is returned.
				returnObj = new Object[]{orders, obj.getInt("end") == 0};
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());

		return returnObj;
	}
}
