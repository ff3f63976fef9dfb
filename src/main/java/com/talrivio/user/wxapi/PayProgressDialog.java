/*
 * A plain dialog that shows one line of text while a payment runs.
 */
package com.talrivio.user.wxapi;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Shows that the payment is under way.
 */
class PayProgressDialog extends Dialog {

	PayProgressDialog(Context context, int theme) {
		super(context, theme);
		TextView text = new TextView(context);
		// The padding is 40 pixels on each side.
		text.setPadding(40, 40, 40, 40);
		text.setText("正在支付...");
		setContentView(text);
	}
}
