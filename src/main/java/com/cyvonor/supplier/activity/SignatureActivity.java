/*
 * Lets a doctor draw a signature on a pad, upload it as an image and register the uploaded path
 * with the server, or view the stored signature and start a new one. onCreate reads the cached
 * doctor JSON and picks view mode or draw mode. Saving writes the pad bitmap to a file and rejects
 * it if it is too small. The work then runs on worker threads in a fixed chain: uploadPic,
 * updateDoctorSignThread, then loadDoctorInfoThread. Each step reports to MyHandler through
 * message codes, and MyHandler updates the UI on the main thread.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Result;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SignaturePad;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignatureActivity extends BaseActivity implements View.OnClickListener{

	private SignaturePad mSignaturePad;
	private Button mClearButton,mSaveButton,mEditButton;
	private MyHandler handler;
	private RelativeLayout signRL;
	private ImageView backIV,signIV;
	private ImageDownLoader mImageDownLoader;
	/**
	 * Server-relative path of the signature image; it is read from the cached doctor and
	 * overwritten by the upload response before the update request sends it.
	 */
	private String doctorSignPic;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	/**
	 * Value of the "fromActivity" extra, normalised to an empty string so returnToFromPage can
	 * call equals without a null check.
	 */
	private String fromPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signature);
		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(this);
		initView();

		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		fromPage = getIntent().getStringExtra("fromActivity");
		fromPage = fromPage == null ? "":fromPage;

		// 从首选项中获取医生信息
		String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!doctorJson.equals("")) {
			com.google.gson.Gson gson = new com.google.gson.Gson();
			try {
				Doctor doctor = gson.fromJson(doctorJson, Doctor.class);
				doctorSignPic = doctor.getDoctorSignPic();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// Draw mode when no signature exists, otherwise view mode: the stored image is shown, the
		// pad is hidden and only the edit button is offered.
		if (TextUtils.isEmpty(doctorSignPic)) {
			mSaveButton.setVisibility(View.VISIBLE);
			mClearButton.setVisibility(View.VISIBLE);
			mEditButton.setVisibility(View.GONE);
		}else {
			mSaveButton.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.VISIBLE);
			signRL.setVisibility(View.VISIBLE);
			mSignaturePad.setVisibility(View.INVISIBLE);
			showSignPic();
		}
			// On API 23 and later, missing camera or storage permission triggers a request; the
			// return only ends onCreate early and skips nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
       //检查权限
       if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				 || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
       // 权限未授权。
       requestCameraPermission();
			 return;
		}

	}
	}


	private void initView(){
		backIV = (ImageView) findViewById(R.id.toback);
		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		// Save and clear are enabled only while the pad holds strokes, so an empty pad cannot be
		// saved.
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onSigned() {
				mSaveButton.setEnabled(true);
				mClearButton.setEnabled(true);
			}
			@Override
			public void onClear() {
				mSaveButton.setEnabled(false);
				mClearButton.setEnabled(false);
			}
		});

		mClearButton = (Button) findViewById(R.id.clear_button);
		mSaveButton = (Button) findViewById(R.id.save_button);
		mEditButton = (Button) findViewById(R.id.btn_edit_sign);

		signIV = (ImageView) findViewById(R.id.iv_doctorsign);
		signRL = (RelativeLayout) findViewById(R.id.rl_doctorsign);

		backIV.setOnClickListener(this);
		// Edit switches back to draw mode with an empty pad; the old image stays on the server
		// until a new one is saved.
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignaturePad.clear();
				mSaveButton.setVisibility(View.VISIBLE);
				mClearButton.setVisibility(View.VISIBLE);
				mEditButton.setVisibility(View.GONE);
				signRL.setVisibility(View.GONE);
				mSignaturePad.setVisibility(View.VISIBLE);
			}
		});
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignaturePad.clear();
			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Bitmap originBitmap = mSignaturePad.getSignatureBitmap();

					// Each save writes to the same fixed file under a hidden folder on external
					// storage, replacing the previous file.
					File folder = new File(Environment.getExternalStorageDirectory() + "/.anansupplier/");
					if(!folder.exists()){
						folder.mkdirs();
					}
					//如果之前有签名图，则先删除之前的图，然后在进行保存
					File fileDelete = new File(folder,"signature"+".jpg");
					fileDelete.delete(); //删除文件
					File fileSig = new File(folder,"signature"+".jpg");

					boolean saveOK = saveBitmapToJPG(originBitmap,fileSig);

					File signFile= new File(fileSig.getAbsolutePath());
					// GetFileSize returns whole kilobytes, rounded down, so a file under 3072
					// bytes counts as too sparse to be a signature. For example, 2900 bytes gives
					// 2 and is rejected, while 3100 bytes gives 3 and is accepted.
					if(signFile.exists() && (GetFileSize(signFile) <  3)){

						// Code 3 hides the loading dialog, if one is showing, and toasts errorMsg.
						Message msg = handler.obtainMessage(3);
							Bundle data = msg.getData();
							data.putString("errorMsg", "处方签名不符合规范，请重签");
							handler.sendMessage(msg);
						return;
					}

					if(saveOK){
						uploadPic(fileSig.getAbsolutePath());
					}else{
						Message msg = handler.obtainMessage(3);
						Bundle data = msg.getData();
						data.putString("errorMsg", "处方签名更新失败");
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();

					Message msg = handler.obtainMessage(3);
					Bundle data = msg.getData();
					data.putString("errorMsg", "处方签名更新失败");
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Returns the size in whole kilobytes, truncated. A missing path or a directory returns 0.
	 */
	private long GetFileSize(File file)
	{
		long size = 0;
		if(!file.exists())
		{
			return size;
		}
		else {
			if (file.isFile())
			{
				return (file.length()  / 1024);
			}

		}
		return size;
	}



	/**
	 * Returns the bitmap's memory footprint with the most precise call the running API level
	 * offers, falling back to row bytes times height.
	 */
	public static int getBitmapSize(Bitmap bitmap){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){    //API 19
			return bitmap.getAllocationByteCount();
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){//API 12
			return bitmap.getByteCount();
		}
		return bitmap.getRowBytes() * bitmap.getHeight();                //earlier version
	}

	/**
	 * Restores only the buttons to view mode; the pad and image visibility are left as they are.
	 */
	private void resetBtn(){
		mSaveButton.setVisibility(View.GONE);
		mClearButton.setVisibility(View.GONE);
		mEditButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Only when opened from the prescription page does it return the new path with RESULT_OK and
	 * close; from any other caller the activity stays open.
	 */
	private void returnToFromPage(){
		if(fromPage.equals("prescription")){
			Intent intent = new Intent();
			intent.putExtra("doctorSignPic",doctorSignPic);
			setResult(RESULT_OK,intent);
			finish();
		}
	}

	private void loadDoctorInfo(){
		new loadDoctorInfoThread().start();
	}

	/**
	 * Runs the upload off the main thread. The only success path is an "ACK" errorCode with a
	 * non-null result, which stores the new path and starts the server update. Every other
	 * outcome, including a JSONException from a missing key, falls through to the code 3
	 * upload-failure toast.
	 */
	private void uploadPic(final String fileName){
		showLoadingDialog();
		final String imagePath = fileName;
		new Thread(){
			@Override
			public void run() {

				try {
					String imageName = "signature.jpg";
					// 封装表单参数
					String result = FileUploadUtil.uploadForumPicFile(
							"http://upload.supplier.example/uploadServlet?picType=doctorSign",
							imagePath, imageName);
					if (!TextUtils.isEmpty(result)) {
						JSONObject obj = new JSONObject(result);
						if (obj.getString("errorCode") != null && obj.getString("errorCode").equals("ACK")) {
							// 上传图片成功后，处理业务逻辑
							doctorSignPic = obj.getString("result");
							if (doctorSignPic != null) {
								new updateDoctorSignThread().start();
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage(3);
				Bundle data = msg.getData();
				data.putString("errorMsg", "处方签名上传失败");
				handler.sendMessage(msg);
			}
		}.start();

	}

	public File getAlbumStorageDir(String albumName) {
			// Get the directory for the public pictures directory.
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
			// mkdirs also returns false when the directory already exists, so this log does not
			// always mean a failure.
			if (!file.mkdirs()) {
//				并没有创建文件夹，可以不做处理
				Log.e("SignaturePad", "Directory not created");
			}
			return file;
		}

	/**
	 * 将Bitmap以PNG格式写入指定文件
	 */

	public boolean saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
		boolean saveOK = false;
		try{
			FileOutputStream stream = new FileOutputStream( photo );
			saveOK = bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
			stream.flush();
			stream.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return saveOK;
	}

	@Override
	public void onClick(View v) {
		finish();

	}
	private void showSignPic(){
		String docSignUrl = "http://image.supplier.example" + this.doctorSignPic;
		// Stripping every non-word character turns the URL into a cache key made only of letters,
		// digits and underscores.
		String cacheKey = docSignUrl.replaceAll("[^\\w]", "");
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(cacheKey);
		if (bitmap == null) {
			Bitmap bmDefault = BitmapUtil.ReadBitmapById(this,R.drawable.anan_logo);
			final ImageView avatarView = signIV;
			// The view is tagged with the URL, and the callback sets the bitmap only if the tag
			// still matches, so a late download cannot overwrite a newer image.
			avatarView.setTag(docSignUrl);
			mImageDownLoader.downloadImage(docSignUrl, bmDefault,
					new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (avatarView != null) {
								if (bitmap != null
										&& ((String) avatarView
										.getTag()).equals(url)) {
									avatarView.setImageBitmap(bitmap);
								}
							}
						}
					});
		} else {
			signIV.setImageBitmap(bitmap);
		}
	}

	/**
	 * A weak reference keeps queued messages from holding a closed activity; once the activity has
	 * been collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SignatureActivity> mActivity;

		MyHandler(SignatureActivity activity) {
			mActivity = new WeakReference<SignatureActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final SignatureActivity theActivity = mActivity.get();
			if(theActivity ==null){
				return;
			}
			switch(msg.what){
				// Code 1 arrives after the server accepts the new path and refreshes the cached
				// profile; code 4 ends a failed refresh silently; code 5 completes the flow.
				case 1:
					theActivity.loadDoctorInfo();
					break;
				case 3:
					theActivity.hideLoadingDialog();
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 4:
					theActivity.hideLoadingDialog();
					break;
				case 5:
					theActivity.hideLoadingDialog();
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					theActivity.resetBtn();
					theActivity.returnToFromPage();
					break;
				default:
					break;
			}
		}
	}

	/***
	 * 加载用户信息
	 */
	private class loadDoctorInfoThread extends Thread{
		/**
		 * Fetches the doctor profile and caches the raw JSON, today's date and the binding flag
		 * under account-scoped keys. commit writes synchronously, which is acceptable because this
		 * runs off the main thread.
		 */
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				String jsonStr = WebRequestUtils.getInstance(SignatureActivity.this.getApplicationContext()).synPost(
						"https://m.supplier.example/gateway/getDoctorInfo.action", params);

				if (!TextUtils.isEmpty(jsonStr)) {
					String nowDateStr = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);

					com.google.gson.Gson gson = new com.google.gson.Gson();
					Doctor doctor = gson.fromJson(jsonStr,Doctor.class);
					sharedata.edit().putString("doctor" + doctorAccountNo, jsonStr)
							.putString("doctorupdatedate"+doctorAccountNo, nowDateStr).putInt("isWenxinBinded",doctor.getWenxinBinded()).commit();

					// Code 5 is sent only after the cache holds the profile with the new
					// signature, so the next onCreate opens in view mode.
					Message msg = handler.obtainMessage(5);
					Bundle data = msg.getData();
					data.putString("errorMsg", "处方签名更新成功");
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure reports code 4, which only closes the dialog; the signature is already
			// saved on the server by this point.
			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * 上传图片成功后，更新处方签名到后台
	 */
	private class updateDoctorSignThread extends Thread{

		@Override
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map<String,String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("doctorSignPic", doctorSignPic);
				String jsonStr = WebRequestUtils.getInstance(SignatureActivity.this.getApplicationContext()).synPost(
						"http://m.supplier.example/gateway/updateDoctorSignPic.action", params);
				if (!TextUtils.isEmpty(jsonStr)) {
					com.google.gson.Gson gson = new com.google.gson.Gson();
					Result result = gson.fromJson(jsonStr, Result.class);
					if(result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())){
						handler.sendEmptyMessage(1);
						return;
					}else{
						// If the body parses to null, this throws inside the try block, and the
						// catch below replaces the message with the network-error text.
						errorMsg = result.getMessage();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}

			// The fallback text covers an empty response and a server reply with no message.
			if(TextUtils.isEmpty(errorMsg)){
				errorMsg = "更新处方签名失败";
			}

			Message msg = handler.obtainMessage(3);
			Bundle data = msg.getData();
			data.putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}



}
