/*
 * Toggles the flow switch between on and off. It keeps the activity's onOffStatus field, the saved
 * LinkWoFlowSDK_onOffStatus value and the switch image in step.
 */
package com.velvovio.linkwoflowsdk;

import android.view.View;

/**
 * 功能描述：开关按钮的监听器
 * 
 */
final class SwitchToggleClickListener implements View.OnClickListener
{
	private FreeFlowSettingActivity activity;

	SwitchToggleClickListener(FreeFlowSettingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		// Any value other than "on", including an unexpected one, is treated as off, so a click
		// turns the switch on.
		if (activity.onOffStatus.equals("on"))
		{
			activity.onOffStatus = "off";
			activity.switchImage.setBackgroundDrawable(activity.getResources().getDrawable(ResourceTool.GetResourceId(activity,
			                "linkwoflow_setting_switch_off",
			                "drawable")));
			// Saved so the choice is still there the next time it is read from shared data.
			DataTool.setShareData(activity, "LinkWoFlowSDK_onOffStatus", "off");
		}
		else
		{
			activity.onOffStatus = "on";
			DataTool.setShareData(activity, "LinkWoFlowSDK_onOffStatus", "on");
			activity.switchImage.setBackgroundDrawable(activity.getResources().getDrawable(ResourceTool.GetResourceId(activity,
			                "linkwoflow_setting_switch_on",
			                "drawable")));
		}
	}
}
