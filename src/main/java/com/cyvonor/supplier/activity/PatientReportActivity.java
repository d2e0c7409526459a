/*
 * Lets a patient attach a photo of a prescription, record or test sheet and send it to a doctor.
 * The photo comes from the camera or the gallery, is stored in localPath and is previewed. On
 * confirm, the file is uploaded on a worker thread, and the server path it returns is kept in pic.
 * MyHandler then brings control back to the main thread, which posts a medical-record request
 * carrying pic. Only an "ACK" reply to that request sends the local file to doctorAccountNo as a
 * one-to-one chat image message, so a picture must be chosen before saving.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.R;
import com.cyvonor.thirdparty.zoomimage.PictureShowActivity;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.ImageMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Receives the reply to the medical-record POST through onSuccess or onFailure; onLoading is left
 * empty.
 */
public class PatientReportActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

	@ViewInject(click="click",id=R.id.toback)
	private ImageView tobackIV;

	/**
	 *  上传图片的区域
	 */
	@ViewInject(click="click",id=R.id.rl_upload_pic)
	private RelativeLayout uploadPicRL;

	/**
	 *  预览图片区域
	 */
	@ViewInject(click="click",id=R.id.rl_selected_pic)
	private RelativeLayout previewRL;

	/**
	 *  预览图片
	 */
	@ViewInject(id=R.id.iv_selected_pic)
	private ImageView selectedPicIV;

	/**
	 *  跳过
	 */
	@ViewInject(click="click",id=R.id.tv_skip)
	private TextView skipTV;

	/**
	 *  保存
	 */
	@ViewInject(click="click",id=R.id.tv_save)
	private TextView saveTV;

	/**
	 *  个人信息的
	 */
	@ViewInject(id=R.id.tv_patient_info)
	private TextView patientTV;

	/**
	 *  头像
	 */
	@ViewInject(id=R.id.iv_pic)
	private MyRoundImageView2 iconIV;
	@ViewInject(id=R.id.tv_content)
	private TextView contentTV;
	/**
	 * Static, so it is shared by every instance; it holds the camera output file name between
	 * launching the camera and handling its FLAG_CHOOSE_PHONE result.
	 */
	private static String localTempImageFileName = "";

	/**
	 *  登录名
	 */
	private String accountNo;

	private String fullName;
	private Context context;

	/**
	 *  加载图片
	 */
	private ImageDownLoader mImageDownLoader;

	/**
	 * Request codes for the gallery pick, the camera capture and the cropped-image result; each
	 * one selects a branch in onActivityResult.
	 */
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static final int FLAG_MODIFY_FINISH = 7;
	private SharedPreferences sharedata;
	private DialogSelect existDialog;
	private MyHandler handler;
	/**
	 * Server-side path returned by a successful upload and sent as "pic1"; it is written from the
	 * upload thread and cleared by the delete button.
	 */
	private String pic;
	private String doctorAccountNo;
	private DialogMsgOpt forceDialog;
	/**
	 * Absolute path of the chosen local image, set only in initSelectedPic and read by the
	 * preview, the upload and the chat message.
	 */
	private String localPath;
	private Patient patient;

	@Override
	public void onLoading(long count, long current) {
	}

	// 使用WeakReference持有Activity
	static class MyHandler extends Handler {
		WeakReference<PatientReportActivity> mActivity;

		MyHandler(PatientReportActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference may be cleared once the activity is gone, and the message is then
			// dropped.
			PatientReportActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			switch (msg.what) {
			case 1:
				// 上传文件成功，发送添加就诊记录请求
				theActivity.addMedicalRecord();
				break;
			case 2:
				theActivity.hideLoadingDialog();
				Toast.makeText(theActivity, "上传失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patient_report);
		context = this;
		mImageDownLoader = new ImageDownLoader(context);
		sharedata = SupplierApplication.getContext().getSharedPreferences("data",Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		handler = new MyHandler(this);
		doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
		patient = (Patient) getIntent().getSerializableExtra("patient");
		fullName = patient.getFullName();
		initView();

		// The text is built twice, once here and once as str1 below, so each indexOf position in
		// str1 is also a valid span range here.
		SpannableString spannableString = new SpannableString("请上传您的门诊处方单("
				+ "如果没有请上传病历或检查单"
				+ "),"
				+ "这样医生才能认出您。" + "(仅医生可见)");
		// 需要设置颜色的关键字
		String[] charList = new String[]{"门诊处方单", "病历", "检查单"};
		for (String item : charList) {
			String       str1 = "请上传您的门诊处方单(" + "如果没有请上传病历或检查单" + "),"
					+ "这样医生才能认出您。"
					+ "(仅医生可见)";
			// 开始查找位置
			int start = str1.indexOf(item);

			if (start >= 0) {
				int end = start + item.length();
				// 创建一个 ForegroundColorSpan 对象，并设置前景色为蓝色
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#3789E8"));
				// 将颜色设置应用到 SpannableString 上
				spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}
		contentTV.setText(spannableString);
	}

	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_skip:
			// Skipping returns RESULT_OK to the caller without uploading anything.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.rl_upload_pic:
			showTakePictureSelect();
			break;
		case R.id.tv_save:
			existDialog = new DialogSelect(context, "确定发送给医生吗？", "", "确定", "取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("处理中");
						// The "处理中" dialog stays up until a handler message, onSuccess or
						// onFailure hides it, although uploadFile first shows its own "更新中"
						// dialog.
						sendPicToDoctor();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					default:
						break;
					}
				}
			});
			existDialog.show();
			break;
		case R.id.rl_selected_pic:
			Intent intent = new Intent(context, PictureShowActivity.class);
			// 需要告诉activity是local还是url
			intent.putExtra("localPath", localPath);
			intent.putExtra("isDemo", "N");
			context.startActivity(intent);
			break;
		// Drops the uploaded server path and shows the upload area again; localPath keeps its
		// previous value.
		case R.id.iv_del:
			pic = "";
			previewRL.setVisibility(View.GONE);
			uploadPicRL.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void sendPicToDoctor(){
		// The upload's file name is the last segment of localPath.
		File file = new File(localPath);
		uploadFile(localPath, file.getName());
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView(){
		if (patient == null) {
			return;
		}
		refreshDoctorIcon();
		// Joins the non-blank parts with commas, for example name, sex "男" and age 30 give
		// "name,男,30岁"; an age that is null or 0 is left out, as are a blank sex and a blank
		// marriage.
		StringBuilder sb = new StringBuilder();
		sb.append(patient.getFullName());
		if (!UtilString.isBlank(patient.getSex())) {
			sb.append(",").append(patient.getSex());
		}

		if (patient.getAge() != null && patient.getAge() > 0) {
			sb.append(",").append(patient.getAge()).append("岁");
		}

		if (!UtilString.isBlank(patient.getMarriage())) {
			sb.append(",").append(patient.getMarriage());
		}

		patientTV.setText(sb.toString());
	}

	/**
	 * 添加就诊记录
	 */
	private void addMedicalRecord(){
		// With no network the request is not sent and only a toast is posted through the handler.
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			sendToast(handler, 1, Toast.LENGTH_SHORT, "请检查网络");
			return;
		}
		String addMedicalRecordUrl = "http://m.app.example/gateway/addMedicalRecordByPatient.action";
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountType", "patient");
		params.put("fromAccountNo", accountNo);
		params.put("pic1", pic);
		params.put("fullName", fullName);

		showLoadingDialog("发送中");
		// The reply is delivered to onSuccess or onFailure with the same URL, which onSuccess uses
		// to tell requests apart.
		WebRequestUtils.getInstance(getApplicationContext())
		.asynPost(addMedicalRecordUrl, params, this);
	}

	@Override
	public void onSuccess(String webUrl, String result) {
		hideLoadingDialog();
		Gson gson = new Gson();
		Result object = gson.fromJson(result, Result.class);
		// A null parse result or a null code is treated as "", so only a reply from this URL whose
		// code is exactly "ACK" goes on to send the chat message.
		String errorCode = object != null ? object.getErrorCode() : null;
		if (errorCode == null) {
			errorCode = "";
		}
		if (TextUtils.equals(webUrl, "http://m.app.example/gateway/addMedicalRecordByPatient.action")
				&& errorCode.equals("ACK")) {
			// 发送图片给医生
			sendMsg();
		}
	}

	/**
	 *  发送图片
	 */
	private void sendMsg(){
		File file = new File(localPath);
		// A missing or zero-length file stops the send with a toast.
		if (!file.exists() || file.length() <= 0) {
			Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
			return;
		}

		// The limit is 10 * 1024 * 1024 = 10485760 bytes; a larger file is not sent.
		if (file.length() > 10 * 1024 * 1024) {
			Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// Opens a one-to-one conversation with the doctor's account; after a successful send
			// the message is passed to MessageEvent so that listeners see it.
			TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, doctorAccountNo);
			ImageMessage imageMessage = new ImageMessage(localPath, false);
			conversation.sendMessage(imageMessage.getMessage(), new TIMValueCallBack<TIMMessage>() {
				@Override
				public void onError(int i, String s) {

				}

				@Override
				public void onSuccess(TIMMessage timMessage) {
					MessageEvent.getInstance().onNewMessage(timMessage);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(String error) {
		hideLoadingDialog();
	}

	/**
	 * 加载头像
	 */
	private void refreshDoctorIcon() {
		// With no avatar path, the patient object itself is given the default path before the URL
		// is built.
		if (TextUtils.isEmpty(patient.getPic())) {
			patient.setPic("/media/account/icon_man.png");
		}
		String          imgUrl          = "http://image.app.example" + patient.getPic();

		// 读取缓存的bitmap
		String          localSaveKey    = imgUrl.replaceAll("[^\\w]", "");
		Bitmap cacheBitmap = mImageDownLoader.showCacheBitmap(localSaveKey);
		if (cacheBitmap == null) {
			Bitmap defaultBitmap = BitmapUtil.ReadBitmapById(context,
					R.drawable.icon_man3x);
			// The tag records the requested URL, and the listener sets the bitmap only if the tag
			// still equals the URL it loaded.
			iconIV.setTag(imgUrl);
			mImageDownLoader.downloadImage(imgUrl, defaultBitmap,
					new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (iconIV != null && bitmap != null) {
								String mUrl = (String) iconIV.getTag();
								if (mUrl.equals(url)) {
									iconIV.setImageBitmap(bitmap);
								}
							}
						}
					});
		} else {
			iconIV.setImageBitmap(cacheBitmap);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			if(requestCode == FLAG_CHOOSE_IMG){
				if (data != null) {
					Uri uri = data.getData();
					// A URI with an authority is resolved through the MediaStore DATA column;
					// otherwise the URI path is used directly as the file path.
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						//查询选择图片
						Cursor cursor = context.getContentResolver().query(
								uri,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						//返回 没找到选择图片
						if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
							if (null != cursor) cursor.close();
							Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT)
							.show();
							return;
						}
						//光标移动至开头 获取图片路径
						cursor.moveToFirst();
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Log.i("iamge path", "path=" + path);
						initSelectedPic(path);
					} else {
						Log.i("iamge path", "path=" + uri.getPath());
						initSelectedPic(uri.getPath());
					}
				}
			} else if (requestCode == FLAG_CHOOSE_PHONE) {
				// The camera was told to write to this file, so the result is read from the folder
				// and the remembered name instead of from data.
				File file = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
				initSelectedPic(file.getAbsolutePath());
			}
			// 裁剪头像返回
			else if (requestCode == FLAG_MODIFY_FINISH) {
				if (data != null) {
					String path = data.getStringExtra("path");
					if (UtilString.isBlank(path)) {
						return;
					}
					Log.i("image path", "截取到的图片路径是 = " + path);
					File file = new File(path);
					if (file.exists()) {
						//设置图片
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						ImageCache.getInstance().save(accountNo, bitmap);
						String pic_suffix = path.substring(path.lastIndexOf("."));
						// 图片保存路径
						String path1 = Environment.getExternalStorageDirectory()
								+ "/.anansupplier/account/icon/";
						String filename = accountNo +  pic_suffix;
						String savePath = savePhotoToSDCard(path1, filename, bitmap);
						String uploadUrl = "/.anansupplier/account/icon/"
								+ accountNo
								+ pic_suffix;
						Log.e("上传图片路径", savePath);
						// 上传头像到服务器
						uploadFile(savePath, filename);
					}
				}
			} else if (requestCode == ACTIVITY_REQUEST_TAKE_PICTRUE) {
				// The bottom selection activity returns the tapped label under "content", which is
				// matched against the same strings it was given.
				String content = data.getStringExtra("content");
				if (content == null) {
					content = "";
				}
				if (content.equals("拍照")) {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						try {
							localTempImageFileName = "";
							// The name is the current time in milliseconds plus ".png".
							localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
							File file = FILE_PIC_SCREENSHOT;
							if (!file.exists()) {
								file.mkdirs();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							File file2 = new File(file, localTempImageFileName);
							intent.putExtra("orientation", 0);
							// Before Android N a file Uri is passed; from N onward, file Uris
							// passed to other apps raise FileUriExposedException. So a MediaStore
							// row holding the target path is inserted, and its content Uri is
							// passed.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file2));
							} else {
								ContentValues contentValues =  new ContentValues(1);
								contentValues.put(MediaStore.Images.Media.DATA, file2.getAbsolutePath());
								intent.putExtra(MediaStore.EXTRA_OUTPUT, getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues));
							}
							// If no camera app exists, ActivityNotFoundException is caught and
							// nothing happens.
							startActivityForResult(intent,
									FLAG_CHOOSE_PHONE);
						} catch (ActivityNotFoundException e) {
						}
					}

				} else if (content.equals("从相册选择")) {
					// A gallery pick comes back under FLAG_CHOOSE_IMG.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent,
							FLAG_CHOOSE_IMG);

				}
			}
		}
	}

	/**
	 * 初始化待上传的图片
	 */
	private void initSelectedPic(String path){
		// The preview is switched in before decoding; if decodeFile returns null, the image view
		// is set to null while localPath stays set.
		localPath = path;
		previewRL.setVisibility(View.VISIBLE);
		uploadPicRL.setVisibility(View.GONE);
		// 加载本地图片
		try {
			Bitmap bm = BitmapFactory.decodeFile(localPath);
			selectedPicIV.setImageBitmap(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  上传文件至Server的方法
	 *  本地路径
	 *  文件名
	 */
	public void uploadFile(final String filePath, final String fileName) {
		try {
			// The dialog is shown on the calling thread; the network work runs on a new thread,
			// and its result comes back only as handler messages.
			showLoadingDialog("更新中");
			new Thread(new Runnable() {
				@Override
				public void run() {
					String response = FileUploadUtil.uploadFile("https://upload.app.example/uploadServlet", filePath, fileName);
					if (response != null && !response.equals("")) {
						Gson gson = new Gson();
						Result object = gson.fromJson(response, Result.class);
						if (object != null && object.getErrorCode() != null && "ACK".equals(object.getErrorCode())) {
							// An "ACK" reply with an empty result still counts as success, but pic
							// keeps whatever value it held before.
							if (!TextUtils.isEmpty(object.getResult())) {
								pic = object.getResult();
							}
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						// A null or empty response is treated the same as a non-"ACK" reply.
						handler.sendEmptyMessage(2);
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存图片
	 */
	public String savePhotoToSDCard(String folder, String fileName, Bitmap bitmap) {
		// Returns "" when external storage is not mounted. Otherwise it returns the target path
		// even if compression failed or the file was deleted after an exception.
		String path = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 保证文件夹存在,如果有,则什么都不做
			File fileFolder = new File(folder);
			if (!fileFolder.exists()) {
				fileFolder.mkdirs();
			}
			File file = new File(folder, fileName);
			path = file.getAbsolutePath();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				if (bitmap != null
						&& bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
					fos.flush();
				}
			} catch (FileNotFoundException e) {
				file.delete();
				e.printStackTrace();
			} catch (IOException e) {
				file.delete();
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return path;
	}

	/**
	 * 展示选择拍照和相册的对话框
	 */
	protected void showTakePictureSelect() {
		// From Android M, the camera and write-storage permissions must both be granted; if either
		// is missing, permission is requested and the user has to tap again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager. PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			requestCameraPermission();
			return;
		}

		Intent takePicIntent = new Intent();
		ArrayList<String> styleIds = new ArrayList<String>();
		// These labels must stay identical to the strings compared in the
		// ACTIVITY_REQUEST_TAKE_PICTRUE branch of onActivityResult.
		styleIds.add("拍照");
		styleIds.add("从相册选择");
		takePicIntent.putStringArrayListExtra("list", styleIds);
		takePicIntent.setClass(PatientReportActivity.this, BottomSelectDialogActivity.class);
		startActivityForResult(takePicIntent, BaseActivity.ACTIVITY_REQUEST_TAKE_PICTRUE);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the confirm dialog before the activity is destroyed, since a dialog still
		// showing after its activity ends leaks its window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}
}
