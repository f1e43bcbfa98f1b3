// Stand-in for the old WeChat SDK's request type (com.tencent.mm.sdk.openapi); the game only names
// it in IWXAPIEventHandler.onReq. See WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
