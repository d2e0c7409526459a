/*
 * Collects a finished prescription, shows its fetched price plus an editable inquiry fee, and
 * sends it to the server in two steps. onCreate reads the prescription from Intent extras, falling
 * back to the saved login name for the doctor account. It starts a price request and then fills
 * the views. Sending a prescription starts with a confirmation dialog. AddPrescriptionThread then
 * submits the prescription, and on success ConfirmPrescriptionThread confirms it.
 * PrescriptionFinishedActivity opens last. The worker threads write shared fields such as
 * totalPrice, patientPrescriptionId, orderNo and notifyByApp, then post numbered messages to the
 * handler, which updates the views on the main thread and drives each next step.
 */
package com.cyvonor.supplier.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Medicine;
import com.cyvonor.model.Prescription;
import com.cyvonor.supplier.adapter.PrescribeDoneMedicineAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 生成处方最后确认界面
 */
public class PrescribeLastConfirmXYActivity extends BaseActivity {
    /**
     * The click attribute names click(View) below, whose switch handles the back arrow, the send
     * button and the memo row by their view ids.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;

    @ViewInject(click = "click", id = R.id.buy_btn)
    private Button saveBtn;

    @ViewInject(id = R.id.listview)
    private ListView mListViewPrescribe;

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @ViewInject(id = R.id.diagnosis_tv)
    private TextView mDiagnosisTV;

    @ViewInject(id = R.id.total_fee_tv)
    private TextView mTotalFeeTV;

    @ViewInject(id = R.id.inquiry_fee_tv)
    private TextView mInquiryFeeTV;

    @ViewInject(click = "click", id = R.id.rl_memo)
    private RelativeLayout rlMemo;

    @ViewInject(id = R.id.remarks_tv)
    private TextView mRemarksTV;
    /**
     * Inquiry fee input; its text replaces inquiryFee and is added on the device to the fetched
     * drug total shown in mTotalFeeTV.
     */
    @ViewInject(id = R.id.textView8_2)
    private EditText etInquiryFee;

    private PrescribeDoneMedicineAdapter mDrugAdapter;
    private List<Medicine> mPrescribeList;
    private Context context;
    /**
     * Holds the launching Intent, which is reused to carry extras such as latestPrescription,
     * patientPrescriptionId and orderNo. It is later redirected to PrescriptionFinishedActivity,
     * so everything put on it is passed along.
     */
    private Intent intent;
    //开药诊断
    private String diagnosis;
    //开药疾病介绍
    private String recordContent;
    //开药备注
    private String remark;
    //诊费
    private  int inquiryFee;
    //剂型
    private String drugType;
    //数量
    private int qty;
    //总价
    private String totalPrice;
    //是否添加到常用方
    private boolean addToCommon = true;
    //是否通过App通知患者
    private boolean notifyByApp = true;
    //医生账号
    private String doctorAccountNo;
    //患者账号
    private String patientAccountNo;
    //处方ID
    private String patientPrescriptionId;
    //订单ID
    private String orderNo;
    /**
     * Assigned only when message 2 arrives, just before confirmation. "0" selects the branch that
     * reads the prescription id and order number from the confirm response, any other non-null
     * value skips that, and null makes confirmation report failure.
     */
    private String guest;
    //开药数据
    private String dataJson;
    private String dosage;
    private String usage;

