/*
 * Lets a user reset a password by SMS code: they enter a phone number, request a code, then submit
 * the code with a new password. Both requests go out through WebRequestUtils' asynchronous post
 * with this activity as the callback, and onSuccess and onFailure tell them apart by comparing the
 * tag with the request URL. The sended flag blocks another code request while one is pending or
 * the countdown runs. MyHandler drives the one-second countdown on the button and the final
 * success step. A successful reset hands the account number and new password back to the caller
 * through setResult.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.R;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Implements the request callback itself, so every response for this screen arrives in onSuccess,
 * onFailure or onLoading below.
 */
public class ForgetPasswordActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.login_phone_no)
    private EditText mobileET;
    @ViewInject(id = R.id.login_validate_code)
    private EditText validateCodeET;
    @ViewInject(id=R.id.login_secret_code)
    private EditText passwordET;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView tobackIV;
    @ViewInject(click = "click", id = R.id.get_validate_btn)
    private Button registerBtn;
    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private Button login;
    /**
     * Seconds left before another code may be requested; it is set to 60 on an ACK reply and
     * lowered once per countdown tick.
     */
    private int mCountdown;
    private MyHandler handler;
    private String mobile;
    /**
     * Holds "Y" while a code request is in flight or the countdown runs; only equality with "Y" is
     * ever tested, so "N" and "" both mean a request is allowed.
     */
    private String sended;
    private String opt;
    private String passwordVal;
    private String validateCode;
    /**
     * Filled from a successful update reply and returned to the caller in the result Intent.
     */
    private String accountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forget_password);
        // The handler must exist before any request can be posted, because replies and the
        // countdown reach the activity through it.
        handler = new MyHandler(this);
        sended = "N";
        // Sent only with the code request; the update request sets its own opt value.
        opt = "forgetPassword";

    }

    /**
     * Wired to the three views by the click attribute of their ViewInject annotations.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.get_validate_btn:
                getValidateCode();
                break;
            case R.id.login_btn_submit:
                // The password is trimmed before the length test, so "  abc12 " counts as 5
                // characters and shows a toast instead of sending.
                passwordVal = passwordET.getText().toString().trim();
                if (passwordVal == null | passwordVal.length() < 6) {
                    Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
                } else {
                    updatePassword();
                }
                break;
        }
    }

    public void getValidateCode() {


        // Stops repeated taps from sending a second SMS during the wait.
        if (sended.equals("Y")) {
            Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_SHORT).show();
            return;
        }

        mobile = mobileET.getText().toString();
        if (mobile == null || "".equals(mobile.trim())) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The mobile value is not trimmed here, so surrounding spaces count toward the eleven
        // characters.
        if (mobile.length() != 11) {
            Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a network the method simply returns, with no toast, and the flag stays
        // unchanged.
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {

            // Set before posting, so a second tap is blocked while the request is in flight; it is
            // cleared again on failure, on a non-ACK reply or when the countdown ends.
            sended = "Y";// 发送验证码标志位

            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", mobile);
            params.put("opt", opt);
            params.put("requestFrom", "fromDoctor");
            params.put("fromAccountType", "doctor");
            // The URL also serves as the callback tag, so the comparisons in onSuccess and
            // onFailure must use the identical string.
            WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                    "http://m.app.example/gateway/sendMobileValidateCode.action", params, this);
        }
    }

    private void updatePassword() {
        mobile = mobileET.getText().toString().trim();
        if (mobile == null || "".equals(mobile.trim())) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mobile.length() != 11) {
            Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // The code is only checked for being blank; it is sent untrimmed.
        validateCode = validateCodeET.getText().toString();
        if (validateCode == null || "".equals(validateCode.trim())) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        passwordVal = passwordET.getText().toString().trim();
        if (passwordVal == null | passwordVal.length() < 6) {
            Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
        }
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is hidden in onFailure or on a non-ACK reply; a successful reset finishes the
        // activity instead.
        showLoadingDialog("更新中");

        Map<String, String> params = new HashMap<String, String>();
        params.put("opt","doctor");
        params.put("mobile", mobile);
        params.put("password",passwordVal);
        params.put("validateCode", validateCode);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "https://m.app.example/gateway/updatePasswordV2.action", params, this);
    }

    @Override
    public void onSuccess(String tag, String message) {

        // The reply is parsed the same way for both requests, and the null checks below cover a
        // reply that yields no object.
        Result data = new Gson().fromJson(message, Result.class);

        if(TextUtils.equals(tag, "http://m.app.example/gateway/sendMobileValidateCode.action"))
        {
            if (data != null && data.getErrorCode() != null &&
                    "ACK".equals(data.getErrorCode())) {
                // Message 2 runs counting at once, which shows 60 and then schedules the next
                // tick.
                mCountdown = 60;
                handler.sendEmptyMessage(2);
            } else {
                // Clearing the flag lets the user ask for a new code straight away after a
                // rejected request.
                sended = "";
                if (data != null) {
                    Toast.makeText(this,data.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }

        }else if (TextUtils.equals(tag, "https://m.app.example/gateway/updatePasswordV2.action"))
        {
            Log.e("重置密码返回值", message);

            if(data != null && data.getErrorCode() != null &&
                    "ACK".equals(data.getErrorCode()))
            {
                // An ACK alone is not enough; the success step runs only when the reply also
                // carries an account number.
                accountNo=data.getAccountNo();
                if(accountNo!=null)
                {
                    handler.sendEmptyMessage(4);
                    Log.e("accountNo!=null",accountNo);
                }
            }else{
                hideLoadingDialog();
                if (data != null) {
                    Log.e("验证失败",String.valueOf(data.getMessage()));
                    Toast.makeText(this,data.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onFailure(String tag) {
        // A failed code request only resets the flag, so the user may tap again; no toast is
        // shown.
        if (TextUtils.equals(tag, "http://m.app.example/gateway/sendMobileValidateCode.action")) {
            sended = "";
        } else if (TextUtils.equals(tag, "https://m.app.example/gateway/updatePasswordV2.action")) {
            hideLoadingDialog();
        } else if(TextUtils.equals(tag, "http://m.app.example/gateway/checkValiateCode.action")){
            hideLoadingDialog();
        }
    }

    /**
     * Each call shows the current value, decrements it and reschedules itself after 1000 ms.
     * Starting from 60 the button shows 60 down to 1, and the 61st call resets the flag and the
     * label.
     */
    private void counting() {

        if (mCountdown > 0) {
            registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
            mCountdown--;
            Message msg = handler.obtainMessage(2);
            handler.sendMessageDelayed(msg, 1000);
        } else {
            sended = "";
            registerBtn.setText("获取验证码");
        }
    }

    /**
     * Static and holding only a weak reference, so delayed messages do not keep a destroyed
     * activity alive; messages arriving after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ForgetPasswordActivity> mActivity;

        MyHandler(ForgetPasswordActivity activity) {

            mActivity = new WeakReference<ForgetPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ForgetPasswordActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // 2 is a countdown tick and 4 is a completed password update.
            switch (msg.what) {
                case 2:
                    theActivity.counting();
                    break;
                case 4:
                    theActivity.updateSuccess();
                    break;
            }

        }

    }
    /**
     * Returns the account number and the new password with RESULT_OK so the starting screen can
     * use them, then closes.
     */
    private void updateSuccess()
    {
        Toast.makeText(this,"密码修改成功",Toast.LENGTH_SHORT).show();
        Intent intent=new Intent();
        intent.putExtra("accountNo",accountNo);
        intent.putExtra("password",passwordVal);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Upload or download progress is ignored for these small requests.
     */
    @Override
    public void onLoading(long total, long current) {

    }

}
