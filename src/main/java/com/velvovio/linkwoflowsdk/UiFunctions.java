/*
 * Static helpers that build and show the SDK's dialogs. They cover an exit dialog with a key
 * listener attached, a non-cancelable confirm dialog whose buttons hand off to
 * MessageClickListener or CancelClickListener, and a spinner wait dialog configured on an instance
 * the caller owns.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * 该类主要用来处理UI界面问题
 * 
 */
public class UiFunctions
{

	/**
	 * 方法描述：退出服务时弹出的对话框
	 * 
	 * @param message 退出服务时的提示信息
	 */
	public static void exitDialog(Activity activity, String message, boolean isLast)
	{
		// isLast is passed to Exitdialog; ExitDialogClickListener finishes the activity on confirm
		// when the dialog's isLast is set.
		Exitdialog dialog = new Exitdialog(activity, message, isLast);
		BackKeyListener backKeyListener = new BackKeyListener();
		dialog.setOnKeyListener(backKeyListener);
		dialog.show();
	}

	/**
	 * 方法描述：确认对话框内容设定，增加监听器
	 * 
	 * @param activity 调用界面
	 * @param tips 显示的提示信息
	 * @param dialog 对话框
	 * @param messageHandler Handler
	 * @param msgType 信息类型
	 */
	protected static void startConfirmDialog(Activity activity,
	                String tips,
	                AlertDialog dialog,
	                Handler messageHandler,
	                int msgType)
	{
		// The positive button forwards msgType to messageHandler through MessageClickListener, and
		// the negative button goes to CancelClickListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(tips);
		builder.setPositiveButton(ResourceTool.GetResourceId(activity,
		                "linkwoflow_confirm_char",
		                "string"),
		                new MessageClickListener(messageHandler, msgType));
		builder.setNegativeButton(ResourceTool.GetResourceId(activity,
		                "linkwoflow_cancel_char",
		                "string"),
		                new CancelClickListener(activity));
		// Assigning to dialog replaces only the local parameter. The caller's reference stays as
		// it was and does not point at this dialog.
		dialog = builder.create();
		// Neither outside touches nor the back key close it, so the user must pick one of the two
		// buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void startWaitDialog(String message, ProgressDialog waitDialog, Context context)
	{
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setTitle(context.getResources().getString(ResourceTool.GetResourceId(context,
		                "linkwoflow_waiting_title",
		                "string")));// 设置标题
		waitDialog.setMessage(message);
		waitDialog.setIndeterminate(false);// 设置进度条是否不明确
		// Not cancelable, so the caller must dismiss waitDialog itself when the work ends.
		waitDialog.setCancelable(false);
		waitDialog.show();
	}
}
