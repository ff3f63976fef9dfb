/*
 * Builds a POST request that adds a receiver address and parses the server's reply into the new
 * address id. The constructor copies five fields of the given ReceiverAddress and the common
 * parameters from TaskUtil into one list. It stores the finished request in mHttpUriRequest for
 * the ZhiMaTask base to run, and parseResponse then reads the reply.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.net.HttpUtils;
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

public class AddReceiverAddressTask extends ZhiMaTask {

    public AddReceiverAddressTask(ITaskCallback callBack, ReceiverAddress receiverAddress, Context context) {
        super();
        super.setCallback(callBack);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("true_name", receiverAddress.true_name));
        params.add(new BasicNameValuePair("mob_phone", receiverAddress.mob_phone));
        params.add(new BasicNameValuePair("live_area_name", receiverAddress.live_area_name));
        params.add(new BasicNameValuePair("live_area_id", receiverAddress.live_area_id));
        params.add(new BasicNameValuePair("address", receiverAddress.address));
        TaskUtil.addCommonParam(context, params, true);
        // The same parameter list goes both into this query string and into the form-encoded body
        // below, so the server receives each value twice.
        String url = GlobalConstants.BASE_URL + "address/add?" + HttpUtils.buildParamListInHttpRequest(params);
        HttpPost request = new HttpPost(url);
        try {
            // "utf-8" is a charset every Java platform must support, so the catch branch is not
            // expected to run; if it did, the request would go out with no body.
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
            // The id is read only when preProcess accepts the JSON; otherwise null is returned
            // with no callback from here. A missing data object or address_id key throws, which is
            // reported to the callback as EXCEPTION and also yields null.
            if (preProcess(json)) {
                object = json.getJSONObject("data").getString("address_id");
            }
        } catch (Exception e) {
            LogUtil.d("exception = " + e.toString());
            getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
        }
        return object;
    }

}
