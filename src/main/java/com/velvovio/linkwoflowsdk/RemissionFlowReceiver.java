/*
 * Updates the activity's status view from three broadcast actions. Each action hides the progress
 * bar and shows the check image. remission_flow sets the tick and the success text, while the two
 * failure actions set the error image and the desc extra. A success with IsLast (true when absent)
 * and no_remission_flow both schedule the activity to finish after 3 s and unregister
 * resultReceiver. no_remission_flow_firsttime opens a result dialog instead and leaves the
 * activity open.
 */
package com.velvovio.linkwoflowsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Timer;

final class RemissionFlowReceiver extends BroadcastReceiver {
	PromotActivity activity;

	RemissionFlowReceiver(PromotActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		if ("remission_flow".equals(intent.getAction())) {
			System.out.println("PromotActivity remission_flow");
			// The default is true, so a sender that omits IsLast ends the flow.
			boolean isLast = intent.getBooleanExtra("IsLast", true);
			this.activity.checkProgressBar.setVisibility(View.GONE);
			this.activity.checkImage.setVisibility(View.VISIBLE);
			this.activity.checkImage.setBackgroundResource(ResourceTool
					.GetResourceId(this.activity, "linkwoflow_tick",
							"drawable"));
			this.activity.contentTextView.setText(ResourceTool.GetResourceId(
					this.activity, "linkwoflow_freeflow_success", "string"));
			if (isLast) {
				// Each finishing branch replaces the activity's timer and timerTask fields with
				// new ones.
				this.activity.timer = new Timer();
				this.activity.timerTask = new FlowSuccessFinishTask(this);
				this.activity.timer.schedule(
						this.activity.timerTask, 3000L);
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// so any failure here is caught and only logged.
				try {
					this.activity.unregisterReceiver(
							this.activity.resultReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} else if ("no_remission_flow".equals(intent.getAction())) {
			System.out.println("PromotActivity no_remission_flow");
			String desc = intent.getStringExtra("desc");
			this.activity.checkProgressBar.setVisibility(View.GONE);
			this.activity.checkImage.setVisibility(View.VISIBLE);
			this.activity.checkImage.setBackgroundResource(ResourceTool
					.GetResourceId(this.activity, "linkwoflow_error",
							"drawable"));
			this.activity.contentTextView.setText(desc);
			this.activity.timer = new Timer();
			this.activity.timerTask = new FlowErrorFinishTask(this);
			this.activity.timer.schedule(
					this.activity.timerTask, 3000L);
			try {
				this.activity.unregisterReceiver(this.activity.resultReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("no_remission_flow_firsttime".equals(intent.getAction())) {
			System.out.println("PromotActivity no_remission_flow_firsttime");
			String desc = intent.getStringExtra("desc");
			this.activity.checkProgressBar.setVisibility(View.GONE);
			this.activity.checkImage.setVisibility(View.VISIBLE);
			this.activity.checkImage.setBackgroundResource(ResourceTool
					.GetResourceId(this.activity, "linkwoflow_error",
							"drawable"));
			this.activity.contentTextView.setText(desc);
			// Unlike no_remission_flow, nothing schedules a finish here; the dialog is left to the
			// user.
			this.activity.showResultDialog(desc);
			try {
				this.activity.unregisterReceiver(this.activity.resultReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
