/*
 * Keeps the two pay buttons exclusive from the WeChat side.
 */
package com.talrivio.user.wxapi;

import android.widget.CompoundButton;

/**
 * Checking WeChat's way unchecks the balance.
 */
class WxPayCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final WXPayEntryActivity activity;

	WxPayCheckListener(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ignoring unchecks stops the balance listener's reaction from bouncing back here.
		if (isChecked) {
			activity.balancePayRadio.setChecked(false);
		}
	}
}
