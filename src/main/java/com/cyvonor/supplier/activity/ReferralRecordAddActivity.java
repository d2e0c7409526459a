/*
 * Runs the form where a doctor submits a referral or consultation request that sends a patient to
 * another doctor, with up to three images attached. onCreate reads the intent extras to decide
 * which picker rows, fee row and titles to show. The image list uses an "add" entry to mark the
 * add-picture cell. Submitting goes through confimrSubmit, then saveReferralRecord, then
 * gotoSubtmit, which calls uploadFile once per image. Each upload posts its server path back
 * through MyHandler, and once resultNumber reaches upLoadThreadCount, updateMedicalRecord starts
 * UploadReferralRecordThread. That thread reports success (what 1) or failure (what 5) through the
 * same handler.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.R;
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
import com.cyvonor.view.TitleTextView;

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

/**
 * 转会诊申请
 */
public class ReferralRecordAddActivity extends BaseActivity {

	/**
	 * 图片路径
	 */
	public static final String IMAGE_PATH = "anansupplier";
	/**
	 * 外部存储根目录
	 */
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	/**
	 * 本地存储路径
	 */
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	/**
	 * 截图路径
	 */
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");

	/**
	 * The afinal ViewInject annotation binds this field to the view id, and a click attribute
	 * routes that view's clicks to the click(View) method below.
	 */
	@ViewInject(id = R.id.chat_tv_tousername)
	private TitleTextView pageTitleTV; // 页面标题
	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView backIV; // 左上角返回按钮

	@ViewInject(id = R.id.rl_patient, click = "click")
	private RelativeLayout rlPatientInfo; // 患者信息条

	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView saveTV; // 右上角提交按钮

	@ViewInject(id = R.id.tv_fullName)
	private TextView fullnameTV; // 患者姓名

	@ViewInject(id = R.id.tv_doctor_name_tip)
	private TextView doctorNameTipTV; // 医生提示词

	@ViewInject(id = R.id.tv_doctor_name)
	private TextView doctorNameTV; // 医生名字

	@ViewInject(id = R.id.et_chief)
	private EditText chiefTV; // 患者病情描述

	@ViewInject(id = R.id.tv_chief_title)
	private TextView chiefTitleTV; // 患者病情描述提示词

	@ViewInject(id = R.id.et_price)
	private EditText priceET; // 医生服务费

	@ViewInject(id = R.id.rl_price)
	private RelativeLayout priceRL; // 医生服务费条

	@ViewInject(id = R.id.rl_doctor_info, click = "click")
	private RelativeLayout doctorInfoRL; // 推荐医生条

	private GridView uploadPicGV; // 上传图片区域;
	private UploadPicGridAdapter uploadAdapter; // 上传图片adapter;

	/**
	 * Holds local file paths, full http URLs, the "add" placeholder and, after a reset, empty
	 * strings; every reader skips null, empty and "add" entries, so only real images count.
	 */
	private List<String> uploadPicPaths; // 上传图片的地址

	private Context context;

	private Long actualPatientId;
	private ArrayList<ActualPatient> actualPatientList;

	/**
	 * Recounted in gotoSubtmit before each submission; uplaodPictureSuccess compares resultNumber
	 * against it to know when every upload has reported back.
	 */
	private int upLoadThreadCount; // 开启上传图片的线程数
	private int resultNumber; // 成功上传回来的图片数量

	private String mAccountNo; // 当前user的accountNo

	private DialogLoading dialog_load;
	private DialogSelect existDialog;
	private DialogSelect uploadedDialog;
	private DialogMsgOpt forceDialog;

	private int screenWidth; // 屏幕宽度

	private SharedPreferences sharedata;
	private FinalDb finalDb;

	private String fullName; // 患者姓名
	private String chief; // 患者病情描述
	private String price; // 医生会诊费
	private String patientAccountNo;

	private String[] urls; // 三个url存储的数组

	/**
	 * Server paths for image slots 0, 1 and 2, filled by uplaodPictureSuccess from the message's
	 * arg1; a null slot is sent as an empty string.
	 */
	private String pic1;
	private String pic2;
	private String pic3;

	/**
	 * "0" selects a referral with no fee row; "1" makes the service fee mandatory in
	 * confimrSubmit; genDrugTypeOptions offers exactly these two values.
	 */
	private String recordType; // 记录类型
	private String recordTypeName; // 记录类型(名字)

