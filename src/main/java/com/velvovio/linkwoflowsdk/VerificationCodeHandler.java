/*
 * Applies verification results on the handler's thread. Code 1 closes the progress dialog and the
 * code dialog, code 2 closes the progress dialog and toasts the String in obj, and other codes are
 * ignored.
 */
package com.velvovio.linkwoflowsdk;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 功能描述：验证验证码，更新UI的Handler
 * 
 */
final class VerificationCodeHandler extends Handler
{
	private EnterVerificationCodeDialog dialog;

	VerificationCodeHandler(EnterVerificationCodeDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * 根据不同结果处理，1关闭对话框，2弹出提示信息
	 * 
	 * @param msg Message
	 */
	@Override
	public final void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		if (msg.what == 1)
		{
			// Guarded by isShowing, so a progress dialog that is already closed is left alone.
			if (dialog.progressDialog.isShowing())
			{
				dialog.progressDialog.dismiss();
			}
			dialog.dismiss();
		}
		else if (msg.what == 2)
		{
			if (dialog.progressDialog.isShowing())
			{
				dialog.progressDialog.dismiss();
			}
			String str = (String) msg.obj;
			Toast.makeText(dialog.activity, str, Toast.LENGTH_SHORT).show();
		}
	}
}
