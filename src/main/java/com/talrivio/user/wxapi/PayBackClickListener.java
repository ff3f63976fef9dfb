/*
 * Takes the pay page from its failure view back to the choosing view.
 */
package com.talrivio.user.wxapi;

import android.view.View;

import com.talrivio.user.R;

/**
 * From the status part back to choosing the way.
 */
class PayBackClickListener implements View.OnClickListener {

	private final WXPayEntryActivity activity;

	PayBackClickListener(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// It undoes PayHandler's failure branch, which swaps these two parts the other way.
		activity.findViewById(R.id.pay_status_layout).setVisibility(View.GONE);
		activity.findViewById(R.id.pay_choose_layout).setVisibility(View.VISIBLE);
	}
}
