/*
 * Implements search by splitting work between local files and network tasks. Location history and
 * the chosen city are serialized objects under fixed file names, read and written through the
 * Context each caller passes. The city list, live-area list and goods search each go to the HTTP
 * scheduler with a fresh inner callback mapped to the caller's ManagerCallback. The inner callback
 * removes that entry when the task reports and forwards the outcome. A static instance and counter
 * share one object across constructions until release.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.model.CityInfo;
import com.talrivio.user.model.LiveAreaInfo;
import com.talrivio.user.net.HttpDecor;
import com.talrivio.user.net.HttpScheduler;
import com.talrivio.user.task.GetCityListTask;
import com.talrivio.user.task.GetLiveAreaListTask;
import com.talrivio.user.task.GetSearchGoodsListTask;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.util.LogUtil;
import com.talrivio.user.util.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SearchManagerImp implements SearchManager {
    private static SearchManagerImp mInstance;
    private IKvStorage mKvStorage;
    private static volatile int mRef = 0;
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mSearchGoodsCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLiveAreaListCallBackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mCityListCallBackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    private Context mContext;

    /**
     * Worked case: the first construction finds mInstance null, becomes it and runs init, and mRef
     * becomes 1. A later one only raises mRef to 2, and getInstance still returns the first
     * object.
     */
    SearchManagerImp(Context context) {
        mContext = context;
        synchronized (this) {
            if (null == mInstance) {
                mInstance = this;
                // Storage is created only for the object that becomes the shared instance, unlike
                // ProfileManagerImp, where init depends on the counter.
                init();
            }
        }
        ++mRef;
    }

    private void init() {
        mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<LiveAreaInfo> getLocationHistory(Context context) {
        // Returns null when nothing has been saved; a non-null result is cast unchecked to a list
        // of LiveAreaInfo.
        List<LiveAreaInfo> result = null;
        Object obj = Utils.getOjbFromFile(context, "search_location_history_record");
        if (obj != null) {
            result = (List<LiveAreaInfo>) obj;
        }
        return result;
    }

    @Override
    public boolean setLocationHistory(Context context, List<LiveAreaInfo> liveAreaInfos) {
        // The file name is the same one that getLocationHistory and clearLocationHistory use, so
        // all three act on one record.
        return Utils.saveOjbToFile(context, "search_location_history_record", liveAreaInfos);
    }

    @Override
    public boolean saveCityInfo(Context context, CityInfo cityInfo) {
        // The stored choice is replaced on each call; getCityInfo reads it back, or returns null
        // if none is saved.
        return Utils.saveOjbToFile(context, "choose_cityinfo", cityInfo);
    }

    @Override
    public CityInfo getCityInfo(Context context) {
        CityInfo result = null;
        Object obj = Utils.getOjbFromFile(context, "choose_cityinfo");
        if (obj != null) {
            result = (CityInfo) obj;
        }
        return result;
    }

    @Override
    public void clearLocationHistory(Context context) {
        // Removes the history file in the app's files directory; when the file is absent, nothing
        // happens, and the result of delete is ignored.
        File file = new File(context.getFilesDir(), "search_location_history_record");
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public boolean getCityList(ManagerCallback callBack) {
        CityListCallBack cityListCallBack = new CityListCallBack();
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        // The city list request passes an empty string as its third argument.
        GetCityListTask urlTask = new GetCityListTask(mContext, cityListCallBack, "");
        mCityListCallBackMap.put(cityListCallBack, callBack);
        boolean success = httpScheduler.asyncConnect(urlTask);
        if (!success) {
            mCityListCallBackMap.remove(cityListCallBack);
        }
        return success;
    }

    @Override
    public boolean getLiveAreaList(ManagerCallback callBack, String name, String city_id) {
        LiveAreaListCallBack liveAreaListCallBack = new LiveAreaListCallBack();
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        GetLiveAreaListTask urlTask = new GetLiveAreaListTask(mContext, liveAreaListCallBack, name, city_id);
        mLiveAreaListCallBackMap.put(liveAreaListCallBack, callBack);
        boolean success = httpScheduler.asyncConnect(urlTask);
        if (!success) {
            mLiveAreaListCallBackMap.remove(liveAreaListCallBack);
        }
        return success;
    }

    @Override
    public boolean getSearchGoodsList(ManagerCallback callBack, String search, String region_id, String live_area_id, String store_id, int page) {
        SearchGoodsListCallBack searchGoodsListCallBack = new SearchGoodsListCallBack();
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        // The task takes region_id after live_area_id and store_id, a different order from this
        // method's parameters.
        GetSearchGoodsListTask urlTask = new GetSearchGoodsListTask(mContext, searchGoodsListCallBack, search, live_area_id, store_id, region_id, page);
        mSearchGoodsCallbackMap.put(searchGoodsListCallBack, callBack);
        boolean success = httpScheduler.asyncConnect(urlTask);
        if (!success) {
            mSearchGoodsCallbackMap.remove(searchGoodsListCallBack);
        }
        return success;
    }

    @Override
    public void release() {
        // The next construction becomes the shared instance again and recreates storage; the
        // callback maps are kept.
        mInstance = null;
        mRef = 0;

    }

    @Override
    public ComInterface getInstance() {
        return mInstance;
    }

    /**
     * SUCCESS goes to onSucc, EXCEPTION to onFail with data cast to Exception, and other codes are
     * ignored. The entry is removed first in every case.
     */
    private class SearchGoodsListCallBack implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mSearchGoodsCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;
            case EXCEPTION:
                // Here data is logged through toString before any cast, so a null data would throw
                // at this line.
                LogUtil.d("exception = " + data.toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Same flow as SearchGoodsListCallBack, using the live-area map.
     */
    private class LiveAreaListCallBack implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mLiveAreaListCallBackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;
            case EXCEPTION:
                LogUtil.d("exception = " + data.toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Same flow as SearchGoodsListCallBack, using the city-list map.
     */
    private class CityListCallBack implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mCityListCallBackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;
            case EXCEPTION:
                LogUtil.d("exception = " + data.toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;
            default:
                break;
            }
        }
    }

}
