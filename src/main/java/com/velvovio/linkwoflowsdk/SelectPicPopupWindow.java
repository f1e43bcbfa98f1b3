/*
 * A popup that inflates the prompt layout and shows itself from its constructor over the given
 * activity's window. It is half the screen wide, bottom-centered and lifted a tenth of the screen
 * height; for example, a 1920-pixel-high screen gives a y offset of 192. It also offers static
 * helpers for the display size in pixels.
 */
package com.velvovio.linkwoflowsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * 提示弹出窗口
 */
public class SelectPicPopupWindow extends PopupWindow {

	private View contentView;	
	
	public SelectPicPopupWindow(Activity context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the popup's own width and height settings size it.
		contentView = inflater.inflate(ResourceTool.GetResourceId(context,"linkwoflow_prompt","layout"), null);
		
		View contentTextView = contentView.findViewById(ResourceTool.GetResourceId(context,"linkwoflow_content_text","id"));
		View promotCheckImage = contentView.findViewById(ResourceTool.GetResourceId(context,"linkwoflow_promot_check_image","id"));
		View promotCheckProgressbar = contentView.findViewById(ResourceTool.GetResourceId(context,"linkwoflow_promot_check_progressbar","id"));
		
		setContentView(contentView);
		// 设置宽度 
		this.setWidth(getScreenWidth(context)/2);
		// 设置高度
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置可获得焦点
		this.setFocusable(true);
		
		// 设置显示在 layout 的位置 
		this.showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, getSreenHeight(context)/10);
		
		// 0x80000000 is an ARGB color: black at half alpha, giving a translucent dark background.
		ColorDrawable dw = new ColorDrawable(0x80000000);
		
		this.setBackgroundDrawable(dw);
	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Activity context){
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int screenWidth = dm.widthPixels;
	    return screenWidth;
	}
	
	public static int getSreenHeight(Activity context){
		DisplayMetrics dm = new DisplayMetrics();
		
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int screenHeight = dm.heightPixels;
	    return screenHeight;
	}
}
