/*
 * Lets the doctor pick patient groups as message recipients. onCreate marks already chosen group
 * names in flagMap from the incoming userJson, binds the adapter to an empty list and starts
 * getGroupThread. The reply comes back as message 5; afterLoadDataSuccess fills list and sends
 * message 1, which refreshes the view. Taps toggle names in the adapter's map, and save turns the
 * checked groups into a {"userType":"group","groups":[…]} result.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.PatientGroup;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.adapter.GroupSelectAdapter;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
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

public class PatientEducationSelectGroupActivity extends BaseActivity {

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;

    @ViewInject(id = R.id.lv_reward)
    private ListView mListView;

    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView mAddIV;

    private SharedPreferences sharedata;
    /**
     * Backing list of the adapter; it is cleared and refilled in place, so the adapter keeps
     * pointing at the same object.
     */
    private List<PatientGroup> list;
    private GroupSelectAdapter mAdapter;
    private Context context;
    private ArrayList<PatientGroup> addedList;
    private String mAccountNo;
    private MyHandler handler;

    /**
     * Group name mapped to 2 for a checked group; the same map is handed to the adapter. Groups
     * are matched by name, not id, so two groups with the same name are checked together.
     */
    private HashMap<String, Integer> flagMap;

    private String userType;
    private String userJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_education_select_group);
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");
        addedList = new ArrayList<PatientGroup>();
        flagMap = new HashMap<String, Integer>();
        Intent intent = getIntent();
        userType = intent.getStringExtra("userType");
        userJson = intent.getStringExtra("userJson");
        // Marks each group name in the incoming userJson, e.g. {"groups":[{"groupName":"A"}]}
        // gives {A=2}. A missing "groups" key or broken JSON leaves nothing checked.
        if (!UtilString.isBlank(userJson)) {
            try {
                JSONObject jsonObject = new JSONObject(userJson);
                if (jsonObject.has("groups")) {
                    JSONArray array = jsonObject.getJSONArray("groups");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            flagMap.put(array.getJSONObject(i).getString("groupName"), 2);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must exist before initView, because the adapter is built on this list.
        list = new ArrayList<PatientGroup>();
        initView();
        showLoadingDialog();
        new getGroupThread().start();
    }

    private void initView() {
        mAdapter = new GroupSelectAdapter(context, list, flagMap);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView iv = (ImageView) view.findViewById(R.id.check_icon_iv);
                PatientGroup group = (PatientGroup) parent.getItemAtPosition(position);
                String groupName = group.getGroupName();
                // Toggles the tapped group: an absent name is added with 2 and shows the tick; a
                // name holding 2 is removed and shows the empty icon. The icon is changed directly
                // on the tapped row's view.
                if (!mAdapter.getMap().containsKey(groupName)) {

                    mAdapter.getMap().put(groupName, 2);
                    iv.setImageResource(R.drawable.icon_gou3x);
                } else {
                    int value = mAdapter.getMap().get(groupName);
                    if (value == 2) {
                        mAdapter.getMap().remove(groupName);
                        iv.setImageResource(R.drawable.unselected);
                    }
                }
            }
        });
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.save_tv:
                // Rebuilds the selection in server order from the loaded list, keeping groups
                // whose names are in flagMap; preselected names that the server no longer returns
                // are left out. With nothing checked the screen stays open, and only userJson goes
                // into the result.
                addedList.clear();
                for (PatientGroup group : list) {
                    if (flagMap.containsKey(group.getGroupName())) {
                        addedList.add(group);
                    }

                }
                if (addedList.size() > 0) {
                    Intent intent = new Intent();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userType", "group");
                        JSONArray jsonArray = new JSONArray();
                        for (PatientGroup group : addedList) {
                            JSONObject obj = new JSONObject();
                            obj.put("groupId", group.getGroupId());
                            obj.put("groupName", group.getGroupName());
                            jsonArray.put(obj);
                        }
                        jsonObject.put("groups", jsonArray);
                        intent.putExtra("userJson", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the group request off the main thread; the raw reply goes back as message 5 for parsing
     * on the main thread.
     */
    private class getGroupThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", mAccountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic-portal.example/gateway/getDoctorPatientTagNum.action", params);

                // On failure message 1 is sent instead, so the loading dialog still closes.
                Message message = handler.obtainMessage(5);
                message.getData().putString("resultJsonStr", result);
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1);
                super.run();
            }
        }
    }

    /**
     * 更新listview
     */
    private void refreshListView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Gson reads the reply only for errorCode; org.json then maps each entry of "tags" (tagId,
     * tagName, patientNum) to a PatientGroup. Message 1, which refreshes the list, is sent only on
     * "ACK". Otherwise the list stays empty, with the dialog already closed by message 5. If one
     * tag lacks a key, the groups added before it remain and the refresh still happens.
     */
    private void afterLoadDataSuccess(String jsonStr) {
        try {
            Log.e("收到医生分组列表", jsonStr);
            Gson gson = new Gson();
            Result result = gson.fromJson(jsonStr, Result.class);
            if (result != null && result.getErrorCode() != null) {
                if ("ACK".equals(result.getErrorCode())) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        JSONArray array = jsonObject.getJSONArray("tags");
                        synchronized (list) {

                            list.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                PatientGroup group = new PatientGroup();
                                group.setGroupId(object.getString("tagId"));
                                group.setGroupName(object.getString("tagName"));
                                group.setNumber(object.getString("patientNum"));
                                list.add(group);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the loading dialog on every message, so a successful load closes it twice: first on
     * 5, then on 1.
     */
    static class MyHandler extends Handler {

        WeakReference<PatientEducationSelectGroupActivity> mActivity;

        MyHandler(PatientEducationSelectGroupActivity activity) {
            mActivity = new WeakReference<PatientEducationSelectGroupActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientEducationSelectGroupActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            activity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    activity.refreshListView();
                    break;
                case 5:
                    Bundle bundle = msg.getData();
                    String jsonStr = bundle.getString("resultJsonStr");
                    activity.afterLoadDataSuccess(jsonStr);
                    break;

                default:
                    break;
            }
        }
    }

}
