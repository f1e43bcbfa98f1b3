// Stand-in for the old WeChat SDK's API handle (com.tencent.mm.sdk.openapi): the outside SDK is not
// available, so only the member the game calls is declared. See WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	// registers the app id with WeChat; false when that can't be done
	boolean registerApp(String appId);
}
