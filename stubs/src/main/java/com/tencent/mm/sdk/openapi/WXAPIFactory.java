// Stand-in for the old WeChat SDK's factory (com.tencent.mm.sdk.openapi), a sign-in/sharing service
// that is not rebuilt. The handle it makes talks to no WeChat app: registerApp answers false, as the
// SDK does on a device without WeChat, and no request or response ever arrives.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return false;
			}
		};
	}
}
