/*
 * Reads two facts from Android system services: whether the active network is a connected Wi-Fi
 * link, and the SIM's subscriber ID, always returned as a non-null string.
 */
package com.velvovio.linkwoflowsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 手机网络和SIM卡信息
 */
final class PhoneBaseUtil
{
	/**
	 * 当前网络是否为WiFi
	 */
	static boolean isWifiConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which counts as not on Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * SIM卡的IMSI，读不到时为""（调用方直接比较结果，不能为null）
	 */
	static String getSubscriberId(Context context)
	{
		String si = null;
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			si = tm.getSubscriberId();
		}
		catch (SecurityException e)
		{
			// A SecurityException, such as one thrown without the phone-state permission, is only
			// logged; si stays null and is returned as "".
			e.printStackTrace();
		}
		return si == null ? "" : si;
	}
}
