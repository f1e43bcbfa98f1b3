/*
 * Handles a dialog's cancel button: it broadcasts a "no_remission_flow" intent carrying a
 * description, then dismisses the dialog.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class CancelClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	CancelClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		Intent intent = new Intent("no_remission_flow");
		String savedSubscriberId = DataTool.getShareData(activity, "LinkWoFlowSDK_playersi");
		// getShareData returns "" when no subscriber id is stored or it fails to decrypt, which
		// picks the cancel text; a stored id picks the SIM-change text instead.
		if("".equals(savedSubscriberId)){				
			intent.putExtra("desc",activity.getResources().getString(ResourceTool.GetResourceId(activity, "linkwoflow_cancle_receiver_test", "string")));
		}else{
			intent.putExtra("desc",activity.getResources().getString(ResourceTool.GetResourceId(activity, "linkwoflow_changesim_test", "string")));
		}
		
		activity.sendBroadcast(intent);
		dialog.dismiss();
	}
}
