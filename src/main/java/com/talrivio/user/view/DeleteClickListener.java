/*
 * Empties the manager's current cart and redraws the cart page.
 */
package com.talrivio.user.view;

import android.view.View;

import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.ShoppingCart;

/**
 * The cart page's delete: the current cart is emptied and leaves the list.
 */
class DeleteClickListener implements View.OnClickListener {

	private final ShoppingCartFragment fragment;

	DeleteClickListener(ShoppingCartFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		ShoppingCart cart = ShoppingCartManager.getInstance().mCurShoppingCart;
		if (cart != null) {
			cart.clear();
		}
		// The reload and the total run even when there is no current cart, and they come after the
		// clear so they see the emptied cart.
		fragment.loadCart();
		CartSelectListener.showTotal(fragment);
	}
}
