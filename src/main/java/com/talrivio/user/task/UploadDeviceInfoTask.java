/*
 * Reports device details as a form-encoded POST to "user/device": stored token and client id,
 * device id, OS and app version codes and names, screen size, model and a fixed "from" of "2". It
 * assembles these fields itself instead of calling TaskUtil.addCommonParam, so no density is sent.
 * parseResponse only checks the reply through preProcess. It returns "" on success and null when
 * preProcess fails or reading and parsing throw, with failures going to the callback.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.talrivio.user.GlobalConstants;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.util.Duration;
import com.talrivio.user.util.LogUtil;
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
 * 设备信息统计接口Task
 */
public class UploadDeviceInfoTask extends ZhiMaTask {

    public UploadDeviceInfoTask(ITaskCallback callback, Context context) {
        setCallback(callback);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Token and client id are read from the key-value store; a key never saved is sent as an
        // empty string.
        IKvStorage kvStorage = (IKvStorage) KvFactory.createInterface(context);

        String strToken = kvStorage.getString("token", "");
        params.add(new BasicNameValuePair("token", strToken));
        params.add(new BasicNameValuePair("device_id", Utils.getUniqueCode(context)));
        params.add(new BasicNameValuePair("os_vercode", Utils.getSystemVersion(context) + ""));
        params.add(new BasicNameValuePair("os_vername", Utils.getSystemVersionName(context)));
        // Height comes first and the two are joined by "*", e.g. a height of 1920 and a width of
        // 1080 give "1920*1080".
        params.add(new BasicNameValuePair("ppi", Utils.getScreenHeight(context) + "*" + Utils.getScreenWidth(context)));
        params.add(new BasicNameValuePair("app_vercode", Utils.getVersionCode(context) + ""));
        params.add(new BasicNameValuePair("app_vername", Utils.getVersionName(context)));
        params.add(new BasicNameValuePair("model", Utils.getModel(context)));
        params.add(new BasicNameValuePair("from", "2"));
        String clientid = kvStorage.getString("clientid", "");
        params.add(new BasicNameValuePair("client_id", clientid));

        String url = GlobalConstants.BASE_URL + "user/device";
        HttpPost httpPost = new HttpPost(url);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtil.d(e.toString());
        }

        // Stored for the HttpTask base to execute; parseResponse handles the reply.
        mHttpUriRequest = httpPost;

    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        Object returnObj = null;
        try {
            String json = Utils.getContent(response);
            JSONObject obj = new JSONObject(json);

            if (preProcess(obj)) {
                // The reply's data is not read; a non-null "" tells the caller the server accepted
                // the report.
                returnObj = "";
            }
        } catch (Exception e) {
            // Catches bodies that are not JSON and read failures; errors in the code or msg fields
            // are reported inside preProcess itself.
            if (getCallBack() != null) {
                getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
            }
        }

        return returnObj;
    }

}
