/*
 * Leaves the failure view by opening the order's detail.
 */
package com.talrivio.user.wxapi;

import android.view.View;

/**
 * Leaves the status part for the order's detail.
 */
class PayDoneClickListener implements View.OnClickListener {

	private final WXPayEntryActivity activity;

	PayDoneClickListener(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Passes false as the pay_return extra, where a paid balance passes true.
		PayHandler.openOrderDetail(activity, false);
	}
}
