package com.velvovio.linkwoflowsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FreeFlowSettingActivity$SMSReceiver extends BroadcastReceiver {
	private FreeFlowSettingActivity activity;

	public FreeFlowSettingActivity$SMSReceiver(
			FreeFlowSettingActivity activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int resultCode = this.getResultCode();
		if (action.equals("lab.sodino.sms.send")) {
			activity.waitDialog.dismiss();
			if (resultCode == -1) {
				UiFunctions.exitDialog(this.activity, activity
						.getResources()
						.getString(
								ResourceTool.GetResourceId(activity,
										"linkwoflow_wait_order_sms", "string")),
						false);
			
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

			if (activity.smsReceiver != null) {
				activity.unregisterReceiver(activity.smsReceiver);
				activity.smsReceiver = null;
			}
		}
	}
}
