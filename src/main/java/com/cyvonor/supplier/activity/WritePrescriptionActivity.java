/*
 * Lets a doctor type a text prescription for one patient and post it to the server after a
 * confirmation dialog. The doctor's login name comes from the "data" preferences and the patient
 * account from the launching intent; both are read in onCreate and sent with the typed content.
 * The confirming dialog is stored in mDialog so that onSuccess can dismiss it and close the
 * screen. A failed request is reported through a Handler that shows a toast.
 */
package com.cyvonor.supplier.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 开具处方
 */
public class WritePrescriptionActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {

	/**
	 * The click attribute routes taps on this view to the click(View) method below.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(click = "click", id = R.id.btn_submit)
	private Button btnSumbit;
	@ViewInject(id = R.id.et_writeprescription_content)
	private EditText etContent;
	private SharedPreferences sharedata;
	private String mAccountNo;
	private String patientAccountNo;
	private DialogInterface mDialog;

	/**
	 * Created during field initialisation with no explicit Looper, so it handles messages on the
	 * thread that builds the activity; onFailure posts here to show the toast there.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(WritePrescriptionActivity.this, "处方提交失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writeprescription);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name has been saved.
		mAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
	}

	private void submitPrescription(DialogInterface dialog) {
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		// Stored before validation; onSuccess needs it to dismiss the dialog and finish.
		mDialog = dialog;
		String prescriptionContent = etContent.getText().toString();
		// Null or empty content stops here and sends nothing.
		if (TextUtils.isEmpty(prescriptionContent)) {
			Toast.makeText(this, "处方内容不可以为空", Toast.LENGTH_SHORT).show();
			return;
		}
		 Map<String, String> params = new HashMap<String, String>();
		 params.put("fromAccountNo", mAccountNo);
		 params.put("fromAccountType", "doctor");
		 params.put("patientAccountNo", patientAccountNo);
		 params.put("picType", "text");
		 params.put("content", prescriptionContent);
		// The reply arrives through this activity's onSuccess or onFailure.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/addPicturePrescription.action", params, this);

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
			// Submission starts only from the positive button of this dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您确认要提交该处方吗?");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					submitPrescription(dialog);
				}
			});
			builder.show();
			break;
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onSuccess(String url, String t) {
		// Only the prescription endpoint's reply is handled; the response body t is not inspected.
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/addPicturePrescription.action")) {

			// If no dialog was stored, no submit was started, so the screen stays open.
			if (mDialog != null) {
				mDialog.dismiss();
				finish();
			}
		}
	}

	@Override
	public void onFailure(String strMsg) {
		// The what value 0 matches the branch in mhandler that shows the failure toast.
		mhandler.sendEmptyMessage(0);
	}

}
