/*
 * Custom View drawing a ring: a full grey track, with a green arc starting at twelve o'clock and
 * sweeping clockwise in proportion to progress out of 120. setProgress clamps the value and
 * requests a redraw; onDraw recomputes the largest centred square inside the padding on each
 * frame, so the ring follows size changes with no extra state.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音进度圆环：灰色底环上从正上方顺时针画出已录时长，进度以秒计，满圈为最长录音时长 2 分钟
 */
public class CircleProgressView extends View {

	private static final int MAX_SECONDS = 120;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 4 dp in pixels, used by both paints so the arc lies exactly over the track.
		float stroke = 4 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.rgb(0xdd, 0xdd, 0xdd));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.rgb(0x3c, 0xb3, 0x71));
	}

	/** 已录秒数，超过 2 分钟按满圈画 */
	public void setProgress(int seconds) {
		// Negative input draws no arc and anything above 120 draws a full circle; 30 becomes a
		// 90-degree arc.
		progress = Math.max(0, Math.min(seconds, MAX_SECONDS));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = trackPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		// The stroke is centred on the oval, so insetting by half the stroke keeps it inside the
		// square instead of clipping its outer half.
		oval.set(left + half, top + half, left + size - half, top + size - half);
		canvas.drawArc(oval, 0, 360, false, trackPaint);
		// Android angles start at three o'clock and grow clockwise, so -90 is the top; 60 seconds
		// sweeps 360 * 60 / 120 = 180 degrees.
		canvas.drawArc(oval, -90, 360f * progress / MAX_SECONDS, false, progressPaint);
	}
}
