/*
 * Called by CartAdapter's shop checkbox. onSelect makes the tapped cart current, redraws the list
 * so the checkboxes follow, and then fills the tip views from the cart's first item. showTotal is
 * also used by CartHandler and CartItemChangeListener after cart changes.
 */
package com.talrivio.user.view;

import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrivio.user.R;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.model.ShoppingCartItem;
import com.talrivio.user.util.ImageURLUtils;
import com.talrivio.user.util.Utils;

/**
 * A cart chosen on the cart page becomes ShoppingCartManager's current cart: the one the checkout
 * bar totals and checks out, and the one an order placed for it empties. The tip shows its first
 * goods and its total.
 */
class CartSelectListener {

	private final ShoppingCartFragment fragment;

	CartSelectListener(ShoppingCartFragment fragment) {
		this.fragment = fragment;
	}

	void onSelect(ShoppingCart cart) {
		ShoppingCartManager.getInstance().getShoppingCart(cart.getShop());
		// Redrawn after the change, so each row's checkbox compares against the new current cart.
		fragment.cartAdapter.notifyDataSetChanged();
		showTotal(fragment);

		// Index 0 requires the cart to hold at least one item.
		ShoppingCartItem first = cart.getShoppingCartItem(0);
		ImageLoader.getInstance().displayImage(
				ImageURLUtils.imageUrlFilter(fragment.getActivity(), first.goodInfo.goods_image), fragment.goodsImage);
		fragment.goodsName.setText(first.goodInfo.goods_name);
		fragment.goodsPrice.setText(fragment.getString(R.string.money_with_symbol, first.goodInfo.goods_price));
		fragment.goodsCount.setText(String.valueOf(first.num));
		fragment.totalPrice.setText(fragment.getString(R.string.money_with_symbol, Utils.formatDecimal(cart.getTotal())));
		fragment.tipView.setVisibility(View.VISIBLE);
	}

	/**
	 * The checkout bar's total: that of the current cart, when there is one.
	 */
	static void showTotal(ShoppingCartFragment fragment) {
		ShoppingCart cart = ShoppingCartManager.getInstance().mCurShoppingCart;
		// With no current cart, the total keeps its previous text.
		if (cart != null) {
			fragment.totalText.setText(fragment.getString(R.string.cart_checkout_total, Utils.formatDecimal(cart.getTotal())));
		}
	}
}
