/*
 * One activity serves several screens, chosen by boolean intent extras: phone number, broadcast,
 * message template, read-only diagnosis, or name editing by default. onCreate uses these flags to
 * pick the layout, and the diagnosis screen only fills two text views and wires the back button.
 * The confirm button branches on the same flags. A broadcast asks for confirmation, then posts its
 * content. A template posts its content and groupId, and finishes with RESULT_OK when the server
 * answers ACK. Every other mode returns the trimmed text to the caller. Network results go through
 * MyHandler, which holds the activity only weakly.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NameEditActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {

    private TextView mtitleTV;// 标题
    private EditText mEditText;// 编辑框
    private Button mConfirmBtn;//确认
    private ImageView mBackIV;// 返回
    private String content;//编辑框上显示的内容

    private SharedPreferences sharedata; // 配置项
    private String doctorAccountNo; // 当前用户ID
    private boolean isNumber;// 是否为修改手机号
    private boolean isBroadCast;// 发送广播
    private boolean isMsgTemplate;// 快捷回复编辑界面
    private DialogSelect dialog;
    private Context context;

    private boolean isDiagnosis;
    private TextView tvDiagnosis;
    private TextView tvRemark;
    /**
     * A weak reference keeps a pending message from holding a closed activity in memory; messages
     * arriving after it is collected are dropped. The codes are: 1 broadcast sent, 2 broadcast
     * network failure, 3 template add response.
     */
    static class MyHandler extends Handler {
        WeakReference<NameEditActivity> mActivity;
        MyHandler(NameEditActivity act) {
            mActivity = new WeakReference<NameEditActivity>(act);
        }
        @Override
        public void handleMessage(Message msg) {
            NameEditActivity activity = mActivity.get();
            if (activity == null) return;
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
                    activity.finish();
                    break;
                case 2:
                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterUpdateSuccess(resultJsonStr);
                    break;
            }
        }
    }
    /**
     * Set to 1 when the template screen opens, changed by onActivityResult, and sent with an add
     * request.
     */
    private int groupId;
    private NameEditActivity.MyHandler handler;
    /**
     * Turns the confirm button back on and toasts the server message. Only an errorCode of ACK
     * returns groupId and content with RESULT_OK, which makes the template list screen reload.
     */
    private void afterUpdateSuccess(final String response) {
        try {
            mConfirmBtn.setEnabled(true);
            JSONObject object = new JSONObject(response);
            Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();
            if (TextUtils.equals("ACK", object.getString("errorCode"))) {
                Intent dataIntent = new Intent();
                dataIntent.putExtra("groupId", groupId);
                dataIntent.putExtra("content", content);
                setResult(Activity.RESULT_OK, dataIntent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        isNumber = getIntent().getBooleanExtra("number", false);
        isBroadCast = getIntent().getBooleanExtra("broadcast", false);
        isMsgTemplate = getIntent().getBooleanExtra("isMsgTemplate", false);
        isDiagnosis = getIntent().getBooleanExtra("isDiagnosis", false);
        // The first true flag wins, checked in the order number, broadcast, template, diagnosis.
        if (isNumber) {// 修改手机号
            setContentView(R.layout.activity_edit_number);
        } else if (isBroadCast) {//发送广播
            setContentView(R.layout.activity_edit_broadcast);
        } else if (isMsgTemplate) {//快捷回复编辑界面
            setContentView(R.layout.activity_edit_msgtemplate);
        } else if (isDiagnosis) {//查看诊断
            setContentView(R.layout.activity_edit_diagnosis);
            tvDiagnosis = (TextView) findViewById(R.id.tv_diagnosis);
            tvRemark = (TextView) findViewById(R.id.tv_remark);
            String diagnosis = getIntent().getStringExtra("diagnosis");
            String recordContent = getIntent().getStringExtra("recordContent");
            tvDiagnosis.setText(diagnosis);
            tvRemark.setText(recordContent);

        } else {//修改名字
            setContentView(R.layout.activity_name_edit);
        }

        mBackIV = (ImageView) findViewById(R.id.toback);
        mBackIV.setOnClickListener(this);
        // The diagnosis screen returns here, so the title, edit box and confirm button stay null
        // in that mode.
        if (isDiagnosis) {//查看诊断不进行编辑
            return;
        }
        mtitleTV = (TextView) findViewById(R.id.title_tv);
        mEditText = (EditText) findViewById(R.id.register_et_validate_code);
        mConfirmBtn = (Button) findViewById(R.id.register_btn_code_submit);

        mtitleTV.setText(getIntent().getStringExtra("title"));

        // Prefills any given text and puts the cursor after its last character.
        content = getIntent().getStringExtra("content");
        if (content != null) {
            mEditText.setText(content);
            mEditText.setSelection(content.length());
        }
        if (getIntent().getBooleanExtra("noHint", false)) {
            mEditText.setHint("请输入姓名");
        }

        if (isMsgTemplate) {//默认快捷回复类型
            groupId = 1;
            showMsgGroup();
        }

        mConfirmBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback://返回
                // Every mode except the template screen explicitly reports a cancel when going
                // back.
                if (!isMsgTemplate) {
                    setResult(Activity.RESULT_CANCELED);
                }
                if (!isDiagnosis) {
                    // The keyboard is hidden before finishing, and the null check covers layouts
                    // without the edit box.
                    if (mEditText != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    }
                }
                finish();
                break;
            case R.id.register_et_validate_code://编辑
                mEditText.setCursorVisible(true);
                break;
            case R.id.register_btn_code_submit://确认
                if (isBroadCast) {//群发广播
                    content = mEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(this, "通知内容不可以为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showBroadcaseConfirmDialog();
                } else if (isMsgTemplate) {//添加快捷回复
                    // Disabled to block a second submit; it is turned back on for empty input,
                    // after the response, or on a request failure.
                    mConfirmBtn.setEnabled(false);
                    addMsgTempLate();
                } else {
                    String text = mEditText.getText().toString().trim();
                    Intent data = new Intent();
                    // Unchanged text is reported as a cancel. For example, original "Li" and input
                    // " Li " trim to the same value; if no original content was passed, any text
                    // counts as changed.
                    if (text.equals(content)) {
                        setResult(Activity.RESULT_CANCELED, data);
                        finish();
                    } else {
                        data.putExtra("content", text);
                        setResult(Activity.RESULT_FIRST_USER, data);
                        finish();
                    }
                }
                break;
        }
    }

    private void showBroadcaseConfirmDialog() {
        // Confirming sends the content trimmed when confirm was tapped, then closes the dialog.
        dialog = new DialogSelect(context, "确定要发送通知吗？", "", "发送", null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        //发送
                        sendToPatient(content);
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 点击编辑返回值
        if (resultCode == RESULT_OK && requestCode == 1 && data != null && data.getStringExtra("content") != null) {
            String text = data.getStringExtra("content");
            if (text != null) {
                if (TextUtils.equals("快捷回复", text)) {
                    groupId = 1;
                } else if (TextUtils.equals("问诊", text)) {
                    groupId = 2;
                }
            }
        }
    }

    /**
     * 接口功能:发送通知
     */
    private void sendToPatient(String content) {
        Map<String, String> params = new HashMap<>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("content", content);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://api.clinic.example/gateway/notifyDoctorPatient.action", params, this);
    }

    /**
     * 接口功能:添加快捷回复
     */
    private void addMsgTempLate() {
        // Stored in content as well, so the success result can return the exact text that was
        // sent.
        content = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            mConfirmBtn.setEnabled(true);
            Toast.makeText(NameEditActivity.this, "请填写快捷回复模板的内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("content", content);
        params.put("groupId", groupId + "");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://api.clinic.example/gateway/addDoctorMsgTemplates.action", params, this);
    }

    @Override
    public void onSuccess(String url, String repose) {
        // A broadcast response is parsed right here: ACK posts message 1, which toasts and
        // finishes, and any other code toasts the server message directly.
        if (TextUtils.equals(url, "http://api.clinic.example/gateway/notifyDoctorPatient.action")) {//发送通知
            Result result = new Gson().fromJson(repose, Result.class);
            if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                handler.sendEmptyMessage(1);
            } else if (result != null) {
                Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (TextUtils.equals(url, "http://api.clinic.example/gateway/addDoctorMsgTemplates.action")) {//添加快捷回复
            // The raw add response is passed on and parsed later in afterUpdateSuccess on the
            // handler's thread.
            Message message = handler.obtainMessage(3);
            message.getData().putString("resultJsonStr", repose);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onFailure(String url) {
        // A broadcast failure toasts a network error, and a template failure only turns the
        // confirm button back on so the user can retry.
        if (TextUtils.equals(url, "http://api.clinic.example/gateway/notifyDoctorPatient.action")) {
            handler.sendEmptyMessage(2);
        } else if (TextUtils.equals(url, "http://api.clinic.example/gateway/addDoctorMsgTemplates.action")) {
            mConfirmBtn.setEnabled(true);
        }
    }

    private void showMsgGroup() {
    }

    @Override
    public void onLoading(long total, long current) {

    }

}
