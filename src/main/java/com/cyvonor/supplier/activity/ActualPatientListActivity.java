/*
 * Shows the signed-in account's actual patients in a list and opens the add screen for whichever
 * row is tapped. onCreate reads the login name from the "data" preferences and the doctor extras,
 * binds apAdapter to apList and starts a load. LoadActualPatientsThread fetches the patients off
 * the main thread and posts the reply to MyHandler. On the main thread, MyHandler either rebuilds
 * apList through afterLoadDoctorSuccess or shows a toast. A RESULT_OK from the add screen (request
 * 1) triggers another load.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.adapter.ActualPatientListAdapter;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActualPatientListActivity extends BaseActivity {

    private Context context;
    /**
     * Created in onCreate on the main thread, so messages the loader thread sends are handled
     * there, where the list and adapter may be touched.
     */
    private MyHandler handler;
    private SharedPreferences sharedata;
    /**
     * Login name from the "data" preferences, empty if never stored; sent as fromAccountNo in the
     * patients request.
     */
    private String accountNo;
    private String doctorAccountNo;
    private String doctorId;
    private String actualPatientId;
    private Doctor doctor;
    private ActualPatient actualPatient;

    /**
     * Backing list shared with apAdapter; it is rebuilt only on the main thread, and the adapter
     * is notified after each rebuild.
     */
    private List<ActualPatient> apList;
    private ActualPatientListAdapter apAdapter;
    @ViewInject(id = R.id.lv_actual_patient)
    private ListView apLV;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView goBackIV;
    @ViewInject(click = "click", id = R.id.tv_next)
    private TextView nextTV;

    private DialogSelect logoutDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_actual_patient_list);
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        doctorId = getIntent().getStringExtra("doctorId");
        doctor = (Doctor) getIntent().getSerializableExtra("doctor");
        apList = new ArrayList<ActualPatient>();
        apAdapter = new ActualPatientListAdapter(this, apList);
        apLV.setAdapter(apAdapter);
        apLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row, including the trailing blank-named entry, opens the add screen with
                // that entry; request code 1 makes onActivityResult reload the list when it
                // returns RESULT_OK.
                ActualPatient actualPatient = apList.get(position);
                Intent intent = new Intent(context, ActualPatientAddActivity.class);
                intent.putExtra("actualPatient", actualPatient);
                startActivityForResult(intent, 1);
            }
        });
        loadActualPatients();
    }

    private void loadActualPatients() {
        // With no network the load is skipped without a message and the current rows stay as they
        // are.
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }
        new LoadActualPatientsThread().start();
    }

    /**
     * Called through MyHandler message 1. Expects a JSON object holding a "patients" array, and
     * maps each element to ActualPatient with Gson. A missing array or malformed JSON throws into
     * the catch, which only prints the stack trace.
     */
    private void afterLoadDoctorSuccess(String loadActualPatientsResultJsonStr) {
        try {
            hideLoadingDialog();
            // Cleared before parsing, so a reload replaces the earlier rows instead of appending
            // to them.
            apList.clear();
            JSONObject resultJSONObj = new JSONObject(loadActualPatientsResultJsonStr);
            JSONArray patients = resultJSONObj.getJSONArray("patients");
            for (int i = 0; i < patients.length(); i++) {
                ActualPatient ap = new Gson().fromJson(patients.getJSONObject(i).toString(), ActualPatient.class);
                apList.add(ap);
            }
            // A blank-named entry is appended after the server rows, so the list has one more row
            // than patients returned; for example, 3 patients give 4 rows.
            ActualPatient ap = new ActualPatient();
            ap.setFullName("");
            apList.add(ap);
            apAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_next:
                Intent aeIntent = new Intent(context, ActualPatientEditActivity.class);
                aeIntent.putExtra("actualPatient", actualPatient);
                aeIntent.putExtra("actualPatientId", actualPatientId);
                context.startActivity(aeIntent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 根据上面发送过去的请求吗来区别
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                loadActualPatients();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Builds the patients request with fromAccountType "patient" and the login name. Success sends
     * message 1 carrying the raw reply; any exception sends message 4 carrying a user-facing error
     * text.
     */
    private class LoadActualPatientsThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                String urlPath = "http://m.supplier-gateway.example/gateway/getActualPatients.action";
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                // The reply is returned by this call itself, so the message below is built only
                // after the request completes.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlPath, params);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Static and holding the activity weakly, so a pending message does not keep a finished
     * activity in memory; if the activity has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ActualPatientListActivity> mActivity;

        MyHandler(ActualPatientListActivity activity) {
            mActivity = new WeakReference<ActualPatientListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActualPatientListActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            // Codes 1 and 4 match those sent by LoadActualPatientsThread; any other code is
            // ignored.
            switch (msg.what) {
                case 1:
                    theActivity.afterLoadDoctorSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 4:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
