/*
 * Shows a swipeable list of patient groups for the logged-in account, loaded from a gateway on a
 * background thread and cached in a local FinalDb table. getGroupThread posts the raw response to
 * the handler as message 5, afterLoadDataSucdess parses it into mList on the main thread, and
 * message 1 then refreshes the adapter and, for a non-empty list, replaces the cached rows for the
 * account. Swiping an item's right action removes it from the list at once and starts a server
 * delete whose success arrives as message 7. The isUpdating flag keeps a result from the members
 * screen from starting a second load while one is running.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.PatientGroup;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.adapter.PatientGroupAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientGroupActivity extends BaseActivity {

    @ViewInject(id = R.id.divider)
    private ImageView mDivider;
    @ViewInject(id = R.id.rl_empty)
    private RelativeLayout rlEmpty;
    @ViewInject(id = R.id.listview)
    private SwipeListView mGroupListView;
    @ViewInject(click = "click", id = R.id.add_group_iv)
    private RelativeLayout mAddIV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    /**
     * Shared with the adapter by reference, so it is only changed in place (cleared, refilled,
     * removed from) and the adapter sees changes after notifyDataSetChanged.
     */
    private List<PatientGroup> mList;
    private PatientGroupAdapter mdapter;

    private FinalDb finalDb;

    private String mAccountNo;
    /**
     * True from onCreate until a load finishes or fails; onActivityResult reads it to skip a
     * reload.
     */
    private Boolean isUpdating;


    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread and may touch views and mList.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case 1:
                    mdapter.notifyDataSetChanged();
                    // The cache delete-and-save runs only in the else branch, so an empty result
                    // leaves the cached rows as they were.
                    if (mList.size() == 0) {
                        mDivider.setVisibility(View.VISIBLE);
                    } else {
                        mDivider.setVisibility(View.GONE);
                        try {
                            // Deleting then re-saving makes the cached table match the server list
                            // for this account; single quotes are doubled so the value stays
                            // inside the SQL literal, e.g. O'Neil becomes 'O''Neil'.
                            finalDb.deleteByWhere(PatientGroup.class, "doctorAccountNo='" + mAccountNo.replace("'", "''") + "'");

                            for (PatientGroup group : mList) {
                                // Parsed groups carry no account number, so it is set here so the
                                // saved rows match the where clause on the next refresh.
                                group.setDoctorAccountNo(mAccountNo);
                                finalDb.save(group);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    isUpdating = false;
                    break;
                case 5:
                    afterLoadDataSucdess(msg.getData().getString("resultJsonStr"));
                    break;
                case 7:
                    Toast.makeText(PatientGroupActivity.this, "删除分组成功", Toast.LENGTH_SHORT).show();
                    mdapter.notifyDataSetChanged();
                    break;
            }


        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_group);

        SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Falls back to an empty string when no login is stored, and that empty value is what the
        // requests then send.
        mAccountNo = sharedata.getString("loginname", "");
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        mList = new ArrayList<PatientGroup>();
        // mList was just created, so this always holds and the empty view shows until the first
        // load arrives.
        if (mList.size() == 0) {
            rlEmpty.setVisibility(View.VISIBLE);
        }
        mdapter = new PatientGroupAdapter(this, mList);

        mGroupListView.setAdapter(mdapter);
        mGroupListView.setEmptyView(rlEmpty);
        mdapter.setRightItemClickListener(new PatientGroupAdapter.onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // position indexes mList directly, which lines up with adapter rows because both
                // use the same list.
                final PatientGroup patientGroup = mList.get(position);

                if (patientGroup != null) {
                    //本地删除
                    new Thread() {
                        public void run() {
                            finalDb.deleteByWhere(PatientGroup.class, "doctorAccountNo='" + patientGroup.getGroupName().replace("'", "''") + "'");
                            super.run();
                            List<PatientGroup> list = finalDb.findAllByWhere(PatientGroup.class, "doctorAccountNo='" + patientGroup.getGroupName().replace("'", "''") + "'");
                            Log.e("list", list.size() + "===");
                        }
                    }.start();
                    //服务器删除

                    new DeleteGroupThread(patientGroup.getGroupName()).start();

                    // The adapter is refreshed only when message 7 arrives after the server
                    // confirms the delete.
                    mGroupListView.deleteItem((View) v.getParent());
                    mList.remove(position);
                }

            }
        });
        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Passes the tapped group's name; request code 1 routes the result back to
                // onActivityResult.
                PatientGroup group = mList.get(position);
                Intent intent = new Intent();
                intent.setClass(PatientGroupActivity.this, PatientGroupMembersActivity.class);
                intent.putExtra("groupName", group.getGroupName());
                startActivityForResult(intent, 1);
            }
        });

        // Set before the thread starts so an early onActivityResult does not launch a second load.
        isUpdating = true;
        new getGroupThread().start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any request code with RESULT_OK triggers a reload, which is skipped while a load is
        // still in flight.
        if (resultCode == RESULT_OK) {
            if (!isUpdating) {
                new getGroupThread().start();
            }

        }
    }


    private void afterLoadDataSucdess(String resultJsonStr) {
        isUpdating = false;
        try {
            JSONObject jsonObject;
            JSONObject jobj = null;
            Log.e("收到医生分组列表", resultJsonStr);
            Result mResult = new Gson().fromJson(resultJsonStr, Result.class);

            // Gson is used only to check that errorCode equals "ACK"; the tags array is then read
            // with org.json from the same string.
            if (mResult != null && mResult.getErrorCode() != null && "ACK".equals(mResult.getErrorCode())) {

                try {
                    jsonObject = new JSONObject(resultJsonStr);
                    JSONArray list = jsonObject.getJSONArray("tags");
                    synchronized (mList) {
                        mList.clear();
                        // Each tag needs tagName and patientNum; a missing key throws
                        // JSONException, which keeps the groups added so far, and message 1 is
                        // still sent.
                        for (int i = 0; i < list.length(); i++) {
                            jobj = list.getJSONObject(i);
                            PatientGroup group = new PatientGroup();
                            group.setGroupName(jobj.getString("tagName"));
                            group.setNumber(jobj.getString("patientNum"));
                            mList.add(group);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(1);

            }
        } catch (Exception e) {

        }

    }

    /**
     * Wired by the ViewInject click attribute on toback and add_group_iv.
     */
    public void click(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.add_group_iv:
                // No groupName extra is added, unlike the item click, so the members screen opens
                // without a group.
                intent = new Intent();
                intent.setClass(PatientGroupActivity.this, PatientGroupMembersActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.add_group_ll:
                intent = new Intent();
                intent.setClass(PatientGroupActivity.this, PatientGroupMembersActivity.class);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Posts the account number; a non-null response goes to the handler, which clears isUpdating,
     * while a null response or an exception clears it here instead.
     */
    private class getGroupThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", mAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/getDoctorPatientTagNum.action", map);
                if (resultJsonStr != null) {
                    Message message = handler.obtainMessage(5);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isUpdating = false;
            super.run();
        }
    }

    /**
     * Sends the account and tag name; only an ACK reply posts message 7, and a failure is only
     * logged while the item stays removed from the local list.
     */
    private class DeleteGroupThread extends Thread {
        private String groupName;

        public DeleteGroupThread(String groupName) {
            this.groupName = groupName;
        }

        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", mAccountNo);
                map.put("tagName", groupName);
                Log.e(mAccountNo, groupName);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/delPatientTag.action", map);
                Log.e("删除分组返回值", resultJsonStr);

                Result mResult = new Gson().fromJson(resultJsonStr, Result.class);
                if (mResult != null && mResult.getErrorCode() != null && "ACK".equals(mResult.getErrorCode())) {

                    handler.sendEmptyMessage(7);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

}
