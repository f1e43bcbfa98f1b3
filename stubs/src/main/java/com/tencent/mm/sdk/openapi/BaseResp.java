// Stand-in for the old WeChat SDK's response type (com.tencent.mm.sdk.openapi); the game only names
// it in IWXAPIEventHandler.onResp. See WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
}
