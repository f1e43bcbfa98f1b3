/*
 * Applies phone-number request results on the handler's thread. Code 1 closes the progress dialog
 * and the input dialog, code 2 closes only the progress dialog and toasts the String in obj, and
 * any other code does nothing.
 */
package com.velvovio.linkwoflowsdk;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 功能描述：输入手机号码，更新UI的Handler
 * 
 */
final class EnterPhoneNumberHandler extends Handler
{
	private EnterPhoneNumberDialog dialog;

	EnterPhoneNumberHandler(EnterPhoneNumberDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		if (msg.what == 1)
		{
			dialog.progressDialog.dismiss();
			dialog.dismiss();
		}
		else if (msg.what == 2)
		{
			dialog.progressDialog.dismiss();
			String str = (String) msg.obj;
			Toast.makeText(dialog.activity, str, Toast.LENGTH_SHORT).show();
		}
	}
}
