/*
 * Timer task that finishes the receiver's activity; it is scheduled 3 seconds after the last
 * success broadcast.
 */
package com.velvovio.linkwoflowsdk;

import java.util.TimerTask;

final class FlowSuccessFinishTask extends TimerTask {
	private RemissionFlowReceiver receiver;

	FlowSuccessFinishTask(RemissionFlowReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
		this.receiver.activity.finish();
	}
}
