/*
 * onCreate reads the source once, crops and scales it, and keeps the result in cropped; nothing is
 * decoded after that, so confirm only compresses the kept bitmap to a file. Loading takes two
 * decode passes on the same source, first for dimensions and then with a sample size chosen from
 * them. Rotation is corrected before cropping so the square is taken from the upright picture.
 */
package com.cyvonor.thirdparty.icon;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.supplier.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 头像裁剪页（本项目自己的实现，不是第三方裁剪库）：把传入的图片裁成居中的正方形，
 * 缩放到 outputX 像素（缺省 300），预览给用户。点“确定”后以 JPEG 存入 getCacheDir()，
 * 以 RESULT_OK 返回，结果 Intent 的 "path" 为该文件的绝对路径；点“取消”或图片读不出时返回 RESULT_CANCELED。
 * <p>
 * 输入：附加数据 "path"（本地文件路径），或没有 "path" 时用 Intent 的 data（file:// 或 content:// 地址）；
 * 可选 int 附加数据 "outputX" 指定输出边长。拍照得到的图片按 EXIF 方向先转正。
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "CropImageActivity";
	/** 缺省输出边长（像素） */
	private static final int DEFAULT_SIZE = 300;
	private static final int JPEG_QUALITY = 90;

	private ImageView previewIV;
	/** 裁剪、缩放后的正方形图片 */
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crop_image);
		previewIV = (ImageView) findViewById(R.id.iv_crop_preview);
		Button confirmBtn = (Button) findViewById(R.id.btn_crop_confirm);
		Button cancelBtn = (Button) findViewById(R.id.btn_crop_cancel);
		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// A zero or negative outputX would make the final scale fail, so it also falls back to the
		// default.
		int size = getIntent().getIntExtra("outputX", DEFAULT_SIZE);
		if (size <= 0) {
			size = DEFAULT_SIZE;
		}
		Bitmap source = loadSource(size);
		if (source != null) {
			cropped = cropCenterSquare(source, size);
		}
		if (cropped == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		previewIV.setImageBitmap(cropped);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_crop_confirm) {
			// cropped is non-null here because onCreate finishes the activity when it is null.
			String path = save(cropped);
			if (path == null) {
				Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			} else {
				Intent data = new Intent();
				data.putExtra("path", path);
				setResult(RESULT_OK, data);
			}
			finish();
		} else if (id == R.id.btn_crop_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * 读入原图：按需降采样（短边不小于输出边长），并按 EXIF 方向转正
	 */
	private Bitmap loadSource(int size) {
		String path = getIntent().getStringExtra("path");
		Uri uri = getIntent().getData();
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			if (!TextUtils.isEmpty(path)) {
				BitmapFactory.decodeFile(path, bounds);
			} else if (uri != null) {
				decodeUri(uri, bounds);
			} else {
				return null;
			}
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the short side matters because the crop keeps a square of exactly that side.
			options.inSampleSize = sampleSize(Math.min(bounds.outWidth, bounds.outHeight), size);
			Bitmap bitmap;
			// A non-empty path wins over the Intent data in both passes, so the dimensions and the
			// pixels come from the same source.
			if (!TextUtils.isEmpty(path)) {
				bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap != null) {
					bitmap = rotate(bitmap, exifDegrees(path));
				}
			} else {
				bitmap = decodeUri(uri, options);
				if (bitmap != null) {
					bitmap = rotate(bitmap, exifDegrees(uri));
				}
			}
			return bitmap;
		} catch (IOException e) {
			Log.e(TAG, "cannot read image: " + (path != null ? path : uri), e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "image too large: " + (path != null ? path : uri));
		}
		return null;
	}

	private Bitmap decodeUri(Uri uri, BitmapFactory.Options options) throws IOException {
		// Each call opens a new stream because decoding consumes it; the bounds pass and the pixel
		// pass each need their own.
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** 2 的幂的降采样倍数，降采样后短边仍不小于 size */
	private static int sampleSize(int shortSide, int size) {
		// Example: with short side 3000 and size 300, 1500, 750 and 375 are all >= 300, giving 8;
		// 3000/16 = 187 stops the loop, so the decoded short side is 375.
		int sample = 1;
		while (shortSide / (sample * 2) >= size) {
			sample *= 2;
		}
		return sample;
	}

	private static int exifDegrees(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private int exifDegrees(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return exifDegrees(uri.getPath());
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getInt(0);
			}
		} catch (RuntimeException e) {
			// A provider without this column either throws or returns no row, and both cases fall
			// back to no rotation.
			Log.w(TAG, "no orientation for " + uri);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The source is recycled only when a new bitmap came back, so the returned bitmap is never
		// freed here.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * 取居中的最大正方形，缩放为 size x size
	 */
	private static Bitmap cropCenterSquare(Bitmap source, int size) {
		// Example: a 400x300 source gives side 300, x 50 and y 0, cutting 50 pixels from each side
		// before scaling to size.
		int side = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - side) / 2;
		int y = (source.getHeight() - side) / 2;
		Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
		// The intermediate square is freed only if it is neither the result nor the caller's
		// source, since createBitmap and createScaledBitmap may return their input unchanged.
		if (square != scaled && square != source) {
			square.recycle();
		}
		return scaled;
	}

	/**
	 * 以 JPEG 存入缓存目录，返回绝对路径；失败返回 null
	 */
	private String save(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// A false from compress is turned into an IOException so it shares the cleanup path
			// below.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				throw new IOException("compress failed");
			}
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "cannot save " + file, e);
			// Deleting removes a partly written file so no broken image is left behind.
			file.delete();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed", e);
				}
			}
		}
	}
}
