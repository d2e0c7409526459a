/*
 * Edits a real patient's profile: name, sex, marriage, age, history text, liver, renal and
 * pregnancy flags, and a grid of past illnesses that can be selected. The form is prefilled from
 * an ActualPatient passed in the intent. onCreate fills the fields and starts a worker thread that
 * fetches the illness list; the reply reaches MyHandler as message 6, which builds the grid items
 * on the main thread and marks those already named in anamnesis. On submit, sendMsg validates the
 * form, joins the selected titles and starts sendMsgThread, whose reply comes back as message 2 or
 * 3; on success MedicalRecordEditActivity opens, and when it returns OK this screen also closes
 * with RESULT_OK.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.supplier.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 真实病人修改页面
 */
public class ActualPatientEditActivity extends BaseActivity {
    /**
     * The ViewInject id picks each view from the layout, and where click = "click" is set, taps on
     * that view are routed to the click method below.
     */
    @ViewInject(id = R.id.et_fullname)
    private EditText nameET;

    @ViewInject(id = R.id.tv_sex)
    private TextView sexTV;
    @ViewInject(id = R.id.rl_marriage, click = "click")
    private RelativeLayout marriageRL;

    @ViewInject(id = R.id.tv_marriage)
    private TextView marriageTV;

    @ViewInject(id = R.id.et_age)
    private EditText ageET;

    @ViewInject(id = R.id.gv_disease)
    private GridView mGridView;

    /**
     * Wraps the same diseaseList instance, so adding items or toggling their selected value only
     * needs notifyDataSetChanged to show.
     */
    DoctorAdviceGridAdapter diseaseAdapter;


    @ViewInject(id = R.id.tv_yun_1, click = "click")
    private TextView yunTV1;

    @ViewInject(id = R.id.tv_yun_2, click = "click")
    private TextView yunTV2;

    @ViewInject(id = R.id.tv_gan_1, click = "click")
    private TextView ganTV1;
    @ViewInject(id = R.id.tv_gan_2, click = "click")
    private TextView ganTV2;

    @ViewInject(id = R.id.tv_shen_1, click = "click")
    private TextView shenTV1;
    @ViewInject(id = R.id.tv_shen_2, click = "click")
    private TextView shenTV2;

    @ViewInject(id = R.id.rl_sex, click = "click")
    private RelativeLayout sexRL;

    @ViewInject(id = R.id.et_content)
    private EditText memoET;

    @ViewInject(id = R.id.tv_next, click = "click")
    private TextView sendTV;

    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;

    @ViewInject(id = R.id.tv_order_type)
    private TextView orderTypeTV;

    @ViewInject(id = R.id.ll_register_guide)
    private LinearLayout registerGuideLL;

    /**
     * Working copies of the form values; sendMsg overwrites most of them from the widgets just
     * before sendMsgThread reads them, while nickName is only ever taken from the passed-in
     * patient.
     */
    private String nickName, sex, marriage, anamnesis, medicalHistory, age, fullName;

    // 实际用户id
    private String actualPatientId;

    /**
     * Null when unknown, otherwise 0 or 1 once loaded or tapped; the init*Option methods treat
     * null like 0 when highlighting, but sendMsgThread sends null as an empty string.
     */
    private Integer inPregnancy, liverFunction, renalFunction;

    private Context context;

    private String accountNo;

    /**
     * Read once in onCreate for "loginname"; an absent key gives accountNo an empty string.
     */
    private SharedPreferences sharedata;

    private DialogSelect existDialog;

    private DialogMsgOpt forceDialog;

    private MyHandler handler;

    // 从底部弹出dialog
    private static final int SEX_BOTTOM_POSITION = 11;
    /**
     * Request codes for the two bottom pickers; onActivityResult tells them apart by these, while
     * 101 is used for the medical record screen.
     */
    private static final int MARRIAGE_BOTTOM_POSITION = 12;


    /**
     * Navigation extras read in onCreate and passed on to the medical record screen; there
     * backToPage, detailId and dataJson turn null into an empty string, but fromPage and
     * doctorAccountNo go as they are.
     */
    private String fromPage;
    private String backToPage;
    private String detailId;
    private String doctorAccountNo;
    private String dataJson;

    private ActualPatient actualPatient;

    /**
     * Titles split from the stored anamnesis, used only as a lookup when the fetched illness
     * titles become grid items.
     */
    private Map<String, String> diseaseMap = new HashMap<String, String>();

