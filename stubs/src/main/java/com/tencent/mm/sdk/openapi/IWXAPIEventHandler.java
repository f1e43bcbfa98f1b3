// Stand-in for the old WeChat SDK's event callbacks (com.tencent.mm.sdk.openapi), which QQXL
// implements. See WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
