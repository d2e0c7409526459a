/*
 * ImageView that draws its drawable through its own Matrix, with pinch zoom and one-finger
 * panning. fitImage computes fitScale, the scale at which the whole image fits the area, whenever
 * the image, the area values or the view size change; pinching keeps the scale between fitScale
 * and four times it. Every change to the matrix ends in applyMatrix, which centres or clamps the
 * mapped image bounds before giving the matrix to the view. The area is screen_W by screen_H where
 * set, otherwise the view's own size.
 */
package com.cyvonor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 全屏看图：图片先整张缩放居中放进屏幕区域，双指缩放（最多放大到 4 倍），放大后可单指拖动，
 * 拖动不会把图片边缘拖进屏幕内；单击按普通点击回调（如关闭页面）。
 */
public class DragImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final RectF bounds = new RectF();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private int screen_W;
	private int screen_H;
	/** 整张放进屏幕时的缩放比例 */
	private float fitScale = 1f;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With MATRIX the view draws using setImageMatrix; other scale types would ignore the
		// matrix built here.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float current = currentScale();
				// With fitScale 0.5, pinching out by 1.5 from 1.8 asks for 2.7 and is held at 0.5
				// * 4 = 2.0.
				float target = Math.max(fitScale, Math.min(current * detector.getScaleFactor(), fitScale * MAX_ZOOM));
				// Scaling by the ratio around the focus point keeps the spot under the fingers in
				// place, before applyMatrix centres or clamps.
				matrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// GestureDetector only reports later scrolls and taps for a gesture whose down
				// event was accepted.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are old minus new position, so negating them moves the
				// image with the finger; applyMatrix then pulls it back if an edge would come
				// inside the area.
				matrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	/** 状态栏高度量出之前，先按整个屏幕的大小摆放图片 */
	public void setmActivity(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screen_W = dm.widthPixels;
		screen_H = dm.heightPixels;
		fitImage();
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		fitImage();
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While a pinch is in progress, scroll events are withheld so the pinch does not also pan.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private int areaWidth() {
		// A screen_W of 0 means not yet set, so the view's own width is used.
		return screen_W > 0 ? screen_W : getWidth();
	}

	private int areaHeight() {
		return screen_H > 0 ? screen_H : getHeight();
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// The matrix only receives uniform scales and translations here, so MSCALE_X is the
		// current zoom.
		return values[Matrix.MSCALE_X];
	}

	private void fitImage() {
		Drawable d = getDrawable();
		// 父类构造时也会调用 setImageDrawable，此时 matrix 还未创建
		if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| areaWidth() <= 0 || areaHeight() <= 0) {
			return;
		}
		// A 2000x1000 image in a 1000x1600 area gives min(0.5, 1.6) = 0.5, so the image fills the
		// width.
		fitScale = Math.min((float) areaWidth() / d.getIntrinsicWidth(), (float) areaHeight() / d.getIntrinsicHeight());
		// setScale replaces the whole matrix, so any zoom or pan is dropped each time fitImage
		// runs.
		matrix.setScale(fitScale, fitScale);
		applyMatrix();
	}

	/** 图片比屏幕小的方向居中，比屏幕大的方向不留空边 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			bounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(bounds);
			// The correction is computed from the bounds mapped by the current matrix and applied
			// after it, in screen coordinates.
			matrix.postTranslate(offset(bounds.left, bounds.right, areaWidth()),
					offset(bounds.top, bounds.bottom, areaHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float offset(float start, float end, int area) {
		// Image smaller than the area: centre it; start 0, end 500, area 1000 shifts by 250.
		if (end - start <= area) {
			return (area - (end - start)) / 2 - start;
		}
		// Image larger than the area: a gap at the start is closed by moving back, a gap at the
		// end by moving forward, otherwise no move; start 100, end 1500, area 1000 shifts by -100.
		if (start > 0) {
			return -start;
		}
		return end < area ? area - end : 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits on every size change, which also resets zoom and pan; the new size only matters
		// when screen_W or screen_H is 0.
		fitImage();
	}
}
