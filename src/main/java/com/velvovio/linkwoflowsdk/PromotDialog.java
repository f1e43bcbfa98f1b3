/*
 * A dialog that shows the prompt layout and can be placed at a chosen offset and size near the
 * bottom center of the screen, without dimming what lies behind it. It shows itself from its
 * constructor, which triggers onCreate. It also offers static helpers that report the display size
 * in pixels.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

public class PromotDialog extends Dialog
{
	private Context context = null;

	private Window window = null;

	public PromotDialog(Context context, int theme)
	{
		super(context, theme);
		// Must be assigned before show(), because show runs onCreate, which resolves ids through
		// this context.
		this.context = context;
		this.show();
		// Applied after the dialog is already showing, so from then on touches outside it do not
		// close it.
		setCanceledOnTouchOutside(false);
	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Activity context)
	{
		// Fills the metrics from the default display. widthPixels is the current width, which
		// changes with orientation.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}

	public static int getSreenHeight(Activity context)
	{
		DisplayMetrics dm = new DisplayMetrics();

		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		return screenHeight;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Layout and view ids are resolved by name at run time, so they come from the host app's
		// resources.
		int layoutId = ResourceTool.GetResourceId(context, "linkwoflow_prompt", "layout");
		this.setContentView(layoutId);

		View contentTextView = findViewById(ResourceTool.GetResourceId(context,
		                "linkwoflow_content_text",
		                "id"));
		View promotCheckImage = findViewById(ResourceTool.GetResourceId(context,
		                "linkwoflow_promot_check_image",
		                "id"));
		View promotCheckProgressbar = findViewById(ResourceTool.GetResourceId(context,
		                "linkwoflow_promot_check_progressbar",
		                "id"));
	}

	public void setProperty(int x, int y, int width, int height)
	{
		window = this.getWindow();
		LayoutParams params = window.getAttributes(); // 获取对话框当前的参数值
		params.x = x;
		params.y = y;
		params.width = width;
		params.height = height;
		// dimAmount 0 leaves the screen behind the dialog undimmed. With BOTTOM gravity, y counts
		// up from the bottom edge.
		params.dimAmount = 0f;
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		window.setAttributes(params); // 设置生效
	}
}
