package com.cyvonor.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存（进程内单例），占用上限为最大可用内存的 1/8，超出时淘汰最久未用的图片
 */
public class ImageCache {

	private static ImageCache instance;

	private final LruCache<String, Bitmap> memoryCache;

	private ImageCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, Bitmap>(Math.max(maxKb / 8, 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(bitmap.getByteCount() / 1024, 1);
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * 取缓存的图片，没有时返回 null
	 */
	public Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		return memoryCache.get(key);
	}

	/**
	 * 缓存图片（key 或 bitmap 为 null 时忽略）
	 */
	public void save(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		memoryCache.put(key, bitmap);
	}
}
