/*
 * Shows a list screen for the logged-in account. On creation it reads the account number and a
 * cached doctor from the "data" preferences, looks up the patient named in the intent in a local
 * FinalDb database and, when the network is available, fetches the list on a worker thread. Worker
 * threads never touch views: they post to MyHandler with code 10 (list reply), 20 (prescription
 * reply) or 11 (error text), and the handler calls back into the activity on the main thread. A
 * second path submits one drug through AddPrescriptionThread and reports the server's reply.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子病历列表
 */
public class MedicalRecordListActivity extends BaseActivity {

    /**
     * 上下文对象
     */
    private Context context;

    /**
     * Created in onCreate, so its messages are handled on the main thread, where view updates are
     * allowed.
     */
    private MyHandler handler;
    /**
     * 与服务器之间交互标志
     */
    private boolean isLoading;

    /**
     * Private preferences file "data"; this class reads the "loginname" key and the "doctor" +
     * account key from it.
     */
    private SharedPreferences sharedata;
    /**
     * 患者或者供应商账号
     */
    private String accountNo;

    /**
     * The adapter holds the same list object as detailList, so items appended to detailList appear
     * after notifyDataSetChanged.
     */
    private DetailAdapter mAdapter;
    private List<MedicalRecord> detailList = new ArrayList<MedicalRecord>();

    @ViewInject(id = R.id.listview)
    private ListView mListView;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;

    /**
     * The click attribute names the click(View) method below as the handler for this view.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;

    /**
     * Stays null unless cached doctor JSON is found and parses; the start button in click does
     * nothing while it is null.
     */
    private Doctor doctor = null;
    private String drugId = "";

    /**
     * Taken from the intent extra "patientAccountNo"; may be null, in which case getPatient
     * returns null.
     */
    private String patientAccountNo;
    private Patient patient = null;
    private FinalDb finalDb;
    private String doctorAccountNo;

    /**
     * Cleared and refilled with exactly one drug on each sendZLPrescription call before the submit
     * thread reads it.
     */
    private List<Drug> submitDrugList = new ArrayList<Drug>();

