package com.talrivio.user.view;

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
		// -1 is Activity.RESULT_OK, so the cart reloads only on success; every other result code
		// is ignored.
		if (resultCode == -1) {
			this.logoutAction.fragment.refreshCart();
		}
	}
}
