/*
 * Shows the details of one voice-call order and lets the user cancel it. onCreate reads the
 * account from shared preferences and the order number from the launching intent, then starts a
 * background thread that posts both to the server. That thread parses the JSON reply into this
 * activity's fields and signals MyHandler, which runs on the main thread and calls initView to
 * fill the views from those fields. Cancelling goes through a confirmation dialog, a second thread
 * and a handler message that shows the server's reply in a dialog. Picture taps go through the
 * same handler to open a full-size preview.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音订单明细
 */
public class VoiceOrderDetailActivity extends BaseActivity {

    @ViewInject(id = R.id.tv_time)
    private TextView timesTV;
    @ViewInject(id = R.id.rl_status)
    private RelativeLayout statusRL;
    @ViewInject(id = R.id.tv_status)
    private TextView statusTV;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;
    @ViewInject(id = R.id.tv_patient_name)
    private TextView fullnameTV;
    @ViewInject(id = R.id.tv_anamnesis)
    private TextView anamnesisTV;
    @ViewInject(id = R.id.tv_medicalHistory)
    private TextView medicalHistoryTV;
    @ViewInject(id = R.id.tv_chiefComplain)
    private TextView chiefComplainTV;
    @ViewInject(id = R.id.tv_other)
    private TextView otherTV;
    /**
     * A LinearLayout despite its name; initView fills it with one thumbnail per entry in
     * filePaths.
     */
    @ViewInject(id = R.id.rl_pic)
    private LinearLayout picsRL;
    @ViewInject(id = R.id.tv_pics)
    private TextView picsTV;
    @ViewInject(id = R.id.ll_bottom_menu)
    private LinearLayout bottomRL;
    @ViewInject(id = R.id.rl_reject, click = "click")
    private RelativeLayout rejectRL;
    @ViewInject(id = R.id.tv_reject)
    private TextView rejectTV;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;


    /**
     * Holds the "data" preferences file, from which onCreate reads "loginname" into accountNo,
     * defaulting to an empty string.
     */
    private SharedPreferences sharedata;
    private String accountNo;// 账号
    private Intent intent;
    private String orderNo;
    /**
     * Server status code that picks the branch in initView. It stays null until a load succeeds,
     * so initView must only run after message 2.
     */
    private String status;
    private Context context;
    private Double totalPrice;
    private MyHandler handler;
    private String doctorAccountNo;
    private String fullname;
    private String sex;
    private String age;
    private String marriage;
    private String statusName;
    private Double needPayPrice;
    private String voiceStartTime;
    private String voiceEndTime;
    private Integer voiceMinute;
    private Double voicePrice;
    /**
     * The voice fields stay null when the reply has no voiceInfo object; initView checks
     * voicePrice and voiceCommStatus before using them.
     */
    private Integer voiceCommStatus;
    private String voiceCommStatusName;
    private String voiceEstimatedEndTime;
    private String voiceEstimatedStartTime;

    private String chiefComplain;

    private String anamnesis;

    private String medicalHistory;

    private String medicalRecordId;

    private String orderName;

    private String paymentNo;

    private String mobile;

    private DialogSelect existDialog;

    private DialogMsgOpt forceDialog;
    // 是否可取消订单
    private int canBeCancelled = 0;
    /**
     * Three values joined by "、" (liver, renal, pregnancy), built by the load thread and shown in
     * otherTV.
     */
    private String funcStatus;
    /**
     * Cleared and refilled on each successful load with at most five non-blank picture paths.
     */
    private List<String> filePaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = VoiceOrderDetailActivity.this;
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题栏
        setContentView(R.layout.activity_voice_order_detail);
        // Created on the main thread before any worker starts, so workers never see a null handler
        // and every message is handled on the main thread.
        handler = new MyHandler(this);
        // 获取数据
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        intent = getIntent();
        orderNo = intent.getStringExtra("orderNo");

