/*
 * Shows a small picture-source dialog whose buttons either start the camera, which writes into a
 * new timestamped JPEG under a hidden folder in external storage, or open a picker for any image
 * type. Both launches return through onActivityResult. It copies the returned extras and data URI
 * into the intent that started this dialog, adds the camera file path when one is set, and closes
 * with result code 1. The tempFilePath field carries that path from the click to the result.
 * ResizeBitmap and reckonThumbnail are standalone scaling helpers.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;

	private LinearLayout layout;

	private Intent intent;
	private String tempFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.take_photo_dialog);
		intent = getIntent();
		btn_take_photo = (Button) this.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) this.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		layout = (LinearLayout)findViewById(R.id.pop_layout);

		// The layout consumes taps inside the dialog area, so those taps only show a hint and
		// never reach onTouchEvent to close the dialog.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
			}
		});

		// 添加按钮监听
		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
	}

	/**
	 * Runs for touches that no view consumed, which here are the ones outside the clickable
	 * layout; any such touch finishes the dialog without a result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//点击不是窗口区域，则退出窗口
		finish();
		return true;
	}

	/**
	 * Request codes are not checked, so camera and gallery results are handled alike, and only the
	 * file-path extra tells them apart. Result code 1 equals RESULT_FIRST_USER, not RESULT_OK, so
	 * the caller must test for 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		if( data!= null && data.getExtras() !=null){
			intent.putExtras(data.getExtras());
		}
		if( data!= null && data.getData() !=null){
			intent.setData(data.getData());
		}
		// 加入新的文件路径
		if(tempFilePath!=null && !tempFilePath.equals("")){
			intent.putExtra("renxinTackPictureFilePath", tempFilePath);
			tempFilePath=""; 
		}
		this.setResult(1, intent);
		this.finish();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// 拍摄照片，调用系统相机
			try {
				Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				tempFilePath=getFileName();
				File updateTemp = new File(tempFilePath);
				// Below Android 7.0 a file URI can be handed to the camera. From 7.0 on, sharing a
				// file URI with another app throws, so a MediaStore row whose data column is the
				// target path is inserted and its content URI is passed instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(updateTemp));
				} else {//android 7.0及以上通过content uri传递输出位置
					ContentValues contentValues = new ContentValues(1);
					contentValues.put(MediaStore.Images.Media.DATA,tempFilePath );
					Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
				}
				this.startActivityForResult(photoIntent, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_pick_photo:
			// 选择照片，调用系统相册
			try {
				// Clearing the path means a gallery result carries no path from an earlier
				// capture.
				tempFilePath="";
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				this.startActivityForResult(intent, 2);
			} catch (ActivityNotFoundException e) {
				// 捕捉跳转到其他页面异常，不处理即可。
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 重设大小
	 */

	public Bitmap ResizeBitmap(Bitmap bitmap,int aimWidth) {
		// Example: an 800x600 bitmap with aimWidth 400 gives scaleW 0.5, aimHight 300 and scaleH
		// 0.5. Truncating aimHight to int can make scaleH differ slightly from scaleW, keeping the
		// aspect ratio to within one pixel.
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		//计算出宽的缩放比例
		float scaleW = (float) aimWidth/width;
		//根据aim的与width的比例绝对高度的缩放比例
		int aimHight = (int) ((float) height/width*aimWidth);

		float scaleH = aimHight/(float) height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleW, scaleH);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		// 缩放比例不变时createBitmap可能返回原图，此时不能回收
		if (resizedBitmap != bitmap) {
			// When a new bitmap is made, the input is recycled, so callers must use only the
			// returned bitmap afterwards.
			bitmap.recycle();
		}
		return resizedBitmap;
	}
	
	private String getFileName(){
		String tempPath = Environment.getExternalStorageDirectory()+"/.anansupplier/temp/";
		File dirFile = new File(tempPath);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		String timeStamp=new Date().getTime()+"";
		String picname=timeStamp+".jpg";
		return tempPath+picname;
	}
	
	/**
	 * 计算缩放比列 reckonThumbnail
	 * @param oldWidth
	 * @param oldHeight
	 * @param newWidth
	 * @param newHeight
	 */
	public static int reckonThumbnail(int oldWidth, int oldHeight,int newWidth, int newHeight) {
		// The first condition reduces to oldWidth > newWidth, so whenever the width is over the
		// target the width ratio decides. The height ratio applies only when the height alone is
		// over. Results are truncated and kept at 1 or more: 3000x2000 into 800x600 gives 3, and
		// 500x2000 gives 3.
		if ((oldHeight > newHeight && oldWidth > newWidth) || (oldHeight <= newHeight && oldWidth > newWidth)) {
			int be = (int) (oldWidth / (float) newWidth);
			if (be <= 1) be = 1;
			return be;
		} else if (oldHeight > newHeight && oldWidth <= newWidth) {
			int be = (int) (oldHeight / (float) newHeight);
			if (be <= 1) be = 1;
			return be;
		}
		return 1;
	}

}
