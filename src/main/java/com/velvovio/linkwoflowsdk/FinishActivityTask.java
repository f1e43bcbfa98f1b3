/*
 * Timer task that finishes the activity held by its DismissBroadcastListener; run executes on the
 * Timer's thread, not on the UI thread.
 */
package com.velvovio.linkwoflowsdk;

import java.util.TimerTask;

final class FinishActivityTask extends TimerTask {
	private DismissBroadcastListener owner;

	FinishActivityTask(DismissBroadcastListener owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.activity.finish();
	}
}
