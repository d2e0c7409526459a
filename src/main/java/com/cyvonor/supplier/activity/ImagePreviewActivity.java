/*
 * Previews a local image given by the intent extra "path", scaled to fit the screen and rotated
 * according to its EXIF orientation. The checkbox is labelled with the file size. The send button
 * returns the path and the checkbox state as RESULT_OK. If the file is still missing or empty at
 * send time, a loading dialog is shown and MyHandler's message 1 returns the result after 2
 * seconds.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 *  预览主界面UI
 */
public class ImagePreviewActivity extends BaseActivity {
	
	private String path;
	private MyHandler handler ;
	/**
	 * Its checked state is returned to the caller under "isOri".
	 */
	private CheckBox isOri;
	@ViewInject(click = "click", id = R.id.image)
	private ImageView imageView;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	@ViewInject(click = "click", id = R.id.tv_edit_bank)
	private TextView sendTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_preview);
		handler = new MyHandler(this);
		path = getIntent().getStringExtra("path");
		isOri = (CheckBox) findViewById(R.id.isOri);
		showImage();
	}
	
	/**
	 * Holds the activity weakly so the delayed message does not keep it alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<ImagePreviewActivity> mActivity;

		MyHandler(ImagePreviewActivity activity) {
			mActivity = new WeakReference<ImagePreviewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ImagePreviewActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			
			if(msg.what == 1){
				theActivity.hideLoadingDialog();
				theActivity.sendFile();
			}			
		}
	}
	
	public void click(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.toback:// 退出当前页面
			this.finish();
			break;
		case R.id.tv_edit_bank://发送
			File file = new File(path);
			// The delayed path returns the result after 2000 ms whether or not the file has been
			// written by then.
			if(file.exists() && file.length() > 0){
				handler.sendEmptyMessage(1);
			}else{
				showLoadingDialog("图片处理中");
				handler.sendEmptyMessageDelayed(1, 2000);
			}
			break;
		}
	}
	
	private void sendFile() {
		Intent intent = new Intent();
		intent.putExtra("path", path);
		intent.putExtra("isOri", isOri.isChecked());
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	/**
	 * 显示图片
	 *
	 */
	private void showImage() {
		// Requires the "path" extra to be present, since equals is called on it.
		if (path.equals("")) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			Bitmap bm = null;
			int degree = 0;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			opt.inJustDecodeBounds = true;
			bm = BitmapFactory.decodeFile(path, opt);
			// Closes the screen when the file is empty and its bounds could not be read.
			if (file.length() == 0 && opt.outWidth == 0) {
				this.finish();
				return;
			}
			long sourceSize = file.length();
			if (sourceSize == 0) {
				// Estimates a size for the label when the file length is 0; for example, 1200x900
				// gives 360000, shown as "351K".
				sourceSize = opt.outWidth * opt.outHeight / 3;
			}

			int width = opt.outWidth;
			int height = opt.outHeight;
			float scaleWidth = 0.f, scaleHeight = 0.f;
			int maxWidth = 0;
			int maxHeight = 0;
			// Landscape images fit the screen width and portrait images fit the screen height,
			// keeping the aspect ratio. For example, a 4000x3000 image on a screen 1080 wide gives
			// a target of 1080x810.
			if (width > height) {
				maxWidth = getWindowManager().getDefaultDisplay().getWidth();
				maxHeight = maxWidth * height / width;
			} else {
				maxHeight = getWindowManager().getDefaultDisplay().getHeight();
				maxWidth = width * maxHeight / height;
			}
			int be = 1;
			// be doubles while both half-dimensions divided by be exceed the target. For 4000x3000
			// with a 1080x810 target, be=1 gives 1500>810 and 2000>1080, so be becomes 2; at be=2,
			// 750>810 fails, so the image is decoded at about 2000x1500.
			if (height > maxHeight || width > maxWidth) {
				int nowHeight = height / 2;
				int nowWidth = width / 2;
				while ((nowHeight / be > maxHeight) && (nowWidth / be > maxWidth)) {
					be *= 2;
				}
			}
			isOri.setText(getString(R.string.chat_image_preview_ori)
					+ "("
					+ getFileSize(sourceSize)
					+ ")");
			try {
				opt.inSampleSize = be;
				opt.inJustDecodeBounds = false;
				// These factors stretch the sampled bitmap to the target size; in the example,
				// 1080/(4000/2)=0.54.
				scaleWidth = (float) maxWidth / (width / be);
				scaleHeight = (float) maxHeight / (height / be);
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				bm = BitmapFactory.decodeFile(path, opt);
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// 90°, 180° and 270° are corrected; other EXIF orientations are shown as stored.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					matrix.postRotate(degree);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					matrix.postRotate(degree);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					matrix.postRotate(degree);
					break;
				}

				// The scale is applied first and the rotation after it, so a 90° image is shown
				// with its target width and height swapped.
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				imageView.setImageBitmap(bm);
			} catch (IOException err) {
				Toast.makeText(
						ImagePreviewActivity.this,
						getString(R.string.chat_image_preview_load_err),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			this.finish();
		}
	}

	/**
	 * Integer division truncates: 1023 gives "1023B", 1536 gives "1K", and 1048576 gives "1M".
	 */
	private String getFileSize(long size) {
		StringBuilder res = new StringBuilder();
		if (size < 1024) {
			res.append(size);
			res.append("B");
		} else if (size < 1048576) {
			res.append(size  / 1024);
			res.append("K");
		} else {
			res.append(size / 1024 / 1024);
			res.append("M");
		}
		return res.toString();
	}
}
