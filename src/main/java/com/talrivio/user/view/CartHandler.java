/*
 * Runs on the handler's thread for each message from CartGoodsLoader. On success it rebuilds every
 * cart of ShoppingCartManager item by item with the fresh GoodInfo; on failure it only shows a
 * toast. Any message, even an unknown what, ends with loadCart and showTotal.
 */
package com.talrivio.user.view;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.model.ShoppingCartItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes CartGoodsLoader's answer to the cart page: the carts get the server's goods, or a toast
 * tells the failure; the page shows the carts either way.
 */
class CartHandler extends Handler {

	private final ShoppingCartFragment fragment;

	CartHandler(ShoppingCartFragment fragment) {
		this.fragment = fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case CartGoodsLoader.MSG_LOAD_GOODS_SUCC:
			List<GoodInfo> goods = (List<GoodInfo>) msg.obj;
			for (ShoppingCart cart : ShoppingCartManager.getInstance().getCarts()) {
				// Each item is put back with the server's goods of its goods_id (the kept one when
				// the server has none), so the cart's total follows the current prices too.
				List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>(cart.items);
				cart.clear();
				for (ShoppingCartItem item : items) {
					int index = goods.indexOf(item.goodInfo);
					// addGoods runs num times to rebuild the count, so an item of 3 is added three
					// times.
					for (int i = 0; i < item.num; i++) {
						cart.addGoods(index == -1 ? item.goodInfo : goods.get(index));
					}
				}
			}
			break;
		case CartGoodsLoader.MSG_LOAD_GOODS_FAIL:
			Toast.makeText(fragment.getActivity(), ((Exception) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
			break;
		}
		fragment.loadCart();
		CartSelectListener.showTotal(fragment);
	}
}
