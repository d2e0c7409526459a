/*
 * Lists a patient's earlier prescriptions for one drug type and opens a selected one in
 * PrescribeAdjustZYActivity as a history, not new, prescription. onCreate takes the doctor
 * account, patient account, drug type and processing way from the launching intent. It then shows
 * the loading view and starts a thread that posts these to the gateway and parses the JSON reply.
 * The thread reports through the handler field: message 1 carries the records into mRecordList
 * with a fresh adapter, and message 2 only hides the loading view. Any RESULT_OK coming back
 * finishes this screen.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvonor.model.MedicalRecord;
import com.cyvonor.supplier.adapter.ClinicRecordAdapter;
import com.cyvonor.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescribeZYHistoryActivity extends BaseActivity {

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @ViewInject(id = R.id.lv_prescribe_history)
    private ListView lvHistory;

    @ViewInject(click = "click",id = R.id.toback)
    private ImageView toBack;

    private Context context;
    private String patientAccountNo;
    private String doctorAccountNo;
    /**
     * The launching intent is kept and reused for the row click, so its extras (doctor, patient,
     * drug type) travel on to the next screen along with the ones added there.
     */
    private Intent intent;
    /**
     * Read from the "processWay" extra and kept as a String; it is sent to the server as
     * "processingWay" and forwarded again as "processWay".
     */
    private String processingWay;

    private ClinicRecordAdapter mRecordAdapter;
    private String drugType;
    private List<MedicalRecord> mRecordList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        setContentView(R.layout.activity_prescribezy_history);

        context = this;
        intent = getIntent();
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");//本页面要的医生账号
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        drugType= intent.getStringExtra("drugType");
       processingWay=intent.getStringExtra("processWay");

        mRecordList = new ArrayList<MedicalRecord>();
        // Starting the thread before showing rlLoading is fine: the handler runs on the main
        // thread, so no result can be handled until onCreate returns.
        new GetHistoryPrescriptionThread().start();
        rlLoading.setVisibility(View.VISIBLE);
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MedicalRecord record = mRecordList.get(position);
                // Rows flagged as group do not open anything.
                if(record.isGroup()){
                    return;
                }
                // Rows without a prescription id are also ignored, since the next screen is opened
                // by that id.
                if(record==null||record.getPrescriptionId()==null||record.getPrescriptionId().length()<=0)
                {
                    return;
                }
                // Extras are added to the kept launching intent itself, and setClass retargets it
                // to the adjust screen.
                intent.putExtra("prescriptionId",record.getPrescriptionId());
                intent.putExtra("isNew",false);
                intent.putExtra("isHistory",true);
                intent.putExtra("processWay",processingWay);
                intent.setClass(context,PrescribeAdjustZYActivity.class);
                startActivityForResult(intent,27);
            }
        });
    }



    /**
     * Only the back view is bound to this handler.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }



    /**
     * Same request as in PrescribeZYActivity, but processingWay is sent as the raw string and
     * fewer record fields are parsed (no name or drug type fields).
     */
    private class GetHistoryPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("doctorAccountNo", doctorAccountNo);
                paramsMap.put("patientAccountNo", patientAccountNo);
                paramsMap.put("drugType", drugType);
                if (drugType != null && drugType.equals("ZY")) {
                    paramsMap.put("processingWay",processingWay);
                }
                String results= WebRequestUtils.getInstance(getApplicationContext()).
                        synPost("https://m.supplier-gateway.example/gateway/getPatientMedicalRecordsByDrugType.action", paramsMap);
                // An empty reply, a non-"ACK" errorCode or a missing "medicalRecords" key sends
                // message 2, which hides the loading view.
                if (results != null && results.length() > 0) {
                    JSONObject obj = new JSONObject(results);
                    // A missing errorCode throws, which the catch turns into message 2.
                    String errorCode = obj.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        if (obj.has("medicalRecords")) {
                            List<MedicalRecord> rdList = new ArrayList<MedicalRecord>();
                            JSONArray rds = obj.getJSONArray("medicalRecords");
                            if (rds.length() > 0) {
                                for (int i = 0; i < rds.length(); i++) {
                                    JSONObject rdOb = rds.getJSONObject(i);
                                    MedicalRecord rd = new MedicalRecord();
                                    if(rdOb.has("actualPatientId")){
                                        rd.setActualPatientId(rdOb.getString("actualPatientId"));
                                    }
                                    if(rdOb.has("diagnosis")){
                                        rd.setDiagnosis(rdOb.getString("diagnosis"));
                                    }
                                    if (rdOb.has("content")) {
                                        rd.setContent(rdOb.getString("content"));
                                    }
                                    if(rdOb.has("createdOn")){
                                            rd.setCreateOn(rdOb.getString("createdOn"));
                                    }
                                    if (rdOb.has("prescriptions")) {
                                        JSONArray prescriptions = rdOb.getJSONArray("prescriptions");
                                        // Only the first prescription of each record is read.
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
                            // return skips the failure message, so each run sends exactly one
                            // message.
                            android.os.Message ms = handler.obtainMessage(1);
                            ms.obj = rdList;
                            ms.sendToTarget();
                            return;
                        }
                    }
                }
                handler.sendEmptyMessage(2);
            } catch (Exception e) {
                handler.sendEmptyMessage(2);
                e.printStackTrace();
            }
            super.run();
        }
    }
    /**
     * Built by a field initializer while the activity is constructed, so it exists before onCreate
     * starts the thread and is bound to the main thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1://历史处方记录列表
                    rlLoading.setVisibility(View.GONE);
                    List<MedicalRecord> lists = (List<MedicalRecord>) msg.obj;
                    // Records are appended, not replaced, and a new adapter is bound on each
                    // delivery; onCreate starts only one thread, so this runs at most once per
                    // screen.
                    mRecordList.addAll(lists);
                    mRecordAdapter = new ClinicRecordAdapter(context,
                            mRecordList, "", handler);
                    lvHistory.setAdapter(mRecordAdapter);
                    break;
                case 2://网络请求失败
                    rlLoading.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        };
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK finishes this screen, without setting a result of its
        // own.
        if(resultCode == RESULT_OK)
        {
            Log.e("PrescribeZYHistoryActivity","out");
            finish();
        }
    }
}
