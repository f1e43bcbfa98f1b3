/*
 * Order button handler that picks the ordering path from the activity's orderMethod. "0" sends the
 * preset SMS text to the preset number, "1" opens orderUrl as a page, and any other value does
 * nothing.
 */
package com.velvovio.linkwoflowsdk;

import android.view.View;

/**
 * 功能描述：订购按钮监听器
 * 
 */
final class FreeFlowOrderClickListener implements View.OnClickListener
{
	private FreeFlowSettingActivity activity;

	FreeFlowOrderClickListener(FreeFlowSettingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		// 判断短信还是网页
		if (activity.orderMethod.equals("0"))
		{
			activity.sendSMS(activity.smsNumber, activity.smsText);
		}
		else if (activity.orderMethod.equals("1"))
		{
			FreeFlowSettingActivity.openOrderPage(activity, activity.orderUrl);
		}
	}
}
