package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 标题栏上的图片按钮（返回、分享等）：按下或不可用时半透明，作为点击反馈
 */
public class TitleImageView extends ImageView {

	public TitleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() || !isEnabled() ? 0.5f : 1f);
	}
}
