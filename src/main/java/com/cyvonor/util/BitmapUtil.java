/*
 * Static helpers that decode images from resources or files and resize bitmaps. Each decoder
 * returns null instead of throwing when the image is missing, unreadable or too large for memory.
 * The two size-aware file decoders read the dimensions first to pick a power-of-two sample size.
 */
package com.cyvonor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片工具
 */
public class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * 读取资源图片为 Bitmap（不按屏幕密度缩放）。
	 * 资源不是位图（如 xml 形状）时按其固有尺寸绘制；无法得到图片时返回 null。
	 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		if (context == null) {
			return null;
		}
		Resources res = context.getResources();
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opts);
			if (bitmap != null) {
				return bitmap;
			}
			// decodeResource gives null for resources that are not bitmaps, such as XML drawables,
			// so the drawable is loaded and drawn instead.
			Drawable drawable = res.getDrawable(resId);
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			// Drawables with no size of their own, such as plain colours, report -1 and cannot be
			// drawn into a bitmap.
			if (w <= 0 || h <= 0) {
				return null;
			}
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
			return bitmap;
		} catch (Resources.NotFoundException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * 解码本地图片文件；文件不存在、不是图片或内存不足时返回 null
	 */
	public static Bitmap getBitmap(String path) {
		if (path == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * 按需要的尺寸降采样解码：取 2 的幂的采样率，使宽高仍不小于 wantedWidth、wantedHeight
	 * （原图更小时按原图解码）；解码失败时返回 null
	 */
	public static Bitmap decodeWantedBitmap(String path, int wantedWidth, int wantedHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: 4000x3000 with 800x600 wanted: the halves 2000x1500 and 1000x750 still fit,
		// 500x375 does not, so sample is 4 and the result is 1000x750.
		while (opts.outWidth / (sample * 2) >= wantedWidth && opts.outHeight / (sample * 2) >= wantedHeight) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** 整图解码时长边的上限（像素），超过时降采样，避免大照片占满内存 */
	private static final int MAX_DECODE_SIDE = 2048;

	/**
	 * 解码本地图片，长边超过 2048 像素时按 2 的幂降采样；解码失败时返回 null
	 */
	public static Bitmap getScaledBitmap(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		if (side <= 0) {
			return null;
		}
		int sample = 1;
		// Example: a 5000-pixel long side passes at 5000 and 2500 (both above 2048) and stops at
		// 1250, so sample is 4.
		while (side / sample > MAX_DECODE_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * 按原比例缩放到正好放进 width×height（放大或缩小）；bitmap 为 null 时返回 null
	 */
	public static Bitmap getBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || width <= 0 || height <= 0) {
			// Invalid sizes return the input unchanged rather than null, and so does running out
			// of memory below.
			return bitmap;
		}
		// The smaller factor makes both sides fit: 400x300 into 200x200 uses min(0.5, 0.667) = 0.5
		// and gives 200x150.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Rounding can give 0 for a very thin image, so each side is kept at least 1, which
		// createScaledBitmap requires.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		try {
			return Bitmap.createScaledBitmap(bitmap, w, h, true);
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
	}

	/**
	 * 缩略图文件名：在扩展名前加 "_small"，如 a.jpg 为 a_small.jpg（没有扩展名时加在末尾）
	 */
	public static String getSmallImageName(String imageName) {
		if (imageName == null) {
			return null;
		}
		int dot = imageName.lastIndexOf('.');
		int slash = imageName.lastIndexOf('/');
		// This also catches a dot that belongs to a directory, as in "d.v/file", and a name that
		// starts with a dot, so ".jpg" becomes ".jpg_small".
		if (dot <= slash + 1) {
			return imageName + "_small";
		}
		return imageName.substring(0, dot) + "_small" + imageName.substring(dot);
	}
}
