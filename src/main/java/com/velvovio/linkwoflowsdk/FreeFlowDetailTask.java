/*
 * Runnable that calls FreeFlowSettingActivity.getDetail on whatever thread runs it, so the detail
 * request can be handed to a worker Thread.
 */
package com.velvovio.linkwoflowsdk;

/**
 * 功能描述：请求服务器获取详情
 * 
 */
final class FreeFlowDetailTask implements Runnable
{
	private FreeFlowSettingActivity activity;

	FreeFlowDetailTask(FreeFlowSettingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.getDetail();
	}
}
