/*
 * ImageView forced to a square with a side of one sixteenth of the screen width; integer division
 * gives 67 px at 1080 px, and both of the parent's specs are ignored.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 方形小图标（缩略图角上的删除按钮）：边长为屏幕宽度的 1/16
 */
public class MyXYImageView16 extends ImageView {

	public MyXYImageView16(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels / 16,
				MeasureSpec.EXACTLY);
		super.onMeasure(side, side);
	}
}
