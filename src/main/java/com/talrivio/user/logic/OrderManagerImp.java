/*
 * Carries out each order operation as an HTTP task. Every request method builds a new inner
 * callback and a task that reports to it, stores the callback-to-caller pair in
 * mOrderListCallbackMap, and asks the shared HttpScheduler to run the task. If scheduling fails,
 * the entry is removed and false is returned. When the task reports, the inner callback removes
 * its own entry and passes SUCCESS data to onSucc, or the EXCEPTION value to onFail. All five
 * request kinds share the one map.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.net.HttpDecor;
import com.talrivio.user.net.HttpScheduler;
import com.talrivio.user.task.GetOrderDetailTask;
import com.talrivio.user.task.GetOrderListTask;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.task.PostOrderCommentTask;
import com.talrivio.user.task.PostPreSubmitOrderTask;
import com.talrivio.user.task.PostSubmitOrderTask;
import com.talrivio.user.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

public class OrderManagerImp implements OrderManager {
	private Context mContext;
	/**
	 * An instance field, not a static one: each new object sets it to itself, so getInstance
	 * returns the object it is called on until release clears it.
	 */
	private OrderManagerImp mInstance;
	/**
	 * A static count of constructions shared by all objects. release sets it back to zero.
	 */
	private static volatile int mRef = 0;
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mOrderListCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	OrderManagerImp(Context context) {
		mContext = context;

		// The lock is on the new object itself. Because mInstance starts null here, init runs on
		// every construction.
		synchronized (this) {
			if (null == mInstance) {
				mInstance = this;

				init();
			}
		}

		mRef++;
	}

	private void init() {

	}

	@Override
	public void release() {

		// After this, getInstance on this object returns null.
		mInstance = null;

		mRef = 0;

	}

	@Override
	public ComInterface getInstance() {
		return mInstance;
	}

	@Override
	public boolean getOrderList(ManagerCallback callBack ,int page) {
		// A fresh callback per call keeps concurrent requests apart, because the map is keyed by
		// the callback object.
		OrderListCallBack orderListCallBack = new OrderListCallBack();
		GetOrderListTask task = new GetOrderListTask(orderListCallBack, mContext,page);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		// Registered before the task runs, so a fast reply still finds its caller.
		mOrderListCallbackMap.put(orderListCallBack, callBack);
		boolean success = httpScheduler.asyncConnect(task);
		
		// On refusal the entry is dropped. The caller learns of it only from the false return, and
		// any later reply for this callback finds no caller.
		if (!success) {
			mOrderListCallbackMap.remove(orderListCallBack);
		}
		return success;
	}

	@Override
    public boolean getOrderDetail(ManagerCallback callback ,String order_sn)
    {
		OrderDetailCallBack orderDetailCallBack = new OrderDetailCallBack();
		GetOrderDetailTask task = new GetOrderDetailTask(orderDetailCallBack, mContext, order_sn);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		// This follows the same flow as getOrderList. The detail, comment, pre-submit and submit
		// requests all share mOrderListCallbackMap.
		mOrderListCallbackMap.put(orderDetailCallBack, callback);
		boolean success = httpScheduler.asyncConnect(task);
		
		if (!success) {
			mOrderListCallbackMap.remove(orderDetailCallBack);
		}
		return success;
    }
    
    public boolean postOrderComments(ManagerCallback callback ,String order_sn,String rating,String content)
    {
    	OrderCommentCallBack orderCallBack = new OrderCommentCallBack();
		PostOrderCommentTask task = new PostOrderCommentTask(orderCallBack, mContext, order_sn, rating, content);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mOrderListCallbackMap.put(orderCallBack, callback);
		boolean success = httpScheduler.asyncConnect(task);
		
		if (!success) {
			mOrderListCallbackMap.remove(orderCallBack);
		}
		return success;
    }
    
    public boolean postPreSubmitOrder(ManagerCallback callback ,String shop_id,String goods_list)
    {
    	PreSubmitOrderCallBack orderCallBack = new PreSubmitOrderCallBack();
    	PostPreSubmitOrderTask task = new PostPreSubmitOrderTask(orderCallBack, mContext, shop_id, goods_list);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mOrderListCallbackMap.put(orderCallBack, callback);
		boolean success = httpScheduler.asyncConnect(task);
		
		if (!success) {
			mOrderListCallbackMap.remove(orderCallBack);
		}
		return success;
    }
    
    @Override
	public boolean postSubmitOrder(ManagerCallback callback, String shop_id, String expect_time, String address_id, 
			String order_message, String goods_list, String voucher_id, ReceiverAddress address){
		SubmitOrderCallBack orderCallBack = new SubmitOrderCallBack();
    	PostSubmitOrderTask task = new PostSubmitOrderTask(orderCallBack, mContext, shop_id, expect_time, address_id, 
    			order_message, goods_list,voucher_id, address);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mOrderListCallbackMap.put(orderCallBack, callback);
		boolean success = httpScheduler.asyncConnect(task);
		
		if (!success) {
			mOrderListCallbackMap.remove(orderCallBack);
		}
		return success;
	}
    
  /**
   * Removes its own map entry before handling the result, so the caller is notified at most once.
   * The entry is also removed for result codes other than SUCCESS and EXCEPTION, which are dropped.
   */
  class SubmitOrderCallBack implements ITaskCallback{

	@Override
	public void onCallBack(ITask task, int result, Object data) {
		ManagerCallback callback = mOrderListCallbackMap.remove(this);

		switch (result) {
		case SUCCESS: // success
			if (callback != null) {
				callback.onSucc(data);
			}

			break;

		case EXCEPTION: // exception
			// EXCEPTION carries an Exception in data; any other type there fails the cast.
			LogUtil.d("exception = " + ((Exception) data).toString());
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
   * Handles the pre-submit task's reply in the same way as SubmitOrderCallBack.
   */
  class PreSubmitOrderCallBack implements ITaskCallback{

	@Override
	public void onCallBack(ITask task, int result, Object data) {
		ManagerCallback callback = mOrderListCallbackMap.remove(this);

		switch (result) {
		case SUCCESS: // success
			if (callback != null) {
				callback.onSucc(data);
			}

			break;

		case EXCEPTION: // exception
			LogUtil.d("exception = " + ((Exception) data).toString());
			if (callback != null) {
				callback.onFail((Exception) data);
			}
			break;
		default:
			break;
		}
	}
}
    
class OrderCommentCallBack implements ITaskCallback{

	@Override
	public void onCallBack(ITask task, int result, Object data) {
		ManagerCallback callback = mOrderListCallbackMap.remove(this);

		switch (result) {
		case SUCCESS: // success
			if (callback != null) {
				callback.onSucc(data);
			}

			break;

		case EXCEPTION: // exception
			LogUtil.d("exception = " + ((Exception) data).toString());
			if (callback != null) {
				callback.onFail((Exception) data);
			}
			break;
		default:
			break;
		}
	}
}
    
class OrderDetailCallBack implements ITaskCallback{

	@Override
	public void onCallBack(ITask task, int result, Object data) {
		ManagerCallback callback = mOrderListCallbackMap.remove(this);

		switch (result) {
		case SUCCESS: // success
			if (callback != null) {
				callback.onSucc(data);
			}

			break;

		case EXCEPTION: // exception
			LogUtil.d("exception = " + ((Exception) data).toString());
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
	 * All five inner callbacks hold the same logic and differ only in type, so any change to
	 * result handling has to be made in each of them.
	 */
	class OrderListCallBack implements ITaskCallback {

		@Override
		public void onCallBack(ITask task, int result, Object data) {

			// remove returns null once the entry is gone, so a repeated call with this callback
			// reaches no caller.
			ManagerCallback callback = mOrderListCallbackMap.remove(this);

			switch (result) {
			case SUCCESS: // success
				if (callback != null) {
					callback.onSucc(data);
				}

				break;

			case EXCEPTION: // exception
				LogUtil.d("exception = " + ((Exception) data).toString());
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
