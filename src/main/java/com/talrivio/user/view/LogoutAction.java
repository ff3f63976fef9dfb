/*
 * Opens LoginActivity from the logged-out cart page and passes it a receiver for the login result
 * and a title.
 */
package com.talrivio.user.view;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.talrivio.user.R;
import com.talrivio.user.activity.LoginActivity;

/**
 * 登录/注册 on the logged-out cart page: LoginActivity, whose login reloads the page through
 * RefreshResultReceiver.
 */
class LogoutAction implements View.OnClickListener {

	final ShoppingCartFragment fragment;

	LogoutAction(ShoppingCartFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
		// new Handler() binds to this thread's Looper, which during a click is the main one, so
		// the receiver's callback runs there.
		intent.putExtra("result_receiver", new RefreshResultReceiver(this, new Handler()));
		intent.putExtra("title", fragment.getString(R.string.cart_login_title));
		fragment.startActivity(intent);
	}
}
