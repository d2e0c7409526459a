/*
 * Collects a new patient's name, mobile, gender, age and memo, posts them to the server on a
 * worker thread, caches the returned patient locally and hands it back to the caller. Save
 * validates the inputs on the UI thread, copies them into fields, shows the loading dialog and
 * starts AddPatientThread, which reads those fields. Results return through MyHandler as message 1
 * (saved Patient), 2 (failure text) or 5 (exception). On success the activity broadcasts the
 * patient's account number with the caller's broadcastID, sets the Patient as its result and
 * finishes. Gender comes from a bottom selection screen, and name and mobile can be filled from a
 * contact picker.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

public class NewPatientActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backIV;
	private TextView saveTV;
	private String mAccountNo;
	private EditText nameET, memoET, mobileET, ageET;
	private Button sexBtn;
	/**
	 * Snapshot of the form taken on save; the worker thread reads these, so they must be assigned
	 * before the thread starts.
	 */
	private String name, mobile, gender, memo, age;
	private FinalDb finalDb;
	/**
	 * Set from the launching intent, -1 when absent, and forwarded in the success broadcast and to
	 * the contact picker.
	 */
	private int broadcastID;
	private MyHandler handler;
	protected DialogLoading loadingDialog;
	private RelativeLayout rlNewpatientAddfromphone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_patient);
		handler = new MyHandler(this);
		loadingDialog = new DialogLoading(this);
		// Local store where a successfully added patient is cached.
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());

		SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Logged-in account, empty when none is saved; it is sent as doctorAccountNo and stamped
		// on the cached patient.
		mAccountNo = sharedata.getString("loginname", "");

		backIV = (ImageView) findViewById(R.id.toback);
		saveTV = (TextView) findViewById(R.id.save_tv);
		nameET = (EditText) findViewById(R.id.name_et);
		mobileET = (EditText) findViewById(R.id.mobile_et);
		sexBtn = (Button) findViewById(R.id.sex_btn);
		ageET = (EditText) findViewById(R.id.age_et);
		memoET = (EditText) findViewById(R.id.memo_et);
		rlNewpatientAddfromphone = (RelativeLayout) findViewById(R.id.rl_newpatient_addfromphone);
		rlNewpatientAddfromphone.setOnClickListener(this);

		backIV.setOnClickListener(this);
		saveTV.setOnClickListener(this);
		sexBtn.setOnClickListener(this);

		broadcastID = getIntent().getIntExtra("broadcastID", -1);
	}

	private void hideLoading() {
		if (loadingDialog != null)
			loadingDialog.hide();
	}

	/**
	 * Runs the blocking post off the UI thread and reports back only through handler, never by
	 * touching views directly.
	 */
	private class AddPatientThread extends Thread {
		@Override
		public void run() {
			try {

				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("fullName", name);
				params.put("mobile", mobile);
				params.put("sex", gender);
				params.put("age", age);
				params.put("memo", memo);

				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("http://m.app.example/gateway/addDoctorPatient.action",
						params);

				// Default text, kept when the reply is null, lacks errorCode, is non-ACK without a
				// message, or is ACK without patientInfo.
				String msg = "患者添加失败";
				if (result != null) {
					Log.e("收到添加患者返回值", result);
					JSONObject jo = new JSONObject(result);
					if (jo.has("errorCode")) {
						if (jo.getString("errorCode") != null && jo.getString("errorCode").equals("ACK")) {
							if (jo.has("patientInfo")) {
								Gson gson = new Gson();
								Patient patient = gson.fromJson(jo.getJSONObject("patientInfo").toString(),
										Patient.class);
								patient.setDoctorAccountNo(mAccountNo);
								// Removes any cached row with the same accountNo so saving again
								// leaves one row; single quotes are doubled to keep the SQL
								// literal intact, e.g. O'Neil becomes 'O''Neil', and
								// String.valueOf turns a null account into "null".
								finalDb.deleteByWhere(Patient.class, "accountNo='"
										+ String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");
								finalDb.save(patient);
								Message m = handler.obtainMessage(1);
								m.obj = patient;
								m.sendToTarget();
								// Returning here skips the failure message below, so exactly one
								// message is sent per run.
								return;
							}
						} else if (jo.has("message")) {
							msg = jo.getString("message");
						}
					}
				}
				Message m = handler.obtainMessage(2);
				m.obj = msg;
				m.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as malformed JSON, ends as message 5 with a fixed text
				// instead of the server's.
				handler.sendEmptyMessage(5);
			}
			super.run();
		}
	}

	/**
	 * Holds the activity weakly so a finished activity can be collected; messages arriving after
	 * that are dropped. Created in onCreate, so it handles messages on the main thread.
	 */
	static class MyHandler extends Handler {
		WeakReference<NewPatientActivity> mActivity;

		MyHandler(NewPatientActivity activity) {
			mActivity = new WeakReference<NewPatientActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewPatientActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Every message code clears the loading dialog before its own handling.
			theActivity.hideLoading();
			switch (msg.what) {
			case 1:
				if (msg.obj != null && msg.obj instanceof Patient) {
					theActivity.afterSavePatientSuccess((Patient) msg.obj);
				}
				break;
			case 2:
				Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(theActivity, "添加患者失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Reports the new patient twice: a broadcast with only its account number and broadcastID, and
	 * an activity result with the whole serializable Patient and its guest value.
	 */
	private void afterSavePatientSuccess(Patient patient) {
		Intent intent = new Intent();
		intent.setAction("chat.newpatientDoctor");
		intent.putExtra("patient", patient.getAccountNo());
		intent.putExtra("broadcastID", broadcastID);
		sendBroadcast(intent);

		Intent data = new Intent();
		data.putExtra("patient", patient);
		data.putExtra("guest", patient.getGuest());
		setResult(RESULT_OK, data);
		finish();
	}

	private void showSexSelect() {
		Intent intent = new Intent();
		ArrayList<String> list = new ArrayList<String>();
		list.add("男");
		list.add("女");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(this, BottomSelectDialogActivity.class);
		// Request code 1; the picked string comes back in the content extra.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the gender picker and 56 the contact picker; other codes and non-OK results
		// change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				if (data != null && data.getStringExtra("content") != null) {
					gender = data.getStringExtra("content");
					if (gender != null) {
						sexBtn.setText(gender);
					}
				}
			} else if (requestCode == 56) {
				// Only the contact's name and mobile are copied into the form; nothing is sent
				// until the user presses save.
				Patient contactPatient = (Patient) data.getSerializableExtra("contactPatient");
				String newpatientname = contactPatient.getFullName();
				String newpatientmobile = contactPatient.getMobile();
				nameET.setText(newpatientname);
				mobileET.setText(newpatientmobile);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.rl_newpatient_addfromphone:

			boolean canContact = true;
			// From Android 6.0 the contacts permission is checked at run time; when it is missing,
			// a request is made and the picker is not opened on this tap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					canContact = false;
					// 没有权限则申请权限
					requestContactPermission();
				}
			}

			if (canContact) {
				Intent j = new Intent(this, InviteContactActivity.class);
				j.putExtra("broadcastID", broadcastID);
				j.putExtra("opt", "add");
				startActivityForResult(j, 56);
			}
			break;

		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			// Name and mobile are required; age and memo may be empty, and gender stays null until
			// one is picked.
			name = nameET.getText().toString().trim();
			if (name == null || name.length() == 0) {
				Toast.makeText(this, "请输入患者姓名", Toast.LENGTH_SHORT).show();
				return;
			}
			mobile = mobileET.getText().toString().trim();
			if (mobile == null || mobile.length() == 0) {
				Toast.makeText(this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
				return;
			}

			age = ageET.getText().toString().trim();
			memo = memoET.getText().toString().trim();

			loadingDialog.show();
			new AddPatientThread().start();

			break;
		case R.id.sex_btn:
			showSexSelect();
			break;
		}
	}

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

	// True when the touch falls outside the focused EditText
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if ((v != null) && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			// Bounds are exclusive, e.g. a field at (40, 200) sized 600 by 100 spans x 40 to 640
			// and y 200 to 300, so a touch at (50, 350) or exactly on an edge counts as outside.
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing rather than hiding removes the dialog window before the activity is torn
		// down.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		super.onDestroy();
	}
}
