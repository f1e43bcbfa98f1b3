/*
 * Timer task that finishes the handler's activity; it is scheduled when the SIM operator check
 * fails.
 */
package com.velvovio.linkwoflowsdk;

import java.util.TimerTask;

final class HandlerFinishTask extends TimerTask {
	private PromotHandler handler;

	HandlerFinishTask(PromotHandler handler) {
		this.handler = handler;
	}

	public final void run() {
		this.handler.activity.finish();
	}
}
