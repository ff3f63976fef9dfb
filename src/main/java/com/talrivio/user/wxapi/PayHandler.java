/*
 * Turns PayResultHandler's three outcome messages into actions on WXPayEntryActivity: a request to
 * WeChat, the order detail, or the failure view.
 */
package com.talrivio.user.wxapi;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.activity.OrderDetailActivity;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.view.PayResultHandler;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * The outcome of a pay request: WeChat's PayReq is sent to WeChat, a paid balance opens the order
 * detail, a failure shows in the status part in place of the choosing part.
 */
class PayHandler extends Handler {

	private final WXPayEntryActivity activity;

	PayHandler(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message ends the wait, so the progress dialog that ConfirmPayClickListener showed
		// is closed before any branch runs.
		activity.loadingDialog.dismiss();
		switch (msg.what) {
		case PayResultHandler.MSG_WX_PAY_REQ:
			// obj is the PayReq from the pay task, and handing it to wxApi starts the payment in
			// WeChat. The page stays open.
			activity.wxApi.sendReq((PayReq) msg.obj);
			break;
		case PayResultHandler.MSG_BALANCE_PAID:
			openOrderDetail(activity, true);
			break;
		case PayResultHandler.MSG_PAY_FAIL:
			// Only a ServerException carries the server's message. Any other failure, such as a
			// network error, shows the fixed text.
			String text = msg.obj instanceof ServerException ? ((ServerException) msg.obj).getMsg() : "支付失败";
			((TextView) activity.findViewById(R.id.pay_status_text)).setText(text);
			activity.findViewById(R.id.pay_choose_layout).setVisibility(View.GONE);
			activity.findViewById(R.id.pay_status_layout).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the order's detail and closes the pay page.
	 */
	static void openOrderDetail(WXPayEntryActivity activity, boolean payReturn) {
		Intent intent = new Intent(activity.getApplicationContext(), OrderDetailActivity.class);
		intent.putExtra("order_sn", activity.orderSn);
		intent.putExtra("pay_return", payReturn);
		activity.startActivity(intent);
		// finish comes after the start, so going back from the detail skips the pay page.
		activity.finish();
	}
}
