/*
 * Collects a mailing address and an optional note for a material request, then posts them with the
 * request's lookupId from the launching Intent to a gateway on a background thread. The saved
 * per-account address, province and city are restored from the "data" preferences at start, and
 * the doctor's name and mobile are shown from a cached JSON record. Picking a city first loads the
 * province and city tree asynchronously, then opens LocationPickActivity with parallel name lists,
 * and the indices it returns select from parallel id and name lists. Background results reach the
 * UI thread as MyHandler messages: 2 for a post response, 3 for an error text and 5 for a loaded
 * city tree.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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
 * 邮寄病例申领物料页面
 */

public class MedicalRecordAddActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * Request code given to startActivityForResult so that onActivityResult can recognize the
     * location picker's answer.
     */
    private static final int FLAG_PICK_LOCATION = 8;
    @ViewInject(id = R.id.toback,click = "click")
    private TitleImageView toBack;
    /**
     * Created in onCreate before any request can start; both the worker thread and the network
     * callbacks post through it.
     */
    private MyHandler handler;
    @ViewInject(id = R.id.et_content)
    private EditText memoET;
    @ViewInject(id = R.id.et_address)
    private EditText addressET;
    private String memo;
    private String address;
    private String city;
    private String province;
    /**
     * Login name appended to every per-account preference key, so login "d1" reads and writes keys
     * such as "cityIdd1" and "addressd1".
     */
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private DialogSelect existDialog;
    private Context context;
    private DialogMsgOpt forceDialog;
    /**
     * Filled in onCreate with default -1, and -1 blocks submission in startSendMsg.
     */
    private Long lookupId;
    @ViewInject(id = R.id.tv_doctor)
    private TextView doctorInfoTV;
    @ViewInject(id = R.id.tv_startchat,click = "click")
    private TextView sendTV;
    @ViewInject(id = R.id.tv_city)
    private TextView cityTV;
    @ViewInject(click = "click",id = R.id.rl_city)
    private RelativeLayout selectCityRL;
    private String cityId;
    private String provinceId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_doctor_material_add);
        context = this;
        handler = new MyHandler(this);
        provinceList = new ArrayList<>();
        cityLists = new ArrayList<>();
        provinceIdList = new ArrayList<>();
        cityIdLists = new ArrayList<>();
        sharedata = getSharedPreferences("data",MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        provinceId = sharedata.getString("provinceId" +doctorAccountNo, "");
        cityId = sharedata.getString("cityId" +doctorAccountNo, "");
        address = sharedata.getString("address" +doctorAccountNo, "");
        province = sharedata.getString("provinceName" +doctorAccountNo, "");
        city = sharedata.getString("cityName" +doctorAccountNo, "");
        // Only the city is checked, and the province is shown beside it as "province , city", the
        // same format onActivityResult uses.
        if (!UtilString.isBlank(city)){
            cityTV.setText(province +" , " +city);
        }
        if (!UtilString.isBlank(address)){
            addressET.setText(address);
        }

        lookupId = getIntent().getLongExtra("lookupId",-1);
        // Cached doctor JSON under a per-account key; malformed JSON is caught and the label is
        // left unset.
        String resultJsonStr = sharedata.getString("doctor" +doctorAccountNo, "");
        if(!resultJsonStr.equals("")){
            Gson gson = new Gson();
            try{
                Doctor doctor = gson.fromJson(resultJsonStr, Doctor.class);
                if(doctor != null){
                    String doctorInfo = doctor.getName() +" " +doctor.getMobile();
                    doctorInfoTV.setText(doctorInfo);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                sendMsg();
                break;
            case R.id.rl_city:
                // The province lists are filled only by a successful city-tree load, so an empty
                // list means the tree must be fetched first; the picker then opens when message 5
                // arrives.
                if (provinceList==null||provinceList.size()<=0){
                    showLoadingDialog();
                    getCityList();
                }else{
                    showLocation();
                }

                break;
        }
    }

    /**
     * Only the confirm button goes on to validation and sending; cancel just closes the dialog.
     */
    private void sendMsg() {
        existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        startSendMsg();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Checks run in the order material, city, address, and the first failure shows a toast and
     * returns before anything is saved or sent; memo may be empty.
     */
    private void startSendMsg() {
        if (lookupId==null||lookupId==-1){
            Toast.makeText(context,"请选择申领物料",Toast.LENGTH_SHORT).show();
            return;
        }
        memo = memoET.getText().toString();
        if (UtilString.isBlank(city)){
            Toast.makeText(context,"请选择邮寄城市",Toast.LENGTH_SHORT).show();
            return;
        }
        address = addressET.getText().toString();
        if (UtilString.isBlank(address)){
            Toast.makeText(context,"请输入邮寄地址",Toast.LENGTH_SHORT).show();
            return;
        }

        // Saves the typed address before the next statement rewrites the address field, so the
        // next visit restores it without the province and city prefix; commit writes
        // synchronously.
        sharedata.edit().putString("provinceId"+doctorAccountNo,provinceId)
                .putString("cityId"+doctorAccountNo, cityId)
                .putString("provinceName"+doctorAccountNo, province)
                .putString("cityName"+doctorAccountNo, city)
                .putString("address"+doctorAccountNo, addressET.getText().toString()).commit();
        // Example: province "P", city "C" and typed "Road 1" give "P CRoad 1", which is the value
        // the worker thread sends.
        address = province +" " +city +address;
        showLoadingDialog("发送中");
        // synPost blocks, so it runs off the main thread, reading the memo, address and lookupId
        // fields set just above.
        new sendMsgThread().start();
    }

    private class sendMsgThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("memo", memo != null ? memo : "");
                paramsMap.put("address", address);
                // The lookupId is sent as decimal text, so 42 becomes "42".
                paramsMap.put("lookupId", "" +String.valueOf(lookupId) );
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/saveDoctorMaterial.action", paramsMap);
                Log.e("请求返回", resultJsonStr);
                // Message 2 carries the raw response to afterGetDataSuccess on the UI thread.
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, network or otherwise, is reported as message 3 with a generic
                // network error text.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }


    /**
     * Runs on the UI thread after MyHandler has already hidden the loading dialog, so an empty
     * response simply returns with no further feedback.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        Log.e("===",resultJsonStr);
        try {
            JSONObject jsonData = new JSONObject(
                    resultJsonStr);

            String errorCode = jsonData.getString("errorCode");
            // Success is only errorCode "ACK". Confirming the success dialog closes the page,
            // while any other code toasts the server's errorMsg.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                forceDialog = new DialogMsgOpt(context, "物料申领成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                finish();

                                break;
                        }
                    }
                });
                forceDialog.show();
            } else {
                Toast.makeText(this,jsonData.getString("errorMsg"),Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; a
     * message that arrives after it is collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MedicalRecordAddActivity> mActivity;

        MyHandler(MedicalRecordAddActivity activity) {
            mActivity = new WeakReference<MedicalRecordAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MedicalRecordAddActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Every message hides the loading dialog first, so even a code with no case below,
            // such as 10 from a city parse error, clears it.
            activity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity,"更新成功",Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    activity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 301:
                    activity.requestCameraPermission();
                    break;
                case 5:
                    activity.hideLoadingDialog();
                    activity.showLocation();
                    break;

            }
        }

    }

    /**
     * Dismissing dialogs before destruction avoids leaking their windows if the page closes while
     * one is shown.
     */
    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Set true while the province request is outstanding and cleared in onSuccess or onFailure.
     */
    public boolean isloadingCity = false;
    /**
     * Parallel lists: index i of provinceList, provinceIdList, cityLists and cityIdLists describes
     * the same province, and cityLists.get(i).get(j) pairs with cityIdLists.get(i).get(j).
     */
    public ArrayList<ArrayList<String>> cityLists;
    public ArrayList<String> provinceList;
    private ArrayList<String> provinceIdList;
    private ArrayList<ArrayList<String> > cityIdLists;
    //获取城市列表
    private void getCityList() {
        isloadingCity = true;
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("fromAccountType", "doctor");
        // The activity passes itself as the callback, so the result arrives in onSuccess or
        // onFailure, which filter on this same URL.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.service.example/gateway/getProvincesWithCities.action", paramsMap, this);
    }

    @Override
    public void onLoading(long total, long current) {

    }

    /**
     * Expects {"provinces":[{"locId","name","cities":[{"locId","name"}]}]}, appending each
     * province and its city sublists at the same index in the four parallel lists.
     */
    @Override
    public void onSuccess(String url, String result) {
        if (TextUtils.equals(url, "http://m.service.example/gateway/getProvincesWithCities.action")) {
            Log.e("省",result);
            try {
                isloadingCity =false;
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("provinces");
                for (int i = 0; i < jsonArray.length(); i++) {
                    provinceIdList.add(jsonArray.getJSONObject(i).getString("locId"));
                    provinceList.add(jsonArray.getJSONObject(i).getString("name"));
                    JSONArray cityIds = jsonArray.getJSONObject(i).getJSONArray("cities");
                    ArrayList<String> cityIdList = new ArrayList<>();
                    ArrayList<String> cityNameList = new ArrayList<>();
                    for (int j = 0; j < cityIds.length(); j++) {
                        cityIdList.add(jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("locId"));
                        cityNameList.add(jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("name"));
                    }
                    cityIdLists.add(cityIdList);
                    cityLists.add(cityNameList);
                }

                // Message 5 hides the dialog and opens the picker with the lists just filled.
                handler.sendEmptyMessage(5);
            } catch (JSONException e) {
                // A parse error sends code 10, which MyHandler handles only by hiding the loading
                // dialog; entries parsed before the error stay in the lists.
                handler.sendEmptyMessage(10);
                e.printStackTrace();
            }

        }
    }

    /**
     * A failed province request becomes message 3, so the user sees the same network error toast
     * as a failed submission.
     */
    @Override
    public void onFailure(String url) {
        if (TextUtils.equals(url, "http://m.service.example/gateway/getProvincesWithCities.action")) {
            isloadingCity = false;
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
        }
    }

    //展示省市
    private void showLocation() {
        Intent intent = new Intent();
        intent.setClass(this,LocationPickActivity.class);
        intent.putExtra("isUpdate",true);
        intent.putExtra("provinceList",provinceList);
        intent.putExtra("cityLists",cityLists);
        startActivityForResult(intent, FLAG_PICK_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FLAG_PICK_LOCATION && resultCode == Activity.RESULT_OK
                && data != null) {
            // Missing extras default to index 0, the first province or city. Example: province 2
            // and city 0 select provinceList.get(2) and cityLists.get(2).get(0).
            int pid = data.getIntExtra("province", 0);
            province = provinceList.get(pid);
            provinceId = provinceIdList.get(pid);
            int cid = data.getIntExtra("city", 0);
            cityId = cityIdLists.get(pid).get(cid);
            city = cityLists.get(pid).get(cid);
            cityTV.setText(province+" , "+city);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
