/*
 * Fetches goods for a store and class. When needClass is set, it also fetches the store's class
 * tree and store info so the goods can be laid out under their classes. The constructor records
 * needClass because parseResponse reads it to choose the result shape. With it set, the result is
 * a three-element array of class list, grouped list and store; without it, a bare list of
 * GoodInfo.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.model.GoodClass;
import com.talrivio.user.model.GoodInfo;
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

public class GetGoodListTask extends ZhiMaTask {

    /**
     * Set once in the constructor and read by parseResponse. It matches the need_class parameter
     * actually sent, and the grouped branch reads store_goods_class_list from the reply.
     */
    private boolean needClass;

    public GetGoodListTask(ITaskCallback callback, Context context,
            String shopId, String classId, boolean needClass) {
        super();
        setCallback(callback);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("store_id", shopId));
        params.add(new BasicNameValuePair("stc_id", classId));
        // Both flags are added together, so asking for classes always asks for the store too.
        if (needClass) {
            params.add(new BasicNameValuePair("need_class", "1"));
            params.add(new BasicNameValuePair("need_store", "1"));
        }
        TaskUtil.addCommonParam(context, params, true);
        this.needClass = needClass;
        String url = GlobalConstants.BASE_URL + "goods/class_goods_list?"
                + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
        LogUtil.d("url = " + url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Object returnObj = null;
        Duration.setStart();
        try {
            String responseStr = Utils.getContent(response);
            JSONObject object = new JSONObject(responseStr);
            if (preProcess(object)) {
                Gson gson = new Gson();
                JSONObject objData = object.getJSONObject("data");
                if (needClass) {
                    List<GoodClass> goodClasses = gson.fromJson(objData.optString("store_goods_class_list"),
                            new TypeToken<ArrayList<GoodClass>>() {
                            }.getType());
                    List<GoodInfo> goodinfos = gson.fromJson(objData.optString("goods_list"),
                            new TypeToken<ArrayList<GoodInfo>>() {
                            }.getType());
                    ShopInfo shopInfo = gson.fromJson(objData.optString("store"), ShopInfo.class);
                    // 商品明细列表，一大类商品的所有商品
                    List<Object> goodInfoWithClassList = new ArrayList<Object>();
                    // Every top-level class is walked, and each class's own goods come before
                    // those of its children. Example: class X with child Y and goods x1 and y1
                    // gives [X, x1, Y, y1].
                    for (GoodClass gc : goodClasses) {
                        // Matched goods are removed as they are placed, so each appears at most
                        // once: under the first class in walk order whose stc_id equals its own.
                        // The walk stops once all goods are placed.
                        if (goodinfos.size() <= 0) {
                            break;
                        }
                        List<GoodInfo> tmpList = new ArrayList<GoodInfo>();
                        for (GoodInfo gi : goodinfos) {
                            if (gc.stc_id.equals(gi.stc_id)) {
                                tmpList.add(gi);
                            }
                        }

                        // A class with no goods of its own is not added, but its children are
                        // still checked below.
                        if (tmpList.size() > 0) {
                            goodInfoWithClassList.add(gc);
                            goodInfoWithClassList.addAll(tmpList);
                            goodinfos.removeAll(tmpList);
                        }

                        // Children are walked only one level deep. Goods whose stc_id matches a
                        // deeper class, or no class at all, stay out of the grouped list.
                        if (gc.children != null && gc.children.size() > 0 && goodinfos.size() > 0) {
                            for (GoodClass c : gc.children) {
                                List<GoodInfo> tmpList1 = new ArrayList<GoodInfo>();
                                for (GoodInfo i : goodinfos) {
                                    if (c.stc_id.equals(i.stc_id)) {
                                        tmpList1.add(i);
                                    }
                                }
                                if (tmpList1.size() > 0) {
                                    goodInfoWithClassList.add(c);
                                    goodInfoWithClassList.addAll(tmpList1);
                                    goodinfos.removeAll(tmpList1);
                                }
                            }
                        }

                    }

                    // goodClasses is returned as parsed, whichever classes actually received
                    // goods.
                    returnObj = new Object[]{goodClasses,
                            goodInfoWithClassList, shopInfo};
                } else {
                    // Without needClass only the goods list is returned. It is null when
                    // goods_list is absent, since optString then gives an empty string.
                    returnObj = gson.fromJson(objData.optString("goods_list"),
                            new TypeToken<ArrayList<GoodInfo>>() {
                            }.getType());
                }
            }
        } catch (Exception e) {
            LogUtil.d("exception = " + e.toString());
            getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
        }

        // Timing ends on every path, including after an exception.
        Duration.setEnd();
        LogUtil.d("duration = " + Duration.getDuration());
        return returnObj;
    }

}
