/*
 * Sends the user's feedback text as a form-encoded POST to feedback/submit and turns the reply
 * into a simple success marker. The constructor assembles the body parameters, including the
 * common ones from TaskUtil, and stores the request for the ZhiMaTask base to run.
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

public class FeedBackTask extends ZhiMaTask {

    public FeedBackTask(ITaskCallback callBack, Context context, String content) {
        super();
        super.setCallback(callBack);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("content", content));
        TaskUtil.addCommonParam(context, params, true);
        // No query string is appended here, so the parameters travel only in the body.
        String url = GlobalConstants.BASE_URL + "feedback/submit";
        HttpPost request = new HttpPost(url);
        try {
            request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtil.d(e.toString());
        }
        mHttpUriRequest = request;
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Object object = null;
        Duration.setStart();
        try {
            String content = Utils.getContent(response);
            JSONObject json = new JSONObject(content);
            if (preProcess(json)) {
                // Callers get the fixed string "success" when preProcess accepts the reply. They
                // get null when it does not, or on any exception, which is also passed to the
                // callback as EXCEPTION.
                object = "success";
            }
        } catch (Exception e) {
            LogUtil.d("exception = " + e.toString());
            getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
        }
        return object;
    }

}
