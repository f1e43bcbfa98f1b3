/*
 * Keeps web navigation inside the activity's WebView and shows a loading dialog while pages load.
 * onPageStarted shows the activity's progressDialog, creating one when none exists or the current
 * one is hidden, and onPageFinished dismisses it.
 */
package com.tencent.qqxlzhangqu;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPageClient extends WebViewClient {
	final WebViewActivity activity;

	WebPageClient(WebViewActivity activity)
    {
		super();
		this.activity = activity;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	activity.progressDialog.dismiss();
    }

    @Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	if(activity.progressDialog==null || !activity.progressDialog.isShowing())
    	{    		
        	activity.progressDialog = new ProgressDialog(activity);
        	activity.progressDialog.setMessage("正在加载，请稍候。。。");
    	}
    	activity.progressDialog.show();
	}

	@Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	// Cancelling stops loading any page whose certificate fails.
    	handler.cancel();
    }

	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// Returning true after loading the URL here keeps every link in this view.
    	view.loadUrl(url);
    	return true;
    }

}
