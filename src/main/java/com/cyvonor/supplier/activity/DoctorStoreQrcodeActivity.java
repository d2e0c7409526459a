/*
 * Shows the logged-in doctor's store QR-code image and links to material requests and sharing.
 * Cached doctor JSON from the "data" preferences is drawn at once, then loadDoctor asks the server
 * for fresh data. onSuccess stores the fresh data and re-renders through handler message 2.
 * initView takes the image from the cache when it can and otherwise downloads it. Two helpers turn
 * a view into a bitmap and save a bitmap to the gallery; saving reports back through message 3.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class DoctorStoreQrcodeActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	
	 @ViewInject(click = "click", id = R.id.toback)
	 private ImageView backTV;
	 @ViewInject(id = R.id.img_business_card)
	 private ImageView ivBusinessCard;
	 @ViewInject(click = "click", id = R.id.ll_download)
	 private LinearLayout llDownload;
	 @ViewInject(click = "click", id = R.id.iv_share)
	 private TitleImageView shareIV;
	 private ImageDownLoader mImageDownLoader;
	 private SharedPreferences sharedata;
     /**
      * today holds the formatted current date, stored as "doctorupdatedate" after each successful
      * refresh.
      */
     private String doctorAccountNo,headerPic,today;
     private Context context;
     private DoctorStoreQrcodeActivity.MyHandler handler;
     private Doctor doctor;
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	     this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.activity_doctor_store_qrcode);
	     context=this;
	     handler = new MyHandler(this);
	     mImageDownLoader=new ImageDownLoader(this);
	     sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
         doctorAccountNo = sharedata.getString("loginname", "");
         // Cached data is drawn before any network reply; initView runs only when parsing produced
         // a doctor, since it reads doctor's fields.
         String doctorJson = sharedata.getString("doctor" + doctorAccountNo,
 				"");
 		if (!doctorJson.equals("")) {
 			Gson gson = new Gson();
 			try {
 				doctor = gson.fromJson(doctorJson, Doctor.class);
 			} catch (JsonSyntaxException e) {
 				e.printStackTrace();
 			}
 			if (doctor != null) {
 				initView();
 			}
 		}

 		// The stored update date is only logged here; the refresh below runs either way.
 		String doctorUpdateDate = sharedata.getString("doctorupdatedate"
 				+ doctorAccountNo, "");
 		today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
 		Log.d("医生信息更新日期", today + "/" + doctorUpdateDate);
 		loadDoctor(doctorAccountNo);
	}
	
	public void click(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		
		case R.id.ll_download:
			intent=new Intent();
			intent.setClass(context, DoctorMaterialAddActivity.class); 
			// A fixed lookupId is passed so DoctorMaterialAddActivity's missing-id check passes.
			intent.putExtra("lookupId", 1697L);
			startActivity(intent);
			break;
		case R.id.iv_share:
			intent = new Intent();
			intent.setClass(this,  CustomShareBoard.class);
			intent.putExtra("inviteOption",1);
			intent.putExtra("inviteDoctor", 2);
			// doctor is still null here when nothing was cached and no refresh has arrived yet.
			intent.putExtra("doctor", doctor);
			intent.putExtra("shareType", "drugStoreShare");
			intent.putExtra("picUrl", "/media/doctor_store_share.png");
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Returns silently when no network is available; otherwise the reply arrives in onSuccess.
	 */
	private void loadDoctor(String doctorNo) {	
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.supplier.example/gateway/getDoctorInfo.action", params,this);
	}

	private void initView() {
		if (doctor.getQrcodePicFroStore() != null
				&& !TextUtils.isEmpty(doctor.getQrcodePicFroStore())) {
			final String mImageUrl = "http://image.supplier.example"
					+ doctor.getQrcodePicFroStore();
			if (mImageUrl != null && !mImageUrl.equals("")) {
				final String key = mImageUrl.replaceAll("[^\\w]", "");
				Bitmap bm = mImageDownLoader.showCacheBitmap(key);
				if (bm == null) {
					// The URL is stored as the view's tag so a download that finishes later can
					// check it still belongs to this image.
					ivBusinessCard.setTag(mImageUrl);
					mImageDownLoader.downloadImage(mImageUrl, null,
							new ImageDownLoader.onImageLoaderListener() {
								@Override
								public void onImageLoader(Bitmap bitmap,
										String url) {
									ImageView imageV = ivBusinessCard;
									if (imageV != null && bitmap != null) {
										String mUrl = (String) imageV
												.getTag();
										// Skips a stale download whose URL no longer matches the
										// view's tag.
										if (mUrl.equals(url)) {
											imageV.setImageBitmap(bitmap);
										}
									}
								}
							});
				} else {
					ivBusinessCard
							.setImageBitmap(bm);
				}
			}
		}
	}
	
	@Override
	public void onSuccess(String url, String resultJsonStr) {
		if (TextUtils.equals(url, "https://m.supplier.example/gateway/getDoctorInfo.action")) {
			Gson gson = new Gson();
			Log.d("获得医生信息", resultJsonStr);
			Doctor parsed;
			try {
				parsed = gson.fromJson(resultJsonStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return;
			}
			if (parsed == null) {
				return;
			}
			doctor = parsed;
			handler.sendEmptyMessage(2);
			sharedata
					.edit()
					.putString("doctor"
							+ doctorAccountNo, resultJsonStr)
					.putString("doctorupdatedate"
							+ doctorAccountNo,
							today).commit();
			doctor = new Gson().fromJson(resultJsonStr, Doctor.class);
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onFailure(String strMsg) {
		
	}

	@Override
	public void onLoading(long count, long current) {
		
	}
	
	/**
	 * Draws the view at its current laid-out size; a width or height of zero makes
	 * Bitmap.createBitmap throw IllegalArgumentException.
	 */
	private static Bitmap convertViewToBitmap(View view,Display display){
	    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);  
	    Canvas c = new Canvas(bitmap);
	    view.draw(c);
	    return bitmap;
	}
	
	/**
	 * Names the PNG by the current time in milliseconds inside a "supplierapp" folder on external
	 * storage. It then inserts the file into MediaStore, broadcasts a media scan, and posts
	 * message 3 to show a toast. Write and insert errors are only logged, and the later steps
	 * still run.
	 */
	private void saveImageToGallery(Context context, Bitmap bmp) {
		// 首先保存图片
		File appDir = new File(Environment.getExternalStorageDirectory(),
				"supplierapp");
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = System.currentTimeMillis() + ".png";
		File file = new File(appDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 其次把文件插入到系统图库
		try {
			MediaStore.Images.Media.insertImage(context.getContentResolver(),
					file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// 最后通知图库更新
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse(file.getAbsolutePath())));
		Message message = handler.obtainMessage(3);
		message.getData().putString("errorMsg", "您的名片已保存至相册");
		handler.sendMessage(message);
	}
	
	/**
	 * Holds the activity weakly so pending messages do not keep it alive; 2 redraws the QR image
	 * and 3 shows the message's "errorMsg" text as a toast.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorStoreQrcodeActivity> mActivity;

		MyHandler(DoctorStoreQrcodeActivity activity) {
			mActivity = new WeakReference<DoctorStoreQrcodeActivity>(activity);
		}

		public void handleMessage(Message msg) {
			final DoctorStoreQrcodeActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case 2:
				activity.initView();
				break;
			case 3:
				Toast.makeText(activity, msg.getData().getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
				break;
			}

		}
	}
	
}
