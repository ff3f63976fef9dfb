/*
 * Cancels paying by running the pay page's back handling.
 */
package com.talrivio.user.wxapi;

import android.view.View;

/**
 * Gives up paying, as back does (with go_detail, to the order's detail).
 */
class PayCancelClickListener implements View.OnClickListener {

	private final WXPayEntryActivity activity;

	PayCancelClickListener(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Going through onBackPressed keeps cancel and back doing the same thing.
		activity.onBackPressed();
	}
}
