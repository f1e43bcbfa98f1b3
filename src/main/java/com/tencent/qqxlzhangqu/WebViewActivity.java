/*
 * Shows one web page. onCreate reads the URL from the intent extra KEY_WEBVIEW_URL and builds a
 * WebView with JavaScript enabled, a WebPageClient and scroll bars overlaid outside the content.
 * It then loads the URL and sets the WebView as the whole content view.
 */
package com.tencent.qqxlzhangqu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends Activity
{
    private WebView webView;
    ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        String url = intent.getStringExtra("KEY_WEBVIEW_URL");

        
        webView = new WebView(this);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        webView.setWebViewClient(new WebPageClient(this));
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl(url);
        this.setContentView(webView);

    }
}
