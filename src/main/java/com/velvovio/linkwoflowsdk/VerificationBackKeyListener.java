/*
 * Digit-only key listener for the verification-code dialog; the dialog argument isn't stored.
 */
package com.velvovio.linkwoflowsdk;

import android.text.method.DigitsKeyListener;

/**
 * 输入框的按键监听器：只接受数字；对话框不可取消，返回键不关闭它
 */
final class VerificationBackKeyListener extends DigitsKeyListener
{
	VerificationBackKeyListener(EnterVerificationCodeDialog dialog)
	{
	}
}
