/*
 * Each public request makes a fresh AddressCallBack, pairs it with the caller's ManagerCallback in
 * mAddressCallbackMap, and hands the task to the shared HTTP scheduler. When the task reports
 * back, that AddressCallBack removes its own pair and forwards the result to the caller. mInstance
 * is per object, so every factory call yields a separate manager with its own map. The map is a
 * ConcurrentHashMap, so entries can be added and removed from different threads.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.net.HttpDecor;
import com.talrivio.user.net.HttpTask;
import com.talrivio.user.task.AddReceiverAddressTask;
import com.talrivio.user.task.GetReceiverAddressListTask;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.task.ModifyReceiverAddressTask;
import com.talrivio.user.task.RemoveReceiverAddressTask;
import com.talrivio.user.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends address requests through the shared HTTP scheduler, as OrderManagerImp does for orders.
 */
public class AddressManagerImp implements AddressManager {
	private Context mContext;
	private AddressManagerImp mInstance;
	/**
	 * Keys are AddressCallBack objects, which do not override equals or hashCode, so every request
	 * has its own entry by identity.
	 */
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mAddressCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	AddressManagerImp(Context context) {
		mContext = context;
		mInstance = this;
	}

	@Override
	public void release() {
		mInstance = null;
	}

	@Override
	public ComInterface getInstance() {
		return mInstance;
	}

	@Override
	public boolean getAllReceiverAddress(ManagerCallback callback) {
		AddressCallBack addressCallBack = new AddressCallBack();
		return schedule(new GetReceiverAddressListTask(addressCallBack, mContext), addressCallBack, callback);
	}

	@Override
	public boolean addReceiverAddress(ManagerCallback callback, ReceiverAddress address) {
		AddressCallBack addressCallBack = new AddressCallBack();
		return schedule(new AddReceiverAddressTask(addressCallBack, address, mContext), addressCallBack, callback);
	}

	@Override
	public boolean modifyReceiverAddress(ManagerCallback callback, ReceiverAddress address) {
		AddressCallBack addressCallBack = new AddressCallBack();
		return schedule(new ModifyReceiverAddressTask(addressCallBack, address, mContext), addressCallBack, callback);
	}

	@Override
	public boolean removeReceiverAddress(ManagerCallback callback, String address_id) {
		AddressCallBack addressCallBack = new AddressCallBack();
		return schedule(new RemoveReceiverAddressTask(addressCallBack, address_id, mContext), addressCallBack, callback);
	}

	private boolean schedule(HttpTask task, ITaskCallback taskCallback, ManagerCallback callback) {
		// Registered before the task runs, so a fast reply still finds its caller.
		mAddressCallbackMap.put(taskCallback, callback);
		boolean success = HttpDecor.getHttpScheduler(mContext).asyncConnect(task);
		if (!success) {
			// A task the scheduler refused never calls back, so its entry is dropped here rather
			// than left in the map.
			mAddressCallbackMap.remove(taskCallback);
		}
		return success;
	}

	/**
	 * Removes its own map entry before handling the result, so the caller is notified at most once.
	 */
	class AddressCallBack implements ITaskCallback {

		@Override
		public void onCallBack(ITask task, int result, Object data) {
			ManagerCallback callback = mAddressCallbackMap.remove(this);

			switch (result) {
			case SUCCESS: // success
				if (callback != null) {
					callback.onSucc(data);
				}
				break;

			case EXCEPTION: // exception
				// data is cast to Exception here, so every EXCEPTION report must carry one.
				LogUtil.d("exception = " + ((Exception) data).toString());
				if (callback != null) {
					callback.onFail((Exception) data);
				}
				break;
			// Any other result drops the caller silently, because its entry has already been
			// removed above.
			default:
				break;
			}
		}
	}
}
