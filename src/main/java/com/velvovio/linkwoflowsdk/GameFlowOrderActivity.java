/*
 * Shows an order page in a WebView, loading the URL from the "wapUrl" extra that
 * FreeFlowSettingActivity.openOrderPage supplies. onCreate sets up the WebView settings and its
 * chrome and view clients, then loads the page. The back key steps back through page history and
 * closes the activity only when there is no history left.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class GameFlowOrderActivity extends Activity {
	private WebView webView;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		String wapUrl = getIntent().getStringExtra("wapUrl");
		setContentView(ResourceTool.GetResourceId(this, "linkwoflow_order", "layout"));

		webView = (WebView)findViewById(ResourceTool.GetResourceId(this, "wap_webView", "id"));
		progressBar = (ProgressBar)findViewById(ResourceTool.GetResourceId(this, "web_progressBar", "id"));
		
		// The bar starts hidden; the clients are given this activity and can reach it.
		progressBar.setVisibility(View.GONE);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// JavaScript is on for the page, but file-system access from the WebView is turned off.
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		settings.setNavDump(true);
		settings.setUseWideViewPort(true); 
		settings.setLoadWithOverviewMode(true); 

		settings.setPluginsEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setRenderPriority(RenderPriority.HIGH);
		
		Window window = getWindow();
		// Hardware acceleration is requested on this window after the layout is set.
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,  
			    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setNetworkAvailable(true);
		
		
		webView.setWebChromeClient(new OrderWebChromeClient(this));
		webView.setWebViewClient(new OrderWebViewClient(this));
		webView.loadUrl(wapUrl);
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) 
	{
		// The back key is always consumed (true), whether it navigates back or finishes; other
		// keys get default handling.
		boolean returnValue = true;
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(webView.canGoBack())
			{
				webView.goBack();
			}else
			{
				finish();
			}
		}else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
}
