package com.brinomex.zike;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour the theme gives the attribute, 0 when unset. */
	public static int resolveColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The style resource the theme attribute references, 0 when unset. */
	public static int resolveThemeAttr(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/** The primary text colour of the style. */
	public static int obtainTheme(Context context, int styleResId)
	{
		return resolveColor(new ContextThemeWrapper(context, styleResId), android.R.attr.textColorPrimary);
	}

	/** The colour of active icons. */
	public static int primaryColor(int themeColor)
	{
		return themeColor;
	}

	/** The colour of inactive icons: the active colour at half its alpha. */
	public static int getTintColor(int themeColor, int activeColor)
	{
		return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
	}
}
