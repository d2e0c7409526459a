/*
 * Shows a list of referral tips before the user goes on to submit a referral record. On create it
 * reads the logged-in account from preferences and the target account, doctor name and record type
 * from the intent. It then binds an empty list to the adapter and starts a worker thread that
 * posts the account to the gateway. The thread answers through a handler that holds only a weak
 * reference to the activity: message 5 carries the raw JSON and message 3 carries an error text.
 * The JSON fills the description and the list, and tapping save forwards the three extras to the
 * add screen.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralRecordIntroActivity extends BaseActivity {
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    private Context context;
    private MyHandler handler;
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView sendTV;
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    @ViewInject(id = R.id.lv_tips)
    private ListView mListView;
    @ViewInject(id = R.id.tv_description)
    private TextView descTV;
    private TipsAdapter adapter;
    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place and the adapter
     * is told through notifyDataSetChanged. It is only changed inside afterGetItemsSuccess, which
     * runs on the main thread through the handler.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    private String description; // 描述
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private String toAccountNo;
    private String toDoctorName;
    private String recordType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_referral_record_intro);
        context = this;
        // The handler must exist before the tips thread starts, because the thread reads this
        // field to post its result.
        handler = new MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to an empty string when no login name is stored. That value is still sent as
        // fromAccountNo.
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        // These extras may be null when the caller omits them. They are not checked here and are
        // passed unchanged to the add screen in gotoSubmit.
        toAccountNo = intent.getStringExtra("toAccountNo");
        toDoctorName = intent.getStringExtra("toDoctorName");
        recordType = intent.getStringExtra("recordType");

        adapter = new TipsAdapter(context,expressList);
        mListView.setAdapter(adapter);
        // Started after the adapter is attached, so the handler's result always has a bound list
        // to refresh.
        new GetReferralRecordTipsThread().start();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.save_tv:
                gotoSubmit();
                break;
        }
    }

    /**
     * 进入转诊单提交页面
     */
    private void gotoSubmit() {
        Intent intent = new Intent();
        intent.setClass(this, ReferralRecordAddActivity.class);
        intent.putExtra("toAccountNo", toAccountNo);
        intent.putExtra("toDoctorName", toDoctorName);
        intent.putExtra("recordType", recordType);
        startActivity(intent);
        // Closing this screen means that backing out of the add screen skips the tips page.
        finish();
    }

    /**
     * 获取提示列表成功
     */
    private void afterGetItemsSuccess(String resultJsonStr) {
        // A null or empty response leaves the description and the list as they were.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        Log.e("===",resultJsonStr);
        try {
            JSONObject resultData = new JSONObject(resultJsonStr);
            String errorCode = resultData.getString("errorCode");
            // Only an errorCode of "ACK" counts as success. Any other code shows the server's
            // errorMsg as a toast. A missing key makes getString throw, which is caught and
            // printed below.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                if(resultData.has("description")){
                    descTV.setText(resultData.getString("description"));
                }else{
                    descTV.setText("");
                }
                // The list is rebuilt from scratch on each response instead of being appended to.
                expressList.clear();
                JSONArray tips = resultData.getJSONArray("tips");
                // A group header row is added only when there is at least one tip. For example,
                // two tips produce three rows: the header and then two item rows, each carrying
                // its title and both keywords.
                if (tips != null && tips.length() > 0) {
                    ExpressInfo e;
                    e = new ExpressInfo();
                    e.setContent("说明:");
                    e.setGroup(true);
                    expressList.add(e);
                    for (int i = 0; i < tips.length(); i++) {
                        JSONObject obj = tips.getJSONObject(i);
                        String title = obj.getString("title");
                        String keyword = obj.getString("keyword");
                        String keyword2 = obj.getString("keyword2");
                        e = new ExpressInfo();
                        e.setContent(title == null ? "" : title);
                        e.setGroup(false);
                        e.setKeyword(keyword);
                        e.setKeyword2(keyword2);
                        expressList.add(e);
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                String errorMsg = resultData.getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    static class MyHandler extends Handler {
        WeakReference<ReferralRecordIntroActivity> mActivity;

        MyHandler(ReferralRecordIntroActivity activity) {
            mActivity = new WeakReference<ReferralRecordIntroActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReferralRecordIntroActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            if (theActivity != null) {
                // The loading dialog is hidden for every message, on both success and failure.
                theActivity.hideLoadingDialog();
            }
            switch (msg.what) {
                // Failure message from the thread, which carries the error text in the message
                // data.
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 5: // 获取提示列表
                    theActivity.afterGetItemsSuccess(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    /**
     * 获取提示
     */
    private class GetReferralRecordTipsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                // synPost blocks until the server answers, so it runs on this worker thread and
                // not on the main thread.
                String resultStr = requestUtils.synPost("http://m.service.example/gateway/getReverralRecordTips.action", params);
                if (resultStr != null) {
                    // A non-null response counts as received whatever its content. The JSON is
                    // parsed and checked on the main thread.
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", resultStr);
                    handler.sendMessage(msg);
                    return; // 线程结束，不执行下面语句
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the response is null or the request threw an exception. Either way the
            // user sees the same fixed failure text.
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(msg);
            super.run();
        }
    }
}
