/*
 * Loads order and product instructions from the server on a background thread, then lets the user
 * flip a stored on/off switch and place an order by SMS or through a web page. getDetail posts a
 * JSON request through HttpUtil.sendHttpEncodeMsg and stores the parsed fields in this activity.
 * It reports each outcome to the handler by message code: 0 when any reply returns, 1 with an
 * "errorStr" bundle, 2 when an order method is known, 3 when it is empty. sendSMS registers
 * SMSReceiver before sending, and the receiver or onDestroy unregisters it.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FreeFlowSettingActivity extends Activity {


	TextView produceIntroduceText;
	TextView orderIntroduceText;

	ImageView switchImage;
	/**
	 * Current switch value from shared data: "on", "off", or another stored value that onCreate
	 * draws as off.
	 */
	String onOffStatus;
	/**
	 * Switch value as it was when the screen opened; onDestroy compares it with the final stored
	 * value.
	 */
	private String startOnOffStatus;
	ProgressDialog waitDialog;
	Button orderButton;
	String orderInstruction;
	String productInstruction;

	/**
	 * Set only by getDetail: "0" means smsNumber and smsText were filled, "1" means orderUrl was
	 * filled, and "" means no order method.
	 */
	String orderMethod = "";

	String smsNumber = "";
	String smsText = "";

	String orderUrl = "";
	
	/**
	 * Non-null only while registered; the receiver nulls it after unregistering itself, so
	 * onDestroy never unregisters it twice.
	 */
	SMSReceiver smsReceiver;
	
	private Runnable detailTask = new FreeFlowDetailTask(this);
	private Handler handler = new FreeFlowSettingHandler(this);

	// Opens the order page for the given URL in GameFlowOrderActivity.
	static void openOrderPage(FreeFlowSettingActivity activity, String wapUrl) {
		Intent intent = new Intent();
		intent.setClass(activity, GameFlowOrderActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("wapUrl", wapUrl);
		activity.startActivity(intent);
	}
	
	/**
	 * Does network I/O, so onCreate runs it on a new thread through detailTask; every path ends by
	 * posting at least one message to the handler.
	 */
	public void getDetail() {
		JSONObject json = new JSONObject();
		try {
			json.put("serverid", "newFlowSDKInstruction");
			json.put("mobile", DataTool.getShareData(this,
					GameFlowService.FLOW_PLAYERID));
			json.put("gamecode", GameFlowService.gamecode);
			json.put("keys", GameFlowService.keys);
		} catch (JSONException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString(
					"errorStr",
					getResources().getString(
							ResourceTool.GetResourceId(this,
									"linkwoflow_soft_data_error", "string")));
			Message msg = new Message();
			msg.setData(bundle);
			msg.what = 1;
			handler.sendMessage(msg);
			return;
		}
		JSONObject obj = null;
		String jsonRespStr = HttpUtil.sendHttpEncodeMsg(json);
		System.out.println("jsonRespStr=" + jsonRespStr);
		JSONTokener jsonParser = new JSONTokener(jsonRespStr);

		// Sent as soon as any reply returns, even an empty one; the parsing below always follows
		// it with one more message (1, 2 or 3).
		handler.sendEmptyMessage(0);

		try {
			// HttpUtil returns "" on failure, and parsing "" throws JSONException, which leads to
			// the http-error message.
			obj = new JSONObject(jsonParser);
			int code = obj.getInt("result");
			if (code == 0) {
				orderInstruction = obj.getString("orderinstruction");
				productInstruction = obj.getString("productinstruction");
				orderMethod = obj.getString("ordermethod");
				// For example, ordermethod "0" reads smsnumber and smstext, "1" reads orderurl,
				// and any other non-empty value reads neither yet still sends message 2.
				if (!"".equals(orderMethod)) {
					if (orderMethod.equals("0")) {
						smsNumber = obj.getString("smsnumber");
						smsText = obj.getString("smstext");
					} else if (orderMethod.equals("1")) {
						orderUrl = obj.getString("orderurl");
					}

					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(3);
				}
			} else {
				// A non-zero result shows the server's own desc text; if desc is missing, the
				// JSONException branch shows the http-error text.
				String desc = obj.getString("desc");
				Bundle bundle = new Bundle();
				bundle.putString("errorStr", desc);
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = 1;
				handler.sendMessage(msg);
			}
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString(
					"errorStr",
					getResources().getString(
							ResourceTool.GetResourceId(this,
									"linkwoflow_http_error", "string")));
			Message msg = new Message();
			msg.setData(bundle);
			msg.what = 1;
			handler.sendMessage(msg);
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTool.GetResourceId(this, "linkwoflow_setting",
				"layout"));

		produceIntroduceText = (TextView) findViewById(ResourceTool
				.GetResourceId(this,
						"linkwoflow_setting_produce_introduce_text", "id"));
		orderIntroduceText = (TextView) findViewById(ResourceTool
				.GetResourceId(this,
						"linkwoflow_setting_order_introduce_text", "id"));


		switchImage = (ImageView) findViewById(ResourceTool.GetResourceId(this,
				"linkwoflow_setting_switch_image", "id"));
		orderButton = (Button) findViewById(ResourceTool.GetResourceId(this,
				"linkwoflow_order_button", "id"));

		onOffStatus = DataTool.getShareData(this, GameFlowService.FLOW_ON_OFF_STATUS);
		// Kept unchanged so onDestroy can spot an off-to-on change. On first run it stays "" while
		// onOffStatus defaults to "on" and is saved.
		startOnOffStatus = DataTool.getShareData(this, GameFlowService.FLOW_ON_OFF_STATUS);
		if ("".equals(onOffStatus)) {
			onOffStatus = "on";
			DataTool.setShareData(this, GameFlowService.FLOW_ON_OFF_STATUS,
					onOffStatus);
			switchImage.setBackgroundDrawable(getResources().getDrawable(
					ResourceTool.GetResourceId(this,
							"linkwoflow_setting_switch_on", "drawable")));
		} else if ("on".equals(onOffStatus)) {
			switchImage.setBackgroundDrawable(getResources().getDrawable(
					ResourceTool.GetResourceId(this,
							"linkwoflow_setting_switch_on", "drawable")));
		} else {
			switchImage.setBackgroundDrawable(getResources().getDrawable(
					ResourceTool.GetResourceId(this,
							"linkwoflow_setting_switch_off", "drawable")));
		}

		switchImage.setOnClickListener(new SwitchToggleClickListener(this));
		orderButton.setOnClickListener(new FreeFlowOrderClickListener(this));

		waitDialog = new ProgressDialog(this);
		UiFunctions.startWaitDialog("加载中", waitDialog, this);

		new Thread(detailTask).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		String nowOnoffStatus = DataTool.getShareData(this, GameFlowService.FLOW_ON_OFF_STATUS);
		// Only an off-to-on change made during this screen stops GameFlowService and broadcasts
		// "folwOnOff_off_to_on"; a first run (start value "") never triggers it.
		if ("off".equals(startOnOffStatus) && "on".equals(nowOnoffStatus)) {
			stopService(new Intent(this, GameFlowService.class));
			sendBroadcast(new Intent("folwOnOff_off_to_on"));
		}
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
	}

	/**
	 * Each call creates and registers a new receiver before sending, so the send-result broadcast
	 * is not missed; the field is overwritten.
	 */
	public void sendSMS(String number, String text) {
		smsReceiver = new SMSReceiver(this);

		IntentFilter smsFilter = new IntentFilter("lab.sodino.sms.send");

		this.registerReceiver(smsReceiver, smsFilter);
		
		UiFunctions.startWaitDialog("短信发送中", waitDialog, this);

		// The sent PendingIntent fires the action that smsFilter matches; no receiver here listens
		// for the delivery action.
		PendingIntent sendPI = PendingIntent.getBroadcast(this, 0, new Intent(
				"lab.sodino.sms.send"), 0);
		PendingIntent deliveryPI = PendingIntent.getBroadcast(this, 0,
				new Intent("lab.sodino.sms.delivery"), 0);
		SmsManager.getDefault().sendTextMessage(number, null, text, sendPI,
				deliveryPI);
	}

	// Learns whether the order SMS went out (the "lab.sodino.sms.send" result of sendSMS).
	public static class SMSReceiver extends BroadcastReceiver {
		private FreeFlowSettingActivity activity;

		public SMSReceiver(
				FreeFlowSettingActivity activity) {
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// getResultCode carries the SmsManager send result; RESULT_OK means the message left
			// the device, not that it was delivered.
			int resultCode = this.getResultCode();
			if (action.equals("lab.sodino.sms.send")) {
				activity.waitDialog.dismiss();
				if (resultCode == Activity.RESULT_OK) {
					UiFunctions.exitDialog(this.activity, activity
							.getResources()
							.getString(
									ResourceTool.GetResourceId(activity,
											"linkwoflow_wait_order_sms", "string")),
							false);
				
					// Disabling the button after a successful send stops a second order SMS from
					// this screen.
					activity.orderButton.setClickable(false);
					activity.orderButton.setEnabled(false);
				} else {
					UiFunctions.exitDialog(this.activity, activity
							.getResources()
							.getString(
									ResourceTool.GetResourceId(activity,
											"linkwoflow_send_sms_faild", "string")),
							false);
				}

				// Unregisters once the send result is handled and clears the field, so onDestroy
				// skips it.
				if (activity.smsReceiver != null) {
					activity.unregisterReceiver(activity.smsReceiver);
					activity.smsReceiver = null;
				}
			}
		}
	}
}
