package com.velvovio.linkwoflowsdk;

import android.content.Context;
import android.content.res.Resources;

public class ResourceTool
{
	/**
	 * 根据资源名称获得资源id
	 * 
	 * @param context 应用上下文
	 * @param name 资源名称
	 * @param defType 资源类型
	 * @return 资源id
	 */
	public static int GetResourceId(Context context, String name, String defType)
	{
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		return resources.getIdentifier(name, defType, packageName);
	}
}
