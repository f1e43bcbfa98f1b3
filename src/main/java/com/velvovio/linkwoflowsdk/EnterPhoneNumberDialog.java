/*
 * Dialog that takes a phone number and asks a server to text a verification code to it. onCreate
 * wires the input field and two buttons to listener classes. requestVerificationCode posts a
 * "getRandomC" request with phoneNumber and reports through two handlers: this dialog's handler
 * gets message 2 with status text and, on success, message 1, while the caller's callbackHandler
 * gets message 6. On success the number is also put in PromotActivity.playerid for the code-check
 * step.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 输入手机号对话框
public class EnterPhoneNumberDialog extends Dialog {
	Activity activity;
	Handler handler = new EnterPhoneNumberHandler(this);
	Handler callbackHandler;
	ProgressDialog progressDialog;
	String phoneNumber;
	
	public EnterPhoneNumberDialog(Activity activity,
			Handler callbackHandler) {
		super(activity);
		this.activity = activity;
		this.callbackHandler = callbackHandler;
	}

	// 提交手机号，请求发送验证码短信
	static void requestVerificationCode(EnterPhoneNumberDialog dialog) {
		// phoneNumber must be set on the dialog before this runs; it is read for the request and,
		// on success, for PromotActivity.playerid.
		JSONObject postData = new JSONObject();
		try {
			postData.put("serverid", "getRandomC");
			postData.put("mobile", dialog.phoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
			// A failure to build the request is reported by broadcast instead of through the
			// handler, and no request is sent.
			Intent intent = new Intent("no_remission_flow");
			intent.putExtra("desc",dialog.activity.getResources().getString(ResourceTool.GetResourceId(dialog.activity, "linkwoflow_soft_data_error", "string")));
			dialog.activity.sendBroadcast(intent);
			return;
		}
		String reply = HttpUtil.sendHttpEncodeMsg(postData);

		JSONTokener jsonParser = new JSONTokener(reply);
		try {
			JSONObject jsonObject = new JSONObject(jsonParser);
			// A non-zero result passes the server's own desc text as message 2. A reply that is
			// not JSON, or that lacks result or desc, falls to the catch below, which uses a local
			// failure text.
			if (jsonObject.getInt("result") != 0) {
				String desc = jsonObject.getString("desc");
				Message msg = dialog.handler.obtainMessage(2, desc);
				dialog.handler.sendMessage(msg);
			} else {
				String desc = dialog.activity.getResources().getString(ResourceTool.GetResourceId(dialog.activity, "linkwoflow_wait_verificationcode_sms", "string"));
				Message msg = dialog.handler.obtainMessage(2, desc);
				dialog.handler.sendMessage(msg);
				// Set before callbackHandler gets message 6, so code run on that message can read
				// the number; EnterVerificationCodeDialog sends it as the mobile field.
				PromotActivity.playerid = dialog.phoneNumber;
				dialog.callbackHandler.sendEmptyMessage(6);
				dialog.handler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String desc = dialog.activity.getResources().getString(ResourceTool.GetResourceId(dialog.activity, "linkwoflow_send_sms_faild", "string"));
			Message msg = dialog.handler.obtainMessage(2, desc);
			dialog.handler.sendMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceTool.GetResourceId(
				activity, "linkwoflow_enter_phonenumber_dialog", "layout"));
		setTitle(ResourceTool.GetResourceId(
				activity, "linkwoflow_prompt", "string"));

		// Back presses and outside touches do not close this dialog.
		this.setCancelable(false);
		// The progress dialog is only created and titled here; it is kept in a field and not shown
		// in this method.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(ResourceTool.GetResourceId(
				activity, "linkwoflow_waiting_title", "string"));

		
		final TextView messageTextView = (TextView) findViewById(ResourceTool
				.GetResourceId(activity,
						"linkwoflow_dialog_message_textview", "id"));
		messageTextView.setText(ResourceTool.GetResourceId(activity,
				"linkwoflow_enter_phonenum", "string"));

		EditText phoneNumberEditText = (EditText) this
				.findViewById(ResourceTool.GetResourceId(
						activity, "linkwoflow_dialog_edittext", "id"));
		// Replaces the field's key listener with PhoneBackKeyListener, which holds this dialog.
		phoneNumberEditText.setKeyListener(new PhoneBackKeyListener(this));
		

		Button determineButton = (Button) this.findViewById(ResourceTool
				.GetResourceId(activity,
						"linkwoflow_dialog_determine_button", "id"));
		determineButton.setOnClickListener(new PhoneNumberClickListener(this,
				phoneNumberEditText));
		
		Button cancelButton = (Button) this.findViewById(ResourceTool
				.GetResourceId(activity,
						"linkwoflow_dialog_cancle_button", "id"));
		cancelButton.setOnClickListener(new PhoneCancelClickListener(this));
	}

}
