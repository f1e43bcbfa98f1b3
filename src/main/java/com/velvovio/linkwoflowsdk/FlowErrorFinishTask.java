/*
 * Timer task that finishes the receiver's activity; it is scheduled 3 seconds after a
 * no_remission_flow broadcast.
 */
package com.velvovio.linkwoflowsdk;

import java.util.TimerTask;

final class FlowErrorFinishTask extends TimerTask {
	private RemissionFlowReceiver receiver;

	FlowErrorFinishTask(RemissionFlowReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
		this.receiver.activity.finish();
	}
}
