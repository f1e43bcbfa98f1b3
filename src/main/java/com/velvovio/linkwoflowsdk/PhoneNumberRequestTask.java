/*
 * Runnable that calls EnterPhoneNumberDialog.requestVerificationCode for its dialog, so the
 * request can run on the worker Thread that PhoneNumberClickListener starts.
 */
package com.velvovio.linkwoflowsdk;

/**
 * 功能描述：获取验证码的网络访问线程
 * 
 */
final class PhoneNumberRequestTask implements Runnable
{
	private EnterPhoneNumberDialog dialog;

	PhoneNumberRequestTask(EnterPhoneNumberDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void run()
	{
		EnterPhoneNumberDialog.requestVerificationCode(dialog);
	}
}
