package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题栏右侧的文字按钮（如“提交”）：按下或不可用时半透明，未填好内容时调用方把它设为不可用
 */
public class TitleSideTextView extends TextView {

	public TitleSideTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() || !isEnabled() ? 0.5f : 1f);
	}
}
