/*
 * On a dialog button click, calls onDestroy on the QQXL activity held as the view's context,
 * unless CGame.isExitBlocked returns true.
 */
package com.tencent.qqxlzhangqu;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final GameView gameView;

	ExitDialogListener(GameView gameView) {
		this.gameView = gameView;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (!CGame.isExitBlocked()) {
			((QQXL) this.gameView.context).onDestroy();
		}
	}
}
