/*
 * WebChromeClient for the order page that ignores its activity argument and does nothing on
 * progress changes. The progress bar is driven by OrderWebViewClient instead.
 */
package com.velvovio.linkwoflowsdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 功能描述：订购URL的WebChrome
 * 
 */
final class OrderWebChromeClient extends WebChromeClient
{
	OrderWebChromeClient(GameFlowOrderActivity activity)
	{}

	@Override
	public final void onProgressChanged(WebView view, int newProgress)
	{}
}
