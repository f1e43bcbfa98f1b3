/*
 * Consumes the Back key for a dialog: returning true for KEYCODE_BACK marks the event as handled,
 * so Back does not close the dialog, while other keys go on as normal.
 */
package com.velvovio.linkwoflowsdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
	BackKeyListener() {
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}
}
