/*
 * onCreate picks one loading path from the extras in a fixed order: an existing local file, then
 * failure when url is empty, then a resource address, then an http or https download, and
 * otherwise url as a file path. Each path either puts a bitmap into pictureIV or calls showFailed,
 * which hides the spinner and shows a toast. The download path is the only asynchronous one.
 */
package com.cyvonor.thirdparty.zoomimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ImageDownLoader;

import java.io.File;

/**
 * 全屏看图页（本项目自己的实现，没有缩放手势）：黑底全屏显示一张图片，点任意处关闭。
 * <p>
 * 附加数据（均为 String）：
 * <ul>
 * <li>"localPath"：本地图片路径，有且文件存在时优先显示；</li>
 * <li>"url"：网络图片地址，用 {@link ImageDownLoader} 下载（先查缓存）；也可以是本地路径或
 * android.resource:// 地址（"isDemo" 为 "Y" 的示例图）；</li>
 * <li>"smallPath"：缩略图地址，已缓存时在大图下载完成前先显示它；</li>
 * <li>"isDemo"："Y" 表示显示的是应用内的示例图片。</li>
 * </ul>
 */
public class PictureShowActivity extends Activity {

	private static final String RESOURCE_SCHEME = "android.resource:";

	private ImageView pictureIV;
	private ProgressBar loadingPB;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_picture_show);
		pictureIV = (ImageView) findViewById(R.id.iv_picture_show);
		loadingPB = (ProgressBar) findViewById(R.id.pb_picture_loading);

		// 点图片或空白处都关闭
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		pictureIV.setOnClickListener(close);
		findViewById(R.id.rl_picture_show).setOnClickListener(close);

		String localPath = getIntent().getStringExtra("localPath");
		String url = getIntent().getStringExtra("url");
		String smallPath = getIntent().getStringExtra("smallPath");
		boolean demo = "Y".equals(getIntent().getStringExtra("isDemo"));

		if (!TextUtils.isEmpty(localPath) && new File(localPath).isFile()) {
			showFile(localPath);
		} else if (TextUtils.isEmpty(url)) {
			showFailed();
		} else if (demo || url.contains(RESOURCE_SCHEME)) {
			showResource(url);
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			showUrl(url, smallPath);
		} else {
			showFile(url);
		}
	}

	private void showFile(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			showFailed();
			return;
		}
		// 降采样到不超过屏幕长边的两倍，避免大照片占满内存
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The limit > 0 test keeps the loop from running forever when the display metrics report
		// zero.
		int limit = Math.max(dm.widthPixels, dm.heightPixels) * 2;
		int sample = 1;
		// Example: a 1080x1920 screen gives limit 3840; an 8000x6000 photo passes at 8000 and 4000
		// (both > 3840) and stops at 2000, so sample is 4.
		while (Math.max(bounds.outWidth, bounds.outHeight) / sample > limit && limit > 0) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			bitmap = null;
		}
		if (bitmap == null) {
			showFailed();
		} else {
			pictureIV.setImageBitmap(bitmap);
		}
	}

	/**
	 * 示例图：调用方传的是 android.resource:// 地址，有时经 File.getAbsolutePath() 变成了
	 * “/当前目录/android.resource:/包名/drawable/名字”，这里取出并还原成标准地址
	 */
	private void showResource(String url) {
		int start = url.indexOf(RESOURCE_SCHEME);
		if (start < 0) {
			showFile(url);
			return;
		}
		String rest = url.substring(start + RESOURCE_SCHEME.length());
		while (rest.startsWith("/")) {
			rest = rest.substring(1);
		}
		pictureIV.setImageURI(Uri.parse("android.resource://" + rest));
		// setImageURI does not report errors, so a null drawable afterwards is the only sign that
		// the resource was not found.
		if (pictureIV.getDrawable() == null) {
			showFailed();
		}
	}

	private void showUrl(String url, String smallPath) {
		ImageDownLoader downLoader = new ImageDownLoader(this);
		// A cached full image ends the work here, with no spinner and no download.
		Bitmap cached = downLoader.showCacheBitmap(toKey(url));
		if (cached != null) {
			pictureIV.setImageBitmap(cached);
			return;
		}
		// The thumbnail is skipped when it has the same address as the full image, which was just
		// found missing from the cache.
		if (!TextUtils.isEmpty(smallPath) && !smallPath.equals(url)) {
			Bitmap small = downLoader.showCacheBitmap(toKey(smallPath));
			if (small != null) {
				pictureIV.setImageBitmap(small);
			}
		}
		loadingPB.setVisibility(View.VISIBLE);
		downLoader.downloadImage(url, null, new ImageDownLoader.onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String imageUrl) {
				// The result can arrive after the user has closed the page; the views are left
				// alone in that case.
				if (isFinishing()) {
					return;
				}
				loadingPB.setVisibility(View.GONE);
				if (bitmap != null) {
					pictureIV.setImageBitmap(bitmap);
				} else if (pictureIV.getDrawable() == null) {
					showFailed();
				}
			}
		});
	}

	private void showFailed() {
		loadingPB.setVisibility(View.GONE);
		Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
	}

	/** 与 ImageDownLoader 相同的缓存键 */
	private static String toKey(String url) {
		return url.replaceAll("[^\\w]", "");
	}
}
