/*
 * Backs the cart page's list with the caller's list of carts, read live on every call, so the
 * owner changes that list and then calls notifyDataSetChanged. getView fills the shop checkbox,
 * the total and the goods lines, and routes taps to two listeners set by the owner: the checkbox
 * to CartSelectListener, and + and - to CartItemChangeListener.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.model.ShoppingCartItem;
import com.talrivio.user.util.Utils;

import java.util.List;

/**
 * One row per cart: its shop, checked when it is ShoppingCartManager's current cart, its goods with
 * + and -, and its total.
 */
public class CartAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<ShoppingCart> mCarts;
	private CartItemChangeListener mItemChangeListener;
	private CartSelectListener mSelectListener;

	public CartAdapter(Context context, List<ShoppingCart> carts) {
		mContext = context;
		mCarts = carts;
	}

	public void setItemChangeListener(CartItemChangeListener listener) {
		mItemChangeListener = listener;
	}

	/**
	 * Both listeners must be set before rows can be tapped, because the click handlers call them
	 * without a null check.
	 */
	public void setSelectListener(CartSelectListener listener) {
		mSelectListener = listener;
	}

	@Override
	public int getCount() {
		return mCarts.size();
	}

	@Override
	public Object getItem(int position) {
		return mCarts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when carts are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(mContext, R.layout.shopping_cart_list_item, null);
		}
		final ShoppingCart cart = mCarts.get(position);
		CheckBox shop = (CheckBox) view.findViewById(R.id.cart_select);
		shop.setText(cart.getShop().store_name);
		// Compared by identity, so only the exact object that ShoppingCartManager holds as current
		// is checked.
		shop.setChecked(cart == ShoppingCartManager.getInstance().mCurShoppingCart);
		// A new listener is set on every bind, replacing the one from the row's previous cart.
		shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectListener.onSelect(cart);
			}
		});
		((TextView) view.findViewById(R.id.total)).setText(
				mContext.getString(R.string.money_with_symbol, Utils.formatDecimal(cart.getTotal())));

		// A recycled row drops the goods lines of the cart it showed before.
		LinearLayout goodsList = (LinearLayout) view.findViewById(R.id.goods_list);
		goodsList.removeAllViews();
		for (final ShoppingCartItem item : cart.items) {
			// Goods lines are inflated anew on every bind. Their price is shown as goods_price
			// holds it, while the total goes through formatDecimal.
			View line = View.inflate(mContext, R.layout.shopping_cart_item, null);
			((TextView) line.findViewById(R.id.name)).setText(item.goodInfo.goods_name);
			((TextView) line.findViewById(R.id.price)).setText(
					mContext.getString(R.string.money_with_symbol, item.goodInfo.goods_price));
			((TextView) line.findViewById(R.id.num)).setText(String.valueOf(item.num));
			line.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click captures this row's cart and goods through the final locals, so a
					// recycled row reports the cart it shows now.
					mItemChangeListener.onItemChange(cart, item.goodInfo, true);
				}
			});
			line.findViewById(R.id.lose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItemChangeListener.onItemChange(cart, item.goodInfo, false);
				}
			});
			goodsList.addView(line);
		}
		return view;
	}
}
