/*
 * Shows a confirmation screen for a medicine inquiry to a chosen doctor, and submits the inquiry
 * once the user confirms it. onCreate reads the inquiry details from the launching Intent and the
 * login name from preferences. It then starts two background threads: one fetches the doctor's
 * profile, price and tips, and the other fetches the actual patient's details. Each thread posts
 * its result to MyHandler, which runs on the main thread, hides the loading dialog and routes the
 * message by its what code to a method that fills the views. Tapping submit opens a confirm
 * dialog, then a third thread posts the order, and the reply leads either to a success dialog that
 * returns to IndexActivity or to a toast.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.ui.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalInquiryConfirmActivity extends BaseActivity {
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    @ViewInject(id = R.id.tv_doctor_name)
    private TextView nameTV;

    @ViewInject(id = R.id.tv_chiefComplain)
    private TextView chiefTV;

    @ViewInject(click = "click", id = R.id.tv_submit)
    private TextView sendTV;

    /**
     * Preferences file "data"; only the "loginname" entry is read here, defaulting to an empty
     * string when absent.
     */
    private SharedPreferences sharedata;
    private Context context;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private CircleImageView doctorIcon;

    @ViewInject(id = R.id.tv_professional)
    private TextView professionalTV;

    @ViewInject(id = R.id.tv_hospital_info)
    private TextView hospitalTV;

    @ViewInject(id = R.id.tv_summary)
    private TextView summaryTV;

    private ImageDownLoader mImageDownLoader;
    private Doctor doctor;

    /**
     * accountNo comes from preferences; the other three come from Intent extras in onCreate and
     * are sent unchanged in the submit request (diagnosis is replaced by "" when null).
     */
    private String accountNo, doctorAccountNo, chief, diagnosis;
    private ListView rewardsLV;
    private TipsAdapter adapter;
    /**
     * The same list instance is handed to TipsAdapter, so afterGetDoctorSuccess appends to it in
     * place and then calls notifyDataSetChanged instead of building a new adapter.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    private Double price;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;

    @ViewInject(id = R.id.ll_tips)
    private LinearLayout tipsLL;

    private String pic1, pic2, pic3;

    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;

    @ViewInject(id = R.id.tv_anamnesis)
    private TextView anamnesisTV;

    @ViewInject(id = R.id.tv_allergyHis)
    private TextView allergyHisV;

    @ViewInject(id = R.id.tv_gan)
    private TextView ganTV;

    private ActualPatient actualPatient;
    /**
     * Sent as a string in both the patient-detail and the order requests; taken from the extra, or
     * from the serialized ActualPatient when one was passed.
     */
    private String actualPatientId;
    private String dataJson;

    /**
     * Created before any thread starts, because every worker thread reports back only through this
     * handler.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_medical_inquiry_confirm);
        context = this;
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);

        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        Intent intent = getIntent();
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        chief = intent.getStringExtra("chief");
        diagnosis = intent.getStringExtra("diagnosis");
        dataJson = intent.getStringExtra("dataJson");
        pic1 = intent.getStringExtra("pic1");
        pic2 = intent.getStringExtra("pic2");
        pic3 = intent.getStringExtra("pic3");
        // The chief complaint is shown directly from the extra; it is not reloaded from the
        // server.
        chiefTV.setText(chief);

        //先确定实际患者
        actualPatientId = intent.getStringExtra("actualPatientId");
        // A passed ActualPatient wins over the plain id extra, because its id overwrites
        // actualPatientId before the detail request is built.
        actualPatient = (ActualPatient) intent.getSerializableExtra("actualPatient");
        if (actualPatient != null){
            actualPatientId = actualPatient.getActualPatientId() + "";
        }
        // The thread reads accountNo and actualPatientId, so both must be set before this call.
        // Its result is delivered through the main looper, so it cannot be handled before onCreate
        // returns.
        new getActualPatientThread().start();
        // Renders the passed patient immediately; the view is filled again when the server copy
        // arrives as message 10.
        initActualPatient();

        // The adapter must exist before the doctor reply is handled, because afterGetDoctorSuccess
        // notifies it after adding tips.
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = (ListView) findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        new getDoctorInfoThread().start();
    }

    /**
     * Fetches the doctor, the price and the tips for this patient and doctor pair. Any non-null
     * reply is forwarded as message 11 without checking errorCode; a null reply or an exception
     * falls through to message 3.
     */
    private class getDoctorInfoThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "patient");
                params.put("doctorAccountNo", doctorAccountNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.medclinic.example/gateway/getMedicalInquiryInfo.action", params);

                if (null != resultJsonStr) {
                    Message msg = handler.obtainMessage(11);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(3);
            super.run();
        }
    }

    /**
     * Shows a one-button dialog with the given text, as used for message 3; the button only closes
     * the dialog.
     */
    private void showTipsDialog(String message) {
        forceDialog = new DialogMsgOpt(context, message, "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
        forceDialog.show();
    }

    /**
     * Asks for confirmation first; only the confirm button continues to startSendMsg, and cancel
     * just closes the dialog, so nothing is sent without an explicit confirm.
     */
    private void sendMsg() {
        existDialog = new DialogSelect(context, "确定提交开药申请吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        startSendMsg();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                }
            }
        });
        existDialog.show();
    }

    private void startSendMsg() {
        // The loading dialog stays up until MyHandler handles the thread's reply, because every
        // handled message starts by hiding it.
        showLoadingDialog();
        new sendMsgThread().start();
    }

    @Override
    protected void onDestroy() {
        // Dismissing open dialogs before the activity goes away keeps Android from reporting a
        // leaked window.
        if (existDialog != null) {
            existDialog.dismiss();
        }

        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Expects a JSON object with "doctor", "price" and "tips". getDouble and getJSONArray throw
     * when a key is missing, so a reply without "price" also leaves the tips untouched. The catch
     * keeps a malformed reply from crashing the screen.
     */
    private void afterGetDoctorSuccess(String resultJson) {
        if (TextUtils.isEmpty(resultJson)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(resultJson);
            doctor = new Gson().fromJson(json.getJSONObject("doctor").toString(), Doctor.class);
            initDoctorView();

            // Example: a price of 30 is shown as "30.0元". A value of zero or below hides the price
            // view instead.
            price = json.getDouble("price");
            if (price != null && price > 0) {
                priceTV.setVisibility(View.VISIBLE);
                priceTV.setText(price + "元");
            } else {
                priceTV.setVisibility(View.GONE);
            }

            //问诊攻略
            JSONArray tips = json.getJSONArray("tips");
            // getJSONArray never returns null, so the else branch is reached only for an empty
            // array. Each tip string is wrapped in an ExpressInfo before it is appended to the
            // shared list.
            if (tips != null && tips.length() > 0) {
                tipsLL.setVisibility(View.VISIBLE);
                for (int i = 0; i < tips.length(); i++) {
                    ExpressInfo expressInfo = new ExpressInfo();
                    expressInfo.setContent(tips.getString(i));
                    expressList.add(expressInfo);
                }
                adapter.notifyDataSetChanged();
            } else {
                tipsLL.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the doctor text views and loads the avatar, first from the ImageDownLoader cache and
     * otherwise by download.
     */
    private void initDoctorView() {
        if (doctor == null) {
            return;
        }

        nameTV.setText(doctor.getName());

        professionalTV.setText(doctor.getProfessional());
        hospitalTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
        summaryTV.setText(doctor.getSummary());

        String pic = doctor.getPic();
        if (pic != null && !pic.equals("")) {
            if (pic.indexOf("http") < 0) {
                pic = "http://image.medclinic.example" + pic;
            }

            final String url = pic;
            final ImageView imageView = doctorIcon;
            String filename = pic.replaceAll("[^\\w]", "");
            Bitmap bitmap = mImageDownLoader.showCacheBitmap(filename);
            if (bitmap == null) {
                // The view is tagged with the requested URL, so the callback sets the bitmap only
                // while the tag still matches the URL it loaded.
                imageView.setTag(url);
                mImageDownLoader.downloadImage(url, null, new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String u) {
                        if (imageView != null && bitmap != null) {
                            if (imageView.getTag().equals(u)) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            } else {
                doctorIcon.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Fetches the actual patient's details. Only a reply whose errorCode is "ACK" is forwarded as
     * message 10; anything else, or an exception, posts message 3.
     */
    private class getActualPatientThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "patient");
                params.put("actualPatientId", actualPatientId);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.medclinic.example/gateway/getActualPatientDetail.action", params);

                if (null != resultJsonStr) {
                    Log.e("收到上传图片处方返回值", resultJsonStr);
                    JSONObject resultJson = new JSONObject(resultJsonStr);
                    if (resultJson.has("errorCode") && resultJson.getString("errorCode") != null && resultJson.getString("errorCode").equals("ACK")) {
                        Message msg = handler.obtainMessage(10);
                        msg.getData().putString("resultJsonStr", resultJsonStr);
                        handler.sendMessage(msg);
                        return;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(3);
            super.run();
        }
    }

    /**
     * Checks "ACK" again before replacing actualPatient with the server copy, then re-renders. A
     * missing key throws, is caught, and keeps the previous data.
     */
    private void afterGetActualPatientSuccess(String resultJson) {
        if (TextUtils.isEmpty(resultJson)) {
            return;
        }

        try {
            JSONObject result = new JSONObject(resultJson);
            String errorCode = result.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject actualPatientJson = result.getJSONObject("actualPatient");
                actualPatient =  new Gson().fromJson(actualPatientJson.toString(),ActualPatient.class);
                initActualPatient();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示实际患者信息
     */
    private void initActualPatient(){
        if (actualPatient == null){
            return;
        }

        String patientInfo = actualPatient.getFullName();
        if (!UtilString.isBlank(actualPatient.getSex())){
            patientInfo = patientInfo + "," + actualPatient.getSex();
        }
        if (actualPatient.getAge() != null && actualPatient.getAge() > 0 ){
            patientInfo = patientInfo + "," + actualPatient.getAge() + "岁";
        }

        if (!UtilString.isBlank(actualPatient.getMarriage())){
            patientInfo = patientInfo + "," + actualPatient.getMarriage();
        }
        patientInfoTV.setText(patientInfo);

        if (!UtilString.isBlank(actualPatient.getAnamnesis())){
            anamnesisTV.setText(actualPatient.getAnamnesis());
        }else{
            anamnesisTV.setText("无");
        }

        if (!UtilString.isBlank(actualPatient.getAllergyHis())){
            allergyHisV.setText(actualPatient.getAllergyHis());
        }else{
            allergyHisV.setText("无");
        }

        // Three flags are joined with "、"; only the value 1 counts as set, and null or any other
        // value gives the default text. For example, liver 1, renal 0 and pregnancy null give
        // "异常、正常、无".
        String condition = "";
        if (actualPatient.getLiverFunction() != null && actualPatient.getLiverFunction() == 1){
            condition += "异常";
        }else{
            condition += "正常";
        }

        if (actualPatient.getRenalFunction() != null && actualPatient.getRenalFunction() == 1){
            condition += "、异常";
        }else{
            condition += "、正常";
        }

        if (actualPatient.getInPregnancy() != null && actualPatient.getInPregnancy() == 1){
            condition += "、备孕中";
        }else{
            condition += "、无";
        }

        ganTV.setText(condition);
    }

    private class addMedicineOrderThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "patient");
                params.put("pic1", pic1);
                params.put("pic2", pic2);
                params.put("pic3", pic3);
                params.put("chiefComplain", chief);
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("dataJson", dataJson);
                params.put("actualPatientId", actualPatientId);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medclinic.example/gateway/addMedicineInquiryOrder.action", params);

                if (null != resultJsonStr) {
                    Log.e("收到上传图片处方返回值", resultJsonStr);
                    JSONObject resultJson = new JSONObject(resultJsonStr);
                    if (resultJson.has("errorCode") && resultJson.getString("errorCode") != null && resultJson.getString("errorCode").equals("ACK")) {
                        Message msg = handler.obtainMessage(4);
                        msg.getData().putString("resultJsonStr", resultJsonStr);
                        handler.sendMessage(msg);
                        return;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(3);
            super.run();
        }
    }

    /**
     * Posts the order that the user confirmed. Any reply is forwarded as message 2 and judged in
     * afterAddMedicalOrderSuccess. On an exception, message 3 carries the network error text that
     * showTipsDialog displays.
     */
    private class sendMsgThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "patient");
                map.put("fromAccountNo", accountNo);
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("actualPatientId", actualPatientId);
                map.put("chiefComplain", chief);
                map.put("pic1", pic1);
                map.put("pic2", pic2);
                map.put("pic3", pic3);
                // Only diagnosis and dataJson are replaced by empty strings when null; the other
                // values are put into the map as they are.
                map.put("diagnosis", diagnosis != null ? diagnosis : "");
                map.put("dataJson", dataJson != null ? dataJson : "");

                String error = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medclinic.example/gateway/addMedicineInquiryOrder.action", map);
                Log.e("请求返回", error);
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", error);
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }


    /**
     * On "ACK", shows a success dialog whose confirm button opens IndexActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. Any other code shows the server's
     * "errorMsg" as a toast. A reply with a missing key throws, is caught, and shows nothing.
     */
    private void afterAddMedicalOrderSuccess(String resultJson) {
        if (TextUtils.isEmpty(resultJson)) {
            return;
        }

        Log.e("===", resultJson);
        try {
            JSONObject json = new JSONObject(resultJson);
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                forceDialog = new DialogMsgOpt(context, "提交成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                Intent intent = new Intent(context, IndexActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                });
                forceDialog.show();
            } else {
                String msg = json.getString("errorMsg");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    /**
     * Click target named in the ViewInject annotations for the back and submit views; back closes
     * the screen and submit starts the confirm flow.
     */
    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.toback:
                MedicalInquiryConfirmActivity.this.finish();
                break;
            case R.id.tv_submit:
                sendMsg();
                break;
        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive; a
     * message that arrives after the activity has been collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MedicalInquiryConfirmActivity> mActivity;

        MyHandler(MedicalInquiryConfirmActivity activity) {
            mActivity = new WeakReference<MedicalInquiryConfirmActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MedicalInquiryConfirmActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // Runs before the switch for every code, including ones with no case, so any reply
            // ends the loading state.
            activity.hideLoadingDialog();
            // Codes: 11 is the doctor info, 10 the patient details, 2 the order reply, and 3 a
            // failure from any thread.
            switch (msg.what) {
                case 11:
                    activity.afterGetDoctorSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    activity.afterAddMedicalOrderSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    activity.showTipsDialog(msg.getData().getString("errorMsg"));
                    break;
                case 10:
                    activity.afterGetActualPatientSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                default:
                    break;
            }
        }
    }
}
