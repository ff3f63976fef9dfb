/*
 * Shows the checkout screen for the cart passed in the intent under "items". onReload asks
 * OrderController to pre-submit that cart, and the reply arrives on mHandler, which calls fillData
 * to lay out the goods, address, delivery times, vouchers, fees and discounts. updateTotal shows
 * mGoodsTotal less either the chosen voucher or the sum of the server-listed subs. Delivery
 * details come from a saved address (addressId) or, when none is set, from an inline form whose
 * community field fetches suggestions through IndexController. The submit button posts the order,
 * and on success the screen opens the order detail and empties the current cart.
 */
package com.talrivio.user.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.Widget.LiveAreaSuggestPopuWindow;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.LiveAreaInfo;
import com.talrivio.user.model.OrderDetail;
import com.talrivio.user.model.PreSubmitOrder;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.model.Voucher;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.IndexController;
import com.talrivio.user.view.MainController;
import com.talrivio.user.view.OrderController;
import com.talrivio.user.view.VoucherAdapter;
import com.pickerview.OptionsPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单提交
 */

public class SubmitOrderActivity extends BasicActivity {

	private OrderController mOrderController;
	private IndexController mIndexController;
	private MainController mMainController;

	private LinearLayout mGoodsLayout;
	private LinearLayout mSubsLayout;
	private TextView mTotal;
	/**
	 * Running sum of goods lines, shipping fee and box fee; discounts are not in it and are
	 * subtracted only for display in updateTotal.
	 */
	private float mGoodsTotal;
	/**
	 * Sum of the server-listed subs, taken off when no voucher is selected.
	 */
	private float mOtherSubsTotal = 0;
	private View mVoucherLayout;

	private ListView mVoucherListView;
	private VoucherAdapter mVoucherAdapter;

	private TextView recipient, recipientPhone, recipientAddress;
	private TextView mVoucherLabel, selectTime;
	private EditText mEditName, mEditPhone, mEditCommunity,
			mEditAddress, mEditRemark;
	private OptionsPopupWindow mExpressTimeWin;
	private ShoppingCart mShoppingCart;
	private PreSubmitOrder mPreSubmitOrder;
	/**
	 * Id of the chosen saved address; while it is empty the submit handler builds mNewAddress from
	 * the inline form instead.
	 */
	private String addressId = "";
	/**
	 * Address typed into the inline form, assigned only by the submit handler when addressId is
	 * empty.
	 */
	private ReceiverAddress	mNewAddress;
	/**
	 * Set in onDestroy so mHandler drops replies that arrive after the screen is gone.
	 */
	private boolean mContextCancel;

	@Override
	public View onCreateView() {
		return View.inflate(getApplicationContext(),
				R.layout.activity_submit_order, null);
	}

	@Override
	protected void init() {
		setBasicTitle("提交订单");
		mVoucherLayout = findViewById(R.id.voucher_layout);
		mVoucherListView = (ListView) findViewById(R.id.voucher_list_view);
		mGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);
		mTotal = (TextView) findViewById(R.id.total);
		recipient = (TextView) findViewById(R.id.recipient);
		recipientPhone = (TextView) findViewById(R.id.recipient_phone);
		recipientAddress = (TextView) findViewById(R.id.recipient_address);
		selectTime = (TextView) findViewById(R.id.time_select);
		mVoucherLabel = (TextView) findViewById(R.id.ticket_select);
		mEditRemark = (EditText) findViewById(R.id.edit_remark);
		mSubsLayout = (LinearLayout) findViewById(R.id.subs_layout);
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditPhone = (EditText) findViewById(R.id.edit_phone);
		mEditCommunity = (EditText) findViewById(R.id.edit_community);
		mEditAddress = (EditText) findViewById(R.id.edit_address);

		// Read once here; onReload and the submit handler both take the store id and the goods
		// list from this cart.
		mShoppingCart = (ShoppingCart) getIntent().getSerializableExtra(
				"items");
		mVoucherAdapter = new VoucherAdapter(this, true);
		mVoucherListView.setAdapter(mVoucherAdapter);
		setListener();

