/*
 * Fetches the stores recommended for a region and live area and returns them as a list of
 * ShopInfo. The constructor sends the token, region and live area, calls TaskUtil.addCommonParam
 * with false, and stores the GET request. Once preProcess accepts the JSON, parseResponse reads
 * the array nested at "data.store_list". Thrown errors go to the callback as EXCEPTION when one is
 * set, and the method then returns null.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.ShopInfo;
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

public class GetSugShopListTask extends ZhiMaTask {

	public GetSugShopListTask(ITaskCallback callback, Context context,String region_id,
			String live_area_id,String token) {
		setCallback(callback);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("region_id", region_id));
		params.add(new BasicNameValuePair("live_area_id", live_area_id));
		TaskUtil.addCommonParam(context, params, false);

		String url = GlobalConstants.BASE_URL + "recommend/store_list?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		// query string carries the token, so it is not logged
		LogUtil.d("url = " + GlobalConstants.BASE_URL + "recommend/store_list");
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		Duration.setStart();
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				// Without "data" the method returns this empty list instead of null.
				List<ShopInfo> shopInfos = new ArrayList<ShopInfo>();
				if (obj.has("data")) {
					// The goods and class lists read "data" as the array itself, but here "data"
					// must be an object. If it is not an object, or it lacks store_list, the
					// getter throws and the catch takes over.
					JSONObject dataObj = obj.getJSONObject("data");
					Gson gson = new Gson();

					shopInfos = gson.fromJson(dataObj.getString("store_list"), new TypeToken<ArrayList<ShopInfo>>() {
					}.getType());
				}
				Duration.setEnd();
				LogUtil.d("duration = " + Duration.getDuration());

				returnObj = shopInfos;
			}
		} catch (Exception e) {
			if(getCallBack()!=null){
				getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
			}
		}
		return returnObj;
	}
}