        loadInquiryOrder();
    }

    /**
     * Runs only from MyHandler on message 2, after the load thread has filled the fields it reads.
     */
    private void initView() {

        hideLoadingDialog();
        // Each non-empty part is prefixed with a comma: sex "男", age "30" and an empty marriage
        // give fullname + ",男,30岁".
        String extInfo = "";
        if (!TextUtils.isEmpty(sex)) {
            extInfo += "," + sex;
        }
        if (!TextUtils.isEmpty(age)) {
            extInfo += "," + age + "岁";
        }
        if (!TextUtils.isEmpty(marriage)) {
            extInfo += "," + marriage;
        }

        // Blank texts become "无" so the row shows that word instead of nothing.
        if (TextUtils.isEmpty(anamnesis)) {
            anamnesis = "无";
        }
        if (TextUtils.isEmpty(medicalHistory)) {
            medicalHistory = "无";
        }
        if (TextUtils.isEmpty(chiefComplain)) {
            chiefComplain = "无";
        }

        if (voicePrice != null) {
            // intValue truncates: a voicePrice of 29.9 with voiceMinute 15 shows "29元/15分钟".
            priceTV.setText(voicePrice.intValue() + "元/" + voiceMinute + "分钟");
        }

        fullnameTV.setText(fullname + extInfo);
        anamnesisTV.setText(anamnesis);
        medicalHistoryTV.setText(medicalHistory);
        chiefComplainTV.setText(chiefComplain);

        otherTV.setText(funcStatus != null ? funcStatus : "无");

        //预计回拨时间
        if (voiceCommStatus != null && voiceCommStatus > 0 && !UtilString.isBlank(voiceEstimatedEndTime) && !UtilString.isBlank(voiceEstimatedStartTime)) {
            // The substrings need times of at least 16 characters; for "yyyy-MM-dd HH:mm:ss"
            // values this gives the start's "yyyy-MM-dd HH:mm" and the end's "HH:mm".
            String times = "预计回拨时间：" + voiceEstimatedStartTime.substring(0, 16);
            times = times + "-" + voiceEstimatedEndTime.substring(11, 16);
            timesTV.setText(times);
        }

        // Only these four codes change the layout; any other status leaves the bottom menu and
        // status row as the layout sets them.
        if (status.equals("prepay") == true) {//待支付
            bottomRL.setVisibility(View.VISIBLE);//底部按钮可见
            //订单状态不可见
            statusRL.setVisibility(View.GONE);
            statusTV.setText(status);
        } else if (status.equals("paid") == true) {//待确认
            // canBeCancelled 0 hides the cancel menu; any other value shows it and recolors the
            // button.
            if (canBeCancelled == 0) {
                bottomRL.setVisibility(View.GONE);//底部按钮不可见
            } else {
                // Also reveals the status row, which the 0 branch leaves in its layout state.
                bottomRL.setVisibility(View.VISIBLE);
                statusRL.setVisibility(View.VISIBLE);
                //退号按钮颜色变换
                rejectRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
                rejectTV.setTextColor(context.getResources().getColor(R.color.white));
            }

            statusTV.setText(voiceCommStatusName);
        } else if (status.equals("consume") == true) {//已完成
            bottomRL.setVisibility(View.GONE);//底部按钮不可见
            //订单状态可见
            statusRL.setVisibility(View.VISIBLE);
            statusTV.setText(statusName);
        } else if (status.equals("cancel") == true) {//患者取消订单
            bottomRL.setVisibility(View.GONE);//底部按钮不可见
            //订单状态可见
            statusRL.setVisibility(View.VISIBLE);
            statusTV.setText(statusName);
        }


        // 加载图片
        picsRL.removeAllViews();

        // removeAllViews above clears thumbnails from an earlier call, so a repeat call does not
        // duplicate them.
        if (filePaths != null && filePaths.size() > 0) {
            for (final String imgPath : filePaths) {
                ImageView iv = ScreenUtil.createImageView(context, imgPath);
                // The path goes in the tag so the shared listener reads it back from whichever
                // view was tapped.
                iv.setTag(imgPath);
                iv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 打开子窗口 加载大图
                        Message msg = handler.obtainMessage(5);
                        // The tap is posted as message 5 with the path in its data bundle, and the
                        // handler then calls gotoViewPic.
                        msg.getData().putString("picPath", v.getTag().toString());
                        handler.sendMessage(msg);

                    }
                });
                picsRL.addView(iv);
            }
            picsRL.setVisibility(View.VISIBLE);
            picsTV.setVisibility(View.GONE);
        } else {
            picsRL.setVisibility(View.GONE);
            picsTV.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reached through message 3, which both worker threads send when they fail; the loading dialog
     * is already hidden by the handler.
     */
    private void loadError() {
        hideLoadingDialog();
        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * 打开子窗口 加载大图
     */
    private void gotoViewPic(String imgPath) {
        // The same path is passed as both the full and the small image.
        Intent intent = new Intent(this, PicturePreviewActivity.class);
        intent.putExtra("url", imgPath);
        intent.putExtra("smallPath", imgPath);
        intent.putExtra("isDemo", "N");
        startActivity(intent);
    }

    /**
     * 退号申请后
     */
    private void afterRejectSuccess(String resultJsonStr) {
        // A blank reply shows nothing further; the loading dialog was already hidden by the
        // handler.
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            // A dialog appears only when errorCode is present; a missing "message" key throws, is
            // caught and printed, and no dialog is shown.
            if (json.has("errorCode")) {
                String errorCode = json.getString("errorCode");
                String errorMsg = json.getString("message");
                // 显示后台返回的提示信息
                if ("ACK".equals(errorCode)) {
                    // On "ACK", confirming sets RESULT_OK for the screen that launched this one
                    // and closes the activity.
                    forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_confirm_btn:
                                    forceDialog.dismiss();
                                    //返回一个result给上一级页面。。。。。
                                    setResult(RESULT_OK);
                                    finish();
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                    forceDialog.show();
                } else {
                    // Any other code shows the server's message, and confirming only dismisses the
                    // dialog, leaving the screen open.
                    forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_confirm_btn:
                                    forceDialog.dismiss();
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                    forceDialog.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Activity 监听
     */
    public void click(View v) {
        // Handles the back arrow and the cancel button, both wired through @ViewInject.
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;


            case R.id.rl_reject:
                gotoReject();
                break;
        }
    }

    /**
     * 退号
     */
    private void gotoReject() {

        // Confirm dismisses the dialog, shows the loading dialog and starts the cancel thread;
        // MyHandler hides the loading dialog when message 4 or 3 arrives.
        existDialog = new DialogSelect(context, "确定取消订单吗？", "", "确定", "取消",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:// 取消
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:// 确定
                                existDialog.dismiss();
                                // 处理中
                                showLoadingDialog("处理中");
                                new cancelOrderThread().start();
                                break;

                            default:
                                break;
                        }
                    }
                });
        existDialog.show();
    }


    /**
     * 加载订单明细
     */
    private void loadInquiryOrder() {
        // Without an order number, only a toast appears: no request is sent and no loading dialog
        // is shown.
        if (Util.isEmpty(orderNo)) {
            Toast.makeText(context, "订单不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        //加载中...
        showLoadingDialog();

        // 请求获取订单明细的线程
        new loadInquiryOrderThread().start();
    }


    /**
     * 获取订单明细的线程
     */
    private class loadInquiryOrderThread extends Thread {
        @Override
        public void run() {


            try {
                // Posts the logged-in account and the order number; the reply is read
                // synchronously on this worker thread.
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo); // 发送方账号
                params.put("orderNo", orderNo); // 订单号

                String url = "https://m.clinic.example/gateway/getOrderDetail.action";
                String dataJson = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                // A null reply skips parsing and falls through to the failure message below.
                if (dataJson != null) {
                    // 收到明细结果
                    Log.e("收到明细列表", dataJson);

                    JSONObject json = new JSONObject(dataJson);// 接收到一个大的json

                    // getString throws when errorCode is absent, which lands in the catch and
                    // reports failure.
                    String errorCode = json.getString("errorCode");
                    // 获取明细成功
                    if (errorCode != null && errorCode.equals("ACK")) {
                        JSONObject jo = json.getJSONObject("order");
                        // getInt and getString throw on missing keys, so any absent field here
                        // makes the whole load fail with message 3 and none of the views are
                        // filled.
                        canBeCancelled = jo.getInt("canBeCancelled");
                        fullname = jo.getString("fullName");//发起人姓名
                        sex = jo.getString("sex");//发起人性别
                        age = jo.getString("age");//发起人年龄
                        marriage = jo.getString("marriage");//发起人婚姻状况
                        status = jo.getString("status");//订单状态
                        statusName = jo.getString("statusName");//订单状态名称

                        //病历信息
                        JSONObject chuZhenDanObj = jo.getJSONObject("medicalRecord");
                        chiefComplain = chuZhenDanObj.getString("chiefComplain");// 主诉：

                        // Cleared first so a repeated load does not append duplicate paths.
                        filePaths.clear();
                        if (!UtilString.isBlank(chuZhenDanObj.getString("pic1"))) {
                            filePaths.add(chuZhenDanObj.getString("pic1"));
                        }
                        if (!UtilString.isBlank(chuZhenDanObj.getString("pic2"))) {
                            filePaths.add(chuZhenDanObj.getString("pic2"));
                        }
                        if (!UtilString.isBlank(chuZhenDanObj.getString("pic3"))) {
                            filePaths.add(chuZhenDanObj.getString("pic3"));
                        }
                        if (!UtilString.isBlank(chuZhenDanObj.getString("pic4"))) {
                            filePaths.add(chuZhenDanObj.getString("pic4"));
                        }
                        if (!UtilString.isBlank(chuZhenDanObj.getString("pic5"))) {
                            filePaths.add(chuZhenDanObj.getString("pic5"));
                        }

                        //患者信息
                        JSONObject bingliObj = jo.getJSONObject("actualPatient");
                        anamnesis = bingliObj.getString("anamnesis");// 现病史：
                        medicalHistory = bingliObj.getString("medicalHistory");// 既往史：

                        //肝肾功能、备孕状态
                        funcStatus = "";
                        // Each of the three flags adds "异常" or "备孕中" when it equals 1, and "无"
                        // otherwise or when absent: liverFunction 1, renalFunction 0 and no
                        // inPregnancy give "异常、无、无".
                        if (bingliObj.has("liverFunction")) {
                            if (bingliObj.getInt("liverFunction") == 1) {
                                funcStatus = "异常";
                            } else {
                                funcStatus = "无";
                            }
                        } else {
                            funcStatus = "无";
                        }

                        if (bingliObj.has("renalFunction")) {
                            if (bingliObj.getInt("renalFunction") == 1) {
                                funcStatus += "、" + "异常";
                            } else {
                                funcStatus += "、" + "无";
                            }
                        } else {
                            funcStatus += "、" + "无";
                        }

                        if (bingliObj.has("inPregnancy")) {
                            if (bingliObj.getInt("inPregnancy") == 1) {
                                funcStatus += "、" + "备孕中";
                            } else {
                                funcStatus += "、" + "无";
                            }
                        } else {
                            funcStatus += "、" + "无";
                        }

                        //语音状态
                        if (jo.has("voiceInfo")) {
                            // voiceCommStatus, voicePrice and voiceMinute use throwing getters and
                            // are required inside voiceInfo; the text fields go through
                            // getJsonString and default to "".
                            JSONObject voiceObj = jo.getJSONObject("voiceInfo");
                            voiceCommStatus = voiceObj.getInt("voiceCommStatus");
                            voiceCommStatusName = getJsonString(voiceObj, "voiceCommStatusName");
                            voiceEstimatedStartTime = getJsonString(voiceObj, "voiceEstimatedStartTime");
                            voiceEstimatedEndTime = getJsonString(voiceObj, "voiceEstimatedEndTime");
                            voiceStartTime = getJsonString(voiceObj, "voiceStartTime");
                            voiceEndTime = getJsonString(voiceObj, "voiceEndTime");
                            voicePrice = voiceObj.getDouble("voicePrice");
                            voiceMinute = voiceObj.getInt("voiceMinute");
                        }
                        //获取成功，信息加载出来
                        handler.sendEmptyMessage(2);
                        // Returning here keeps the failure message below from also being sent
                        // after success.
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //获取失败，空状态
            handler.sendEmptyMessage(3);// 失败

            // Has no effect, because the thread was created without a Runnable.
            super.run();
        }
    }

    /**
     * 取消订单的线程
     */
    private class cancelOrderThread extends Thread {

        @Override
        public void run() {

            try {
                // Identifies the sender as a patient account when asking the server to cancel the
                // voice-call order.
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("orderNo", orderNo);

                String url = "http://m.clinic.example/gateway/patientCancelVoiceCommOrder.action";
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("请求返回", resultJsonStr);

                // Carries the raw reply in the data bundle so afterRejectSuccess can parse it on
                // the main thread.
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                // 对应Handler.handleMessage
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception sends message 3, which the handler answers with loadError's toast.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                // 对应Handler.handleMessage
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    /**
     * 处理子线程返回
     */
    static class MyHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a closed activity in memory; once the
         * activity is collected, get returns null and the message is dropped.
         */
        WeakReference<VoiceOrderDetailActivity> mActivity;


        MyHandler(VoiceOrderDetailActivity activity) {
            mActivity = new WeakReference<VoiceOrderDetailActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            VoiceOrderDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (null != theActivity) {
                // The loading dialog is hidden for every message code before the switch dispatches
                // it.
                theActivity.hideLoadingDialog();
            }
            // Codes: 2 load succeeded, 3 a request failed, 4 cancel reply received, 5 picture
            // tapped.
            switch (msg.what) {
                case 2:
                    theActivity.initView();// 初始化View
                    break;
                case 3:
                    theActivity.loadError();                            //加载失败
                    break;

                case 4:                                                 // 退号申请后
                    theActivity.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 5:// 打开子窗口 加载大图
                    theActivity.gotoViewPic(msg.getData().getString("picPath"));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing so none stays attached to the window of a destroyed
        // activity.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * 安全获取某一个key的value 的String 值
     */
    private String getJsonString(JSONObject json, String key) {
        // Returns "" both when the key is absent and when reading it throws, so optional text
        // fields never fail the whole load.
        try {
            if (json.has(key)) {
                return json.getString(key);
            }
            return "";
        } catch (Exception e) {
        }
        return "";
    }
}
