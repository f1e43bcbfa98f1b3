/*
 * Drives the order page's progress bar from WebView load callbacks. The bar is shown when a page
 * starts and hidden when it finishes or fails. A failure also toasts a localized error prefix
 * followed by the WebView's description.
 */
package com.velvovio.linkwoflowsdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * 功能描述：订购URL的WebViewClient
 * 
 */
final class OrderWebViewClient extends WebViewClient
{
	private GameFlowOrderActivity activity;

	OrderWebViewClient(GameFlowOrderActivity activity)
	{
		this.activity = activity;
	}

	/*
	 * 页面载入完成回调，关闭等待框
	 */
	@Override
	public final void onPageFinished(WebView view, String url)
	{
		activity.progressBar.setVisibility(View.INVISIBLE);
	}

	/*
	 * 页面载入开始回调，开始等待框
	 */
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		activity.progressBar.setVisibility(View.VISIBLE);
	}

	/*
	 * 页面加载失败时调用
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// The description is appended directly to the localized prefix, with no separator added in
		// code.
		Toast.makeText(activity,
		                activity.getString(ResourceTool.GetResourceId(activity, "web_load_error", "string")) + description,
		                Toast.LENGTH_SHORT).show();
		activity.progressBar.setVisibility(View.INVISIBLE);
	}
}
