/*
 * Loads goods for a category name in a region, optionally limited to one store, and reshapes them
 * into a flat list where each subcategory is followed by its goods. parseResponse reads
 * goods_list, cur_store with its class_list, and store_list, then groups the goods under the
 * children of the first class. It returns a four-element array: the class list, the grouped list,
 * the current store and the store list. The result is null when preProcess rejects the reply or
 * the class list is empty.
 */
package com.talrivio.user.task;

import android.content.Context;
import android.text.TextUtils;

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

public class GetGoodListByRegionAndClassTask extends ZhiMaTask {

	public GetGoodListByRegionAndClassTask(ITaskCallback callback,
			Context context, String regionId, String classId, String shop_id) {
		super();
		setCallback(callback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The classId argument is sent under the key "name".
		params.add(new BasicNameValuePair("name", classId));
		params.add(new BasicNameValuePair("region_id", regionId));
		// store_id is added only for a non-empty shop_id, so null or "" leaves it out of the query
		// entirely.
		if (!TextUtils.isEmpty(shop_id))
			params.add(new BasicNameValuePair("store_id", shop_id));
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "goods/category_goods_list?"
				+ HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
		LogUtil.d("url = " + url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		Duration.setStart();
		// tmpStartTime is reset after each phase, so the three logged durations cover reading,
		// JSON parsing and grouping separately.
		long tmpStartTime = System.currentTimeMillis();
		try {
			String responseStr = Utils.getContent(response);
			LogUtil.d("read response duration = "
					+ (System.currentTimeMillis() - tmpStartTime));
			tmpStartTime = System.currentTimeMillis();
			JSONObject object = new JSONObject(responseStr);
			if (preProcess(object)) {
				Gson gson = new Gson();
				JSONObject dataObject = object.getJSONObject("data");
				// 商品列表
				List<GoodInfo> goodInfos = gson.fromJson(
						dataObject.optString("goods_list"),
						new TypeToken<ArrayList<GoodInfo>>() {
						}.getType());
				// 店铺信息
				ShopInfo curShopInfo = gson.fromJson(
						dataObject.optString("cur_store"), ShopInfo.class);
				// 店铺分类
				List<GoodClass> goodClasses = gson.fromJson(dataObject
						.getJSONObject("cur_store").optString("class_list"),
						new TypeToken<ArrayList<GoodClass>>() {
						}.getType());
				// 店铺列表
				List<ShopInfo> shopInfos = gson.fromJson(
						dataObject.optString("store_list"),
						new TypeToken<ArrayList<ShopInfo>>() {
						}.getType());

				LogUtil.d("parse json duration = "
						+ (System.currentTimeMillis() - tmpStartTime));
				tmpStartTime = System.currentTimeMillis();

				// Only the first class is grouped; later classes reach the caller unchanged inside
				// goodClasses.
				if (goodClasses != null && goodClasses.size() > 0) {
					final GoodClass firstGc = goodClasses.get(0);
					// 商品明细列表，一大类商品的所有商品
					List<Object> goodInfoWithClassList = new ArrayList<Object>();
					if (firstGc.children != null && firstGc.children.size() > 0) {
						// 把商品放在对应的小类目里
						for (GoodClass gc : firstGc.children) {
							// Each matched good is removed from goodInfos, so it lands under at
							// most the first matching child, and the loop stops once none remain.
							// Example: children A and B with goods a1, b1, b2 give [A, a1, B, b1,
							// b2]. A child with no goods is left out.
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
						// Goods keep their server order and are not filtered by stc_id here.
						goodInfoWithClassList.addAll(goodInfos);
					}
					returnObj = new Object[] { goodClasses,
							goodInfoWithClassList, curShopInfo, shopInfos };
					LogUtil.d("loop duration = "
							+ (System.currentTimeMillis() - tmpStartTime));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("exception = " + e.toString());
			getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
		}

		// Timing is closed after the try, so the duration is logged on every path, including after
		// an exception.
		Duration.setEnd();
		LogUtil.d("duration = " + Duration.getDuration());
		return returnObj;
	}

}
