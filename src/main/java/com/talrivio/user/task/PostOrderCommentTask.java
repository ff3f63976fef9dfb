/*
 * Posts a rating and a comment for an order and returns the whole reply JSONObject when preProcess
 * accepts it. Unlike the GET and address tasks, the parameters travel only in the UTF-8 form body,
 * and the URL has no query string. Read or parse failures go to the callback as EXCEPTION and give
 * null.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.talrivio.user.GlobalConstants;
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

public class PostOrderCommentTask extends ZhiMaTask{
	public PostOrderCommentTask(ITaskCallback callback, Context context, String order_sn, String rating, String content){
		setCallback(callback);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_sn", order_sn));
		// The rating argument is sent under the key "service_score", and content is sent under
		// "comment".
		params.add(new BasicNameValuePair("service_score", rating));
		params.add(new BasicNameValuePair("comment", content));

		TaskUtil.addCommonParam(context, params, true);
		
		String url = GlobalConstants.BASE_URL + "order/evaluate";
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpUriRequest = post;
		
		LogUtil.d("url = " + url);
		// getEntity() returns null here if the encoding above threw, because setEntity was then
		// never called.
		LogUtil.d("params = " + post.getEntity());
		
	}
	
	@Override
	public Object parseResponse(HttpResponse response) {
		JSONObject object = null;
		Duration.setStart();
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				// The full top-level object is returned rather than just "data", so callers read
				// whichever fields they need from it.
				object = obj;
			}

		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());
		return object;
	}
	

}
