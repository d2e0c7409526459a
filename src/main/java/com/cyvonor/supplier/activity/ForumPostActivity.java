/*
 * Lets the user write a forum topic with text and up to two pictures, then sends it to a remote
 * service. A tap on the post view checks the text first. It then either starts ForumPostThread
 * directly or uploads each picked picture on its own thread through uploadFile. Each upload
 * reports to the main-thread handler with message 3, which fills urls by slot; once every expected
 * result has arrived, the post thread sends those addresses as pic1 and pic2. Pictures come back
 * from the gallery or camera in onActivityResult, show as square previews in picLL, and their
 * paths are kept in pathList in the same order.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Patient;
import com.cyvonor.thirdparty.icon.ModifyAvatarDialog;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.MyLinearLayout4;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.MyXYImageView;
import com.cyvonor.view.MyXYImageView16;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发表论坛主题
 */
public class ForumPostActivity extends Activity implements View.OnClickListener {
	private EditText contentET;
	private MyTextView addPicTV;
	private MyXYImageView addIV;
	private MyLinearLayout4 picLL;
	private LayoutInflater inflater;
	private DialogLoading dialog_load;
	private int groupId;

	/**
	 * Set to true only when posting without pictures, and cleared by ForumPostThread when it ends,
	 * so a second tap cannot start another post while one is running.
	 */
	private boolean isLoading = false;
	private int screenWidth;
	private String content;
	/**
	 * isUploading stays true from the start of picture uploads until the handler has counted every
	 * upload result; post taps in that window only show a toast.
	 */
	private boolean isUpdatingNickName,isUploading;
	private SharedPreferences sharedata;
	private String mNickName;
	private String mAccountNo;
	/**
	 * Local file paths of the picked pictures, in the same order as their preview views, capped at
	 * two by the add_iv check.
	 */
	private List<String> pathList;
	/**
	 * Number of upload threads started for this post, min(2, pathList.size()), which is how many
	 * message-3 results the handler waits for.
	 */
	private int upLoadThreadCount;
	/**
	 * Two slots indexed by the order passed to uploadFile; a slot still null after its result
	 * arrives means that upload gave no address.
	 */
	private String[] urls;
	private int resultNumber;

