/*
 * Called by CartAdapter with the row's cart and goods. After the cart changes, loadCart redraws
 * the list, and showTotal updates the total of ShoppingCartManager's current cart, which may
 * differ from the cart changed.
 */
package com.talrivio.user.view;

import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShoppingCart;

/**
 * The cart page's + and - on a goods line: the cart changes, and the list and the checkout bar's
 * total follow. A cart left empty leaves the list.
 */
class CartItemChangeListener {

	private final ShoppingCartFragment fragment;

	CartItemChangeListener(ShoppingCartFragment fragment) {
		this.fragment = fragment;
	}

	void onItemChange(ShoppingCart cart, GoodInfo goods, boolean add) {
		if (add) {
			cart.addGoods(goods);
		} else {
			cart.removeGoods(goods);
		}
		fragment.loadCart();
		CartSelectListener.showTotal(fragment);
	}
}
