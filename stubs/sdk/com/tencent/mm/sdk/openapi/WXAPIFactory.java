// Stand-in for the WeChat SDK: makes API handles. registerApp remembers the app id, which a test
// reads with getRegisteredAppId. Paying is a billing service: sendReq answers unpaid (-1) unless a
// test has set another answer with setPayAnswer.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	private static final String EXTRA_TYPE = "_wxapi_resp_type";
	private static final String EXTRA_CODE = "_wxapi_resp_errcode";
	private static final String EXTRA_STR = "_wxapi_resp_errstr";

	private static volatile String sRegisteredAppId;
	private static volatile int sPayAnswer = -1;

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				sRegisteredAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// as WeChat does after paying: the app's answer page opens with the answer
				Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra(EXTRA_TYPE, req.getType()).putExtra(EXTRA_CODE, sPayAnswer)
						.putExtra(EXTRA_STR, sPayAnswer == 0 ? null : "未支付");
				// This always returns true; the WeChat SDK's sendReq gives false when the request
				// cannot be sent, as when WeChat is not installed.
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Only answers reach the handler: onReq is never called here, while the WeChat SDK
				// passes WeChat's own requests to it.
				if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
					return false;
				}
				BaseResp resp = new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0));
				resp.errCode = intent.getIntExtra(EXTRA_CODE, -1);
				resp.errStr = intent.getStringExtra(EXTRA_STR);
				handler.onResp(resp);
				return true;
			}
		};
	}

	/**
	 * The app id of the last registerApp, or null when none has been made.
	 */
	public static String getRegisteredAppId() {
		return sRegisteredAppId;
	}

	/** For a test only: WeChat's answer to the next payments (0 paid, -1 unpaid, -2 cancelled). */
	public static void setPayAnswer(int errCode) {
		sPayAnswer = errCode;
	}
}
