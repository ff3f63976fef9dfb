/*
 * Requests the list of cities with a GET request and parses the reply's data field into a list of
 * CityInfo. The token and the common parameters go in the query string. parseResponse returns the
 * list when preProcess accepts the reply.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.CityInfo;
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

public class GetCityListTask extends ZhiMaTask {

    public GetCityListTask(Context context, ITaskCallback callBack, String token) {
        super();
        super.setCallback(callBack);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", token));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "district/city_list?" + HttpUtils.buildParamListInHttpRequest(params);
        HttpGet request = new HttpGet(url);
        mHttpUriRequest = request;
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        ArrayList<CityInfo> cityList = null;
        Duration.setStart();
        try {
            String content = Utils.getContent(response);
            JSONObject json = new JSONObject(content);
            if (preProcess(json)) {
                Gson gson = new Gson();
                // optString yields an empty string when data is absent, and Gson maps empty input
                // to null, which the check below replaces.
                cityList = gson.fromJson(json.optString("data"), new TypeToken<ArrayList<CityInfo>>() {
                }.getType());
                // An accepted reply therefore always yields a non-null list, possibly empty. A
                // rejected reply (preProcess false) still returns null, so callers can tell the
                // two cases apart.
                if (cityList == null) {
                    cityList = new ArrayList<CityInfo>();
                }
            }
        } catch (Exception e) {
            LogUtil.d("exception = " + e.toString());
            getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
            cityList = null;
        }
        return cityList;
    }

}
