/*
 * Shows one patient's profile to the logged-in doctor and lets the doctor edit it, edit its memo,
 * start a chat or remove the patient. The patient comes from the launching intent if present.
 * Otherwise it is looked up by account number in the local FinalDb table, and failing that it is
 * fetched over the network, with the reply cached locally. Every network call passes this activity
 * as its callback, and onSuccess tells the replies apart by URL, treating an "ACK" error code as
 * success. Chat and removal replies become handler messages 1 and 3, which leave the screen, and
 * both back paths return the current patient and an isUpdate flag to the caller.
 */
package com.cyvonor.supplier.activity;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.DisplayUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 患者详情界面
 */
public class PatientActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Request code for the profile editor, matched in onActivityResult. Request codes are separate
     * from the handler's message codes, so sharing the value 1 with handler case 1 causes no
     * clash.
     */
    private static final int UPDATE_PATIENT_INFO = 1;

    private Context context;
    @ViewInject(id = R.id.account_iv_pic, click = "click")
    private MyRoundImageView2 accountIconIV;
    @ViewInject(id = R.id.account_tv_account_no)
    private TextView accountNoTV;
    @ViewInject(id = R.id.account_tv_sex)
    private TextView sexTV;
    @ViewInject(id = R.id.account_tv_marriage)
    private TextView mgeTV;
    @ViewInject(id = R.id.account_tv_birthday)
    private TextView birthdayTV;
    @ViewInject(id = R.id.account_tv_mobile)
    private TextView mobileTV;
    @ViewInject(id = R.id.account_tv_location)
    private TextView locationTV;
    @ViewInject(id = R.id.account_tv_name)
    private TextView nameTV;
    @ViewInject(id = R.id.tv_patient_name)
    private TextView tvPatientName;
    @ViewInject(id = R.id.account_tv_fullname)
    private TextView fullNameTV;
    @ViewInject(click = "click", id = R.id.account_button_remove)
    private Button btnRemove;

    @ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
    private Button chatBtn;

    private SharedPreferences sharedata;
    /**
     * Login name of the current doctor, read from the "data" preferences in onCreate (empty string
     * when absent). It is sent as doctorAccountNo in the fetch and removal requests and stamped on
     * the cached patient.
     */
    private String doctorAccountNo;
    private Patient patient;
    private String patientAccountNo;
    /**
     * Set by initView: false when the patient's guest value is 1 or 2, true otherwise.
     */
    private boolean isRealPatient = false;
    private DialogSelect dialog;
    @ViewInject(id = R.id.account_tv_memo_hint)
    private TextView memoHintTV;
    @ViewInject(id = R.id.account_iv_8)
    private ImageView iv8;
    @ViewInject(click = "click", id = R.id.rl_memo)
    private RelativeLayout rlMemo;
    @ViewInject(click = "click", id = R.id.rl_edit_patient)
    private RelativeLayout editPatientBtn;
    private FinalDb finalDb;
    /**
     * Becomes true once the profile editor returns RESULT_OK. It is handed back on both back paths
     * so the caller knows the patient changed.
     */
    private boolean isUpdate = false;

    private static final int UPDATE_PATIENT_MEMO = 2;

    /**
     * Created while the activity is being constructed, so it runs on the main thread's looper.
     * onSuccess sends what 1 after a chat is created and what 3 after removal succeeds.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Opens the chat screen by implicit action. The chatId read here was assigned
                    // in onSuccess before this message was sent, so it belongs to the chat just
                    // created.
                    Intent intent = new Intent();
                    intent.setAction("com.cyvonor.supplier.activity.chat");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("patient", patient);
                    intent.putExtras(bundle);
                    intent.putExtra("chatId", chatId);
                    intent.putExtra("fromAccountNoNotify", patient.getAccountNo());
                    intent.putExtra("userId", patient.getAccountNo());
                    intent.putExtra("fromView", "patientRecord");

                    startActivity(intent);
                    PatientActivity.this.finish();

                    break;
                case 2:
                    // Puts the bitmap cached under the patient's account number into the avatar
                    // view.
                    accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
                    break;
                case 3:
                    Log.e("删除患者", "删除患者");

                    // Removes the local row and tells listeners through the action.deletePatient
                    // broadcast. It then returns finish=true with the removed account number, so
                    // the caller can drop that patient, e.g. deleting "p100" sends patient="p100"
                    // and deleteAccountNo="p100".
                    String accountNo = patient.getAccountNo();
                    finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSql(patient.getAccountNo()) + "'");

                    Intent intentBroadcast = new Intent();
                    intentBroadcast.putExtra("patient", accountNo);
                    intentBroadcast.setAction("action.deletePatient");
                    sendBroadcast(intentBroadcast);

                    Intent intent1 = new Intent();
                    intent1.putExtra("finish", true);
                    intent1.putExtra("deleteAccountNo", accountNo);
                    setResult(RESULT_OK, intent1);
                    PatientActivity.this.finish();
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        this.context = this;
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Opens the app's local database at schema version 4, passing the listener that handles
        // version upgrades.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        setContentView(R.layout.activity_patient);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        // Resolution order is intent extra, then local table, then network. initView runs only
        // once a patient exists.
        patient = (Patient) this.getIntent().getSerializableExtra("patient");
        if (patient != null) {
            initView();
        } else {
            this.patientAccountNo = this.getIntent().getStringExtra("patientAccountNo");
            if (patientAccountNo != null) {
                Log.e("patientAccountNo!=null", patientAccountNo);
                // Takes the first matching row. An empty result makes get(0) throw, which is
                // caught here, leaving patient null so the network branch runs.
                try {
                    List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='" + escapeSql(patientAccountNo) + "'");
                    Log.e("patientList", "" + patientList.size());
                    patient = patientList.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (patient == null) {
                    // With no network nothing is requested, and the views keep their layout
                    // defaults.
                    if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
                        Map<String, String> map = new HashMap<>();
                        map.put("fromAccountNo", patientAccountNo);
                        map.put("doctorAccountNo", doctorAccountNo);
                        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.healthapp.example/gateway/getPatient.action", map, this);
                    }
                } else {
                    Log.e("patient!=null", "来自数据库");
                    initView();
                }
            }
        }
    }

    /**
     * 转义 SQL 字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil. Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 初始化界面数据
     */
    private void initView() {
        try {
            String detail = patient.getMemo();
            accountNoTV.setText(patient.getAccountNo());// 账户号码
            mobileTV.setText(patient.getMobile());// 手机号码

            sexTV.setText(patient.getSex());// 性别
            mgeTV.setText(patient.getMarriage());
            // The birthday field shows the age number, and a null age shows as blank.
            birthdayTV.setText(patient.getAge() != null ? (patient.getAge() + "") : "");

            locationTV.setText(patient.getCityName());

            nameTV.setText(patient.getFullName());
            tvPatientName.setText(patient.getFullName());
            // Guest values 1 and 2 disable the memo row and shrink its arrow iv8 to 0×0 before
            // hiding it. Any other value hides the edit row and gives the arrow a 25dp right
            // margin instead.
            if (patient.getGuest() == 1 || patient.getGuest() == 2) {
                isRealPatient = false;
                memoHintTV.setText("备注");
                rlMemo.setEnabled(false);

                if (iv8 != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv8.getLayoutParams();
                    lp.width = 0;
                    lp.height = 0;
                    iv8.setLayoutParams(lp);
                    iv8.setVisibility(View.GONE);
                }
            } else {
                isRealPatient = true;
                editPatientBtn.setVisibility(View.GONE);

                if (iv8 != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv8.getLayoutParams();
                    // Converts 25dp to pixels for the current screen density before using it as a
                    // margin.
                    lp.rightMargin = DisplayUtil.dip2px(this, 25);
                    iv8.setLayoutParams(lp);
                }
            }

            // Without a picture, a default icon path is chosen by sex. An empty sex counts as "男",
            // and a sex other than "男" or "女" leaves picUrl unchanged.
            String picUrl = patient.getPic();
            if (TextUtils.isEmpty(picUrl)) {
                String sex = patient.getSex();
                if (TextUtils.isEmpty(sex)) {
                    sex = "男";
                }
                if (sex.equals("男")) {
                    picUrl = "/media/account/icon_man.png";
                } else if (sex.equals("女")) {
                    picUrl = "/media/account/icon_women.png";
                }
            }
            // picUrl is a server-relative path, so the image host is prefixed, e.g.
            // "/media/account/icon_man.png" becomes that host plus this path.
            String url = "http://image.healthapp.example" + picUrl;
            refreshImageView(accountIconIV, url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 点击事件处理
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                Intent intent = new Intent();
                // Same result as onBackPressed, so the title-bar back button and the system back
                // key report identically.
                intent.putExtra("isUpdate", isUpdate);
                intent.putExtra("patient", patient);
                setResult(RESULT_OK, intent);
                finish();

                break;
            case R.id.rl_edit_patient:
                // The edit and memo rows do nothing until a patient has been loaded.
                if (patient == null) {
                    break;
                }
                Intent intentEdit = new Intent(this, UpdatePatientInfoActivity.class);
                intentEdit.putExtra("patient", patient);
                intentEdit.putExtra("account", patient.getAccountNo());
                startActivityForResult(intentEdit, UPDATE_PATIENT_INFO);

                break;
            case R.id.account_button_remove:
                showDeleteConfirmDialog();
                break;

            case R.id.doctor_detail_btn_chat:
                GoToChat(this);
                break;

            case R.id.rl_memo:// 进入编辑备注页面
                if (patient == null) {
                    break;
                }
                Intent intentMemo = new Intent(this, EditActivity.class);
                // EditActivity receives the current memo as "content" and is expected to reply
                // with a "memo" extra.
                intentMemo.putExtra("number", false);
                intentMemo.putExtra("isWide", false);
                intentMemo.putExtra("content", patient.getMemo());
                intentMemo.putExtra("patient", patient);
                startActivityForResult(intentMemo, UPDATE_PATIENT_MEMO);

                break;
        }
    }

    private void showDeleteConfirmDialog() {
        // The cancel row only dismisses the dialog. The confirm row sends the removal request
        // first and then dismisses, and the outcome arrives later in onSuccess.
        dialog = new DialogSelect(context, "您确定要删除该患者吗？", "", "确定", null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        removePatient(PatientActivity.this);
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * 删除患者
     */
    private void removePatient(final Context context) {
        // 判断网络状态
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            // Offline, removal is refused with a toast and nothing is deleted locally.
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("doctorAccountNo", doctorAccountNo);
            Log.e("doctorAccountNo", doctorAccountNo);
            // Sent together with doctorAccountNo so the server removes only this doctor–patient
            // link.
            map.put("patientAccountNo", patient.getAccountNo());
            Log.e("patientAccountNo", patient.getAccountNo());
            WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.healthapp.example/gateway/delDoctorPatient.action", map, this);
        }
    }

    private String chatId;
    private String newFriend;

    private void GoToChat(final Context context) {
        // Reads the login name again from the same preferences rather than using doctorAccountNo.
        SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String loginname = data.getString("loginname", "");
        // 判断网络状态
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            // Offline, the chat button silently does nothing.
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("fromAccountNo", loginname);
        Log.e("fromAccountNo", loginname);
        map.put("toAccountNo", patient.getAccountNo());
        Log.e("toAccountNo", patient.getAccountNo());
        // Both account types are fixed, so the chat is always opened from the doctor side toward
        // the patient.
        map.put("fromAccountType", "doctor");
        map.put("toAccountType", "patient");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.healthapp.example/gateway/addChat.action", map, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPDATE_PATIENT_INFO && resultCode == RESULT_OK) {
            // Replaces the patient with the edited copy and redraws, so the caller later receives
            // the edited data.
            patient = (Patient) data.getSerializableExtra("patient");
            isUpdate = true;
            initView();
        } else if (requestCode == UPDATE_PATIENT_MEMO && resultCode == RESULT_OK) {
            String memo = data.getStringExtra("memo");

            // An empty memo leaves the existing memo in place.
            if (!TextUtils.isEmpty(memo)) {
                patient.setMemo(memo);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Sets the result before super.onBackPressed finishes the activity, so the caller receives
        // it.
        Intent intent = new Intent();
        intent.putExtra("isUpdate", isUpdate);
        intent.putExtra("patient", patient);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onSuccess(String url, String t) {
        // The same JSON is parsed twice: once as Result to check the error code, then as Patient
        // for the profile itself.
        if (TextUtils.equals(url, "http://m.healthapp.example/gateway/getPatient.action")) {
            Gson gson = new Gson();
            Result result = gson.fromJson(t, Result.class);
            Log.e("收到患者信息", t);
            if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                patient = gson.fromJson(t, Patient.class);
                if (patient != null) {
                    Log.e("patient!=null", "来自网络");
                    initView();
                    // Deleting any row with this account number before saving keeps a single
                    // cached copy per patient. doctorAccountNo is stamped on it first, so the row
                    // is tied to the current doctor.
                    finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSql(patient.getAccountNo()) + "'");
                    patient.setDoctorAccountNo(doctorAccountNo);
                    finalDb.save(patient);
                }

            }
        } else if (TextUtils.equals(url, "http://m.healthapp.example/gateway/addChat.action")) {
            Result result = new Gson().fromJson(t, Result.class);
            if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                // Stores the chat id before sending message 1, which the handler reads when
                // building the chat intent.
                chatId = result.getChatId();
                newFriend = "N";
                handler.sendEmptyMessage(1);

            } else if (result != null) {
                Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (TextUtils.equals(url, "http://m.healthapp.example/gateway/delDoctorPatient.action")) {
            Log.e("删除患者成功", "删除患者成功");
            Result result = new Gson().fromJson(t, Result.class);
            // Local deletion and leaving the screen happen only after the server acknowledges, via
            // handler case 3.
            if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                handler.sendEmptyMessage(3);

            } else if (result != null) {
                Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFailure(String url) {

    }
}
