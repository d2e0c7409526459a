/*
 * Edits a doctor's memo for one patient and shows that patient's tags, with a link to a separate
 * tag editor. onCreate reads the Patient passed in the intent, fills the memo field, and builds a
 * comma-joined tag label from the local FinalDb store. Saving asks for confirmation and posts the
 * memo on UpdatePriceThread. MyHandler, on the main thread, then shows either a success dialog,
 * which writes the memo to the local record and returns RESULT_OK, or a toast. Tag changes come
 * back through onActivityResult and are written to the same local database straight away. Tapping
 * outside the focused text field hides the soft keyboard.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePatientMemoTagActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	private UpdatePatientMemoTagActivity.MyHandler handler;
	private Context context;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.rl_tags)
	private RelativeLayout tagsRL;
	@ViewInject(id = R.id.tv_tags)
	private TextView tagsTV;
	@ViewInject(id = R.id.et_memo)
	private EditText memoET;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;
	/**
	 * Copied from the intent's patient in onCreate; it stays null when no patient was passed and
	 * is sent that way.
	 */
	private String patientAccountNo;
	private String doctorAccountNo;
	private FinalDb finalDb;
	private DialogSelect existDialog;
	private Patient patient;
	/**
	 * Trimmed memo set in submit; read by UpdatePriceThread and written to the local record in
	 * afterSavePatientSuccess.
	 */
	private String memo;
	protected DialogLoading loadingDialog;
	private DialogMsgOpt forceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_memo_tag);
		handler = new UpdatePatientMemoTagActivity.MyHandler(this);
		context = this;
		loadingDialog = new DialogLoading(this);
		SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// Local database that supplies the tag list below and receives both local updates made in
		// this class.
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());

		patient = (Patient) getIntent().getSerializableExtra("patient");

		String tagNames = "";
		if (patient != null) {
			patientAccountNo = patient.getAccountNo();
			memoET.setText(patient.getMemo() != null ? patient.getMemo() : "");

			// Joins tags with commas and no spaces; for example, a list of A, B and C gives
			// "A,B,C".
			ArrayList<String> tagList = DBUtil.getPatientTagList(finalDb, patient.getAccountNo());
			if (tagList != null && tagList.size() > 0) {
				for (String tagName : tagList) {
					if (UtilString.isBlank(tagNames)) {
						tagNames = tagName;
					} else {
						tagNames += "," + tagName;
					}
				}
			}
		} else {
			memoET.setText("");
		}

		// Also called when no patient was passed, so the label falls back to the add-tag prompt.
		showTagName(tagNames);
	}

	/**
	 * A blank value shows a prompt; any other value shows the tag list in the green colour.
	 */
	private void showTagName(String tagNames) {
		if (UtilString.isBlank(tagNames)) {
			tagsTV.setText("添加标签");
		} else {
			tagsTV.setText(tagNames);
			tagsTV.setTextColor(context.getResources().getColor(R.color.green_default));
		}
	}

	/**
	 * Copies the memo into the local record only after the user confirms this dialog, then returns
	 * RESULT_OK to the caller.
	 */
	private void afterSavePatientSuccess() {
		forceDialog = new DialogMsgOpt(context, "保存成功", "确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int vId = v.getId();
				if (vId == R.id.rl_confirm_btn) {
					forceDialog.dismiss();

					if (patient != null) {
						patient.setMemo(memo);
						finalDb.update(patient);
					}
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		forceDialog.show();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// Back also returns RESULT_OK; any tag edits from the tag screen have already been
			// written locally by then.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.rl_tags:
			Intent intent1 = new Intent(this, UpdatePatientTagActivity.class);
			intent1.putExtra("patient", patient);
			// Request code 1 matches the single case handled in onActivityResult.
			startActivityForResult(intent1, 1);
			break;
		case R.id.save_tv:
			submit();
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply that carries data is handled, so a cancelled tag edit leaves both
		// the label and the record unchanged.
		if (data != null && resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String tagName = data.getStringExtra("tagName");
				showTagName(tagName);

				if (patient != null) {
					patient.setTags(tagName);
					// Doubles single quotes inside the where clause; for example, accountNo a'b
					// becomes accountNo='a''b'.
					finalDb.update(patient, "accountNo='" + String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");
				}
				break;

			default:
				break;
			}
		}
	}

	private void loadPatientInfo(String accountNo) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", accountNo);
		params.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.clinic.example/gateway/getPatient.action", params, this);
	}

	/**
	 * A blank memo becomes an empty string, so an emptied field still posts and clears the memo
	 * instead of being rejected.
	 */
	private void submit() {
		memo = memoET.getText().toString().trim();
		if (UtilString.isBlank(memo)) {
			memo = "";
		}
		existDialog = new DialogSelect(context, "确定更新患者备注吗？", "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int vId = v.getId();
				if (vId == R.id.rl_cancel) {
					existDialog.dismiss();
				} else if (vId == R.id.rl_confirm) {
					existDialog.dismiss();
					// Shown here and hidden by MyHandler whatever the outcome.
					loadingDialog.show();
					(new UpdatePriceThread()).start();
				}
			}
		});
		existDialog.show();
	}

	/**
	 * Main-thread side of UpdatePriceThread: what 1 opens the success dialog, and what 2 shows the
	 * String carried in msg.obj as a toast.
	 */
	static class MyHandler extends Handler {
		WeakReference<UpdatePatientMemoTagActivity> mActivity;

		MyHandler(UpdatePatientMemoTagActivity activity) {
			mActivity = new WeakReference<UpdatePatientMemoTagActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UpdatePatientMemoTagActivity theActivity = mActivity.get();
			if (null == theActivity) {
				return;
			}
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				theActivity.afterSavePatientSuccess();
				break;
			case 2:
				Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its
	 * rectangle. The bounds are strict: with left 10 and width 100, x values of 10 or 110 count as
	 * outside.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if ((v != null) && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Acts only on ACTION_DOWN, and still passes every event to super so the tap reaches its
		// target.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				// v cannot be null here, because isShouldHideKeyboard returns false for null.
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 多种隐藏软件盘方法的其中一种
	 */
	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Posts the memo for this doctor and patient. Only an errorCode of "ACK" sends what 1. Every
	 * other path sends what 2 with an error text: the server's "message" if present, the network
	 * text after any exception, or otherwise an empty string.
	 */
	private class UpdatePriceThread extends Thread {
		@Override
		public void run() {

			String errorMsg = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("memo", memo != null ? memo.trim() : "");

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic.example/gateway/updateDoctorPatientMemo.action", params);

				if (resultJsonStr != null) {
					Log.e("收到添加患者返回值", resultJsonStr);
					JSONObject jsonObject = new JSONObject(resultJsonStr);

					if (jsonObject.has("errorCode")) {
						// A null response or a missing errorCode skips this block and falls
						// through to the what 2 message.
						if (jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")) {
							handler.sendEmptyMessage(1);
							return;
						} else if (jsonObject.has("message")) {
							errorMsg = jsonObject.getString("message");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试。";
			}
			Message msg = handler.obtainMessage(2);
			msg.obj = errorMsg;
			msg.sendToTarget();

			super.run();
		}
	};

	@Override
	public void onLoading(long count, long current) {

	}

	/**
	 * Callback for asynchronous posts. A reply without errorCode throws and sets the network error
	 * text. For the getPatient target, an "ACK" result replaces the patient field with a Patient
	 * parsed from the same JSON.
	 */
	@Override
	public void onSuccess(String target, String t) {
		String errorMsg = "";
		try {
			JSONObject jsonObject = new JSONObject(t);
			// throws when the response carries no errorCode
			jsonObject.getString("errorCode");

			if (TextUtils.equals(target, "http://m.clinic.example/gateway/getPatient.action")) {
				Gson gson = new Gson();
				Result result = gson.fromJson(t, Result.class);
				if (result != null && result.getErrorCode() != null && ("ACK".equals(result.getErrorCode()))) {
					patient = gson.fromJson(t, Patient.class);
					if (patient == null) {
						return;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = "请求失败，请稍后重试";
		}

		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", errorMsg);
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(String strMsg) {

	}
}