		// Controllers are built before onReload, which posts the pre-submit request through
		// mOrderController; every controller reply is delivered to mHandler.
		mOrderController = new OrderController(getApplicationContext(),
				mHandler);
		mIndexController = new IndexController(getApplicationContext(),
				mHandler);
		mMainController = new MainController(getApplicationContext(), mHandler);
		onReload();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContextCancel = true;
	}

	/**
	 * Adds one row per cart item and adds its line price to mGoodsTotal; e.g. goods_num 2 at price
	 * "3.5" shows and adds 7. If goods_price does not parse, Float.valueOf throws before addView,
	 * so that item is neither shown nor counted.
	 */
	private void addShoppingCardGoods(List<GoodInfo> list) {
		if (list != null && list.size() > 0) {
			for (GoodInfo goodInfo : list) {
				try {
					View v = View.inflate(getApplicationContext(),
							R.layout.submit_order_goods_item, null);
					((TextView) v.findViewById(R.id.goods_name))
							.setText(goodInfo.goods_name);
					((TextView) v.findViewById(R.id.goods_price))
							.setText("¥ "
									+ Utils.formatDecimal(goodInfo.goods_num
											* Float.valueOf(goodInfo.goods_price)));
					((TextView) v.findViewById(R.id.goods_num))
							.setText("X " + goodInfo.goods_num);
					mGoodsLayout.addView(v);
					mGoodsTotal += (goodInfo.goods_num * Float.valueOf(goodInfo.goods_price));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * The voucher and the subs are exclusive: with a voucher only its price is taken off,
	 * otherwise mOtherSubsTotal is. E.g. mGoodsTotal 37 with a voucher of 10 shows 27; with no
	 * voucher and subs of 3 and 2 it shows 32.
	 */
	private void updateTotal(){
		float total;
		if (mCurVoucher != null) {
			total = mGoodsTotal - mCurVoucher.voucher_price;
		} else {
			total = mGoodsTotal - mOtherSubsTotal;
		}
		mTotal.setText("总计  ¥" + Utils.formatDecimal(total));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the address picker launched from the address row; the returned
		// address replaces the shown one and sets addressId.
		if(resultCode == RESULT_OK && requestCode == 100){
			ReceiverAddress address = (ReceiverAddress) data.getSerializableExtra("select_address");
			updateAddress(address);
		}
	}

	private void setListener() {
		findViewById(R.id.address_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								AddressManagerActivity.class);
						// Passes the current address under "select_address", the same key
						// onActivityResult reads the picked address back from.
						intent.putExtra("from", 1);
						intent.putExtra("select_address",
								mPreSubmitOrder.address);
						startActivityForResult(intent, 100);
					}
				});

		findViewById(R.id.voucher_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mVoucherLayout.setVisibility(View.GONE);
					}
				});

		// A tap on the voucher layout itself closes it, the same as the cancel button.
		mVoucherLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVoucherLayout.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty addressId means no saved address is chosen, so the inline form
						// must be complete. Validation stops at the first empty field.
						// live_area_id holds the picked suggestion, or null if none was picked
						// or the name was typed after it.
						if (TextUtils.isEmpty(addressId)) {
							mNewAddress = new ReceiverAddress();
							mNewAddress.true_name = mEditName.getText()
									.toString();
							String toastMsg = "请填写完整收货信息吧~ ";
							if (TextUtils.isEmpty(mNewAddress.true_name)) {
								showToast(toastMsg);
								return;
							}
							mNewAddress.mob_phone = mEditPhone.getText()
									.toString();
							if (TextUtils.isEmpty(mNewAddress.mob_phone)) {
								showToast(toastMsg);
								return;
							}
							mNewAddress.live_area_name = mEditCommunity.getText().toString();
							if (TextUtils.isEmpty(mNewAddress.live_area_name)) {
								showToast(toastMsg);
								return;
							}
							mNewAddress.live_area_id = live_area_id;
							mNewAddress.address = mEditAddress.getText().toString();
							if (TextUtils.isEmpty(mNewAddress.address)) {
								showToast(toastMsg);
								return;
							}
						}
						
						// An empty voucherId submits without a voucher; expressTime was set in
						// fillData from the default picker entry or from the user's pick.
						String voucherId = "";
						if(mCurVoucher != null)
							voucherId = mCurVoucher.voucher_id;
						showLoadingLayout("正在提交订单...");
						// The reply comes back on mHandler as MSG_POST_SUBMIT_ORDER_SUC or
						// MSG_POST_SUBMIT_ORDER_FAIL; mNewAddress carries the inline form for the
						// case where addressId is empty.
						mOrderController
								.postSubmitOrder(
										mShoppingCart.getShop().store_id,
										expressTime,
										addressId,
										mEditRemark.getText().toString(),
										mShoppingCart.getSubmitGoodsInfos(),
										voucherId,
										mNewAddress);

					}
				});

		mVoucherAdapter
				.setOnVoucherSelectedLisener(new VoucherAdapter.OnVoucherSelectedListener() {
					@Override
					public void onVoucherSelected(Voucher voucher) {
						// selectVoucher also switches the subs list on or off, so updateTotal has
						// to run after it to pick the matching deduction.
						selectVoucher(voucher);
						updateTotal();
					}
				});

		findViewById(R.id.time_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reopens the picker at the last chosen day and time indexes, which start
						// at 0 and 0.
						mExpressTimeWin.setSelectOptions(expressDateIndex, expressTimeIndex);
						mExpressTimeWin.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					}
				});
		
		mEditCommunity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// setupPopWin runs on every edit, before any search is posted, so mPopWin exists
				// by the time a suggestion result reaches mHandler, which uses it directly.
				setupPopWin();
				// isCommitLiveArea is true only for the setText done by a suggestion pick; that
				// edit skips the search and keeps the picked live_area_id. Any typed change clears
				// the id, then searches by keyword within the current region, or closes the popup
				// when the field is empty.
				if(!isCommitLiveArea){
					live_area_id = null;
					String keyword = s.toString();
					if(!TextUtils.isEmpty(keyword)){
						mIndexController.getLiveAreaListByKeyword(keyword, mMainController.getRegionId());
					} else {
						mPopWin.dismiss();
					}
				}
				// Reset after each edit so that only the one programmatic setText is skipped.
				isCommitLiveArea = false;
			}
		});
	}

	private LiveAreaSuggestPopuWindow mPopWin;
	/**
	 * True while a picked suggestion's name is being written into the community field.
	 */
	private boolean isCommitLiveArea;
	/**
	 * Id of the picked community suggestion; null when the field was typed by hand.
	 */
	private String live_area_id;
	private void setupPopWin() {
		if(mPopWin == null){
			// Created once, with the community field's width at the time of the first edit.
			mPopWin = new LiveAreaSuggestPopuWindow(this, mEditCommunity.getWidth());
			mPopWin.setOnSelectListener(new LiveAreaSuggestPopuWindow.OnSelectListener() {
				@Override
				public void onSelect(LiveAreaInfo info) {
					// Must be set before setText, because setText fires afterTextChanged
					// synchronously and the watcher has to see the flag to keep the id.
					isCommitLiveArea = true;
					mEditCommunity.setText(info.live_area_name);
					live_area_id = info.live_area_id;
					mEditCommunity.setSelection(info.live_area_name.length());
				}
			});
		}
	}

	/**
	 * Indexes of the chosen day and time within the picker lists; both start at 0, so the first
	 * time of the first day is the default.
	 */
	private int expressDateIndex;
	private int expressTimeIndex;
	/**
	 * Value sent to the server: either the "立即配送" entry alone or the day's date, a space and the
	 * time.
	 */
	private String expressTime;

	/**
	 * Fills the screen from the pre-submit reply. Order matters: goods are added to mGoodsTotal
	 * first, the voucher is chosen before the subs are laid out so their visibility can follow
	 * mCurVoucher, shipping and box fees are added next, and updateTotal runs last once every
	 * figure is in.
	 */
	private void fillData(final PreSubmitOrder preSubmitOrder) {
		// 填充商品
		addShoppingCardGoods(preSubmitOrder.goods_list);
		// 填充地址
		updateAddress(preSubmitOrder.address);

		// 初始化配送时间控件
		mExpressTimeWin = new OptionsPopupWindow(this);
		final ArrayList<String> options1Date = new ArrayList<String>();
		final ArrayList<String> options1Items = new ArrayList<String>();
		final ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
		// Three lists indexed by day: options1Date holds the date sent to the server,
		// options1Items the label shown, options2Items that day's times.
		for (PreSubmitOrder.ExpressTime time : mPreSubmitOrder.express_times) {
			options1Date.add(time.date);
			options1Items.add(time.day);
			options2Items.add(time.times);
		}
		mExpressTimeWin.setPicker(options1Items, options2Items, true);
		mExpressTimeWin
				.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						expressDateIndex = options1;
						expressTimeIndex = option2;
						// E.g. picking day 1 and time "12:00" shows options1Items[1] + " 12:00"
						// but stores options1Date[1] + " 12:00" in expressTime; the "立即配送" entry
						// is used alone for both.
						String time = options2Items.get(options1).get(option2);
						String dateTime;
						if ("立即配送".equals(time)) {
							dateTime = time;
							expressTime = time;
						} else {
							dateTime = options1Items.get(options1) + " "
									+ time;
							expressTime = options1Date.get(options1) + " "
									+ time;
						}
						selectTime.setText(dateTime);
					};
				});
		// Applies the same rule to the default indexes so expressTime is set even if the user
		// never opens the picker.
		String time = options2Items.get(expressDateIndex).get(
				expressTimeIndex);
		String dateTime;
		if ("立即配送".equals(time)) {
			dateTime = time;
			expressTime = time;
		} else {
			dateTime = options1Items.get(expressDateIndex) + " " + time;
			expressTime = options1Date.get(expressDateIndex) + " " + time;
		}
		selectTime.setText(dateTime);

		// 填充优惠券
		View voucherParent = findViewById(R.id.voucher_parent);
		// The voucher row shows only when can_use_voucher is "1"; tapping it opens the list, or
		// shows a toast when the list is empty.
		if ("1".equals(preSubmitOrder.can_use_voucher)) {
			voucherParent.setVisibility(View.VISIBLE);
			voucherParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (preSubmitOrder.voucher_list != null
							&& preSubmitOrder.voucher_list.size() > 0) {
						mVoucherLayout.setVisibility(View.VISIBLE);
					} else {
						showToast("没有可用优惠券!");
					}
				}
			});
			if (preSubmitOrder.voucher_list != null
					&& preSubmitOrder.voucher_list.size() > 0) {
				mVoucherAdapter.mVoucherList.clear();
				mVoucherAdapter.mVoucherList.addAll(preSubmitOrder.voucher_list);
				mVoucherAdapter.notifyDataSetChanged();

				// Only the first voucher is considered for preselection, and only if canUse()
				// accepts it; otherwise no voucher starts selected.
				Voucher voucher = preSubmitOrder.voucher_list.get(0);
				if (voucher.canUse()) {
					selectVoucher(voucher);
					mVoucherAdapter.setmSelected(0);
				}
			}

		} else {
			voucherParent.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.express_fee)).setText(Utils.formatDecimal(preSubmitOrder.shipping_fee));
		// Fees go into mGoodsTotal so the deduction in updateTotal is taken from goods plus fees.
		mGoodsTotal += preSubmitOrder.shipping_fee;
		// 填充餐盒费用
		View boxLayout = findViewById(R.id.box_layout);
		if (preSubmitOrder.box_fee > 0) {
			boxLayout.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.box_fee)).setText(Utils
					.formatDecimal(preSubmitOrder.box_fee));
			mGoodsTotal += preSubmitOrder.box_fee;
		} else {
			boxLayout.setVisibility(View.GONE);
		}

		// 选中优惠券不对外提外的优惠
		if (preSubmitOrder.subs != null
				&& preSubmitOrder.subs.size() > 0) {
			// Subs are shown only while no voucher is selected, matching updateTotal, which
			// deducts mOtherSubsTotal only in that case.
			mOtherSubsTotal = 0;
			mSubsLayout.setVisibility(mCurVoucher == null ? View.VISIBLE : View.GONE);
			for (PreSubmitOrder.Subs subs : preSubmitOrder.subs) {
				View v = View.inflate(getApplicationContext(),
						R.layout.activity_submit_order_subs_item, null);
				((TextView) v.findViewById(R.id.name)).setText(subs.name);
				((TextView) v.findViewById(R.id.fee)).setText("- "
						+ getString(R.string.money_with_symbol, subs.money));
				mSubsLayout.addView(v, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				mOtherSubsTotal += subs.money;
			}
		} else {
			mSubsLayout.setVisibility(View.GONE);
		}
		updateTotal();
	}

	/**
	 * A non-null address is shown, stored on mPreSubmitOrder so a later picker launch passes it
	 * along, and its id becomes addressId. A null address shows the add-address layout instead and
	 * leaves addressId unchanged, so the inline form is used while it is still empty.
	 */
	private void updateAddress(ReceiverAddress address) {
		if (address != null) {
			if (mPreSubmitOrder != null) {
				mPreSubmitOrder.address = address;
			}
			// 填充地址
			findViewById(R.id.add_adderss_layout).setVisibility(View.GONE);
			findViewById(R.id.address_layout).setVisibility(View.VISIBLE);
			recipient.setText(address.true_name);
			recipientPhone.setText(address.mob_phone);
			recipientAddress.setText(address.address);
			addressId = address.address_id;
		} else {
			findViewById(R.id.add_adderss_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.address_layout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Selected voucher, or null; it decides both what updateTotal subtracts and whether the subs
	 * list is visible.
	 */
	private Voucher mCurVoucher;
	private void selectVoucher(Voucher voucher) {
		mCurVoucher = voucher;
		if(voucher != null){
			mVoucherLabel.setText("-"
					+ getString(R.string.money_with_symbol,
							Utils.formatDecimal(voucher.voucher_price)));
			mSubsLayout.setVisibility(View.GONE);
		} else {
			mVoucherLabel.setText("");
			mSubsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also serves as the retry action: it shows the loading layout and posts the pre-submit
	 * request again, whose reply reaches mHandler.
	 */
	@Override
	public void onReload() {
		showLoadingLayout();
		mOrderController.postPreSubmitOrder(mShoppingCart.getShop().store_id,
				mShoppingCart.getSubmitGoodsInfos());
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies after onDestroy are ignored so no views or dialogs are touched on a
			// destroyed screen.
			if(mContextCancel)
				return;
			switch (msg.what) {
			// 预提交订单成功
			case OrderController.MSG_POST_PRE_SUBMIT_ORDER_SUC:
				showDataLayout();
				mPreSubmitOrder = (PreSubmitOrder) msg.obj;
				fillData(mPreSubmitOrder);
				// The reply is still filled in; a server exception adds a non-cancelable dialog
				// whose button closes the screen when action is 1 and otherwise only dismisses the
				// dialog.
				if (mPreSubmitOrder.exception != null) {
					new AlertDialog.Builder(SubmitOrderActivity.this).setTitle(
							"提示")
							.setMessage(mPreSubmitOrder.exception.tip)
							.setPositiveButton(" 确 定 ",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (mPreSubmitOrder.exception.action) {
											case 1:
												finish();
												break;
											}
										}
									}).setCancelable(false).show();
				}
				break;
			// 预提交订单失败
			case OrderController.MSG_POST_PRE_SUBMIT_ORDER_FAIL:
				// handleFilter deals with code 900 by opening login; other server errors below
				// 2000 toast their message and those from 2000 up show nothing, while any other
				// failure shows a generic toast.
				if(mErrorLayout != null)
					showErrorLayout(ERROR_TYPE_WIFI);
				if (handleFilter(msg.obj)) {
					break;
				} else if(msg.obj instanceof ServerException) {
					ServerException e = (ServerException) msg.obj;
					if(e.getCode()<2000){
						showToast(e.getMsg());
					}
				} else {
					showToast("加载失败");
				}
				break;
				
			// 提交订单成功
			case OrderController.MSG_POST_SUBMIT_ORDER_SUC:
				OrderDetail orderDetail = (OrderDetail) msg.obj;
				Intent intent = new Intent(getApplicationContext(),
						OrderDetailActivity.class);
				intent.putExtra("order_detail", orderDetail);
				startActivity(intent);
				// The current cart is emptied after the detail screen starts, and finish(false)
				// closes this screen without the exit slide.
				ShoppingCartManager.getInstance().mCurShoppingCart.clear();
				finish(false);
				break;

			// 提交订单失败
			case OrderController.MSG_POST_SUBMIT_ORDER_FAIL:
				// Restores the data layout that showLoadingLayout covered when the order was
				// submitted.
				showDataLayout();
				if (handleFilter(msg.obj)) {
					break;
				} else if(msg.obj instanceof ServerException) {
					ServerException e = (ServerException) msg.obj;
					// Unlike a pre-submit failure, server codes from 2000 up fall back to the
					// generic failure toast here.
					if(e.getCode()<2000){
						showToast(e.getMsg());
					} else {
						showToast("提交订单失败！");
					}
				} else {
					showToast("提交订单失败！");
				}
				
				break;
			// 小区关键字搜索结果
			case IndexController.MSG_GET_LIVEAREA_LIST_SUCC:
				List<LiveAreaInfo> infos = (List<LiveAreaInfo>) msg.obj;
				// A null or empty result list closes the suggestion popup.
				if(infos != null && infos.size()>0){  
					mPopWin.show(mEditCommunity, infos);
				} else {  
					mPopWin.dismiss();
				}
				break;
			}
		}
	};
}
