/*
 * Lets a user enter a clinical diagnosis and a medical record for a patient, choose one of seven
 * dosage or processing options, and then pass everything on to a prescription screen. onCreate
 * preselects an option from the incoming drugType, processWay and zwType extras. It fills the text
 * fields from a record extra, from diagnosis and content extras, or from the first matching
 * PatientRecord row in the local FinalDb database. currentIndex holds the selected option, using
 * the values stored as view tags; showDosageForm changes it and setProcessWay turns it back into
 * extras on submit. Results from the next screen are passed back to this activity's caller, which
 * then finishes.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientRecord;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 添加病历记录
 */
public class AddClinicRecordActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText mDiagnosisET, mRecordET;
	private TextView mNameTV;
	private ImageView backIV;
	private Patient patient;
	private Button submitBtn;
	private FinalDb finalDb;
	private Button submitPicBtn;
	/**
	 * Option views; each one's tag is its index, and tv_dosageforms_7 is tagged 3, not 7.
	 */
	private TextView tv_dosageforms_1, tv_dosageforms_2, tv_dosageforms_4,
			tv_dosageforms_5, tv_dosageforms_6, tv_dosageforms_7,
			tv_dosageforms_9;
	/**
	 * Selected option index, one of 1, 2, 3, 4, 5, 6 or 9; the default of 1 matches
	 * tv_dosageforms_1's tag.
	 */
	private int currentIndex = 1;
	/**
	 * Set to 1 by setProcessWay for indexes 2, 3, 5 and 9 and never set back to 0, so after one
	 * such submit every later submit also carries qty.
	 */
	private int qty = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_clinic_record);
		// Opens the local database with debug on and version 4; here it serves only the
		// PatientRecord lookup below.
		finalDb = FinalDb.create(SupplierApplication.getInstance(),
				"ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		mNameTV = (TextView) findViewById(R.id.patient_fullname_et);
		mDiagnosisET = (EditText) findViewById(R.id.patient_diagnosis_et);
		mRecordET = (EditText) findViewById(R.id.patient_medical_content_et);
		submitBtn = (Button) findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(this);
		tv_dosageforms_1 = (TextView) findViewById(R.id.tv_dosageforms_1);
		tv_dosageforms_2 = (TextView) findViewById(R.id.tv_dosageforms_2);
		tv_dosageforms_4 = (TextView) findViewById(R.id.tv_dosageforms_4);
		tv_dosageforms_5 = (TextView) findViewById(R.id.tv_dosageforms_5);
		tv_dosageforms_6 = (TextView) findViewById(R.id.tv_dosageforms_6);
		tv_dosageforms_7 = (TextView) findViewById(R.id.tv_dosageforms_7);
		tv_dosageforms_9 = (TextView) findViewById(R.id.tv_dosageforms_9);
		tv_dosageforms_1.setOnClickListener(this);
		tv_dosageforms_2.setOnClickListener(this);
		tv_dosageforms_4.setOnClickListener(this);
		tv_dosageforms_5.setOnClickListener(this);
		tv_dosageforms_6.setOnClickListener(this);
		tv_dosageforms_7.setOnClickListener(this);
		tv_dosageforms_9.setOnClickListener(this);
		tv_dosageforms_1.setTag(1);
		tv_dosageforms_2.setTag(2);
		tv_dosageforms_4.setTag(4);
		tv_dosageforms_5.setTag(5);
		tv_dosageforms_6.setTag(6);
		tv_dosageforms_7.setTag(3);
		tv_dosageforms_9.setTag(9);
		 //设置默认
		if (!TextUtils.isEmpty(getIntent().getStringExtra("drugType"))){
			String drugType=getIntent().getStringExtra("drugType");
			// processWay must then be a numeric string; parseInt throws on null or other text, and
			// nothing here catches it.
			int processWay = Integer.parseInt(getIntent().getStringExtra("processWay"));
			int zwType = getIntent().getIntExtra("zwType", 1);
			TextView tv=null;
			// For ZY, processWay 1 with a zwType other than 1 or 2 leaves tv null, so nothing is
			// preselected.
			if (TextUtils.equals(drugType,"ZY")){
				switch (processWay) {
					case 0:
						//自煎
						tv=tv_dosageforms_1;
						break;
					case 1:
						//超市
						if (zwType==1){
							tv=tv_dosageforms_7;
						}else if (zwType==2){
							tv=tv_dosageforms_9;
						}
						break;
					case 2:
						//代煎
						tv=tv_dosageforms_5;
						break;
					case 3:
						//全拆
						tv=tv_dosageforms_2;
						break;
					default:
						break;
				}
			}else 	if (TextUtils.equals(drugType,"ZCY") ||TextUtils.equals(drugType,"XY") ){
				// ZCY and XY both map to option 6; processWay is forced to 5 so
				// processWay2CurrentIndex returns 6.
				processWay=5;
				//中成药成药
				tv=tv_dosageforms_6;
			}else 	if (TextUtils.equals(drugType,"KLJ") ){
				//煎膏
				processWay=4;
				tv=tv_dosageforms_4;
			}
			if (tv!=null){
				// Example: drugType "ZY", processWay "1" and zwType 2 pick tv_dosageforms_9 and
				// index 9.
				showDosageForm(processWay2CurrentIndex(processWay,zwType),tv);
			}
		}
		submitPicBtn = (Button) findViewById(R.id.btn_submit_pic);
		submitPicBtn.setOnClickListener(this);
		try {
			// If the extra is not a Patient, the cast throws and is caught, and the name stays
			// unset.
			patient = (Patient) getIntent().getSerializableExtra("patient");
			if (null != patient) {
				mNameTV.setText(patient.getFullName());
			} else {
				mNameTV.setText(getIntent().getStringExtra("patitentName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Prefill order: a latestMedicalRecord extra, then diagnosis and recordContent extras when
		// both are non-empty, then the database.
		MedicalRecord latestRecord = (MedicalRecord) getIntent()
				.getSerializableExtra("latestMedicalRecord");
		if (null == latestRecord) {
			String patientAccountNo = getIntent().getStringExtra(
					"patientAccountNo");
			String doctorAccountNo = getIntent()
					.getStringExtra("doctorAccountNo");
			String diagnosisStr = getIntent().getStringExtra("diagnosis");
			String contentStr = getIntent().getStringExtra("recordContent");
			if (!TextUtils.isEmpty(diagnosisStr)
					&& !TextUtils.isEmpty(contentStr)) {
				latestRecord = new MedicalRecord();
				latestRecord.setContent(contentStr);
				latestRecord.setDiagnosis(diagnosisStr);
			} else {
				if (!TextUtils.isEmpty(patientAccountNo)
						&& !TextUtils.isEmpty(doctorAccountNo)) {
					// 转义单引号，避免拼接进SQL条件时出错
					List<PatientRecord> records = finalDb.findAllByWhere(
							PatientRecord.class, "patientAccountNo='"
									+ patientAccountNo.replace("'", "''")
									+ "' and doctorAccountNo='"
									+ doctorAccountNo.replace("'", "''") + "'");
					// The query has no ordering, so this is just the first row it returns.
					if (records.size() > 0) {
						PatientRecord patientRecord = records.get(0);
						latestRecord = new MedicalRecord();
						latestRecord.setContent(patientRecord.getContent());
						latestRecord.setDiagnosis(patientRecord.getDiagnosis());
					}
				}
			}
		}
		if (null != latestRecord) {
			// Null fields are shown as empty text, and the cursor is moved to the end of the
			// diagnosis.
			mDiagnosisET
					.setText(latestRecord.getDiagnosis() != null ? latestRecord
							.getDiagnosis() : "");
			if (!TextUtils.isEmpty(mDiagnosisET.getText().toString())) {
				mDiagnosisET.setSelection(mDiagnosisET.getText().toString()
						.length());
			}
			mRecordET
					.setText(latestRecord.getContent() != null ? latestRecord
							.getContent() : "");
			mNameTV.clearFocus();
			mDiagnosisET.clearFocus();
			mRecordET.clearFocus();
		} else {
			// Reached when at most one of the diagnosis and recordContent extras is non-empty and
			// no database row matched; whichever one exists is filled in.
			boolean hasData = false;
			if (!TextUtils.isEmpty(getIntent().getStringExtra("diagnosis"))) {
				mDiagnosisET.setText(getIntent().getStringExtra("diagnosis"));
				mDiagnosisET.setSelection(mDiagnosisET.getText().toString()
						.length());
				hasData = true;
			}
			if (!TextUtils.isEmpty(getIntent().getStringExtra("recordContent"))) {
				mRecordET.setText(getIntent().getStringExtra("recordContent"));
				hasData = true;
			}
			if (hasData) {
				mNameTV.clearFocus();
				mDiagnosisET.clearFocus();
				mRecordET.clearFocus();
			} else {
				// With nothing prefilled, focus goes to the diagnosis field so typing can start
				// there.
				mDiagnosisET.requestFocus();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Request 27 is the prescription screen. If it returns another=true this screen stays open
		// for a new entry; otherwise its result goes to the caller.
		if (requestCode == 27 && resultCode == RESULT_OK) {
			if (intent != null && intent.getBooleanExtra("another", false)) {

			} else {
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} else if (requestCode == 28 && resultCode == RESULT_OK) {
			// Request 28 is the picture flow; the caller gets an empty OK result.
			setResult(Activity.RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
		case R.id.btn_submit_pic:
			// Reuses the launching intent, so every incoming extra (patient, account numbers,
			// flags) is sent on along with the new ones, and this activity's own intent is changed
			// as well.
			Intent data = getIntent();
			// Trimmed, so text that is only whitespace counts as empty and blocks the submit.
			String diagnosis = mDiagnosisET.getText().toString().trim();
			if (null != diagnosis && diagnosis.length() > 0) {
				data.putExtra("diagnosis", diagnosis);
			} else {
				Toast.makeText(AddClinicRecordActivity.this, "请输入临床诊断",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String content = mRecordET.getText().toString().trim();
			if (null != content && content.length() > 0) {
				data.putExtra("recordContent", content);
			} else {
				Toast.makeText(AddClinicRecordActivity.this, "请输入病历记录",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (v.getId() == R.id.btn_submit) {
				// Writes isNew (default true) and isHistory (default false) explicitly, so the
				// next screen sees them even when they were absent.
				data.putExtra("isNew", data.getBooleanExtra("isNew", true));
				data.putExtra("isHistory",
						data.getBooleanExtra("isHistory", false));
				data.putExtra("index", currentIndex);
				setProcessWay(currentIndex, data);
				// Only index 6, ready-made medicine, goes to the XY screen; every other index goes
				// to the ZY adjustment screen.
				if (currentIndex==6) {
					data.setClass(AddClinicRecordActivity.this,
							PrescribeXYActivity.class);
				} else {
					data.setClass(AddClinicRecordActivity.this,
							PrescribeAdjustZYActivity.class);
				}
				startActivityForResult(data, 27);
			} else if (v.getId() == R.id.btn_submit_pic) {
				// A fresh intent, so the picture flow gets only the extras listed here and not the
				// selected option.
				data = new Intent();
				data.setClass(AddClinicRecordActivity.this,
						SimplePicturePrescriptionActivity.class);
				data.putExtra("isFirst", true);
				data.putExtra("isPic", true);
				data.putExtra("title", "拍照传方");
				data.putExtra("diagnosis", diagnosis);
				data.putExtra("recordContent", content);
				if (null != patient) {
					data.putExtra("patientName", patient.getFullName());
					data.putExtra("patientMobile", patient.getMobile());
				}
				startActivityForResult(data, 28);
			}
			break;
		case R.id.tv_dosageforms_1:
		case R.id.tv_dosageforms_2:
		case R.id.tv_dosageforms_4:
		case R.id.tv_dosageforms_5:
		case R.id.tv_dosageforms_6:
		case R.id.tv_dosageforms_7:
		case R.id.tv_dosageforms_9:
			showDosageForm((Integer) v.getTag(), v);
			break;
		}

	}

	/**
	 * Re-enables the view of the old currentIndex before storing the new one; the disabled state
	 * marks the selection. Example: current 1, tap tv_dosageforms_7 (tag 3): tv_dosageforms_1 is
	 * enabled again, _7 is disabled, and currentIndex becomes 3.
	 */
	private void showDosageForm(int index, View v) {
		switch (currentIndex) {
		case 1:
			tv_dosageforms_1.setEnabled(true);
			break;
		case 2:
			tv_dosageforms_2.setEnabled(true);
			break;
		case 4:
			tv_dosageforms_4.setEnabled(true);
			break;
		case 5:
			tv_dosageforms_5.setEnabled(true);
			break;
		case 6:
			tv_dosageforms_6.setEnabled(true);
			break;
		case 3:
			tv_dosageforms_7.setEnabled(true);
			break;
		case 9:
			tv_dosageforms_9.setEnabled(true);
			break;
		default:
			break;
		}
		v.setEnabled(false);
		currentIndex = index;
	}

	/**
	 * Turns an option index into drugType, processWay and zwType extras. Example: 9 gives "ZY",
	 * "1", "2" and qty 1. An unknown index gives empty drugType and processWay and zwType "0".
	 * processWay is written as a string, which matches the parseInt read in onCreate.
	 */
	private Intent setProcessWay(int processWay1, Intent data) {
		String drugType = "";
		String processWay = "";
		String zwType = "0";
		switch (processWay1) {
		case 1:// 自煎

			drugType = "ZY";
			processWay = 0 + "";
			break;
		case 2:// 全拆

			drugType = "ZY";
			processWay = 3 + "";
			qty = 1;
			break;
		case 3:// 超市

			drugType = "ZY";
			processWay = 1 + "";
			qty = 1;
			zwType = 1 + "";
			break;
		case 4:// 煎膏

			drugType = "KLJ";
			processWay = 4 + "";
			break;
		case 5:// 代煎

			drugType = "ZY";
			processWay = 2 + "";
			qty = 1;
			break;
		case 6:// 成药

			drugType = "ZCY";
			processWay = 5 + "";
			break;
		case 9:// 参茸贵重

			drugType = "ZY";
			processWay = 1 + "";
			qty = 1;
			zwType = 2 + "";
			break;
		default:
			break;
		}
		data.putExtra("drugType", drugType);
		data.putExtra("processWay", processWay);
		data.putExtra("zwType", zwType);
		// qty is left out while it is still 0.
		if (qty != 0) {
			data.putExtra("qty", qty);
		}
		return data;
	}

	/** 点击输入框以外区域时隐藏软键盘 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Checked only on ACTION_DOWN, before the touch is passed on, using whichever view has
		// focus at that moment.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, event)) {

				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		// Only a focused EditText is tested. The inequalities are strict, so a touch exactly on
		// its border counts as outside and hides the keyboard.
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0],
					top = l[1],
					bottom = top + v.getHeight(),
					right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	/**
	 * 获取InputMethodManager，隐藏软键盘
	 */
	private void hideKeyboard(IBinder token) {
		// The token is null when the view is not attached to a window; nothing is hidden then.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Inverse of the mapping in setProcessWay, used for preselection. Example: processWay 3 gives
	 * index 2. Unknown input, or processWay 1 with zwType other than 1 or 2, returns 0.
	 */
	private int processWay2CurrentIndex(int processWay, int zwType) {
		int currentIndex=0;
		switch (processWay) {
			case 0:
				//自煎
				currentIndex=1;
				break;
			case 1:
				//超市
				if (zwType==1){

					currentIndex=3;
				}else if (zwType==2){

					currentIndex=9;
				}
				break;
			case 2:
				//代煎
				currentIndex=5;
				break;
			case 3:
				//全拆
				currentIndex=2;
				break;
			case 4:
				currentIndex=4;
				break;
			case 5:
				//中成药
				currentIndex=6;
				break;
			default:
				break;
		}
		return currentIndex;
	}
}
