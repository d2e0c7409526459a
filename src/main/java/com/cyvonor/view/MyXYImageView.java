/*
 * ImageView forced to a square with a side of one fifth of the screen width, 216 px at 1080 px;
 * one EXACTLY spec serves for both width and height, so the parent's specs are ignored.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 方形图片（添加的图片缩略图、添加按钮）：边长为屏幕宽度的 1/5，一排可放下四张
 */
public class MyXYImageView extends ImageView {

	public MyXYImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels / 5,
				MeasureSpec.EXACTLY);
		super.onMeasure(side, side);
	}
}
