/*
 * A one-constructor subclass that passes its context and attributes to MyRoundImageView2 and adds
 * nothing.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.cyvonor.view.MyRoundImageView2;

/**
 * 圆形头像；画法与 {@link MyRoundImageView2} 相同（居中裁剪成圆）
 */
public class CircleImageView extends MyRoundImageView2 {

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
