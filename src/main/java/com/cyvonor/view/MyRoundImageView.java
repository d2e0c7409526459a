/*
 * Adds nothing to MyRoundImageView2; it draws the same circular image.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 社区帖子里的圆形头像：画法同 MyRoundImageView2
 */
public class MyRoundImageView extends MyRoundImageView2 {

	public MyRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
