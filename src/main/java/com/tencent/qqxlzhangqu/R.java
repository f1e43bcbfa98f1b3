package com.tencent.qqxlzhangqu;

public final class R
{
	public static final class attr
	{
	}

	public static final class color
	{
	}

	public static final class drawable
	{
		public static final int appicon = 2130837504;
	}

	public static final class id
	{
		public static final int gameview = 2131165222;
		public static final int mainview = 2131165221;
	}

	public static final class layout
	{
		public static final int exit_dialog = 2130903041;
		public static final int mainview = 2130903049;
	}

	public static final class string
	{
		public static final int cancel = 2131034152;
		public static final int confirm = 2131034151;
		public static final int exit_title = 2131034153;
	}

	public static final class style
	{
	}
}
