/*
 * Offers five processing options, each of which writes "drugType" and "processWay" extras into the
 * intent that launched this screen. When the caller set "isPic", that intent goes straight back as
 * the result. Otherwise it is forwarded to a prescription screen with request code 27, and an OK
 * result from there is handed back to this screen's caller. The back button just finishes without
 * a result.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ProcessWayActivity extends Activity implements View.OnClickListener{
	private ImageView backIV;
	private LinearLayout processWay1, processWay2, processWay3,
			processWay4, processWay5;
	private boolean isPic;
	private Intent intent;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_process_way);
		backIV = (ImageView)findViewById(R.id.toback);
		processWay1 = (LinearLayout)findViewById(R.id.process_way_1);
		processWay2 = (LinearLayout)findViewById(R.id.process_way_2);
		processWay3 = (LinearLayout)findViewById(R.id.process_way_3);
		processWay4 = (LinearLayout)findViewById(R.id.process_way_4);
		processWay5 = (LinearLayout)findViewById(R.id.process_way_5);
		
		backIV.setOnClickListener(this);
		processWay1.setOnClickListener(this);
		processWay2.setOnClickListener(this);
		processWay3.setOnClickListener(this);
		// The launching intent is reused as the result and as the forward intent, so any extras
		// the caller put in it travel along.
		intent = getIntent();
		isPic = intent.getBooleanExtra("isPic", false);
		processWay4.setOnClickListener(this);
		processWay5.setOnClickListener(this);
	}
	/**
	 * Only an OK result for request 27 closes this screen and passes the child's data back; a
	 * cancel leaves the option list open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == 27){
			setResult(RESULT_OK, data);
			finish();
		}
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			//返回
			finish();
			break;
		// Options 1 to 3 differ only in processWay, which is "0", "3" and "1" in that order.
		case R.id.process_way_1:
			//中药
			intent.putExtra("drugType", "ZY");
			intent.putExtra("processWay", "0");
			if(isPic){
				setResult(RESULT_OK, intent);
				finish();
			}else{
				intent.setClass(ProcessWayActivity.this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		case R.id.process_way_2:
			//中药
			intent.putExtra("drugType", "ZY");
			intent.putExtra("processWay", "3");
			if(isPic){
				setResult(RESULT_OK, intent);
				finish();
			}else{
				intent.setClass(ProcessWayActivity.this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		case R.id.process_way_3:
			//中药
			intent.putExtra("drugType", "ZY");
			intent.putExtra("processWay", "1");
			if(isPic){
				setResult(RESULT_OK, intent);
				finish();
			}else{
				intent.setClass(ProcessWayActivity.this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		// The "gone" flag is added only when the intent is returned directly, not when it is
		// forwarded.
		case R.id.process_way_4:
			//颗粒剂
			intent.putExtra("drugType", "KLJ");
			intent.putExtra("processWay", "4");
			if(isPic){
				intent.putExtra("gone", true);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				intent.setClass(ProcessWayActivity.this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		// drugType depends on the path: "ZCY" when returning directly, "XDF" when forwarding to
		// PrescribeXYActivity instead of PrescribeZYActivity.
		case R.id.process_way_5:
			//中成药
			intent.putExtra("processWay", "5");
			if(isPic){
				intent.putExtra("drugType", "ZCY");
				intent.putExtra("gone", true);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				intent.putExtra("drugType", "XDF");
				intent.setClass(ProcessWayActivity.this, PrescribeXYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;

		default:
			break;
		}
	}
}
