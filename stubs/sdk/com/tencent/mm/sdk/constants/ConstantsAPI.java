// Stand-in for the WeChat SDK: the command type of a payment and of its answer.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {

	public static final int COMMAND_PAY_BY_WX = 1;
}
