/*
 * Shows a medical-service item passed in by intent, lets the patient add a note and, after a
 * confirmation dialog, posts an order to the server on a background thread. onCreate reads the
 * login account from preferences, and the doctor account, drug, tips JSON and optional page URL
 * from the intent. The confirm path shows a loading dialog and starts sendMsgThread, which hands
 * the server reply or an error to MyHandler on the main thread as message 2 or 3. A successful
 * reply opens the payment screen with request code 2, and an OK result from it closes this screen
 * with RESULT_OK.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.UtilString;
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

/**
 * 购买就诊服务
 *
 */
public class MedicalServiceAddActivity extends BaseActivity {

    /**
     * 上下文对象
     */
    private Context context;
    /**
     * Main-thread handler that the worker thread posts to; it holds the activity only weakly.
     */
    private MyHandler handler;
    private SharedPreferences sharedata;
    /**
     * 患者或者供应商账号
     */
    private String accountNo;
    /**
     * Doctor account from the intent, sent unchanged with the order.
     */
    private String doctorAccountNo;
    /**
     * Read from the intent in onCreate and dereferenced at once, so the caller must always supply
     * it.
     */
    private Drug drug;
    private String drugId;
    /**
     * Copied from the edit text on the main thread in sendMsg, so the worker thread never reads
     * the view itself.
     */
    private String memo;
    private String price;
    private String drugName;
    private String pageUrl;

    private TipsAdapter adapter;
    @ViewInject(id = R.id.lv_tips)
    private ListView mListView;
    /**
     * Backing list shared with the adapter; showTips changes it in place and then notifies the
     * adapter.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();

    /**
     * Taps on the views marked with click = "click" are routed to click(View).
     */
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;
    @ViewInject(click = "click", id = R.id.tv_new_record)
    private TextView introTV;

    @ViewInject(id = R.id.tv_drug_name)
    private TextView drugnameTV;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;
    @ViewInject(id = R.id.et_content)
    private EditText memoET;

    /**
     * Both dialogs are kept in fields so onDestroy can dismiss whichever is still open.
     */
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_medical_service_add);
        context = this;
        handler = new MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);

        // Falls back to an empty account when no login name is stored.
        accountNo = sharedata.getString("loginname", "");

        Intent intent = getIntent();
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        drug = (Drug) intent.getSerializableExtra("drug");
        drugnameTV.setText(drug.getDrugName());
        priceTV.setText("¥" + drug.getUnitPrice());
        String tips = intent.getStringExtra("tips");

        pageUrl = intent.getStringExtra("pageUrl");
        // The introduction link is made visible only when a non-blank page URL was passed.
        if (!UtilString.isBlank(pageUrl)) {
            introTV.setVisibility(View.VISIBLE);
        }

        // The adapter must be attached before showTips, otherwise its notify call would reach no
        // list.
        adapter = new TipsAdapter(context, expressList);
        mListView.setAdapter(adapter);
        showTips(tips);
    }

    /**
     * 点击事件
     */
    @SuppressWarnings("deprecation")
    public void click(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_new_record:
                // The URL is checked again because this handler runs for any tap on that view.
                if (!UtilString.isBlank(pageUrl)) {
                    intent = new Intent();
                    intent.setClass(context, WebViewActivity.class);
                    intent.putExtra("pageUrl", pageUrl);
                    intent.putExtra("needShare", true);
                    startActivity(intent);
                }
                break;
            case R.id.tv_startchat:
                sendMsg();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the payment screen started in afterGetDataSuccess; any other
        // result is ignored.
        if (resultCode == RESULT_OK && requestCode == 2) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void sendMsg() {
        memo = memoET.getText().toString();
        existDialog = new DialogSelect(context, "确定去支付吗？", "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        startSendMsg();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    private void startSendMsg() {
        // The loading dialog stays up until MyHandler receives either the reply or the error
        // message.
        showLoadingDialog("发送中");
        new sendMsgThread().start();
    }

    /**
     * Worker thread that posts the order form synchronously and reports back only through the
     * handler.
     */
    private class sendMsgThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                // The sender type is always sent as patient, together with the stored login
                // account.
                data.put("fromAccountType", "patient");
                data.put("fromAccountNo", accountNo);
                data.put("orderMemo", memo != null ? memo : "");
                // The drug id is turned into text by string concatenation, so an id of 15 becomes
                // "15".
                data.put("drugId", drug.getDrugId() + "");
                data.put("doctorAccountNo", doctorAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.supplier-gateway.example/gateway/addMedicalServiceOrder.action", data);
                Log.e("请求返回", resultJsonStr);
                // Message 2 carries the raw reply string in its bundle.
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the request leads to message 3 with a fixed network error text.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }

    }

    private void showMessage(String msg) {
        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {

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

    private void afterGetDataSuccess(String resultJsonStr) {
        // A null or empty reply returns silently; the loading dialog has already been hidden by
        // the handler.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultJson = new JSONObject(resultJsonStr);
            // getString throws when errorCode is absent, which lands in the catch below and shows
            // nothing.
            String errorCode = resultJson.getString("errorCode");
            // Only the exact code "ACK" counts as success; any other value shows the server's
            // error message.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // 请求成功
                Intent intent = new Intent(this, PrescriptionOrderPayActivity.class);
                intent.putExtra("orderNo", resultJson.getString("orderNo"));
                intent.putExtra("totalPrice", resultJson.getDouble("price"));
                intent.putExtra("needPayPrice", resultJson.getDouble("needPayPrice"));
                intent.putExtra("orderName", resultJson.getString("name"));
                intent.putExtra("paymentNo", resultJson.getString("paymentNo"));
                // The payment screen's result comes back to onActivityResult under request code 2.
                startActivityForResult(intent, 2);
            } else {
                Toast.makeText(this, resultJson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showTips(String tips) {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        expressList.clear();
        JSONArray jsonArray;
        try {
            // A null or malformed tips string throws here and is swallowed, so the list stays
            // empty and the adapter is not notified.
            jsonArray = new JSONArray(tips);

            // A header row is added only when there is at least one tip; for ["a","b"] the list
            // becomes header, a, b, three rows in all.
            if (jsonArray.length() > 0) {
                // 标题
                ExpressInfo info = new ExpressInfo();
                info.setContent("说明：");
                info.setGroup(true);
                expressList.add(info);

                for (int i = 0; i < jsonArray.length(); i++) {
                    String ti = jsonArray.getString(i);
                    ExpressInfo infoItem = new ExpressInfo();
                    // A null entry is shown as an empty row.
                    infoItem.setContent(ti != null ? ti : "");
                    infoItem.setGroup(false);
                    infoItem.setKeyword("");
                    expressList.add(infoItem);
                }
            }
            // Runs even for an empty array so the cleared list is redrawn.
            adapter.notifyDataSetChanged();
        } catch (Exception e1) {
            // 说明内容无法解析时不显示
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window goes away.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static so that queued messages do not keep the activity reachable through an inner-class
     * reference.
     */
    static class MyHandler extends Handler {

        WeakReference<MedicalServiceAddActivity> mActivity;

        MyHandler(MedicalServiceAddActivity activity) {
            mActivity = new WeakReference<MedicalServiceAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without any work.
            MedicalServiceAddActivity theActivity = mActivity.get();
            if (theActivity != null) {
                // The loading dialog is hidden for every message before its type is checked.
                theActivity.hideLoadingDialog();
            } else {
                return;
            }

            switch (msg.what) {
                case 2:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    }

}
