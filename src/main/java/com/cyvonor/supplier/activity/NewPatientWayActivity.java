/*
 * Menu screen offering ways to add a patient, from phone contacts or by manual entry through
 * NewPatientActivity. Views and their taps are bound by afinal's ViewInject annotations, which
 * route each listed view to click. The caller's broadcastID is forwarded to both screens, and a
 * successful manual add is relayed straight back to this screen's own caller.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import net.tsz.afinal.annotation.view.ViewInject;

public class NewPatientWayActivity extends BaseActivity {

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView toBack;
	@ViewInject(id = R.id.rl_addpatient_phone, click = "click")
	private RelativeLayout addPatient_phone_RL;
	@ViewInject(id = R.id.rl_addpatient_qq, click = "click")
	private RelativeLayout addPatient_qq_RL;
	@ViewInject(id = R.id.rl_addpatient_wechatpng, click = "click")
	private RelativeLayout addPatient_wechatpng_RL;
	@ViewInject(id = R.id.rl_addpatient_hand, click = "click")
	private RelativeLayout addPatient_hand_RL;
	private SharedPreferences sharedata;
	private Doctor doctor;
	private int broadcastID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newpatientway);
		// Loads the cached doctor profile stored under "doctor" plus the login name; malformed
		// JSON is caught and leaves doctor null.
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		String mAccountNo = sharedata.getString("loginname", "");
		String userJson = sharedata.getString("doctor" + mAccountNo, "");
		if (!userJson.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(userJson, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		broadcastID = getIntent().getIntExtra("broadcastID", -1);
	}

	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_addpatient_phone:
			intent.putExtra("broadcastID", broadcastID);
			intent.setClass(this, InviteContactActivity.class);
			// Started without a result, so a contact added there does not reach this screen's
			// onActivityResult.
			startActivity(intent);
			break;
		case R.id.rl_addpatient_qq:
			break;
		case R.id.rl_addpatient_wechatpng:
			break;
		case R.id.rl_addpatient_hand:
			intent.putExtra("broadcastID", broadcastID);
			intent.setClass(this, NewPatientActivity.class);
			startActivityForResult(intent, 1);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the manual-entry result (request 1, RESULT_OK) is relayed, passing its patient and
		// guest extras on unchanged before this screen closes.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
