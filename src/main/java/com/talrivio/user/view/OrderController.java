/*
 * Bridges order requests from the view layer to an OrderManager and turns each asynchronous result
 * into a Message on the UI handler held by the LogicController superclass. Each public method
 * hands the manager a ManagerCallback along with its own arguments. On success the callback posts
 * the matching success code with the manager's data as obj; on failure it posts the failure code
 * with the Exception as obj. The UI side switches on these codes, so each operation's pair must
 * stay distinct. The list, detail and comment callbacks are shared fields reused by every call,
 * while pre-submit and submit build a fresh callback per call.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.OrderManager;
import com.talrivio.user.logic.OrderManagerFactory;
import com.talrivio.user.model.ReceiverAddress;

public class OrderController extends LogicController {

    /**
     * Message.what codes, paired per operation: odd values report success with the manager's data
     * in obj, even values report failure with the Exception in obj.
     */
    public static final int MSG_GET_ORDER_LIST_SUC = 1;
    public static final int MSG_GET_ORDER_LIST_FAIL = 2;
    public static final int MSG_GET_ORDER_DETAIL_SUC = 3;
    public static final int MSG_GET_ORDER_DETAIL_FAIL = 4;

    public static final int MSG_POST_ORDER_COMMENTS_SUC = 5;
    public static final int MSG_POST_ORDER_COMMENTS_FAIL = 6;

    public static final int MSG_POST_PRE_SUBMIT_ORDER_SUC = 7;
    public static final int MSG_POST_PRE_SUBMIT_ORDER_FAIL = 8;

    public static final int MSG_POST_SUBMIT_ORDER_SUC = 9;
    public static final int MSG_POST_SUBMIT_ORDER_FAIL = 10;

    private OrderManager mOrderManager;
    public OrderController(Context context, Handler uiHandler) {
        super(context, uiHandler);
        // The factory's result is cast, so it must be an OrderManager or construction fails with a
        // ClassCastException.
        mOrderManager = (OrderManager) OrderManagerFactory.createInterFace(context);
    }
    
    /**
     * Reused by every getOrderList call; the null check drops results that arrive while mUiHandler
     * is null instead of throwing.
     */
    private ManagerCallback mGetOrderListCallback = new ManagerCallback(){
        @Override
        public void onSucc(final Object data) {
            if (mUiHandler!= null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_ORDER_LIST_SUC, data));
            }
        }
        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_ORDER_LIST_FAIL, e));
            }
        }
    };
    private ManagerCallback mGetOrderDetailCallback = new ManagerCallback(){
        @Override
        public void onSucc(final Object data) {
            if (mUiHandler!= null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_ORDER_DETAIL_SUC, data));
            }
        }
        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_ORDER_DETAIL_FAIL, e));
            }
        }
    };
    private ManagerCallback mPostOrderCommentsCallback = new ManagerCallback(){
        @Override
        public void onSucc(final Object data) {
            if (mUiHandler!= null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_POST_ORDER_COMMENTS_SUC, data));
            }
        }
        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_POST_ORDER_COMMENTS_FAIL, e));
            }
        }
    };
    
    public void getOrderList(int page){
        mOrderManager.getOrderList(mGetOrderListCallback, page);
    }
    public void getOrderDetail(String order_sn){
        mOrderManager.getOrderDetail(mGetOrderDetailCallback, order_sn);
    }
    
    public void postPreSubmitOrder(final String shop_id, String goods_list) {
        // A new callback per call builds the Message field by field, which gives the same what and
        // obj as the obtainMessage(what, obj) form used by the shared callbacks.
        mOrderManager.postPreSubmitOrder(new ManagerCallback() {
            @Override
            public void onSucc(Object data) {
                if (mUiHandler != null) {
                    Message msg = mUiHandler.obtainMessage();
                    msg.what = MSG_POST_PRE_SUBMIT_ORDER_SUC;
                    msg.obj = data;
                    mUiHandler.sendMessage(msg);
                }
            }
            @Override
            public void onFail(Exception e) {
                if (mUiHandler != null) {
                    Message msg = mUiHandler.obtainMessage();
                    msg.what = MSG_POST_PRE_SUBMIT_ORDER_FAIL;
                    msg.obj = e;
                    mUiHandler.sendMessage(msg);
                }
            }
        }, shop_id, goods_list);
    }
    
    public void postSubmitOrder(String shop_id, String expect_time, String address_id, String order_message, String goods_list,
            String voucher_id, ReceiverAddress receiver_address) {
        // Same pattern as postPreSubmitOrder; the seven arguments are passed to the manager in the
        // same order they arrive.
        mOrderManager.postSubmitOrder(new ManagerCallback() {

            @Override
            public void onSucc(Object data) {
                if (mUiHandler != null) {
                    Message msg = mUiHandler.obtainMessage();
                    msg.what = MSG_POST_SUBMIT_ORDER_SUC;
                    msg.obj = data;
                    mUiHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFail(Exception e) {
                if (mUiHandler != null) {
                    Message msg = mUiHandler.obtainMessage();
                    msg.what = MSG_POST_SUBMIT_ORDER_FAIL;
                    msg.obj = e;
                    mUiHandler.sendMessage(msg);
                }
            }
        }, shop_id, expect_time, address_id, order_message, goods_list, voucher_id, receiver_address);
    }
    
    /**
     * Reuses the shared comments callback, so overlapping calls report with identical codes and
     * can only be told apart by their obj.
     */
    public void postOrderComments(String order_sn,String rating,String content){
        mOrderManager.postOrderComments(mPostOrderCommentsCallback, order_sn, rating, content);
    }
    
}
