/*
 * Offers back, submit and customer-service buttons that return to the caller. Submit and customer
 * service both finish with RESULT_OK on the launching Intent, and submit also sets "another" to
 * true so the caller can tell them apart. The screen also holds a handler and a
 * ConfirmPrescriptionThread. The thread posts patientPrescriptionId and a send way to the gateway,
 * writes the shared fields, and then reports through message codes 1 to 5.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrescriptionSendPicActivity extends Activity implements View.OnClickListener {

	private ImageView backIV;
	private Button sendBtn;
	private Button SendSCBtn;

	/**
	 * The launching Intent, returned to the caller as result data after extras are added to it.
	 */
	private Intent intent;
	private String patientPrescriptionId;
	private String orderNo;
	private String guest;
	private String shareContent;
	private String shareUrl;

	private DialogLoading dialog_load;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_send_pic);

		intent = getIntent();

		backIV = (ImageView) findViewById(R.id.toback);
		sendBtn = (Button) findViewById(R.id.btn_submit);
		SendSCBtn = (Button) findViewById(R.id.btn_send_kf);

		patientPrescriptionId = intent.getStringExtra("patientPrescriptionId");
		dialog_load = new DialogLoading(this);

		backIV.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		SendSCBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Finishing without setResult gives the caller RESULT_CANCELED.
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
			intent.putExtra("another", true);
			setResult(RESULT_OK,intent);
			finish();
			break;
		case R.id.btn_send_kf:
			setResult(RESULT_OK,intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Codes 1 to 4 dismiss the loading dialog; code 5 does not. Code 1 returns the new
	 * prescription id and orderNo with "sendPrescription" and "chat" set to true.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				dialog_load.dismiss();
				intent.putExtra("patientPrescriptionId", patientPrescriptionId);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("sendPrescription", true);
				intent.putExtra("chat", true);
				setResult(RESULT_OK,intent);
				finish();

				break;
			case 2:
				dialog_load.dismiss();
				// Shows the two values read from the WEIXIN reply, joined with no separator.
				Toast.makeText(PrescriptionSendPicActivity.this, shareContent + shareUrl, Toast.LENGTH_SHORT).show();

				break;
			case 3:
				dialog_load.dismiss();
				String smsStr = (String) msg.obj;
				Toast.makeText(PrescriptionSendPicActivity.this, smsStr, Toast.LENGTH_SHORT).show();
				// Code 5 follows after 2000 ms, so the toast stays up that long before the screen
				// closes.
				sendEmptyMessageDelayed(5, 2000);
				break;
			case 4:
				dialog_load.dismiss();
				Toast.makeText(PrescriptionSendPicActivity.this, "处方发送失败", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				setResult(RESULT_OK,intent);
				intent.putExtra("chat", false);
				finish();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Every failure path, including exceptions from the request or from getString on an absent
	 * key, sets getInfo to false and ends as code 4.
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
					// Success needs errorCode "ACK" and a non-null guest. Guest "0" then expects
					// "result" and "orderNo"; guest "1" or "2" branches on the send way.
					if (errorCode == null || !errorCode.equals("ACK") || guest == null) {
						getInfo = false;
					} else {
						if (guest.equals("0")) {
							patientPrescriptionId = resultObj.getString("result");
							orderNo = resultObj.getString("orderNo");
							if (patientPrescriptionId != null) {
								handler.sendEmptyMessage(1);
							} else {
								getInfo = false;
							}
						} else if (guest.equals("1") || guest.equals("2")) {
							// Both values read here must be non-empty before code 2 is sent.
							if (sendWay.equals("WEIXIN")) {
								shareContent = resultObj.getString("wxPrescriptionDetailUrl");
								shareUrl = resultObj.getString("wxPrescriptionDesc");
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
