/*
 * A prompt screen, shown as a small bottom-centered window, that decides at start whether a phone
 * number is needed. onCreate loads the layout and registers a receiver for the three remission
 * result broadcasts. It then sends message 5 to its handler when no player id is cached or the
 * subscriber id differs from the stored one; otherwise it broadcasts detection_order to start the
 * server query. onDestroy cancels any timer and unregisters the receiver, and the back key is
 * swallowed. sendSMS texts a fixed number and shows a wait dialog.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 提示界面
 */
public class PromotActivity extends Activity
{
	/**
	 * Cancelled and purged in onDestroy when set.
	 */
	Timer timer;

	TimerTask timerTask;

	TextView contentTextView;

	ImageView checkImage;

	ProgressBar checkProgressBar;

	String proxyAddress;

	ProgressDialog waitDialog;

	// 存放传递过来的数据
	Bundle extras;

	BroadcastReceiver resultReceiver;

	Handler messageHandler;

	int pendingState = 0;

	Runnable promotRunnable;

	/**
	 * Static, so one value is shared by every instance of the activity.
	 */
	protected static String playerid = ""; // 手机号码

	/**
	 * Player id read from shared data in onCreate. An empty value sends the start-up path to
	 * message 5.
	 */
	String cachedPlayerId = "";

	/**
	 * 弹出提示信息对话框
	 */
	void showResultDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(ResourceTool.GetResourceId(this,
		                "linkwoflow_confirm_char",
		                "string"),
		                new DismissClickListener(this));
		AlertDialog dialog = builder.create();
		// The dismiss listener receives the same message text shown in the dialog.
		dialog.setOnDismissListener(new DismissBroadcastListener(this, message));
		// Skipped while the activity is finishing, since a dialog cannot be shown on a window that
		// is being torn down.
		if (!this.isFinishing())
		{
			dialog.show();
		}
	}

	/**
	 * startConfirmDialog builds its own dialog, so there is none to hand it.
	 */
	AlertDialog getInputPhoneNumberName()
	{
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int layoutid = ResourceTool.GetResourceId(PromotActivity.this, "linkwoflow_prompt", "layout");
		this.setContentView(layoutid);

		// getExtras returns null when the starting intent carried no extras.
		extras = this.getIntent().getExtras();

		resultReceiver = new RemissionFlowReceiver(this);

		messageHandler = new PromotHandler(PromotActivity.this);

		promotRunnable = new OrderCheckRunnable(PromotActivity.this);

		// 接受广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("remission_flow");
		filter.addAction("no_remission_flow");
		filter.addAction("no_remission_flow_firsttime");
		// Registered before detection_order is broadcast below, so the answer cannot arrive before
		// anything is listening. It is unregistered in onDestroy.
		registerReceiver(resultReceiver, filter);

		waitDialog = new ProgressDialog(this);
		contentTextView = (TextView) findViewById(ResourceTool.GetResourceId(PromotActivity.this,
		                "linkwoflow_content_text",
		                "id"));
		checkImage = (ImageView) findViewById(ResourceTool.GetResourceId(PromotActivity.this,
		                "linkwoflow_promot_check_image",
		                "id"));
		checkProgressBar = (ProgressBar) findViewById(ResourceTool.GetResourceId(PromotActivity.this,
		                "linkwoflow_promot_check_progressbar",
		                "id"));

		// 设置顶层窗口显示的大小及位置
		Display display = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		LayoutParams params = getWindow().getAttributes(); // 获取对话框当前的参数值
		params.height = LayoutParams.WRAP_CONTENT;
		params.width = LayoutParams.WRAP_CONTENT;
		params.x = 0;
		// Gravity is BOTTOM below, so y is the gap from the bottom edge. A 1920-pixel-high display
		// gives (int)(1920 * 0.1) = 192 pixels.
		params.y = (int) (display.getHeight() * 0.1);
		getWindow().setAttributes(params); // 设置生效
		getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		cachedPlayerId = DataTool.getShareData(PromotActivity.this, "LinkWoFlowSDK_playerid");
		if ("".equals(cachedPlayerId))
		{
			// No stored player id, so message 5 asks the handler to obtain one instead of querying
			// the server.
			messageHandler.sendEmptyMessage(5);
		}
		else
		{
			// 手机运营商的变化
			String si = PhoneBaseUtil.getSubscriberId(PromotActivity.this);// 得到运营商id
			// A subscriber id that differs from the one saved alongside the player id means the
			// stored number may not match the current subscriber, so it is asked for again.
			if (!si.equals(DataTool.getShareData(PromotActivity.this, "LinkWoFlowSDK_playersi")))
			{
				messageHandler.sendEmptyMessage(5);
			}
			else
			{
				System.out.println("static_goodid=" + cachedPlayerId);
				// This detection_order broadcast is limited to this package and starts the server
				// query. Its answer comes back through the receiver registered above.
				Intent detectionIntent = new Intent("detection_order");
				detectionIntent.setPackage(this.getPackageName());
				this.sendBroadcast(detectionIntent);
			}
		}
	}

	/**
	 * Called before the activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (timer != null)
		{
			timer.cancel();
		}
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		// A result unregisters the receiver; one that never came leaves it to be unregistered here.
		try
		{
			// Wrapped because unregistering a receiver that is no longer registered throws
			// IllegalArgumentException.
			unregisterReceiver(resultReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 拦截返回键，点击返回键不会退出界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the back key so it never closes this screen. Other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 发短信流量
	public void sendSMS(String text)
	{
		SmsManager smsManager = SmsManager.getDefault();
		String serviceNumber = "1065556000000000";
		// Both PendingIntents use request code 0 and broadcast the send and delivery actions.
		// SmsManager fires them when the message is sent and when it is delivered.
		PendingIntent piSend = PendingIntent.getBroadcast(this,
		                0,
		                new Intent("lab.sample.sms.send"),
		                0);
		PendingIntent piDelivery = PendingIntent.getBroadcast(this,
		                0,
		                new Intent("lab.sample.sms.delivery"),
		                0);
		smsManager.sendTextMessage(serviceNumber, null, text, piSend, piDelivery);

		// The wait dialog is not cancelable, so it stays until other code dismisses waitDialog.
		UiFunctions.startWaitDialog("处理中", waitDialog, PromotActivity.this);
	}
}
