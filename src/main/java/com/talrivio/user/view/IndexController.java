/*
 * Finds the user's residential area and keeps it in key-value storage. getLocation registers a
 * location listener, starts LocationManager and stops it after 8 seconds. Each location fix is
 * sent to getLiveAreaByPos; a successful lookup is saved through saveLiveInfo and posted to the UI
 * handler as MSG_GET_LIVEAREA_SUCC. A null fix or a failed lookup posts MSG_GET_LIVEAREA_FAIL. The
 * getters read the saved fields back, and getLiveAreaListByKeyword relays a keyword search as
 * MSG_GET_LIVEAREA_LIST_SUCC or MSG_GET_LIVEAREA_LIST_FAIL.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.LocationManager;
import com.talrivio.user.logic.LocationManagerFactory;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.model.LiveAreaInfo;

public class IndexController extends LogicController {

    /**
     * On the list messages, obj holds the result on success and the exception on failure.
     */
    public static final int MSG_GET_LIVEAREA_LIST_SUCC = 100; //取得了小区列表
    public static final int MSG_GET_LIVEAREA_LIST_FAIL = 101; //未取得小区列表

    /**
     * MSG_GET_LIVEAREA_SUCC carries the LiveAreaInfo in obj; MSG_GET_LIVEAREA_FAIL carries
     * nothing.
     */
    public static final int MSG_GET_LIVEAREA_SUCC = 103; // 成功获取到了当前位置信息
    public static final int MSG_GET_LIVEAREA_FAIL = 104; // 未获取到当前位置信息

    private LocationManager mLocationManager;
    /**
     * Field initializers run after the super constructor, so this uses whatever mContext
     * LogicController holds by then.
     */
    private IKvStorage mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);

    public IndexController(Context context, Handler uiHandler) {
        super(context, uiHandler);

        mLocationManager = (LocationManager) LocationManagerFactory.createInterface(mContext);
    }

    /**
     * 获取位置信息
     */
    public void getLocation() {

        mLocationManager.addListener(mGetLocationListener);
        mLocationManager.start();

        // Stops location after 8000 ms whatever the outcome; the listener added above is not
        // removed here.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLocationManager.stop();
            }
        }, 8000);
    }

    /**
     * 成功获取地址信息的监听器
     */
    private AMapLocationListener mGetLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Every fix starts a new area lookup, so several fixes inside the 8 s window can lead
            // to several lookups and messages.
            if (aMapLocation != null) {

                // Longitude comes before latitude, matching getLiveAreaByLocation's parameter
                // order.
                getLiveAreaByLocation(aMapLocation.getLongitude(), aMapLocation.getLatitude(), aMapLocation.getPoiName());

            } else {
                if (mUiHandler != null) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_FAIL));
                }
            }
        }

        // The remaining listener methods are empty; only AMapLocation updates are acted on.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {

        }

    };

    /**
     * 获取地址信息的结果回调
     */
    private ManagerCallback mGetLiveAreaIdCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object obj) {
            // The cast expects a LiveAreaInfo; saveLiveInfo skips null, and obj is forwarded to
            // the handler as given.
            LiveAreaInfo liveAreaInfo = (LiveAreaInfo) obj;

            saveLiveInfo(liveAreaInfo);

            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_SUCC, obj));
            }
        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_FAIL));
            }
        }
    };

    /**
     * 保存位置信息
     * @param liveAreaInfo 小区信息
     */
    public void saveLiveInfo(LiveAreaInfo liveAreaInfo) {
        // 自动定位成功，保存选择结果
        if (liveAreaInfo != null) {
            mKvStorage.putString("live_area_id_key", liveAreaInfo.live_area_id);
            mKvStorage.putString("live_area_name_key", liveAreaInfo.live_area_name);
            mKvStorage.putString("region_id_key", liveAreaInfo.region_id);
            mKvStorage.putString("region_name_key", liveAreaInfo.region_name);
            mKvStorage.putString("live_area_city_key", liveAreaInfo.city_name);
            // All five keys are saved together by one commit after the puts.
            mKvStorage.commit();
        }
    }



    /**
     * 用地址获取小区
     *
     * @param longitude
     * @param latitude
     */
    private void getLiveAreaByLocation(double longitude, double latitude, String poiName) {
        mLocationManager.getLiveAreaByPos(mGetLiveAreaIdCallback, longitude, latitude, poiName);
    }

    /**
     * 得到用户所在小区的ID
     */
    public String getLiveAreaId() {
        // Each getter returns "" when its key was never saved.
        return mKvStorage.getString("live_area_id_key", "");
    }

    /**
     * 得到用户所在小区的名字
     */
    public String getLiveAreaName() {
        return mKvStorage.getString("live_area_name_key", "");
    }

    /**
     * 得到用户所在地区的ID
     */
    public String getRegionId() {
        return mKvStorage.getString("region_id_key", "");
    }

    /**
     * 得到用户所在地区的名字
     */
    public String getRegionName() {
        return mKvStorage.getString("region_name_key", "");
    }

    /**
     * 得到用户所在城市名字
     */
    public String getLiveAreaCity() {
        return mKvStorage.getString("live_area_city_key", "");
    }


    /**
     * 获得小区列表
     *
     * @param region_id 城市的ID
     */
    public void getLiveAreaListByKeyword(String keyword, String region_id) {
        // The search result object or exception is forwarded unchanged to the UI handler.
        mLocationManager.getLiveAreaListByKeyword(new ManagerCallback() {
            @Override
            public void onSucc(Object obj) {

                if (mUiHandler != null) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_LIST_SUCC, obj));
                }

            }

            @Override
            public void onFail(Exception e) {
                if (mUiHandler != null) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_LIST_FAIL, e));
                }
            }
        }, keyword, region_id);
    }

}
