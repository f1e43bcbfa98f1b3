/*
 * Dialog button handler that posts a fixed what code to a Handler and then dismisses the dialog,
 * so one class can serve several buttons with different codes.
 */
package com.velvovio.linkwoflowsdk;

import android.content.DialogInterface;
import android.os.Handler;

final class MessageClickListener implements DialogInterface.OnClickListener {
	private final Handler handler;
	private final int what;

	MessageClickListener(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		handler.sendEmptyMessage(this.what);
		dialog.dismiss();
	}
}
