/*
 * Builds a GET request for one page of the user's vouchers and turns the JSON reply into a
 * SearchObjResult holding a voucher list and an end-of-list flag. The constructor stores the
 * callback and puts the request in mHttpUriRequest. parseResponse reads the body, lets preProcess
 * accept or reject it, then decodes the "data" array with Gson. Read and parse failures go to the
 * callback as EXCEPTION and give a null result.
 */
package com.talrivio.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.logic.SearchObjResult;
import com.talrivio.user.model.Voucher;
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

public class GetVouchersListTask extends ZhiMaTask {

	public GetVouchersListTask(Context context, ITaskCallback callBack, int page) {
		setCallback(callBack);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A page below 1 omits "p" entirely, so the server receives no page number.
		if (page >= 1) {
			params.add(new BasicNameValuePair("p", String.valueOf(page)));
		}
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "user/voucher_list?" + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		SearchObjResult result = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject dataObj = new JSONObject(responseStr);
			if (preProcess(dataObj)) {
				Gson gson = new Gson();
				// A missing "end" key defaults to 1, so the list counts as finished unless the
				// server sends another value; for example, "end":0 gives isEnd false.
				boolean isEnd = dataObj.optInt("end", 1) == 1;
				String strVouchersJson = dataObj.optString("data");
				List<Voucher> vouchers = gson.fromJson(strVouchersJson, new TypeToken<ArrayList<Voucher>>() {
				}.getType());
				// An empty or absent "data" string is replaced by an empty list instead of
				// whatever Gson produced for it.
				if (TextUtils.isEmpty(strVouchersJson)) {
					vouchers = new ArrayList<Voucher>();
				}
				SearchObjResult objResult = new SearchObjResult();
				objResult.object = vouchers;
				objResult.isEnd = isEnd;
				result = objResult;
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			// Any failure while reading, parsing JSON or decoding with Gson is sent to the
			// callback as EXCEPTION, and the method then returns null.
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());
		return result;
	}

}
