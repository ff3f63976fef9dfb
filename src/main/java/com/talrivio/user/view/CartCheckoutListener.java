/*
 * Passes the fragment to CheckoutClickListener and adds nothing of its own.
 */
package com.talrivio.user.view;

/**
 * A tap on the cart page's tip checks out as the checkout bar does.
 */
class CartCheckoutListener extends CheckoutClickListener {

	CartCheckoutListener(ShoppingCartFragment fragment) {
		super(fragment);
	}
}
