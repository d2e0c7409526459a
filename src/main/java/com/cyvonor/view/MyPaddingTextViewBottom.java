/*
 * MyTextView that drops the font's extra top and bottom padding and forces bottom vertical
 * gravity, keeping any horizontal gravity set in XML.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * 贴着下边显示的文字（如帖子的“最后回应”、评论数）：去掉字体自带的上下留白，文字靠下，
 * 使文字底部与旁边头像的底部对齐
 */
public class MyPaddingTextViewBottom extends MyTextView {

	public MyPaddingTextViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIncludeFontPadding(false);
		setGravity(Gravity.BOTTOM | (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK));
	}
}
