/*
 * Shows an incoming video call's caller account and order number from the extJson extra; the
 * hang-up button only closes the screen.
 */
package com.cyvonor.supplier.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频通话来电
 */
public class VedioCallActivity extends BaseActivity {

	@ViewInject(id = R.id.tv_call_info)
	private TextView callInfoTV;

	@ViewInject(click = "click", id = R.id.btn_hangup)
	private Button hangupBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vedio_call);
		try {
			JSONObject jsonExt = new JSONObject(getIntent().getStringExtra("extJson"));
			// optString does not throw on a missing key, so an absent field leaves its part of the
			// text blank.
			callInfoTV.setText("来电：" + jsonExt.optString("doctorAccountNo") + "\n订单号：" + jsonExt.optString("orderNo"));
		} catch (JSONException e) {
			// Malformed JSON leaves the info text at its layout default, and the screen still
			// opens.
			e.printStackTrace();
		}
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.btn_hangup:
			finish();
			break;
		}
	}
}
