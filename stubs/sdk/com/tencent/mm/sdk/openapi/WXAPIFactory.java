// Stand-in for the WeChat SDK: makes API handles; registerApp remembers the app id, which a test
// reads with getRegisteredAppId.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	private static volatile String sRegisteredAppId;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				sRegisteredAppId = id;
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
}
