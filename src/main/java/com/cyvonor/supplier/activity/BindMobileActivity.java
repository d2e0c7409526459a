/*
 * Lets a user bind a phone number to the account passed in the "accountNo" intent extra. The
 * number field is prefilled from the SIM. The user first requests an SMS validation code, then
 * submits number, code and a new password of at least 6 characters. Both requests are posted
 * asynchronously with this activity as the callback, and onSuccess/onFailure tell them apart by
 * URL. The `sended` flag blocks repeat code requests until a failure, the countdown's end or
 * onResume clears it. Toasts, the 60-second countdown and the post-bind steps all run through
 * MyHandler messages.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SIMCardInfo;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class BindMobileActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;

	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button submitBtn;
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button mBtnSubmit;
	@ViewInject(click = "click", id = R.id.login_tv_agreement)
	private TextView mAgreementTV;
	@ViewInject(click = "click", id = R.id.rl_privacy)
	private LinearLayout mPolicyLL;

	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	@ViewInject(id = R.id.login_secret_code)
	private EditText mSecretCodeET;
	/**
	 * Created in onCreate; every toast, countdown tick and the post-bind step is posted through
	 * it.
	 */
	private MyHandler handler;
	/**
	 * What codes for MyHandler; the bind-success message uses the literal 3.
	 */
	private static final int SHOW_TOAST = 1;
	private static final int SHOW_COUNTING = 2;
	/**
	 * Seconds left before another code may be requested; set to 60 on an ACK, lowered once per
	 * SHOW_COUNTING message, zeroed after binding.
	 */
	private int mCountdown;
	/**
	 * Always "bindMobile", set in onCreate and sent with both requests.
	 */
	private String opt;

	private String mobile;// 手机号码
	private String code;// 验证码
	private String accountNo;
	/**
	 * "Y" while a code request is pending or the countdown runs, "" otherwise; it stays null until
	 * onResume first runs.
	 */
	private String sended;
	private String mSecretCode;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bind_mobile);
		// The SIM number may be null; a "+86" prefix followed by 11 digits leaves exactly the 11
		// digits the length checks expect.
		mobile = new SIMCardInfo(this).getNativePhoneNumber();

		if (mobile == null) {
			mobile = "";
		} else {
			if (mobile.startsWith("+86")) {
				mobile = mobile.substring(3);// 不需要留+86
			}
		}
		mobileET.setText(mobile);
		Intent intent = getIntent();

		this.opt = "bindMobile";
		// Sent with the bind request and written to preferences after success; null if the extra
		// is absent.
		this.accountNo = intent.getStringExtra("accountNo");

		handler = new MyHandler(this);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_privacy: {
			Intent intent = new Intent();
			intent.setClass(BindMobileActivity.this, WebViewActivity.class);
			String pageUrl = "http://m.health-portal.example/service-agreement.jsp";
			intent.putExtra("pageUrl", pageUrl);
			startActivity(intent);

		}
			break;
		case R.id.toback:
			finish();
			break;
		case R.id.get_validate_btn:// 获取验证码
			getValidateCode();
			break;
		case R.id.login_btn_submit:
			bindMobile();
			break;
		}
	}

	public void getValidateCode() {
		// Rejects a new request while one is pending or the countdown runs; relies on onResume
		// having already set sended to a non-null value.
		if (sended.equals("Y")) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "验证码已发送，请耐心等待");
			handler.sendEmptyMessage(SHOW_TOAST);
			return;
		}

		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "请输入手机号");
			return;
		}
		// Only the length is checked: exactly 11 characters, taken untrimmed here.
		if (mobile.length() != 11) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "手机号输入不正确");
			return;
		}

		// With no network the method returns silently and sended is left unchanged.
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			// Set before the request goes out, so a second tap before the response is turned away.
			sended = "Y";

			Map<String, String> post_params = new HashMap<String, String>();
			post_params.put("mobile", mobile);
			post_params.put("opt", this.opt);
			post_params.put("requestFrom", "fromDoctor");
			String url = "http://m.health-portal.example/gateway/sendMobileValidateCode.action";
			WebRequestUtils.getInstance(this.getApplicationContext())
					.asynPost(url, post_params, this);

		}
	}

	@Override
	protected void onResume() {
		// Clears the guard each time the activity returns to the foreground, which also gives
		// sended its first value.
		sended = "";
		super.onResume();
	}

	/**
	 * 60秒倒计时
	 */
	private void countDown() {
		try {
			// Starting at 60, the label shows 60 down to 1, one per second, each tick scheduling
			// the next. The 61st message takes the else branch, restoring the button text and
			// clearing the guard.
			if (mCountdown > 0) {
				registerBtn.setText(getString(R.string.sendCodeAgainAfter,
						mCountdown));
				int newTime = mCountdown--;
				Message msg = handler.obtainMessage(SHOW_COUNTING);
				handler.sendMessageDelayed(msg, 1000);
			} else {
				sended = "";
				registerBtn.setText("获取验证码");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(String url, String result) {
		hideLoadingDialog();

		// A null parse result or missing error code becomes "", so the checks below only need to
		// test for "ACK".
		Result resp = null;
		String resultCode = null;
		Gson gson = new Gson();
		resp = gson.fromJson(result, Result.class);

		if (resp != null) {
			resultCode = resp.getErrorCode();
		}
		if (resultCode == null) {
			resultCode = "";
		}

		// Responses are routed by request URL, so these literals must match exactly the ones
		// passed to asynPost.
		if (TextUtils.equals(url, "http://m.health-portal.example/gateway/sendMobileValidateCode.action")) {
			// 发送短信验证码
			if (resp != null && "ACK".equals(resultCode)) {
				// Only an ACK starts the countdown; any other result clears the guard so the user
				// can retry at once.
				mCountdown = 60;
				handler.sendEmptyMessage(SHOW_COUNTING);
			} else {
				sended = "";
				super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, resp != null ? resp.getMessage() : "网络异常");
			}
		} else if (TextUtils.equals(url, "https://m.health-portal.example/im/bindMobile.action")) {
			// 绑定电话号码
			if (resp != null && "ACK".equals(resultCode)) {
				// Handled by MyHandler as the bind-success step.
				handler.sendEmptyMessage(3);
			} else {
				Log.d("绑定手机号失败", String.valueOf(resp != null ? resp.getMessage() : null));
				super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, resp != null ? resp.getMessage() : "网络异常");
			}
		}
	}

	@Override
	public void onFailure(String url) {
		hideLoadingDialog();

		if (TextUtils.equals(url, "http://m.health-portal.example/gateway/sendMobileValidateCode.action")) {
			// A failed code request clears the guard so another can be sent; both URLs then get
			// the same toast.
			sended = "";
		} else if (TextUtils.equals(url, "https://m.health-portal.example/im/bindMobile.action")) {
		}

		super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "网络异常");
	}

	@Override
	public void onLoading(long total, long current) {

	}

	/**
	 * 静态Handler内部类，防止内存泄漏
	 *
	 */
	static class MyHandler extends Handler {

		/**
		 * Weak, so delayed countdown messages do not keep a closed activity alive; messages are
		 * dropped once it is collected.
		 */
		WeakReference<BindMobileActivity> mActivity;

		MyHandler(BindMobileActivity activity) {
			mActivity = new WeakReference<BindMobileActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BindMobileActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case SHOW_TOAST:
				theActivity.showToast();

				break;
			case SHOW_COUNTING:
				if (theActivity != null) {
					theActivity.countDown();
				}
				break;
			case 3:
				theActivity.afterBindMobileSuccess();
				break;

			default:
				break;
			}
		}

	}

	private void afterBindMobileSuccess() {
		// Any countdown message still queued then takes the reset branch instead of scheduling
		// another.
		mCountdown = 0;
		SharedPreferences sharedPreferences = this.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("IMUserMobile", mobile);// 用户手机
		editor.putString("loginname", accountNo);
		// The mobile and account name are stored and the saved password removed; commit writes
		// synchronously before navigating.
		editor.remove("loginpassword");
		editor.commit();

		// 是否首次使用IM
		Boolean emfirst = sharedPreferences.getBoolean(
				"emchatfirstuse" + accountNo, true);
		if (emfirst) {
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		} else {

			// 二次进入直接跳转回首页
			Intent intent = new Intent(this, IndexActivity.class);

			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");

			startActivity(intent);
			finish();
		}
	}

	/**
	 * 绑定手机
	 */
	private void bindMobile() {

		// Trimmed here, so surrounding spaces do not count toward the 11 characters.
		mobile = mobileET.getText().toString().trim();
		if (mobile == null || "".equals(mobile.trim())) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "请输入手机号");
			return;
		}
		if (mobile.length() != 11) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "手机号输入不正确");
			return;
		}
		code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "请输入验证码");
			return;
		}
		mSecretCode = mSecretCodeET.getText().toString().trim();
		// The password must be at least 6 characters after trimming.
		if ((mSecretCode == null) | (mSecretCode.length() < 6)) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "请设置不少于6位登录密码");
			return;
		}
		// 无网络
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			super.sendToast(handler, SHOW_TOAST, Toast.LENGTH_SHORT, "请检查网络");
			return;
		}
		Map<String, String> post_params = new HashMap<String, String>();
		post_params.put("fromAccountType", "doctor");
		post_params.put("mobile", mobile);
		post_params.put("newPassword", mSecretCode);
		post_params.put("validateCode", code);
		post_params.put("accountNo", this.accountNo);
		post_params.put("opt", this.opt);

		String url = "https://m.health-portal.example/im/bindMobile.action";

		// Only the bind request shows the dialog; onSuccess and onFailure hide it for either URL.
		showLoadingDialog("处理中");

		WebRequestUtils.getInstance(this.getApplicationContext()).asynPost(url,
				post_params, this);
	}
}