	/**
	 * Built on the main thread, so background threads send messages here to touch views and the
	 * shared upload counters: 1 finishes with RESULT_OK, 2 shows the server message, 3 records one
	 * upload result, 4 starts a post, 5 re-enables posting.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String info = null;
			switch (msg.what) {
			case 1:
				if(dialog_load.isShowing())
					dialog_load.dismiss();
				setResult(RESULT_OK);
				finish();
				break;
			case 2:
				if(dialog_load.isShowing())
					dialog_load.dismiss();
				postTV.setEnabled(true);
				info = (String) msg.obj;
				Toast.makeText(ForumPostActivity.this, info, Toast.LENGTH_SHORT)
						.show();
				break;
			// With two pictures, upLoadThreadCount is 2: a result with arg1 1 fills urls[1] and
			// resultNumber becomes 1; the next fills urls[0], resultNumber reaches 2 and the null
			// check runs over both slots.
			case 3:
				resultNumber++;
				info = (String)msg.obj;
				urls[msg.arg1] = info;
				if (resultNumber >=upLoadThreadCount) {
					isUploading = false;
					boolean uploadFailed = false;
					for (int i = 0; i < upLoadThreadCount; i++) {
						if (urls[i] == null)
							uploadFailed = true;
					}
					if (uploadFailed) {
						urls = new String[2];
						if(dialog_load.isShowing())
							dialog_load.dismiss();
						postTV.setEnabled(true);
						Toast.makeText(ForumPostActivity.this, "图片上传失败", Toast.LENGTH_SHORT)
								.show();
					} else {
						new ForumPostThread().start();
					}
				}
				break;
			// Repeats the posting branch of onClick without the text checks and without disabling
			// postTV.
			case 4:
				if (!isLoading) {
					dialog_load.show();
					if(pathList.size()==0){
						isLoading = true;
						new ForumPostThread().start();
					}else{
						isUploading=true;
						upLoadThreadCount = Math.min(2, pathList.size());
						resultNumber = 0;
						for(int i=0;i<upLoadThreadCount;i++){
							uploadFile(pathList.get(i), i);
						}
					}
				}
				break;
			case 5:
				if(dialog_load.isShowing())
					dialog_load.dismiss();
				postTV.setEnabled(true);
				break;
			}
		}
	};
	private TextView postTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_post);
		DisplayMetrics metric = getResources().getDisplayMetrics();
		screenWidth = metric.widthPixels;
		upLoadThreadCount = 0;
		resultNumber =0;
		isUpdatingNickName = false;
		urls = new String[2];
		isUploading = false;
		float scaledDensity = metric.scaledDensity;
		pathList = new ArrayList<String>();
		contentET = (EditText) findViewById(R.id.content_et);
		// The text box is 0.618 of the screen width tall, e.g. a 1080 px wide screen gives (int)
		// 667.44 = 667 px.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (screenWidth * 0.618));
		contentET.setLayoutParams(layoutParams);
		// setTextSize takes sp, so dividing by scaledDensity makes the text about 1/18 of the
		// screen width in pixels: with 1080 px and scaledDensity 3 this is 20 sp, or 60 px.
		contentET.setTextSize(screenWidth / (18 * scaledDensity));
		contentET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only dims or brightens the post label as a hint; the real length check runs in
				// onClick.
				if(s.toString().trim().length()<10){
					postTV.setTextColor(getResources().getColor(R.color.lightwhite));
				}else{
					postTV.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});
		backTV = (TitleImageView) findViewById(R.id.toback);
		backTV.setOnClickListener(this);
		postTV = (TextView) findViewById(R.id.post_tv);
		postTV.setOnClickListener(this);
		picLL = (MyLinearLayout4) findViewById(R.id.pic_ll);
		addPicTV = (MyTextView) findViewById(R.id.add_pic_tv);
		addPicTV.setTextScale(18);
		inflater = LayoutInflater.from(this);
		addIV = (MyXYImageView) findViewById(R.id.add_iv);
		addIV.setOnClickListener(this);

		// The account number falls back to an empty string when "loginname" is absent, and it is
		// later used as the key for the stored patient JSON.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");

		mNickName = "";
		dialog_load = new DialogLoading(this);
		// groupId is -1 when the starting intent carries no "groupId" extra, and it is sent as
		// text in the post request.
		groupId = getIntent().getIntExtra("groupId", -1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_tv:
			// Blocks a new post while picture uploads are still being counted by the handler.
			if(isUploading){
				Toast.makeText(ForumPostActivity.this, "图片上传中", Toast.LENGTH_SHORT).show();
				break;
			}
			content = contentET.getText().toString().trim();
			if (content.length() == 0) {
				Toast.makeText(ForumPostActivity.this, "发帖内容不能为空", Toast.LENGTH_SHORT)
						.show();
				return;
			} else if (content.length() < 10) {
				Toast.makeText(ForumPostActivity.this, "发帖内容不得少于10个字符",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 设置用户NickName
			if (mNickName != null || mNickName.equals("")) {
				// When a patient JSON is stored and the nickname is still empty, this tap only
				// builds the nickname from the first character of the full name plus "女士" or "先生"
				// and returns, so posting happens on a later tap.
				String patientinfo = sharedata.getString(mAccountNo, "");
				if (!patientinfo.equals("")) {
					Gson gson = new Gson();
					Patient currentPatient = gson.fromJson(patientinfo,
							Patient.class);
					if (mNickName == null || mNickName.equals("")) {
						String sex = "先生";
						if (currentPatient != null
								&& currentPatient.getSex() != null
								&& currentPatient.getSex().equals("女"))
							sex = "女士";
						mNickName = currentPatient.getFullName().substring(0, 1)
								+ sex;
						if (!isUpdatingNickName) {
							isUpdatingNickName = true;
						}
						return;
					}
				}
			}
			// 发贴
			if (!isLoading) {
				// postTV stays disabled until the handler re-enables it on message 2, on message 5
				// or on an upload failure, or the activity finishes on message 1.
				postTV.setEnabled(false);
				dialog_load.show();
				if(pathList.size()==0){
					isLoading = true;
					new ForumPostThread().start();
				}else{
					isUploading=true;
					// Only the first two paths are uploaded, matching the two slots in urls.
					upLoadThreadCount = Math.min(2, pathList.size());
					resultNumber = 0;
					for(int i=0;i<upLoadThreadCount;i++){
						uploadFile(pathList.get(i), i);
					}
				}
			}
			break;
		case R.id.add_iv:
			// Keeps pathList at two pictures or fewer, which the two-slot urls array relies on.
			if(pathList.size()>=2){
				Toast.makeText(ForumPostActivity.this, "最多只能添加两张图片", Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog's two callbacks start the gallery picker or the camera, and their results
			// come back to onActivityResult under the request codes declared below.
			ModifyAvatarDialog dialog = new ModifyAvatarDialog(this) {
				@Override
				public void doGoToImg() {
					dismiss();
					Intent intent = new Intent();
					/** 开启Pictures画面Type设定为image */
					intent.setAction(Intent.ACTION_PICK);
					intent.setType("image/*");

