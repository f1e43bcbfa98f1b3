/*
 * Dialog button listener that only dismisses the dialog; it does not keep the activity argument.
 */
package com.velvovio.linkwoflowsdk;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	DismissClickListener(PromotActivity activity) {
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
