/*
 * A background service that acts only when the stored switch is "on" or unset and Wi-Fi is not
 * connected, and only for a start intent with a non-empty gamecode. The first such start registers
 * orderReceiver for "detection_order" and opens PromotActivity with softcode and keys. Later such
 * starts run DetectionOrderRequestTask on a new thread with the intent's parameters, and only if a
 * player id is stored, the subscriber id matches the stored one, and the switch is exactly "on".
 * gamecode and keys are static, so FreeFlowSettingActivity.getDetail reads the values from the
 * latest accepted start.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GameFlowService extends Service{
	/**
	 * Shared-data keys read and written through DataTool by this service and the settings screen.
	 */
	protected final static String FLOW_PLAYERID = "LinkWoFlowSDK_playerid";
	protected final static String FLOW_ON_OFF_STATUS = "LinkWoFlowSDK_onOffStatus";
	protected final static String FLOW_PLAYERSI = "LinkWoFlowSDK_playersi";
	protected static String gamecode;
	protected static String keys;
	String connectServerIp;
	String connectIpPort;
	boolean isLast;
	
	Context context=this;
	
	private String onOffStatus;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	
	/**
	 * Becomes true after the first accepted start; it keeps orderReceiver registered only once per
	 * service instance and picks prompt versus request.
	 */
	private boolean started = false;
	boolean serverReady = false;
	@Override
	public void onCreate() {
		super.onCreate();
		started = false;
		serverReady = false;
		onOffStatus = DataTool.getShareData(this, FLOW_ON_OFF_STATUS);
		if(onOffStatus.equals("")) {
			onOffStatus = "on";
			DataTool.setShareData(this, FLOW_ON_OFF_STATUS, onOffStatus);
		}
		
	}
	
	private BroadcastReceiver orderReceiver = new DetectionOrderReceiver(this);
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The receiver is registered only after an accepted start, so unregistering can throw
			// for a service that never had one; the exception is logged.
			unregisterReceiver(orderReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("GameFlowService", "onStartCommand");
		onOffStatus = DataTool.getShareData(this, FLOW_ON_OFF_STATUS);
		if(("".equals(onOffStatus))||("on".equals(onOffStatus))){
			Log.e("GameFlowService", "开关打开");
			if(!PhoneBaseUtil.isWifiConnected(context)){
				Log.e("GameFlowService", "3G网络");
				gamecode = intent.getStringExtra("gamecode");
				if(gamecode != null&&!"".equals(gamecode)){
					Log.e("GameFlowService", "gamecode不为空");
					IntentFilter filter = new IntentFilter();
					filter.addAction("detection_order");
					if(!started) registerReceiver(orderReceiver, filter);
					
					keys = intent.getStringExtra("keys");
					connectServerIp = intent.getStringExtra("connectserverip");
					connectIpPort = intent.getStringExtra("connectipport");
					// IsLast defaults to true when the extra is absent.
					isLast = intent.getBooleanExtra("IsLast", true);
					
					if(started)
					{
						Log.e("GameFlowService", "开始线程");
						
						// The outer check accepts an empty switch value, but this one needs
						// exactly "on"; the subscriber id must also equal the one saved under
						// FLOW_PLAYERSI.
						if(!"".equals(DataTool.getShareData(this, FLOW_PLAYERID))&&PhoneBaseUtil.getSubscriberId(this).equals(DataTool.getShareData(this,FLOW_PLAYERSI))
								&&"on".equals(DataTool.getShareData(this, FLOW_ON_OFF_STATUS))){
							Map<String,Object> param = new HashMap<String,Object>();
							param.put("gamecode", gamecode);
							param.put("keys", keys);
							param.put("connectserverip", connectServerIp);
							param.put("connectipport", connectIpPort);
							param.put("IsLast", isLast);
							Thread thread = new Thread(new DetectionOrderRequestTask(this, param));
							thread.start();
						}
						
					}else {
						Log.e("GameFlowService", "显示Activity");
						Intent promptIntent = new Intent(context, PromotActivity.class);
						promptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putString("softcode", gamecode);
						bundle.putString("keys", keys);
						promptIntent.putExtras(bundle);
						startActivity(promptIntent);

					}
					// Set only inside the gamecode branch, so starts on Wi-Fi, with the switch
					// off, or without a gamecode leave the service unstarted.
					started = true;
				}
				
			}
		}
		return START_NOT_STICKY;
	}
	
	
	
}
