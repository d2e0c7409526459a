/*
 * Shows one patient group, lets the user add or remove members and rename it, and pushes those
 * changes to the server before writing the members to the local FinalDb store. The members on
 * screen live in one shared list. That list is seeded from the Intent or filled by a background
 * fetch, and it is edited by swipe-delete and by the picker's result. Two pending lists,
 * addAccountList and deleteAccountList, hold the difference between the screen and the server. On
 * save, worker threads call the server in a fixed order: additions first, then removals or rename,
 * then the local save. Each thread reports back through the Handler's numbered messages, which
 * either finish the screen or show a failure toast.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PatientGroupMembersActivity extends BaseActivity {
    //view
    @ViewInject(id = R.id.listview)
    private ListView mGroupListView;
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView mSaveTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    @ViewInject(click = "click", id = R.id.delete_group_btn)
    private Button mBtnDelete;
    private LayoutInflater inflater;
    //database
    private FinalDb finalDb;
    //data
    private List<Patient> list, allPatientList;
    /**
     * Pending changes since the server's view of the group: an account removed while still in
     * addAccountList is just dropped from it, otherwise it is queued here for deletion;
     * onActivityResult applies the same rule the other way round, so one account is never in both
     * lists.
     */
    private List<String> addAccountList, deleteAccountList;
    /**
     * Accounts of the current members; rebuilt from list before opening the picker so the picker
     * can tell which patients are already in the group.
     */
    private ArrayList<String> patientAccounts;
    @ViewInject(click = "click", id = R.id.group_menber_add)
    private RelativeLayout groupMenberAdd;
    @ViewInject(id = R.id.group_menber_tv)
    private TextView mMemberCount;
    @ViewInject(id = R.id.group_name)
    private TextView mGroupNameET;
    @ViewInject(id = R.id.chat_tv_tousername)
    private TextView mTitleTV;
    /**
     * Trimmed current text of the name field; oldGroupName is the name the server knows, null
     * while the group has never been saved, and addPatientThread moves it to groupName once the
     * server accepts the additions.
     */
    private String groupName;
    private String oldGroupName;
    private String mAccountNo;
    private Context context;
    private Boolean isUpdating;
    /**
     * Guards the save and delete buttons against a second tap while a request chain is running;
     * message 7 or 8 in the handler clears it.
     */
    private Boolean isSaveCalled;
    private SharedPreferences sharedata;
    private Bitmap defaultIcon;
    private DialogSelect dialog;
    private SwipeListView mListView;
    private GroupMemberAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_patient_group_members);
        groupName = getIntent().getStringExtra("groupName");
        if (groupName != null) {
            mGroupNameET.setText(groupName);
            mTitleTV.setText("分组成员");
            oldGroupName = groupName;
        } else {
            mGroupNameET.setHint("请输入分组名称");
        }
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");
        // Opens the shared local database at schema version 4; every query below builds its where
        // clause by hand, so string values go through escapeSql first.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        // Every locally stored patient of the logged-in doctor, used to turn account numbers
        // coming back from the picker or from the pending lists into Patient objects.
        allPatientList = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + escapeSql(mAccountNo) + "'");
        list = new ArrayList<Patient>();
        addAccountList = new ArrayList<String>();
        deleteAccountList = new ArrayList<String>();
        patientAccounts = new ArrayList<String>();
        mListView = (SwipeListView) findViewById(R.id.listView);
        defaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_man);
        isUpdating = false;
        synchronized (list) {
            if (groupName != null) {
                isUpdating = true;
                // An existing group: the server's member list is fetched in the background and
                // later replaces the list contents through handler message 1.
                new getPatientThread().start();

                try {
                    list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + escapeSql(groupName) + "'");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A new group may be opened with one patient already chosen; that patient is both
                // shown and queued as a pending addition, so the first save sends it to the
                // server.
                Patient patient = (Patient) getIntent().getSerializableExtra("patient");

                if (patient != null) {
                    Log.e("从Intent得到Paitent\t", patient.getAccountNo());
                    list.add(patient);
                    patientAccounts.add(patient.getAccountNo());
                    addAccountList.add(patient.getAccountNo());
                }
            }
            Log.e("listsize", list.size() + "");
            initView();
        }
        isSaveCalled = false;
        // Recomputes save-button visibility on every edit: hidden for an empty name, shown for a
        // renamed group, and for an unchanged name shown only while an add or delete is pending;
        // the same rule is repeated after swipe-delete and after the picker returns.
        mGroupNameET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                groupName = s.toString().trim();
                if (groupName == null || groupName.equals("")) {
                    mSaveTV.setVisibility(View.GONE);
                } else {
                    if (oldGroupName != null && oldGroupName.equals(groupName)) {
                        if (addAccountList.size() == 0 && deleteAccountList.size() == 0) {
                            mSaveTV.setVisibility(View.GONE);
                        } else {
                            mSaveTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mSaveTV.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initView() {
        if (list.size() >= 0) {
            Collections.sort(list, new ContentComparator());
        }
        // The adapter keeps this exact list object, so later updates must change its contents in
        // place rather than assign a new list.
        mAdapter = new GroupMemberAdapter(list);
        mAdapter.setRightItemClickListener(new onRightItemClickListener() {

            @Override
            public void onRightItemClick(View v, final int position) {
                // Swipe-delete bookkeeping: for example, deleting an account added in this session
                // only undoes the pending add, while deleting an account the server already has
                // queues it in deleteAccountList.
                if (list.get(position) != null) {
                    mListView.deleteItem((View) v.getParent());
                    String accountNo = list.get(position).getAccountNo();
                    if (accountNo != null && !accountNo.equals("")) {
                        if (addAccountList.contains(accountNo)) {
                            addAccountList.remove(accountNo);
                        } else {
                            deleteAccountList.add(accountNo);
                        }
                        patientAccounts.remove(accountNo);
                    }
                    // Removing by position must come after the account number has been read from
                    // that position.
                    list.remove(position);
                    if (groupName == null || groupName.equals("")) {
                        mSaveTV.setVisibility(View.GONE);
                    } else {
                        if (oldGroupName != null && oldGroupName.equals(groupName)) {
                            if (addAccountList.size() == 0 && deleteAccountList.size() == 0) {
                                mSaveTV.setVisibility(View.GONE);
                            } else {
                                mSaveTV.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mSaveTV.setVisibility(View.VISIBLE);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到档案，编辑
                if (list.get(position) != null) {
                    Intent intent = new Intent();
                    Patient patient = list.get(position);
                    intent.putExtra("doctorAccountNo", mAccountNo);
                    intent.putExtra("patientAccountNo", patient.getAccountNo());
                    intent.putExtra("userId", patient.getAccountNo());
                    intent.putExtra("patient", patient);
                    intent.putExtra("guest", patient.getGuest() + "");
                    intent.setClass(context, PatientRecordActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * 点击事件
     * @param v
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.delete_group_btn:
                // The local rows are removed at once on a worker thread, while the server delete
                // runs only for a group that already exists on the server; handler message 7 then
                // closes the screen.
                if (!isSaveCalled) {
                    isSaveCalled = true;
                    new Thread() {
                        @Override
                        public void run() {
                            finalDb.deleteByWhere(Patient.class, "doctorAccountNo='" + escapeSql(oldGroupName) + "'");
                            super.run();
                        }
                    }.start();
                    //删除分组
                    if (oldGroupName != null) {

                        new deleteGroupThread().start();

                    }
                }
                break;
            case R.id.group_menber_add:
                //跳转到添加页面
                patientAccounts.clear();
                for (Patient p : list) {
                    patientAccounts.add(p.getAccountNo());
                }
                Intent intent = new Intent();
                intent.setClass(context, EditPatientGroupActivity.class);
                intent.putStringArrayListExtra("patientAccounts", patientAccounts);
                startActivityForResult(intent, 1);
                break;
            case R.id.save_tv:
                // Chooses the first request in the save chain. Pending additions, or a brand-new
                // group with nothing to delete, go through addPatientThread, whose message 6 then
                // runs the removals or the local save. Pending deletions or a rename go straight
                // to deleteGroupMemberThread. Otherwise only the local save runs. Example: an
                // existing group "A" renamed to "B" with no member changes takes the second
                // branch.
                if (!isSaveCalled) {
                    if (groupName == null || groupName.equals("")) {
                        Toast.makeText(this, "请输入分组名称", Toast.LENGTH_SHORT).show();
                        isSaveCalled = false;
                    } else {
                        isSaveCalled = true;
                        //判断是新增分组还是编辑
                        if (addAccountList.size() > 0 || ((deleteAccountList.size() == 0) && oldGroupName == null)) {
                            new addPatientThread().start();
                        } else if (deleteAccountList.size() > 0 || (oldGroupName != null && !groupName.equals(oldGroupName))) {
                            new deleteGroupMemberThread().start();

                        } else {
                            savePatient();
                        }
                    }
                }
                break;
            case R.id.toback:
                // Asks before leaving when the name differs from the saved one or anything is
                // pending. Example: old name "A", text "A", one pending delete gives isChanged
                // true and shows the dialog; a new group with only a typed name leaves without
                // asking.
                String newGroup = mGroupNameET.getText().toString();
                boolean isChanged = (newGroup == null || oldGroupName == null || newGroup.equals(oldGroupName)) ? false : true;
                isChanged = (deleteAccountList == null || deleteAccountList.size() <= 0) ? isChanged : true;
                isChanged = (addAccountList == null || addAccountList.size() <= 0) ? isChanged : true;
                if (isChanged) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCode is not checked; any OK result carrying "addedPatient" is taken as picker
        // output.
        if (resultCode == RESULT_OK) {
            ArrayList<String> addedPatient = data.getStringArrayListExtra("addedPatient");
            if (addedPatient != null && addedPatient.size() > 0) {

                // Chosen accounts are mapped to locally stored Patient objects and appended at the
                // end of the list without sorting again; an account with no local row adds nothing
                // to the screen but is still queued below.
                for (Patient p : allPatientList) {
                    if (p.getAccountNo() != null) {
                        if (addedPatient.contains(p.getAccountNo())) {
                            list.add(p);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                // An account that was removed earlier in this session and then picked again only
                // cancels its pending delete.
                for (String a : addedPatient) {
                    if (deleteAccountList.contains(a)) {
                        deleteAccountList.remove(a);
                    } else {
                        addAccountList.add(a);
                    }
                }
                if (groupName == null || groupName.equals("")) {
                    mSaveTV.setVisibility(View.GONE);
                } else {
                    if (oldGroupName != null && oldGroupName.equals(groupName)) {
                        if (addAccountList.size() == 0 && deleteAccountList.size() == 0) {
                            mSaveTV.setVisibility(View.GONE);
                        } else {
                            mSaveTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mSaveTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Orders members by their pingyin string with String.compareTo, which compares character
     * codes, and puts members without one last; for example "li", "wang" and null sort as li,
     * wang, null.
     */
    private class ContentComparator implements Comparator<Patient> {
        @Override
        public int compare(Patient obj1, Patient obj2) {
            if (obj1.getPingyin() == null && obj2.getPingyin() == null) {
                return 0;
            } else if (obj1.getPingyin() == null) {
                return 1;
            } else if (obj2.getPingyin() == null) {
                return -1;
            }
            return obj1.getPingyin().compareTo(obj2.getPingyin());
        }
    }

    /**
     * The confirm button runs the same save chain as the save button, but with a looser test: a
     * new group or any rename with no additions goes through deleteGroupMemberThread. Cancel
     * leaves without saving yet still returns RESULT_OK.
     */
    private void showExitDialog() {
        dialog = new DialogSelect(context, "是否保存所做的更改", "", null, null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        //保存退出
                        dialog.dismiss();
                        if (!isSaveCalled) {
                            if (groupName == null || groupName.equals("")) {
                                Toast.makeText(context, "请输入分组名称", Toast.LENGTH_SHORT).show();
                                isSaveCalled = false;
                            } else {
                                isSaveCalled = true;
                                //判断是新增分组还是编辑
                                if (addAccountList.size() > 0) {
                                    new addPatientThread().start();
                                } else if (deleteAccountList.size() > 0 || oldGroupName == null || !groupName.equals(oldGroupName)) {
                                    new deleteGroupMemberThread().start();
                                } else {
                                    savePatient();
                                }
                            }
                        }
                        break;
                    case R.id.rl_cancel:
                        dialog.dismiss();
                        //不保存退出
                        isSaveCalled = false;
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
            }

        });
        dialog.show();
    }

    /**
     * Fetches the group's members from the server by doctor account and tag name. It then overlays
     * this session's pending changes, adding pending accounts found in allPatientList and removing
     * pending deletions, so a slow reply does not undo edits made meanwhile. The result goes to
     * the UI thread as message 1. Nothing is posted when the reply is not ACK or the list is
     * empty.
     */
    private class getPatientThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", mAccountNo);
                params.put("tagName", groupName);
                Log.e(mAccountNo, groupName);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.healthgroup.example/gateway/getDoctorPatientsByTag.action", params);
                Log.e("收到分组患者列表", result);
                PatientList patientList = new Gson().fromJson(result, PatientList.class);
                if (patientList != null && patientList.getErrorCode() != null && "ACK".equals(patientList.getErrorCode())) {
                    Log.e("PatientList", "ACK");
                    List<Patient> list1 = patientList.getPatients();
                    if (list1 != null && list1.size() > 0) {
                        // the members are gathered here and shown by the handler, on the main thread
                        List<Patient> members = new ArrayList<Patient>(list1);
                        synchronized (list) {
                            if (addAccountList.size() > 0) {
                                for (Patient p : allPatientList) {
                                    if (p.getAccountNo() != null) {
                                        if (addAccountList.contains(p.getAccountNo())) {
                                            members.add(p);
                                        }
                                    }
                                }
                            }
                            if (deleteAccountList.size() > 0) {
                                for (Patient p : allPatientList) {
                                    if (p.getAccountNo() != null) {
                                        if (deleteAccountList.contains(p.getAccountNo())) {
                                            members.remove(p);
                                        }
                                    }
                                }
                            }
                            handler.obtainMessage(1, members).sendToTarget();
                        }
                        // Filled on this worker thread after the handoff; the picker path clears
                        // and rebuilds this list anyway.
                        for (Patient p : members) {
                            patientAccounts.add(p.getAccountNo());
                        }
                        Log.e("PatientList", members.size() + "");
                    }
                }
                isUpdating = false;
            } catch (Exception e) {
                e.printStackTrace();
                isUpdating = false;
            }

            super.run();
        }

    }

    //添加之后改变groupName
    private class addPatientThread extends Thread {
        @Override
        public void run() {
            try {
                // Collects every parameter name followed by its value, in the same order as
                // params; the sign is computed from this string, so adding or reordering a
                // parameter means changing both in step.
                StringBuffer sb = new StringBuffer();
                HttpPost httpPost = new HttpPost("http://m.healthgroup.example/gateway/addDoctorPatientTag.action");
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
                sb.append("doctorAccountNo").append(mAccountNo);
                if (oldGroupName != null) {
                    params.add(new BasicNameValuePair("oldTagName", oldGroupName));
                    sb.append("oldTagName").append(oldGroupName);
                    Log.e("addPatientThread", "oldTagName/" + oldGroupName);
                }

                params.add(new BasicNameValuePair("partner", "APP"));
                sb.append("partner").append("APP");
                // A snapshot of the pending additions, so accounts added while the request is in
                // flight stay pending: removeAll below drops only the accounts that were sent.
                List<String> copyAdd = new ArrayList<String>(addAccountList);
                sb.append("patientAccountNos");
                for (String a : copyAdd) {
                    params.add(new BasicNameValuePair("patientAccountNos", a));
                    sb.append(a);
                    Log.e("patientAccountNos", a);
                }

                params.add(new BasicNameValuePair("tagName", groupName));
                sb.append("tagName").append(groupName).append("SIGN_SECRET_PLACEHOLDER");
                // MD5 of the collected string plus a fixed suffix, as upper-case hex. Example:
                // doctor "d1", no old name, one account "p1", tag "g" hashes
                // "doctorAccountNod1partnerAPPpatientAccountNosp1tagNameg" plus the suffix.
                String sign = new String(Hex.encodeHex(DigestUtils.md5(sb.toString().getBytes()))).toUpperCase();
                params.add(new BasicNameValuePair("sign", sign));
                HttpClient httpClient = new DefaultHttpClient();
                httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream is = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                // Only the first line of the response body is read and parsed as the JSON result.
                String result = reader.readLine();
                Log.e("收到新增患者分组返回值", result);
                Result re = new Gson().fromJson(result, Result.class);
                boolean saved = re != null && re.getErrorCode() != null && "ACK".equals(re.getErrorCode());
                if (saved) {
                    patientAccounts.addAll(copyAdd);
                    addAccountList.removeAll(copyAdd);
                    oldGroupName = groupName;
                }
                isUpdating = false;
                // the save goes on only once the server has taken the new members; else message 8 says so
                if (isSaveCalled) {
                    handler.obtainMessage(saved ? 6 : 8, re != null ? re.getErrorMsg() : null).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
                isUpdating = false;
                if (isSaveCalled) {
                    handler.sendEmptyMessage(8);
                }
            }
            super.run();
        }

    }

    /**
     * Deletes the whole tag on the server; message 7 finishes the screen only on ACK, and any
     * other reply or an exception just logs.
     */
    private class deleteGroupThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", mAccountNo);
                params.put("tagName", oldGroupName);
                Log.e(mAccountNo, oldGroupName);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.healthgroup.example/gateway/delPatientTag.action", params);
                Log.e("删除分组返回值", result);
                Result re = new Gson().fromJson(result, Result.class);
                if (re != null && re.getErrorCode() != null && "ACK".equals(re.getErrorCode())) {
                    handler.sendEmptyMessage(7);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Sends the pending removals with the old and new tag names, signed the same way as
     * addPatientThread. It also carries renames, because the tag name goes along even when no
     * accounts are listed.
     */
    private class deleteGroupMemberThread extends Thread {

        @Override
        public void run() {
            try {
                StringBuffer sb = new StringBuffer();
                HttpPost httpPost = new HttpPost("http://m.healthgroup.example/gateway/batchDeleteDoctorPatientTag.action");
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
                sb.append("doctorAccountNo").append(mAccountNo);
                if (oldGroupName != null) {
                    params.add(new BasicNameValuePair("oldTagName", oldGroupName));
                    sb.append("oldTagName").append(oldGroupName);
                    Log.e("deletePatientThread", "oldTagName/" + oldGroupName);
                }

                params.add(new BasicNameValuePair("partner", "APP"));
                sb.append("partner").append("APP");
                // A snapshot, so the sent accounts and the signed string cannot differ if
                // deleteAccountList changes during the request.
                List<String> copyDelete = new ArrayList<String>(deleteAccountList);
                sb.append("patientAccountNos");
                for (String a : copyDelete) {
                    params.add(new BasicNameValuePair("patientAccountNos", a));
                    sb.append(a);
                    Log.e("patientAccountNos", a);
                }

                params.add(new BasicNameValuePair("tagName", groupName));
                sb.append("tagName").append(groupName).append("SIGN_SECRET_PLACEHOLDER");
                String sign = new String(Hex.encodeHex(DigestUtils.md5(sb.toString().getBytes()))).toUpperCase();
                params.add(new BasicNameValuePair("sign", sign));
                HttpClient httpClient = new DefaultHttpClient();
                httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream is = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String result = reader.readLine();
                Log.e("删除分组返回值", result);
                // the members are saved here only once the server has taken the change; else message 8 says so
                Result re = new Gson().fromJson(result, Result.class);
                if (re != null && "ACK".equals(re.getErrorCode())) {
                    savePatient();
                } else {
                    handler.obtainMessage(8, re != null ? re.getErrorMsg() : null).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(8);
            }
            super.run();
        }

    }

    // quotes a value for use inside a '...' literal of a FinalDb where clause
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside its '...' literal, e.g. O'Neil
        // becomes O''Neil; null comes back as null, which the callers' string concatenation turns
        // into the text null.
        return value == null ? null : value.replace("'", "''");
    }

    // true if file resolves to a location below dir
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The separator is appended so that a sibling such as icon2 is not taken as inside
            // icon; both paths are canonical, so "../" segments in a file name are resolved before
            // the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //保存patient
    private void savePatient() {
        new Thread() {
            @Override
            public void run() {
                for (Patient p : list) {
                    p.setDoctorAccountNo(groupName);
                    finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSql(p.getAccountNo()) + "'");
                    p.setDoctorAccountNo(mAccountNo);
                    finalDb.save(p);
                }
                handler.sendEmptyMessage(7);
                super.run();
            }
        }.start();
    }

    /**
     * Created on the UI thread, so every worker result is applied there: 1 shows fetched members,
     * 3 redraws after an icon download, 6 continues the save after the additions, 7 closes the
     * screen, and 8 reports a failed save.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Cleared and refilled rather than reassigned, because the adapter holds this
                    // list object.
                    list.clear();
                    list.addAll((List<Patient>) msg.obj);
                    if (list.size() >= 0) {
                        Collections.sort(list, new ContentComparator());
                    }
                    mMemberCount.setText("分组成员(" + list.size() + ")");
                    mAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 3:
                    mAdapter.notifyDataSetChanged();
                    break;
                // Additions are saved on the server, so the chain goes on: pending removals are
                // sent next, and when there are none the members are written locally.
                case 6:
                    isSaveCalled = false;
                    if (groupName == null || groupName.equals("")) {
                        Toast.makeText(PatientGroupMembersActivity.this, "分组名不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        if (deleteAccountList.size() > 0) {
                            new deleteGroupMemberThread().start();
                        } else {
                            savePatient();
                        }
                    }
                    break;
                case 7:
                    isSaveCalled = false;
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 8: // the server did not take the change: nothing is saved and the screen stays
                    isSaveCalled = false;
                    Toast.makeText(PatientGroupMembersActivity.this, msg.obj != null ? (String) msg.obj : "保存失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Downloads one member's icon off the UI thread. It keeps the icon in ImageCache under the
     * account, redraws the list, and then writes the image as PNG to filePath for later runs. A
     * failure is recorded against the URL in ImageCache.
     */
    private class DownloadPicThread extends Thread {
        private String url;
        private String filePath;
        private String account;

        public DownloadPicThread(String account, String url, String filePath) {
            this.account = account;
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        public void run() {
            //保存到ImageCache中
            Bitmap bitmap = null;
            try {
                InputStream is = new URL(url).openStream();
                Bitmap temp = BitmapFactory.decodeStream(is);
                // keep the decoded image even if closing or scaling fails
                bitmap = temp;
                is.close();
                // Images up to 250 pixels on both sides are kept as they are; for example 300x200
                // is squeezed to 144x144 without keeping its aspect, and the original is recycled.
                if (temp.getWidth() <= 250 && temp.getHeight() <= 250) {
                    bitmap = temp;
                } else {
                    bitmap = Bitmap.createScaledBitmap(temp, 144, 144, true);
                    temp.recycle();
                }
                ImageCache.getInstance().save(account, bitmap);
            } catch (Exception e) {
                ImageCache.getInstance().recordDownloadFailure(url);
                e.printStackTrace();
            }
            if (bitmap != null) {
                handler.sendEmptyMessage(3);
            }
            // The redraw is already queued, so the file write that follows runs at lowest
            // priority.
            setPriority(Thread.MIN_PRIORITY);
            Thread.yield();
            if (bitmap != null) {
                //保存到缓存中
                File cacheFile = new File(filePath);
                try {
                    cacheFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(cacheFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.run();
        }
    }

    /**
     * Callback for the button on the swiped-open right side of a row; position is the row's index
     * in the adapter's list.
     */
    public interface onRightItemClickListener {
        public void onRightItemClick(View v, int position);
    }

    /**
     * Binds the shared member list to the swipe list's rows and hands right-side taps to the
     * listener set by initView.
     */
    public class GroupMemberAdapter extends BaseAdapter {

        private List<Patient> mData;
        private onRightItemClickListener mListener;

        public GroupMemberAdapter(List<Patient> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Patient getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_group_member, null);
                holder.tvIndex = (TextView) convertView.findViewById(R.id.tv_index);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_member_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_member_name);
                holder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
                holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The left part fills the row and the right part is fixed at 130 pixels, the width
            // that a swipe reveals.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(lp);
            lp = new LinearLayout.LayoutParams(130,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(lp);

            final Patient patient = mData.get(position);
            // The listener captures the position this row was bound for, so each rebind after a
            // change installs a new one.
            holder.item_right.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         if (mListener != null) {
                                                             mListener.onRightItemClick(v, position);
                                                         }
                                                     }
                                                 }
            );

            if (patient != null) {
                //设置头像
                if (patient.getPic() != null && !patient.getPic().equals("")) {
                    String path = Environment.getExternalStorageDirectory()
                            + "/.anansupplier/account/icon/";
                    File cacheDir = new File(path);
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    int dotIndex = patient.getPic().lastIndexOf(".");
                    String type = dotIndex >= 0 ? patient.getPic().substring(dotIndex) : "";

                    String fileName = path + File.separator
                            + patient.getAccountNo() + type;
                    String s = patient.getPic();
                    String url = "";
                    // A picture value without "/" is a bare file name under the server's account
                    // media folder, and one with "/" is a path on the image host.
                    if (s.indexOf("/") < 0) {
                        url = "http://image.healthgroup.example/media/account/"
                                + s;
                    } else {
                        url = "http://image.healthgroup.example" + s;
                    }
                    File file = new File(fileName);
                    boolean inCacheDir = isInsideDir(cacheDir, file);
                    // Lookup order: the in-memory cache first, then a file path that resolves
                    // outside the cache folder is refused and given the default icon, then a file
                    // on disk is loaded into the cache. Otherwise the default icon is shown and a
                    // download starts.
                    if (ImageCache.getInstance().getBitmap(patient.getAccountNo()) != null) {
                        holder.ivIcon.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
                    } else if (!inCacheDir) {
                        holder.ivIcon.setImageBitmap(defaultIcon);
                    } else if (file.exists()) {
                        ImageCache.getInstance().save(patient.getAccountNo(), BitmapUtil.getBitmap(fileName));
                        holder.ivIcon.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
                    } else {
                        holder.ivIcon.setImageBitmap(defaultIcon);
                        // At most one download runs per URL; the URL is marked before the thread
                        // starts so that other rows for the same URL do not start a second one.
                        if (!ImageCache.getInstance().isDownloading(url)) {
                            ImageCache.getInstance().addDownloadingUrl(url);
                            new DownloadPicThread(patient.getAccountNo(), url, fileName).start();
                        }
                    }
                } else {
                    holder.ivIcon.setImageBitmap(defaultIcon);
                }
                holder.tvName.setText(patient.getFullName());

            }
            return convertView;
        }

        public void setRightItemClickListener(onRightItemClickListener listener) {
            this.mListener = listener;
        }

        private class ViewHolder {
            TextView tvIndex;
            ImageView ivIcon;
            TextView tvName;
            RelativeLayout item_left;
            RelativeLayout item_right;
        }
    }
}
