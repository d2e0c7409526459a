/*
 * MyTextView whose height is forced to the screen width divided by 7.5, truncated to whole pixels:
 * 144 px at 1080 px, 96 px at 720 px; the width spec passes through unchanged.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 消息列表的标题行：高度固定为屏幕宽度的 1/7.5（1080 像素宽时 144 像素），字号可按屏幕宽度设置
 */
public class MyTextViewHeight75 extends MyTextView {

	public MyTextViewHeight75(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (getResources().getDisplayMetrics().widthPixels / 7.5f);
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
