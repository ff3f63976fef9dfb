/*
 * Turns shop, goods, banner and recommendation queries into network tasks for the HTTP scheduler,
 * then routes each asynchronous reply back to the caller's ManagerCallback. Every request method
 * creates a fresh inner ITaskCallback, stores it as the key with the caller's callback as the
 * value in a concurrent map for that kind of query, and then starts the task. When the reply
 * arrives, the inner callback removes its own entry and calls onSucc or onFail. Four goods-list
 * queries share one map. Instance tracking is static: the first constructed instance is the one
 * getInstance returns, and a counter records how many constructions have happened.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.net.HttpDecor;
import com.talrivio.user.net.HttpScheduler;
import com.talrivio.user.task.GetBannerListTask;
import com.talrivio.user.task.GetGoodListByIdsTask;
import com.talrivio.user.task.GetGoodListByRegionAndClassTask;
import com.talrivio.user.task.GetGoodListByShopTask;
import com.talrivio.user.task.GetGoodListTask;
import com.talrivio.user.task.GetRecommendInfoTask;
import com.talrivio.user.task.GetShopClassListTask;
import com.talrivio.user.task.GetSugGoodListTask;
import com.talrivio.user.task.GetSugShopListTask;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.util.LogUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ShopManagerImp implements ShopManager {
    private static final String TAG = ShopManagerImp.class.getSimpleName();
    /**
     * Shared by all instances; set by the first constructor that finds it null and cleared by
     * release.
     */
    private static ShopManagerImp mInstance = null;
    /**
     * Counts constructor calls since the last release, so init runs only when the count is zero.
     */
    private static volatile int mRef = 0;

    private Context mContext = null;

    /**
     * Keys are new inner-callback objects for each request and use identity equality, so
     * concurrent requests of the same kind never overwrite each other's entries. An entry lives
     * from just before the task starts until the reply arrives or the start fails.
     */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mShopListCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mShopClassCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    /**
     * Shared by the shop/class, region/class, shop and ids goods queries, which still get distinct
     * keys.
     */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mGoodListCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mGoodClassListCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mSugGoodListCallbackMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mBannerListCallbackMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRecommendInfoCallbackMap = new ConcurrentHashMap<>();

    /**
     * Does not replace an existing instance: after constructing A and then B, mInstance is A and
     * mRef is 2, and getInstance called on B returns A.
     */
    ShopManagerImp(Context context) {
        this.mContext = context;

        synchronized (this) {
            if (null == mInstance) {
                mInstance = this;
            }
        }

        // True on the first construction and on the first construction after release.
        if (mRef == 0) {
            init();
        }
        mRef++;
    }

    private void init() {

    }

    /**
     * Clears only the static tracking; requests already in the maps still deliver their replies
     * through this object.
     */
    @Override
    public void release() {
        mInstance = null;
        mRef = 0;
    }

    @Override
    public ComInterface getInstance() {
        return mInstance;
    }

    @Override
    public boolean getShopListByLiveArea(ManagerCallback callback, String region_id, String live_area_id) {
        ShopListCallback shopListCallBack = new ShopListCallback();

        GetSugShopListTask task = new GetSugShopListTask(shopListCallBack, mContext, region_id, live_area_id, "");
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        // The task is registered in the map before it runs, so a fast reply finds its caller. On
        // false the entry is taken out and the caller's callback is never invoked, so callers must
        // check the return value.
        mShopListCallbackMap.put(shopListCallBack, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mShopListCallbackMap.remove(shopListCallBack);
        }
        return success;
    }

    @Override
    public boolean getShopClassListByLiveArea(ManagerCallback callback, String region_id, String live_area_id) {
        ShopClassListCallback shopClassListCallBack = new ShopClassListCallback();

        GetShopClassListTask task = new GetShopClassListTask(shopClassListCallBack, mContext, region_id, live_area_id, "");
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mShopClassCallbackMap.put(shopClassListCallBack, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mShopClassCallbackMap.remove(shopClassListCallBack);
        }
        return success;
    }

    @Override
    public boolean getSugGoodListByLiveArea(ManagerCallback callback, String region_id, String live_area_id) {
        SugGoodListCallback sugGoodListCallBack = new SugGoodListCallback();

        GetSugGoodListTask task = new GetSugGoodListTask(sugGoodListCallBack, mContext, region_id, live_area_id, "");
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mSugGoodListCallbackMap.put(sugGoodListCallBack, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mSugGoodListCallbackMap.remove(sugGoodListCallBack);
        }
        return success;
    }

    @Override
    public boolean getGoodListByShopIdAndClassId(ManagerCallback callback, String shop_ids, String class_id, boolean need_class) {
        GoodListCallback goodListCallBack = new GoodListCallback();
        GetGoodListTask task = new GetGoodListTask(goodListCallBack, mContext, shop_ids, class_id, need_class);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mGoodListCallbackMap.put(goodListCallBack, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mGoodListCallbackMap.remove(goodListCallBack);
        }
        return success;
    }

    @Override
    public boolean getGoodsListByRegionIdAndClassId(ManagerCallback callBack, String regionId, String classId, String shop_id) {
        GoodListByRegionAndClassCallback goodListCallBack = new GoodListByRegionAndClassCallback();
        GetGoodListByRegionAndClassTask task = new GetGoodListByRegionAndClassTask(goodListCallBack, mContext, regionId, classId, shop_id);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mGoodListCallbackMap.put(goodListCallBack, callBack);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mGoodListCallbackMap.remove(goodListCallBack);
        }
        return success;
    }

    @Override
    public boolean getGoodsListByShopId(ManagerCallback callBack, String shopId) {
        GoodListByShopCallback goodListCallBack = new GoodListByShopCallback();
        GetGoodListByShopTask task = new GetGoodListByShopTask(goodListCallBack, mContext, shopId);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mGoodListCallbackMap.put(goodListCallBack, callBack);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mGoodListCallbackMap.remove(goodListCallBack);
        }
        return success;
    }

    @Override
    public boolean getGoodsListByIds(ManagerCallback callBack, String goods_ids) {
        GoodListCallback goodListCallBack = new GoodListCallback();
        GetGoodListByIdsTask task = new GetGoodListByIdsTask(goodListCallBack, mContext, goods_ids);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mGoodListCallbackMap.put(goodListCallBack, callBack);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mGoodListCallbackMap.remove(goodListCallBack);
        }
        return success;
    }

    @Override
    public boolean getBannerByLiveArea(ManagerCallback callback, String region_id, String live_area_id) {
        BannerListCallback bannerListCallBack = new BannerListCallback();

        GetBannerListTask task = new GetBannerListTask(bannerListCallBack, mContext, region_id, live_area_id, "");
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mBannerListCallbackMap.put(bannerListCallBack, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mBannerListCallbackMap.remove(bannerListCallBack);
        }
        return success;
    }

    @Override
    public boolean getRecomendInfo(ManagerCallback callback, String regionId, String live_area_id, String token) {
        RecommendInfoCallback recommendInfoCallBack = new RecommendInfoCallback();

        GetRecommendInfoTask task = new GetRecommendInfoTask(recommendInfoCallBack, mContext, regionId, live_area_id, token);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mRecommendInfoCallbackMap.put(recommendInfoCallBack, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mRecommendInfoCallbackMap.remove(recommendInfoCallBack);
        }
        return success;
    }

    /**
     * Delivers a recommendation result to the caller registered in mRecommendInfoCallbackMap. A
     * result of SUCCESS means success, with obj passed through. A result of EXCEPTION means failure,
     * with obj expected to be an Exception. Any other result is dropped silently.
     */
    private class RecommendInfoCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            // Removing before the switch drops the entry for every result code, including unknown
            // ones that notify no one. The value is null when this key has no entry, such as on a
            // second reply for the same request, and then nothing is delivered.
            ManagerCallback callback = mRecommendInfoCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:

                    if (null != callback) {
                        callback.onSucc(obj);
                    }
                    break;
                case EXCEPTION:
                    // obj must be a non-null Exception here, or the cast or toString throws before
                    // the caller is told.
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Routes banner replies from its map. On success, obj must be a List or null, because the cast
     * checks only the raw List type and not the element types.
     */
    private class BannerListCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            ManagerCallback callback = mBannerListCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:

                    if (null != callback) {
                        callback.onSucc((List<Object>) obj);
                    }
                    break;
                case EXCEPTION:
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Goods-by-shop reply: removes its entry from the shared goods map and passes obj through
     * uncast.
     */
    private class GoodListByShopCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            ManagerCallback callback = mGoodListCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:
                    if (null != callback) {
                        callback.onSucc(obj);
                    }
                    break;
                case EXCEPTION:
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Same behaviour as the shop callback, for the region/class goods query.
     */
    private class GoodListByRegionAndClassCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            ManagerCallback callback = mGoodListCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:
                    if (null != callback) {
                        callback.onSucc(obj);
                    }
                    break;
                case EXCEPTION:
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Serves both the shop/class query and the ids query; obj is passed through uncast.
     */
    private class GoodListCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            ManagerCallback callback = mGoodListCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:
                    if (null != callback) {
                        callback.onSucc(obj);
                    }
                    break;
                case EXCEPTION:
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Suggested-goods reply; on success, obj must be a List or null for the raw-type cast to pass.
     */
    private class SugGoodListCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            ManagerCallback callback = mSugGoodListCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:
                    if (null != callback) {
                        callback.onSucc((List<Object>) obj);
                    }
                    break;
                case EXCEPTION:
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Shop-class reply, with the same List precondition on success.
     */
    private class ShopClassListCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            ManagerCallback callback = mShopClassCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:
                    if (null != callback) {
                        callback.onSucc((List<Object>) obj);
                    }
                    break;
                case EXCEPTION:
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }

    /**
     * Shop-list reply, with the same List precondition on success.
     */
    private class ShopListCallback implements ITaskCallback {
        @Override
        public void onCallBack(ITask task, int result, Object obj) {
            ManagerCallback callback = mShopListCallbackMap.remove(this);
            switch (result) {
                case SUCCESS:
                    if (null != callback) {
                        callback.onSucc((List<Object>) obj);
                    }
                    break;
                case EXCEPTION:
                    LogUtil.d("exception = " + ((Exception) obj).toString());
                    if (null != callback) {
                        callback.onFail((Exception) obj);
                    }
                    break;
            }
        }
    }
}
