/*
 * On first creation, shows the prescribe layout and, on a background thread, posts a picture
 * prescription for the doctor and patient account numbers taken from the intent extras. The
 * picture fields are sent as the fixed string "picture", and the reply is only logged.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.cyvonor.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

public class PicturePrescriptionActivity extends BaseActivity{
	private String accountNo;
	private String patientAccountNo;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_prescribe);
		
		intent = this.getIntent();
		accountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		
		// Skipped when the activity is recreated, so the same request is not posted twice.
		if (savedInstanceState == null) {
			new AddPicPrescriptionThread().start();
		}
	}
	
	private class AddPicPrescriptionThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("picType", "picture");
				params.put("picPath", "picture");
				params.put("doctorSignPic", "picture");
				params.put("patientAccountNo", patientAccountNo);
				Log.e("传递参数", params.toString());
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/addPicturePrescription.action", params);
				if(result != null && result.length() > 0){
					Log.e("提交图片处方返回值", result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
}
