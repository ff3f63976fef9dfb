/*
 * Shows one order's details and lets the user act on it according to its state. The detail comes
 * either serialized in the launching intent, where it is shown at once and the first reload is
 * skipped, or from OrderController by order number, whose replies come back as messages to
 * mHandler. fillData writes the fields and hands the state to updateOrderState, which drives the
 * four-step progress strip and rebinds the two bottom buttons. onResume calls onReload to
 * re-fetch, and pull-to-refresh fetches again. Back navigation sends a broadcast and returns to
 * MainActivity's order tab.
 */
package com.talrivio.user.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talrivio.user.MainActivity;
import com.talrivio.user.R;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.Order;
import com.talrivio.user.model.OrderDetail;
import com.talrivio.user.model.PreSubmitOrder;
import com.talrivio.user.util.LogUtil;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.OrderController;

import java.util.List;

public class OrderDetailActivity extends BasicActivity{
	
	/**
	 * Built with mHandler, so every fetch result reaches this screen as a Message rather than
	 * through a return value.
	 */
	private OrderController mOrderController;
	
	/**
	 * Set in onDestroy; the handler drops every message once it is true, so a reply that arrives
	 * late never touches the views of a finished screen.
	 */
	private boolean mContextCancel;
	
	/**
	 * Order number used for every fetch and passed on to the comment screen; it is taken from the
	 * preloaded detail or from the "order_sn" extra.
	 */
	private String orderSn;
	
	/**
	 * One-shot skip flag: init clears it only when a preloaded detail was shown, and onReload sets
	 * it back to true after checking, so only one reload is skipped.
	 */
	private boolean isNeedReLoad = true;
	
	/************************ ui *************************/
	private PullToRefreshScrollView mScrollView;
	
	/**
	 * Shown instead of the normal progress layout only when the state is cancelled;
	 * updateOrderState toggles the two.
	 */
	private View mCancelOrderStateLayout;
	private View mNormalOrderStateLayout;
	
	private ImageView mOrderStateTopIcon;
	private TextView mOrderStateLabel;
	/**
	 * Steps 1 to 4 each have an icon and a text; steps 1 to 3 each have two line segments after
	 * them, drawn as a solid colour once the next step is reached and as a dashed drawable
	 * otherwise.
	 */
	private ImageView mOrderStateIcon1;
	private View mOrderStateLine11;
	private View mOrderStateLine12;
	private ImageView mOrderStateIcon2;
	private View mOrderStateLine21;
	private View mOrderStateLine22;
	private ImageView mOrderStateIcon3;
	private View mOrderStateLine31;
	private View mOrderStateLine32;
	private ImageView mOrderStateIcon4;
	private TextView mOrderStateText1;
	private TextView mOrderStateText2;
	private TextView mOrderStateText3;
	private TextView mOrderStateText4;
	
	/**
	 * Rebuilt from goods_list on every fill.
	 */
	private LinearLayout mGoodsLayout;
	/**
	 * Holds one inflated row per discount entry and is hidden when there are none.
	 */
	private LinearLayout mSubsLayout;
	
	private View mCommentLayout;
	
	private RatingBar mRatingBar;
	
	private TextView mCommentState;
	
	private TextView mCommentContent;
	
	/**
	 * Bottom action bar; updateOrderState shows it, but fillData hides it again when the order
	 * already has an evaluation.
	 */
	private View mDownBarBtnLayout;
	private TextView mDownBarCancelOrder;
	private TextView mDownBarOtherBtn;
	/************************ ui *************************/
	
	private OrderDetail mOrderDetail;

	@Override
	public View onCreateView() {
		// Inflated with the application context and no parent; the returned view becomes the
		// screen content.
		return View.inflate(getApplicationContext(), R.layout.activity_order_detail, null);
	}

