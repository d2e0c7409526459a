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
			Drawable drawable = res.getDrawable(resId);
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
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
}
