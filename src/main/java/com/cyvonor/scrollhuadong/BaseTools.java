/*
 * Static helper that returns the screen width in pixels from the activity's display metrics; the
 * private constructor prevents instances.
 */
package com.cyvonor.scrollhuadong;

import android.app.Activity;

/**
 * 栏目条的尺寸工具
 */
public class BaseTools {

	private BaseTools() {
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getWindowsWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
