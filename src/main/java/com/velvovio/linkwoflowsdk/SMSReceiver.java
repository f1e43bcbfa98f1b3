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
			SmsMessage[] msg = null;
			String addr = "";
			String smsBody = "";
			if (null != bundle)
			{
				Object[] smsObj = (Object[]) bundle.get("pdus");
				msg = new SmsMessage[smsObj.length];
				for (int i = 0; i < smsObj.length; i++)
				{
					msg[i] = SmsMessage.createFromPdu((byte[]) smsObj[i]);
				}
				for (SmsMessage curMsg : msg)
				{
					smsBody = curMsg.getMessageBody();
					addr = curMsg.getDisplayOriginatingAddress();
				}
			}
		}
	}
}
