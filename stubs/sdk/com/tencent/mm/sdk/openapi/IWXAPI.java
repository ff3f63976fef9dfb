// Stand-in for the WeChat SDK: the API handle, with only the registration AppRegister calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);
}
