/*
 * Lets a doctor attach up to three prescription photos, a memo and a fee, then submit them as a
 * picture prescription for a patient. The slots in uploadPicPaths drive the grid, and submit
 * counts the real paths in them; if the doctor has no stored signature picture, the signature
 * screen runs first. gotoSubtmit then starts one upload thread per image. Every thread posts
 * what=3 to MyHandler with its slot index. When resultNumber reaches upLoadThreadCount,
 * UploadPrescriptionThread posts the form, and its reply (what 1, 2 or 5) decides whether the
 * finish page opens or a toast shows and submit is re-enabled.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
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
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.adapter.UploadPicGridAdapter;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片处方 发处方
 */
public class SimplePicturePrescriptionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Same object as this, kept for the dialogs, adapter and preference calls.
	 */
	private Context context;
	private static final int REQUEST_CAMERA = 0;
	/**
	 * Created in onCreate; every worker thread reports back through it, so results are handled on
	 * the thread that created it.
	 */
	private MyHandler handler = null;
	private GridView uploadPicGV;// 上传图片后展示
	/**
	 * Grid slots: a real file path, the placeholder "add" for the add tile, or "" for an empty
	 * tile; starts as ["add", "", ""].
	 */
	private List<String> uploadPicPaths;// 所有上传图片地址
	private UploadPicGridAdapter uploadAdapter;
	/**
	 * IMAGE_PATH is a compile-time constant, so it is already set when FILE_LOCAL initializes even
	 * though it is declared further down.
	 */
	public final static java.io.File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public final static java.io.File FILE_LOCAL = new java.io.File(FILE_SDCARD, SimplePicturePrescriptionActivity.IMAGE_PATH);
	public final static java.io.File FILE_PIC_SCREENSHOT = new java.io.File(FILE_LOCAL, "images/screenshots");
	private TitleImageView backTV;
	private String patientAccountNo;// 接受过来的
	private String diagnosis;
	private String recordContent;
	private Button submitBtn;
	private RelativeLayout rlMemo;
	private TextView tvMemo;
	private String memo;// 上传的图片的备注
	private TitleTextView ttvTitleName;
	private DialogLoading dialog_load;// 上传时的加载框
	private EditText costET;
	/**
	 * Sent as inquiryFee; it is overwritten from costET just before the prescription is posted.
	 */
	private String cost = "0";
	private SharedPreferences sharedata;
	private Doctor doctor;
	private DialogSelect existDialog;
	private LinearLayout prescriptionDemoLL;// 处方示例
	private RelativeLayout rlPatientInfo;// 患者的信息
	private RelativeLayout rlTip1;// 有患者信息时隐藏
	private TextView tvPatientInfo;// 患者信息
	/**
	 * Number of images in the current submission; resultNumber counts finished uploads, successful
	 * or failed, against it.
	 */
	private int upLoadThreadCount;
	private int resultNumber;
	/**
	 * When true, closing the success dialog clears the form for another prescription instead of
	 * finishing.
	 */
	private boolean again;
	private int screenWidth;// 屏幕的宽度
	/**
	 * Indexed by the slot position the image had in uploadPicPaths at submit time, and sent as
	 * picPath, picPath2 and picPath3.
	 */
	private String[] urls;// 界面上最多三张图片
	private DialogSelect uploadedDialog;
	/**
	 * Written by UploadPrescriptionThread from the server reply and read by gotoFinishPage after
	 * the what=1 message.
	 */
	private JSONArray expressInfo = null;
	public static final String IMAGE_PATH = "anansupplier";
	private Patient patient = null;// 选择了患者
	private String mAccountNo;
	private String patientInfo = "";
	private String sex;
	private String mobile;
	private String fullName;
	private String age;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_simple_picture_prescription);
		handler = new MyHandler(this);
		upLoadThreadCount = 0;
		resultNumber = 0;
		// Empty strings rather than nulls, so slots without an image are sent as "".
		urls = new String[]{"", "", ""};
		backTV = (TitleImageView) findViewById(R.id.toback);
		backTV.setOnClickListener(this);
		prescriptionDemoLL = (LinearLayout) findViewById(R.id.ll_view_demo);
		prescriptionDemoLL.setOnClickListener(this);
		rlPatientInfo = (RelativeLayout) findViewById(R.id.rl_patient_info);// 有患者信息时显示
		tvPatientInfo = (TextView) findViewById(R.id.tv_patient_info);
		rlTip1 = (RelativeLayout) findViewById(R.id.rl_tip1);// 有患者信息时隐藏
		costET = (EditText) findViewById(R.id.cost_et);
		submitBtn = (Button) findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(this);
		rlMemo = (RelativeLayout) findViewById(R.id.memo_rl);
		rlMemo.setOnClickListener(this);
		tvMemo = (TextView) findViewById(R.id.tv_memo);
		// May be replaced below by the account number of a passed-in patient.
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		// 如果有患者信息，显示患者信息，没有，显示默认信息
		patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patient != null) {// 有患者信息，显示患者信息
			patientAccountNo = patient.getAccountNo();
			// 制作一个字符串，显示出来
			patientInfo = "患者信息：" + patient.getFullName();
			sex = patient.getSex();
			if (!Util.isEmpty(sex)) {
				patientInfo = patientInfo + "," + sex;
			}
			if (patient.getAge() != null && patient.getAge() > 0) {
				patientInfo = patientInfo + "," + patient.getAge() + "岁";
			}
			mobile = patient.getMobile();
			if (!Util.isEmpty(mobile)) {
				patientInfo = patientInfo + "," + mobile;
			}
			rlPatientInfo.setVisibility(View.VISIBLE);
			tvPatientInfo.setText(patientInfo);
			rlTip1.setVisibility(View.GONE);
		} else {// 没有患者信息，显示默认信息，请填写患者信息
			rlPatientInfo.setVisibility(View.GONE);
			tvPatientInfo.setText("");
			rlTip1.setVisibility(View.VISIBLE);
		}
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		// Login name used as the sender account number (fromAccountNo) when posting.
		mAccountNo = sharedata.getString("loginname", "");
		dialog_load = new DialogLoading(this);
		ttvTitleName = (TitleTextView) findViewById(R.id.chat_tv_tousername);
		String title = getIntent().getStringExtra("title");
		if (!(TextUtils.isEmpty(title))) {
			ttvTitleName.setText(title);
		}
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		String loginName = sharedata.getString("loginname", "");
		// The fee is stored per login name, e.g. login "abc" reads key "inquiryFee_abc".
		String fee = sharedata.getString("inquiryFee_" + loginName, "");
		fee = TextUtils.isEmpty(fee) ? "" : fee;
		costET.setText(fee);
		// If this JSON is missing or fails to parse, doctor stays null, and submitting then goes
		// through the signature screen.
		String doctorStr = sharedata.getString("doctor" + loginName, "");
		if (!doctorStr.equals("")) {// 解析doctor
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		again = getIntent().getBooleanExtra("again", false);
		diagnosis = getIntent().getStringExtra("diagnosis");
		recordContent = getIntent().getStringExtra("recordContent");
		uploadPicGV = (GridView) findViewById(R.id.gv_upload_pic);
		uploadPicPaths = new ArrayList<String>();
		// Starting layout: one add tile followed by two empty tiles.
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		// The adapter is given the handler; what=6 messages carrying a "delPic" path in their data
		// trigger deletePicProcess.
		uploadAdapter = new UploadPicGridAdapter(context, handler, uploadPicPaths, screenWidth);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		handleCameraPermission();
	}

	/**
	 * 刷新GridView
	 */
	private void initUploadAdapter() {
		// Called after uploadPicPaths is rebuilt in place; the adapter holds the same list
		// instance.
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * 跳转到提交完成界面
	 */
	private void gotoFinishPage() {
		// The finish page receives the express info as a JSON string, and finish() keeps Back from
		// returning to this form.
		Intent intent = new Intent(SimplePicturePrescriptionActivity.this, PrescriptionFinishedActivity.class);
		intent.putExtra("fromActivity", "picture");
		if (expressInfo != null) {
			intent.putExtra("expressInfo", expressInfo.toString());
		}
		if (patient != null) {
			intent.putExtra("patient", patient);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 删除图片
	 */
	private void deletePicProcess(Message message) {
		// The path is read from the message's data bundle under "delPic"; a null or empty value is
		// ignored.
		String delPicPath = message.getData().getString("delPic");
		if (delPicPath != null && !delPicPath.equals("")) {
			delPic(delPicPath);
		}
	}

	/**
	 * 一张图片上传结束
	 */
	private void uplaodPictureSuccess(Message message) {
		// Runs for failed uploads too: they post what=3 with no obj, so that slot of urls becomes
		// null. Example: images in slots 0 and 1 give upLoadThreadCount 2, and the second message
		// (resultNumber 2) starts the post.
		resultNumber++;
		String url = (String) message.obj;
		urls[message.arg1] = url;
		if (resultNumber >= upLoadThreadCount) {
			// Memo and fee are read here on the handler's thread, so the posting thread only reads
			// fields.
			memo = tvMemo.getText().toString();
			cost = costET.getText().toString();
			new UploadPrescriptionThread().start();
		}
	}

	/**
	 * 提交处方失败
	 */
	private void submitPicturePreFailure(String msg) {
		// Closes the loading dialog and re-enables submit so the doctor can try again.
		if (dialog_load != null)
			dialog_load.dismiss();
		submitBtn.setEnabled(true);
		Toast.makeText(SimplePicturePrescriptionActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	private void showUploadedDialog(String msg) {
		if (dialog_load != null)
			dialog_load.dismiss();
		// Both buttons act the same: reset the form when again is set, otherwise return RESULT_OK
		// and close.
		uploadedDialog = new DialogSelect(context, msg, "", null, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel :
						uploadedDialog.dismiss();
						if (again) {
							refreshView();
						} else {
							setResult(RESULT_OK);
							finish();
						}
						break;
					case R.id.rl_confirm :
						uploadedDialog.dismiss();
						if (again) {
							refreshView();
						} else {
							setResult(RESULT_OK);
							finish();
						}
						break;
				}
			}
		});
		uploadedDialog.show();
	}

	/**
	 * 刷新界面
	 */
	private void refreshView() {
		// Clears images, uploaded URLs, fee and memo so the same screen can send another
		// prescription.
		submitBtn.setEnabled(true);
		urls = new String[]{"", "", ""};
		resetUploadPicPaths();
		costET.setText("");
		tvMemo.setText("");
		memo = "";
		cost = "";
	}

	/**
	 * 重置上传图片的地址
	 */
	private void resetUploadPicPaths() {
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取图片的绝对路径
	 */
	protected static String getAbsoluteImagePath(Context context, Uri uri) {
		// Queries the MediaStore DATA column for the URI and returns the value in the first row.
		String imagePath = "";
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		imagePath = cursor.getString(column_index);
		return imagePath;
	}

	/**
	 * 处方示例的identify
	 */
	private String getIdentify() {
		// Builds an android.resource URI string from the package, type and entry names of the demo
		// drawable, then returns File.getAbsolutePath of that string.
		String uri = "android.resource://" + getResources().getResourcePackageName(R.drawable.prescription_demo) + "/"
				+ getResources().getResourceTypeName(R.drawable.prescription_demo) + "/"
				+ getResources().getResourceEntryName(R.drawable.prescription_demo);
		java.io.File file = new java.io.File(uri);
		return file.getAbsolutePath();
	}

	@Override
	public void onClick(View v) {
		// The starting intent is reused as the outgoing intent, so its extras (patient, title and
		// so on) travel along; only the extras set here are replaced.
		Intent intent = getIntent();
		switch (v.getId()) {
			case R.id.ll_view_demo :
				Intent intentView = new Intent(SimplePicturePrescriptionActivity.this,
						PicturePreviewActivity.class);
				intentView.putExtra("url", getIdentify());
				intentView.putExtra("smallPath", getIdentify());
				intentView.putExtra("isDemo", "Y");
				startActivity(intentView);
				break;
			case R.id.memo_rl :
				intent.setClass(SimplePicturePrescriptionActivity.this, NameEditActivity.class);
				intent.putExtra("title", "请输入备注");
				intent.putExtra("number", false);
				intent.putExtra("content", tvMemo.getText().toString());
				// The memo editor's result comes back with resultCode 1, not RESULT_OK;
				// onActivityResult checks for that.
				startActivityForResult(intent, 3);
				break;
			case R.id.inquery_fee_rl :
				intent.setClass(SimplePicturePrescriptionActivity.this, EditActivity.class);
				intent.putExtra("title", "请输入咨询费");
				intent.putExtra("number", true);
				startActivityForResult(intent, 4);
				break;
			case R.id.toback :
				// Counts real images only, skipping the "add" and "" slots, to decide whether
				// leaving needs a confirmation.
				int upLoadPicCount = 0;
				for (String path : uploadPicPaths) {
					if (path != null && !path.equals("") && !path.equals("add")) {
						upLoadPicCount++;
						continue;
					}
				}
				if (upLoadPicCount > 0) {
					showExistDialog();
				} else {
					finish();
				}
				break;
			case R.id.btn_submit :
				int picNumber = 0;
				for (String path : uploadPicPaths) {
					if (path != null && !path.equals("") && !path.equals("add")) {
						picNumber++;
						continue;
					}
				}
				if (picNumber == 0) {
					Toast.makeText(SimplePicturePrescriptionActivity.this, "请添加至少一张图片",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A prescription is submitted only after a signature picture exists; request 5
				// resumes the submit once the signature screen returns one.
				if (doctor == null || TextUtils.isEmpty(doctor.getDoctorSignPic())) {
					intent.setClass(context, SignatureActivity.class);
					intent.putExtra("fromActivity", "prescription");
					startActivityForResult(intent, 5);
				} else {
					gotoSubtmit();
				}
				break;
		}
	}

	/**
	 * 显示存在处方的废弃提示
	 */
	private void showExistDialog() {
		existDialog = new DialogSelect(context, "您上传了处方,是否放弃？", "", "继续编辑", "放弃",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_cancel :// 放弃
								existDialog.dismiss();
								finish();
								break;
							case R.id.rl_confirm :
								existDialog.dismiss();
								break;
						}
					}
				});
		existDialog.show();
	}

	/**
	 * 上传图片处方
	 */
	private void gotoSubtmit() {
		// Count of real images; the thread index below instead counts every slot, so it equals
		// slot position. Example: ["a", "b", "add"] uploads a as 0 and b as 1.
		upLoadThreadCount = 0;
		int thread = 0;
		for (String path : uploadPicPaths) {
			if (path != null && !path.equals("") && !path.equals("add")) {
				upLoadThreadCount++;
				continue;
			}
		}
		if (upLoadThreadCount == 0) {
			Toast.makeText(SimplePicturePrescriptionActivity.this, "请添加至少一张图片",
					Toast.LENGTH_SHORT).show();
		} else {
			submitBtn.setEnabled(false);
			if (dialog_load != null) {
				dialog_load.show("上传中");
			}
			// Reset before any upload starts, so results from an earlier attempt are not counted.
			resultNumber = 0;
			for (String path : uploadPicPaths) {
				if (path != null && !path.equals("") && !path.equals("add")) {
					uploadFile(path, thread);
				}
				thread++;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Request 1 returns a picked or captured image path; request 27 passes its result
			// straight back to the caller; request 5 returns the signature.
			if (requestCode == 1) {// 系统相册,拍照
				String path = data.getStringExtra("path");
				if (path != null && !path.equals("")) {
					resetPath(path);
				}
			} else if (requestCode == 27) {
				setResult(Activity.RESULT_OK, data);
				finish();
			} else if (requestCode == 5) {// 返回签名
				String signPic = data.getStringExtra("doctorSignPic");
				if (!TextUtils.isEmpty(signPic)) {
					gotoSubtmit();
				} else {
					Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Checked outside the RESULT_OK branch because the memo editor answers with resultCode 1.
		if (requestCode == 3 && resultCode == 1) {
			String memo = data.getStringExtra("content");
			tvMemo.setText(memo);
		}
	}

	/**
	 * 重置图片的地址
	 */
	private void resetPath(String path) {
		// Keeps the existing real paths, appends the new one, and adds "add" while fewer than
		// three images remain. Example: ["a", "add"] plus "b" gives ["a", "b", "add"]; a third
		// image leaves no add tile.
		List<String> paths = new ArrayList<String>();
		for (String str : uploadPicPaths) {
			if (str != null && !str.equals("") && !str.equals("add")) {
				paths.add(str);
				continue;
			}
		}
		paths.add(path);
		if (paths.size() < 3) {
			paths.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(paths);
		initUploadAdapter();
	}

	/**
	 * 删除图片
	 */
	private void delPic(String path) {
		// Drops every entry equal to path along with placeholders, then re-appends "add" when
		// fewer than three images remain.
		List<String> paths = new ArrayList<String>();
		for (String str : uploadPicPaths) {
			// 不是这一张，不是空，不是add，加到集合中
			if (str != null && !str.equals("") && !str.equals("add") && !str.equals(path)) {
				paths.add(str);
				continue;
			}
		}
		if (paths.size() < 3) {
			paths.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(paths);
		initUploadAdapter();
	}

	/**
	 * Decodes at half width and height (inSampleSize 2), then crops a centered square on the
	 * shorter side. Example: 4000x3000 becomes 2000x1500, then 1500x1500. Any exception, including
	 * a failed decode, returns null.
	 */
	public  Bitmap createBitmap(String url) {// 根据路径生成图片，
		// 获取Image的真实大小
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(url, options);
			int width = options.outWidth;
			int height = options.outHeight;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			options.outHeight = 0;
			options.outWidth = 0;
			Bitmap bitmap = BitmapFactory.decodeFile(url, options);
			Bitmap newBitmap = null;
			if (bitmap.getHeight() == bitmap.getWidth()) {
				newBitmap = bitmap;
			} else if (bitmap.getHeight() > bitmap.getWidth()) {
				newBitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(),
						bitmap.getWidth());
			} else {
				newBitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight(),
						bitmap.getHeight());
			}
			return newBitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive; messages arriving after
	 * it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SimplePicturePrescriptionActivity> mActivity;

		MyHandler(SimplePicturePrescriptionActivity activity) {
			mActivity = new WeakReference<SimplePicturePrescriptionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SimplePicturePrescriptionActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 6 :// 点击删除按钮
					theActivity.deletePicProcess(msg);
					break;
				// Re-runs the inherited camera-permission handling when asked.
				case 301 :
					theActivity.handleCameraPermission();
					break;
				// The server message in obj is not shown; success always goes to the finish page.
				case 1 :// 处方提交成功
					String smsg = (String) msg.obj;
					theActivity.gotoFinishPage();
					break;
				case 3 :// 一张图片上传结束
					theActivity.uplaodPictureSuccess(msg);
					break;
				case 2 :// 处方提交失败，返回失败的描述信息
					theActivity.submitPicturePreFailure((String) msg.obj);
					break;
				case 5 :// 网络异常输出错误信息，网络请求失败或者后台校验出错，2种形式。
					theActivity.submitPicturePreFailure("网络异常，请稍后重试");
					break;
			}
		}

	}
	/**
	 * 上传处方的后台接口
	 */
	private class UploadPrescriptionThread extends Thread {
		/**
		 * Posts the form with the uploaded image URLs. An "ACK" errorCode stores expressInfo and
		 * sends what=1; any other errorCode with a message sends what=2 with that text; a null
		 * reply, a missing field or an exception sends what=5.
		 */
		@Override
		public void run() {
			boolean isDone = true;
			try {
				String url = "https://m.supplier-app.example/gateway/addPicturePrescription.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("patientAccountNo", patientAccountNo);
				params.put("picType", "picture");
				params.put("picPath", urls[0]);
				params.put("picPath2", urls[1]);
				params.put("picPath3", urls[2]);
				params.put("memo", memo);
				params.put("inquiryFee", cost);
				params.put("diagnosis", diagnosis);
				params.put("recordContent", recordContent);				
				// A synchronous post, which is why this runs on its own thread.
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
				if (result != null) {
					Log.e("收到上传图片处方返回值", result);
					JSONObject json = new JSONObject(result);
					if (json.has("errorCode")) {
						if (json.getString("errorCode") != null
								&& json.getString("errorCode").equals("ACK")) {
							String smgs = json.getString("message");
							expressInfo = json.optJSONArray("expressInfo");
							Message msg = handler.obtainMessage(1);
							msg.obj = smgs;
							msg.sendToTarget();
						} else if (json.has("message")) {
							String msg_failure = json.getString("message");
							if (msg_failure != null) {
								Message msg = handler.obtainMessage(2);
								msg.obj = msg_failure;
								msg.sendToTarget();
							} else {
								isDone = false;
							}
						} else {
							isDone = false;
						}
					} else {
						isDone = false;
					}
				} else {
					isDone = false;
				}
				if (!isDone) {// 网络异常
					handler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
			// Called after the work is done; it has no further effect here because the thread was
			// built without a Runnable.
			super.run();
		}
	}

	/**
	 * 上传图片，即上传到自己服务器
	 */
	public void uploadFile(final String filePath, final int threadNo) {
		// Example: "/sdcard/x/p.jpg" gives "p.jpg".
		final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String URL = "https://upload.supplier-app.example/uploadServlet?picType=prescription";
				boolean isDone = true;
				try {
					String result = null;
					// On an "ACK" reply the "result" field (the image URL) goes back in obj with
					// the slot index in arg1; every other outcome, including a JSONException,
					// still posts what=3 with that index, so the counter always advances.
					result = FileUploadUtil.uploadForumPicFile(URL, filePath, fileName);
					if (result != null && !result.equals("")) {
						Log.e("上传图片返回值", result);
						JSONObject json = new JSONObject(result);
						if (json.getString("errorCode") != null
								&& json.getString("errorCode").equals("ACK")) {
							String validateCode = json.getString("result");
							if (validateCode != null) {
								Message message = handler.obtainMessage(3);
								message.arg1 = threadNo;
								message.obj = validateCode;
								message.sendToTarget();// 上传成功返回的图片地址
							} else {
								isDone = false;
							}
						} else {
							isDone = false;
						}
					} else {
						Log.e("上传图片返回值", "为空");
						isDone = false;
					}
					if (!isDone) {// 网络异常
						Message message = handler.obtainMessage(3);
						message.arg1 = threadNo;
						message.sendToTarget();// 上传失败
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = handler.obtainMessage(3);
					message.arg1 = threadNo;
					message.sendToTarget();// 上传失败
				}
			}
		}).start();
	}

	/**
	 * 点击空白处隐藏键盘
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch-down is checked, before the event is dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 判断点击是否在输入框之外
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		// Only an EditText with focus can hide the keyboard; a touch strictly outside its window
		// rectangle counts as outside, so a touch on its edge also hides the keyboard.
		if (v instanceof EditText) {
			int[] l = {0, 0};
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right && event.getY() > top
					&& event.getY() < bottom);
		}
		return false;
	}

	/**
	 * 点击空白处时 隐藏键盘
	 */
	private void hideKeyboard(IBinder token) {
		// A null token means no view has focus, so there is nothing to hide.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