	private String toAccountNo; // 被推荐医生的AccountNo
	private String toDoctorName; // 被推荐医生的姓名

	/**
	 * When true, closing the completion dialog resets the form for another entry instead of
	 * finishing the activity.
	 */
	private boolean again;
	
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_referral_record_add);
		// Created before the adapter because the adapter is handed this handler to post its
		// messages.
		handler = new MyHandler(this);
		// Opens the local database at schema version 4 with an update listener; getPatient and
		// loadActualPatientsFromLocal query it.
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
		actualPatientList = new ArrayList<ActualPatient>();
		upLoadThreadCount = 0;
		resultNumber = 0;
		urls = new String[] { "", "", "" };

		sharedata = getSharedPreferences("data", Activity.MODE_PRIVATE);
		// The empty default means a missing login is sent to the server as an empty fromAccountNo.
		mAccountNo = sharedata.getString("loginname", "");

		dialog_load = new DialogLoading(this);

		sharedata = context.getSharedPreferences("data", Activity.MODE_PRIVATE);

		again = getIntent().getBooleanExtra("again", false);
		toAccountNo = getIntent().getStringExtra("toAccountNo");
		toDoctorName = getIntent().getStringExtra("toDoctorName");
		if (toDoctorName == null) {
			toDoctorName = "";
		}
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");

		String temp = getIntent().getStringExtra("actualPatientId");
		String actualPatientInfo = getIntent().getStringExtra("actualPatientInfo");
		recordType = getIntent().getStringExtra("recordType");
		String fromType = getIntent().getStringExtra("fromType");
		
		// Coming from the doctor side, the target doctor is fixed by the extras, so only the
		// patient row is pickable; otherwise the patient is fixed and its name is loaded from the
		// local database.
		if (fromType != null && fromType.equals("doctor")) {
			doctorInfoRL.setVisibility(View.GONE);
			rlPatientInfo.setVisibility(View.VISIBLE);
		} else {
			doctorInfoRL.setVisibility(View.VISIBLE);
			rlPatientInfo.setVisibility(View.GONE);
			initPatientInfo();
		}
		
		// Only the exact value "0" gives the referral layout; null or any other value gets the
		// consultation layout with the fee row.
		if (recordType != null && recordType.equals("0")) {
			priceRL.setVisibility(View.GONE);
			doctorNameTipTV.setText("转诊医生");
			pageTitleTV.setText("转诊申请");
		} else {
			priceRL.setVisibility(View.VISIBLE);
			doctorNameTipTV.setText("会诊医生");
			pageTitleTV.setText("会诊申请");
			chiefTV.setHint("请详细描述患者基本资料、病情、诊疗情况及会诊目的，以便医生更好的决策是否需要接诊。");
		}

		doctorNameTV.setText(toDoctorName);
		
		// A non-numeric id only prints a stack trace, leaving actualPatientId null while the
		// passed patient text is still shown.
		if (!UtilString.isBlank(temp)) {
			fullnameTV.setText(actualPatientInfo);
			try {
				actualPatientId = Long.valueOf(temp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		uploadPicPaths = new ArrayList<String>();
		// 添加"添加图片"按钮占位
		if (uploadPicPaths.size() < 3) {
			// The list starts as ["add"], so the grid shows just the add-picture cell.
			uploadPicPaths.add("add");
		}

		uploadPicGV = (GridView) findViewById(R.id.gv_upload_pic);
		uploadAdapter = new UploadPicGridAdapter(context, handler, uploadPicPaths, screenWidth);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		// 设置"患者病情描述"非空提示
		SpannableString chiefTitle = new SpannableString("患者病情描述、诊疗情况及转诊或会诊目的  *必填");
		// Locates the "*必填" suffix so only those three characters are coloured; for example, start
		// is its index and end is start + 3.
		int start = chiefTitle.toString().indexOf("*必填");
		int end = start + "*必填".length();
		chiefTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#ED683B")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		chiefTitleTV.setText(chiefTitle);
	}

	private Patient getPatient() {
		// Single quotes are doubled before being placed in the SQL literal; String.valueOf turns a
		// null account number into the text "null".
		List<Patient> pList = finalDb.findAllByWhere(Patient.class, "accountNo='" + String.valueOf(patientAccountNo).replace("'", "''") + "'");
		if (pList != null && pList.size() > 0) {
			return pList.get(0);
		} else {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses dialogs that may still be showing, so no dialog window is left attached to a
		// destroyed activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 添加当前图片路径到列表中
	 */
	private void initPicList(String url) {
		// Blank input is ignored; a value with no "http" in it is treated as a server-relative
		// path and gets the image host prefixed, for example "/x.jpg" becomes the host plus
		// "/x.jpg".
		if (UtilString.isBlank(url)) {
			return;
		}
		// 相对路径补全为完整地址
		if (url.indexOf("http") < 0) {
			url = "http://image.medapp.example" + url;
		}
		uploadPicPaths.add(url);
	}

	/**
	 * 刷新图片adapter
	 */
	private void initUploadAdapter() {
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置结果并关闭页面
	 */
	private void gotoFinishPage() {
		// RESULT_OK tells the caller the record was accepted by the server.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 删除图片
	 * @param m
	 */
	private void deletePicProcess(Message m) {
		// Handles what 6; the path to remove travels in the message bundle under the key "delPic",
		// and an empty or absent value does nothing.
		String path = m.getData().getString("delPic");

		if (path != null && !path.equals("")) {
			delPic(path);
		}
	}

	/**
	 * 图片上传成功
	 * @param m
	 */
	private void uplaodPictureSuccess(Message m) {
		// Runs on the main thread once per finished image; arrival order does not matter because
		// arg1 carries the slot. For example, two images at slots 0 and 1 give upLoadThreadCount
		// 2, and the second callback triggers submission. A failed upload posts 5 instead, so the
		// count is not reached and nothing is submitted.
		resultNumber++;

		String url = (String) m.obj;

		if (m.arg1 == 0) {
			pic1 = url;// 记录每一张图片上传的url
		} else if (m.arg1 == 1) {
			pic2 = url;// 记录每一张图片上传的url
		} else if (m.arg1 == 2) {
			pic3 = url;// 记录每一张图片上传的url
		}

		if (resultNumber >= upLoadThreadCount) {// 判断是否已经所有的图片都上传完了

			updateMedicalRecord();
		}
	}

	/**
	 * 提交转会诊记录
	 */
	private void updateMedicalRecord() {
		// Re-reads both fields on the main thread just before the background thread reads them, so
		// edits made while images uploaded are included.
		price = priceET.getText().toString();

		chief = chiefTV.getText().toString();

		new UploadReferralRecordThread().start();
	}

	/**
	 * 提交失败，恢复提交按钮并提示
	 * @param msg
	 */
	private void submitPicturePreFailure(String msg) {
		// Re-enables the submit button that gotoSubtmit disabled, so the user can retry.
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		saveTV.setEnabled(true);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示提交完成的对话框
	 * @param msg
	 */
	private void showUploadedDialog(String msg) {
		if (dialog_load != null) {
			dialog_load.dismiss();
		}

		// Both buttons run the same action: reset the form when again is set, otherwise return
		// RESULT_OK and finish.
		uploadedDialog = new DialogSelect(context, msg, "", null, null, new View.OnClickListener() {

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

	/**
	 * 还原界面
	 */
	private void refreshView() {
		saveTV.setEnabled(true);
		resetUploadPicPaths();
	}
	
	/**
	 * Leaves ["add", "", ""]; the empty entries are skipped by counting, and the next resetPath or
	 * delPic rebuilds the list without them.
	 */
	private void resetUploadPicPaths() {
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the file path column of the first row; the uri must resolve to at least one row for
	 * moveToFirst to land on data.
	 */
	protected static String getAbsoluteImagePath(Context context, Uri photoUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(photoUri, proj, null, null, null);
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(columnIndex);
	}

	/**
	 * 获取处方样式的路径
	 * @return
	 */
	private String getIdentify() {
		String id;

		// Builds an android.resource string from the package, type and entry names of the bundled
		// prescription_demo drawable, for the preview screen opened with isDemo "Y".
		id = "android.resource://" + this.getResources().getResourcePackageName(R.drawable.prescription_demo) + "/" + this.getResources().getResourceTypeName(R.drawable.prescription_demo) + "/" + this.getResources().getResourceEntryName(R.drawable.prescription_demo);

		File file = new File(id);
		return file.getAbsolutePath();
	}

	/**
	 * 页面所有的点击事件都发生在此处
	 * @param v
	 */
	public void click(View v) {
		// Reuses the activity's own intent, so the extras this screen was started with are
		// forwarded to the patient and doctor pickers along with the added flag.
		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.save_tv:
			confimrSubmit();
			break;
		case R.id.rl_patient:
			intent.setClass(this, PatientListActivity.class);
			intent.putExtra("pickPatient", 2);
			// Request code 15 is handled in onActivityResult, which stores the chosen
			// patientAccountNo and actualPatientId.
			startActivityForResult(intent, 15);
			break;
		case R.id.rl_doctor_info:
			intent.setClass(this, DoctorFriendsActivity.class);
			intent.putExtra("recommendDoctor", true);
			startActivityForResult(intent, 16);
			break;
		// 返回
		case R.id.toback:
			for (String path : uploadPicPaths) {
				if (path != null && !path.equals("")) {
					if (path.equals("add")) {
						continue;
					}
				}
			}
			String content = chiefTV.getText().toString();
			// Leaves without asking for confirmation, so any typed text and chosen images are
			// discarded.
			finish();
			break;
		case R.id.ll_view_demo:
			Intent it = new Intent(this, PicturePreviewActivity.class);
			it.putExtra("url", getIdentify());
			it.putExtra("smallPath", getIdentify());
			it.putExtra("isDemo", "Y");
			startActivity(it);
			break;
		default:
			break;
		}
	}

	/**
	 * 提交数据
	 */
	private void confimrSubmit() {
		// Checks run in the order patient, doctor, fee and description; the first failure shows a
		// single-button dialog and stops, and only input that passes every check reaches the
		// confirmation dialog.
		if (UtilString.isBlank(patientAccountNo)) {
			forceDialog = new DialogMsgOpt(context, "请选择患者", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}

		if (UtilString.isBlank(toAccountNo)) {
			forceDialog = new DialogMsgOpt(context, "请选择医生", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}

		price = priceET.getText().toString();
		// The fee is required only for consultation records ("1"); referrals skip this check.
		if (UtilString.isBlank(price) && recordType.equals("1")) {
			forceDialog = new DialogMsgOpt(context, "请输入医生服务费", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}

		chief = chiefTV.getText().toString();
		if (UtilString.isBlank(chief)) {
			forceDialog = new DialogMsgOpt(context, "请输入患者病情", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}
		
		existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消", new View.OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm:
					existDialog.dismiss();
					// Runs only after the user confirms, starting the image count and upload
					// chain.
					saveReferralRecord();
					break;
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				}
			}
		});
		existDialog.show();
	}

	private void saveReferralRecord() {
		
		upLoadThreadCount = 0;

		// 统计需要上传的图片数量
		for (String path : uploadPicPaths) {
			// Counts only real images; gotoSubtmit repeats this count itself before using it.
			if (path != null && !path.equals("") && !path.equals("add")) {
				upLoadThreadCount++;
			}
		}
		
		gotoSubtmit();
	}
	
	private void showActualPatientSelect() {
		// Without a patient account there is nothing to list, so no picker opens.
		if (TextUtils.isEmpty(patientAccountNo)) {
			return;
		}
		
		loadActualPatientsFromLocal();
		
		ArrayList<String> actualPatientStrList = new ArrayList<String>();
		for (ActualPatient ap : actualPatientList) {
			actualPatientStrList.add(ap.getFullName());
		}
		Intent it = new Intent();
		it.putStringArrayListExtra("list", actualPatientStrList);
		it.setClass(this, BottomSelectDialogActivity.class);
		// The picker returns only the chosen name, so request code 14 matches it back to an
		// ActualPatient by full name.
		startActivityForResult(it, 14);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	//从本地数据库中加载实际就诊人列表
	private void loadActualPatientsFromLocal() {
		// Ordered by actualPatientId descending; a null query result is replaced with an empty
		// list so callers can iterate safely.
		actualPatientList = (ArrayList<ActualPatient>) this.finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo='" + String.valueOf(patientAccountNo).replace("'", "''") + "'", "actualPatientId desc");
		if (actualPatientList == null) {
			actualPatientList = new ArrayList<ActualPatient>();
		}
	}
	
	private void showExistDialog() {
		// The rl_confirm button only closes the dialog and keeps editing, while rl_cancel closes
		// it and finishes the activity.
		existDialog = new DialogSelect(context, "确定放弃编辑吗？", "", "取消", "确定", new View.OnClickListener() {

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
	 * 提交数据到服务器
	 */
	private void gotoSubtmit() {

		upLoadThreadCount = 0;

		// 统计需要上传的图片数量
		for (String path : uploadPicPaths) {

			if (path != null && !path.equals("") && !path.equals("add")) {

				upLoadThreadCount++;

			}
		}

		// Reached when no entry is a real path or URL, so the record is submitted straight away
		// with whatever pic fields are already set.
		if (upLoadThreadCount == 0) {// 没有需要上传的新图片，直接提交

			if (uploadPicPaths != null && uploadPicPaths.size() > 0) {

				if (uploadPicPaths.size() > 0) {

					String path = uploadPicPaths.get(0);// 第一个图片地址

					if (!UtilString.isBlank(path) && !path.equals("add")) {
						pic1 = path;
					}

				}

				if (uploadPicPaths.size() > 1) {

					String path = uploadPicPaths.get(1);// 第二个图片地址

					if (!UtilString.isBlank(path) && !path.equals("add")) {
						pic2 = path;
					}
				}
				if (uploadPicPaths.size() > 2) {

					String path = uploadPicPaths.get(2);// 第三个图片地址

					if (!UtilString.isBlank(path) && !path.equals("add")) {
						pic3 = path;
					}
				}
			}

			updateMedicalRecord();
		} else {

			// 遍历图片路径，从本地上传图片到服务器
			saveTV.setEnabled(false);

			// Disabling the button first keeps a second tap from starting a second set of uploads
			// while these are in flight.
			if (dialog_load != null) {
				dialog_load.show();
			}

			resultNumber = 0;

			// The index advances for every entry, including "add" and empty ones, so it equals the
			// list position; for example, ["a.jpg", "b.jpg", "add"] uploads index 0 and 1 into
			// pic1 and pic2.
			int index = 0;

			for (String path : uploadPicPaths) {

				if (path != null && !path.equals("") && !path.equals("add")) {

					uploadFile(path, index);
				}
				index++;
			}
		}
	}

	/**
	 * 显示转诊或会诊类型选择
	 */
	private void showDrugTypeSelect() {
		Intent it = new Intent();
		it.putExtra("title", "请选择转诊或会诊");
		it.putExtra("options", genDrugTypeOptions());
		it.setClass(context, BottomSelectDialogActivity.class);
		// Request code 4 stores the chosen option's value, "0" or "1", into recordType.
		startActivityForResult(it, 4);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	private ArrayList<OptionVO> genDrugTypeOptions() {
		ArrayList<OptionVO> options = new ArrayList<OptionVO>();
		options.add(new OptionVO("转诊", null, "0", null, null));
		options.add(new OptionVO("会诊", null, "1", null, null));
		return options;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every branch handles only RESULT_OK; a cancelled child activity leaves all state
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// 接收拍摄或者相册选择的返回的图片路径
				String pathTmp = data.getStringExtra("path");
				if (pathTmp != null && !pathTmp.equals("")) {
					// Image picker results arrive under request code 1 as a single file path.
					resetPath(pathTmp);
				}
			} else if (requestCode == 27) {
				// Passes the child's result data straight up to this screen's caller and closes
				// this screen.
				setResult(RESULT_OK, data);
				finish();
			} else if (requestCode == 3) {
				chief = data.getStringExtra("newContent");
				chiefTV.setText(chief);
			// 选择转诊或会诊类型
			} else if (requestCode == 4) {
				
				recordTypeName = data.getStringExtra("content");
				recordType = data.getStringExtra("voValue");
				
			} else if (requestCode == 15) {// 选择患者
				@SuppressWarnings("unused")
				String fullName = data.getStringExtra("patientInfo");
				
				patientAccountNo = data.getStringExtra("patientAccountNo");
				String temp = data.getStringExtra("actualPatientId");
				// The id changes only when the returned text parses as a Long; otherwise the
				// previous value is kept silently.
				if (!UtilString.isBlank(temp)) {
					try {
						actualPatientId = Long.valueOf(temp);
					} catch (Exception e) {
						
					}
				}
				//更新患者信息
				initPatientInfo();
			} else if (requestCode == 16) {// 选择推荐医生
				// 获得被推荐人用户名
				if (!UtilString.isBlank(data.getStringExtra("toAccountNo"))) {
					// 获得被推荐人姓名
					toDoctorName = data.getStringExtra("toDoctorName");
					// Doctor fields change only when a non-blank account number comes back, so an
					// empty pick keeps the previous doctor.
					toAccountNo = data.getStringExtra("toAccountNo");
					doctorNameTV.setText(toDoctorName);
				}

			} else if (requestCode == 14) { // 选择实际就诊人
				String info = data.getStringExtra("content");
				if (UtilString.isBlank(info)) {
					return;
				}
				if (actualPatientList == null || actualPatientList.size() <= 0) {
					return;
				}
				// Takes the first ActualPatient whose full name equals the returned text, so
				// patients with duplicate names resolve to the highest id because of the query
				// order.
				for (ActualPatient ap : actualPatientList) {
					if (ap.getFullName().equals(info)) {
						actualPatientId = ap.getActualPatientId();
						String patienInfo = info;
						if (ap.getAge() != null) {
							patienInfo += ("  " + ap.getAge() + "岁");
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 初始化患者信息
	 */
	private void initPatientInfo() {
		Patient p = getPatient();
		if (p != null) {
			fullnameTV.setText(p.getFullName());
		}
	}

	/**
	 * 接收拍摄或者相册选择后，回调的图片的路径 应对这些图片路径怎么处理
	 * @param pathTmp
	 */
	private void resetPath(String pathTmp) {
		// Rebuilds the list as the existing images plus the new path, then adds "add" only while
		// fewer than three entries exist. For example, ["a", "add"] plus "b" gives ["a", "b",
		// "add"], while ["a", "b", "add"] plus "c" gives ["a", "b", "c"], which caps the list at
		// three images.
		List<String> tempImageAddress = new ArrayList<String>();
		for (String path : uploadPicPaths) {
			if (path != null && !path.equals("")) {
				if (!path.equals("add")) {
					tempImageAddress.add(path);
				}
			}
		}
		// 相册选择或拍照返回的图片路径
		tempImageAddress.add(pathTmp);
		if (tempImageAddress.size() < 3) {
			// 添加 add 按钮
			tempImageAddress.add("add");
		}

		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempImageAddress);
		initUploadAdapter();
	}

	/**
	 * 删除当前图片的地址，并且重新计算图片的地址
	 * @param url
	 */
	private void delPic(String url) {
		// Drops every entry equal to url, so duplicates all go at once; "add" comes back whenever
		// fewer than three images remain.
		List<String> tempImageAddress = new ArrayList<String>();
		for (String path : uploadPicPaths) {
			if (path != null && !path.equals("") && !path.equals("add") && !path.equals(url)) {
				tempImageAddress.add(path);
			}
		}
		if (tempImageAddress.size() < 3) {
			tempImageAddress.add("add");
		}

		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempImageAddress);
		initUploadAdapter();
	}

	/**
	 * 创建正方形缩略图
	 */
	@SuppressWarnings("deprecation")
	public Bitmap createBitmap(String picPath) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image size, without allocating pixels.
			opts.inJustDecodeBounds = true; //
			Bitmap bitmapTemp = BitmapFactory.decodeFile(picPath, opts); //
			int dw = opts.outWidth; // 图片的宽
			int dh = opts.outHeight;// 图片的高

			opts = new BitmapFactory.Options();
			// A sample size of 2 halves each dimension; for example, an 800x600 image decodes to
			// 400x300.
			opts.inSampleSize = 2; // Options的其它属性和设置时一样
			opts.inJustDecodeBounds = false; //
			opts.outHeight = 0; // Options将不再保存图片大小数值
			opts.outWidth = 0;

			Bitmap bitmap = BitmapFactory.decodeFile(picPath, opts);

			// Non-square bitmaps are centre-cropped to a square of the shorter side, so 400x300
			// becomes 300x300. A file that cannot be decoded ends up in the catch block and
			// returns null.
			if (bitmap.getHeight() == bitmap.getWidth()) {
				return bitmap;
			} else {
				if (bitmap.getHeight() > bitmap.getWidth()) {
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getWidth());
				} else {
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight(), bitmap.getHeight());
				}
				return bitmap;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 上传图片到服务器
	 */
	public void uploadFile(final String filePath, final int index) {
		// 是否已经上传过的图片，如果是，则直接更新各个URL对应的位置
		if (filePath.indexOf("http") >= 0) {
			// 如果外网的http开头的cdn图片地址，则只需要获取cdn之后的地址
			String cdn = "http://image.medapp.example"; // cdn地址

			// Removes the image host prefix so only the server-relative path is stored, matching
			// what the upload service returns for new files.
			String fileName = filePath.replaceAll(cdn, "");

			Message msg = handler.obtainMessage(3);
			msg.arg1 = index;
			msg.obj = fileName;
			// Even this direct send goes through the message queue, so uplaodPictureSuccess runs
			// only after gotoSubtmit's loop has finished starting every upload.
			msg.sendToTarget();
			return;
		}

		// 获取本地图片的名字
		int nPos = filePath.lastIndexOf("/");
		// 本地图片名字
		String fileName = filePath.substring(nPos + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			public void run() {
				String serverFilerUrl = "";
				serverFilerUrl = "https://upload.medapp.example/uploadServlet?picType=medicalRecord";
				String result = FileUploadUtil.uploadForumPicFile(serverFilerUrl, filePath, fileName);
				if (result != null && !result.equals("")) {
					Log.e("上传图片返回值", result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("errorCode") != null) {
							// Only an "ACK" errorCode with a non-null result counts as success; an
							// empty response, any other code or unparsable JSON falls through to
							// message 5.
							if (jsonObject.getString("errorCode").equals("ACK")) {
								String url = jsonObject.getString("result");
								if (url != null) {
									Message msg = handler.obtainMessage(3);
									msg.arg1 = index;
									msg.obj = url;
									msg.sendToTarget();
									return;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("上传图片返回值", "为空");
				}
				handler.sendEmptyMessage(5);
			}
		}).start();
	}

	// 处理图片上传、删除及提交结果的消息
	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a destroyed activity alive; messages
		 * that arrive after it is gone are dropped.
		 */
		WeakReference<ReferralRecordAddActivity> mActivity;

		MyHandler(ReferralRecordAddActivity activity) {
			mActivity = new WeakReference<ReferralRecordAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ReferralRecordAddActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// What codes: 1 means the record was accepted, 2 is a failure with text in obj, 3 is
			// one image done with its slot in arg1, 5 is a generic network failure, and 6 is a
			// delete request.
			case 1: // 提交成功
				String info = (String) msg.obj;
				activity.gotoFinishPage();
				break;
			case 5: // 网络异常
				activity.submitPicturePreFailure("网络异常，请稍后重试");
				break;
			case 3: // 图片上传完成
				activity.uplaodPictureSuccess(msg);
				break;
			case 6: // 删除图片
				activity.deletePicProcess(msg);
				break;
			case 2: // 提交失败
				String tip = (String) msg.obj;
				activity.submitPicturePreFailure(tip);
				break;
			}
		}
	};

	/**
	 * Runs off the main thread and reads fields set on the main thread by updateMedicalRecord and
	 * uplaodPictureSuccess just before it starts.
	 */
	private class UploadReferralRecordThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("pic1", pic1 != null ? pic1 : "");
				params.put("pic2", pic2 != null ? pic2 : "");
				params.put("pic3", pic3 != null ? pic3 : "");
				params.put("recordType", recordType);
				params.put("toAccountNo", toAccountNo);
				params.put("content", chief != null ? chief : "");
				params.put("price", price);
				params.put("patientAccountNo", patientAccountNo);

				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String result = web.synPost("http://m.medapp.example/gateway/addReferralRecord.action", params);
				if (result != null) {
					Log.e("收到上传图片处方返回值", result);
					JSONObject json = new JSONObject(result);
					if (json.has("errorCode")) {
						if (json.getString("errorCode") != null) {
							// Only "ACK" posts success; a null response, a missing or different
							// errorCode, or any exception ends in message 5 with the network-error
							// toast.
							if (json.getString("errorCode").equals("ACK")) {
								handler.sendEmptyMessage(1);
								return;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(5);
			super.run();
		}
	}
	
	/**
	 * 触碰空白处，自动关闭键盘
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checks only ACTION_DOWN and always passes the event on, so normal touch handling is
		// unaffected.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	// 判断当前点的位置是否在EditText之外，true是则隐藏键盘
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		// The check applies only to a focused EditText. Its window bounds are compared with strict
		// inequalities, so a touch exactly on an edge counts as outside; for example, a 300x50
		// field at (20, 100) keeps the keyboard only for x in 21..319 and y in 101..149.
		if (v != null && (v instanceof EditText)) {
			int[] l = {0, 0};
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	// 隐藏键盘
	private void hideKeyboard(IBinder token) {
		// A null token means no focused window to hide the keyboard from, so nothing is done.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
