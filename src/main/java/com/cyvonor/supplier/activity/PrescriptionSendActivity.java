/*
 * Confirms a patient prescription with the pharmacy gateway and moves the user on according to the
 * reply. onClick starts a ConfirmPrescriptionThread, which posts patientPrescriptionId and a send
 * way. The thread parses the reply, writes the patientPrescriptionId and orderNo fields and the
 * launching Intent's extras, then reports to the UI thread through handler message codes 1 to 5.
 * Codes 1 and 3 lead to code 5, which opens PrescriptionFinishedActivity with request code 27. An
 * OK result from that screen is passed back to this screen's caller.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrescriptionSendActivity extends Activity implements View.OnClickListener {

	private ImageView backIV;
	private Button sendBtn;
	private Button SendSCBtn;
	private Button sendWXBtn;

	/**
	 * The launching Intent, reused to carry extras added by the thread and the handler, then
	 * forwarded to PrescriptionFinishedActivity.
	 */
	private Intent intent;
	private String patientPrescriptionId;
	private String orderNo;
	/**
	 * Read from the "guest" extra. "0" shows only the submit button; any other value, null
	 * included, shows the WeChat and customer-service buttons.
	 */
	private String guest;
	private String shareContent;
	private String shareUrl;
	private Context context;
	/**
	 * Filled from the cached Doctor JSON in onCreate. Stays null when there is no cache entry or
	 * the JSON fails to parse.
	 */
	private String doctorName;
	private String doctorPic;

	private DialogLoading dialog_load;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_send);
		dialog_load = new DialogLoading(this);

		intent = getIntent();
		guest = intent.getStringExtra("guest");
		backIV = (ImageView) findViewById(R.id.toback);
		sendBtn = (Button) findViewById(R.id.btn_submit);
		sendWXBtn = (Button) findViewById(R.id.btn_send_wx);
		SendSCBtn = (Button) findViewById(R.id.btn_send_kf);

		if (guest != null && guest.equals("0")) {
			sendBtn.setVisibility(View.VISIBLE);
			sendWXBtn.setVisibility(View.GONE);
			SendSCBtn.setVisibility(View.GONE);
		} else {
			sendBtn.setVisibility(View.GONE);
			sendWXBtn.setVisibility(View.VISIBLE);
			SendSCBtn.setVisibility(View.VISIBLE);
		}

		patientPrescriptionId = intent.getStringExtra("patientPrescriptionId");
		dialog_load = new DialogLoading(this);

		backIV.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		sendWXBtn.setOnClickListener(this);
		SendSCBtn.setOnClickListener(this);

		// The cache key is "doctor" plus the stored login name, so login "abc" gives "doctorabc".
		// An empty string for that key skips parsing, and malformed JSON is swallowed below.
		SharedPreferences spf = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		String prefix = "doctor";
		String loginname = spf.getString("loginname", "");
		String cacheKey = prefix + loginname;

		String json = spf.getString(cacheKey, "");
		if (!json.equals("")) {
			Gson gson = new Gson();
			try {
				Doctor d = gson.fromJson(json, Doctor.class);
				if (d != null) {
					doctorName = d.getName();
					doctorPic = d.getPic();
				}
			} catch (JsonSyntaxException e) {

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:// 隐藏提交按钮 防止连击
			sendBtn.setEnabled(false);
			dialog_load.show();
			new ConfirmPrescriptionThread("APP").start();
			break;
		case R.id.btn_send_wx:
			// No loading dialog is shown for WeChat, and the button stays enabled.
			new ConfirmPrescriptionThread("WEIXIN").start();
			break;
		case R.id.btn_send_kf:
			dialog_load.show();
			new ConfirmPrescriptionThread("CS").start();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		// Runs on the main thread and dismisses the dialog first for every code. Code 2 only
		// re-enables the submit button; code 4 re-enables it and shows the failure toast.
		public void handleMessage(android.os.Message msg) {
			dialog_load.dismiss();
			switch (msg.what) {
			case 1:
				// Code 1 comes only from the guest "0" path, after the thread has stored the
				// server's result and orderNo in the fields.
				intent.putExtra("patientPrescriptionId", patientPrescriptionId);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("sendPrescription", true);
				intent.putExtra("chat", true);

				String drugType = intent.getStringExtra("drugType");
				String patientAccountNo = intent.getStringExtra("patientAccountNo");
				sendNotifyToAppUser(drugType, patientPrescriptionId, orderNo, patientAccountNo);
				String str = (String) msg.obj;
				Toast.makeText(PrescriptionSendActivity.this, str, Toast.LENGTH_SHORT).show();
				// Code 5 is queued rather than handled inline, so it runs after this message has
				// finished.
				handler.sendEmptyMessage(5);

				break;
			case 2:
				sendBtn.setEnabled(true);
				break;
			case 3:
				String smsStr = (String) msg.obj;
				Toast.makeText(PrescriptionSendActivity.this, smsStr, Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessage(5);
				break;
			case 4:
				sendBtn.setEnabled(true);
				Toast.makeText(PrescriptionSendActivity.this, "处方发送失败", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// setClass retargets the launching Intent itself, so every incoming extra, plus
				// those added by the thread and the handler, reaches PrescriptionFinishedActivity.
				intent.setClass(PrescriptionSendActivity.this, PrescriptionFinishedActivity.class);
				startActivityForResult(intent, 27);
				break;
			default:
				break;
			}
		};
	};

	private void sendNotifyToAppUser(String drugType, String patientPrescriptionId, String orderNo, String patientAccountNo) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from request 27 forwards its data and closes this screen; any other
		// result leaves it open.
		if (requestCode == 27) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The dismiss is guarded so that an exception there still lets super.onDestroy run.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	/**
	 * Makes the blocking gateway call off the main thread. Every failure, including any exception
	 * from the request or from JSON parsing, ends as handler code 4.
	 */
	private class ConfirmPrescriptionThread extends Thread {
		private String sendWay = "";

		ConfirmPrescriptionThread(String sendWay) {
			super();
			this.sendWay = sendWay;
		}

		public void run() {

			boolean getInfo = true;
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("patientPrescriptionId", patientPrescriptionId);
				Log.e("patientPrescriptionId", patientPrescriptionId);
				params.put("sendWay", sendWay);
				Log.e("sendWay", sendWay);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/confirmPrescription.action", params);

				if (resultStr != null && resultStr.length() > 0) {
					Log.e("提交处方返回值", resultStr);
					JSONObject resultObj = new JSONObject(resultStr);
					String errorCode = resultObj.getString("errorCode");
					// Success needs errorCode "ACK" and a non-null guest. getString throws when a
					// key is absent, which lands in the catch.
					if (errorCode == null || !errorCode.equals("ACK") || guest == null) {
						getInfo = false;
					} else {
						// The "prescription" object is parsed into the Intent before the guest
						// branch, so a reply without it fails for every guest value.
						intent.putExtra("latestPrescription", new Gson().fromJson(resultObj.getJSONObject("prescription").toString(), Prescription.class));
						if (guest.equals("0")) {
							patientPrescriptionId = resultObj.getString("result");
							orderNo = resultObj.getString("orderNo");
							if (patientPrescriptionId != null) {
								Message msg = handler.obtainMessage(1);
								msg.obj = "处方已发送";
								msg.sendToTarget();
							} else {
								getInfo = false;
							}
						} else if (guest.equals("1") || guest.equals("2")) {
							// For guest "1" or "2", WEIXIN needs both share fields non-empty and
							// then sends code 2. CS shows the reply's non-empty errorMsg via code
							// 3. Any other send way fails.
							if (sendWay.equals("WEIXIN")) {
								shareUrl = resultObj.getString("wxPrescriptionDetailUrl");
								shareContent = resultObj.getString("wxPrescriptionDesc");
								if (shareContent == null || shareContent.length() <= 0 || shareUrl == null || shareUrl.length() <= 0) {
									getInfo = false;
								} else {
									handler.sendEmptyMessage(2);
								}
							} else if (sendWay.equals("CS")) {
								String errorMsg = resultObj.getString("errorMsg");
								if (errorMsg == null || errorMsg.length() <= 0) {
									getInfo = false;
								} else {
									Message msg = handler.obtainMessage(3);
									msg.obj = errorMsg;
									msg.sendToTarget();
								}
							} else {
								getInfo = false;
							}
						} else {
							getInfo = false;
						}
					}
				} else {
					getInfo = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				getInfo = false;
			}
			if (!getInfo) {
				handler.sendEmptyMessage(4);
			}
			super.run();
		}
	}
}