					ForumPostActivity.this.startActivityForResult(intent, FLAG_CHOOSE_IMG);
				}

				@Override
				public void doGoToPhone() {
					dismiss();
					String state = Environment.getExternalStorageState();
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						try {
							// The photo file is named from the current time in milliseconds plus
							// ".png", and the name is kept in a static field so onActivityResult
							// can rebuild the same path; with no camera app the exception is
							// swallowed and nothing happens.
							localTempImageFileName = "";
							localTempImageFileName = String.valueOf((new Date())
									.getTime()) + ".png";
							File filePath = FILE_PIC_SCREENSHOT;
							if (!filePath.exists()) {
								filePath.mkdirs();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							File f = new File(filePath, localTempImageFileName);
							Uri u = Uri.fromFile(f);
							intent.putExtra("orientation", 0);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
							ForumPostActivity.this.startActivityForResult(intent,
									FLAG_CHOOSE_PHONE);
						} catch (ActivityNotFoundException e) {
						}
					}
				}
			};
			// The dialog title is centered and sized to 25 dp through spans over the whole string.
			AlignmentSpan.Standard as = new AlignmentSpan.Standard(
					Layout.Alignment.ALIGN_CENTER);
			AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(25, true);
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();

			String str = getString(R.string.gl_choose_title);

			ssBuilder.append(str);

			ssBuilder.setSpan(as, 0, str.length(),
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体样式
			ssBuilder.setSpan(sizeSpan, 0, str.length(),
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			dialog.setTitle(ssBuilder);
			dialog.show();
			break;
		case R.id.toback:
			finish();
			break;
		}
	}

	/**
	 * Request codes 5 and 6 let onActivityResult tell gallery results from camera results.
	 */
	private static final int FLAG_CHOOSE_IMG = 5;
	public static final String IMAGE_PATH = "anansupplier";
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	/**
	 * The directory on external storage where camera photos are written before they are previewed
	 * and uploaded.
	 */
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static String localTempImageFileName = "";
	private TitleImageView backTV;
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// A gallery URI with an authority is resolved to a file path through the MediaStore DATA
		// column; without an authority its path is used directly. Each failure shows "图片没找到" and
		// adds nothing.
		if(requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {  
           if (data != null) {
				Uri originalUri = data.getData();

				if (!TextUtils.isEmpty(originalUri.getAuthority())) {

					String[] column = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(originalUri,
							column, null, null, null);

					if (cursor == null) {
						Toast.makeText(ForumPostActivity.this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}

					if (!cursor.moveToFirst() || cursor.getColumnIndex(column[0]) < 0) {
						cursor.close();
						Toast.makeText(ForumPostActivity.this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}

					String filePath = cursor.getString(cursor.getColumnIndex(column[0]));

					cursor.close();// 释放Cursor对象

					if (filePath == null) {
						Toast.makeText(ForumPostActivity.this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}

					Log.i("iamge path", "path=" + filePath);
					// The preview is inserted at index pathList.size() before the path is
					// appended, so view and path take matching positions.
					addPic(filePath,pathList.size());
					pathList.add(filePath);
				} else {
					Log.i("iamge path", "path=" + originalUri.getPath());
					addPic(originalUri.getPath(), pathList.size());
					pathList.add(originalUri.getPath());
				}
			}
		}else if(requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK){
			// Rebuilds the camera file path from the static name set when the capture started.
			File temp = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
			Log.i("iamge path", "path=" + temp.getAbsolutePath());
			String path = temp.getAbsolutePath();
			if (path != null && !path.equals("")) {
				addPic(path,pathList.size());
				pathList.add(path);
			}
			
		}
	}
	
	/**
	 * The delete button removes this preview view and the first pathList entry equal to its path.
	 */
	private void addPic(final String path,int index) {
		final View view = inflater.inflate(R.layout.view_forum_pic, null);
		MyXYImageView imageView = (MyXYImageView) view.findViewById(R.id.image);
		imageView.setImageBitmap(createBitmap(path));
		picLL.addView(view, index);
		MyXYImageView16 deleteIV = (MyXYImageView16)view.findViewById(R.id.delete_iv);
		deleteIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				picLL.removeView(view);
				pathList.remove(path);
			}
		});
	}
	
	/**
	 * The first decode reads only the bounds, and the sample size doubles while both sides exceed
	 * a quarter of the screen width. With a 1080 px screen (limit 270), a 4000x3000 image goes 1,
	 * 2, 4, 8, 16, since at 16 the width is 250 and the loop stops. The result is then
	 * centre-cropped to a square of its shorter side, and any exception, such as an undecodable
	 * file, returns null.
	 */
	public Bitmap createBitmap(String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int imgWidth = opts.outWidth;
			int imgHeight = opts.outHeight;
			int sampleSize = 1;
			final int REQUIRE_SIZE = screenWidth / 4;
			while ((imgWidth / sampleSize > REQUIRE_SIZE)
					&& (imgHeight / sampleSize) > REQUIRE_SIZE) {
				sampleSize *= 2;
			}

			opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			opts.inJustDecodeBounds = false;
			opts.outHeight = 0;
			opts.outWidth = 0;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

			if (bitmap.getHeight() == bitmap.getWidth()) {
				return bitmap;
			} else if (bitmap.getHeight() > bitmap.getWidth()) {
				return ThumbnailUtils.extractThumbnail(bitmap,
						bitmap.getWidth(), bitmap.getWidth());
			} else {
				return ThumbnailUtils.extractThumbnail(bitmap,
						bitmap.getHeight(), bitmap.getHeight());
			}			
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The file name is the text after the last '/'. The worker thread sends one message 3 with
	 * arg1 set to order, carrying the returned "result" string only when errorCode is "ACK"; any
	 * other reply, an empty reply or an exception sends it with no obj, which the handler counts
	 * as a failure.
	 */
	public void uploadFile(final String filePath,final int order) {
		final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg;
				boolean hasSend=false;
				try {
					String response = FileUploadUtil.uploadForumPicFile("http://m.forum-service.example/gateway/uploadPic.action?picType=topic", filePath, fileName);
					if (response != null && !response.equals("")) {
						Log.e("上传图片返回值", response);
						JSONObject obj = new JSONObject(response);
						String errorCode = obj.getString("errorCode");
						if (errorCode != null && errorCode.equals("ACK")) {
							String result = obj.getString("result");
							if (result != null ) {
								//返回存储地址
								msg = handler.obtainMessage(3);
								msg.arg1 = order;
								msg.obj = result;
								msg.sendToTarget();
								hasSend=true;
							}
						}
					}else{
						Log.e("上传图片返回值", "为空");
					}
					if(!hasSend){
						msg = handler.obtainMessage(3);
						msg.arg1 = order;
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg = handler.obtainMessage(3);
					msg.arg1 = order;
					msg.sendToTarget();
				}
			}
		}).start();
	}

	private class UpdateNickNameThread extends Thread {
	}

	/**
	 * Posts the text, the account number as both sender and doctor account, the type "doctor", the
	 * two picture addresses and groupId. An "ACK" reply sends message 1, and another reply with a
	 * "message" field sends message 2 with that text. Anything else, including a null reply or an
	 * exception, sends message 5. isLoading is reset on both the normal path and the exception
	 * path.
	 */
	private class ForumPostThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("content", content);
				Log.e("content",content);
				paramsMap.put("fromAccountNo", mAccountNo);
				Log.e("fromAccountNo",mAccountNo);
				paramsMap.put("fromAccountType", "doctor");
				Log.e("fromAccountType","doctor");
				paramsMap.put("doctorAccountNo", mAccountNo);
				Log.e("doctorAccountNo",mAccountNo);
				paramsMap.put("pic1", urls[0]);
				Log.e("pic1",""+urls[0]);
				paramsMap.put("pic2", urls[1]);
				Log.e("pic2",""+urls[1]);
				paramsMap.put("groupId", groupId+"");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.forum-service.example/gateway/addTopicV2.action", paramsMap);
				boolean hasSend = false;
				if (result != null) {
					// Called only after a non-null response from the synchronous post.
					WebRequestUtils.getInstance(getApplicationContext()).setDefaultSetting();
					Log.e("收到发布主题返回值", result);
					JSONObject obj = new JSONObject(result);
					if(obj.has("errorCode")){
						String errorCode = obj.getString("errorCode");
						if (errorCode != null && errorCode.equals("ACK")) {
							
							handler.sendEmptyMessage(1);
							hasSend = true;
						}else if(obj.has("message")){
							String message = obj.getString("message");
							if (message != null) {
								Message msg = handler.obtainMessage(2);
								msg.obj = message;
								msg.sendToTarget();
								hasSend = true;
							}
						}
					}
				} 
				if(!hasSend) {
					handler.sendEmptyMessage(5);
				}
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(5);
			}
			super.run();
		}
	}

}
