/*
 * When the dialog is dismissed, broadcasts "no_remission_flow" with the given description and
 * IsLast set to false, then finishes the PromotActivity three seconds later.
 */
package com.velvovio.linkwoflowsdk;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Timer;

final class DismissBroadcastListener implements DialogInterface.OnDismissListener {
	/**
	 * Package-visible because FinishActivityTask reads it to finish the activity.
	 */
	PromotActivity activity;
	private final String desc;

	DismissBroadcastListener(PromotActivity activity, String desc) {
		this.activity = activity;
		this.desc = desc;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {

		Intent intent = new Intent("no_remission_flow");
		intent.putExtra("desc", desc);
		intent.putExtra("IsLast", false);
		activity.sendBroadcast(intent);

		// The new timer and task replace any that were stored on the activity; the task runs on
		// the timer thread after 3000 ms.
		activity.timer = new Timer();// 3秒后关闭该页面
		activity.timerTask = new FinishActivityTask(this);
		activity.timer.schedule(activity.timerTask, 3000);
	}
}
