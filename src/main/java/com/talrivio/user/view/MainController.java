/*
 * Fetches home-screen data for the user's saved live area. Each request method reads the region
 * and live-area ids from key-value storage, plus a token for recommendations. It hands them to the
 * shop manager with its own callback, and that callback forwards the outcome to the UI handler as
 * a message code, carrying the result object on success. saveLiveInfo writes the ids these
 * requests read, so until it has run they send empty strings.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.os.Handler;

import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.ShopManager;
import com.talrivio.user.logic.ShopManagerFactory;
import com.talrivio.user.model.LiveAreaInfo;

public class MainController extends LogicController {

	/**
	 * Every callback posts a success message carrying the manager's result object, or a failure
	 * message with no payload. The exception is dropped, and nothing is posted when there is no UI
	 * handler.
	 */
	private ManagerCallback mGetSugShopListCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object obj) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_SHOP_SUCC, obj));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_SHOP_FAIL));
			}
		}

	};

	private ManagerCallback mGetSugGoodListCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object obj) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_SUG_GOOD_SUCC, obj));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_SUG_GOOD_FAIL));
			}
		}
	};

	private ManagerCallback mGetBannerCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object obj) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_BANNER_SUCC, obj));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_BANNER_FAIL));
			}
		}
	};
	private ManagerCallback mGetRecommendInfoCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object obj) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_RECOMMEND_INFO_SUCC, obj));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_RECOMMEND_INFO_FAIL));
			}
		}
	};
	private ManagerCallback mGetShopClassListCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object obj) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_SHOP_CLASS_SUCC, obj));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_SHOP_CLASS_FAIL));
			}
		}
	};
	
	/**
	 * Field initializers run after the superclass constructor returns, so these use whatever
	 * mContext it has set by then.
	 */
	private ShopManager mShopManager = (ShopManager) ShopManagerFactory.createInterface(mContext);
	private IKvStorage mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);

	/**
	 * Codes are sent to the UI handler in success/failure pairs: 1 and 2 for shops, 3 and 4 for
	 * suggested goods, 5 and 6 for banners, 7 and 8 for shop classes, 9 and 10 for
	 * recommendations. The handler must switch on these exact values.
	 */
	public static final int MSG_GET_SHOP_SUCC = 1;

	public static final int MSG_GET_SHOP_FAIL = 2;

	public static final int MSG_GET_SUG_GOOD_SUCC = 3;

	public static final int MSG_GET_SUG_GOOD_FAIL = 4;

	public static final int MSG_GET_BANNER_SUCC = 5;

	public static final int MSG_GET_BANNER_FAIL = 6;
	
	public static final int MSG_GET_SHOP_CLASS_SUCC = 7;
	
	public static final int MSG_GET_SHOP_CLASS_FAIL = 8;
	
	public static final int MSG_GET_RECOMMEND_INFO_SUCC = 9;
	
	public static final int MSG_GET_RECOMMEND_INFO_FAIL = 10;

	public MainController(Context context, Handler uiHandler) {
		super(context, uiHandler);
	}
	
	public void getShopList() {
		String liveAreaId = getLiveAreaId();
		String regionId = getRegionId();
		mShopManager.getShopListByLiveArea(mGetSugShopListCallback, regionId, liveAreaId);
	}

	public void getSugGoodList() {
		String liveAreaId = getLiveAreaId();
		String regionId = getRegionId();
		mShopManager.getSugGoodListByLiveArea(mGetSugGoodListCallback, regionId, liveAreaId);
	}

	public void getBannerList() {
		String liveAreaId = getLiveAreaId();
		String regionId = getRegionId();
		mShopManager.getBannerByLiveArea(mGetBannerCallback, regionId, liveAreaId);
	}
	public void getRecommendInfo() {
		String liveAreaId = getLiveAreaId();
		String regionId = getRegionId();
		// Only this request also sends the stored token, which becomes an empty string when none
		// is saved.
		String userTokenId = getToken();
		mShopManager.getRecomendInfo(mGetRecommendInfoCallback, regionId,
				liveAreaId,userTokenId);
	}
	
	public void getShopClassList() {
		String liveAreaId = getLiveAreaId();
		String regionId = getRegionId();
		mShopManager.getShopClassListByLiveArea(mGetShopClassListCallback, regionId, liveAreaId);
	}
	
	public String getLiveAreaId() {
		// Each getter returns an empty string when its key was never written, for example before
		// any saveLiveInfo call.
		return mKvStorage.getString("live_area_id_key", "");
	}

	public String getLiveAreaName() {
		return mKvStorage.getString("live_area_name_key", "");
	}

	public String getRegionId() {
		return mKvStorage.getString("region_id_key", "");
	}

	public String getRegionName() {
		return mKvStorage.getString("region_name_key", "");
	}
	
	public String getToken(){
		return mKvStorage.getString("token", "");
	}

	/**
	 * @description: 保存用户小区信息
	 */
	public void saveLiveInfo(LiveAreaInfo info) {
		// A null info is ignored, leaving the previously stored values in place.
		if (info != null) {
			mKvStorage.putString("live_area_id_key", info.live_area_id);
			mKvStorage.putString("live_area_name_key", info.live_area_name);
			mKvStorage.putString("region_id_key", info.region_id);
			mKvStorage.putString("region_name_key", info.region_name);
			mKvStorage.putString("live_area_city_key", info.city_name);
			// The five puts are written together here. The request methods read the id keys back
			// on every call, so the next fetch after a save uses the new area.
			mKvStorage.commit();
		}
	}

}
