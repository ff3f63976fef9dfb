/*
 * Opens SubmitOrderActivity from the cart page's checkout bar and hands it the cart that
 * ShoppingCartManager currently holds.
 */
package com.talrivio.user.view;

import android.content.Intent;
import android.view.View;

import com.talrivio.user.activity.SubmitOrderActivity;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.ShoppingCart;

/**
 * The cart page's checkout bar: the order page opens with the current cart, as the goods page's
 * 选好了 opens it; nothing happens while that cart is missing or empty.
 */
class CheckoutClickListener implements View.OnClickListener {

	private final ShoppingCartFragment fragment;

	CheckoutClickListener(ShoppingCartFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// The cart is read at click time, so it is whichever cart was made current last, such as
		// the row CartTest has just selected.
		ShoppingCart cart = ShoppingCartManager.getInstance().mCurShoppingCart;
		if (cart != null && cart.size() > 0) {
			Intent intent = new Intent(fragment.getActivity(), SubmitOrderActivity.class);
			intent.putExtra("items", cart);
			fragment.startActivity(intent);
		}
	}
}
