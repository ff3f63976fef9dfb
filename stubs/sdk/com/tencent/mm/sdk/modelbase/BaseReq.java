// Stand-in for the WeChat SDK: a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** The command, one of ConstantsAPI's; WeChat's answer carries the same type. */
	public abstract int getType();
}
