/*
 * Starts paying for the page's order in the way the buttons show.
 */
package com.talrivio.user.wxapi;

import android.view.View;

import com.talrivio.user.view.PayResultHandler;

/**
 * Pays the order the checked way; the progress dialog shows until PayHandler gets the outcome.
 */
class ConfirmPayClickListener implements View.OnClickListener {

	private final WXPayEntryActivity activity;

	ConfirmPayClickListener(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.loadingDialog.show();
		// Only a checked balance button picks balance, so with neither button checked the WeChat
		// way is sent.
		activity.payResultHandler.pay(activity.orderSn, activity.balancePayRadio.isChecked()
				? PayResultHandler.PAY_WAY_BALANCE : PayResultHandler.PAY_WAY_WX);
	}
}
