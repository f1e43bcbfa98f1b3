/*
 * Confirm button of the verification-code dialog. It stores the trimmed input as the dialog's code
 * and rejects anything that is not exactly 6 characters with a toast. Otherwise it shows the
 * progress dialog and starts VerificationCodeRequestTask on a new thread.
 */
package com.velvovio.linkwoflowsdk;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 功能描述：输入验证码的确定按钮监听器
 * 
 */
final class VerificationCodeClickListener implements View.OnClickListener
{
	private EnterVerificationCodeDialog dialog;

	private final EditText inputText;

	VerificationCodeClickListener(EnterVerificationCodeDialog dialog, EditText inputText)
	{
		this.dialog = dialog;
		this.inputText = inputText;
	}

	@Override
	public final void onClick(View v)
	{
		// Stored before the check, so a rejected entry still replaces code. For example, "12345 "
		// trims to 5 characters and is rejected.
		dialog.code = inputText.getText().toString().trim();
		if (dialog.code.length() != 6)
		{
			Toast.makeText(dialog.activity,
			                ResourceTool.GetResourceId(dialog.activity,
			                                "linkwoflow_enter_right_verificationcode",
			                                "string"),
			                Toast.LENGTH_SHORT).show();
		}
		else
		{
			dialog.progressDialog.show();
			Thread requestTask = new Thread(new VerificationCodeRequestTask(dialog));
			requestTask.start();
		}
	}
}
