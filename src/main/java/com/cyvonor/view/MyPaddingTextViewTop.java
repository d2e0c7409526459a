/*
 * MyTextView that drops the font's extra top and bottom padding and forces top vertical gravity,
 * keeping any horizontal gravity set in XML.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * 贴着上边显示的文字（如头像旁的昵称）：去掉字体自带的上下留白，文字靠上，
 * 使文字顶部与旁边头像的顶部对齐
 */
public class MyPaddingTextViewTop extends MyTextView {

	public MyPaddingTextViewTop(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIncludeFontPadding(false);
		setGravity(Gravity.TOP | (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK));
	}
}
