/*
 * Loads images from URLs into ImageViews through one shared instance that keeps decoded Bitmaps in
 * an in-memory LRU cache. displayImage sets a cached bitmap at once, or starts a background task
 * that downloads, caches, and then sets the bitmap on the main thread. mTaskSet tracks those tasks
 * until they finish or cancelAllTask cancels them. loadTagImageViewInListView picks list rows by
 * position tag and loads only those still showing the default icon.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvonor.supplier.activity.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 基于LruCache（最近最少使用）内存缓存的图片加载器，缓存对象的总大小通过重写sizeOf方法来计算
 */
public class LruCacheImageLoader {

	private static LruCacheImageLoader mImageLoader;
	private LruCache<String, Bitmap> mCache;
	/**
	 * Holds tasks started by displayImage that have not finished: they are added after execute,
	 * removed in onPostExecute, and emptied by cancelAllTask. All three run on the main thread, as
	 * AsyncTask requires for execute and onPostExecute.
	 */
	private Set<LruCacheAsyncTask> mTaskSet;
	private Context mContext;

	/** 私有构造方法，防止外部实例化 */
	private LruCacheImageLoader(Context context) {
		mContext = context;
		mTaskSet = new HashSet<LruCacheAsyncTask>();
		int maxMemory = (int) Runtime.getRuntime().maxMemory();// 获取可用内存值
		// Example: a 256 MB heap limit gives a cache of 32 MB; because sizeOf returns byte counts,
		// this capacity is in bytes.
		int cacheSize = maxMemory / 8;// 给LruCache 分配 1/8
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}

		};
	}

	/** 单例获取LruCache实例 */
	public static LruCacheImageLoader getInstance(Context context) {
		if (mImageLoader == null) {
			synchronized (LruCacheImageLoader.class) {
				if (mImageLoader == null) {
					mImageLoader = new LruCacheImageLoader(context);
				}
			}
		}
		return mImageLoader;
	}

	/** 从内存缓存中获取Bitmap */
	private Bitmap getBitmapFromMemory(String url) {
		return mCache.get(url);
	}

	/** add a bitmap to memory cache */
	private void putBitmapToMemory(String url, Bitmap bitmap) {
		// If two tasks fetch the same url, the first bitmap stored stays and the later one is not
		// cached.
		if (getBitmapFromMemory(url) == null) {
			mCache.put(url, bitmap);
		}
	}

	/** 加载单张图片 */
	public void displayImage(ImageView imageView, String url) {

		Bitmap bitmap = getBitmapFromMemory(url);
		if (bitmap == null) {
			// 如果缓存中没有，则去网上下载
			LruCacheAsyncTask async = new LruCacheAsyncTask(imageView);// 每次new出来
			async.execute(url);
			mTaskSet.add(async);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** 加载带tag的imageview（listview ，grid）的图片 */
	public void loadTagImageViewInListView(int firstVisibleItem,
			int visibleItemCount, List<String> urlList, ListView listView) {
		if (urlList != null && urlList.size() > 0) {
			if (visibleItemCount > urlList.size()) {
				visibleItemCount = urlList.size();
			}
			Drawable.ConstantState defaultSatate = mContext.getResources()
					.getDrawable(R.drawable.icon_man).getConstantState();
			for (int i = firstVisibleItem; i < visibleItemCount; i++) {

				String url = urlList.get(i);
				// Rows are looked up by an Integer position tag, so the adapter must tag each
				// ImageView with its position.
				ImageView tagImageView = (ImageView) listView
						.findViewWithTag(i);
				if (tagImageView != null) {
					// 仍显示默认图片时才加载
					if (tagImageView.getDrawable().getConstantState()
							.equals(defaultSatate)) {
						displayImage(tagImageView, url);

					}
				}
			}
			Log.i("num of asynctask", "  " + mTaskSet.size());
		}
	}

	/** 取消正在下载的任务 */
	public void cancelAllTask() {
		if (mTaskSet != null) {
			for (LruCacheAsyncTask task : mTaskSet) {
				// cancel(false) does not interrupt a running download, so the task may still cache
				// its bitmap. But onPostExecute is then skipped, so the view is not updated and
				// the task never removes itself, which is why the set is cleared here.
				task.cancel(false);
			}
			mTaskSet.clear();
			Log.i("num of asynctask", "  " + mTaskSet.size());
		}
	}

	/**
	 * 类描述：AsyncTask ,每次实例化一个对象，传入imageview和相应的url
	 */
	private class LruCacheAsyncTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;

		public LruCacheAsyncTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// 从网络获取图片
			Bitmap bitmap = getBitmapFromUrl(params[0]);
			if (bitmap != null) {
				putBitmapToMemory(params[0], bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			mTaskSet.remove(this);
			Log.i("num of asynctask", "  " + mTaskSet.size());

		}

		/**
		 * 根据url从网上下载图片---很统一,用inputstream
		 */
		private Bitmap getBitmapFromUrl(String urlString) {
			Bitmap bitmap = null;
			URL url;
			InputStream is = null;
			try {
				url = new URL(urlString);
				URLConnection connection = url.openConnection();
				// Any IOException, or data BitmapFactory cannot decode, leaves bitmap null, so
				// doInBackground skips caching and onPostExecute leaves the view as is.
				connection.connect();
				is = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return bitmap;
		}

	}

}