	@Override
	protected void init() {
		setBasicTitle("订单详情");
		// The application context is used here, so the controller holds no reference to this
		// activity.
		mOrderController = new OrderController(getApplicationContext(), mHandler);
		
		mScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_view);
		// Only a pull from the top is enabled, and it triggers a fresh fetch of the same order.
		mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		mCancelOrderStateLayout = findViewById(R.id.cancel_order_layout);
		mNormalOrderStateLayout = findViewById(R.id.normal_order_layout);
		mOrderStateTopIcon = (ImageView) findViewById(R.id.order_state_top_icon);
		mOrderStateLabel = (TextView) findViewById(R.id.order_state_label);
		mOrderStateIcon1 = (ImageView) findViewById(R.id.order_state_icon_1);
		mOrderStateLine11 = findViewById(R.id.order_state_line_1_1);
		mOrderStateLine12 = findViewById(R.id.order_state_line_1_2);
		mOrderStateIcon2 = (ImageView) findViewById(R.id.order_state_icon_2);
		mOrderStateLine21 = findViewById(R.id.order_state_line_2_1);
		mOrderStateLine22 = findViewById(R.id.order_state_line_2_2);
		mOrderStateIcon3 = (ImageView) findViewById(R.id.order_state_icon_3);
		mOrderStateLine31 = findViewById(R.id.order_state_line_3_1);
		mOrderStateLine32 = findViewById(R.id.order_state_line_3_2);
		mOrderStateIcon4 = (ImageView) findViewById(R.id.order_state_icon_4);
		mOrderStateText1 = (TextView) findViewById(R.id.order_state_text_1);
		mOrderStateText2 = (TextView) findViewById(R.id.order_state_text_2);
		mOrderStateText3 = (TextView) findViewById(R.id.order_state_text_3);
		mOrderStateText4 = (TextView) findViewById(R.id.order_state_text_4);
		
		mGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);
		mSubsLayout = (LinearLayout) findViewById(R.id.subs_layout);
		
		mCommentLayout = findViewById(R.id.comments_layout);
		
		mRatingBar = (RatingBar) findViewById(R.id.rating_comments);
		
		mCommentState = (TextView) findViewById(R.id.comments_state);
		
		mCommentContent = (TextView) findViewById(R.id.comments_content);
		
		mDownBarBtnLayout = findViewById(R.id.btn_layout);
		mDownBarCancelOrder = (TextView) findViewById(R.id.cancel_order);
		mDownBarOtherBtn = (TextView) findViewById(R.id.btn_other);
		
		setListener();

		// A caller that already has the detail passes it whole, which avoids a network round trip
		// on open.
		if(getIntent().hasExtra("order_detail")){
			showDataLayout();
			// mOrderDetail must be assigned before orderSn is read from it on the next lines.
			mOrderDetail = (OrderDetail) getIntent().getSerializableExtra("order_detail");
			fillData(mOrderDetail);
			// Makes the onReload that follows skip its fetch, since the data just shown is
			// current.
			isNeedReLoad = false;
			
			orderSn = mOrderDetail.order_sn;
		}else{
			// Without a preloaded detail the screen stays empty until onReload fetches by this
			// number.
			orderSn = getIntent().getStringExtra("order_sn");
		}
	}
	
	private void setListener() {
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The reply goes to mHandler, which ends the pull indicator in both the success
				// and the failure branch.
				mOrderController.getOrderDetail(orderSn);
			}
		});
		
		// The title-bar back does the same as onBackPressed: broadcast, reopen MainActivity on the
		// order tab, then close this screen.
		mBasicBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sent before the new activity starts, so receivers of this action get it first.
				sendBroadcast(new Intent("goodclasslist_complete_action"));
				Intent intent = new Intent(getApplicationContext(),MainActivity.class);
				intent.putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_ORDER);
		    	intent.putExtra(MainActivity.INTENT_KEY_FROM, MainActivity.INTENT_VALUE_FROM_ORDERDETAIL);
				startActivity(intent,false);
				finish(true);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, mHandler ignores any pending or late reply.
		mContextCancel = true;
	}
	
	@Override
	public void onReload() {
		// Example: opened with a preloaded detail, init sets the flag false, so the first resume
		// shows no loading layout and makes no request; the flag then becomes true, so the next
		// resume fetches again.
		if(isNeedReLoad){
			showLoadingLayout();
			mOrderController.getOrderDetail(orderSn);
		}
		isNeedReLoad = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetching on each resume picks up changes made elsewhere, such as a comment written on
		// OrderCommentActivity.
		onReload();
	}

	@Override
	public void onBackPressed() {
		// Mirrors the title-bar back listener so both back paths land on the order tab.
		sendBroadcast(new Intent("goodclasslist_complete_action"));
		Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		intent.putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_ORDER);
    	intent.putExtra(MainActivity.INTENT_KEY_FROM, MainActivity.INTENT_VALUE_FROM_ORDERDETAIL);
		startActivity(intent,false);
		super.onBackPressed(true);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Guards every case below against a destroyed activity.
			if(mContextCancel){
				return;
			}
			switch (msg.what) {
			// order detail loaded
			case OrderController.MSG_GET_ORDER_DETAIL_SUC:{
				// Ends the pull-to-refresh animation whether the fetch came from a pull or from
				// onReload.
				mScrollView.onRefreshComplete();
				showDataLayout();
				
				// Replacing the field matters because the cancel and contact buttons read phone
				// numbers from mOrderDetail when clicked.
				mOrderDetail = (OrderDetail)msg.obj;
				fillData(mOrderDetail);
			}break;
			// order detail failed
			case OrderController.MSG_GET_ORDER_DETAIL_FAIL:{
				mScrollView.onRefreshComplete();
				// The error layout is shown only when the base class has one.
				if(mErrorLayout != null){
					showErrorLayout(ERROR_TYPE_WIFI);
				}
				// When handleFilter does not consume the error: a ServerException with code below
				// 2000 shows its own message (code 1500 shows a toast, code 2001 shows nothing),
				// and any other object shows the generic failure toast.
				if(!handleFilter(msg.obj)){
					if(msg.obj instanceof ServerException){
						ServerException e = (ServerException) msg.obj;
			    		if(e.getCode() < 2000){
			    			showToast(e.getMsg());
			    		}
			    	}else{
			    		showToast("加载失败");
			    	}
				}
			}break;
			}
		};
	};
	
	private void fillData(OrderDetail order) {
		// Runs in this order: state label, progress strip and bottom buttons, goods rows, then the
		// remaining fields; the evaluation check at the end can therefore override the bar
		// visibility set by updateOrderState.
		mOrderStateLabel.setText(order.state_desc);
		updateOrderState(order.order_state);
		addShoppingCardGoods(order.goods_list);
		
		// Null and empty discount lists are treated alike and hide the section.
		if(order.subs != null && order.subs.size()>0){
			mSubsLayout.setVisibility(View.VISIBLE);
			// Clearing first prevents duplicate rows when the same order is filled again after a
			// refresh.
			mSubsLayout.removeAllViews();
			for (int j = 0; j < order.subs.size(); j++) {
				PreSubmitOrder.Subs s = order.subs.get(j);
				View view = View.inflate(getApplicationContext(), R.layout.activity_submit_order_subs_item, null);
				((TextView)view.findViewById(R.id.name)).setText(s.name);
				((TextView)view.findViewById(R.id.fee)).setText("- " + getString(R.string.money_with_symbol, s.money));
				// Each row is full width and as tall as its content; the fee is shown with a
				// leading minus because it is a reduction.
				mSubsLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}else{
			mSubsLayout.setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.label_store_name)).setText(order.store_name);
		((TextView)findViewById(R.id.express_fee)).setText(order.shipping_fee);
		
		View boxLayout = findViewById(R.id.box_layout);
		// The packing-fee row appears only for a positive fee; zero or a negative value hides it.
		if(order.box_fee > 0){
			boxLayout.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.box_fee)).setText(Utils.formatDecimal(order.box_fee));
		}else{
			boxLayout.setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.total)).setText(order.order_amount);
		((TextView)findViewById(R.id.order_num)).setText(order.order_sn);
		((TextView)findViewById(R.id.contact)).setText(order.receiver_address.true_name);
		((TextView)findViewById(R.id.phone)).setText(order.receiver_address.mob_phone);
		((TextView)findViewById(R.id.address)).setText(order.receiver_address.address);
		((TextView)findViewById(R.id.post_time)).setText(order.expect_time);
		// Both the remark label and its text are hidden together when order_message is null or
		// empty.
		if(!TextUtils.isEmpty(order.order_message)){
			findViewById(R.id.label_remark).setVisibility(View.VISIBLE);
			findViewById(R.id.remark).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.remark)).setText(order.order_message);
		}else{
			findViewById(R.id.label_remark).setVisibility(View.GONE);
			findViewById(R.id.remark).setVisibility(View.GONE);
		}
		
		// An existing evaluation shows the rating, its text description and the comment instead of
		// actions.
		if(order.evaluation_info != null){
			mCommentLayout.setVisibility(View.VISIBLE);
			
			mRatingBar.setRating(order.evaluation_info.service_score);
			
			mCommentState.setText(OrderDetail.parseOrderEvaluation(order.evaluation_info.service_score));
			
			mCommentContent.setText(order.evaluation_info.comment);
			
			// Hides the bar that updateOrderState just made visible, so a rated order offers no
			// buttons.
			mDownBarBtnLayout.setVisibility(View.GONE);
		}else{
			mCommentLayout.setVisibility(View.GONE);
		}
	}
	
	private void addShoppingCardGoods(List<GoodInfo> list){
		// For a null or empty list the method returns without clearing, so rows from an earlier
		// fill stay in place.
		if(list != null && list.size() > 0){
			mGoodsLayout.removeAllViews();
			
			for(GoodInfo goodInfo : list){
				// Float.valueOf throws NumberFormatException for a non-numeric price; the catch
				// logs it and skips only that item, and the loop goes on with the rest.
				try{
					// The price shown is the line total, quantity times unit price: 3 items at
					// "2.50" give 7.5, formatted by Utils.formatDecimal after the yuan sign.
					View view = View.inflate(getApplicationContext(), R.layout.submit_order_goods_item, null);
					
					((TextView)view.findViewById(R.id.goods_name)).setText(goodInfo.goods_name);
					((TextView)view.findViewById(R.id.goods_price)).setText("\u00A5 " + Utils.formatDecimal(goodInfo.goods_num *Float.valueOf(goodInfo.goods_price)));
					((TextView)view.findViewById(R.id.goods_num)).setText("X "+goodInfo.goods_num);
					
					// Added with default layout parameters, unlike the discount rows.
					mGoodsLayout.addView(view);
				}catch(NumberFormatException e){
					LogUtil.d("exception=="+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	private void updateOrderState(int order_state){
		// lineColor marks segments already passed; the dark and grey colours mark reached and
		// pending step texts.
		int lineColor = getResources().getColor(R.color.order_detail_line);
		int stateConfirmColor = Color.parseColor("#333333");
		int stateUnconfirmColor = Color.parseColor("#999999");
		// Each case sets all four texts, icons and segments plus both buttons, so nothing from an
		// earlier state survives a refresh into a matched state.
		switch (order_state) {
		// awaiting confirmation
		case Order.STATE_UNCONFIRMED:{
			// Awaiting confirmation: only step 1 is dark and every segment is dashed.
			mOrderStateText1.setTextColor(stateConfirmColor);
			mOrderStateText2.setTextColor(stateUnconfirmColor);
			mOrderStateText3.setTextColor(stateUnconfirmColor);
			mOrderStateText4.setTextColor(stateUnconfirmColor);
			
			mOrderStateText1.setText("待确认");
			mOrderStateIcon1.setImageResource(R.drawable.orderpage_icon_order);
			mOrderStateLine11.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			mOrderStateLine12.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			
			mOrderStateText2.setText("待取货");
			mOrderStateIcon2.setImageResource(R.drawable.order_detail_state);
			mOrderStateLine21.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			mOrderStateLine22.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			
			mOrderStateText3.setText("待配送");
			mOrderStateIcon3.setImageResource(R.drawable.order_detail_state);
			mOrderStateLine31.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			mOrderStateLine32.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			
			mOrderStateText4.setText("待收货");
			mOrderStateIcon4.setImageResource(R.drawable.order_detail_state);
			
			// Listeners are reassigned on every call, replacing those bound for the previous
			// state.
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setText("取消订单");
			// Cancelling goes through customer service by phone rather than through a request from
			// this screen.
			mDownBarCancelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrder();
				}
			});
			mDownBarOtherBtn.setVisibility(View.VISIBLE);
			mDownBarOtherBtn.setText("逛逛别家");
			mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same exit as back, except that MainActivity opens on its main tab instead of
					// the order tab.
					sendBroadcast(new Intent("goodclasslist_complete_action"));
					Intent intent = new Intent(getApplicationContext(),MainActivity.class);
					intent.putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_MAIN);
			    	intent.putExtra(MainActivity.INTENT_KEY_FROM, MainActivity.INTENT_VALUE_FROM_ORDERDETAIL);
					startActivity(intent);
					finish(true);
				}
			});
		}break;
		// confirmed
		case Order.STATE_CONFIRMED:{
			// Confirmed: steps 1 and 2 are dark and only the first pair of segments is solid.
			mOrderStateText1.setTextColor(stateConfirmColor);
			mOrderStateText2.setTextColor(stateConfirmColor);
			mOrderStateText3.setTextColor(stateUnconfirmColor);
			mOrderStateText4.setTextColor(stateUnconfirmColor);
			
			mOrderStateText1.setText("已确认");
			mOrderStateIcon1.setImageResource(R.drawable.orderpage_icon_order);
			mOrderStateLine11.setBackgroundColor(lineColor);
			mOrderStateLine12.setBackgroundColor(lineColor);
			
			mOrderStateText2.setText("待取货");
			mOrderStateIcon2.setImageResource(R.drawable.orderpage_icon_ordersure);
			mOrderStateLine21.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			mOrderStateLine22.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			
			mOrderStateText3.setText("待配送");
			mOrderStateIcon3.setImageResource(R.drawable.order_detail_state);
			mOrderStateLine31.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			mOrderStateLine32.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			
			mOrderStateText4.setText("待收货");
			mOrderStateIcon4.setImageResource(R.drawable.order_detail_state);
			
			// Both buttons remain; the second now dials the courier.
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setText("取消订单");
			mDownBarCancelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrder();
				}
			});
			mDownBarOtherBtn.setVisibility(View.VISIBLE);
			mDownBarOtherBtn.setText("联系配送员");
			mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contactDilivery();
				}
			});
		}break;
		// goods picked up, delivering
		case Order.STATE_SENDING:{
			// Delivering: steps 1 to 3 are dark, the first two segment pairs are solid, and
			// cancelling is no longer offered.
			mOrderStateText1.setTextColor(stateConfirmColor);
			mOrderStateText2.setTextColor(stateConfirmColor);
			mOrderStateText3.setTextColor(stateConfirmColor);
			mOrderStateText4.setTextColor(stateUnconfirmColor);
			
			mOrderStateText1.setText("已确认");
			mOrderStateIcon1.setImageResource(R.drawable.orderpage_icon_order);
			mOrderStateLine11.setBackgroundColor(lineColor);
			mOrderStateLine12.setBackgroundColor(lineColor);
			
			mOrderStateText2.setText("已取货");
			mOrderStateIcon2.setImageResource(R.drawable.orderpage_icon_ordersure);
			mOrderStateLine21.setBackgroundColor(lineColor);
			mOrderStateLine22.setBackgroundColor(lineColor);
			
			mOrderStateText3.setText("配送中");
			mOrderStateIcon3.setImageResource(R.drawable.orderpage_icon_onway);
			mOrderStateLine31.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			mOrderStateLine32.setBackgroundResource(R.drawable.order_detail_dashed_repeat);
			
			mOrderStateText4.setText("待收货");
			mOrderStateIcon4.setImageResource(R.drawable.order_detail_state);
			
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			// The cancel button is hidden, not removed, so a later state can show it again.
			mDownBarCancelOrder.setVisibility(View.GONE);
			
			mDownBarOtherBtn.setVisibility(View.VISIBLE);
			mDownBarOtherBtn.setText("联系配送员");
			
			mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contactDilivery();
				}
			});
		}break;
		// received
		case Order.STATE_SENDED:{
			// Received: every step is dark and every segment solid, and the only action left is
			// rating.
			mOrderStateText1.setTextColor(stateConfirmColor);
			mOrderStateText2.setTextColor(stateConfirmColor);
			mOrderStateText3.setTextColor(stateConfirmColor);
			mOrderStateText4.setTextColor(stateConfirmColor);
			
			mOrderStateText1.setText("已确认");
			mOrderStateIcon1.setImageResource(R.drawable.orderpage_icon_order);
			mOrderStateLine11.setBackgroundColor(lineColor);
			mOrderStateLine12.setBackgroundColor(lineColor);
			
			mOrderStateText2.setText("已取货");
			mOrderStateIcon2.setImageResource(R.drawable.orderpage_icon_ordersure);
			mOrderStateLine21.setBackgroundColor(lineColor);
			mOrderStateLine22.setBackgroundColor(lineColor);
			
			mOrderStateText3.setText("配送中");
			mOrderStateIcon3.setImageResource(R.drawable.orderpage_icon_onway);
			mOrderStateLine31.setBackgroundColor(lineColor);
			mOrderStateLine32.setBackgroundColor(lineColor);
			
			mOrderStateText4.setText("已收货");
			mOrderStateIcon4.setImageResource(R.drawable.orderpage_icon_complete);
			
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.GONE);
			
			mDownBarOtherBtn.setVisibility(View.VISIBLE);
			mDownBarOtherBtn.setText("评价");
			mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes orderSn so the comment screen works on the same order; the reload on
					// return can then show the evaluation.
					Intent intent = new Intent(OrderDetailActivity.this, OrderCommentActivity.class);
					intent.putExtra("order_sn", orderSn);
					startActivity(intent);
				}
			});
		}break;
		}
		
		// cancelled
		if(order_state == Order.STATE_CANCEL){
			mCancelOrderStateLayout.setVisibility(View.VISIBLE);
			mNormalOrderStateLayout.setVisibility(View.GONE);
			mOrderStateTopIcon.setImageResource(R.drawable.orderpage_icon_cancel1);
			
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.GONE);
			
			mDownBarOtherBtn.setVisibility(View.VISIBLE);
			mDownBarOtherBtn.setText("逛逛别家");
			mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendBroadcast(new Intent("goodclasslist_complete_action"));
					Intent intent = new Intent(getApplicationContext(),MainActivity.class);
					intent.putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_MAIN);
			    	intent.putExtra(MainActivity.INTENT_KEY_FROM, MainActivity.INTENT_VALUE_FROM_ORDERDETAIL);
					startActivity(intent);
					// Here the plain finish() is used, unlike finish(true) in the unconfirmed
					// branch.
					finish();
				}
			});
		}else{
			// Any state other than cancelled shows the progress strip with the completed top icon.
			mCancelOrderStateLayout.setVisibility(View.GONE);
			mNormalOrderStateLayout.setVisibility(View.VISIBLE);
			mOrderStateTopIcon.setImageResource(R.drawable.orderpage_icon_complete1);
		}
	}
	
	private void contactDilivery(){
		// Returns silently when there is no detail, no courier info or no courier number, so the
		// button does nothing before data loads.
		if(mOrderDetail == null|| mOrderDetail.delivery_info == null || TextUtils.isEmpty(mOrderDetail.delivery_info.mobile)){
			return;
		}
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mOrderDetail.delivery_info.mobile));
		startActivity(intent);
	}
	
	private void cancelOrder(){
		// Without a service phone no dialog is shown at all.
		if(mOrderDetail == null || TextUtils.isEmpty(mOrderDetail.service_phone)){
			return;
		}
		// The dialog shows the service number; confirming opens the dialer with it, and the
		// negative button has no listener, so it only dismisses.
		new AlertDialog.Builder(this)
				.setTitle("联系客服取消")
				.setMessage(mOrderDetail.service_phone)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// mOrderDetail is read when the button is tapped, so after a refresh the
						// newer number is dialed.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mOrderDetail.service_phone));
						startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}

}
