/*
 * Lets the user choose who receives patient education: all patients, a group, or individual
 * patients. The current choice comes in through the "userType" extra and is shown by making one of
 * three check images visible. Choosing "all" returns at once. Choosing group or patient opens a
 * picker with request code 10, passing the existing "userJson" along. onActivityResult adds the
 * chosen "userType" to the picker's result intent and passes that intent back to the caller.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;

import net.tsz.afinal.annotation.view.ViewInject;

public class PatientEducationUserTypeActivity extends BaseActivity {
    private Context context;

    /**
     * Set by click before a picker opens, so onActivityResult reports the button that was pressed.
     */
    private String userType;
    /**
     * Earlier selection JSON, passed unchanged to either picker so it can pre-mark entries.
     */
    private String userJson;
    @ViewInject(id = R.id.imageView1)
    private ImageView iv1;
    @ViewInject(id = R.id.imageView2)
    private ImageView iv2;
    @ViewInject(id = R.id.imageView3)
    private ImageView iv3;

    @ViewInject(click = "click", id = R.id.rl_all)
    private RelativeLayout allRL;
    @ViewInject(click = "click", id = R.id.rl_group)
    private RelativeLayout groupRL;
    @ViewInject(click = "click", id = R.id.rl_patient)
    private RelativeLayout patientRL;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    private DialogSelect existDialog;

    /**
     * Login name read from the "data" preferences; onCreate reads it, but the code shown does not
     * use it.
     */
    private String doctorAccountNo;
    private SharedPreferences sharedata;

    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_education_user_type);
        context = this;
        handler = new MyHandler(this);

        sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");


        Intent intent = getIntent();
        userType = intent.getStringExtra("userType");
        userJson = intent.getStringExtra("userJson");

        initUserTypeView();


    }

    private void initUserTypeView() {
        // A value other than "all", "group" or "patient" leaves all three images at their layout
        // defaults.
        if (userType.equals("all")) {
            iv1.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.INVISIBLE);
            iv3.setVisibility(View.INVISIBLE);
        } else if (userType.equals("group")) {
            iv1.setVisibility(View.INVISIBLE);
            iv2.setVisibility(View.VISIBLE);
            iv3.setVisibility(View.INVISIBLE);
        } else if (userType.equals("patient")) {
            iv1.setVisibility(View.INVISIBLE);
            iv2.setVisibility(View.INVISIBLE);
            iv3.setVisibility(View.VISIBLE);
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.rl_all:
                userType = "all";
                Intent intentAll = new Intent();
                intentAll.putExtra("userType", userType);
                // "all" needs no member list, so an empty userJson is returned.
                intentAll.putExtra("userJson", "");
                setResult(RESULT_OK, intentAll);
                this.finish();
                break;
            case R.id.rl_group:
                userType = "group";
                Intent intent = new Intent();
                intent.setClass(context, PatientEducationSelectGroupActivity.class);
                intent.putExtra("userJson", userJson);
                intent.putExtra("userType", userType);
                // Both pickers use request code 10; onActivityResult tells them apart only through
                // the userType saved here.
                startActivityForResult(intent, 10);

                break;
            case R.id.rl_patient:
                userType = "patient";
                Intent intentSelectPatient = new Intent();
                intentSelectPatient.setClass(context, PatientEducationSelectPatientActivity.class);
                intentSelectPatient.putExtra("userJson", userJson);
                intentSelectPatient.putExtra("userType", userType);
                startActivityForResult(intentSelectPatient, 10);

                break;
            case R.id.toback:
                finish();
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker, or one that returns no intent, leaves this screen open so the user
        // can choose again.
        if (data != null && resultCode == RESULT_OK && requestCode == 10) {
            // The picker's intent is reused as this activity's result, so its "userJson" goes to
            // the caller along with the type.
            data.putExtra("userType", userType);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Holds the activity only weakly, so a pending message does not keep a destroyed activity in
     * memory.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationUserTypeActivity> mActivity;

        MyHandler(PatientEducationUserTypeActivity activity) {
            mActivity = new WeakReference<PatientEducationUserTypeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientEducationUserTypeActivity theActivity = mActivity.get();
            // The activity has already been collected, so the message is dropped.
            if (theActivity == null) {
                return;
            }
            theActivity.hideLoadingDialog();

            // Only what == 1 shows a toast; every other message just hides the loading dialog.
            if (msg.what == 1) {
                Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onDestroy() {

        // The dialog is dismissed before super.onDestroy so it does not outlive its window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }


}
