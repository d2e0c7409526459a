/*
 * Shows one inquiry sheet (patient name, sex, age, marriage, anamnesis, medical history and chief
 * complaint) fetched from a gateway. onCreate reads the login name from the "data" preferences and
 * the record id from the intent, then starts a worker thread. That thread posts both values,
 * parses the JSON reply into the activity's string fields and signals the UI thread through a
 * handler. Message 2 renders the fields and message 3 shows a failure toast.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.supplier.R;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class InquiryDetailActivity extends BaseActivity {

    private Context context;

    private SharedPreferences sharedata;
    private Intent intent;
    /**
     * Created in onCreate before the worker thread starts, because the thread reports every
     * outcome through it.
     */
    private MyHandler handler;
    //左上角返回
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    @ViewInject(id = R.id.tv_patient_name)
    private TextView fullnameTV;

    @ViewInject(id = R.id.tv_patient_info)
    private TextView detailTV;

    @ViewInject(id = R.id.tv_anamnesis)
    private TextView anamnesisTV;

    @ViewInject(id = R.id.tv_medicalHistory)
    private TextView medicalHistoryTV;

    @ViewInject(id = R.id.tv_chiefComplain)
    private TextView chiefComplainTV;

    /**
     * Empty string when no login name is stored; it is still sent as a request parameter.
     */
    private String doctorAccountNo;
    /**
     * Null when the intent carries no such extra, which loadInquirySheet treats as a missing
     * sheet.
     */
    private String medicalRecordId;

    private String fullname;
    private String sex;
    private String marriage;
    private String age;
    private String anamnesis;
    private String medicalHistory;
    private String chiefComplain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_inquiry_sheet_detail);
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        intent = getIntent();
        medicalRecordId = intent.getStringExtra("medicalRecordId");
        //如果没有查询到相关问诊单,提示处理
        loadInquirySheet();
    }

    /**
     * Builds the detail line by appending each non-empty part with a leading space. For example,
     * sex "男", age "30" and an empty marriage give " 男 30岁", keeping the leading space. Blank text
     * fields show "无" instead of an empty view.
     */
    private void initView() {
        hideLoadingDialog();
        String patientDetailInfo = "";
        if (!TextUtils.isEmpty(sex)) {
            patientDetailInfo = patientDetailInfo + " " + sex;
        }
        if (!TextUtils.isEmpty(age)) {
            patientDetailInfo = patientDetailInfo + " " + age + "岁";
        }
        if (!TextUtils.isEmpty(marriage)) {
            patientDetailInfo = patientDetailInfo + " " + marriage;
        }
        fullnameTV.setText(fullname);
        detailTV.setText(patientDetailInfo);
        if (!UtilString.isBlank(anamnesis)) {
            anamnesisTV.setText(anamnesis);
        } else {
            anamnesisTV.setText("无");
        }
        if (!UtilString.isBlank(medicalHistory)) {
            medicalHistoryTV.setText(medicalHistory);
        } else {
            medicalHistoryTV.setText("无");
        }
        if (!UtilString.isBlank(chiefComplain)) {
            chiefComplainTV.setText(chiefComplain);
        } else {
            chiefComplainTV.setText("无");
        }

    }


    /**
     * Dismisses the loading dialog and shows a short failure toast; the views keep their layout
     * defaults.
     */
    private void loadError() {
        hideLoadingDialog();
        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }

    //点击事件处理
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * With an empty id this only shows a toast and returns, so no request is made and no handler
     * message is ever sent.
     */
    private void loadInquirySheet() {
        if (Util.isEmpty(medicalRecordId)) {
            Toast.makeText(context, "问诊单不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        new loadInquirySheetThread().start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private class loadInquirySheetThread extends Thread {

        /**
         * A null reply, an errorCode other than "ACK" and any exception (such as a missing key
         * making getString throw) all fall through to message 3. Only success returns early.
         */
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("medicalRecordId", medicalRecordId);
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/getPatientInquirySheet.action", params);

                if (json != null) {

                    Log.d("收到明细列表", "length=" + json.length());

                    // Throws on a body that is not a JSON object, which is caught below and
                    // reported as a failure.
                    JSONObject jsonObject = new JSONObject(json);

                    String errorCode = jsonObject.getString("errorCode");

                    if (errorCode != null && errorCode.equals("ACK")) {
                        JSONObject object = jsonObject.getJSONObject("inquirySheet");
                        fullname = object.getString("fullName");
                        sex = object.getString("sex");
                        age = object.getString("age");
                        marriage = object.getString("marriage");
                        chiefComplain = object.getString("chiefComplain");
                        anamnesis = object.getString("anamnesis");
                        medicalHistory = object.getString("medicalHistory");
                        // All seven fields are assigned before this message is posted, so initView
                        // reads the complete set.
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(3);
            super.run();
        }
    }

    /**
     * Static and holding the activity only weakly, so queued messages do not keep a closed
     * activity alive. Messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<InquiryDetailActivity> mActivity;

        MyHandler(InquiryDetailActivity activity) {
            mActivity = new WeakReference<InquiryDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InquiryDetailActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Only codes 2 and 3 are handled; any other code is ignored.
            switch (msg.what) {
                case 2:

                    activity.initView();
                    break;
                case 3:
                    activity.loadError();
                    break;
            }
        }
    }
}
