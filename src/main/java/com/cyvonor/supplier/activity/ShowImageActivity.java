/*
 * Shows one chat image full screen from the path in the imageFilePath extra. When no file exists
 * there, it downloads the image to that path from a URL built from the fromAccountNo and fileName
 * extras, then signals the handler. The handler calls initView on success and shows a failure
 * toast otherwise. initView scales the bitmap to the window, hands it to DragImageView with the
 * usable screen size, and closes the screen on tap. onDestroy recycles that bitmap.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvonor.util.BitmapUtil;
import com.cyvonor.view.DragImageView;

import java.io.File;
import java.io.InputStream;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class ShowImageActivity extends BaseActivity {

	private DragImageView dragImageView;
	private String filePath;
	private ViewTreeObserver viewTreeObserver;
	private int window_width;
	private int window_height;
	private int state_height;

	private Bitmap bmp;// 讲图片变成bitmap类型
	private String fromAccountNo;
	private String fileName;
	/**
	 * Created on the main thread, so the download callbacks reach initView there by sending a
	 * message. Any code other than 1 shows the failure toast, so a failed download shows this
	 * toast after the callback's own.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1 :
					initView();
					break;
				default :
					Toast.makeText(ShowImageActivity.this, "图片下载失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.activity_show_image);
		dragImageView = (DragImageView) this.findViewById(R.id.chat_div_pic);
		filePath = getIntent().getStringExtra("imageFilePath");// 文件路径
		// Same extra as filePath. If the extra is missing, new File throws NullPointerException,
		// the catch absorbs it, and no image is shown.
		String imageFilePath = getIntent().getStringExtra("imageFilePath");
		fromAccountNo = getIntent().getStringExtra("fromAccountNo");
		fileName = getIntent().getStringExtra("fileName");
		try {
			File chatImageFile = new File(imageFilePath);
			if(!chatImageFile.exists()){
				// 下载图片
				downloadFile();
			}else{
				initView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("ShowImageActivity", "onCreate");
	}

	private void downloadFile(){
		try {
			FinalHttp finalHttp = new FinalHttp();
			// String concatenation turns a missing account or file name into the text null inside
			// the URL.
			String downloadPath = "http://image.pharmacy.example/media/img/"+fromAccountNo+"/"+fileName;
			finalHttp.download(downloadPath, filePath, new AjaxCallBack<File>(){
				@Override
				public void onStart() {
					super.onStart();
				}
				@Override
				public void onLoading(long count, long current) {
					super.onLoading(count, current);
					if(count!=current && current<0){

					}
				}
				@Override
				public void onSuccess(File t) {
					super.onSuccess(t);
					Toast.makeText(getApplicationContext(), "下载完成", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(1);
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(2);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy; the isRecycled check means an already recycled bitmap is
		// skipped.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();// 回收图片所占的内存
		}
		super.onDestroy();
	}

	private void initView(){
		WindowManager wm = getWindowManager();//得到窗口管理器；
		window_width = wm.getDefaultDisplay().getWidth();
		window_height = wm.getDefaultDisplay().getHeight();
		bmp = BitmapUtil.getBitmap(BitmapUtil.getScaledBitmap(filePath), window_width, window_height);
		dragImageView.setImageBitmap(bmp);
		dragImageView.setmActivity(this);
		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The zero check means the sizes are set on the first layout pass, and later
				// passes repeat it only while the measured top is still zero. Example: a
				// 1920-pixel window with a 72-pixel status bar gives the view a height of 1848.
				if(state_height==0){
					//获取状态栏高度
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					state_height = frame.top;
					dragImageView.setScreen_H(window_height - state_height);
					dragImageView.setScreen_W(window_width);
				}
			}
		});
		//点击图片关闭页面
		dragImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					finish();
			}
		});

	}
	public static Bitmap ReadBitmapById(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888, so a 1000x1000 image
		// takes about 2 MB instead of 4 MB.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		//获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}
}
