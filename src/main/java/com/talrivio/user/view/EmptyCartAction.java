/*
 * Sends the user from the empty cart page back to MainActivity.
 */
package com.talrivio.user.view;

import android.content.Intent;
import android.view.View;

import com.talrivio.user.MainActivity;

/**
 * 去逛逛 on the empty cart page: MainActivity on its home page.
 */
class EmptyCartAction implements View.OnClickListener {

	private final ShoppingCartFragment fragment;

	EmptyCartAction(ShoppingCartFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
		// The extra picks the page MainActivity starts on, and CartTest reads it back as 0.
		intent.putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_MAIN);
		fragment.startActivity(intent);
	}
}
