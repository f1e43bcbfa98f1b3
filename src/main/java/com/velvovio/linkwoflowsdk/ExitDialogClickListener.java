/*
 * Confirm button of the exit dialog: it always dismisses the dialog, and it also finishes the host
 * activity when the dialog's isLast flag is set.
 */
package com.velvovio.linkwoflowsdk;

import android.view.View;

/**
 * 功能描述：退出时确定按钮的监听器
 * 
 */
final class ExitDialogClickListener implements View.OnClickListener
{
	private Exitdialog exitDialog;

	ExitDialogClickListener(Exitdialog exitDialog)
	{
		this.exitDialog = exitDialog;
	}

	@Override
	public final void onClick(View v)
	{
		exitDialog.dismiss();
		if (exitDialog.isLast)
		{
			exitDialog.activity.finish();
		}
	}
}
