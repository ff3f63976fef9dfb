/*
 * Shows a bottom-anchored, full-width dialog listing a ShoppingCart's items, with per-row add and
 * remove buttons, a clear button, a submit button and a footer row for box fees. update() rebuilds
 * the submit state, total, goods count and footer visibility from the cart and refreshes the
 * adapter. It runs when the dialog is shown and after every clear, add or remove, and it dismisses
 * the dialog once the cart holds no goods. Row clicks change the cart and then notify an optional
 * OnGoodsCountChangeListener, while clear and submit notify their own optional listeners.
 */
package com.talrivio.user.Widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.model.ShoppingCartItem;
import com.talrivio.user.util.Utils;

/**
 * Implements OnShowListener so that each show of the dialog runs update() after onCreate has found
 * the views.
 */
public class ShoppingCartDialog extends Dialog implements DialogInterface.OnShowListener {

	private TextView mGoodsNumTip;
	private TextView mTotal;
	private ShoppingCart mShoppingCart;
	private TextView mDoSubmit;
	private ShoppingCartAdapter mShoppingCartAdapter;
	private ListView mGoodsList;
	private OnCartSubmitListener mSubmitListener;
	private TextView mBoxFee;
	private LinearLayout mBoxLayout;

	private Context mContext;

	public interface OnCartSubmitListener {
		void onCartSubmit();
	}

	private onCartClearListener mClearListener;

	public interface onCartClearListener {
		void onCartClear();
	}

	public interface OnGoodsCountChangeListener {
		void onGoodsCountUpdate(GoodInfo good, int cartNum);
	}

	private OnGoodsCountChangeListener mGoodsCountChangeListener;

	/**
	 * The cart is stored and the adapter is built before onCreate runs, so update() can be called
	 * early; its null checks on the views cover that case.
	 */
	public ShoppingCartDialog(Context context, ShoppingCart shoppingCart) {
		super(context, R.style.dialog);
		setShoppingCart(shoppingCart);
		mContext = context;
		init(context);
	}

	public void setShoppingCart(ShoppingCart shoppingCart) {
		mShoppingCart = shoppingCart;
	}

