/*
 * load asks ShopManager for the goods of the given ids. Its callback, on whatever thread it runs,
 * posts the answer as a Message to mUiHandler, so the answer is handled on that handler's thread.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.os.Handler;

import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.ShopManager;
import com.talrivio.user.logic.ShopManagerFactory;

/**
 * Loads the goods of the cart page: the success message carries the List of GoodInfo in obj, the
 * failure message the Exception.
 */
public class CartGoodsLoader extends LogicController {

	public static final int MSG_LOAD_GOODS_SUCC = 1;

	public static final int MSG_LOAD_GOODS_FAIL = 2;

	private ManagerCallback mLoadGoodsCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object obj) {
			// Without a handler the answer is dropped silently.
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOAD_GOODS_SUCC, obj));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOAD_GOODS_FAIL, e));
			}
		}
	};

	/**
	 * Field initializers run after the super constructor, so this sees mContext as
	 * LogicController's constructor left it.
	 */
	private ShopManager mShopManager = (ShopManager) ShopManagerFactory.createInterface(mContext);

	public CartGoodsLoader(Context context, Handler uiHandler) {
		super(context, uiHandler);
	}

	/**
	 * @param ids goods ids joined with commas, e.g. "10101,10201"
	 */
	public void load(String ids) {
		mShopManager.getGoodsListByIds(mLoadGoodsCallback, ids);
	}
}
