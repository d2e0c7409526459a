/*
 * Verifies the code a user types for the mobile number passed in the launching intent, then opens
 * either the registration or the password-recovery screen. The entered code, the mobile number and
 * the opt extra are posted asynchronously to the gateway, and the reply arrives in onSuccess. An
 * "ACK" reply sends message 1 to the handler, which starts the next screen with the mobile number
 * attached; any other parsed reply shows the server's message. The mobile and opt values are read
 * in onCreate and reused by both the request and the navigation.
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
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class CheckValidateCodeActivity extends BaseActivity
						implements	WebRequestUtils.CallBack<String>{

	/**
	 * The click attribute makes afinal's ViewInject route taps on this view to click(View).
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(click = "click", id = R.id.register_tv_not_receive)
	private TextView notReceiveTV;
	@ViewInject(id = R.id.register_et_validate_code)
	private EditText codeET;
	@ViewInject(id = R.id.register_tv_mobile)
	private TextView mobileTV;
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button registerBtn;
	
	/**
	 * mobile and opt come from the launching intent, and code holds the text most recently
	 * submitted.
	 */
	private String mobile,code,opt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_check_validate_code);
		mobile=getIntent().getStringExtra("mobile");
		// The "+86 " prefix is only for display; the request sends the bare mobile value.
		mobileTV.setText("+86 "+mobile);
		codeET.setOnFocusChangeListener(focusListener);
		opt=getIntent().getStringExtra("opt");
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		// Not receiving a code just closes this screen, the same as the back arrow.
		case R.id.register_tv_not_receive:
			finish();
			break;
		case R.id.register_btn_code_submit:
			checkValidateCode();
			break;
		}
	}

	public void checkValidateCode(){
		try {
			code=codeET.getText().toString();
			// Whitespace-only input such as "  " trims to empty, so it shows the toast and sends
			// nothing, while non-empty input is sent untrimmed.
			if (code == null || "".equals(code.trim())) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("validateCode", code);
			paramMap.put("mobile", mobile);
			paramMap.put("opt", opt);
			// The reply is matched in onSuccess by this exact URL string, so both copies must stay
			// identical.
			WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.gateway.example/gateway/checkValiateCode.action", paramMap, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	View.OnFocusChangeListener focusListener=new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					switch (v.getId()) {
					case R.id.register_et_validate_code:
						// Clears the field only when it holds exactly the same prompt text used by
						// the toast above.
						if (codeET.getText().toString().equals("请输入验证码")) {
							codeET.setText("");
						}
						break;

					}
				}
			}
	};
	
	@Override
	public void onLoading(long count, long current) {
		
	}

	@Override
	public void onSuccess(String url, String result) {
		// Callbacks for any other URL are ignored.
		if(TextUtils.equals(url, "http://m.gateway.example/gateway/checkValiateCode.action")){
			Result response=new Gson().fromJson(result, Result.class);
			if (response != null && response.getErrorCode()!=null && 
					"ACK".equals(response.getErrorCode())) {
				// Navigation goes through the handler so startActivity runs on the thread that
				// created it.
				handler.sendEmptyMessage(1);
			} else if (response != null) {
				Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onFailure(String strMsg) {
		
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//跳到注册或找回密码页面
				Intent intent = new Intent();
				// Any opt other than "register" leads to the password-recovery action.
				if (opt.equals("register")) {
					intent.setAction("com.cyvonor.supplier.activity.register");
				} else {
					intent.setAction("com.cyvonor.supplier.activity.forgetPassword");
				}
				intent.putExtra("mobile", mobile);
				startActivity(intent);
				break;
			}
		};
	};	
}
