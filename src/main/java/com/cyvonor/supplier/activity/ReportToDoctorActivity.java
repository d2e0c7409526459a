/*
 * Lists the logged-in doctor's pending patient reports and removes each one once it is handled.
 * One request fetches the first page, and the reply is appended to reports, the list the adapter
 * shows. Tapping a row opens the detail screen; its RESULT_OK reply carries the row index to
 * remove. The adapter's confirm action posts an approval and queues the report in pendingDel, and
 * each reply pops the oldest entry. Whenever the list ends up empty, the code broadcasts
 * action.cancelRead with index 4 and clears the hasPatientReport preference.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ReportToDoctorBean;
import com.cyvonor.model.ReportToDoctorBean.Reports;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.adapter.ReportToDoctorAdapter;
import com.cyvonor.supplier.adapter.ReportToDoctorAdapter.ReportListener;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.util.WebRequestUtils.CallBack;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class ReportToDoctorActivity extends BaseActivity implements CallBack<String> {

    private Context context;

    /**
     * Shared with the adapter, so each change here needs notifyDataSetChanged to appear on screen.
     */
    private List<Reports> reports;

    private ReportToDoctorAdapter adapter;

    private boolean isLoading;

    private String accountNo;

    private SharedPreferences sharedata;
    private int status;

    @ViewInject(id = R.id.listview)
    private ListView reportListView;

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView ivToBack;
    
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, which still works because it comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_doctor);
        status = 0;
        context = this;
        reports = new ArrayList<Reports>();
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        init();
    }

    private void init() {
        // The adapter is created before the request goes out, so the reply has something to
        // refresh.
        initEvent();
        initData();
    }

    private void initData() {
        getReportToDoctorList();
    }

    private void initEvent() {
        adapter = new ReportToDoctorAdapter(reports, this,mHandler);
        adapter.setListener(new ReportListener() {
            
            @Override
            public void reject(int reportId, int position) {
               
                
            }
            
            @Override
            public void confirm(int reportId, int position) {
                // This path approves straight away, without the dialog the detail screen shows.
                confirmReport(reportId, true, position);
                
            }
        });
        reportListView.setAdapter(adapter);
        reportListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(ReportToDoctorActivity.this,ReportDetailActivyt.class);
                // The index travels to the detail screen and back. requestCode 1 is matched in
                // onActivityResult.
                intent.putExtra("reportLog", reports.get(position));
                intent.putExtra("position", position);
                startActivityForResult(intent,1);
            }
        });
        
      
        
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1){
                if(data != null){
                    int position = data.getIntExtra("position", -1);
                    // The index is the one sent when the detail screen opened. It still points at
                    // the same report only while the list keeps its order until the result
                    // returns.
                    if(position != -1){
                        reports.remove(position);
                        // The same empty-list steps appear in mHandler and onSuccess.
                        if (reports.size() == 0) {

                            Intent intent = new Intent();
                            intent.setAction("action.cancelRead");
                            intent.putExtra("index", 4);
                            sendBroadcast(intent);

                            sharedata.edit().putBoolean("hasPatientReport", false).commit();
                            Log.e("发送广播", "更新患者报到");

                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        
        
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Message 1 refreshes the list after a confirm reply and runs the empty-list check. Message 2
     * hides the loading overlay.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case 1:
                if (reports.size() == 0) {

                    Intent intent = new Intent();
                    intent.setAction("action.cancelRead");
                    intent.putExtra("index", 4);
                    sendBroadcast(intent);

                    sharedata.edit().putBoolean("hasPatientReport", false).commit();
                    Log.e("发送广播", "更新患者报到");

                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;

            case 2:
                rlLoading.setVisibility(View.GONE);
                break;

            default:
                break;
            }
        }
    };
    /**
     * Holds the reports whose approval request is still open, oldest first. Each reply or failure
     * pops the head, so replies are matched to requests in the order they were sent. Example:
     * confirming A then B, the first reply settles A.
     */
    private List<Reports> pendingDel = new ArrayList<Reports>();

    public void click(View v) {
        switch (v.getId()) {
        case R.id.toback:
            finish();
            break;

        default:
            break;
        }
    }

    /*
     * 获取报到接口
     */
    private void getReportToDoctorList() {

        // Offline: only the overlay is hidden and the list stays empty.
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
        	mHandler.sendEmptyMessage(2);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", accountNo);
        // Status 0 asks for reports not yet handled; only the first page of 10 is fetched.
        params.put("reportStatus", "0");
        params.put("pageNumber", "1");
        params.put("pageSize", "10");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.medsupply.example/gateway/getReportToDoctorListFromDoctor.action", params, this);

    }

    public void confirmReport(int reportId, boolean isConfirm, int position) {

        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {

            mHandler.sendEmptyMessage(2);
            return;
        }
        // Queued before posting so the reply can find it. The offline return above leaves the
        // queue untouched.
        pendingDel.add(reports.get(position));
        Map<String, String> params = new HashMap<String, String>();
        params.put("reportId", reportId + "");
        params.put("doctorAccountNo", accountNo);
        // Always 1, because this path only approves.
        params.put("reportStatus", "1");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.medsupply.example/gateway/confirmReportToDoctor.action", params, this);
    }

    @Override
    public void onLoading(long total, long loading) {

    }

    @Override
    public void onSuccess(String visitor, String response) {

        if (TextUtils.equals(visitor, "http://m.medsupply.example/gateway/getReportToDoctorListFromDoctor.action")) {

            Log.e("返回信息", response);
            Gson gson = new Gson();
            ReportToDoctorBean bean = gson.fromJson(response, ReportToDoctorBean.class);
            if (TextUtils.equals(bean.getErrorCode(), "ACK")) {

                // Appended rather than replaced. The fetch runs once from onCreate, so the list
                // starts empty.
                reports.addAll(bean.getReports());
                // The empty check looks at the reply's list, not at the total held.
                if (bean.getReports().size() == 0) {

                    Intent intent = new Intent();
                    intent.setAction("action.cancelRead");
                    intent.putExtra("index", 4);
                    sendBroadcast(intent);

                    sharedata.edit().putBoolean("hasPatientReport", false).commit();
                    Log.e("发送广播", "更新患者报到");

                }
                
                    
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
                mHandler.sendEmptyMessage(2);

            } else {
                Toast.makeText(this, bean.getErrorMsg(), Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessage(2);
            }

        } else if (TextUtils.equals(visitor, "http://m.medsupply.example/gateway/confirmReportToDoctor.action")) {
            rlLoading.setVisibility(View.GONE);
            // only a reply of ACK takes the report off the list; another shows its reason
            Result result = new Gson().fromJson(response, Result.class);
            if (!pendingDel.isEmpty()) {
                Reports confirmed = pendingDel.remove(0);
                if (result != null && "ACK".equals(result.getErrorCode())) {
                    // Removes by object, so it still works if positions shifted after the request
                    // was sent.
                    reports.remove(confirmed);
                } else {
                    Toast.makeText(this, result != null && !TextUtils.isEmpty(result.getErrorMsg()) ? result.getErrorMsg() : "操作失败", Toast.LENGTH_SHORT).show();
                }
            }
            // Sent even when nothing was removed; it refreshes the list and repeats the empty
            // check.
            mHandler.sendEmptyMessage(1);

        } 

    }

    @Override
    public void onFailure(String visitor) {
        if (TextUtils.equals(visitor, "http://m.medsupply.example/gateway/getReportToDoctorListFromDoctor.action")) {

            mHandler.sendEmptyMessage(2);

        } else if (TextUtils.equals(visitor, "http://m.medsupply.example/gateway/confirmReportToDoctor.action")) {
            if (!pendingDel.isEmpty()) {
                // A failed request drops its queue entry but keeps the report in the list.
                pendingDel.remove(0);
            }
        	mHandler.sendEmptyMessage(2);
        }
    }

}
