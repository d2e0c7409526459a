/*
 * Screen helpers that read the current resources' display metrics; dip2px delegates to ScreenUtil.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class DisplayUtil {

	private DisplayUtil() {
	}

	public static int dip2px(Context context, float dp) {
		return ScreenUtil.dip2px(context, dp);
	}

	/**
	 * 屏幕宽高（像素），x 为宽，y 为高
	 */
	public static Point getScreenMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * 屏幕高宽比，如 1920x1080 为 1.78
	 */
	public static float getScreenRate(Context context) {
		Point p = getScreenMetrics(context);
		// Uses float division, so 1920/1080 gives about 1.78; a zero width gives Infinity or NaN
		// rather than an exception.
		return (float) p.y / p.x;
	}
}
