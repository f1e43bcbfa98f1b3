/*
 * Asks the server on a worker thread for the SDK detail and reports the answer as a broadcast
 * limited to this package. run builds a JSON request from the params map, the subscriber id and
 * the stored player id, then sends it through HttpUtil. The broadcast it sends depends on the
 * reply's result code and the service's serverReady flag. A JSON failure falls back to a
 * no_remission_flow broadcast carrying a localized HTTP error text.
 */
package com.velvovio.linkwoflowsdk;

import android.content.Intent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 功能描述：开启询问线程
 * 
 */
final class DetectionOrderRequestTask implements Runnable
{
	private GameFlowService service;

	/**
	 * Raw map built by DetectionOrderReceiver, with the keys gamecode, keys, connectserverip,
	 * connectipport and IsLast.
	 */
	private Map params;

	public DetectionOrderRequestTask(GameFlowService service, Map params)
	{
		this.service = service;
		this.params = params;
	}

	/**
	 * @see HttpUtil#sendHttpEncodeMsg(JSONObject)
	 */
	@Override
	public final void run()
	{
		// 构造服务器需要的参数
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("gamecode", params.get("gamecode"));
			jsonObj.put("keys", params.get("keys"));
			jsonObj.put("connectserverip", params.get("connectserverip"));
			jsonObj.put("connectipport", params.get("connectipport"));
			jsonObj.put("emsi", PhoneBaseUtil.getSubscriberId(service.context));
			jsonObj.put("mobile", DataTool.getShareData(service.context, "LinkWoFlowSDK_playerid"));
			// province is always sent empty, and serverid selects the getSDKdetailInfoC operation.
			jsonObj.put("province", "");
			jsonObj.put("serverid", "getSDKdetailInfoC");
			// 发送http请求
			String result = HttpUtil.sendHttpEncodeMsg(jsonObj);
			// 解析返回结果
			JSONObject jsonObject = new JSONObject(new JSONTokener(result));
			// An unparseable reply, or a missing or non-numeric result, throws JSONException and
			// lands in the catch below.
			int validate = jsonObject.getInt("result");
			// 发送广播
			Intent intent = null;
			// Result 0 carries a proxy ip and port, which go out in a remission_flow broadcast
			// together with the service's current isLast.
			if (validate == 0)
			{
				String proxyIp = jsonObject.getString("proxyip");
				String proxyPort = jsonObject.getString("proxyport");
				intent = new Intent("remission_flow");
				// setPackage keeps the broadcast inside this app's package.
				intent.setPackage(service.getPackageName());
				intent.putExtra("proxyip", proxyIp);
				intent.putExtra("proxyport", proxyPort);
				intent.putExtra("IsLast", service.isLast);
				System.out.println("IsLast=" + service.isLast);
				service.sendBroadcast(intent);
			}
			else if (!service.serverReady)
			{
				// The first non-zero answer is sent as no_remission_flow_firsttime and sets
				// serverReady, so every later non-zero answer takes the plain no_remission_flow
				// branch.
				String desc = jsonObject.getString("desc");
				intent = new Intent("no_remission_flow_firsttime");
				intent.setPackage(service.getPackageName());
				intent.putExtra("desc", desc);
				// IsLast comes from the map snapshot. String.valueOf followed by parseBoolean is
				// true only when the value prints as "true", so a missing entry ("null") gives
				// false.
				intent.putExtra("IsLast", Boolean.parseBoolean(String.valueOf(params.get("IsLast"))));
				service.sendBroadcast(intent);
				service.serverReady = true;
			}
			else
			{
				String desc = jsonObject.getString("desc");
				intent = new Intent("no_remission_flow");
				intent.setPackage(service.getPackageName());
				intent.putExtra("desc", desc);
				intent.putExtra("IsLast", Boolean.parseBoolean(String.valueOf(params.get("IsLast"))));
				service.sendBroadcast(intent);
			}
		}
		catch (JSONException e)
		{
			// A bad reply still produces a no_remission_flow broadcast so listeners get an answer.
			// This one has no IsLast extra, so receivers reading it get their default.
			e.printStackTrace();
			String desc = service.getResources().getString(ResourceTool.GetResourceId(service,
			                "linkwoflow_http_error",
			                "string"));
			Intent intent = new Intent("no_remission_flow");
			intent.setPackage(service.getPackageName());
			intent.putExtra("desc", desc);
			service.sendBroadcast(intent);
		}
	}
}