	/**
	 * The adapter is created here rather than in onCreate, so the notifyDataSetChanged call in
	 * update() has an adapter even before the content view exists.
	 */
	private void init(Context context) {
		Window win = getWindow();
		win.getAttributes().windowAnimations = R.style.DialogAnimation;
		win.setGravity(Gravity.BOTTOM);
		win.getDecorView().setPadding(0, 0, 0, 0);
		android.view.WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);
		mShoppingCartAdapter = new ShoppingCartAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_cart_layout);
		mGoodsList = (ListView) findViewById(R.id.goods_list);
		// The footer is wrapped in its own LinearLayout so that update() can hide and collapse the
		// wrapper as one unit.
		mBoxLayout = new LinearLayout(getContext());
		mBoxLayout.addView(View.inflate(getContext(),
				R.layout.shopping_cart_item_footer, null));
		// Added before setAdapter, which older ListView versions require for footers.
		mGoodsList.addFooterView(mBoxLayout, null, true);
		mGoodsList.setFooterDividersEnabled(false);
		mBoxFee = (TextView) mBoxLayout.findViewById(R.id.box_fee);

		mGoodsList.setAdapter(mShoppingCartAdapter);
		mGoodsNumTip = (TextView) findViewById(R.id.count);
		mTotal = (TextView) findViewById(R.id.total);
		mDoSubmit = (TextView) findViewById(R.id.submit);

		setOnShowListener(this);
		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing leaves zero goods, so update() ends by dismissing the dialog; the clear
				// listener is still called after that.
				mShoppingCart.clear();
				update();
				mShoppingCartAdapter.notifyDataSetChanged();
				if (mClearListener != null)
					mClearListener.onCartClear();
			}
		});

		mDoSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSubmitListener != null) {
					mSubmitListener.onCartSubmit();
				}
			}
		});

		findViewById(R.id.parent_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

	}

	@Override
	public void onShow(DialogInterface dialog) {
		update();
	}

	/**
	 * Example: a total of 12.5 with an order_min_price of 20 disables submit and puts the
	 * formatted difference 7.5 into its label, while a total of 20 or more enables it. getShop()
	 * must return non-null, because it is dereferenced here and again below.
	 */
	public void update() {
		final float total = mShoppingCart.getTotal();
		final float orderMinPrice = mShoppingCart.getShop().order_min_price;
		if (total >= orderMinPrice) {
			if (mDoSubmit != null) {
				mDoSubmit.setEnabled(true);
				mDoSubmit.setText("选好了");
			}
		} else {
			String diff = Utils.formatDecimal(orderMinPrice - total);
			if (mDoSubmit != null) {
				mDoSubmit.setEnabled(false);
				mDoSubmit.setText("差" + diff + "元起送");
			}
		}
		final String totalStr = Utils.formatDecimal(total);
		if (mTotal != null) {
			mTotal.setText(totalStr);
		}

		if (mGoodsNumTip != null) {
			mGoodsNumTip.setText(String.valueOf(mShoppingCart.getGoodsCount()));
		}

		if (mBoxLayout != null) {
			final float amount = mShoppingCart.getBoxesAmount();
			// The box-fee footer is shown only for a positive amount; zero or a negative amount
			// hides it.
			if (amount > 0) {
				mBoxFee.setText(Utils.formatDecimal(amount));
				if (mBoxLayout.getVisibility() != View.VISIBLE) {
					mBoxLayout.setVisibility(View.VISIBLE);
					mBoxLayout.setPadding(0, 0, 0, 0);
				}
			} else {
				if (mBoxLayout.getVisibility() != View.GONE) {
					mBoxLayout.setVisibility(View.GONE);
					// Hiding the wrapper also sets its top padding to minus its measured height
					// minus 2. Showing it resets the padding to 0, and the visibility checks stop
					// either step from repeating on later calls.
					mBoxLayout.setPadding(0, -mBoxLayout.getHeight() - 2, 0, 0);
				}
			}
		}
		mShoppingCartAdapter.notifyDataSetChanged();
		if (mDoSubmit != null) {
			// store_state is compared as a string. "3" always hides submit, "15" shows it only
			// while the cart has goods, and any other value shows it. This is set apart from the
			// enabled state chosen by the minimum-price check above.
			if ("3".equals(mShoppingCart.getShop().store_state)) {
				mDoSubmit.setVisibility(View.INVISIBLE);
			} else if ("15".equals(mShoppingCart.getShop().store_state)) {
				if (mShoppingCart.getGoodsCount() > 0) {
					mDoSubmit.setVisibility(View.VISIBLE);
				} else {
					mDoSubmit.setVisibility(View.INVISIBLE);
				}
			} else {
				mDoSubmit.setVisibility(View.VISIBLE);
			}
		}
		// Runs last so the views are refreshed before an empty cart closes the dialog.
		if (mShoppingCart.getGoodsCount() == 0) {
			this.dismiss();
		}
	}

	/**
	 * Rows map by position to mShoppingCart.items, and each item id is simply its position.
	 */
	class ShoppingCartAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mShoppingCart.items.size();
		}

		@Override
		public Object getItem(int position) {
			return mShoppingCart.getShoppingCartItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. One ViewBinder is made per inflated row and set as the tag of the
			// row and of both buttons, and the end of getView rebinds its item each time, so a
			// click acts on whatever item the row currently shows.
			ViewBinder binder = null;
			if (convertView != null) {
				binder = (ViewBinder) convertView.getTag();
			} else {
				convertView = View.inflate(getContext(),
						R.layout.shopping_cart_item, null);
				binder = new ViewBinder();
				binder.name = (TextView) convertView.findViewById(R.id.name);
				binder.num = (TextView) convertView.findViewById(R.id.num);
				binder.price = (TextView) convertView.findViewById(R.id.price);
				convertView.setTag(binder);
				convertView.findViewById(R.id.add).setTag(binder);
				convertView.findViewById(R.id.lose).setTag(binder);
				convertView.findViewById(R.id.lose).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ViewBinder vb = (ViewBinder) v.getTag();
								// removeGoods returns the count left for this good. At 0 the row
								// texts are left untouched and update() refreshes the adapter, and
								// the listener gets that remaining count rather than the change.
								int count = mShoppingCart
										.removeGoods(vb.item.goodInfo);
								if (count > 0) {
									vb.num.setText(String.valueOf(count));
									// A goods_price that Float.valueOf cannot parse leaves the old
									// price text in place; the exception is only printed.
									try {
										vb.price.setText(getContext()
												.getString(
														R.string.money_with_symbol,
														Utils.formatDecimal(Float.valueOf(vb.item.goodInfo.goods_price)
																* count)));
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
								update();
								if (mGoodsCountChangeListener != null) {
									mGoodsCountChangeListener
											.onGoodsCountUpdate(
													vb.item.goodInfo, count);
								}
							}
						});
				convertView.findViewById(R.id.add).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ViewBinder vb = (ViewBinder) v.getTag();
								GoodInfo info = vb.item.goodInfo;
								// 已经购物车里的商品数量
								int curNum = ShoppingCartManager.getInstance()
										.mCurShoppingCart
										.getGoodsNum(info);
								// Checks run in this order: storage, then the per-good maximum (0
								// means no maximum), then the class limit (only applied when it is
								// above 0, and, as in the goods list, only to goods not yet in the
								// cart, since it counts distinct goods).
								if (curNum >= info.goods_storage) {
									showToast("商品没有更多库存了");
								} else if (info.goods_max_ordernum != 0
										&& curNum >= info.goods_max_ordernum) {
									showToast("该商品最多购买"
											+ info.goods_max_ordernum + "件");
								} else {
									boolean canAdd = true;
									int goodsNumLimitForGoodsClass = ShoppingCartManager
											.getInstance()
											.mCurShoppingCart
											.getGoodsNumLimitForGoodsClass(
													info.stc_id);
									if (goodsNumLimitForGoodsClass > 0
											&& !ShoppingCartManager.getInstance()
													.mCurShoppingCart.contains(info)) {
										int curNumOfGoodsClass = ShoppingCartManager
												.getInstance()
												.mCurShoppingCart
												.getGoodsNumForGoodsClass(
														info.stc_id);
										if (curNumOfGoodsClass >= goodsNumLimitForGoodsClass) {
											showToast("该分类下最多可以选择"
													+ goodsNumLimitForGoodsClass
													+ "件商品");
											canAdd = false;
										}
									}
									if (canAdd) {
										
										// When the good is not yet in the cart and has a minimum
										// order number, addGoods runs that many times. A minimum
										// of 3 gives curGoodsNum 3 and addCount 3; otherwise one
										// unit is added and addCount stays 1. The listener below
										// receives addCount, the number of units just added.
										int curGoodsNum = 0;
										int addCount = 1;
										if (curNum == 0
												&& info.goods_min_ordernum != 0) {
											for (int i = 0; i < info.goods_min_ordernum; i++) {
												curGoodsNum = ShoppingCartManager
														.getInstance()
														.mCurShoppingCart
														.addGoods(info);
											}
											addCount = info.goods_min_ordernum;
										} else{
											curGoodsNum = ShoppingCartManager
													.getInstance()
													.mCurShoppingCart
													.addGoods(info);
										}
										// curGoodsNum comes from the last addGoods call, so the
										// row shows the new quantity and a price of unit price
										// times that quantity.
										vb.num.setText(String.valueOf(curGoodsNum));
										try {
											vb.price.setText(getContext()
													.getString(
															R.string.money_with_symbol,
															Utils.formatDecimal(Float.valueOf(vb.item.goodInfo.goods_price)
																	* curGoodsNum)));
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}

										update();
										if (mGoodsCountChangeListener != null) {
											mGoodsCountChangeListener
													.onGoodsCountUpdate(
															vb.item.goodInfo,
															addCount);
										}
									
									}
								}
							}
						});
			}

			// Runs for both new and recycled rows. The price is unit price times quantity: for
			// example, goods_price "2.5" with num 3 gives 7.5 before formatting.
			ShoppingCartItem item = mShoppingCart.getShoppingCartItem(position);
			binder.item = item;
			binder.name.setText(binder.item.goodInfo.goods_name);
			try {
				binder.price.setText(getContext().getString(R.string.money_with_symbol,Utils.formatDecimal(Float.valueOf(binder.item.goodInfo.goods_price)* binder.item.num)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			binder.num.setText(String.valueOf(binder.item.num));
			return convertView;
		}

		class ViewBinder {
			public ShoppingCartItem item;
			public TextView name;
			public TextView num;
			public TextView price;
		}

		/**
		 * Empty or null messages are skipped; the toast uses the context passed to the dialog's
		 * constructor.
		 */
		private void showToast(String msg) {
			if (!TextUtils.isEmpty(msg)) {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Each listener may be set at any time or left null, because every use checks it for null
	 * first.
	 */
	public void setOnCartSubmitListener(OnCartSubmitListener submitListener) {
		mSubmitListener = submitListener;
	}

	public void setOnCartClearListener(onCartClearListener clearListener) {
		mClearListener = clearListener;
	}


	public void setOnGoodsCountChangeListener(
			OnGoodsCountChangeListener goodsCountChangeListener) {
		mGoodsCountChangeListener = goodsCountChangeListener;
	}

}
