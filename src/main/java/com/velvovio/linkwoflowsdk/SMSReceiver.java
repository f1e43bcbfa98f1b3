/*
 * Reacts to incoming SMS broadcasts by rebuilding each message from the PDUs in the intent extras
 * and reading its body and sender.
 */
package com.velvovio.linkwoflowsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * 接收短信广播
 * 
 */
public class SMSReceiver extends BroadcastReceiver
{
	/**
	 * 当收到短信后解析短信内容
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 *      android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();
			SmsMessage[] messages = null;
			String addr = "";
			String smsBody = "";
			if (null != bundle)
			{
				// pdus holds one byte array per message part, so a long message arrives as several
				// entries.
				Object[] pdus = (Object[]) bundle.get("pdus");
				messages = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++)
				{
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				for (SmsMessage curMsg : messages)
				{
					// Each pass overwrites smsBody and addr, so after the loop they hold the last
					// part's body and sender.
					smsBody = curMsg.getMessageBody();
					addr = curMsg.getDisplayOriginatingAddress();
				}
			}
		}
	}
}
