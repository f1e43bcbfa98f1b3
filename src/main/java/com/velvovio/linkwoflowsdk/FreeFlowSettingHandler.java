/*
 * Performs UI updates for the flow settings screen, which other code requests by message code.
 * Each case works only on fields the activity already holds.
 */
package com.velvovio.linkwoflowsdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 功能描述：流量服务功能页面，更新UI的Handler
 * 
 */
final class FreeFlowSettingHandler extends Handler
{
	private FreeFlowSettingActivity activity;

	FreeFlowSettingHandler(FreeFlowSettingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		// Code 0 closes the wait dialog, 1 shows an exit dialog with errorStr from the message
		// data, 2 copies the stored instruction texts into their views, and 3 disables the order
		// button. Any other code is ignored.
		switch (msg.what)
		{
			// 停止等待框
			case 0:
				activity.waitDialog.dismiss();
				break;
			// 显示错误信息
			case 1:
				Bundle bundle = msg.getData();
				String errorStr = bundle.getString("errorStr");
				// Passes true for isLast, the flag ExitDialogClickListener checks before finishing
				// the activity.
				UiFunctions.exitDialog(activity, errorStr, true);
				break;

			// 显示文字说明
			case 2:
				activity.produceIntroduceText.setText(activity.productInstruction);
				activity.orderIntroduceText.setText(activity.orderInstruction);
				break;
			// 按钮不可单击
			case 3:
				// Both calls are made so the button neither reacts to taps nor looks active.
				activity.orderButton.setClickable(false);
				activity.orderButton.setEnabled(false);
				break;
		}
	}
}
