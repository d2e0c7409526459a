package com.cyvonor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：手指画出黑色平滑笔迹（触点记为 TimedPoint，相邻触点之间画 Bezier 曲线）。
 * 第一次落笔时回调 onSigned，clear 清空后回调 onClear。
 */
public class SignaturePad extends View {

	public interface OnSignedListener {
		void onSigned();

		void onClear();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 已完成的笔画 */
	private final Path strokes = new Path();
	/** 正在画的一笔 */
	private final Path current = new Path();
	/** 上一个触点，及上一段曲线的终点（上两个触点的中点） */
	private TimedPoint last;
	private TimedPoint lastMid;
	private boolean empty = true;
	private OnSignedListener listener;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics()));
	}

	public void setOnSignedListener(OnSignedListener listener) {
		this.listener = listener;
	}

	public void clear() {
		strokes.reset();
		current.reset();
		empty = true;
		invalidate();
		if (listener != null) {
			listener.onClear();
		}
	}

	/**
	 * 签名图片：控件大小，白底黑字
	 */
	public Bitmap getSignatureBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(strokes, paint);
		canvas.drawPath(current, paint);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(strokes, paint);
		canvas.drawPath(current, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			current.reset();
			current.moveTo(x, y);
			// 只点一下也留下一个点
			current.lineTo(x + 0.1f, y);
			last = new TimedPoint(x, y);
			lastMid = last;
			if (empty) {
				empty = false;
				if (listener != null) {
					listener.onSigned();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				curveTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			curveTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			current.lineTo(x, y);
			strokes.addPath(current);
			current.reset();
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	/**
	 * 从上一段终点到上一个触点与新触点的中点画一段以上一个触点为控制点的曲线（写成三次 Bezier），
	 * 按其长度约每 2 像素取一点连线，使笔迹平滑
	 */
	private void curveTo(float x, float y) {
		TimedPoint mid = new TimedPoint((last.x + x) / 2f, (last.y + y) / 2f);
		Bezier curve = new Bezier(lastMid, new TimedPoint(lastMid.x + (last.x - lastMid.x) * 2 / 3f, lastMid.y + (last.y - lastMid.y) * 2 / 3f),
				new TimedPoint(mid.x + (last.x - mid.x) * 2 / 3f, mid.y + (last.y - mid.y) * 2 / 3f), mid);
		int steps = Math.max(1, (int) (curve.length() / 2));
		for (int i = 1; i <= steps; i++) {
			float t = (float) i / steps;
			current.lineTo((float) curve.point(t, lastMid.x, curve.control1.x, curve.control2.x, mid.x),
					(float) curve.point(t, lastMid.y, curve.control1.y, curve.control2.y, mid.y));
		}
		last = new TimedPoint(x, y);
		lastMid = mid;
	}
}
