/*
 * Lets a patient choose one reward item from a server-supplied list shown in a grid, add an
 * optional memo, and submit it as a paid reward order for a doctor. Each network call runs on its
 * own worker thread as a synchronous POST. The raw reply goes back to the main thread through
 * MyHandler, where message 5 carries the reward list, 2 the order reply and 3 a network error. A
 * successful order opens the payment activity for result code 2. An OK result from it shows a
 * confirmation dialog that closes this screen. Submitting requires a selected item, and price,
 * lookupId and memo are copied into fields before the worker thread reads them.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.supplier.adapter.ConsultRewardAdapter;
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

/** 心意礼品添加 */
public class ConsultRewardAddActivity extends BaseActivity {

    private Context context;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.rl_city)
    private RelativeLayout selectCityRL; //选择城市
    @ViewInject(id = R.id.tv_city)
    private TextView cityTV;
    @ViewInject(click = "click",id = R.id.tv_startchat)
    private TextView sendTV;
    @ViewInject(id = R.id.gridview_center)
    private GridView centerGridView;
    @ViewInject(id = R.id.tv_doctor)
    private TextView doctorInfoTV;
    @ViewInject(id = R.id.et_content)
    private EditText memoET; //备注

    private SharedPreferences sharedata;
    private MyHandler handler;
    /**
     * Login name read from the "data" preferences, sent as fromAccountNo; it is an empty string
     * when the key is absent.
     */
    private String accountNo;

    /**
     * These intent values and the snapshot fields below are written on the main thread and read by
     * sendMsgThread, so they must be set before that thread starts.
     */
    private String doctorAccountNo = "";
    private String content = "";
    private String patientRewardNo = "";
    private Double price = null;
    private Long lookupId = null;
    /**
     * The bean the user last tapped; it stays null until a grid item is clicked, which blocks
     * submission in sendMsg.
     */
    private DiscoverFragmentItemBean selectedBean = null;

    private DialogSelect existDialog = null;
    private DialogMsgOpt forceDialog = null;

    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<DiscoverFragmentItemBean> centerList = new ArrayList<>();
    private ConsultRewardAdapter centerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_consult_reward_add);
        context = this;
        // Created on the main thread in onCreate, so the Handler binds to the main Looper and its
        // callbacks can touch views; it must exist before either worker thread posts to it.
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        Intent intent = getIntent();
        // getStringExtra returns null when the caller supplied no such extra.
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        patientRewardNo = intent.getStringExtra("patientRewardNo");

        centerAdapter = new ConsultRewardAdapter(context, centerList);
        centerGridView.setAdapter(centerAdapter);
        centerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent gvintent = new Intent();
                // Keeps exactly one item flagged: with three items and position 2 tapped, items 0
                // and 1 get 0, item 2 gets 1 and becomes selectedBean.
                for (int i = 0; i < centerList.size(); i++) {
                    DiscoverFragmentItemBean itemBean = centerList.get(i);
                    if (i == position) {
                        itemBean.setSelected(1);
                        selectedBean = itemBean;
                    } else {
                        itemBean.setSelected(0);
                    }
                }
                // The send button turns green once any item is chosen, signalling that submission
                // is now allowed.
                sendTV.setBackgroundColor(context.getResources().getColor(R.color.green_default));
                centerAdapter.notifyDataSetChanged();
            }
        });

        (new getRewardTypeListThread()).start();
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat: {
                sendMsg();
            }
            break;
        }
    }

    private void showTipsDialog(String msg) {
        forceDialog = new DialogMsgOpt(context, msg, "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                break;
                        }
                    }
                });
        forceDialog.show();
    }

    private void sendMsg() {

        // The selection is the only precondition checked here; the memo may be empty.
        if (null == selectedBean) {
            showTipsDialog("请选择心意礼物");
            return;
        }

        // The values are copied now, on the main thread, so the worker thread never reads the
        // EditText or the bean.
        price = selectedBean.getPrice();
        lookupId = selectedBean.getObjectId();
        content = memoET.getText().toString();

        existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        // The confirm dialog is dismissed first, then the loading dialog and the
                        // upload thread start.
                        startSendMsg();
                        break;
                }
            }
        });
        existDialog.show();
    }

    private void startSendMsg() {
        // The loading dialog is hidden by MyHandler when message 2 or 3 arrives.
        showLoadingDialog();
        (new sendMsgThread()).start();
    }

    private void afterGetRewardTypeSuccess(String jsonStr) {
        // A null or empty reply leaves the current list and grid untouched.
        if (TextUtils.isEmpty(jsonStr)) return;
        Log.e("===", jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            String errorCode = json.getString("errorCode");
            // Only the code "ACK" counts as success; any other code shows the server's errorMsg. A
            // missing errorCode key throws JSONException, which is only printed.
            if (!(Util.isEmpty(errorCode)) && "ACK".equals(errorCode)) {
                // Clearing first means a repeated load replaces the items instead of appending
                // duplicates.
                centerList.clear();
                JSONArray array = json.getJSONArray("rewards");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Every bean starts with selected set to 0, so no item is highlighted after a
                    // reload.
                    DiscoverFragmentItemBean bean = new DiscoverFragmentItemBean(obj.getString("name"), obj.getLong("lookupId"),
                            obj.getDouble("price"), obj.getString("defaultPic"), obj.getString("selectedPic"), 0);

                    centerList.add(bean);
                    centerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, json.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the order-creation reply. On "ACK" it forwards the order number, prices, name and
     * payment number to the payment screen.
     */
    private void afterGetDataSuccess(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) return;
        Log.e("===", jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            String errorCode = json.getString("errorCode");
            if (!(Util.isEmpty(errorCode)) && "ACK".equals(errorCode)) {
                Intent intent = new Intent(this, PrescriptionOrderPayActivity.class);

                intent.putExtra("orderNo", json.getString("orderNo"));
                intent.putExtra("totalPrice", json.getDouble("price"));
                intent.putExtra("needPayPrice", json.getDouble("needPayPrice"));
                intent.putExtra("orderName", json.getString("name"));
                intent.putExtra("paymentNo", json.getString("paymentNo"));

                // Request code 2 is what onActivityResult checks to recognise the payment screen
                // returning.
                startActivityForResult(intent, 2);
            } else{
                Toast.makeText(this, json.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the reward list for this patient account and posts it as message 5.
     */
    private class getRewardTypeListThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);

                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String result = webRequestUtils.synPost("http://api.example/gateway/getPatientConsultRewardListV2.action", params);

                // A blank reply posts nothing, and exceptions are only printed, so a failed load
                // leaves the grid empty with no message to the user.
                if (!UtilString.isBlank(result)) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Submits the reward order and posts the reply as message 2, or message 3 if the request
     * throws.
     */
    private class sendMsgThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("doctorAccountNo", doctorAccountNo);
                // String concatenation and String.valueOf turn a null value into the text "null"
                // rather than throwing.
                params.put("price", "" + String.valueOf(price));
                params.put("lookupId", "" + String.valueOf(lookupId));
                params.put("patientRewardNo", "" + patientRewardNo);
                params.put("content", "" + content);

                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String result = webRequestUtils.synPost("http://api.example/gateway/addPatientRewardOrder.action", params);
                Log.e("请求返回", result);
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one from logging a null result, reaches this branch and
                // produces the network-error toast.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing open dialogs before the activity is destroyed keeps their windows from
        // outliving it.
        if (existDialog != null) existDialog.dismiss();
        if (forceDialog != null) forceDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Holds the activity weakly so pending messages do not keep a finished activity alive. A
     * message that arrives after the activity is collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ConsultRewardAddActivity> mActivity;

        MyHandler(ConsultRewardAddActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConsultRewardAddActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Called for every message, including the list load, which never showed the loading
            // dialog.
            theActivity.hideLoadingDialog();
            // The codes match the worker threads: 5 for the reward list, 2 for the order reply, 3
            // for the error text.
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    String result5 = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetRewardTypeSuccess(result5);
                    break;
                case 2:
                    String result = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetDataSuccess(result);
                    break;

                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        if (arg1 == Activity.RESULT_OK) {
            // Only a RESULT_OK return from the payment screen started with request code 2 triggers
            // the success dialog; any other result leaves this screen open.
            if (arg0 == 2) {
                try {
                    forceDialog = new DialogMsgOpt(context, "心意礼物发送成功", "确定",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.rl_confirm_btn:
                                            forceDialog.dismiss();
                                            // Confirming the success dialog also finishes this
                                            // activity, returning the user to the previous screen.
                                            finish();
                                            break;
                                    }
                                }
                            });
                    forceDialog.show();

                } catch (Exception e) {
                }
            }
        }
        super.onActivityResult(arg0, arg1, arg2);
    }
}
