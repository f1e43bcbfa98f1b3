/*
 * Cancel button of the phone-number dialog. It reports the cancellation as a no_remission_flow
 * broadcast limited to this package, whose desc is a localized cancel message, and then dismisses
 * the dialog.
 */
package com.velvovio.linkwoflowsdk;

import android.content.Intent;
import android.view.View;

/**
 * 功能描述：输入手机号码的取消按钮监听器
 * 
 */
final class PhoneCancelClickListener implements View.OnClickListener
{
	private EnterPhoneNumberDialog dialog;

	PhoneCancelClickListener(EnterPhoneNumberDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		Intent intent = new Intent("no_remission_flow");
		intent.setPackage(dialog.activity.getPackageName());
		intent.putExtra("desc", dialog.activity.getResources().getString(ResourceTool.GetResourceId(dialog.activity,
		                "linkwoflow_cancle_receiver_test",
		                "string")));
		// The broadcast carries no IsLast extra, so receivers reading it get their default.
		dialog.activity.sendBroadcast(intent);
		dialog.dismiss();
	}
}
