/*
 * Queries a server off the UI thread with a JSON request holding a fixed server id, the softcode
 * and keys extras, and the activity's proxyAddress. It then hides the wait dialog through handler
 * message 0. A result of 0 stores the returned mobile and the SIM subscriber id in shared data and
 * broadcasts detection_order. Any other result retries through message 4. JSON failures show an
 * error and broadcast no_remission_flow.
 */
package com.velvovio.linkwoflowsdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class OrderCheckRunnable implements Runnable {
	private PromotActivity activity;

	OrderCheckRunnable(PromotActivity a) {
		this.activity = a;
	}

	public final void run() {
		String serverid = "gPayCheckRandomC";
		String softcodeStr = this.activity.extras.getString("softcode");
		String keysStr = this.activity.extras.getString("keys");

		JSONObject json = new JSONObject();
		try {
			json.put("serverid", serverid);
			json.put("softcode", softcodeStr);
			json.put("keys", keysStr);
			// proxyAddress goes out as the random field; PromotHandler's message 2 sets it to a
			// fresh UUID before the check starts.
			json.put("random", this.activity.proxyAddress);
		} catch (JSONException e) {
			e.printStackTrace();
			// Building the request failed: message 1 shows an exit dialog with the error text, and
			// no_remission_flow tells the receiver to show it and finish.
			Bundle errorbundle = new Bundle();
			String errorstr = this.activity.getResources().getString(
					ResourceTool.GetResourceId(this.activity,
							"linkwoflow_soft_data_error", "string"));
			errorbundle.putString("errorStr", errorstr);
			Message errorMessage = new Message();
			errorMessage.setData(errorbundle);
			errorMessage.what = 1;
			this.activity.messageHandler.sendMessage(errorMessage);
			String inputmessage = this.activity.getResources().getString(
					ResourceTool.GetResourceId(this.activity,
							"linkwoflow_soft_data_error", "string"));
			Intent it_no_remission_flow = new Intent("no_remission_flow");
			it_no_remission_flow.putExtra("desc", inputmessage);
			this.activity.sendBroadcast(it_no_remission_flow);

			return;
		}
		String sendHttpEncodeMsg = HttpUtil.sendHttpEncodeMsg(json);
		JSONTokener jsonParser = new JSONTokener(sendHttpEncodeMsg);
		// The wait dialog is hidden before parsing, so it closes whatever the response holds.
		this.activity.messageHandler.sendEmptyMessage(0);
		try {
			JSONObject returnjson = new JSONObject(jsonParser);

			if (0 == returnjson.getInt("result")) {
				this.activity.cachedPlayerId = returnjson.getString("mobile");
				DataTool.setShareData(this.activity,
						"LinkWoFlowSDK_playerid",
						this.activity.cachedPlayerId);
				DataTool.setShareData(this.activity,
						"LinkWoFlowSDK_playersi",
						PhoneBaseUtil.getSubscriberId(this.activity));

				Intent service = new Intent("detection_order");
				this.activity.sendBroadcast(service);
			} else {
				// Counts failed checks: starting from 0, failures 1 to 3 retry after 3 s via
				// message 4, and the 4th failure posts message 7 to ask for the phone number.
				PromotActivity owner = this.activity;
				owner.pendingState = (owner.pendingState + 1);
				if (this.activity.pendingState < 4)
					this.activity.messageHandler.sendEmptyMessageDelayed(4,
							3000L);
				else
					this.activity.messageHandler.sendEmptyMessage(7);
			}
		} catch (JSONException e) {
			// An unparseable reply, or one missing the result or mobile field, ends the flow with
			// the HTTP error text.
			e.printStackTrace();
			String inputmessage = this.activity.getResources().getString(
					ResourceTool.GetResourceId(this.activity,
							"linkwoflow_http_error", "string"));
			Intent it_no_remission_flow = new Intent("no_remission_flow");
			it_no_remission_flow.putExtra("desc", inputmessage);
			this.activity.sendBroadcast(it_no_remission_flow);
		}
	}
}
