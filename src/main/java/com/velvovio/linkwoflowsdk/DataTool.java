/*
 * Keeps string values in the private "data" SharedPreferences file, encrypted with AES under
 * PASSKEY, and makes random ids of 32 hex digits.
 */
package com.velvovio.linkwoflowsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DataTool {
	protected static final String PASSKEY = "YOUR_AES_KEY_16B";

	// 获取共享变量
	protected static String getShareData(Context context, String key) {
		SharedPreferences setting = context.getSharedPreferences("data", 0);
		String encrypted = setting.getString(key, "");
		String value = "";
		// A missing key, or a value that fails to decrypt, gives the caller an empty string.
		if (encrypted != "") {
			try {
				value = AES.decrypt(PASSKEY, encrypted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	// 设置共享变量
	protected static void setShareData(Context context, String key,
			String value) {
		String encrypted = "";
		// A null value, or a failure to encrypt, stores an empty string, which getShareData reads
		// back as empty.
		if (value != null && value != "") {
			try {
				encrypted = AES.encrypt(PASSKEY, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("data", 0).edit();
		editor.putString(key, encrypted);
		// commit writes synchronously, so a read made right after returns the new value.
		editor.commit();
	}

	// 获得uuid
	protected static String getUUID() {
		String uuid = UUID.randomUUID().toString();
		// Drops the hyphens at indexes 8, 13, 18 and 23 of the 36-character UUID text, leaving 32
		// hex digits.
		return uuid.substring(0, 8) + uuid.substring(9, 13)
				+ uuid.substring(14, 18) + uuid.substring(19, 23)
				+ uuid.substring(24);
	}
}
