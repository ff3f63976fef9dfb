/*
 * Payment screen for one order that also receives WeChat payment results. onCreate sets up the
 * WeChat API and passes the launching intent to it, and onNewIntent does the same for later
 * intents, so results arrive in onResp. init fills the prices and optional tip from intent extras
 * and binds the radio buttons and action buttons to listener classes. A finished payment, or a
 * back press when go_detail is set, opens OrderDetailActivity with the order number and closes
 * this screen.
 */
package com.talrivio.user.wxapi;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.activity.BasicActivity;
import com.talrivio.user.activity.OrderDetailActivity;
import com.talrivio.user.view.PayResultHandler;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BasicActivity implements IWXAPIEventHandler {

	IWXAPI wxApi;
	PayProgressDialog loadingDialog;
	RadioButton balancePayRadio;
	RadioButton wxPayRadio;
	private TextView payableText;
	private TextView amountText;
	PayResultHandler payResultHandler;
	String orderSn;

	private Handler handler = new PayHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// handleIntent delivers results from WeChat to this activity's onReq and onResp.
		wxApi.handleIntent(getIntent(), this);
		payResultHandler = new PayResultHandler(this, handler);
		// The order number is read once here and reused for every OrderDetailActivity launch.
		orderSn = getIntent().getStringExtra("order_sn");

		loadingDialog = new PayProgressDialog(this, R.style.fade_in_half_out);
		// The progress dialog cannot be dismissed by a touch outside it.
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView() {
		return View.inflate(getApplicationContext(), R.layout.activity_paystay, null);
	}

	@Override
	protected void init() {
		setBasicTitle("支付订单");
		balancePayRadio = (RadioButton) findViewById(R.id.pay_radio_bianance);
		wxPayRadio = (RadioButton) findViewById(R.id.pay_radio_wx);

		payableText = (TextView) findViewById(R.id.pay_stay_real_amount);
		amountText = (TextView) findViewById(R.id.pay_stay_amount);
		amountText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		String payable = getIntent().getStringExtra("order_payable");
		String total = getIntent().getStringExtra("order_amount");
		// With no payable amount, the total is shown as the payable price. When the two match, the
		// struck-through total is hidden: payable 20 and total 20 shows only 20, while 18 against
		// 20 shows both.
		if (TextUtils.isEmpty(payable)) {
			payable = total;
		}
		payableText.setText(getString(R.string.price_format, payable));
		amountText.setText(getString(R.string.price_format, total));
		if (!TextUtils.isEmpty(payable) && payable.equals(total)) {
			amountText.setVisibility(View.INVISIBLE);
		}

		String payTip = getIntent().getStringExtra("pay_tip");
		// The tip group appears only when a pay_tip text was passed.
		if (TextUtils.isEmpty(payTip)) {
			findViewById(R.id.pay_tip_group).setVisibility(View.GONE);
		} else {
			findViewById(R.id.pay_tip_group).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.pay_tip_text)).setText(payTip);
		}
		// WeChat pay is selected by default.
		wxPayRadio.setChecked(true);
		bindClickListeners();
	}

	private void bindClickListeners() {
		balancePayRadio.setOnCheckedChangeListener(new BalancePayCheckListener(this));
		wxPayRadio.setOnCheckedChangeListener(new WxPayCheckListener(this));
		findViewById(R.id.pay_stay_checkout).setOnClickListener(new ConfirmPayClickListener(this));
		findViewById(R.id.pay_stay_cancel).setOnClickListener(new PayCancelClickListener(this));
		findViewById(R.id.pay_stay_choose).setOnClickListener(new PayBackClickListener(this));
		findViewById(R.id.pay_status_action).setOnClickListener(new PayDoneClickListener(this));
		setupBasicRight("客服", new ContactClickListener(this));
	}

	@Override
	public void onBackPressed() {
		// A back press opens the order detail when handleDetailRedirect handles it; otherwise
		// normal back navigation runs.
		if (!handleDetailRedirect()) {
			super.onBackPressed();
		}
	}

	final boolean handleDetailRedirect() {
		// Redirects only when go_detail is present and true. The detail screen gets pay_return
		// false because no payment result came back.
		if (getIntent().hasExtra("go_detail")) {
			if (getIntent().getBooleanExtra("go_detail", false)) {
				Intent intent = new Intent(getApplicationContext(), OrderDetailActivity.class);
				intent.putExtra("order_sn", orderSn);
				intent.putExtra("pay_return", false);
				startActivity(intent, false);
				finish(true);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReload() {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets later getIntent calls, such as the one in
		// handleDetailRedirect, read the new extras. handleIntent then routes a payment result to
		// onResp.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
		Log.d("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errStr = " + resp.errStr);
		// Only payment responses are handled. errCode -2 shows the cancel toast and stays on this
		// screen; any other code opens the order detail with that code.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode == -2) {
				showToast("您已取消支付~");
			} else {
				navigateToOrderDetail(true, String.valueOf(resp.errCode));
			}
		}
	}

	private void navigateToOrderDetail(boolean payReturned, String payCode) {
		Intent intent = new Intent(getApplicationContext(), OrderDetailActivity.class);
		intent.putExtra("order_sn", orderSn);
		intent.putExtra("pay_return", payReturned);
		// A code of "0" adds no pay_code extra. Any other code, for example "-1", is passed on as
		// pay_code alongside the pay_return flag.
		if (!"0".equals(payCode)) {
			intent.putExtra("pay_code", payCode);
		}
		this.startActivity(intent);
		finish();
	}

}
