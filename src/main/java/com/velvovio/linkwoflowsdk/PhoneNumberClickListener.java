/*
 * Confirm button of the phone-number dialog. It stores the trimmed input in the dialog and rejects
 * anything that is not exactly 11 characters with a toast. Otherwise it shows the progress dialog
 * and starts PhoneNumberRequestTask on a new thread.
 */
package com.velvovio.linkwoflowsdk;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 功能描述：输入手机号码的确定按钮监听器
 * 
 */
final class PhoneNumberClickListener implements View.OnClickListener
{
	private EnterPhoneNumberDialog dialog;

	private final EditText inputText;

	PhoneNumberClickListener(EnterPhoneNumberDialog dialog, EditText inputText)
	{
		this.dialog = dialog;
		this.inputText = inputText;
	}

	@Override
	public final void onClick(View v)
	{
		// Stored before the length check, so a rejected entry still replaces the dialog's
		// phoneNumber. For example, a 10-character entry is kept there but shows the toast.
		dialog.phoneNumber = inputText.getText().toString().trim();
		if (dialog.phoneNumber.length() != 11)
		{
			Toast.makeText(dialog.activity,
			                ResourceTool.GetResourceId(dialog.activity,
			                                "linkwoflow_enter_right_phonenumber",
			                                "string"),
			                Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The progress dialog stays up until something dismisses it, as
			// EnterPhoneNumberHandler does for codes 1 and 2.
			dialog.progressDialog.show();
			Thread requestTask = new Thread(new PhoneNumberRequestTask(dialog));
			requestTask.start();
		}
	}
}
