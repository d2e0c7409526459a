/*
 * LinearLayout whose height is forced to a quarter of the screen width whatever the layout asks
 * for, 270 px on a 1080 px wide screen; the parent's width spec passes through unchanged.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 一排图片缩略图的容器：高度固定为屏幕宽度的 1/4，宽度由父布局决定
 */
public class MyLinearLayout4 extends LinearLayout {

	public MyLinearLayout4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getResources().getDisplayMetrics().widthPixels / 4;
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
