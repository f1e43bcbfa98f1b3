/*
 * Dialog that takes the SMS code and checks it with the server. verifyCode posts a "checkRandomC"
 * request that pairs the number left in PromotActivity.playerid by the phone-number step with the
 * entered code and the stored subscriber id. It passes status text to its handler as message 2. On
 * success it saves the current subscriber id and the number through DataTool, broadcasts
 * "detection_order" and sends the handler message 1.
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

// 输入验证码对话框
public class EnterVerificationCodeDialog extends Dialog {
	Activity activity;
	private Handler handler = new VerificationCodeHandler(this);
	ProgressDialog progressDialog;
	String code;

	public EnterVerificationCodeDialog(Activity activity,
			Handler callbackHandler) {
		super(activity);
		this.activity = activity;
	}

	// 验证验证码
	final void verifyCode() {
		// code must be set before this runs; it is sent unchanged as the random field.
		JSONObject postData = new JSONObject();
		try {
			postData.put("serverid", "checkRandomC");
			postData.put("mobile", PromotActivity.playerid);
			postData.put("random", code);
			// Sends the previously saved subscriber id, or "" when none is stored.
			postData.put("emsi",
					DataTool.getShareData(activity, "LinkWoFlowSDK_playersi"));
		} catch (JSONException e) {
			e.printStackTrace();
			Intent intent = new Intent("no_remission_flow");
			intent.putExtra("desc",activity.getResources().getString(ResourceTool.GetResourceId(activity, "linkwoflow_soft_data_error", "string")));
			activity.sendBroadcast(intent);//发送广播
			return;
		}
		String reply = HttpUtil.sendHttpEncodeMsg(postData);

		JSONTokener jsonParser = new JSONTokener(reply);
		JSONObject jsonObject;
		try {
			Message msg;
			jsonObject = new JSONObject(jsonParser);
			String desc;

			int result = jsonObject.getInt("result");

			// A non-zero result stops here with the server's desc, so nothing is saved or
			// broadcast.
			if (result != 0) {
				desc = jsonObject.getString("desc");
				msg = handler.obtainMessage(2, desc);
				handler.sendMessage(msg);
				return;
			}

			desc = activity.getResources().getString(ResourceTool.GetResourceId(activity, "linkwoflow_sms_verification_success", "string"));
			msg = handler.obtainMessage(2, desc);
			handler.sendMessage(msg);

			// 保存imsi和手机号码
			DataTool.setShareData(activity, "LinkWoFlowSDK_playersi",
					PhoneBaseUtil.getSubscriberId(activity));
			// Both values are stored encrypted with commit before the broadcast below, so a
			// receiver that reads these keys sees the new values; the stored subscriber id is also
			// what CancelClickListener checks.
			DataTool.setShareData(activity, "LinkWoFlowSDK_playerid",
					PromotActivity.playerid);

			// 发送检测订购广播
			Intent detectionOrder = new Intent("detection_order");
			activity.sendBroadcast(detectionOrder);
			// Message 1 is sent last, after the data is saved and the broadcast is sent.
			handler.sendEmptyMessage(1);
		} catch (JSONException e) {
			e.printStackTrace();
			String desc = activity.getResources().getString(ResourceTool.GetResourceId(activity, "linkwoflow_send_sms_faild", "string"));
			Message msg = handler.obtainMessage(2, desc);
			handler.sendMessage(msg);
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the phone-number dialog's layout and view ids, and changes only the message text.
		setContentView(ResourceTool.GetResourceId(
				activity, "linkwoflow_enter_phonenumber_dialog", "layout"));
		setTitle(ResourceTool.GetResourceId(
				activity, "linkwoflow_prompt", "string"));

		this.setCancelable(false);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(ResourceTool.GetResourceId(activity,
				"linkwoflow_waiting_title", "string"));

		final TextView messageTextView = (TextView) findViewById(ResourceTool
				.GetResourceId(activity,
						"linkwoflow_dialog_message_textview", "id"));
		messageTextView.setText(activity.getResources().getString(ResourceTool.GetResourceId(activity,
				"linkwoflow_enter_verificationcode_msg", "string")));

		EditText codeEditText = (EditText) this
				.findViewById(ResourceTool.GetResourceId(activity,
						"linkwoflow_dialog_edittext", "id"));

		codeEditText.setKeyListener(new VerificationBackKeyListener(
				this));

		Button determineButton = (Button) this.findViewById(ResourceTool
				.GetResourceId(activity,
						"linkwoflow_dialog_determine_button", "id"));
		determineButton.setOnClickListener(new VerificationCodeClickListener(
				this, codeEditText));
		Button cancelButton = (Button) this.findViewById(ResourceTool
				.GetResourceId(activity,
						"linkwoflow_dialog_cancle_button", "id"));
		cancelButton
				.setOnClickListener(new VerificationCancelClickListener(this));
	}

}
