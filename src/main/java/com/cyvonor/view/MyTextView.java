/*
 * TextView that can size its text as a fraction of the screen width through setTextScale; until
 * that is called, the size from XML or the theme applies.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 字号可按屏幕宽度设置的 TextView
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 字号设为屏幕宽度的 1/scale（像素），如 1080 像素宽、scale 为 18 时字号 60 像素
	 */
	public void setTextScale(int scale) {
		// The float cast keeps the fraction: 1000 px with scale 18 gives 55.56 px, not 55.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDisplayMetrics().widthPixels / scale);
	}
}
