// Stand-in for the crash-report SDK (com.tencent.feedback.eup), a reporting service that is not
// rebuilt: instead of uploading, it writes an uncaught exception to the device log and hands it on
// to the handler that was there before.
package com.tencent.feedback.eup;

import android.content.Context;
import android.util.Log;

public class CrashReport {

	public static void initCrashReport(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e("CrashReport", "crash in " + thread.getName(), e);
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
