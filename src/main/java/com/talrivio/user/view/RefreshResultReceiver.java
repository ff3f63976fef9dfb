package com.talrivio.user.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class RefreshResultReceiver extends ResultReceiver {

	final LogoutAction logoutAction;

	RefreshResultReceiver(LogoutAction logoutAction, Handler handler) {
		super(handler);
		this.logoutAction = logoutAction;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The cart reloads only on success (RESULT_OK); every other result code is ignored.
		if (resultCode == Activity.RESULT_OK) {
			this.logoutAction.fragment.refreshCart();
		}
	}
}
