/*
 * Opens the phone dialer with the service number filled in.
 */
package com.talrivio.user.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with the service number, as the profile page does.
 */
class ContactClickListener implements View.OnClickListener {

	private final WXPayEntryActivity activity;

	ContactClickListener(WXPayEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// ACTION_DIAL only fills in the dialer and the user still places the call, so no call
		// permission is needed.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:010-55500000")));
	}
}
