/*
 * Shows a patient's past prescriptions of one drug type for a doctor, and leads on to
 * PrescribeXYActivity either from a chosen record or, through the buy-drug button, with no record.
 * onCreate reads the drug type, processing way and doctor account from the launching intent and
 * the patient account from the "data" preferences. It then starts a background thread that posts
 * them to the gateway and parses the JSON reply. The thread reports to MyHandler on the main
 * thread: message 1 carries the record list into mRecordList behind the adapter, and message 100
 * only closes the loading dialog. A RESULT_OK from the started screen closes this one too.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.MedicalRecord;
import com.cyvonor.supplier.adapter.ClinicRecordAdapter;
import com.cyvonor.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class  PrescribeZYActivity extends BaseActivity {
    private SharedPreferences sharedata;

    @ViewInject(id = R.id.listview)
    private ListView mListView;

    @ViewInject(click = "click",id = R.id.toback)
    private ImageView goBackIv;

    @ViewInject(click = "click",id = R.id.tv_buy_drug)
    private TextView buyDrugTV;

    private Intent intent;

    private String doctorAccountNo;

    private String patientAccountNo;

    /**
     * The adapter is built on this same list instance, so it is cleared and refilled in place
     * rather than replaced, and the adapter shows the change after notifyDataSetChanged.
     */
    private List<MedicalRecord> mRecordList;
    private ClinicRecordAdapter mRecordAdapter;
    private int currentPage;

    private String drugType;
    /**
     * Boxed from getIntExtra with a default of -1, so after onCreate it holds -1 when the extra is
     * absent, never null.
     */
    private Integer processingWay;
    private String processWay;
    private Context context;
    /**
     * Created in onCreate on the main thread, so messages sent from the worker thread are handled
     * on the main thread where views may be touched.
     */
    private PrescribeZYActivity.MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        setContentView(R.layout.activity_prescribe_zy);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);

        context = this;
        intent = getIntent();
        drugType = intent.getStringExtra("drugType");
        processingWay=intent.getIntExtra("processingWay",-1);
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");//本页面要的医生账号
        // An empty login name means no request is made at all (see loadPatientHistoryPres).
        patientAccountNo = sharedata.getString("loginname", "");
        handler = new PrescribeZYActivity.MyHandler(this);
        mRecordList = new ArrayList<MedicalRecord>();

        mRecordAdapter=new ClinicRecordAdapter(context,mRecordList,"",handler);
        mListView.setAdapter(mRecordAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes mRecordList directly, which matches the rows because
                    // the adapter was built on that list; any exception here is only printed.
                    MedicalRecord record = mRecordList.get(position);
                    Intent intent = new Intent();
                    intent.setClass(context, PrescribeXYActivity.class);
                    // Concatenating with "" turns the id into a String, so a record without an id
                    // sends the text "null".
                    intent.putExtra("prescriptionId", record.getPrescriptionId() + "");
                    intent.putExtra("drugType", record.getDrugType());
                    intent.putExtra("processingWay", record.getProcessingWay());
                    intent.putExtra("doctorAccountNo", doctorAccountNo);
                    intent.putExtra("actualPatientId", record.getActualPatientId());
                    // Request code 37 is the one onActivityResult reacts to, shared with
                    // gotoBuyDrug.
                    startActivityForResult(intent,37);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        loadPatientHistoryPres();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            // Only RESULT_OK for request 37 is handled; other codes or results leave this screen
            // open.
            switch(requestCode){
                case 37:
                    setResult(RESULT_OK);//需要向上一页再返回一次
                    finish();
                    break;
            }
        }
    }
    /*
处理按钮的点击事件
 */
    public void click(View view) {
        // The ids match the click = "click" bindings in the @ViewInject fields, so only the back
        // and buy-drug views reach here.
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_buy_drug:
                gotoBuyDrug();
                break;
        }
    }


    private void gotoBuyDrug() {
        Intent intent = new Intent();
        // Unlike a row click, no prescription, drug type or patient extras are passed, only the
        // doctor account.
        intent.setClass(context, PrescribeXYActivity.class);
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        startActivityForResult(intent,37);
    }

    private void processAfterPatientPrescriptionLoaded(Object msg) {
        hideLoadingDialog();

        // msg is null when the patient account was empty; the list is then cleared and the view
        // shows no rows.
        List<MedicalRecord> records = (List<MedicalRecord>) msg;
        mRecordList.clear();
        if (records != null && records.size() > 0) {
            mRecordList.addAll(records);
        }
        mRecordAdapter.notifyDataSetChanged();

    }

    /**
     * 加载出错时关闭加载框
     */
    private void loadError() {
        hideLoadingDialog();
    }

    private void loadPatientHistoryPres() {
            if (TextUtils.isEmpty(patientAccountNo)) {
                // No obj is attached, so the message-1 path clears the list without a network call
                // and without the dialog having been shown.
                handler.obtainMessage(1).sendToTarget();
            } else {
                // Shown before the thread starts; each thread path ends in message 1 or 100, and
                // both hide it.
                showLoadingDialog();
                new PrescribeZYActivity.GetHistoryPrescriptionThread().start();
            }
    }
    /**
     * Runs the blocking synPost off the main thread, reads the activity's fields directly and
     * touches views only through handler messages.
     */
    private class GetHistoryPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("doctorAccountNo", doctorAccountNo);
                paramsMap.put("patientAccountNo", patientAccountNo);
                paramsMap.put("drugType", drugType);
                // Example: drugType "ZY" with no processingWay extra sends processingWay "-1";
                // other drug types send no processingWay.
                if (drugType != null && drugType.equals("ZY")&&processingWay!=null) {
                    paramsMap.put("processingWay",processingWay+"");
                }
                String results= WebRequestUtils.getInstance(getApplicationContext()).
                        synPost("https://m.supplier-gateway.example/gateway/getPatientMedicalRecordsByDrugType.action", paramsMap);
                // An empty reply, a non-"ACK" errorCode or a missing "medicalRecords" key sends
                // message 100, so the loading dialog is closed.
                if (results != null && results.length() > 0) {
                    JSONObject obj = new JSONObject(results);
                    // getString throws if errorCode is absent, which lands in the catch and sends
                    // message 100.
                    String errorCode = obj.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        if (obj.has("medicalRecords")) {
                            List<MedicalRecord> rdList = new ArrayList<MedicalRecord>();
                            JSONArray rds = obj.getJSONArray("medicalRecords");
                            // An empty array still yields an empty list sent as message 1, which
                            // clears the view.
                            if (rds.length() > 0) {
                                for (int i = 0; i < rds.length(); i++) {
                                    JSONObject rdOb = rds.getJSONObject(i);
                                    MedicalRecord rd = new MedicalRecord();
                                    if (rdOb.has("actualPatientId")) {
                                        rd.setActualPatientId(rdOb.getString("actualPatientId"));
                                    }
                                    if (rdOb.has("diagnosis")) {
                                        rd.setDiagnosis(rdOb.getString("diagnosis"));
                                    }
                                    if (rdOb.has("fullName")) {
                                        rd.setFullName(rdOb.getString("fullName"));
                                    }
                                    if (rdOb.has("content")) {
                                        rd.setContent(rdOb.getString("content"));
                                    }
                                    if (rdOb.has("createdOn")) {
                                            rd.setCreateOn(rdOb.getString("createdOn"));
                                    }
                                    if (rdOb.has("drugType")) {
                                        rd.setDrugType(rdOb.getString("drugType"));
                                    }
                                    if (rdOb.has("drugTypeName")) {
                                        rd.setDrugTypeName(rdOb.getString("drugTypeName"));
                                    }

                                    // Only the first prescription of each record is read; its id
                                    // is what a row click forwards.
                                    if (rdOb.has("prescriptions")) {
                                        JSONArray prescriptions = rdOb.getJSONArray("prescriptions");
                                        if (prescriptions.length() > 0) {
                                            JSONObject pd = prescriptions.getJSONObject(0);
                                            if (pd.has("prescriptionId")) {
                                                rd.setPrescriptionId(pd.getString("prescriptionId"));
                                            }
                                            if (pd.has("drugItemsDesc")) {
                                                rd.setDrugItemDesc(pd.getString("drugItemsDesc"));
                                            }
                                        }
                                    }

                                    rdList.add(rd);
                                }
                            }
                            // return skips the failure message below, so each run sends exactly
                            // one message.
                            android.os.Message ms = handler.obtainMessage(1);
                            ms.obj = rdList;
                            ms.sendToTarget();
                            return;
                        }

                    }
                }
                handler.sendEmptyMessage(100);
            } catch (Exception e) {
                handler.sendEmptyMessage(100);
                e.printStackTrace();
            }
            super.run();
        }

    }
    /**
     * Static and holding only a WeakReference, so queued messages do not keep the activity
     * reachable; once it is collected, messages are dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<PrescribeZYActivity> mActivity;

        MyHandler(PrescribeZYActivity activity) {
            mActivity = new WeakReference<PrescribeZYActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            PrescribeZYActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            switch (msg.what) {
                case 1://服务器返回Record列表
                    theActivity.processAfterPatientPrescriptionLoaded((Object) msg.obj);
                    break;
                case 100://网络连接错误
                    theActivity.loadError();
                    break;
            }
        }
    }

}
