/*
 * Converts dp to pixels and builds views added from code: square thumbnails for local or remote
 * images, a full-width horizontal row, and a rounded gray tag label. Thumbnails show the default
 * picture first and replace it only when a bitmap arrives. That bitmap is either decoded from a
 * local file or downloaded through ImageDownLoader, which uses a shared pool and memory cache.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

import java.io.File;

/**
 * 尺寸换算，以及代码里动态添加的图片缩略图、标签控件
 */
public class ScreenUtil {

	/** 服务器返回的图片相对路径（如 /media/...）所在的图片服务器 */
	private static final String IMAGE_HOST = "http://image.service.example";
	/** 缩略图默认边长（dp） */
	private static final int DEFAULT_IMAGE_DP = 60;

	private ScreenUtil() {
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel; 5dp at density 1.5 is 7.5,
		// which gives 8.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static ImageView createImageView(Context context, String path) {
		return createImageView(context, path, DEFAULT_IMAGE_DP);
	}

	/**
	 * 边长 sizeDp 的方形缩略图（居中裁剪，右边距 8dp），放入横向 LinearLayout。
	 * path 为本地文件时直接解码；否则按网络图片下载（相对路径补全图片服务器地址），下载完成前显示默认图。
	 */
	public static ImageView createImageView(Context context, String path, int sizeDp) {
		final ImageView iv = new ImageView(context);
		int size = dip2px(context, sizeDp);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.rightMargin = dip2px(context, 8);
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Set before any loading, so an empty path, a failed decode or a failed download leaves
		// the placeholder showing.
		iv.setImageResource(R.drawable.icon_default_pic);
		if (TextUtils.isEmpty(path)) {
			return iv;
		}
		// An existing file is decoded locally at the thumbnail's pixel size; anything else is
		// treated as a URL or a server-relative path.
		if (new File(path).isFile()) {
			Bitmap bitmap = BitmapUtil.decodeWantedBitmap(path, size, size);
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			}
			return iv;
		}
		// Paths that do not start with "http", such as "/media/a.jpg", are appended to IMAGE_HOST.
		String url = path.startsWith("http") ? path : IMAGE_HOST + path;
		// A null default means there is no placeholder callback; a cached image is set at once,
		// before this method returns.
		new ImageDownLoader(context).downloadImageV3(url, null, new ImageDownLoader.onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				// A failed download delivers null, which is ignored so the placeholder stays.
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
			}
		});
		return iv;
	}

	/**
	 * 一行标签的容器：横向 LinearLayout，宽度撑满，与上一行间隔 6dp
	 */
	public static LinearLayout createLinearLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dip2px(context, 6);
		layout.setLayoutParams(lp);
		return layout;
	}

	/**
	 * 一个标签：灰色圆角边框、12sp 单行文字，右边距 8dp
	 */
	@SuppressWarnings("deprecation")
	public static TextView createTextView(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tv.setTextColor(context.getResources().getColor(R.color.news_title_color));
		tv.setBackgroundResource(R.drawable.button_tag_gray_border_white_bg_corner50);
		// 10dp of horizontal and 3dp of vertical padding inside the rounded border.
		int h = dip2px(context, 10);
		int v = dip2px(context, 3);
		tv.setPadding(h, v, h, v);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = dip2px(context, 8);
		tv.setLayoutParams(lp);
		return tv;
	}
}
