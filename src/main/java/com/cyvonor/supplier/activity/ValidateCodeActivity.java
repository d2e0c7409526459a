/*
 * Runs the SMS-code step of either registration or password reset, chosen by the "opt" extra that
 * onCreate reads, after prefilling the phone field from the SIM. The get-code button posts the
 * number, and on success the handler counts down 60 seconds through self-reposting message 2.
 * Submit either posts the code for checking (message 3 then opens registration with phone and
 * password) or posts a password reset (message 4 then saves the login name and opens the next
 * screen). onSuccess and onFailure route each reply by comparing its URL with the literal passed
 * to asynPost, so both must stay identical.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SIMCardInfo;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 注册提交验证码界面
 */
public class ValidateCodeActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {

	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;

	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;

	@ViewInject(id = R.id.login_secret_code)
	private EditText mSecretCodeET;

	/**
	 * sended holds "Y" from the moment a code request is posted until the countdown ends or the
	 * request fails. Otherwise it holds "". onResume sets it before any click can read it.
	 */
	private String mobile, code, sended;
	private String mSecretCode;
	private String accountNo;
	private String opt;
	private DialogLoading dialog_load;//验证码验证界面加载转圈
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;

	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;

	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button mBtnSubmit;
	
	/**
	 * Seconds left before another code may be requested. It is set to 60 on a successful send and
	 * decremented by handler message 2.
	 */
	private int mCountdown;

	@ViewInject(click = "click", id = R.id.login_tv_agreement)
	private TextView mAgreementTV;

