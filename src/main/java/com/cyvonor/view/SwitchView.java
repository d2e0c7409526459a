package com.cyvonor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvonor.supplier.activity.R;

/**
 * iOS 风格的开关：打开时绿色底、圆钮在右，关闭时灰色底、圆钮在左。
 * 只负责显示，点击由调用方处理（切换自己的状态后调用 setOpened）。
 */
public class SwitchView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private boolean opened;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOpened(boolean opened) {
		if (this.opened != opened) {
			this.opened = opened;
			invalidate();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		float radius = h / 2f;
		track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
		paint.setColor(getResources().getColor(opened ? R.color.green_default : R.color.gray_bg));
		canvas.drawRoundRect(track, radius, radius, paint);

		float inset = h / 15f;
		float thumbRadius = radius - inset;
		float cx = opened ? track.right - radius : track.left + radius;
		paint.setColor(getResources().getColor(R.color.white));
		canvas.drawCircle(cx, track.centerY(), thumbRadius, paint);
	}
}
