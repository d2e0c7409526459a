/*
 * Screen for sending an invitation text message to a patient and returning that patient's account
 * number to the caller. onCreate reads the logged-in account from the "data" preferences and the
 * patient account and mobile from the launching intent. It then starts a background request for
 * the invitation text. Tapping submit checks the mobile and starts a second background request,
 * guarded by the sending flag. Both threads report back only on an "ACK" errorCode, through the
 * handler, which updates the UI on the main thread.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InviteActivity extends Activity implements View.OnClickListener{

	private ImageView backIV;
	
	private EditText mobileET;
	private TextView contentTV;
	private Button sendBtn;

	private  String mAccountNo;
	
	private String patientAccountNo;
	
	private String mobile;
	/**
	 * 0 means idle and 1 means an invite request is in flight; onClick sets it on the main thread,
	 * and InviteThread resets it when it ends, so a second tap meanwhile only shows a toast.
	 */
	private int sending = 0;
	/**
	 * The launching intent is reused as the result intent, so the caller gets back the same extras
	 * plus patientAccountNo.
	 */
	private Intent intent;
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views for messages
	 * posted by the worker threads.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by GetInviteContentThread; obj carries the invitation text.
			case 1:
				String content = (String)msg.obj;
				contentTV.setText(content);
				break;
			// Sent by InviteThread only after an "ACK" reply; the screen closes with RESULT_OK.
			case 2:
				Toast.makeText(InviteActivity.this, "邀请短信已发送", Toast.LENGTH_SHORT).show();
				intent.putExtra("patientAccountNo", patientAccountNo);
				setResult(RESULT_OK,intent);
				finish();
				break;

			default:
				break;
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite);
		intent = getIntent();
		SharedPreferences sharedata = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		mobile = intent.getStringExtra("mobile");
		backIV = (ImageView)findViewById(R.id.toback);
		sendBtn = (Button)findViewById(R.id.btn_submit);
		contentTV = (TextView)findViewById(R.id.content_et);
		mobileET = (EditText)findViewById(R.id.mobile_et);
		backIV.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		
		// A mobile supplied by the caller is shown but locked, and onClick then keeps that value
		// instead of rereading the field.
		if(mobile != null && mobile.length() > 0){
			mobileET.setText(mobile);
			mobileET.setEnabled(false);
		}
		GetInviteContentThread inviteThread = new  GetInviteContentThread();
		inviteThread.start();
		

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			if(mobileET.isEnabled()){
				mobile = mobileET.getText().toString().trim();
			}
			if( mobile.length() == 0){
				Toast.makeText(this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			if(sending == 0){
				sending = 1;
				InviteThread inviteThread = new InviteThread();
				inviteThread.start();
			}else{
				Toast.makeText(this, "邀请发送中...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.toback:
			finish();
			break;

		}
	}
	/**
	 * 发送邀请的线程
	 * 
	 */
	private class InviteThread extends Thread {
		/**
		 * Posts the doctor account, patient account and mobile, then parses the JSON reply; only
		 * errorCode "ACK" posts message 2. An empty reply, any other code or an exception just
		 * ends the thread.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);  
				Log.e("doctorAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo); 
				Log.e("patientAccountNo", patientAccountNo);
				params.put("mobile", mobile); 
				Log.e("mobile", mobile);
				String resultjson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.invite-service.example/gateway/inviteRegister.action", params);
				if (resultjson != null && resultjson.length() > 0) {
					Log.e("提交邀请返回值", resultjson);
					JSONObject jsonObject = new JSONObject(resultjson);
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						handler.sendEmptyMessage(2);
						sending = 0;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				sending = 0;
			}
			// Reached on every path because the catch does not rethrow, so the user can always tap
			// submit again once the request finishes.
			sending = 0;
			super.run();
		}
	}
	
	
	/**
	 * 获取邀请短信内容的线程
	 *
	 */
	private class GetInviteContentThread extends Thread {
		/**
		 * Posts the doctor and patient accounts and, on "ACK", hands inviteContent to the handler
		 * as message 1; on any other outcome the content view keeps its layout text.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);  
				Log.e("doctorAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo); 
				Log.e("patientAccountNo", patientAccountNo);
				String resultjson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.invite-service.example/gateway/loadInviteContent.action", params);
				if (resultjson != null && resultjson.length() > 0) {
					Log.e("提交处方返回值", resultjson);
					JSONObject jsonobject = new JSONObject(resultjson);
					String errorCode = jsonobject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						String content = jsonobject.getString("inviteContent");
						Message msg = handler.obtainMessage(1);
						msg.obj = content;
						msg.sendToTarget();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

}
