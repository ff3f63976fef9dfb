/*
 * Asks the server to prepare an order from a shop id and a goods list before submission, and
 * decodes the reply's "data" into a PreSubmitOrder. The constructor posts goods_list, store_id and
 * the common parameters as a UTF-8 form body with no query string. parseResponse reads the reply,
 * checks it with preProcess and then decodes it with Gson. Failures go to the callback as
 * EXCEPTION and return null.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.PreSubmitOrder;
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

public class PostPreSubmitOrderTask extends ZhiMaTask{
	public PostPreSubmitOrderTask(ITaskCallback callback, Context context, String shop_id,String goods_list){
		setCallback(callback);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// goods_list is passed through as one string, so the caller has to format it.
		params.add(new BasicNameValuePair("goods_list", goods_list));
		// shop_id is sent under the key "store_id".
		params.add(new BasicNameValuePair("store_id", shop_id));
		TaskUtil.addCommonParam(context, params, true);
		
		String url = GlobalConstants.BASE_URL + "order/prepare_order";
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
				// getString throws when "data" is missing, which ends in the catch; a "data" value
				// that is present has to be JSON that maps onto PreSubmitOrder.
				o = gson.fromJson(obj.getString("data"), new TypeToken<PreSubmitOrder>() {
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
