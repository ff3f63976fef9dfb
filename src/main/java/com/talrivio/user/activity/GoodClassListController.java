/*
 * Wraps four goods-list queries on the shop manager and turns each asynchronous result into a
 * message on the UI handler given at construction. Each public getter starts one query with its
 * own callback field. That callback sends a success message carrying the returned object, or a
 * failure message carrying the exception. The receiving handler tells queries apart only by
 * message code, and results are dropped when mUiHandler is null.
 */
package com.talrivio.user.activity;

import android.content.Context;
import android.os.Handler;

import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.ShopManager;
import com.talrivio.user.logic.ShopManagerFactory;
import com.talrivio.user.view.LogicController;

public class GoodClassListController extends LogicController {

    private ShopManager mShopManager;

    /**
     * Codes run consecutively from 1 to 8, each query taking a success code followed by its
     * failure code; for example by-class success is 3 and its failure 4. Handlers must switch on
     * these constants, since inserting a pair shifts every later value.
     */
    public static final int MSG_GET_GOODS_LIST_BY_SHOP_SUC = 1;
    public static final int MSG_GET_GOODS_LIST_BY_SHOP_FAIL = MSG_GET_GOODS_LIST_BY_SHOP_SUC + 1;

    public static final int MSG_GET_GOODS_LIST_BY_CLASS_SUC = MSG_GET_GOODS_LIST_BY_SHOP_FAIL + 1;
    public static final int MSG_GET_GOODS_LIST_BY_CLASS_FAIL = MSG_GET_GOODS_LIST_BY_CLASS_SUC + 1;

    public static final int MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_SUC = MSG_GET_GOODS_LIST_BY_CLASS_FAIL + 1;
    public static final int MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_FAIL = MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_SUC + 1;

    public static final int MSG_GET_GOODS_LIST_WITH_CLASS_BY_SHOP_AND_CLASS_SUC = MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_FAIL + 1;
    public static final int MSG_GET_GOODS_LIST_WITH_CLASS_BY_SHOP_AND_CLASS_FAIL = MSG_GET_GOODS_LIST_WITH_CLASS_BY_SHOP_AND_CLASS_SUC + 1;

    protected GoodClassListController(Context context, Handler uiHandler) {
        super(context, uiHandler);
        // The manager comes from the same context passed to the superclass and is ready before any
        // getter runs.
        mShopManager = (ShopManager) ShopManagerFactory.createInterface(context);
    }

    /**
     * Despite its name this callback reports under the by-class codes; only getGoodsListByClass
     * uses it. One instance is shared by every call of that query, so messages carry no identity
     * of the request that produced them.
     */
    private ManagerCallback mGetGoodsListByRegionAndClassCallback = new ManagerCallback() {

        @Override
        public void onSucc(Object object) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_BY_CLASS_SUC, object));
            }

        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_BY_CLASS_FAIL, e));
            }

        }
    };

    /**
     * Passes region, class and shop ids to the manager unchanged, after the callback.
     */
    public void getGoodsListByClass(String region_id,String class_id,String shopId){
        mShopManager.getGoodsListByRegionIdAndClassId(mGetGoodsListByRegionAndClassCallback, region_id, class_id, shopId);
    }

    private ManagerCallback mGetGoodsListByShopAndClassCallback = new ManagerCallback() {

        @Override
        public void onSucc(Object object) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_SUC, object));
            }

        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_FAIL, e));
            }

        }
    };

    /**
     * Same manager method as the with-class variant below, differing only in the final false
     * argument and in which codes report the result.
     */
    public void getGoodsListByShopIdAndClassId(String shopId,String class_id){
        mShopManager.getGoodListByShopIdAndClassId(mGetGoodsListByShopAndClassCallback, shopId, class_id,false);
    }

    private ManagerCallback mGetGoodsListWithClassByShopAndClassCallback = new ManagerCallback() {

        @Override
        public void onSucc(Object object) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_WITH_CLASS_BY_SHOP_AND_CLASS_SUC, object));
            }

        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_WITH_CLASS_BY_SHOP_AND_CLASS_FAIL, e));
            }

        }
    };

    /**
     * The final true argument routes results to the with-class codes; a handler can tell the two
     * variants apart only by those codes.
     */
    public void getGoodsListWithClassByShopIdAndClassId(String shopId,String class_id){
        mShopManager.getGoodListByShopIdAndClassId(mGetGoodsListWithClassByShopAndClassCallback, shopId, class_id,true);
    }




    private ManagerCallback mGetGoodsListByShopCallback = new ManagerCallback() {

        @Override
        public void onSucc(Object object) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_BY_SHOP_SUC, object));
            }

        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler!=null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_GOODS_LIST_BY_SHOP_FAIL, e));
            }

        }
    };

    /**
     * Results arrive as codes 1 and 2.
     */
    public void getGoodsListByShop(String shopId){
        mShopManager.getGoodsListByShopId(mGetGoodsListByShopCallback,shopId);
    }

}
