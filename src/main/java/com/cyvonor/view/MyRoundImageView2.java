/*
 * ImageView whose onDraw paints only a circle filled with the drawable through a BitmapShader,
 * scaled as in centre-crop, and skips the normal image drawing. toBitmap supplies the bitmap: a
 * BitmapDrawable's own, or a rendering of any other drawable, reused while that drawable stays
 * set. The shader is rebuilt only when the bitmap instance changes, while its local matrix is
 * recomputed on each draw from the current size and padding.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片（头像）：图片按 centerCrop 方式缩放，只画出内容区（去掉 padding）中居中的最大圆。
 * 背景（setBackground）照常绘制在圆外；没有图片时什么也不画。
 */
public class MyRoundImageView2 extends ImageView {

	/**
	 * Bitmap filtering smooths the image when the shader scales it up or down.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	/** 当前着色器使用的位图 */
	private Bitmap shaderBitmap;
	private BitmapShader shader;

	/** 非 BitmapDrawable 转成的位图及其来源，来源不变时复用 */
	private Drawable convertedFrom;
	private Bitmap converted;

	public MyRoundImageView2(Context context) {
		super(context);
	}

	public MyRoundImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRoundImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		Bitmap bitmap = toBitmap(drawable, width, height);
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return;
		}
		// Comparing by identity keeps one shader across draws of the same bitmap and replaces it
		// once a new image gives a different one.
		if (bitmap != shaderBitmap) {
			shaderBitmap = bitmap;
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}

		float diameter = Math.min(width, height);
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// 短边缩放到直径，长边多出的部分裁掉，图片中心对准圆心
		float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
				cy - bitmap.getHeight() * scale / 2f);
		shader.setLocalMatrix(shaderMatrix);
		// The shader fills the circle with the transformed bitmap; CLAMP only repeats edge pixels
		// if the circle reached past the image.
		canvas.drawCircle(cx, cy, diameter / 2f, paint);
	}

	private Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Reuses the rendering while the same Drawable instance is set.
		if (drawable == convertedFrom && converted != null) {
			return converted;
		}
		// 颜色等没有固有尺寸的 Drawable 按控件内容区大小绘制
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		try {
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Bounds are saved and restored so rendering at w by h does not change how the
			// drawable is laid out elsewhere.
			android.graphics.Rect old = new android.graphics.Rect(drawable.getBounds());
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
			drawable.setBounds(old);
			convertedFrom = drawable;
			converted = bitmap;
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
