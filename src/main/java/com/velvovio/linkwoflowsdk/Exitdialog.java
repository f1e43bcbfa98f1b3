/*
 * Non-cancelable message dialog set to half the screen width and centered, showing the given text;
 * clicks on the confirm view go to ExitDialogClickListener.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Exitdialog extends Dialog {

	Activity activity;
	private String message;
	private TextView messageView;
	boolean isLast;
	private Window window = null;

	private TextView confirmView;

	public Exitdialog(Activity activity, String message, boolean isLast) {
		super(activity);
		this.activity = activity;
		this.message = message;
		this.isLast = isLast;

		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		// Window attributes are set in the constructor, before onCreate. For example, a screen
		// 1080 pixels wide gives a dialog 540 pixels wide, with its height fitted to the content.
		setProperty(0, 0, getScreenWidth(activity) / 2, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Reads the metrics of the default display, so the width is in pixels.
	 */
	public static int getScreenWidth(final Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.widthPixels;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceTool.GetResourceId(activity, "linkwoflow_dialog", "layout"));
		setTitle(ResourceTool.GetResourceId(activity, "linkwoflow_prompt", "string"));

		messageView = (TextView) findViewById(ResourceTool.GetResourceId(activity, "linkwoflow_exit_dialog_message_text", "id"));
		messageView.setText(message);
		confirmView = (TextView) findViewById(ResourceTool.GetResourceId(activity, "linkwoflow_exit_dialog_confirm_text", "id"));
		confirmView.setOnClickListener(new ExitDialogClickListener(this));
	}

	public void setProperty(int x, int y, int width, int height) {
		window = getWindow(); 
        WindowManager.LayoutParams wlp = window.getAttributes();

        // With CENTER gravity, x and y are offsets from the center, so the 0, 0 passed in keeps
        // the dialog centered.
        wlp.x = x;   
        wlp.y = y;  
        wlp.width = width;
        wlp.height = height;
        // A dim amount of zero leaves the activity behind at full brightness.
        wlp.dimAmount = 0.0f;
        wlp.gravity = Gravity.CENTER;

        window.setAttributes(wlp);
	}
}