	@ViewInject(click = "click", id = R.id.login_tv_policy)
	private TextView mPolicyTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_validate_code);
		SIMCardInfo siminfo = new SIMCardInfo(this);
		mobile = siminfo.getNativePhoneNumber();
		if (null == mobile) {
			mobile = "";
		} else {
			// A 14-character "+86"-prefixed SIM number becomes 11 characters here, which passes
			// the length check in click.
			if (mobile.startsWith("+86")) {
				mobile = mobile.substring(3);
			}
		}
		mobileET.setText(mobile);
		
		dialog_load = new DialogLoading(
				ValidateCodeActivity.this);
		// "register" and "forgetPassword" select the submit path in click. The same value is also
		// sent as the opt parameter when requesting and checking the code.
		opt = getIntent().getStringExtra("opt");
		if(opt!=null && opt.equals("forgetPassword")){
			mTitleTV.setText("重置密码");
		}
	}

	
	public void click(View v){
		switch (v.getId()) {
		case R.id.get_validate_btn:
			// Blocks a second request while one is in flight or the countdown is running.
			if(sended.equals("Y")){
				Toast.makeText(this,"验证码已发送，请耐心等待",Toast.LENGTH_SHORT).show();
			}else{
				mobile = mobileET.getText().toString();
                if (mobile == null || "".equals(mobile.trim())) {
                    Toast.makeText(this,"请输入手机号",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the length is checked, so any 11 characters are accepted.
                if (mobile.length() != 11) {

                    Toast.makeText(this,"手机号输入不正确",Toast.LENGTH_SHORT).show();
                    return;
                }
                getValidateCode();
			}
			break;
		case R.id.register_btn_code_submit:
			mSecretCode = mSecretCodeET.getText().toString().trim();
			if (mSecretCode == null | mSecretCode.length() < 6) {
				Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
				return;
			}
            // If opt holds any other value, submit shows no dialog and sends nothing.
            if(opt.equals("register")) {
				dialog_load.show();
				checkValidateCode();
            }else if(opt.equals("forgetPassword")){
				dialog_load.show();
				updatePassword();
            }
			break;
		//返回
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
		
	}

    @Override
    protected void onResume() {
        // Clearing the flag on every resume lets the get-code button send again after the user
        // comes back to this screen.
        sended = "";
        super.onResume();
    }

    /**
	 * 获取验证码
	 */
	public void getValidateCode() {
		mobile = mobileET.getText().toString();
        if (mobile == null || "".equals(mobile.trim())) {
            Toast.makeText(this,"请输入手机号",Toast.LENGTH_SHORT).show();
            return;
        }
        //联网请求
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
        	// The flag is set before posting, so taps during the request are refused. Without a
        	// network nothing is sent and the flag stays as it was.
        	sended = "Y";
            Map<String, String> params = new HashMap<>();
            // 必填
            // 电话号码
            params.put("mobile", mobile);
            params.put("opt", opt);
            params.put("requestFrom", "fromDoctor");
            WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                    "http://m.supplier.example/gateway/sendMobileValidateCode.action", params, this);
        }
	}

	private void gotoIndex(){
		// Stores the account as "loginname" in the private "data" preferences and removes any
		// saved password.
		SharedPreferences share = getSharedPreferences("data",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putString("loginname", accountNo);
		edit.remove("loginpassword");
		edit.commit();
		// 载入index_list界面
		if (Boolean.valueOf(share.getBoolean("emchatfirstuse"+accountNo, true))) {
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.putExtra("USERID", accountNo);
			// 只在登录的时候执行初始化，
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, IndexActivity.class);
			intent.putExtra("USERID", accountNo);
			// 只在登录的时候执行初始化，
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		}
	}
	/**
	 * The handler runs its messages on the thread that created the activity. Message 2 drives the
	 * countdown, 3 follows a passed code check, and 4 follows a successful reset.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新验证码按钮上的秒数，并在倒计时计数结束以后进行处理
			case 2:
				// With mCountdown at 60, the button shows 60 and turns gray, the value drops to
				// 59, and the message reposts after 1000 ms. After the tick showing 1, the value
				// is 0, so the next message restores the green button and clears sended.
				if (mCountdown > 0) {
					registerBtn.setText(getString(
							R.string.sendCodeAgainAfter,
							mCountdown));
					if(mCountdown == 60){
						registerBtn.setBackgroundResource(R.drawable.btn_shape_gray);
					}
					mCountdown--;
					Message message = handler.obtainMessage(2);
					handler.sendMessageDelayed(message, 1000);
				} else {
					sended = "";
					registerBtn.setText("获取验证码");
					registerBtn.setBackgroundResource(R.drawable.btn_shape_green);
				}
				break;			
			//验证码校验通过后跳转注册
			case 3:
				// Both fields are read again because the user may have edited them while the check
				// request was pending.
				mSecretCode = mSecretCodeET.getText().toString().trim();
				if (mSecretCode == null | mSecretCode.length() < 6) {
					Toast.makeText(ValidateCodeActivity.this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();

					mobile = mobileET.getText().toString();
					if(mobile == null || "".equals(mobile.trim())){
						Toast.makeText(ValidateCodeActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
					}else{
						intent.putExtra("mobile", mobile);
						intent.putExtra("secretcode", mSecretCode);
						// Registration opens through an implicit action string, with the phone and
						// password passed as extras.
						intent.setAction("com.cyvonor.supplier.activity.register");
						startActivity(intent);
					}
				}
				break;
			//重置密码成功后进入首页
			case 4:
				dialog_load.dismiss();
				gotoIndex();
				break;

			default:
				break;
			}
		}
	};

	/*
	 * 验证码校验
	 */
	public void checkValidateCode(){
		// The posted mobile is the value last read by the get-code path, or the SIM number, not
		// the field's current text.
		code = mValidateCodeET.getText().toString();
        if (code == null || "".equals(code.trim())) {
            Toast.makeText(this,"请输入验证码",Toast.LENGTH_SHORT).show();
            dialog_load.dismiss();
            return;
        }
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("validateCode",code);
//          必填
            params.put("mobile",mobile);
            params.put("opt",opt);
            WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                    "http://m.supplier.example/gateway/checkValiateCode.action", params, this);
        } else {
            dialog_load.dismiss();
            Toast.makeText(this, "请确认网络已开启",
                    Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * 重置密码
	 */
	private void updatePassword() {
		mobile = mobileET.getText().toString().trim();
        if (mobile == null || "".equals(mobile.trim())) {
            Toast.makeText(this,"请输入手机号",Toast.LENGTH_SHORT).show();
            dialog_load.dismiss();
            return;
        }
        if (mobile.length() != 11) {

            Toast.makeText(this,"手机号输入不正确",Toast.LENGTH_SHORT).show();
            dialog_load.dismiss();
            return;
        }

        code = mValidateCodeET.getText().toString();
        if (code == null || "".equals(code.trim())) {
            Toast.makeText(this,"请输入验证码",Toast.LENGTH_SHORT).show();
            dialog_load.dismiss();
            return;
        }

		mSecretCode = mSecretCodeET.getText().toString().trim();
		if (mSecretCode == null | mSecretCode.length() < 6) {
			Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
		}

		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
			dialog_load.dismiss();
			return;
		}

		// The opt parameter here is the fixed value "doctor", not the opt taken from the intent.
		Map<String, String> params = new HashMap<String, String>();
		
        //必填
		params.put("opt","doctor");
		Log.e("opt","doctor");
		params.put("mobile",mobile);
		Log.e("mobile",mobile);
		params.put("password",mSecretCode);
		params.put("validateCode",code);
		Log.e("validateCode",code);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.supplier.example/gateway/updatePasswordV2.action", params, this);
	}
	@Override
	public void onSuccess(String url, String arg0) {
		// Each branch parses the body into Result and treats errorCode "ACK" as success. Any other
		// code shows the server message.
		if (TextUtils.equals(url, "http://m.supplier.example/gateway/sendMobileValidateCode.action")) {
			Gson gson = new Gson();
			Result result = gson.fromJson(arg0, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {// 成功
				// Starts the countdown at 60 only after the server accepts the send request.
				mCountdown = 60;
				handler.sendEmptyMessage(2);
			} else {
				Toast.makeText(this, result.getMessage(),
						Toast.LENGTH_SHORT).show();

			}
		}else if(TextUtils.equals(url, "https://m.supplier.example/gateway/updatePasswordV2.action")){
			Log.e("重置密码返回值",arg0);
			Gson gson = new Gson();
			Result result = gson.fromJson(arg0, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {// 成功
				// Navigation happens only when the reply also carries an account number, which
				// gotoIndex then stores.
				accountNo = result.getAccountNo();
				if(accountNo!=null){
					handler.sendEmptyMessage(4);
					Log.e("accountNo!=null",accountNo);
				}
			} else {
				dialog_load.dismiss();
				Log.e("验证失败",result.getMessage());
				Toast.makeText(this, result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}else if(TextUtils.equals(url, "http://m.supplier.example/gateway/checkValiateCode.action")){
			// The loading dialog closes before parsing, so it disappears on both accept and
			// reject.
			dialog_load.dismiss();
			Gson gson = new Gson();
			Result result = gson.fromJson(arg0, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {// 成功
				handler.sendEmptyMessage(3);
			} else {
				Toast.makeText(this, result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onFailure(String url) {
		if (TextUtils.equals(url, "http://m.supplier.example/gateway/sendMobileValidateCode.action")) {
			// Clearing the flag after a failed send lets the user tap again right away. The other
			// two failure branches only close the loading dialog.
			sended = "";
		}else if(TextUtils.equals(url, "https://m.supplier.example/gateway/updatePasswordV2.action")){
			if(dialog_load!=null)
				dialog_load.dismiss();
		}else if(TextUtils.equals(url, "http://m.supplier.example/gateway/checkValiateCode.action")){
			if(dialog_load!=null)
				dialog_load.dismiss();
		}
	}

	/**
	 * Transfer progress is ignored.
	 */
	@Override
	public void onLoading(long count, long current) {
	}
}
