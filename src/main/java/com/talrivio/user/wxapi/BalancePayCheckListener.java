/*
 * Keeps the balance and WeChat buttons exclusive from the balance side.
 */
package com.talrivio.user.wxapi;

import android.widget.CompoundButton;

/**
 * Checking the balance way unchecks WeChat's.
 */
class BalancePayCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final WXPayEntryActivity activity;

	BalancePayCheckListener(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecks change nothing, so the other button's own change event does not bounce back
		// here.
		if (isChecked) {
			activity.wxPayRadio.setChecked(false);
		}
	}
}
