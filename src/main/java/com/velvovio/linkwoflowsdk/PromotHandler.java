/*
 * Runs the activity's steps on its handler thread, chosen by msg.what. Message 5 checks the SIM
 * operator and either ends the flow or opens a confirm dialog that is given the handler and
 * message 2. Message 2 sends an SMS carrying a new UUID kept in proxyAddress, and four seconds
 * later message 4 starts promotRunnable on a new thread. Messages 0, 1 and 3 hide the wait dialog,
 * show an exit dialog with the errorStr extra, or show a toast; 6 and 7 open the code and phone
 * number dialogs.
 */
package com.velvovio.linkwoflowsdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Timer;

final class PromotHandler extends Handler {
	PromotActivity activity;

	PromotHandler(PromotActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			this.activity.waitDialog.dismiss();
			break;
		case 1:
			Bundle bundle = msg.getData();
			String errorStr = bundle.getString("errorStr");
			UiFunctions.exitDialog(this.activity, errorStr, false);

			break;
		case 2:
			// The UUID is stored before sending, so the later check can send the same value as its
			// random field.
			this.activity.proxyAddress = DataTool.getUUID();
			this.activity.sendSMS(this.activity.proxyAddress);
			this.activity.messageHandler.sendEmptyMessageDelayed(4, 4000L);
			break;
		case 3:
			Toast.makeText(this.activity, ResourceTool.GetResourceId(
					this.activity, "linkwoflow_send_sms_text_char", "string"),
					8).show();
			break;
		case 4:
			new Thread(this.activity.promotRunnable).start();
			break;
		case 5:
			TelephonyManager tm = (TelephonyManager) this.activity
					.getSystemService("phone");
			String operator = tm.getSimOperator();

			// A null operator skips the check and goes straight to the confirm dialog; an operator
			// other than 46001 ends the flow.
			if (operator != null) {
				if (!"46001".equals(operator)) {
					String inputmessage = this.activity.getResources()
							.getString(
									ResourceTool.GetResourceId(this.activity,
											"linkwoflow_wrong_payment_number",
											"string"));
					Intent it_no_remission_flow = new Intent("no_remission_flow");
					it_no_remission_flow.putExtra("desc", inputmessage);
					this.activity.sendBroadcast(it_no_remission_flow);
					// The activity finishes 3 s later, which leaves time for the error text to be
					// shown.
					this.activity.timer = new Timer();
					this.activity.timerTask = new HandlerFinishTask(this);
					this.activity.timer.schedule(
							this.activity.timerTask, 3000L);
					break;
				}
				UiFunctions.startConfirmDialog(this.activity, this.activity
						.getResources().getString(
								ResourceTool.GetResourceId(this.activity,
										"linkwoflow_send_sms_text_char",
										"string")),
						this.activity.getInputPhoneNumberName(),
						this.activity.messageHandler, 2);
			} else {
				UiFunctions.startConfirmDialog(this.activity, this.activity
						.getResources().getString(
								ResourceTool.GetResourceId(this.activity,
										"linkwoflow_send_sms_text_char",
										"string")),
						this.activity.getInputPhoneNumberName(),
						this.activity.messageHandler, 2);
			}
			break;
		case 6:
			EnterVerificationCodeDialog codeDialog = new EnterVerificationCodeDialog(
					this.activity, this);
			// Dialogs are skipped once the activity is finishing, since it can no longer host a
			// window.
			if (!this.activity.isFinishing()) {
				codeDialog.show();
			}
			break;
		case 7:
			EnterPhoneNumberDialog phoneDialog = new EnterPhoneNumberDialog(
					this.activity, this);
			if (!this.activity.isFinishing()) {
				phoneDialog.show();
			}
			break;
		}
	}
}
