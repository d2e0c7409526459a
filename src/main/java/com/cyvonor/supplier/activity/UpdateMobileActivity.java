/*
 * Screen for changing the signed-in account's mobile number in two steps: the user asks for a
 * validation code sent to the typed number, then submits that number with the code to update the
 * account. Both requests go out through WebRequestUtils with this activity as callback, and
 * onSuccess/onFailure tell the two replies apart by comparing the request URL. UI work from the
 * callbacks is posted to MyHandler as message 1 (toast), 2 (one countdown tick) or 3 (success
 * dialog). The sended flag and mCountdown are shared between the request code, the callbacks and
 * the countdown to block repeat code requests until the countdown ends or the request fails.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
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
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class UpdateMobileActivity extends BaseActivity implements
        WebRequestUtils.CallBack<String> {

    private Context context;
    /**
     * The click attribute wires these views to the public click(View) method below.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView tobackIV;
    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private Button submitBtn;
    @ViewInject(click = "click", id = R.id.get_validate_btn)
    private Button registerBtn;
    @ViewInject(id = R.id.login_validate_code)
    private EditText mValidateCodeET;
    @ViewInject(id = R.id.login_phone_no)
    private EditText mobileET;

    /**
     * "Y" from the moment a code request is sent until the countdown reaches zero or the request
     * fails, otherwise "".
     */
    private String sended;
    private String accountNo;
    private String code;
    private String mobile;
    /**
     * Seconds left before another code may be requested; decremented once per message 2.
     */
    private int mCountdown;
    /**
     * Operation name sent with both requests.
     */
    private String opt;

    private DialogMsgOpt forceDialog;

    private MyHandler handler;
    private SharedPreferences sharedata ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        setContentView(R.layout.activity_update_mobile);

        context = this;
         sharedata =SupplierApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);

        // Account number from the "data" preferences; empty if no login name was stored.
        accountNo = sharedata.getString("loginname", "");
        opt = "EditMobile";
        handler = new MyHandler(this);

    }


    /**
     * Dispatches the three injected click targets by view id.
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

                bindMobile();
                break;

        }
    }

    public void getValidateCode() {
        // sended is non-null here because onResume sets it to "" before the screen can take input.
        if (sended.equals("Y")) {
            sendToast(handler, 1, Toast.LENGTH_SHORT, "验证码已发送，请耐心等待");
            handler.sendEmptyMessage(1);
            return;
        }
        mobile = mobileET.getText().toString();

        if (mobile == null || "".equals(mobile.trim())) {

            sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入手机号");

            return;
        }


        // Only the length is checked, and on the untrimmed text, so surrounding spaces count
        // toward the 11.
        if (mobile.length() != 11) {
            sendToast(handler, 1, Toast.LENGTH_SHORT, "手机号输入不正确");
            return;
        }

        // With no network the method returns silently, without a toast and without setting the
        // flag.
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            // Set before the request so a second tap while it is pending is refused by the check
            // above.
            sended = "Y";
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("mobile", mobile);
            requestParams.put("opt", opt);
            requestParams.put("requestFrom", "fromDoctor");
            WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.appserver.example/gateway/sendMobileValidateCode.action", requestParams,
                    this);
        }
    }

    @Override
    protected void onResume() {
        // Clears the resend guard each time the screen returns to the foreground.
        sended = "";
        super.onResume();
    }

    private void updteMobileSuccess() {
        forceDialog = new DialogMsgOpt(context, "手机号更换成功", "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the confirm button closes the dialog and the activity.
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    finish();
                }

            }
        });
        forceDialog.show();
    }


    /**
     * Runs on each message 2 and reschedules itself one second later while time remains. Starting
     * from 60, the button shows 60, 59 … 1 over about a minute; on the tick after 1 the flag is
     * cleared and the button text reset.
     */
    private void countDown() {
        try {
            if (mCountdown > 0) {
                registerBtn.setText(getString(R.string.sendCodeAgainAfter,
                        Integer.valueOf(mCountdown)));
                mCountdown--;
                Message msg = handler.obtainMessage(2);
                handler.sendMessageDelayed(msg, 1000);
            } else {
                sended = "";
                registerBtn.setText("获取验证码");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void afterBindMobileSuccess() {

        // Zero makes the next countDown tick take the reset branch.
        mCountdown = 0;


    }


    private void bindMobile() {


        // Unlike getValidateCode, the number is trimmed before the length check.
        mobile = mobileET.getText().toString().trim();
        if (mobile == null || "".equals(mobile.trim())) {

            sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入手机号");

            return;
        }


        if (mobile.length() != 11) {
            sendToast(handler, 1, Toast.LENGTH_SHORT, "手机号输入不正确");
            return;
        }


        code = mValidateCodeET.getText().toString();

        if (code == null || "".equals(code.trim())) {

            sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入验证码");

            return;
        }

        // Unlike the code request, a missing network is reported to the user here.
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            sendToast(handler, 1, Toast.LENGTH_SHORT, "请检查网络");

            return;

        }

        Map<String, String> param = new HashMap<String, String>();
        param.put("fromAccountType", "patient");
        param.put("fromAccountNo", accountNo);
        param.put("mobile", mobile);
        param.put("fieldName", "mobile");
        param.put("validateCode", code);
        param.put("opt", opt);

        // Closed by hideLoadingDialog in onSuccess or onFailure.
        showLoadingDialog("更新中");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.appserver.example/gateway/updatePatientByField.action", param,
                this);

    }


    @Override
    public void onSuccess(String url, String jsonResult) {
        hideLoadingDialog();
        Result resultObj = new Gson()
                .fromJson(jsonResult, Result.class);
        // A null error code becomes "" so the comparisons below need no null checks.
        String errcode = resultObj != null ? resultObj.getErrorCode() : null;
        if (errcode == null)
            errcode = "";
        if (TextUtils.equals(url, "http://m.appserver.example/gateway/sendMobileValidateCode.action")) {
            // "ACK" means the server accepted the request; anything else shows the server message,
            // or a generic network message when the body did not parse.
            if (resultObj != null && "ACK".equals(errcode)) {
                // 手机号可用，获取验证码成功
                mCountdown = 60;
                // Starts the 60-second countdown through the handler.
                handler.sendEmptyMessage(2);
            } else {
                // Cleared so the user can ask for a code again at once.
                sended = "";
                sendToast(handler, 1, Toast.LENGTH_SHORT, resultObj != null ? resultObj.getMessage() : "网络异常,请稍后重试");
            }

        } else if (TextUtils.equals(url, "http://m.appserver.example/gateway/updatePatientByField.action")) {
            if (resultObj != null && "ACK".equals(errcode)) {

                // 更新成功
                handler.sendEmptyMessage(3);


            } else {
                // 更新失败
                String message = resultObj != null ? resultObj.getMessage() : "网络异常,请稍后重试";
                Log.d("手机号更新失败", message);
                sendToast(handler, 1, Toast.LENGTH_SHORT, message);

            }
        }
    }


    @Override
    public void onFailure(String url) {
        hideLoadingDialog();
        if (TextUtils.equals(url, "http://m.appserver.example/gateway/sendMobileValidateCode.action")) {

            // Only a failed code request clears the resend guard; a failed update leaves it as it
            // was.
            sended = "";


        }

        sendToast(handler, 1, Toast.LENGTH_SHORT, "网络异常,请稍后重试");


    }


    @Override
    public void onLoading(long total, long current) {

    }

    /**
     * Holds the activity weakly so delayed countdown messages do not keep a finished activity
     * alive.
     */
    static class MyHandler extends Handler {
        WeakReference<UpdateMobileActivity> mActivity;

        MyHandler(UpdateMobileActivity activity) {

            mActivity = new WeakReference<UpdateMobileActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            UpdateMobileActivity theActivity = mActivity.get();
            // Drops the message if the activity has already been collected.
            if (theActivity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    theActivity.showToast();

                    break;
                case 2:
                    if (theActivity != null)
                        theActivity.countDown();
                    break;
                case 3:
                    theActivity.updteMobileSuccess();
                    break;

            }

        }
    }
}
