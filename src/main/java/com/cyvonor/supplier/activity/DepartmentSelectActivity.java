/*
 * Loads a list of departments from a web gateway on a background thread, shows it, and returns the
 * department the user taps to the calling activity. onCreate reads the login name, builds the
 * empty list and adapter in initView, then starts GetDepartmentsThread. That thread posts the raw
 * response to MyHandler, which runs on the main thread and passes it to afterGetDataSuccess to
 * rebuild dataList and refresh the adapter. dataList is shared by the adapter, the click listener
 * and the parser, and it is only cleared or filled from handler callbacks on the main thread.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.adapter.OptionVOAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：选择科室
 *
 */
public class DepartmentSelectActivity extends BaseActivity {

    @ViewInject(id = R.id.lv_department)
    private ListView listView;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    private SharedPreferences sharedata;
    private Context context;
    private MyHandler handler;
    /**
     * Read once in onCreate and sent as fromAccountNo; it is an empty string when no login name is
     * stored.
     */
    private String accountNo;
    private ArrayList<OptionVO> dataList;
    private OptionVOAdapter optionAdapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_optionvo_select);

        // The handler is created here on the main thread, so its messages are handled there, and
        // it must exist before the thread starts posting to it.
        handler = new MyHandler(this);
        context = this;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        // initView has to run before the request starts, because afterGetDataSuccess clears
        // dataList and notifies optionAdapter, and both are created there.
        initView();

        GetDepartmentsThread getDepartmentsThread = new GetDepartmentsThread();
        getDepartmentsThread.start();
    }

    public void onResume() {
        super.onResume();
    }

    private void initView() {

        dataList = new ArrayList<>();

        optionAdapter = new OptionVOAdapter(this, dataList);
        listView.setAdapter(optionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes dataList directly, so after a successful load, position 0
                // is the leading all-departments entry, which has empty fields.
                OptionVO optionVO = dataList.get(position);

                Intent intent = new Intent();
                intent.putExtra("name", optionVO.getName());
                intent.putExtra("departmentId", optionVO.getVal());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public void click(View source) {
        int id = source.getId();

        // Back also returns RESULT_OK, but with an empty name and no departmentId extra, so
        // callers can tell it apart only by the name.
        if (id == R.id.toback) {
            Intent intent = new Intent();
            intent.putExtra("name", "");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 获取科室列表
     */
    private class GetDepartmentsThread extends Thread {

        /**
         * synPost blocks until the server answers, which is why the call runs here. A non-null
         * reply is posted as what 1 under resultJsonStr, and a null reply or any exception falls
         * through to an empty what 4.
         */
        public void run() {
            try {
                WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", accountNo);
                String url = "http://gateway.example/gateway/getDepartments.action";

                String retStr = instance.synPost(url, paramsMap);

                if (retStr != null) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", retStr);
                    handler.sendMessage(msg);
                    // Returning here skips the fallback message below.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    static class MyHandler extends Handler {
        WeakReference<DepartmentSelectActivity> mActivity;

        MyHandler(DepartmentSelectActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Through the weak reference, the activity can be collected if it finishes while the
            // request is pending, and later messages are then dropped.
            DepartmentSelectActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            if (theActivity != null) {
                // The loading dialog is hidden for every message before it is dispatched by its
                // what code.
                theActivity.hideLoadingDialog();
            }
            switch (msg.what) {
                case 1:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetDataSuccess(resultJsonStr);

                    break;
                // what 3 is posted by afterGetDataSuccess and shows its errorMsg text as a short
                // toast.
                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;

            }
        }

    }

    /**
     * A null or empty reply returns without any message. A reply whose errorCode is exactly "ACK"
     * rebuilds the list. Any other code, and any JSON failure, falls through to post what 3 with a
     * failure text.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject reJson = new JSONObject(resultJsonStr);
            // getString throws when errorCode is absent, which lands in the catch and reports
            // failure.
            String errorCodeStr = reJson.getString("errorCode");
            if (!Util.isEmpty(errorCodeStr) && errorCodeStr.equals("ACK")) {
                dataList.clear();

                // A missing consultDepartments key throws rather than returning null, so it also
                // ends in the failure message.
                JSONArray departmentsJA = reJson.getJSONArray("consultDepartments");
                // An empty array leaves the list empty, with no all-departments row. With two
                // departments, the list holds three rows: the all row, then the two in server
                // order.
                if (departmentsJA != null && departmentsJA.length() > 0) {
                    OptionVO all = new OptionVO("全部科室", "", "", "", "");
                    dataList.add(all);

                    for (int i = 0; i < departmentsJA.length(); i++) {
                        // The per-item catch skips an entry that lacks name or departmentId and
                        // keeps parsing the rest.
                        try {
                            JSONObject typeJO = departmentsJA.getJSONObject(i);
                            OptionVO vo = new OptionVO(typeJO.getString("name"), "", typeJO.getString("departmentId"), "",
                                    "");
                            dataList.add(vo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                optionAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

}
