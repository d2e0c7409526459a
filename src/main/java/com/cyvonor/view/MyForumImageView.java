/*
 * Adds nothing to MyXYImageView, so it measures as the same square, one fifth of the screen width.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 社区帖子、付费问答中的图片缩略图：同 MyXYImageView，为边长屏幕宽度 1/5 的方形
 */
public class MyForumImageView extends MyXYImageView {

	public MyForumImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
