// Stand-in for the WeChat SDK: WeChat's answer to a request (0 done, -1 failed or unpaid, -2 cancelled).
package com.tencent.mm.sdk.modelbase;

/**
 * Concrete here, with its type fixed by the constructor; the WeChat SDK's BaseResp is abstract.
 */
public class BaseResp {

	public int errCode;
	public String errStr;
	private final int type;

	public BaseResp(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
