/*
 * Shows one referral record for the logged-in doctor and lets them accept or reject it. onCreate
 * starts a worker thread that posts to the gateway, and the reply comes back through MyHandler. On
 * the main thread, afterGetDataSuccess parses it into fields and thumbnails, then initView renders
 * them. Tapping accept or reject stores optStatus, asks for confirmation, then runs a second
 * thread whose reply reaches afterUpdateSuccess. Handler message codes: 1 is the update reply, 5
 * is the detail reply, and 3 is an error text shown as a toast.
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
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralRecordDetailActivity extends BaseActivity {

    private Context context;
    private DialogMsgOpt forceDialog;
    private String orderNo;
    /**
     * Read from the "loginname" preference; if nobody is logged in it is an empty string, and it
     * is still sent as fromAccountNo in both requests.
     */
    private String doctorAccountNo;
    private String content;
    private String fullName;
    private String sex;
    private String age;
    private String mobile;
    private SharedPreferences sharedata;
    /**
     * Created in onCreate on the main thread, so both worker threads can route results through it
     * to code that touches views.
     */
    private MyHandler handler;
    private String referralRecordId;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView backIV;
    @ViewInject(id = R.id.tv_content)
    private TextView contentTV;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;
    @ViewInject(id = R.id.rl_price)
    private LinearLayout priceLL;
    /**
     * Null when the record has no price key; initView then hides the whole price row instead of
     * showing an empty amount.
     */
    private String unitPrice;
    @ViewInject(id = R.id.tv_fullName)
    private TextView tvPatientInfo;
    @ViewInject(id = R.id.tv_page_title)
    private TextView pageTitleTV;
    @ViewInject(id = R.id.ll_bottom_menu)
    private LinearLayout bottomMenuLL;
    /**
     * Together with status, decides the action menu: it is shown only when acceptOpt is 1 and
     * status is 0.
     */
    private Integer acceptOpt;
    @ViewInject(id = R.id.rl_pic)
    private LinearLayout picsRL;
    @ViewInject(id = R.id.tv_empty)
    private TextView emptyTV;
    /**
     * Starts as "转诊" and is replaced by the server's typeName when present. It feeds the page
     * title, both button labels and every confirmation and result message.
     */
    private String typeName;
    private String optStatus; // 1-同意，2-拒绝
    @ViewInject(click = "click", id = R.id.rl_un_complete)
    private RelativeLayout uncompleteRL;
    @ViewInject(click = "click", id = R.id.rl_complete)
    private RelativeLayout completeRL;
    @ViewInject(id = R.id.tv_status_name)
    private TextView statusNameTV;
    @ViewInject(id = R.id.tv_reject)
    private TextView rejectTV;
    @ViewInject(id = R.id.tv_accept)
    private TextView acceptTV;
    private Integer status;
    private String pic1;
    private String pic2;
    private String pic3;
    private List<String> uploadPicPaths;
    private DialogSelect existDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_referral_record_detail);
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Both values must be set before the detail thread starts, because the thread reads them
        // as request parameters.
        doctorAccountNo = sharedata.getString("loginname", "");
        referralRecordId = getIntent().getStringExtra("referralRecordId");
        typeName = "转诊";
        // synPost blocks, so the request runs off the main thread; its result returns as a handler
        // message rather than touching views here.
        new GetReferralRecordDetailThread().start();
    }

    private void initView() {
        // fullName is never null here, because getString throws when the key is missing and
        // parsing stops before initView. For example, fullName "Li", sex "男" and age "30" give "Li
        // 男  30岁". An age of "0" is left out.
        StringBuffer patientInfo = new StringBuffer(fullName);
        if (!UtilString.isBlank(sex)) {
            patientInfo.append("  ").append(sex);
        }
        if (!UtilString.isBlank(age)  && !age.equals("0")) {
            patientInfo.append("  ").append(age).append("岁");
        }
        UtilString.isBlank(mobile);
        tvPatientInfo.setText(patientInfo.toString());
        contentTV.setText(content!=null ? content : "");
        if (unitPrice != null) {
            priceTV.setText(unitPrice != null ? "¥" + unitPrice : "无");
            priceLL.setVisibility(View.VISIBLE);
        } else {
            priceLL.setVisibility(View.GONE);

        }
        pageTitleTV.setText(typeName + "单详情");
        rejectTV.setText("拒绝" + typeName);
        acceptTV.setText("同意" + typeName);
        // Any other combination, including a missing acceptOpt or status, keeps the menu hidden.
        if (acceptOpt != null && acceptOpt == 1) {
            if (status != null && status == 0) { // 显示操作
                bottomMenuLL.setVisibility(View.VISIBLE);
            } else {
                bottomMenuLL.setVisibility(View.GONE);
            }
        } else {
            bottomMenuLL.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing when the activity is destroyed would outlive their window, so they
        // are dismissed before the superclass teardown.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    private void afterGetDataSuccess(String resultJsonStr) {
        // An empty reply returns without any toast. The handler has already hidden the loading
        // dialog.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultData = new JSONObject(resultJsonStr);
            // Only "ACK" counts as success. A missing errorCode, referralRecord, content or
            // fullName throws JSONException, which is only printed, so the screen stays unfilled.
            String errorCode = resultData.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject order = resultData.getJSONObject("referralRecord");
                // Price and statusName are reset when absent. The other optional keys leave the
                // field's earlier value in place.
                if (order.has("price")) {
                    unitPrice = order.getString("price");
                } else {
                    unitPrice = null;
                }

                content = order.getString("content");
                fullName = order.getString("fullName");
                if (order.has("sex")) {
                    sex = order.getString("sex");
                }
                if (order.has("age")) {
                    age = order.getString("age");
                }
                if(order.has("mobile")){
                    mobile = order.getString("mobile");
                }
                if (order.has("typeName")) {
                    typeName = order.getString("typeName");
                }
                if (order.has("acceptOpt")) {
                    acceptOpt = order.getInt("acceptOpt");
                }
                if (order.has("status")) {
                    status = order.getInt("status");
                }
                if (order.has("statusName")) {
                    statusNameTV.setText(order.getString("statusName"));
                } else {
                    statusNameTV.setText("");
                }
                // Clearing first keeps a repeated parse from stacking duplicate thumbnails.
                picsRL.removeAllViews();
                ImageView imageView;
                int picCount = 0;
                // Each of pic1 to pic3 gets an 80-sized thumbnail and adds to picCount only when
                // it is non-blank. For example, pic1 "a.jpg" and pic2 "" give picCount 1, so the
                // picture row shows and the empty label hides.
                if (order.has("pic1")) {
                    pic1 = order.getString("pic1");
                    if(!UtilString.isBlank(pic1)){
                        picCount +=1;
                        imageView = ScreenUtil.createImageView(context, pic1, 80);
                        initImageViewListener(imageView, pic1);
                        picsRL.addView(imageView);
                    }
                }
                if (order.has("pic2")) {
                    pic2 = order.getString("pic2");
                    if(!UtilString.isBlank(pic2)){
                        picCount +=1;
                        imageView = ScreenUtil.createImageView(context, pic2, 80);
                        initImageViewListener(imageView, pic2);
                        picsRL.addView(imageView);
                    }
                }
                if (order.has("pic3")) {
                    pic3 = order.getString("pic3");
                    if(!UtilString.isBlank(pic3)){
                        picCount +=1;
                        imageView = ScreenUtil.createImageView(context, pic3, 80);
                        initImageViewListener(imageView, pic3);
                        picsRL.addView(imageView);
                    }
                }
                if (picCount > 0) {
                    picsRL.setVisibility(View.VISIBLE);
                    emptyTV.setVisibility(View.GONE);
                } else {
                    picsRL.setVisibility(View.GONE);
                    emptyTV.setVisibility(View.VISIBLE);
                }
                // Runs last so typeName, acceptOpt and status parsed above are already set when
                // labels and menu visibility are decided.
                initView();
            } else {
                String errorMsg = resultData.getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initImageViewListener(ImageView imageView, String picStr) {
        final String picPath;
        // Any path without "http" anywhere in it is treated as relative and prefixed with the
        // image host. Full URLs pass through unchanged.
        if (picStr.indexOf("http") < 0) {
            picPath = "http://image.service.example" + picStr;
        } else {
            picPath = picStr;
        }
        // picPath is final so the click listener can capture it. Each thumbnail opens its own
        // image in the preview screen.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(((Activity) context),
                        PicturePreviewActivity.class);
                intent.putExtra("url", picPath);
                intent.putExtra("isDemo", "N");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Reached through handler code 1 once the status update returns.
     */
    private void afterUpdateSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultData = new JSONObject(resultJsonStr);
            String errorCode = resultData.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // msg stays empty if optStatus is neither "1" nor "2". optStatus was set by click
                // before the confirmation dialog.
                String msg = "";
                // 更新界面
                if (optStatus.equals("2")) { // 拒绝
                    msg = typeName + "已拒绝";
                } else if (optStatus.equals("1")) { // 同意
                    msg = typeName + "成功";
                }
                forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                // Hiding the menu after confirmation keeps the doctor from acting
                                // on the same record twice. The rest of the page is not reloaded.
                                bottomMenuLL.setVisibility(View.GONE);
                                break;
                        }
                    }
                });
                forceDialog.show();
            } else {
                String errorMsg = resultData.getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the detail parse, a malformed update reply is reported to the user through
            // handler code 3.
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(msg);
        }
    }

    public void click(View v) {
        // Each action button first stores the status code that the update thread will send, then
        // asks for confirmation.
        getIntent();
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_un_complete: // 拒绝
                optStatus = "2";
                String msg = "您确定拒绝" + typeName + "吗？";
                // The status request is sent only from the dialog's confirm button. Cancel just
                // closes it.
                gotoComplete(msg);
                break;
            case R.id.rl_complete: // 同意
                optStatus = "1";
                msg = "您确定同意" + typeName + "吗？";
                gotoComplete(msg);
                break;
        }
    }

    private void gotoComplete(String msg) {
        // The dialog is kept in a field so the listener can dismiss it before the update thread
        // starts.
        existDialog = new DialogSelect(context, msg, "", "确定",
                "取消", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel: // cancel
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        // Starting the thread after dismissing means the dialog is gone before the
                        // blocking request begins.
                        new uddateReferralRecordThread().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 更新转诊单状态
     */
    private class uddateReferralRecordThread extends Thread {
        @Override
        public void run() {
            try {
                // fromAccountType is fixed to "doctor". status carries optStatus, "1" or "2".
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("referralRecordId", referralRecordId);
                params.put("status", optStatus);
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultStr = requestUtils.synPost(
                        "https://m.service.example/gateway/updateReferralRecordStatus.action", params);
                Log.e("请求返回", resultStr);
                // The reply string is passed along unchecked; afterUpdateSuccess returns quietly
                // on an empty one.
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", resultStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the request is reported as a network error through handler code
                // 3.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }

        }
    }

    /**
     * 获取转诊单详情
     */
    private class GetReferralRecordDetailThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("referralRecordId", referralRecordId);
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultStr = requestUtils.synPost("https://m.service.example/gateway/getReferralRecordDetail.action", params);
                // Only a non-null reply is handed on, as code 5. A null reply or any exception
                // falls through to the code 3 "获取数据失败" toast below.
                if (resultStr != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", resultStr);
                    handler.sendMessage(msg);
                    return; // 线程结束，不执行下面语句
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished screen alive; once the
     * activity is collected, messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ReferralRecordDetailActivity> mActivity;

        MyHandler(ReferralRecordDetailActivity activity) {
            mActivity = new WeakReference<ReferralRecordDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReferralRecordDetailActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            if (theActivity != null) {
                // The loading dialog is hidden for every message kind, whether success or error,
                // before dispatch.
                theActivity.hideLoadingDialog();
            }
            // Codes not listed here are ignored after the loading dialog is hidden.
            switch (msg.what) {
                case 1:
                    theActivity.afterUpdateSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }
}
