package com.brinomex.zike;

import android.content.Context;

/** The app's accent colour and name. */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** The theme's colorPrimary. */
	public static int getAccentColor(Context context)
	{
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The application label. */
	public static String getAppName(Context context, int accentColor)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
