/*
 * Lets the user enter a chief complaint and up to three pictures for a medical record. It then
 * either submits the record as an inquiry sheet or hands it to a confirmation screen, chosen by
 * the fromPage extra. onCreate reads the intent extras and prefills from a passed MedicalRecord.
 * The picture grid's adapter shares the uploadPicPaths list, which holds local paths or image URLs
 * plus an "add" slot. On save, gotoSubtmit uploads each real picture on a worker thread, and each
 * upload posts message 3 to MyHandler. Once resultNumber reaches upLoadThreadCount,
 * updateMedicalRecord routes the data on, and onActivityResult finishes this activity when a
 * launched screen reports success.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.supplier.adapter.UploadPicGridAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordEditActivity extends BaseActivity {
	private Context context;
	private FinalDb finalDb;
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;
	@ViewInject(click="click",id=R.id.rl_chief)
	private RelativeLayout chiefRL;
	@ViewInject(id=R.id.et_chief)
	private EditText chiefTV;// 主诉
	@ViewInject(id=R.id.tv_order_type)
	private TextView orderTypeTV;
	@ViewInject(click="click",id=R.id.save_tv)
	private TextView saveTV;
	@ViewInject(id = R.id.ll_register_guide)
	private LinearLayout registerGuideLL;

	/**
	 * Forwarded to the next screen only when fromPage is medicalInquiry.
	 */
	private String dataJson;//在线开药时的请求json串(传递做为参数)

	public static final String IMAGE_PATH = "anansupplier";
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");
	private MedicalRecord medicalRecord = null;// 修改病历时需要传入的数据

	private boolean newRecord = false;
	/**
	 * Read from the "again" extra; when true, the uploaded dialog resets the form for another
	 * entry instead of finishing.
	 */
	private boolean again = false;
	private int screenWidth;

	private UploadPicGridAdapter uploadAdapter;
	private GridView uploadPicGV;
	/**
	 * Shared by reference with UploadPicGridAdapter, so it is always changed in place and followed
	 * by notifyDataSetChanged. Entries are local file paths, absolute image URLs, the "add" marker
	 * or blank strings; the counting loops skip the last two kinds.
	 */
	private List<String> uploadPicPaths;

	private String chief; // 主诉
	private String pic1;
	private String pic2;
	private String pic3;
	private DialogLoading dialog_load;
	private String doctorAccountNo;
	private String patientAccountNo;
	private String actualPatientId;
	private SharedPreferences sharedata;
	private String accountNo;
	private String diagnosis;// 诊断
	/**
	 * Number of real pictures in the current submit, counted by skipping null, blank and "add"
	 * entries; resultNumber counts upload replies against it.
	 */
	private int upLoadThreadCount;// 图片分开上传的次数
	private int resultNumber;
	/**
	 * Indexed by the picture's position in uploadPicPaths (message arg1) and reset to three empty
	 * strings on each submit; the inquiry-sheet thread reads pic1..pic3 from here.
	 */
	private String[] urls;
	private String fromPage;
	private String backToPage;
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	private DialogSelect uploadedDialog;
	private String detailId;
	private MedicalRecordEditActivity.MyHandler handler;

	/**
	 * Holds the activity only weakly so queued messages from upload threads do not keep a closed
	 * screen alive; a message arriving after the activity is collected is dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<MedicalRecordEditActivity> mActivity;

		MyHandler(MedicalRecordEditActivity activity) {
			mActivity = new WeakReference<MedicalRecordEditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			MedicalRecordEditActivity theActivty = mActivity.get();
			if (theActivty == null) {
				return;
			}

			// Codes: 1 inquiry-sheet reply in data "resultJsonStr", 2 failure text in obj, 3 one
			// picture finished (slot in arg1, URL or null in obj), 5 network failure, 6 delete
			// request with "delPic" in data, 10 medicine reply, 301 camera permission request.
			switch (msg.what) {
			case 1: // 提交问诊单返回
				theActivty
						.gotoFinishPage(msg.getData().getString("resultJsonStr"));
				break;
			case 2:
				theActivty.submitPicturePreFailure((String) msg.obj);
				break;
			case 3: // 单张图片上传完成
				theActivty.uplaodPictureSuccess(msg);
				break;
			case 5:// 网络请求失败
				theActivty.submitPicturePreFailure("网络异常，请稍后重试");
				break;
			case 6:
				theActivty.deletePicProcess(msg);
				break;
			case 10: // 开药
				theActivty
						.afterAddMedicineInquirySuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 301: // 判断是否能进入相机拍照
				theActivty.requestCameraPermission();
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_medical_record);

		// Created before the adapter, which receives this handler to post delete and camera
		// messages.
		handler = new MedicalRecordEditActivity.MyHandler(this);
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		upLoadThreadCount = 0;
		resultNumber = 0;
		urls = new String[] { "", "", "" };
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		actualPatientId = getIntent().getStringExtra("actualPatientId");
		doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
		dataJson = getIntent().getStringExtra("dataJson");
		diagnosis = getIntent().getStringExtra("diagnosis");
		detailId = getIntent().getStringExtra("detailId");
		
		fromPage = getIntent().getStringExtra("fromPage");
		backToPage = getIntent().getStringExtra("backToPage");

		// Normalised to "" so the equals calls here and in updateMedicalRecord cannot throw on a
		// missing extra.
		if (fromPage == null) {
			fromPage = "";
		}

		// A blank fromPage means plain record editing: the guide is hidden and the save button
		// keeps its label, and saveMedicalRecord then asks for confirmation; otherwise the button
		// reads "next step".
		if (UtilString.isBlank(fromPage)) {
			registerGuideLL.setVisibility(View.GONE);
		} else {
			saveTV.setText("下一步");
		}

		if (fromPage.equals("medicalInquiry")) {
			orderTypeTV.setText("开药申请");

		} else if (fromPage.equals("voiceComm")) {
			orderTypeTV.setText("电话问诊申请");
		} else if (fromPage.equals("vedioWorktime")) {
			orderTypeTV.setText("视频门诊申请");
		}

		dialog_load = new DialogLoading(this);
		again = getIntent().getBooleanExtra("again", false);
		uploadPicPaths = new ArrayList<String>();

		medicalRecord = (MedicalRecord) getIntent().getSerializableExtra("medicalRecord");
		if (medicalRecord != null) {
			chief = medicalRecord.getChiefComplain();
			if (UtilString.isBlank(chief)) {
				chief = "";
			}
			chiefTV.setText(chief);
			// Blank picture fields are skipped, so the list holds only pictures the record
			// actually has, in pic1..pic3 order.
			initPicList(medicalRecord.getPic1());
			initPicList(medicalRecord.getPic2());
			initPicList(medicalRecord.getPic3());
		}

		// The "add" tile is appended only while fewer than three pictures exist; e.g. a record
		// with pic1 and pic2 gives [url1, url2, "add"], one with all three shows no add tile.
		if (uploadPicPaths
				.size() < 3) {
			uploadPicPaths.add("add");
		}
		uploadPicGV = (GridView) findViewById(R.id.gv_upload_pic);
		uploadAdapter = new UploadPicGridAdapter(context, handler,
				uploadPicPaths, screenWidth);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {

			}
		});
	}

	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * A path that does not contain "http" anywhere is treated as relative and gets the image host
	 * prefix; uploadFile later strips that prefix again.
	 */
	private void initPicList(String picUrl) {
		if (UtilString.isBlank(picUrl))
			return;
		if (picUrl.indexOf("http") < 0) {
			picUrl = "http://image.app.example" + picUrl;
		}
		uploadPicPaths.add(picUrl);
	}

	private void initUploadAdapter() {
		uploadAdapter.notifyDataSetChanged();
	}

	private void afterAddMedicineInquirySuccess(String resultJsonStr) {
	}

	/**
	 * An errorCode of "ACK" shows errorMsg and finishes; any other code shows errorMsg and stays.
	 * A missing key or malformed JSON is only logged, leaving the screen as it is.
	 */
	private void gotoFinishPage(String resultJsonStr) {
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			String errorCode = json.getString("errorCode");
			String errorMsg = json.getString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")) {
				showErrorMsgAndFinish(errorMsg);
			} else {
				showErrorMsg(errorMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores a message without a path; otherwise the matching entries are removed from the grid.
	 */
	private void deletePicProcess(Message msg) {
		String delPic = msg.getData().getString("delPic");
		if (delPic == null || delPic.equals(""))
			return;
		delPic(delPic);
	}

	/**
	 * Runs on the main thread through MyHandler, so the counter is never raced by upload threads.
	 * Every reply counts, including failed ones whose obj is null, which leave that pic field
	 * null. E.g. with two pictures, the first reply makes resultNumber 1, the second 2, which
	 * equals upLoadThreadCount and triggers updateMedicalRecord.
	 */
	private void uplaodPictureSuccess(Message msg) {
		resultNumber++;
		String picUrl = (String) msg.obj;
		urls[msg.arg1] = picUrl;
		if (!UtilString.isBlank(picUrl)) {
			if (msg.arg1 == 0) {
				pic1 = picUrl;
			} else if (msg.arg1 == 1) {
				pic2 = picUrl;
			} else if (msg.arg1 == 2) {
				pic3 = picUrl;
			}
		}

		if (resultNumber >= upLoadThreadCount) {
			updateMedicalRecord();
		}
	}

	/**
	 * Bundles the record fields and picks the next step from fromPage: medicalInquiry opens the
	 * confirmation screen with request 102, video or voice opens the worktime confirmation with
	 * request 101, inquirySheet posts directly. Any other value, including blank, starts nothing
	 * here.
	 */
	private void updateMedicalRecord() {
		Intent intent = new Intent();
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		intent.putExtra("actualPatientId", actualPatientId);
		intent.putExtra("chief", chief);
		intent.putExtra("diagnosis", diagnosis);
		intent.putExtra("pic1", pic1);
		intent.putExtra("pic2", pic2);
		intent.putExtra("pic3", pic3);
		intent.putExtra("fromPage", fromPage);
		intent.putExtra("backToPage", backToPage==null?"":backToPage);

		if (fromPage.equals("medicalInquiry")) {
			intent.putExtra("dataJson", dataJson);
			intent.setClass(context, MedicalInquiryConfirmActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 102);
			
		} else if (fromPage.equals("inquirySheet")) {
			/********* 首次问诊单 **********/
			Toast.makeText(this, "首次问诊单", Toast.LENGTH_SHORT).show();
			// The thread reports back through message 1 with the server reply or message 5 on
			// failure.
			new addInquirySheetThread().start();
			
		} else if (fromPage.equals("vedioWorktime") || fromPage.equals("voiceComm")) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(context, VedioWorktimeConfirmActivity.class);
			if (detailId != null) {
				intent.putExtra("detailId", detailId);
			}
			startActivityForResult(intent, 101);

		}

	}

	/**
	 * Re-enables the save button that gotoSubtmit disabled, so the user can retry.
	 */
	private void submitPicturePreFailure(String message) {
		if (dialog_load != null)
			dialog_load.dismiss();
		saveTV.setEnabled(true);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both dialog buttons act the same: close, then either reset the form when again is true or
	 * return RESULT_OK and finish.
	 */
	private void showUploadedDialog(String message) {
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		uploadedDialog = new DialogSelect(context, message, "", null, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:
							uploadedDialog.dismiss();
							if (again) {
								refreshView();
							} else {
								setResult(RESULT_OK);
								finish();
							}
							break;
						case R.id.rl_cancel:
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

	private void refreshView() {
		saveTV.setEnabled(true);
		resetUploadPicPaths();
	}

	/**
	 * Leaves "add" followed by two blanks; the blanks are skipped by every counting loop, so the
	 * grid counts as having no pictures.
	 */
	private void resetUploadPicPaths() {
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the DATA column of the first row the content resolver returns for the URI.
	 */
	protected static String getAbsoluteImagePath(Context context, Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null,
				null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Builds an android.resource path from the demo drawable's package, type and entry names;
	 * click passes it to the preview as both url and smallPath.
	 */
	private String getIdentify() {
		// 示例图片的资源路径
		String imagePath = "android.resource://"
				+ getResources().getResourcePackageName(R.drawable.prescription_demo) + "/"
				+ getResources().getResourceTypeName(R.drawable.prescription_demo) + "/"
				+ getResources().getResourceEntryName(R.drawable.prescription_demo);
		File file = new File(imagePath);
		return file.getAbsolutePath();
	}

	/**
	 * Bound to the views through the ViewInject click attribute. The chief editor is launched with
	 * this activity's own intent, so its original extras travel along.
	 */
	@SuppressLint("NewApi") public void click(View v) {
		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			saveMedicalRecord();
			break;
		case R.id.rl_chief:
			intent.setClass(this, AccountUpdateActivity.class);
			intent.putExtra("editField", "chief");
			// The placeholder text for an unfilled complaint opens the editor empty rather than
			// with that text.
			if ("待完善".equals(chief)) {
				intent.putExtra("oriContent", "");
			} else {
				intent.putExtra("oriContent", chief != null ? chief : "");
			}
			intent.putExtra("submitUpdate", false);
			startActivityForResult(intent, 3);
			break;
		case R.id.ll_view_demo:
			Intent intent1 = new Intent(this, PicturePreviewActivity.class);
			intent1.putExtra("url", getIdentify());
			intent1.putExtra("smallPath", getIdentify());
			intent1.putExtra("isDemo", "Y");
			startActivity(intent1);
			break;
		}

	}

	/**
	 * Validates the complaint before anything is uploaded; the picture count is computed again in
	 * gotoSubtmit.
	 */
	private void saveMedicalRecord() {
		chief = chiefTV.getText().toString();
		if (UtilString.isBlank(chief)) {
			showTips("请输入病情主诉");
			return;
		}
		// Counts UTF-16 chars, so ten Chinese characters meet the minimum.
		if (chief.length() < 10) {
			showTips("病情主诉需至少10个字");
			return;
		}

		upLoadThreadCount = 0;
		for (String path : uploadPicPaths) {
			if (path == null || path.equals("") || path.equals("add"))
				continue;
			upLoadThreadCount++;
		}

		// Plain editing (blank fromPage) asks for confirmation before submitting; flows from
		// another page submit at once.
		if (UtilString.isBlank(fromPage)) {
			existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_confirm:
								existDialog.dismiss();
								gotoSubtmit();
								break;
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							}
						}
					});
			existDialog.show();
		} else {
			gotoSubtmit();
		}

	}

	private void showTips(String msg) {
		forceDialog = new DialogMsgOpt(context, msg, "确定",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							break;
						}
					}
				});
		forceDialog.show();
	}

	/**
	 * rl_confirm only closes the dialog; rl_cancel closes it and finishes the activity.
	 */
	private void showExistDialog() {
		existDialog = new DialogSelect(context, "确定放弃编辑吗？", "", "取消", "确定",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:
							existDialog.dismiss();
							break;
						case R.id.rl_cancel:
							existDialog.dismiss();
							finish();
							break;
						}
					}
				});
		existDialog.show();
	}

	/**
	 * Clears pic1..pic3 and urls first so values from an earlier submit cannot leak into this one.
	 */
	private void gotoSubtmit() {
		pic1 = pic2 = pic3 = null;
		urls = new String[] { "", "", "" };
		upLoadThreadCount = 0;
		for (String path : uploadPicPaths) {
			if (path == null || path.equals("") || path.equals("add"))
				continue;
			upLoadThreadCount++;
		}

		/***************** 无需上传图片 ******************************/
		if (upLoadThreadCount == 0) {
			if (uploadPicPaths != null && uploadPicPaths.size() > 0) {
				if (uploadPicPaths.size() > 0) {
					String picPath = uploadPicPaths.get(0);
					if (!UtilString.isBlank(picPath) && !picPath.equals("add")) {
						pic1 = picPath;
					}
				}
				if (uploadPicPaths.size() > 1) {
					String picPath = uploadPicPaths.get(1);
					if (!UtilString.isBlank(picPath) && !picPath.equals("add")) {
						pic2 = picPath;
					}
				}
				if (uploadPicPaths.size() > 2) {
					String picPath = uploadPicPaths.get(2);
					if (!UtilString.isBlank(picPath) && !picPath.equals("add")) {
						pic3 = picPath;
					}
				}

			}
			updateMedicalRecord();
		} else {
			// Disabled to block a second submit while uploads run; submitPicturePreFailure turns
			// it back on.
			saveTV.setEnabled(false);
			if (dialog_load != null) {
				dialog_load.show();
			}
			resultNumber = 0;
			int order = 0;
			// order advances on skipped entries too, so arg1 always equals the list index; e.g.
			// [p1, p2, "add"] uploads slots 0 and 1.
			for (String path : uploadPicPaths) {
				if (path == null || path.equals("") || path.equals("add")) {
					order++;
					continue;
				}
				uploadFile(path, order);
				order++;
			}
		}
	}

	/**
	 * Only RESULT_OK is acted on. Code 1 carries a picked picture path, 3 the edited complaint,
	 * and 27, 101 and 102 mean a later screen finished, so this one returns OK and closes as well.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				String path = data.getStringExtra("path");
				if (path == null || path.equals(""))
					return;
				resetPath(path);
			} else if (requestCode == 27) {
				setResult(RESULT_OK, data);
				finish();
			} else if (requestCode == 3) {
				chief = data.getStringExtra("newContent");
				chiefTV.setText(chief);
			} else if (requestCode == 101) {
				setResult(RESULT_OK);
				finish();
			} else if (requestCode == 102) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Rebuilds the list without blanks or the marker, appends the new path, then re-adds "add"
	 * only if under three; e.g. [p1, "add"] plus p2 gives [p1, p2, "add"], and [p1, p2, "add"]
	 * plus p3 gives [p1, p2, p3].
	 */
	private void resetPath(String path) {
		List<String> temp = new ArrayList<String>();
		for (String pic : uploadPicPaths) {
			if (pic == null || pic.equals("") || pic.equals("add"))
				continue;
			temp.add(pic);
		}

		temp.add(path);
		if (temp.size() < 3) {
			temp.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(temp);
		initUploadAdapter();
	}

	/**
	 * Drops every entry equal to the path, duplicates included, and restores the "add" tile
	 * whenever fewer than three remain.
	 */
	private void delPic(String delPicPath) {
		List<String> temp = new ArrayList<String>();
		for (String pic : uploadPicPaths) {
			if (pic == null || pic.equals("") || pic.equals("add"))
				continue;
			if (pic.equals(delPicPath)) {
			} else {
				temp.add(pic);
			}
		}

		if (temp.size() < 3) {
			temp.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(temp);
		initUploadAdapter();
	}

	/**
	 * Decodes at inSampleSize 2, halving each side, then centre-crops to a square of the shorter
	 * side; e.g. 800x600 decodes to 400x300 and crops to 300x300. An unreadable file makes
	 * decodeFile return null, whose getHeight throws, so the catch returns null.
	 */
	public Bitmap createBitmap(String imagePath) { // 根据路径获得图片并压缩返回bitmap用于显示
		try {
			BitmapFactory.Options options1 = new BitmapFactory.Options();// 初始化一个存放bitmap的options对象，设定了这个，就不会把图片先加载进内存
			options1.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(imagePath, options1);// 这个options对象会被填入图片的长宽等信息

			int imgWidth = options1.outWidth;

			int imgHeight = options1.outHeight;

			BitmapFactory.Options options2 = new BitmapFactory.Options();// 再次初始化一个options对象，用来压缩图片用不用占过多内存

			options2.inSampleSize = 2;// 设定了图片的长宽缩放比例的值为最初的1/4

			options2.inJustDecodeBounds = false;

			options2.outHeight = 0;

			options2.outWidth = 0;

			Bitmap bitmap_captured = BitmapFactory.decodeFile(imagePath,
					options2);

			if (bitmap_captured.getHeight() == bitmap_captured.getWidth()) {
				return bitmap_captured;
			} else {
				if (bitmap_captured.getHeight() > bitmap_captured.getWidth()) {
					return ThumbnailUtils.extractThumbnail(bitmap_captured,
							bitmap_captured.getWidth(),
							bitmap_captured.getWidth());
				} else {
					return ThumbnailUtils.extractThumbnail(bitmap_captured,
							bitmap_captured.getHeight(),
							bitmap_captured.getHeight());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pictures already on the server, recognised by "http" in the path, are not sent again: the
	 * host prefix is stripped and message 3 is queued at once with the relative path. Local files
	 * are uploaded on a new thread.
	 */
	public void uploadFile(final String filePath, final int msgArg1) {
		if (filePath.indexOf("http") >= 0) {
			String relativePath = filePath.replaceAll(
					"http://image.app.example", "");
			Message message = handler.obtainMessage(3);
			message.arg1 = msgArg1;
			message.obj = relativePath;
			message.sendToTarget();
			return;
		}
		// The text after the last slash, or the whole path when there is none.
		final String fileName = filePath
				.substring(filePath.lastIndexOf("/") + 1);

		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean uploadSuccess = false;
				try {
					String responseJson = FileUploadUtil
							.uploadForumPicFile(
									"https://upload.app.example/uploadServlet?picType=medicalRecord",
									filePath, fileName);
					if (responseJson == null || responseJson.equals("")) {
						Log.e("上传图片返回值", "为空");
					} else {
						Log.e("上传图片返回值", responseJson);
						JSONObject responseObj = new JSONObject(responseJson);
						if (responseObj.getString("errorCode") != null
								&& responseObj.getString("errorCode").equals(
										"ACK")) {
							String responeResult = responseObj
									.getString("result");
							if (responeResult != null) {
								Message message = handler.obtainMessage(3);
								message.arg1 = msgArg1;
								message.obj = responeResult;
								message.sendToTarget();
								uploadSuccess = true;
							}
						}
					}
					// Failure still posts message 3, with obj left null, so resultNumber keeps
					// counting and the slot just stays empty.
					if (!uploadSuccess) {
						Message message = handler.obtainMessage(3);
						message.arg1 = msgArg1;
						message.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = handler.obtainMessage(3);
					message.arg1 = msgArg1;
					message.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Hides the keyboard when a press lands outside the focused EditText; the event is always
	 * passed on so the touched view still gets it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Compares the touch against the focused EditText's window bounds with strict inequalities, so
	 * a touch exactly on the edge counts as outside; any non-EditText focus never hides the
	 * keyboard.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void hideKeyboard(IBinder windowToken) {
		if (windowToken != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(windowToken,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Runs off the main thread because synPost blocks. A non-null reply goes back as message 1,
	 * while a null reply or any exception falls through to message 5.
	 */
	private class addInquirySheetThread extends Thread {
		// 提交问诊单
		public void run() {

			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "patient");
				params.put("pic1", urls[0]);
				params.put("pic2", urls[1]);
				params.put("pic3", urls[2]);
				params.put("chiefComplain", chief);
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("actualPatientId", actualPatientId);

				WebRequestUtils contentService = WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = contentService.synPost("http://m.app.example/gateway/addInquirySheetV2.action", params);
				if (resultJsonStr != null) {
					Message message = handler.obtainMessage(1);
					message.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(5);
			// 网络问题，操作失败
			super.run();
		}
	}

}
