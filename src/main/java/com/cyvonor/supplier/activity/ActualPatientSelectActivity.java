/*
 * Lets the signed-in account pick one actual patient from a two-column grid before continuing to
 * the edit screen. onCreate reads the login name and the caller's extras, adjusts the header for
 * fromPage, and starts the same gateway load as the list screen. MyHandler hands the reply to
 * afterLoadDoctorSuccess, which rebuilds apList, appends the 添加 entry and resizes the grid.
 * Tapping a patient marks it as the single checked entry and stores it in actualPatient and
 * actualPatientId. The tv_next button then forwards that choice, with the caller's extras, to the
 * edit screen. Results from the add and edit screens come back through onActivityResult.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.adapter.ActualPatientAdapter;
import com.cyvonor.util.NetworkUtil;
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
import org.json.JSONObject;

public class ActualPatientSelectActivity extends BaseActivity {

    private Context context;
    private MyHandler handler;
    private SharedPreferences sharedata;
    private String accountNo;
    private String doctorAccountNo;
    private String doctorId;
    private String actualPatientId;
    private Doctor doctor;
    private ActualPatient actualPatient;
    /**
     * Caller's screen name. It decides the register guide's visibility and the header text, and is
     * forwarded to the edit screen.
     */
    private String fromPage;
    private String detailId;
    private String dataJson;
    private String diagnosis;
    private String backToPage;

    private List<ActualPatient> apList;
    private ActualPatientAdapter apAdapter;


    @ViewInject(id = R.id.gv_disease)
    private GridView mGridView;
    @ViewInject(id = R.id.ll_register_guide)
    private LinearLayout registerGuideLL;
    @ViewInject(id = R.id.tv_order_type)
    private TextView orderTypeTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;
    @ViewInject(click = "click", id = R.id.tv_next)
    private TextView nextTV;
    private DialogMsgOpt forceDialog;
    private DialogSelect logoutDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_actual_patient_select);
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        doctorId = getIntent().getStringExtra("doctorId");
        doctor = (Doctor) getIntent().getSerializableExtra("doctor");
        fromPage = getIntent().getStringExtra("fromPage");
        backToPage = getIntent().getStringExtra("backToPage");
        actualPatientId = getIntent().getStringExtra("actualPatientId");
        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        dataJson = getIntent().getStringExtra("dataJson");
        diagnosis = getIntent().getStringExtra("diagnosis");
        detailId = getIntent().getStringExtra("detailId");
        // Defaulting to empty keeps the equals checks below from throwing when the extra is
        // absent.
        if (fromPage == null) {
            fromPage = "";
        }
        // Only the inquirySheet caller hides the register guide; every other value, empty
        // included, shows it.
        if (fromPage.equals("inquirySheet")) {
            registerGuideLL.setVisibility(View.GONE);
        } else {
            registerGuideLL.setVisibility(View.VISIBLE);
        }
        // A fromPage value matching none of these three leaves orderTypeTV's text unchanged.
        if (fromPage.equals("medicalInquiry")) {
            orderTypeTV.setText("开药申请");
        } else if (fromPage.equals("voiceComm")) {
            orderTypeTV.setText("电话问诊申请");
        } else if (fromPage.equals("vedioWorktime")) {
            orderTypeTV.setText("视频门诊申请");
        }
        apList = new ArrayList<ActualPatient>();
        apAdapter = new ActualPatientAdapter(this, apList);
        mGridView.setAdapter(apAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActualPatient actualPatient = apList.get(position);
                // The add entry is recognised only by its full name, so this text must match the
                // one set in afterLoadDoctorSuccess.
                if (actualPatient.getFullName().equals("添加")) {
                    Intent aEIntent = new Intent(context, ActualPatientAddActivity.class);
                    aEIntent.putExtra("actualPatient", actualPatient);
                    startActivityForResult(aEIntent, 1);
                } else {
                    // Exactly one entry ends up checked: the tapped one gets 1 and every other
                    // gets 0, then the adapter is told to redraw.
                    for (int i = 0; i < apList.size(); i++) {
                        ActualPatient apItem = apList.get(i);
                        if (i == position) {
                            apItem.setChecked(1);
                            ActualPatientSelectActivity.this.actualPatient = apItem;
                            // String concatenation turns the id into text whatever its type, which
                            // is how the edit screen receives it.
                            ActualPatientSelectActivity.this.actualPatientId = apItem.getActualPatientId() + "";
                        } else {
                            apItem.setChecked(0);
                        }
                    }
                    apAdapter.notifyDataSetChanged();
                }
            }
        });
        loadActualPatients();
    }

    private void loadActualPatients() {
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }
        new LoadActualPatientsThread().start();
    }

    /**
     * Parses the reply the same way as the list screen, but names the appended entry 添加 so the
     * click listener can tell it apart. The grid height is recomputed afterwards because the item
     * count may have changed.
     */
    private void afterLoadDoctorSuccess(String loadActualPatientsResultJsonStr) {
        try {
            hideLoadingDialog();
            apList.clear();
            JSONObject resultJSONObj = new JSONObject(loadActualPatientsResultJsonStr);
            JSONArray patients = resultJSONObj.getJSONArray("patients");
            for (int i = 0; i < patients.length(); i++) {
                ActualPatient ap = new Gson().fromJson(patients.getJSONObject(i).toString(), ActualPatient.class);
                apList.add(ap);
            }
            ActualPatient ap = new ActualPatient();
            ap.setFullName("添加");
            apList.add(ap);
            apAdapter.notifyDataSetChanged();
            // Runs inside the try, so a failure while sizing the grid is caught and printed just
            // like a parse error.
            resetGridViewLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.toback://返回
                finish();
                break;
            case R.id.tv_next:
                // actualPatient stays null until a grid entry is tapped, so continuing without a
                // choice only shows a dialog with a confirm button that dismisses it.
                if (actualPatient == null) {
                    forceDialog = new DialogMsgOpt(context, "请选择就诊人", "确定", new View.OnClickListener() {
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

                } else {
                    Intent registerBaseInfoActi = new Intent(context, ActualPatientEditActivity.class);
                    registerBaseInfoActi.putExtra("actualPatient", actualPatient);
                    registerBaseInfoActi.putExtra("actualPatientId", actualPatientId);
                    registerBaseInfoActi.putExtra("doctorAccountNo", doctorAccountNo);
                    registerBaseInfoActi.putExtra("fromPage", fromPage);
                    registerBaseInfoActi.putExtra("detailId", detailId);
                    // Null extras are sent as empty strings, so the edit screen gets a non-null
                    // value for these three keys.
                    registerBaseInfoActi.putExtra("dataJson", dataJson==null?"":dataJson);
                    registerBaseInfoActi.putExtra("diagnosis", diagnosis==null?"":diagnosis);
                    registerBaseInfoActi.putExtra("backToPage", backToPage==null?"":backToPage);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // With request 101, onActivityResult closes this screen once the edit screen
                    // returns RESULT_OK.
                    startActivityForResult(registerBaseInfoActi, 101);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 根据上面发送过去的请求吗来区别
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                setResult(RESULT_OK);
                finish();
            }
            if (requestCode == 1) {
                loadActualPatients();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Posts the same request as the list screen, with fromAccountType "patient" and the login
     * name. It reports the reply as message 1, or any exception as message 4 with an error text.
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
     * Holds the activity weakly, so queued messages do not keep it alive; a message arriving after
     * it has been collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ActualPatientSelectActivity> mActivity;

        MyHandler(ActualPatientSelectActivity activity) {
            mActivity = new WeakReference<ActualPatientSelectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActualPatientSelectActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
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

    /**
     * Sets the grid's height to fit every row. The row height defaults to 85 px; on KitKat and
     * later, the first item view is built and measured unconstrained (spec 0 means UNSPECIFIED)
     * and its height is used instead. The row count is the item count divided by 2, rounded up,
     * and 20 px is added. For example, 5 items at 85 px give 3 rows, so 3*85+20 = 275.
     */
    private void resetGridViewLayout() {
        int columnNum = 2;//列数
        int itemHeight = 85;//每项的高度
        if (apAdapter.getCount() > 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//大于安卓4.4，动态获取条目的高度
            View item = apAdapter.getView(0, null, mGridView);
            if (item != null) {
                item.measure(0, 0);
                itemHeight = item.getMeasuredHeight();
            }
        }
        int dataSize = apAdapter.getCount();
        itemHeight = (dataSize / columnNum + (dataSize % columnNum > 0 ? 1 : 0)) * itemHeight + 20;
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        // This is the same object as params, so the height and margins both take effect in the
        // single setLayoutParams call; the cast requires the parent to supply margin layout
        // params.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
        params.height = itemHeight;
        marginParams.setMargins(10, 0, 10, 15);
        mGridView.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        // forceDialog exists only if tv_next was pressed with nothing selected, hence the null
        // check; it is dismissed before the window goes away with the activity.
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }
}