    /**
     * Dismissed in onDestroy if it was ever assigned.
     */
    private DialogSelect existDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_zl_drug_list);
        context = this;

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        accountNo = sharedata.getString("loginname", "");

        isLoading = false;
        handler = new MyHandler(this);

        // Opens the local database at version 4, passing FinalDbUpdateListener for version
        // changes; getPatient queries it, so this must run before that call.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());

        // Reads the same "loginname" key as accountNo, so both fields hold the same value.
        doctorAccountNo = sharedata.getString("loginname", "");
        // The key joins "doctor" with the account number, e.g. account "1001" gives "doctor1001";
        // the empty default means no cached doctor.
        String docStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!docStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(docStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        // Depends on finalDb and patientAccountNo, both set just above.
        patient = getPatient();

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        registerForContextMenu(mListView);

        // 监听事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MedicalRecord record = detailList.get(position);
            }
        });

        // Without a network nothing is requested and no message is shown; isLoading stops a second
        // request from starting in this method.
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            if (!isLoading) {
                isLoading = true;
                loadZLDrugList();
            }
        }
    }

    /**
     * Returns the first stored patient whose accountNo matches, or null for a blank account number
     * or no match.
     */
    private Patient getPatient() {
        if (UtilString.isBlank(patientAccountNo)) {
            return null;
        }

        // 单引号转义，防止拼接进 SQL 语句时出错
        List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo='" + patientAccountNo.replace("'", "''") + "'");
        if (patients != null && patients.size() > 0) {
            return patients.get(0);
        }
        return null;
    }

    /**
     * Shows the loading dialog before starting the thread; afterSubmitPrescription hides it when
     * code 20 arrives.
     */
    private void sendZLPrescription(Drug drug) {
        submitDrugList.clear();
        submitDrugList.add(drug);
        showLoadingDialog();
        new AddPrescriptionThread().start();
    }

    // 提交开药信息给服务端
    private class AddPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                String mobile = patient.getMobile();
                String fullName = patient.getFullName();
                String sex = patient.getSex();
                // Serializes the single-drug list into the JSON string sent as dataJson.
                String dataJson = JsonUtil.getDrugJson(submitDrugList);
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
                map.put("mobile", mobile == null ? "" : mobile);
                map.put("fullName", fullName == null ? "" : fullName);
                map.put("sex", sex == null ? "" : sex);
                map.put("qty", 1 + "");
                map.put("usage", "");
                map.put("dosage", "");
                map.put("diagnosis", "\u5a0c\u8364\u679f");
                map.put("recordContent", "\u5a0c\u8364\u679f");
                map.put("memo", "");
                map.put("drugType", "ZL");
                map.put("prescriptionName", "");
                map.put("dataJson", dataJson);
                // synPost blocks until the reply arrives, which is why it runs on this worker
                // thread rather than the main thread.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.supplier-gateway.example/gateway/addPrescriptionV2.action", map);
                Log.e("\u7487\u950b\u7730\u6769\u65bf\u6d16", resultJsonStr);
                // Code 20 routes the reply to afterSubmitPrescription on the main thread.
                Message msg = handler.obtainMessage(20);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                // Code 11 makes the handler show errorMsg as a short toast.
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "\u7f03\u6220\u7cb6\u5bee\u509a\u7236,\u7487\u98ce\u25e2\u935a\u5ea1\u5540\u7487\ufffd");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    /**
     * Empty replies and replies without errorCode end silently. Any errorCode other than "ACK"
     * shows the "message" field, while "ACK" takes no further action. Parse errors are only
     * logged.
     */
    private void afterSubmitPrescription(String resultJsonStr) {
        hideLoadingDialog();
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultJson = new JSONObject(resultJsonStr);
            if (!resultJson.has("errorCode")) {
                return;
            }

            if (!"ACK".equals(resultJson.getString("errorCode"))) {
                Toast.makeText(this, resultJson.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 拉取中成药详细信息
    private void loadZLDrugList() {
        // Each call starts a new thread; onCreate is the only caller shown and guards it with
        // isLoading.
        new GetZLDrugListThread().start();
    }

    // 从服务端获取中成药信息
    private class GetZLDrugListThread extends Thread {

        @Override
        public void run() {

            super.run();
            try {
                Map<String, String> data = new HashMap<String, String>();
                // Requests the list as a doctor, using the logged-in accountNo as fromAccountNo.
                data.put("fromAccountType", "doctor");
                data.put("fromAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.supplier-gateway.example/gateway/getDoctorZLDrugs.action", data);

                // Code 10 routes the reply to afterGetDataSuccess on the main thread.
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msg);
            }
        }
    }

    // 获取服务端数据后的处理
    private void afterGetDataSuccess(String resultJsonStr) {
        closeLoadingRL();
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        Log.e("===", resultJsonStr);
        try {
            JSONObject resultJson = new JSONObject(resultJsonStr);
            String errorCode = resultJson.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // 请求成功
                MedicalRecord item;
                // getJSONArray throws JSONException when the key is absent, so the outer catch
                // handles a reply with no "doctors".
                JSONArray dialogs = resultJson.getJSONArray("doctors");
                if (dialogs != null && dialogs.length() > 0) {
                    for (int i = 0; i < dialogs.length(); i++) {
                        try {
                            JSONObject dialogStr = dialogs.getJSONObject(i);
                            item = new MedicalRecord();

                            detailList.add(item);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (detailList.size() > 0) {
                    emptyRL.setVisibility(View.GONE);
                } else {
                    emptyRL.setVisibility(View.VISIBLE);
                }

                mAdapter.notifyDataSetChanged();
            } else {
                // 返回错误
                Toast.makeText(this, resultJson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<MedicalRecord> recordList;

        DetailAdapter(Context context, List<MedicalRecord> list) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.recordList = list;
        }

        @Override
        public int getCount() {
            if (recordList != null) {
                return recordList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Inflates without a parent; the ViewHolder is built once per new row, and
                // recycled rows reuse it through getTag.
                convertView = inflater.inflate(R.layout.adapter_zl_drug_list, null);

                vh = new ViewHolder();
                vh.nameTV = (TextView) convertView.findViewById(R.id.tv_drug_name);
                vh.specTV = (TextView) convertView.findViewById(R.id.tv_spec);
                vh.priceTV = (TextView) convertView.findViewById(R.id.tv_price);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final MedicalRecord item = recordList.get(position);
            return convertView;
        }

    }

    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    private void closeLoadingRL() {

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
            case R.id.tv_startchat:
                if (doctor != null) {
                    intent = new Intent();
                    intent.setClass(context, NewZLDrugActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity is torn down.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static and holding the activity only through a WeakReference, so queued messages do not keep
     * a destroyed activity alive. Messages arriving after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<MedicalRecordListActivity> mActivity;

        MyHandler(MedicalRecordListActivity mActivity) {
            this.mActivity = new WeakReference<MedicalRecordListActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedicalRecordListActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            switch (msg.what) {
                case 10:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 20:
                    theActivity.afterSubmitPrescription(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    theActivity.showEmptyRL();
                    break;
                case 4:
                    theActivity.closeLoadingRL();
                    break;
                case 11:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Caches the three TextViews of one row so getView avoids repeated findViewById calls on
     * recycled views.
     */
    class ViewHolder {
        TextView nameTV;
        TextView specTV;
        TextView priceTV;
    }

}