    /**
     * Backing list of the grid, filled only by afterGetDiseaseSuccess; it stays empty until that
     * fetch succeeds, which sendMsg checks before it rebuilds anamnesis.
     */
    List<AdviceVO> diseaseList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_actual_patient_edit);

        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        diseaseAdapter = new DoctorAdviceGridAdapter(context, diseaseList);
        mGridView.setAdapter(diseaseAdapter);

        // Toggles the tapped item: a blank selected value becomes "Y", anything else becomes
        // blank.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                AdviceVO adviceVO = diseaseList.get(position);

                if (UtilString.isBlank(adviceVO.getSelected())) {
                    adviceVO.setSelected("Y");
                } else {
                    adviceVO.setSelected("");
                }

                diseaseAdapter.notifyDataSetChanged();
            }
        });


        Intent intent = getIntent();

        backToPage = getIntent().getStringExtra("backToPage");
        fromPage = getIntent().getStringExtra("fromPage");
        detailId = getIntent().getStringExtra("detailId");
        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        dataJson = getIntent().getStringExtra("dataJson");

        // Without a fromPage the registration guide is hidden; with one, the submit button is
        // relabelled as a next step.
        if (UtilString.isBlank(fromPage)) {
            registerGuideLL.setVisibility(View.GONE);
        } else {
            sendTV.setText("下一步");
        }
        // fromPage also picks the order type caption; any other value leaves the layout's own
        // text.
        if ("medicalInquiry".equals(fromPage)) {
            orderTypeTV.setText("开药申请");
        } else if ("voiceComm".equals(fromPage)) {
            orderTypeTV.setText("电话问诊申请");
        } else if ("vedioWorktime".equals(fromPage)) {
            orderTypeTV.setText("视频门诊申请");
        }


        actualPatientId = intent.getStringExtra("actualPatientId");
        actualPatient = (ActualPatient) intent.getSerializableExtra("actualPatient");

        // Without a passed patient every field starts empty and the three flags stay null.
        if (actualPatient != null) {
            nickName = actualPatient.getNickName();
            sex = actualPatient.getSex();
            marriage = actualPatient.getMarriage();

            nameET.setText(actualPatient.getFullName());
            sexTV.setText(sex);
            marriageTV.setText(marriage);

            // Age may be absent in the model; concatenating with an empty string turns the number
            // into text.
            if (actualPatient.getAge() != null) {
                age = actualPatient.getAge() + "";
                ageET.setText(age);
            }

            medicalHistory = actualPatient.getMedicalHistory();
            memoET.setText(medicalHistory);

            liverFunction = actualPatient.getLiverFunction();

            renalFunction = actualPatient.getRenalFunction();

            inPregnancy = actualPatient.getInPregnancy();

            // Paints each toggle pair from the loaded flags before any tap.
            initGanOption();
            initShenOption();
            initYunOption();

            anamnesis = actualPatient.getAnamnesis();

            // Splits on the full-width comma, the same separator sendMsg joins with; for example
            // "A，B" stores the keys A and B.
            if (!UtilString.isBlank(anamnesis)) {
                String[] diseaseArr = anamnesis.split("，");
                for (String disease : diseaseArr) {
                    diseaseMap.put(disease, disease);
                }
            }
        }

        // Started after diseaseMap is filled, so the items built from the reply can be marked from
        // the stored anamnesis.
        new getHistoryOfPastIllnessThread().start();

    }


    /**
     * Shows a dialog with one confirm button that only dismisses it; the last dialog is kept in
     * forceDialog so onDestroy can dismiss it.
     */
    private void showTipsDialog(String msg) {

        forceDialog = new DialogMsgOpt(context, msg,
                "确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                }
            }
        });
        forceDialog.show();

    }

    /**
     * Fetches the past-illness list off the main thread; only a non-blank reply is posted as
     * message 6, while a blank reply or an exception posts nothing and the grid stays empty.
     */
    private class getHistoryOfPastIllnessThread extends Thread {
        @Override
        public void run() {
            String url = "https://m.clinic.example/gateway/getHistoryOfPastIllness.action";
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);

                // The reply cannot touch widgets from this worker thread, so it is handed to the
                // main thread through the handler below.
                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);

                if (!UtilString.isBlank(resultStr)) {
                    // The reply rides in the message's Bundle under resultJsonStr, the key
                    // MyHandler reads back for message 6.
                    Message msg = handler.obtainMessage(6);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", resultStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Posts the form to the add action using the fields sendMsg has just set; any reply goes out
     * as message 2, and an exception as message 3 with a fixed network error text for the tips
     * dialog.
     */
    private class sendMsgThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("fullName", fullName);
                params.put("sex", sex);
                params.put("marriage", marriage);
                params.put("age", "" + age);
                params.put("medicalHistory", medicalHistory);
                params.put("anamnesis", anamnesis);
                params.put("actualPatientId", actualPatientId);

                // Each flag is sent as "0" or "1", or as an empty string when it was never loaded
                // or tapped.
                params.put("inPregnancy", inPregnancy != null ? "" + String.valueOf(inPregnancy) : "");
                params.put("liverFunction", liverFunction != null ? "" + String.valueOf(liverFunction) : "");
                params.put("renalFunction", renalFunction != null ? "" + String.valueOf(renalFunction) : "");
                // nickName has no widget here; it is sent back as loaded, or empty when no patient
                // was passed.
                params.put("nickName", nickName != null ? nickName : "");

                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/addActualPatient.action", params);

                Log.e("请求返回", resultStr);

                // Message 2 leads to afterAddActualPatientSuccess, which decides from errorCode
                // whether the save worked.
                Message msg = handler.obtainMessage(2);
                Bundle data = msg.getData();
                data.putString("resultJsonStr", resultStr);
                handler.sendMessage(msg);
                return;

            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(3);
                Bundle data = msg.getData();
                data.putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);

            }
            super.run();
        }
    }


    /**
     * Checks name, sex, marriage and age in that order, showing the first failing prompt and
     * stopping; anamnesis and medicalHistory are already updated before sex is checked, so an
     * early return still leaves them rebuilt.
     */
    private void sendMsg() {

        fullName = nameET.getText().toString();

        if (UtilString.isBlank(fullName)) {
            showTipsDialog("请输入真实姓名");
            return;
        }

        // Rebuilt from the grid on every submit. If the illness list never loaded, the stored
        // anamnesis is kept as it is, or sent as an empty string when there is none.
        if (!diseaseList.isEmpty() || anamnesis == null) {
            anamnesis = "";
        }
        // Joins selected titles in grid order; with items A, B and C where B and C are selected,
        // anamnesis becomes "B，C", and with the list loaded but nothing selected it stays empty.
        for (int i = 0; i < diseaseList.size(); i++) {
            AdviceVO adviceVO = diseaseList.get(i);

            if (UtilString.isBlank(adviceVO.getSelected())) {
                continue;
            }

            if (anamnesis.equals("")) {
                anamnesis = adviceVO.getTitle();
            } else {
                anamnesis = anamnesis + "，" +
                        adviceVO.getTitle();
            }
        }

        medicalHistory = memoET.getText().toString();
        sex = sexTV.getText().toString();
        if (UtilString.isBlank(sex)) {
            showTipsDialog("请选择性别");
            return;
        }

        marriage = marriageTV.getText().toString();
        if (UtilString.isBlank(marriage)) {
            showTipsDialog("请选择婚姻状况");
            return;
        }

        age = ageET.getText().toString();

        if (UtilString.isBlank(age)) {
            showTipsDialog("请输入年龄");
            return;
        }
        startSendMsg();
    }

    /**
     * 发送消息
     */
    private void startSendMsg() {
        // MyHandler hides this dialog on every message, so both the reply path and the error path
        // close it.
        showLoadingDialog();
        sendMsgThread thread = new sendMsgThread();
        thread.start();

    }


    /**
     * 获取用户疾病列表成功后
     *
     * @param resultJsonStr
     */
    private void afterGetDiseaseSuccess(String resultJsonStr) {
        // A blank reply is ignored; otherwise only an errorCode of ACK fills the grid, and any
        // parse exception is dropped without a message.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(resultJsonStr);

            String errorCode = resultObj.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {

                // Each entry of illness is a plain title; items whose title appears in the stored
                // anamnesis start selected.
                JSONArray data = resultObj.getJSONArray("illness");
                for (int i = 0; i < data.length(); i++) {
                    String title = data.getString(i);
                    AdviceVO adviceVO = new AdviceVO(title);

                    if (diseaseMap.containsKey(title)) {
                        adviceVO.setSelected("Y");
                    }
                    diseaseList.add(adviceVO);
                }
                diseaseAdapter.notifyDataSetChanged();
                // Resized after the items are added, since the grid height is derived from the
                // item count.
                resetGridViewLayout();
            }

        } catch (Exception e) {

        }
    }


    /**
     * 添加真实用户成功
     */
    private void afterAddActualPatientSuccess(String resultJsonStr) {
        // On ACK moves on to the medical record screen; otherwise toasts the server's errorMsg,
        // and a JSON error, including a missing errorMsg, is only printed.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        Log.e("===", resultJsonStr);
        try {
            JSONObject resultObj = new JSONObject(resultJsonStr);

            String errorCode = resultObj.getString("errorCode");

            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {

                gotoAddMedicalRecord();

            } else {
                Toast.makeText(this, resultObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 跳转到录入病例页面
     */
    private void gotoAddMedicalRecord() {

        Intent intent = new Intent(context, MedicalRecordEditActivity.class);

        // Carries the patient id and the navigation extras forward so the record screen can
        // continue the same flow.
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");

        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("fromPage", fromPage);
        intent.putExtra("backToPage", backToPage != null ? backToPage : "");
        intent.putExtra("detailId", detailId != null ? detailId : "");
        intent.putExtra("dataJson", dataJson != null ? dataJson : "");


        // With CLEAR_TOP, if the record screen is already in the task, the activities above it are
        // closed instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request 101 lets onActivityResult close this screen once the record screen reports
        // RESULT_OK.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled picker or record screen leaves everything as
        // it was; the pickers return their choice in the "content" extra.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case MARRIAGE_BOTTOM_POSITION:
                    marriage = data.getStringExtra("content");

                    // A blank pick keeps the old label while the field holds the blank; sendMsg
                    // reads the label again before sending, so the label decides what is sent.
                    if (!UtilString.isBlank(marriage)) {

                        marriageTV.setText(marriage);

                    }
                    break;
                case SEX_BOTTOM_POSITION:
                    sex = data.getStringExtra("content");

                    if (!UtilString.isBlank(sex)) {
                        sexTV.setText(sex);
                    }
                    break;
                // Returning OK from the record screen ends this screen with OK as well, so the
                // caller sees the whole flow finished.
                case 101:

                    setResult(Activity.RESULT_OK);

                    finish();
                    break;
                // Any other request code that returns OK also finishes this screen with RESULT_OK.
                default:
                    setResult(Activity.RESULT_OK);
                    finish();
            }
        }
    }

    /**
     * 拿到消息如何处理
     */
    static class MyHandler extends Handler {

        /**
         * Weak so that a queued message does not keep a closed activity alive; messages that
         * arrive after it is gone are dropped.
         */
        WeakReference<ActualPatientEditActivity> mActivity;

        MyHandler(ActualPatientEditActivity activity) {
            mActivity = new WeakReference<ActualPatientEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActualPatientEditActivity theActivity = mActivity.get();
            if (null == theActivity) {
                return;
            }

            // Hidden first for every message, whichever branch follows.
            theActivity.hideLoadingDialog();

            // Codes in use: 2 carries the save reply, 3 an error text for the tips dialog, 6 the
            // illness list, and 1 only toasts.
            switch (msg.what) {
                case 2:

                    String resultJsonStr = msg.getData()
                            .getString("resultJsonStr");
                    theActivity.afterAddActualPatientSuccess(resultJsonStr);
                    break;

                case 1:
                    Toast.makeText(theActivity, "更新成功",
                            Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    String errorMsg = msg.getData()
                            .getString("errorMsg");
                    theActivity.showTipsDialog(errorMsg);
                    break;
                case 6:
                    // 既往病史列表
                    String resultJsonStr2 = msg.getData()
                            .getString("resultJsonStr");
                    theActivity.afterGetDiseaseSuccess(resultJsonStr2);
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Dismisses dialogs that may still be showing before the window goes away.
        if (existDialog != null)
            existDialog.dismiss();
        if (forceDialog != null)
            forceDialog.dismiss();
        super.onDestroy();

    }


    /**
     * 点击触发此方法
     */
    public void click(View v) {

        Intent intent = new Intent();

        switch (v.getId()) {

            case R.id.rl_marriage:
                showMarriageSelect();
                break;

            case R.id.rl_sex:
                showSexSelect();
                break;

            // Submitting runs validation first; the network send starts only if every check
            // passes.
            case R.id.tv_next:
                sendMsg();
                break;

            // In each pair the first option sets its flag to 0 and the second to 1, then the pair
            // is repainted.
            case R.id.tv_shen_1:
                renalFunction = 0;
                initShenOption();
                break;
            case R.id.tv_shen_2:
                renalFunction = 1;
                initShenOption();
                break;
            case R.id.tv_yun_1:
                inPregnancy = 0;
                initYunOption();
                break;
            case R.id.tv_yun_2:
                inPregnancy = 1;
                initYunOption();
                break;
            case R.id.tv_gan_1:
                liverFunction = 0;
                initGanOption();
                break;
            case R.id.tv_gan_2:
                liverFunction = 1;
                initGanOption();
                break;

            case R.id.toback:
                finish();
                break;

            default:
                break;

        }
    }


    /**
     * 重新设置GridView显示高度
     */
    private void resetGridViewLayout() {
        // Row height starts at 60 and is replaced by the measured height of the first item when
        // items exist and the SDK is KITKAT or later; measure(0, 0) uses unspecified specs, so the
        // item reports its natural height.
        int resetsize = 60;
        if (diseaseAdapter.getCount() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View gridItem = diseaseAdapter.getView(0, null, mGridView);

                if (gridItem != null) {
                    gridItem.measure(0, 0);
                    resetsize = gridItem.getMeasuredHeight();
                }
            }

        }
        int count = diseaseAdapter.getCount();

        // 网格行数=总数/一行数量
        int rowCount = count / 4;

        if (count % 4 > 0) {
            rowCount = rowCount + 1;
        }

        int gridViewHeight = (rowCount * resetsize) + 20;

        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.height = gridViewHeight;

        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 0, 10, 15);

        mGridView.setLayoutParams(params);

    }


    /**
     * 初始化肝功能选项
     */
    private void initGanOption() {

        // Null counts as the first option, so a patient with no liver value shows the first option
        // highlighted, the same as 0.
        if (liverFunction == null || liverFunction == 0) {
            ganTV1.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner2));
            ganTV1.setTextColor(context.getResources().getColor(R.color.green_default));

            ganTV2.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner2));
            ganTV2.setTextColor(context.getResources().getColor(R.color.gray_bg));


        } else {
            ganTV2.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner2));
            ganTV2.setTextColor(context.getResources().getColor(R.color.green_default));

            ganTV1.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner2));
            ganTV1.setTextColor(context.getResources().getColor(R.color.gray_bg));

        }
    }

    /**
     * 初始化肾功能选项
     */
    private void initShenOption() {

        // Same highlighting rule as the liver pair: null or 0 marks the first renal option, 1
        // marks the second.
        if (renalFunction == null || renalFunction == 0) {
            shenTV1.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner2));
            shenTV1.setTextColor(context.getResources().getColor(R.color.green_default));

            shenTV2.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner2));
            shenTV2.setTextColor(context.getResources().getColor(R.color.gray_bg));


        } else {
            shenTV2.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner2));
            shenTV2.setTextColor(context.getResources().getColor(R.color.green_default));

            shenTV1.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner2));
            shenTV1.setTextColor(context.getResources().getColor(R.color.gray_bg));

        }
    }

    /**
     * 初始化是否怀孕选项
     */
    private void initYunOption() {

        // Same rule for pregnancy: null or 0 marks the first option, 1 marks the second.
        if (inPregnancy == null || inPregnancy == 0) {
            yunTV1.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner2));
            yunTV1.setTextColor(context.getResources().getColor(R.color.green_default));

            yunTV2.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner2));
            yunTV2.setTextColor(context.getResources().getColor(R.color.gray_bg));


        } else {
            yunTV2.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner2));
            yunTV2.setTextColor(context.getResources().getColor(R.color.green_default));

            yunTV1.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner2));
            yunTV1.setTextColor(context.getResources().getColor(R.color.gray_bg));

        }
    }


    /**
     * Hides the keyboard so it does not cover the picker, then opens the bottom picker with the
     * two options; the choice returns under SEX_BOTTOM_POSITION.
     */
    private void showSexSelect() {
        InputMethodManager manager = ((InputMethodManager) context
                .getSystemService(INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(
                sexRL.getWindowToken(), 0);
        Intent intent = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        list.add("男");
        list.add("女");
        intent.putStringArrayListExtra("list", list);
        intent.setClass(ActualPatientEditActivity.this,
                BottomSelectDialogActivity.class);
        startActivityForResult(intent, SEX_BOTTOM_POSITION);

        // The transition is overridden right after the start call so the picker slides up from the
        // bottom.
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Same pattern as the sex picker, with two marriage options and MARRIAGE_BOTTOM_POSITION as
     * the request code.
     */
    private void showMarriageSelect() {

        InputMethodManager manager = ((InputMethodManager) context
                .getSystemService(INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(
                marriageRL.getWindowToken(), 0);
        Intent intent = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        list.add("未婚");
        list.add("已婚");

        intent.putStringArrayListExtra("list", list);
        intent.setClass(ActualPatientEditActivity.this,
                BottomSelectDialogActivity.class);
        startActivityForResult(intent, MARRIAGE_BOTTOM_POSITION);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

}
