/*
 * Builds a form-encoded POST to "user/captcha" under GlobalConstants.BASE_URL. It carries the
 * phone number, a voice flag and TaskUtil's shared parameters with the token, and parses the JSON
 * reply. The request is left in mHttpUriRequest for the HttpTask base to send. parseResponse first
 * checks the reply with ZhiMaTask.preProcess and only then reads data. It returns the "phone"
 * string from data, "" when data is absent, or null when preProcess rejects the reply or reading
 * and parsing throw.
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

/**
 * 验证码获取Task
 */
public class RequestAuthcodeTask extends ZhiMaTask {

    public RequestAuthcodeTask(ITaskCallback callback, Context context, String phoneNum, int isVoice) {
        setCallback(callback);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("mobile", phoneNum));
        // isVoice goes out as its decimal text, e.g. 1 becomes "1".
        params.add(new BasicNameValuePair("is_voice", isVoice+""));
        // Passing true appends the stored token after the common device fields.
        TaskUtil.addCommonParam(context, params, true);

        String url = GlobalConstants.BASE_URL + "user/captcha";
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
        Object returnObj = null;
        Duration.setStart();

        try {
            String json = Utils.getContent(response);
            JSONObject obj = new JSONObject(json);

            if (preProcess(obj)) {
                JSONObject dataObj = obj.optJSONObject(HTTP_RESULT_FIELD_DATA);
                // optJSONObject gives null when data is missing or not an object; that case
                // returns "" so it still differs from the null failure result.
                if (dataObj != null) {
                    // optString yields "" when the phone field is absent.
                    String strPhoneNum = dataObj.optString("phone");
                    returnObj = strPhoneNum;
                } else {
                    returnObj = "";
                }
            }
        } catch (Exception e) {
            // 解析错误
            if (getCallBack() != null) {
                // EXCEPTION is the status that preProcess also reports, so callers see one
                // failure path.
                getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
            }
        }

        return returnObj;
    }
}
