/*
 * Shows the logged-in doctor's clinic work-time entries in a list and can send them to the patient
 * whose account arrives in the launching intent. onResume starts a background thread that posts
 * the settings request. The reply goes back through a weak-referenced Handler on the main thread,
 * which refills the shared list and refreshes the adapter. The send row first confirms in a
 * dialog, then another thread posts the send request. The Handler turns the outcome into a success
 * dialog or a toast.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.WorktimeListAdapter;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkTimeActivity extends BaseActivity {

    /**
     * Holds this activity itself; dialogs, resources and preferences are reached through it.
     */
    private Context context;
    private SharedPreferences sharedata;

    /**
     * Created in onCreate on the main thread, so both worker threads hand their results here and
     * all UI changes happen on the main thread.
     */
    private MyHandler handler;
    private DialogSelect existDialog;
    /**
     * Reused for the "set a time first" notice and the success notice; onDestroy dismisses
     * whichever was assigned last.
     */
    private DialogMsgOpt forceDialog;

    @ViewInject(id = R.id.lv_worktime)
    private ListView mListView;

    @ViewInject(id = R.id.rl_add_worktime, click = "click")
    private RelativeLayout rlAddWorktime;

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    @ViewInject(id = R.id.save_tv, click = "click")
    private TextView tvAddWorktime;

    private WorktimeListAdapter listAdapter;
    /**
     * The same list instance is given to the adapter and is never reassigned, so clearing and
     * refilling it followed by notifyDataSetChanged is what updates the ListView.
     */
    List<DoctorWorktime> worktimeList;
    private String doctorAccountNo;
    private String patientAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_worktime);
        context = this;

        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        // Falls back to an empty string when no login name is stored, and that value is still sent
        // in both requests.
        doctorAccountNo = sharedata.getString("loginname", "");

        // Null when the launching intent carries no patient account.
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");

        // Without a patient the send row is hidden, so sendToPatient can only be reached when a
        // patient account was supplied.
        if (UtilString.isBlank(patientAccountNo)) {
            rlAddWorktime.setVisibility(View.GONE);
        }

        worktimeList = new ArrayList<>();
        listAdapter = new WorktimeListAdapter(this, worktimeList);
        mListView.setAdapter(listAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate means the list is reloaded after returning from
        // WorkTimeAddActivity; each resume starts a new thread.
        GetWorktimeSettingThread thread = new GetWorktimeSettingThread();
        thread.start();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.rl_add_worktime:
                sendToPatient();
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.save_tv:
                Intent intent = new Intent();
                intent.setClass(context, WorkTimeAddActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void sendToPatient() {
        // Sending is offered only when at least one entry has been loaded; an empty list shows a
        // notice instead.
        if (worktimeList != null && worktimeList.size() > 0) {

            existDialog = new DialogSelect(context, "您确定发送门诊信息吗？", "", "确定", "取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            // The dialog is dismissed before the request thread starts.
                            existDialog.dismiss();
                            send();
                            break;
                    }
                }
            });

            existDialog.show();
        } else {
            forceDialog = new DialogMsgOpt(context, "请先设置坐诊时间", "确定", new View.OnClickListener() {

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
    }

    private void send() {
        UpdatePriceThread thread = new UpdatePriceThread();
        thread.start();
    }

    private void afterSendSuccess() {
        // Confirming the success notice also closes this screen.
        forceDialog = new DialogMsgOpt(context, "发送成功", "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        finish();
                        break;
                }
            }
        });

        forceDialog.show();
    }

    /**
     * Parses the settings reply, returning silently on empty text or a reply without errorCode. On
     * "ACK" it rebuilds worktimeList from the "hospitals" array with Gson, one DoctorWorktime per
     * element. Any other code shows the reply's message as a toast.
     */
    private void refreshListView(String rtnStr) {
        if (TextUtils.isEmpty(rtnStr)) {
            return;
        }

        JSONObject obj;
        try {
            obj = new JSONObject(rtnStr);
            if (!obj.has("errorCode")) {
                return;
            }
            if ("ACK".equals(obj.getString("errorCode"))) {
                // getJSONArray throws when "hospitals" is missing; the catch below then leaves the
                // previous list untouched, because the clear comes after this line.
                JSONArray dataArr = obj.getJSONArray("hospitals");
                worktimeList.clear();

                if (dataArr != null && dataArr.length() > 0) {
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject child = dataArr.getJSONObject(i);
                        Gson gson = new Gson();
                        DoctorWorktime workTimeOne = gson.fromJson(child.toString(), DoctorWorktime.class);
                        worktimeList.add(workTimeOne);
                    }

                    // The row colour signals whether there is anything to send: green when entries
                    // exist, gray when the array is empty.
                    rlAddWorktime.setBackgroundColor(context.getResources().getColor(R.color.green_default));
                } else {
                    rlAddWorktime.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
                }
                listAdapter.notifyDataSetChanged();
            } else {
                // A missing "message" key throws JSONException, which is only logged, so no toast
                // appears.
                String errorMsg = obj.getString("message");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // loadingDialog is inherited from BaseActivity; open dialogs are dismissed here so they do
        // not outlive the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
     * arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<WorkTimeActivity> mActivity;

        MyHandler(WorkTimeActivity activity) {
            mActivity = new WeakReference<WorkTimeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkTimeActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // The loading dialog is hidden for every message, before its code is inspected.
            activity.hideLoadingDialog();

            switch (msg.what) {
                // Code 1 carries the settings reply in the data bundle; code 3 means the send was
                // acknowledged; code 4 carries error text in msg.obj.
                case 1:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.refreshListView(resultJsonStr);
                    break;
                case 3:
                    activity.afterSendSuccess();
                    break;
                case 4:
                    String errorMsg = (String) msg.obj;
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Posts doctorAccountNo synchronously off the main thread and forwards the raw reply text as
     * message 1.
     */
    private class GetWorktimeSettingThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> map = new HashMap<>();
                map.put("doctorAccountNo", doctorAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.supplier-gateway.example/gateway/getDoctorWorkTimeSetting.action", map);

                Log.e("请求返回", resultJsonStr);
                Message m = handler.obtainMessage(1);
                // The reply travels in the message's data bundle under "resultJsonStr", where
                // handleMessage reads it.
                m.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(m);

            } catch (Exception e) {
                e.printStackTrace();
                // On any exception it posts code 2, with its text under "errorMsg" in the data
                // bundle.
                Message m = handler.obtainMessage(2);
                m.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(m);
            }
        }
    }

    /**
     * Posts the doctor and patient accounts to the send endpoint and reports the outcome as
     * message 3 or 4.
     */
    private class UpdatePriceThread extends Thread {

        @Override
        public void run() {
            // Starts empty and stays empty when the reply is null or has no usable errorCode or
            // message, so message 4 can carry an empty toast text.
            String errorMsg = "";
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);

                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.supplier-gateway.example/gateway/sendDoctorWorktime.action", map);

                if (result != null) {
                    Log.e("收到添加患者返回值", result);
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("errorCode")) {
                        // For example, {"errorCode":"ACK"} sends message 3 and returns early,
                        // skipping message 4. {"errorCode":"E1","message":"busy"} falls through
                        // with errorMsg set to "busy".
                        if (obj.getString("errorCode") != null && obj.getString("errorCode").equals("ACK")) {
                            handler.sendEmptyMessage(3);
                            return;
                        } else if (obj.has("message")) {
                            errorMsg = obj.getString("message");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions from the request or from JSON parsing both end here, replacing any
                // earlier text with the network-error text.
                errorMsg = "网络异常，请稍后重试。";
            }
            Message m = handler.obtainMessage(4);
            m.obj = errorMsg;
            // sendToTarget delivers the message to the handler that obtained it.
            m.sendToTarget();
            super.run();
        }
    }

}
