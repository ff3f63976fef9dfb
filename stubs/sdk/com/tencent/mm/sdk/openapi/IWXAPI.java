// Stand-in for the WeChat SDK: the API handle, with the registration AppRegister calls and the
// payment WXPayEntryActivity sends.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Sends the request to WeChat; its answer comes back to the app's .wxapi.WXPayEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Hands WeChat's answer in the intent to the handler; false when the intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
