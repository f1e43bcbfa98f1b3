/*
 * Shows the layout holding the GameView and sets up the app's services in onCreate: full screen
 * with no title, keyguard off, the IWXAPI registration, a repeating alarm, the WtloginHelper with
 * its listener, the ViewManager over the main layout, and CrashReport. The back key becomes a
 * GameView exit request. Pausing makes the render thread wait for its surface. Destroying the
 * activity cancels the alarm and ends the whole process. loginHelper is static so that code
 * outside the activity can reach the current helper.
 */
package com.tencent.qqxlzhangqu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tencent.feedback.eup.CrashReport;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.request.WtloginListener;

public class QQXL extends Activity implements IWXAPIEventHandler
{
	GameView gameView;
	ViewManager viewManager;
	KeyguardManager keyguardManager;
	KeyguardManager.KeyguardLock keyguardLock;
	private PendingIntent alarmIntent;

	/**
	 * Built at field initialisation and attached again in onResume.
	 */
	WtloginListener loginListener = new LoginListener(this);
	public static WtloginHelper loginHelper = null;

	private IWXAPI wxApi;

	private void registerWxApi()
	{
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		wxApi.registerApp("YOUR_WX_APP_ID");
	}

	public ViewManager getViewManager()
	{
		return viewManager;
	}

	public void openWebView(String url)
	{
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("KEY_WEBVIEW_URL", url);
		startActivity(intent);
	}

	public GameView getGameView()
	{
		return gameView;
	}

	/**
	 * Repeats every 30000 ms of elapsed realtime starting now, waking the device, and each firing
	 * is broadcast to AlarmReceiver. The PendingIntent is kept so that cancelAlarm cancels the
	 * same one.
	 */
	public void startAlarm()
	{
	    AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

	    // Create an intent to be fired when the alarm is triggered
	    Intent intent = new Intent(this, AlarmReceiver.class);
	    alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

	    // Start alarm
	    long interval = 30000; // In milliseconds
	    alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, alarmIntent);
	}

	public void cancelAlarm()
	{
	    AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    alarmMgr.cancel(alarmIntent);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content, and
		// findViewById works only after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		keyguardManager = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE));
		keyguardLock = keyguardManager.newKeyguardLock("");
		keyguardLock.disableKeyguard();
		setContentView(R.layout.mainview);

		gameView = ((GameView)findViewById(R.id.gameview));

		registerWxApi();

		startAlarm();

		// Replaces the static helper on each create, so it follows the latest activity.
		loginHelper = new WtloginHelper(this.getApplicationContext());
		loginHelper.SetListener(loginListener);
		loginHelper.SetTkTimeOut(0L);

		viewManager = new ViewManager(this, (RelativeLayout)findViewById(R.id.mainview));

		CrashReport.initCrashReport(this);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// The alarm goes first: nothing runs after killProcess.
		cancelAlarm();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The back key asks for exit and, while the exit dialog shows, takes focus off the game view
	 * (its buttons give it back); when the game closes its top form instead (CGame.h), the view
	 * keeps it. Every key is reported as handled, so no key reaches the default activity handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			gameView.requestExit();
			gameView.setFocusable(CGame.handlesBack());
		}

		return true;
	}

	protected void onPause()
	{
		super.onPause();
		// Makes the render thread wait for the surface while the activity is not in front.
		gameView.getGameThread().waitForSurface();
	}

	protected void onResume()
	{
		super.onResume();
		loginHelper.SetListener(loginListener);
	}

	protected void onRestart()
	{
		super.onRestart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Responses and requests from the IWXAPI are ignored.
	 */
	@Override
	public void onResp(BaseResp resp)
	{

	}

	@Override
	public void onReq(BaseReq req)
	{

	}
}
