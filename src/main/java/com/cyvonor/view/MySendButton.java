/*
 * Adds nothing to TitleSideTextView; it appears the same way next to the reply box.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 回复输入框旁的“发送”按钮：同 TitleSideTextView，按下或不可用时半透明
 */
public class MySendButton extends TitleSideTextView {

	public MySendButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
