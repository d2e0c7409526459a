/*
 * Composes and sends a doctor's patient-education message, either a clinic notice or a reminder
 * that may carry an article, to all patients, chosen groups or chosen patients. onCreate fills the
 * shared fields (objectType, title, articleUrl, articleId, pic, userType, userJson) from the
 * launching Intent, a locally stored patient or an item being edited, and initSelectedUsers draws
 * them; the two onActivityResult cases overwrite the same fields from the recipient picker and the
 * history list. Sending runs click → confirm dialog → startSendMsg → sendMsgThread, whose reply
 * reaches MyHandler on the main thread, which closes the loading dialog and calls
 * afterSubmitSuccess.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientEducation;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增患者教育
 * 医嘱提醒，门诊公告
 */
public class PatientEducationNewActivity extends BaseActivity {

    @ViewInject(id = R.id.tv_title)
    private TextView titleTV;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.tv_history)
    private TextView historyTV;

    @ViewInject(id = R.id.tv_object_name)
    private TextView objectNameTV;
    @ViewInject(id = R.id.tv_date)
    private TextView dateTV;
    @ViewInject(id = R.id.et_content)
    private EditText remindET;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;

    @ViewInject(id = R.id.tv_number)
    private TextView numTV;
    @ViewInject(click = "click", id = R.id.rl_sys_education)
    private RelativeLayout userRL;
    @ViewInject(id = R.id.tv_patients)
    private TextView patientsTV;

    @ViewInject(click = "click", id = R.id.rl_article_info)
    private RelativeLayout articleRL;
    /**
     * existDialog is the send confirmation and forceDialog the success notice; both are kept in
     * fields so onDestroy can dismiss whichever is still open.
     */
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;


    /**
     * Created in onCreate before any thread starts; sendMsgThread posts its outcome through it.
     */
    private MyHandler handler;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private Context context;
    private TextWatcher watcher;
    private FinalDb finalDb;

    /**
     * Intent extras replace these defaults and may be null, so initSelectedUsers resets
     * objectType, articleUrl and title to "" before they are compared or shown.
     */
    private String objectType = "";
    private String articleUrl = "";
    private String title = "";
    private String remind = "";
    private String articleId = "";
    private String pic = "";

    /**
     * 选择用户的类型
     */
    private String userType = User_All;
    /**
     * The three accepted values of userType, which match the "userType" key inside userJson;
     * startSendMsg compares against the literal "all" rather than User_All.
     */
    private static final String User_Patient = "patient";
    private static final String User_All = "all";
    private static final String User_Group = "group";

    /**
     * 选择用户的json
     */
    private String userJson = "";

    /**
     * Optional extra; when it names a patient found in the local table, that single patient
     * becomes the preselected recipient.
     */
    private String patientAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_education_new);
        context = this;
        handler = new MyHandler(this);
        // Opened here because getPatient queries it a few lines later, still inside onCreate.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Falls back to "" when no login name is saved; the value is sent as fromAccountNo.
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        objectType = intent.getStringExtra("objectType");
        articleUrl = intent.getStringExtra("articleUrl");
        title = intent.getStringExtra("title");
        articleId = intent.getStringExtra("articleId");
        pic = intent.getStringExtra("pic");

        /**
         * 传入了患者账号时，默认发送给该患者
         */
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        // Builds userJson in the shape initSelectedUsers reads, e.g.
        // {"userType":"patient","patients":[{"patientId":…,"accountNo":…,"patientName":…}]}. If
        // the account is not in the local table, userType stays "all".
        if (!UtilString.isBlank(patientAccountNo)) {
            Patient patient = getPatient();
            if (patient != null) {
                try {
                    userType = User_Patient;//指定患者
                    JSONObject userJSONObject = new JSONObject();
                    userJSONObject.put("userType", User_Patient);
                    JSONArray patientsArray = new JSONArray();
                    JSONObject patientObj = new JSONObject();
                    patientObj.put("patientId", patient.getPatientId());
                    patientObj.put("accountNo", patient.getAccountNo());
                    patientObj.put("patientName", patient.getFullName());
                    patientsArray.put(patientObj);
                    userJSONObject.put("patients", patientsArray);
                    userJson = userJSONObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * 传入了要编辑的患者教育信息
         */
        PatientEducation patientEducation = (PatientEducation) intent.getSerializableExtra("patientEducation");
        // The notice label and hidden article row set here hold only for objectType "notice" or an
        // unknown type; initSelectedUsers redraws both when objectType is "url" or "article".
        if (patientEducation != null) {
            objectType = patientEducation.getObjectType();
            objectNameTV.setText("门诊公告");
            remindET.setText(patientEducation.getRemind());
            articleRL.setVisibility(View.GONE);

            try {
                // A null userJson is turned into "", which org.json rejects with JSONException, so
                // userType and userJson keep their earlier values.
                JSONObject jsonObject = new JSONObject(patientEducation.getUserJson() == null ? "" : patientEducation.getUserJson());
                userType = jsonObject.getString("userType");
                userJson = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must come after every Intent field is read, because it normalizes their nulls and draws
        // the labels from them.
        initSelectedUsers();
        remindET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed (returns true); other actions return false and
                // get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    remindET.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(remindET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }

        });
        watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter measures trimmed text, so "  abc " shows "3/180". Above 180 only the
                // toast appears and the counter keeps its last value.
                String editContent = s.toString().trim().toUpperCase();
                if (editContent.length() > 180) {
                    Toast.makeText(context, "医嘱最多180个字", Toast.LENGTH_SHORT).show();
                } else {
                    numTV.setText(editContent.length() + "/180");
                }
            }

        };
        remindET.addTextChangedListener(watcher);

    }

    /**
     * 展示选择的目标用户以及文章信息
     */
    private void initSelectedUsers() {
        // These three come from Intent extras or a history item and may be null; setting them to
        // "" keeps the equals calls and setText below from seeing null.
        if (objectType == null) {
            objectType = "";
        }
        if (articleUrl == null) {
            articleUrl = "";
        }
        if (title == null) {
            title = "";
        }
        // Any other objectType, including "", leaves the label, hint and article row as the layout
        // or onCreate set them.
        if (objectType.equals("notice")) {
            objectNameTV.setText("门诊公告");
            remindET.setHint("开始编辑发送内容(必填)");
            articleRL.setVisibility(View.GONE);
        } else if (objectType.equals("url")) {
            objectNameTV.setText("医嘱提醒");
            remindET.setHint("请编辑发送医嘱内容(选填)");
            articleRL.setVisibility(View.VISIBLE);
        } else if (objectType.equals("article")) {
            // For articles the URL is rebuilt from articleId on every call, replacing any
            // articleUrl passed in or restored from history.
            articleUrl = "http://m.clinic-portal.example/cms/" + articleId;
            objectNameTV.setText("医嘱提醒");
            remindET.setHint("请编辑发送医嘱内容(选填)");
            articleRL.setVisibility(View.VISIBLE);
        }
        titleTV.setText(title);
        // Shows today's month and day each time it runs, not a date taken from an edited or
        // restored item.
        String todayStr = UtilDate.formateDateToString(new Date(), UtilDate.MONTH_DAY_CN);
        dateTV.setText(todayStr);
        String userSelect = "";
        if (userType == null) {
            userType = "";
        }
        // Default label. It survives when userJson cannot be parsed, e.g. "" before any recipient
        // is chosen, because the exception skips every branch. For three groups whose first is
        // "A", the group branch yields "A等3个分组"; for a single patient, it yields that patient's
        // name alone.
        userSelect = "所有患者";
        try {
            JSONObject jsonObject = new JSONObject(userJson);
            if (userType.equals(User_All)) {
                userSelect = "所有患者";
            } else if (userType.equals(User_Group)) {
                userSelect = "指定患者分组";
                // getJSONArray throws when "groups" is absent; the catch then leaves the generic
                // "指定患者分组" label.
                JSONArray groupsArray = jsonObject.getJSONArray("groups");
                if (groupsArray != null && groupsArray.length() > 0) {
                    userSelect = groupsArray.getJSONObject(0).getString("groupName");
                    if (groupsArray.length() > 1) {
                        userSelect += "等" + groupsArray.length() + "个分组";
                    }
                }
            } else if (userType.equals(User_Patient)) {
                userSelect = "指定患者";
                JSONArray patientsArray = jsonObject.getJSONArray("patients");
                if (patientsArray != null && patientsArray.length() > 0) {
                    userSelect = patientsArray.getJSONObject(0).getString("patientName");
                    if (patientsArray.length() > 1) {
                        userSelect += "等" + patientsArray.length() + "位患者";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        patientsTV.setText(userSelect);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;
            case R.id.tv_history:
                Intent intent = new Intent();
                intent.setClass(context, PatientEducationHistoryActivity.class);
                startActivityForResult(intent, 11);
                break;
            case R.id.rl_sys_education:
                intent = new Intent();
                intent.setClass(context, PatientEducationUserTypeActivity.class);
                // The current selection is passed on so the picker can open with it already
                // marked.
                intent.putExtra("userType", userType);
                intent.putExtra("userJson", userJson);
                startActivityForResult(intent, 10);
                break;
            case R.id.tv_startchat:
                sendMsg();
                break;
            default:
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or an empty result leaves every field unchanged.
        if (data == null || resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 10:
                // Both extras are taken as returned; a null userType becomes "" in
                // initSelectedUsers, whose label then falls back to "所有患者".
                userType = data.getStringExtra("userType");
                userJson = data.getStringExtra("userJson");
                initSelectedUsers();
                break;
            case 11:
                /**
                 * 医嘱历史记录返回，选择历史医嘱作为当前课程编辑
                 */
                PatientEducation selectedPatientEducation = (PatientEducation) data.getSerializableExtra("patientEducation");
                if (selectedPatientEducation != null) {
                    // Copies the past item's object type, text, title, article and recipients into
                    // the form, so sending reuses them as they were.
                    objectType = selectedPatientEducation.getObjectType();
                    // The past remind is written into the edit box; startSendMsg reads the box
                    // again, so the box content is what is sent.
                    remind = selectedPatientEducation.getRemind();
                    remindET.setText(remind);
                    title = selectedPatientEducation.getTitle();
                    articleUrl = selectedPatientEducation.getArticleUrl();
                    pic = selectedPatientEducation.getPic();
                    // articleId is replaced only when the past item has one; otherwise the current
                    // value is kept.
                    if (selectedPatientEducation.getArticleId() != null) {
                        articleId = "" + selectedPatientEducation.getArticleId();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(selectedPatientEducation.getUserJson());
                        userType = jsonObject.getString("userType");
                        userJson = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                initSelectedUsers();
                break;

            default:
                break;
        }
    }

    /**
     * Holds the activity only through a WeakReference; once the activity is gone, incoming
     * messages are dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<PatientEducationNewActivity> mActivity;

        MyHandler(PatientEducationNewActivity activity) {
            mActivity = new WeakReference<PatientEducationNewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientEducationNewActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // The loading dialog is closed before dispatch, whatever the outcome. what 2 carries
            // the raw server reply, 3 an error text from the thread, and 1 only shows a toast.
            activity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    Bundle bundle = msg.getData();
                    String jsonStr = bundle.getString("resultJsonStr");
                    activity.afterSubmitSuccess(jsonStr);
                    break;
                case 3:
                    bundle = msg.getData();
                    String errorMsg = bundle.getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private void sendMsg() {

        // The send starts only from rl_confirm; cancel and any other id just dismiss or do
        // nothing.
        existDialog = new DialogSelect(context, "确定发送吗？", "", "确定", "取消", new OnClickListener() {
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
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Checks run in order: a notice must have non-blank text; then text of any type over 180
     * characters is refused. This count is untrimmed, unlike the counter, so 179 letters plus two
     * spaces show "179/180" but are refused here. For "all", userJson is rebuilt as
     * {"userType":"all"}, discarding any leftover group or patient list.
     */
    private void startSendMsg() {
        /**
         * 公告必须填写内容
         */
        if (objectType.equals("notice")) {
            remind = remindET.getText().toString();
            if (UtilString.isBlank(remind)) {
                Toast.makeText(context, "请输入公告内容", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Re-read for every object type, so the box content is what is sent even after a history
        // item filled it.
        remind = remindET.getText().toString();
        if (remind.length() > 180) {
            Toast.makeText(context, "最多180个字", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userType.equals("all")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userType", "all");
                userJson = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The dialog is closed by MyHandler on whichever message the thread sends, 2 or 3.
        showLoadingDialog("发送中");
        new sendMsgThread().start();
    }

    /**
     * Reads the activity's fields when run executes and posts them synchronously. A reply becomes
     * message 2, and any exception becomes message 3 with a fixed network-error text.
     */
    private class sendMsgThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("objectType", objectType);
                params.put("articleId", articleId);
                // title is trimmed and a null pic is sent as ""; the other fields go out as they
                // are.
                params.put("title", title == null ? "" : title.trim());
                params.put("articleUrl", articleUrl);
                params.put("pic", pic == null ? "" : pic);
                params.put("userJson", userJson);
                params.put("remind", remind);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic-portal.example/gateway/savePatientEducation.action", params);

                Log.e("请求返回", result);
                Message message = handler.obtainMessage(2);
                message.getData().putString("resultJsonStr", result);
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
                super.run();
            }
        }
    }

    /**
     * 发送通知成功之后
     */
    private void afterSubmitSuccess(String jsonStr) {
        // A blank reply shows nothing, since the loading dialog is already closed. Only errorCode
        // "ACK" counts as success; another code shows "发送失败", and a reply without errorCode or
        // with broken JSON shows nothing.
        if (UtilString.isBlank(jsonStr))
            return;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("errorCode")) {
                String errorCode = jsonObject.getString("errorCode");
                if ("ACK".equals(errorCode)) {

                    forceDialog = new DialogMsgOpt(context, "患教公告发送成功", "确定", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_confirm_btn:
                                    forceDialog.dismiss();
                                    // RESULT_OK lets the caller know a message was sent; the
                                    // screen closes only after the user confirms the notice.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                    break;
                            }
                        }
                    });
                    forceDialog.show();
                } else {
                    Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses either dialog still showing so it does not outlive the activity's window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns the first local Patient whose accountNo matches, or null. Quotes are doubled, so
     * "a'b" becomes the condition accountNo='a''b'.
     */
    private Patient getPatient() {
        // 单引号转义，防止拼接的查询条件被篡改
        List<Patient> list = finalDb.findAllByWhere(Patient.class, "accountNo='" + patientAccountNo.replace("'", "''") + "'");
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

}
