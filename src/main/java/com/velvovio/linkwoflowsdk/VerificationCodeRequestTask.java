/*
 * Runnable that calls verifyCode on its EnterVerificationCodeDialog, so the check runs on the
 * worker Thread that VerificationCodeClickListener starts.
 */
package com.velvovio.linkwoflowsdk;

/**
 * 功能描述：验证验证码的网络访问线程
 * 
 */
final class VerificationCodeRequestTask implements Runnable
{
	private EnterVerificationCodeDialog dialog;

	VerificationCodeRequestTask(EnterVerificationCodeDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void run()
	{
		dialog.verifyCode();
	}
}
