/*
 * Sends a pay request for an order and turns its callback into one of three messages on the page's
 * Handler.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.os.Handler;

import com.talrivio.user.net.HttpDecor;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.task.PostPayOrderTask;

/**
 * Pays an order and tells the pay page through its Handler: WeChat's PayReq, a paid balance (the
 * response JSON), or the failure's Exception.
 */
public class PayResultHandler extends LogicController {

	public static final int MSG_WX_PAY_REQ = 1;
	public static final int MSG_BALANCE_PAID = 2;
	public static final int MSG_PAY_FAIL = 3;

	public static final String PAY_WAY_WX = "wxpay";
	public static final String PAY_WAY_BALANCE = "balance";

	public PayResultHandler(Context context, Handler uiHandler) {
		super(context, uiHandler);
	}

	public void pay(String order_sn, final String pay_way) {
		PostPayOrderTask task = new PostPayOrderTask(new ITaskCallback() {
			@Override
			public void onCallBack(ITask task, int status, Object obj) {
				// Failure comes first: any status other than SUCCESS gives MSG_PAY_FAIL. On
				// success "wxpay" gives MSG_WX_PAY_REQ and every other way gives MSG_BALANCE_PAID.
				// The callback's obj goes on unchanged as msg.obj.
				int what = status != SUCCESS ? MSG_PAY_FAIL : PAY_WAY_WX.equals(pay_way) ? MSG_WX_PAY_REQ : MSG_BALANCE_PAID;
				mUiHandler.sendMessage(mUiHandler.obtainMessage(what, obj));
			}
		}, mContext, order_sn, pay_way);
		// The request runs asynchronously, so pay returns before the message arrives.
		HttpDecor.getHttpScheduler(mContext).asyncConnect(task);
	}
}
