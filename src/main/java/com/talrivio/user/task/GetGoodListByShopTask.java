/*
 * Loads all goods of one store, along with its class list and store info, and groups the goods
 * under the first class's subcategories. It reads store_goods_class_list and store and returns a
 * three-element array: class list, grouped list and store. An empty class list is reported to the
 * callback as a ServerException, so the method does not return null silently.
 */
package com.talrivio.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrivio.user.GlobalConstants;
import com.talrivio.user.exception.ServerException;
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

public class GetGoodListByShopTask extends ZhiMaTask {

	public GetGoodListByShopTask(ITaskCallback callback, Context context,
			String shopId) {
		super();
		setCallback(callback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("store_id", shopId));
		// need_store is always "1" for this request.
		params.add(new BasicNameValuePair("need_store", "1"));
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "goods/store_goods_list?"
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
				JSONObject dataObject = object.getJSONObject("data");
				List<GoodInfo> goodInfos = gson.fromJson(
						dataObject.optString("goods_list"),
						new TypeToken<ArrayList<GoodInfo>>() {
						}.getType());
				// A missing store_goods_class_list becomes an empty string through optString, and
				// Gson turns that into null, so it ends in the no-data branch below.
				List<GoodClass> goodClasses = gson.fromJson(
						dataObject.optString("store_goods_class_list"),
						new TypeToken<ArrayList<GoodClass>>() {
						}.getType());
				ShopInfo shopInfo = gson.fromJson(
						dataObject.optString("store"), ShopInfo.class);
				if (goodClasses != null && goodClasses.size() > 0) {
					final GoodClass firstGc = goodClasses.get(0);
					// 商品明细列表，一大类商品的所有商品
					List<Object> goodInfoWithClassList = new ArrayList<Object>();
					if (firstGc.children != null && firstGc.children.size() > 0) {
						// 把商品放在对应的小类目里
						for (GoodClass gc : firstGc.children) {
							// Matched goods are removed as they are grouped, so each good appears
							// under at most one child. The loop breaks as soon as goodInfos is
							// empty, and children with no matching goods are skipped.
							if (goodInfos.size() > 0) {
								final List<GoodInfo> tmpList = new ArrayList<GoodInfo>();
								for (GoodInfo gi : goodInfos) {
									if (gc.stc_id.equals(gi.stc_id)) {
										tmpList.add(gi);
									}
								}

								if (tmpList.size() > 0) {
									goodInfoWithClassList.add(gc);
									goodInfoWithClassList.addAll(tmpList);
									goodInfos.removeAll(tmpList);
								}
							} else {
								break;
							}
						}
					} else {
						// 没有小分类，生成的goodInfoWithClassList是大类的所有商品
						goodInfoWithClassList.add(firstGc);
						// Every good follows the first class in server order, whatever its stc_id.
						goodInfoWithClassList.addAll(goodInfos);
					}

					returnObj = new Object[] { goodClasses,
							goodInfoWithClassList, shopInfo };
				} else {
					// An accepted reply with no classes becomes ServerException code 1001 for the
					// callback, and the method still returns null.
					if (getCallBack() != null) {
						getCallBack().onCallBack(this, ITaskCallback.EXCEPTION,
								new ServerException(1001, "没有获取到数据"));
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}

		// Timing is closed on every path, including after an exception.
		Duration.setEnd();
		LogUtil.d("GetGoodListByShopTask-----duration = "
				+ Duration.getDuration());
		return returnObj;
	}

}
