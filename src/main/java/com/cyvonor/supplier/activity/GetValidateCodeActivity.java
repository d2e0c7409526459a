/*
 * Collects a mobile number, prefilled from the SIM card with a leading "+86" removed, and confirms
 * it in a dialog. It then posts an asynchronous request to send a validation code. On an "ACK"
 * reply it opens the checkValidateCode action with the mobile number, opt and the returned
 * accountNo, then finishes. The sended flag blocks repeat requests and is reset in onResume, on
 * request failure, and on a non-ACK reply. opt comes from the launching intent and is passed
 * through unchanged.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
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
import com.cyvonor.util.SIMCardInfo;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect_2;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class GetValidateCodeActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(click = "click", id = R.id.register_btn_get_code)
	private Button registerBtn;// 获取验证码

	@ViewInject(id = R.id.register_et_mobile)
	private EditText mobileET;

	private String mobile;
	/**
	 * Empty string while no request is pending; "Y" from the moment a request is sent.
	 */
	private String sended;
	private String opt;
	private String accountNo;
	DialogSelect_2 dialogSelect2;

	/**
	 * Created during construction on the main thread, so the navigation for message 1 runs there
	 * whatever thread calls onSuccess.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 跳转到验证码校验页面
			if (msg.what == 1) {
				Intent intent = new Intent();
				intent.setAction("com.cyvonor.supplier.activity.checkValidateCode");
				// Reads the edit field's current text rather than the mobile field.
				intent.putExtra("mobile", mobileET.getText().toString());
				intent.putExtra("opt", opt);
				intent.putExtra("accountNo", accountNo);
				startActivity(intent);
				GetValidateCodeActivity.this.finish();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_get_validate_code);

		// 首先尝试获取本地手机号，由用户确认是否需要修改
		SIMCardInfo siminfo = new SIMCardInfo(this);
		mobile = siminfo.getNativePhoneNumber();
		if (mobile == null) {
			mobile = "";
		} else {
			// A number of "+86" followed by 11 digits keeps only the 11 digits, which then passes
			// the length check.
			if (mobile.startsWith("+86")) {
				mobile = mobile.substring(3);
			}
		}
		mobileET.setText(mobile);
		opt = this.getIntent().getStringExtra("opt");
	}

	public void click(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.register_btn_get_code:
			showConfirmDialog();
			break;
		}
	}

	@Override
	protected void onResume() {
		// Resetting here means that returning to this screen allows a new request; it also ensures
		// sended is non-null before any click.
		sended = "";
		super.onResume();
	}

	private void showConfirmDialog() {
		if (!sended.equals("")) {
			Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_SHORT).show();
			return;
		}

		mobile = mobileET.getText().toString();
		// 检查手机号是否正确
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		} else if (mobile.length() != 11) {
			Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		String msgContent = "我们将发验证码到以下号码： \n +86 " + mobile;
		dialogSelect2 = new DialogSelect_2(this, msgContent, "电话号码确认",
				"确定", "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the dialog's rl_confirm view sends the request; any click in the
						// dialog dismisses it.
						if (v.getId() == R.id.rl_confirm) {
							getValidateCode();
						}
						dialogSelect2.dismiss();
					}
				});
		dialogSelect2.show();
	}

	// 发送获取验证码请求
	public void getValidateCode() {
		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before the request goes out, so further taps are refused until a failure or non-ACK
		// reply clears it.
		sended = "Y";
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("mobile", mobile);
		paramMap.put("opt", opt);
		paramMap.put("requestFrom", "fromDoctor");

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"http://m.service.example/gateway/sendMobileValidateCode.action", paramMap, this);
	}

	@Override
	public void onLoading(long total, long loadCount) {
	}

	@Override
	public void onFailure(String url) {
		// The URL identifies which request the callback belongs to.
		if (TextUtils.equals(url, "http://m.service.example/gateway/sendMobileValidateCode.action")) {
			sended = "";
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// dialogSelect2 is null if the dialog was never shown; the resulting exception is
			// caught here.
			dialogSelect2.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	@Override
	public void onSuccess(String url, String arg1) {
		if (TextUtils.equals(url, "http://m.service.example/gateway/sendMobileValidateCode.action")) {
			Result result = new Gson().fromJson(arg1, Result.class);
			// A null result, such as from an empty body, leaves sended as "Y", so further taps are
			// still refused.
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {
				// 成功信息，发送成功后要跳转到验证码界面
				accountNo = result.getAccountNo();
				handler.sendEmptyMessage(1);
			} else if (result != null) {
				sended = "";
				Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
