/*
 * Turns a "detection_order" broadcast into a background server query. onReceive copies the game
 * code, keys, connect address, port and last-call flag from GameFlowService into a map, and hands
 * that map to DetectionOrderRequestTask on a new thread.
 */
package com.velvovio.linkwoflowsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：接收到启动异步线程向服务器询问的广播时，启动该线程
 * 
 */
final class DetectionOrderReceiver extends BroadcastReceiver
{
	private GameFlowService service;

	DetectionOrderReceiver(GameFlowService service)
	{
		this.service = service;
	}

	/**
	 * @param context context
	 * @param intent 传送过来的参数，为"detection_order"时，正常执行代码，否则什么都不做
	 */
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Any other action is ignored, and nothing is read from the service.
		if ("detection_order".equals(intent.getAction()))
		{
			System.out.println("detection_order");
			// The map holds the values as they are when the broadcast arrives, not when the thread
			// runs.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("gamecode", GameFlowService.gamecode);
			params.put("keys", GameFlowService.keys);
			params.put("connectserverip", service.connectServerIp);
			params.put("connectipport", service.connectIpPort);
			params.put("IsLast", service.isLast);
			Thread task = new Thread(new DetectionOrderRequestTask(service, params));
			task.start();
		}
	}
}
