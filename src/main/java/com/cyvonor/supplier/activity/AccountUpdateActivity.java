/*
 * Edits one text field of an account profile. The field key and starting text come from the
 * launching intent, and the login name in the "data" preferences identifies the account. On
 * submit, the trimmed text is either handed straight back to the caller or first posted to the
 * server on a worker thread. That thread reports to the UI thread through MyHandler: message 1
 * means the server accepted the update and the text is returned with RESULT_OK, and message 2
 * carries an error text to show.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class AccountUpdateActivity extends BaseActivity{

	@ViewInject(click="click",id=R.id.btn_submit)
	private Button btnSubmit;
	@ViewInject(click="click",id=R.id.toback)
	private ImageView goBackIV;
	@ViewInject(id=R.id.title_tv)
	private TitleTextView tvTitle;
	@ViewInject(id=R.id.et_content)
	private EditText etContent;
	
	private String doctorAccountNo;
	private String editField;
	private String oriContent = "";
	private String newContent = "";
	/**
	 * When the extra is missing this stays true; false turns the screen into a plain editor that
	 * returns the text without any network call.
	 */
	private boolean submitUpdate = true;
	private SharedPreferences sharedata;
	private MyHandler handler;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account_update);
		
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// If no login name is stored, this is empty and the request is still sent with it.
		doctorAccountNo = sharedata.getString("loginname", "");
		
		editField = getIntent().getStringExtra("editField");
		oriContent = getIntent().getStringExtra("oriContent");
		submitUpdate = getIntent().getBooleanExtra("submitUpdate", true);
		// Null extras become empty strings so the equals checks and setText below cannot fail; an
		// empty or unknown field key leaves the title as the layout set it.
		if(editField==null)
			editField = "";
		if(oriContent==null)
			oriContent = "";
		
		etContent.setText(oriContent);

		if(editField.equals("summary"))
			tvTitle.setText("擅长");
		else if(editField.equals("description"))
			tvTitle.setText("简介");
		else if(editField.equals("chief"))
			tvTitle.setText("主诉/现病史");
		else if(editField.equals("treatment"))
			tvTitle.setText("处理");
		
		handler = new MyHandler(this);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
			
		case R.id.btn_submit:
			// Trimmed before both paths, so "  abc " is returned or sent as "abc".
			newContent = etContent.getText().toString().trim();
			if(submitUpdate){
				// The dialog stays up until the handler gets message 1 or 2, both of which hide
				// it.
				showLoadingDialog();
				new updateDoctorInfoThread().start();
			}else{
				Intent intent = new Intent();
				intent.putExtra("newContent", newContent);
				setResult(RESULT_OK,intent);
				finish();
			}
			break;
		}
	}
	
	private void processAfterUpdateSuccess(){
		hideLoadingDialog();
		Toast.makeText(AccountUpdateActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.putExtra("newContent", newContent);
		setResult(RESULT_OK,intent);
		finish();
	}
	
	static class MyHandler extends Handler {
		WeakReference<AccountUpdateActivity> mActivity;

		MyHandler(AccountUpdateActivity activity) {
			mActivity = new WeakReference<AccountUpdateActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The handler holds only a weak reference, so a message that arrives after the
			// activity is gone is dropped instead of touching it.
			AccountUpdateActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			switch (msg.what) {
			case 1:
				theActivity.processAfterUpdateSuccess();
				break;

			case 2:
				theActivity.hideLoadingDialog();
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}
		}
	}
	
	private class updateDoctorInfoThread extends Thread {
		public void run() {
			super.run();
			// The generic failure text also covers a null response, which skips parsing entirely;
			// an exception replaces it with the network-error text.
			String errorMsg = "更新失败";
			boolean isSuccess = false;
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", doctorAccountNo);
				param.put("content", newContent);
				param.put("fieldName", editField);
				
				WebRequestUtils webUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = webUtils.synPost("http://m.health-app.example/gateway/updateDoctorInfo.action", param);
				if (result != null) {
					Gson gson = new Gson();
					Result baseResult = gson.fromJson(result, Result.class);
					// Only the error code "ACK" counts as success. Any other code shows the
					// server's message, or the generic text when that message is empty.
					if (baseResult != null && baseResult.getErrorCode()!=null && "ACK".equals(baseResult.getErrorCode())) {
						handler.sendEmptyMessage(1);
						isSuccess = true;
					} else {
						errorMsg = baseResult != null ? baseResult.getMessage() : null;
						if(TextUtils.isEmpty(errorMsg)){
							errorMsg = "更新失败";
						}
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			// Each run sends exactly one message: 1 on success and 2 in every other case.
			if(!isSuccess){
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(msg);
			}
		}
	}
}
