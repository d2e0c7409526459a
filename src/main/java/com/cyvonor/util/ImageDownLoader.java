/*
 * Downloads images on a three-thread pool shared by every instance and decodes them. Successful
 * results go into the shared memory cache and are also saved as raw bytes in an images folder
 * under the app cache directory. Listeners are called through a main-thread Handler. downloadImage
 * goes straight to the network. downloadImageV2 and V3 first try memory and then disk through
 * showCacheBitmap, and call the listener directly on the caller's thread when a cached copy
 * exists. V3 also passes the default bitmap to the listener before downloading.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片下载器：在后台线程下载，结果存入内存缓存（{@link ImageCache}）和本地缓存目录，
 * 在主线程回调 {@link onImageLoaderListener}。
 * <p>
 * 缓存键为去掉非单词字符后的地址（url.replaceAll("[^\\w]", "")），调用方用同样的键调 showCacheBitmap。
 */
public class ImageDownLoader {

	private static final String TAG = "ImageDownLoader";
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/** 所有下载器共用的下载线程池 */
	private static final ExecutorService DOWNLOAD_POOL = Executors.newFixedThreadPool(3);

	private final File cacheDir;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 图片下载完成回调（主线程）；下载失败时 bitmap 为传入的默认图片（可能为 null）
	 */
	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	public ImageDownLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	/**
	 * 取已缓存的图片：先查内存，再查本地缓存文件；都没有时返回 null
	 */
	public Bitmap showCacheBitmap(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		Bitmap bitmap = ImageCache.getInstance().getBitmap(key);
		if (bitmap != null) {
			return bitmap;
		}
		// The file name is the cache key itself, as written by saveToFile.
		File file = new File(cacheDir, key);
		if (file.isFile()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			// A copy decoded from disk is promoted to memory; if decoding fails, the null is not
			// cached and null is returned.
			ImageCache.getInstance().save(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * 后台下载图片，完成后在主线程回调 listener
	 *
	 * @param url           图片地址
	 * @param defaultBitmap 下载失败时回调给 listener 的图片，可为 null
	 */
	public void downloadImage(final String url, final Bitmap defaultBitmap, final onImageLoaderListener listener) {
		if (TextUtils.isEmpty(url)) {
			// An empty URL skips the pool but still posts the default bitmap to the listener on
			// the main thread.
			deliver(listener, defaultBitmap, url);
			return;
		}
		DOWNLOAD_POOL.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] data = download(url);
					// decodeByteArray returns null for data that is not an image; in that case
					// nothing is cached and the default is delivered.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						String key = toKey(url);
						ImageCache.getInstance().save(key, bitmap);
						saveToFile(key, data);
					}
				} catch (IOException e) {
					Log.e(TAG, "download failed: " + url, e);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "out of memory: " + url);
				}
				deliver(listener, bitmap != null ? bitmap : defaultBitmap, url);
			}
		});
	}

	/**
	 * 先查缓存（内存、本地文件），有则立即回调；没有时后台下载，完成后在主线程回调
	 * （失败时回调 defaultBitmap）。
	 */
	public void downloadImageV2(String url, Bitmap defaultBitmap, onImageLoaderListener listener) {
		Bitmap cached = TextUtils.isEmpty(url) ? null : showCacheBitmap(toKey(url));
		if (cached != null) {
			if (listener != null) {
				// Cache hits call the listener synchronously on the caller's thread instead of
				// posting to the main thread.
				listener.onImageLoader(cached, url);
			}
			return;
		}
		downloadImage(url, defaultBitmap, listener);
	}

	/**
	 * 先查缓存（内存、本地文件），有则立即回调；没有时先立即用 defaultBitmap 回调（不为 null 时），
	 * 再后台下载，完成后在主线程回调。适合列表行：占位图马上显示，不会留着复用行的旧图。
	 */
	public void downloadImageV3(String url, Bitmap defaultBitmap, onImageLoaderListener listener) {
		Bitmap cached = TextUtils.isEmpty(url) ? null : showCacheBitmap(toKey(url));
		if (cached != null) {
			if (listener != null) {
				listener.onImageLoader(cached, url);
			}
			return;
		}
		if (defaultBitmap != null && listener != null) {
			// The placeholder call comes first, so a V3 listener may be called twice: once with
			// the default, then with the download result.
			listener.onImageLoader(defaultBitmap, url);
		}
		downloadImage(url, defaultBitmap, listener);
	}

	private void deliver(final onImageLoaderListener listener, final Bitmap bitmap, final String url) {
		if (listener == null) {
			return;
		}
		// Posting to the main looper lets listeners update views with results produced on worker
		// threads.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onImageLoader(bitmap, url);
			}
		});
	}

	private static String toKey(String url) {
		return url.replaceAll("[^\\w]", "");
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// getResponseCode performs the request; a non-2xx status fails before any of the body
			// is read.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 写入本地缓存目录，失败只记日志（内存缓存仍然有效）
	 */
	private void saveToFile(String key, byte[] data) {
		// An empty key or a cache directory that cannot be created skips disk caching; the memory
		// copy stays.
		if (key.length() == 0 || (!cacheDir.isDirectory() && !cacheDir.mkdirs())) {
			return;
		}
		// 先写临时文件再改名，避免其它线程读到写了一半的文件
		File tmp = new File(cacheDir, key + "." + Thread.currentThread().getId() + ".tmp");
		FileOutputStream out = null;
		boolean written = false;
		try {
			out = new FileOutputStream(tmp);
			out.write(data);
			written = true;
		} catch (IOException e) {
			Log.e(TAG, "cache write failed: " + key, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// A failed close may mean data was not flushed, so the file is treated as not
					// written.
					written = false;
				}
			}
		}
		// The rename puts the complete file in place; after a write failure or a failed rename,
		// the temp file is deleted.
		if (!written || !tmp.renameTo(new File(cacheDir, key))) {
			tmp.delete();
		}
	}
}
