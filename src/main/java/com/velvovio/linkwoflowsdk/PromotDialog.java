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
		this.context = context;
		this.show();
		setCanceledOnTouchOutside(false);
	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Activity context)
	{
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

	public void setProperty(int x, int y, int w, int h)
	{
		window = this.getWindow();
		LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
		p.x = x;
		p.y = y;
		p.width = w;
		p.height = h;
		p.dimAmount = 0f;
		p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		window.setAttributes(p); // 设置生效
	}
}