    private SharedPreferences sharedata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);


        this.setContentView(R.layout.activity_prescribe_medicine_last_confirm);
        // The "data" preferences supply the login name used when no doctor account is passed in.
        sharedata = getSharedPreferences("data",
                Context.MODE_PRIVATE);
        context = this;
        intent = getIntent();
        dataJson = intent.getStringExtra("dataJson");
        usage = intent.getStringExtra("usage");
        dosage = intent.getStringExtra("dosage");
        dosage = "dosage";
        diagnosis = intent.getStringExtra("diagnosis");
        recordContent = intent.getStringExtra("recordContent");
        // A missing int extra becomes 0, which initView treats as no fee to prefill.
        inquiryFee = intent.getIntExtra("inquiryFee",0);
        remark = intent.getStringExtra("remark");
        drugType = intent.getStringExtra("drugType");
        qty = intent.getIntExtra("qty",0);
        // The common extra overrides the field's true default, so a missing extra means false.
        addToCommon = intent.getBooleanExtra("common", false);
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        if (TextUtils.isEmpty(doctorAccountNo)){
            doctorAccountNo = sharedata.getString("loginname","");
        }
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
        // The price request runs off the main thread and reports back through handler message 1,
        // so the views are set up without waiting for the network.
        new GetPrescriptionPriceThread().start();
        initView();
    }

    private void initView() {
        // With no list extra the ListView gets no adapter and stays empty.
        if (mPrescribeList != null) {
            mDrugAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList, false);
            mListViewPrescribe.setAdapter(mDrugAdapter);
        }
        mDiagnosisTV.setText(diagnosis);
        if (inquiryFee != 0){
            etInquiryFee.setText("" + inquiryFee);
        }
        mRemarksTV.setText(remark);
        etInquiryFee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text becomes the fee only once totalPrice has arrived; before that, or for
                // an empty field, the fee is reset to 0. The text must parse as a decimal int for
                // Integer.valueOf.
                if (!TextUtils.isEmpty(totalPrice)&& !TextUtils.isEmpty(s.toString())){
                    inquiryFee = Integer.valueOf(s.toString());
                }else {
                    inquiryFee = 0;
                }
                // 总价尚未取回时不刷新合计
                if (!TextUtils.isEmpty(totalPrice)) {
                    // For example, totalPrice "12.50" and fee text "20" give "合计: 32.50元", because
                    // BigDecimal addition keeps the two decimal places.
                    mTotalFeeTV.setText("合计: "+ new BigDecimal(totalPrice).add(new BigDecimal("" + inquiryFee)).toPlainString()+"元");
                }
            }
        });
    }

    // 触发事件封装函数
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.buy_btn:
                // An empty field keeps the previous inquiryFee, either the prefilled extra or the
                // last value the watcher stored.
                String inputInquiryFee = etInquiryFee.getText().toString();
                if (!TextUtils.isEmpty(inputInquiryFee)){
                    inquiryFee = Integer.valueOf(inputInquiryFee);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("确认发送处方吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling restores the idle state so the button can be pressed again.
                        rlLoading.setVisibility(View.GONE);
                        saveBtn.setEnabled(true);
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {     //提交存储数据并发送
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The loading overlay and disabled button stay until the handler reaches
                        // message 4, 5 or 7.
                        rlLoading.setVisibility(View.VISIBLE);
                        saveBtn.setEnabled(false);
                        new AddPrescriptionThread().start();
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.rl_memo:
                Intent intent = new Intent();
                intent.putExtra("number", false);
                intent.putExtra("title", "请输入备注内容");
                intent.putExtra("isWide", true);
                intent.putExtra("content", remark);
                intent.setClass(PrescribeLastConfirmXYActivity.this, EditActivity.class);
                startActivityForResult(intent, 3);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so cancelling the editor keeps the current
        // remark.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    remark = data.getStringExtra("content");
                    if (remark == null)
                        remark = "";
                    mRemarksTV.setText(remark);
                    break;
                case 27:
                    // Relays the finish screen's data as this screen's own result and closes, so
                    // success reaches this activity's caller.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Submits the full prescription with a fixed qty "1", fixed usage and dosage text, zwType "0"
     * and the current inquiry fee. On "ACK" it stores the returned id and notifyByApp and sends
     * message 2. Any other errorCode sends 7 with the server's message. An empty response, or any
     * exception such as a JSON key that is absent, sends 5.
     */
    private class AddPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("doctorAccountNo", doctorAccountNo);
                Log.e("doctorAccountNo", doctorAccountNo);
                paramMap.put("patientAccountNo", patientAccountNo);
                Log.e("patientAccountNo", patientAccountNo);
                paramMap.put("doctorPrescriptionId", "");
                Log.e("doctorPrescriptionId", "");
                paramMap.put("hospitalId", "");
                Log.e("hospitalId", "");
                paramMap.put("qty", "1");
                Log.e("qty",  "1");
                paramMap.put("usage", "详见说明书");
                paramMap.put("dosage", "详见说明书");
                paramMap.put("diagnosis", diagnosis);
                paramMap.put("recordContent", recordContent);
                Log.e("diagnosis", diagnosis);
                paramMap.put("inquiryFee", inquiryFee+"");
                Log.e("inquiryFee", inquiryFee+"");
                paramMap.put("memo", remark);
                Log.e("memo", remark);
                paramMap.put("drugType", drugType);
                Log.e("drugType", drugType);
                paramMap.put("common", addToCommon+"");
                Log.e("common", addToCommon+"");
                paramMap.put("dataJson", dataJson);
                Log.e("dataJson", dataJson);
                paramMap.put("zwType", "0");
                // 发送电子处方请求
                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String jsonResponse = webRequestUtils.synPost("https://api.example/gateway/addPrescriptionV2.action", paramMap);
                // 接受数据
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    Log.e("提交处方返回值", jsonResponse);
                    JSONObject object = new JSONObject(jsonResponse);
                    String errorCode = object.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        patientPrescriptionId = object.getString("result");
                        notifyByApp = object.getBoolean("notifyByApp");
                        // Gson maps the "prescription" object onto Prescription. It is stored on
                        // the shared intent so the finish screen receives it.
                        intent.putExtra("latestPrescription", new Gson().fromJson(object.getJSONObject("prescription").toString(), Prescription.class));
                        handler.sendEmptyMessage(2);
                    }else {
                        String message = object.getString("message");
                        handler.obtainMessage(7, message).sendToTarget();
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }

            }catch (Exception e){
                handler.sendEmptyMessage(5);
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Sends inquiryFee "0", so the returned totalPrice covers only the drugs; the fee is added on
     * the device by message 1 and the text watcher. Only an "ACK" reply updates anything; any
     * other outcome leaves the total blank without a message.
     */
    private class GetPrescriptionPriceThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("doctorAccountNo", doctorAccountNo);
                Log.e("doctorAccountNo", doctorAccountNo);
                paramMap.put("patientAccountNo", patientAccountNo);
                Log.e("patientAccountNo", patientAccountNo);
                paramMap.put("doctorPrescriptionId", "");
                Log.e("doctorPrescriptionId", "");
                paramMap.put("hospitalId", "");
                Log.e("hospitalId", "");
                paramMap.put("qty", "1");
                Log.e("qty",  "1");
                paramMap.put("usage", usage);
                paramMap.put("dosage", dosage);
                paramMap.put("diagnosis", diagnosis);
                paramMap.put("recordContent", recordContent);
                Log.e("diagnosis", diagnosis);
                paramMap.put("inquiryFee", "0");
                Log.e("inquiryFee", "0");
                paramMap.put("memo", remark);
                Log.e("memo", remark);
                paramMap.put("drugType", drugType);
                Log.e("drugType", drugType);
                paramMap.put("common", addToCommon+"");
                Log.e("common", addToCommon+"");
                paramMap.put("dataJson", dataJson);
                Log.e("dataJson", dataJson);
                // 请求处方价格
                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String jsonResponse = webRequestUtils.synPost("https://api.example/gateway/calPrescription.action", paramMap);
                // 接受数据
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    Log.e("提交处方返回值", jsonResponse);
                    JSONObject object = new JSONObject(jsonResponse);
                    String errorCode = object.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        // Written on this worker thread and read on the main thread by the watcher
                        // and message 1; until then totalPrice stays null, which the watcher
                        // checks with TextUtils.isEmpty.
                        totalPrice = object.getString("totalPrice");
                        handler.sendEmptyMessage(1);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            super.run();
        }
    }
    /**
     * Confirms the prescription created by AddPrescriptionThread using only its
     * patientPrescriptionId. Every path that does not set sendSuccess, including a non-"ACK"
     * reply, ends in message 5.
     */
    private class ConfirmPrescriptionThread extends Thread {

        private String sendWay = "";
        ConfirmPrescriptionThread(String sendWay){
            this.sendWay = sendWay;
        }

        @Override
        public void run() {
            try {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("patientPrescriptionId", patientPrescriptionId);
                Log.e("patientPrescriptionId", patientPrescriptionId);
                // 发送电子处方请求
                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String jsonResponse = webRequestUtils.synPost("http://api.example/gateway/confirmPrescription.action", paramMap);
                // 接受数据
                boolean sendSuccess = false;
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    Log.e("确认处方返回值", jsonResponse);
                    JSONObject object = new JSONObject(jsonResponse);
                    String errorCode = object.getString("errorCode");
                    // A null guest counts as failure even when the server answers "ACK".
                    if (errorCode != null && errorCode.equals("ACK") && guest != null) {
                        if (!guest.equals("0")){
                            handler.sendEmptyMessage(4);
                            sendSuccess = true;
                        }else {
                            // The confirm response's result replaces the id stored by the add
                            // step; message 4 carries "处方已发送" so a toast is shown.
                            patientPrescriptionId = object.getString("result");
                            orderNo = object.getString("orderNo");
                            if (patientPrescriptionId != null) {
                                Message message = handler.obtainMessage(4);
                                message.obj = "处方已发送";
                                message.sendToTarget();
                                sendSuccess = true;
                            }
                        }
                    }
                }
                if (!sendSuccess) {
                    handler.sendEmptyMessage(5);
                }

            }catch (Exception e){
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    private void sendNotifyToAppUser(String orderType, String paymentOrderId, String orderNumber, String patientAccountNo){
    }

    /**
     * Handler() without a Looper binds to the thread that builds the activity, the main thread, so
     * the workers post here for every view change. Codes: 1 price ready, 2 prescription added, 4
     * confirmed, 3 open the finish screen, 5 generic failure, 7 failure with the server's message.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                 case  1:
                    // A fee of -1 shows the drug total alone; any other value, including 0, is
                    // added. For example, "12.50" with fee 0 shows "合计: 12.50元".
                    if (inquiryFee != -1){
                        mTotalFeeTV.setText("合计: "+ new BigDecimal(totalPrice).add(new BigDecimal("" + inquiryFee)).toPlainString()+"元");
                    }else{
                        mTotalFeeTV.setText("合计: "+ new BigDecimal(totalPrice).toPlainString()+"元");
                    }
                    break;
                 case  2:
                // An empty id from the add step stops the flow here with a toast, before any
                // confirmation request.
                if (patientPrescriptionId == null || patientPrescriptionId.equals("")){
                    Toast.makeText(PrescribeLastConfirmXYActivity.this,"提交失败，请重试",Toast.LENGTH_SHORT).show();
                    return;
                }
                     guest = intent.getStringExtra("guest");
                 new ConfirmPrescriptionThread("").start();
                break;
                case 3:
                    // The same intent, with every extra gathered so far, is redirected; request
                    // code 27 lets onActivityResult pass the outcome back.
                    intent.setClass(PrescribeLastConfirmXYActivity.this,PrescriptionFinishedActivity.class);
                    startActivityForResult(intent, 27);
                    break;
                case 4:
                    // Chat and order extras are attached only for guest "0" when the server's
                    // notifyByApp flag was true.
                    if (TextUtils.equals(guest,"0") && notifyByApp){
                        sendNotifyToAppUser(drugType,patientPrescriptionId ,orderNo,patientAccountNo);
                        intent.putExtra("patientPrescriptionId",patientPrescriptionId);
                        intent.putExtra("orderNo",orderNo);
                        intent.putExtra("sendPrescription",true);
                        intent.putExtra("chat", true);
                    }
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    String message = (String)msg.obj;
                    if (!TextUtils.isEmpty(message)){
                        Toast.makeText(PrescribeLastConfirmXYActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                    // Message 3 is queued after the views are reset, so the finish screen opens
                    // from a later handler pass.
                    sendEmptyMessage(3);
                    break;
                case 5:
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    Toast.makeText(PrescribeLastConfirmXYActivity.this, "处方发送失败", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    Toast.makeText(PrescribeLastConfirmXYActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
