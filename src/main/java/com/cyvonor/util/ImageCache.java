/*
 * Process-wide memory cache keyed by the downloader's stripped-URL keys, plus a synchronized set
 * of URLs marked as in progress. Entries are sized in kilobytes, so the LRU limit and each
 * bitmap's size use the same unit.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 图片内存缓存（进程内单例），占用上限为最大可用内存的 1/8，超出时淘汰最久未用的图片
 */
public class ImageCache {

	private static ImageCache instance;

	private final LruCache<String, Bitmap> memoryCache;

	/** 正在下载的图片地址，防止同一张图片同时被多个线程下载 */
	private final Set<String> downloadingUrls = Collections.synchronizedSet(new HashSet<String>());

	private ImageCache() {
		// The budget is one eighth of the maximum heap in KB, with a floor of 1024; a 256 MB heap
		// gives 32768 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, Bitmap>(Math.max(maxKb / 8, 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size is the byte count in KB with a minimum of 1, so tiny bitmaps still count; a
				// 100x100 ARGB_8888 bitmap is 40000 bytes, or 39 KB.
				return Math.max(bitmap.getByteCount() / 1024, 1);
			}
		};
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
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

	/**
	 * 该地址是否已在下载（或已下载过）。下载成功后地址仍保留，失败时由 recordDownloadFailure 移除
	 */
	public boolean isDownloading(String url) {
		return url != null && downloadingUrls.contains(url);
	}

	/**
	 * 开始下载前登记地址
	 */
	public void addDownloadingUrl(String url) {
		if (url != null) {
			downloadingUrls.add(url);
		}
	}

	/**
	 * 下载失败：移除登记，以后再显示时可以重新下载
	 */
	public void recordDownloadFailure(String url) {
		if (url != null) {
			downloadingUrls.remove(url);
		}
	}
}
