/*
 * Shows one doctor's profile and work-time list, loaded by two requests that run at the same time.
 * The profile comes from an asynchronous post whose callback parses a Doctor, asks the handler to
 * redraw, and replaces the local FinalDb row for that account. A background thread fetches work
 * times synchronously and passes the raw JSON to the UI thread through the handler. The action
 * button then opens a chat with an existing friend, returns referral details to the caller, or
 * opens an invitation screen whose OK result closes this screen too.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.supplier.adapter.WorktimeListAdapterV2;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.qcloud.ui.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorFriendDetailActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private final static String GET_DOCTOR_DETAIL = "https://m.example/gateway/getDoctorInfo.action";
    private SharedPreferences sharedata;
    /**
     * Keeps the activity only through a WeakReference, so a queued message cannot keep a finished
     * screen alive. Messages that arrive after the activity has been collected are dropped. what 1
     * carries work-time JSON under "resultJsonStr", what 2 redraws the profile, and what 4 shows
     * msg.obj as a toast.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorFriendDetailActivity> mActivity;

        MyHandler(DoctorFriendDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorFriendDetailActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.afterGetWorkTimeSuccess(msg.getData()
                                .getString("resultJsonStr"));
                        break;
                    case 2: {
                        activity.initView();
                    }
                        break;
                    case 4: {
                        Toast.makeText(activity, (String) msg.obj,
                                Toast.LENGTH_SHORT).show();
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Read from the intent. When true, the action button opens a chat instead of the invite or
     * referral flows.
     */
    private boolean isFriend;
    private DoctorFriendDetailActivity.MyHandler handler;

    private String accountNo;
    private String friendAccountNo;
    private String doctorId;
    private String fromActivity;
    private String pic;
    private String worktime;

    private WorktimeListAdapterV2 listAdapter;
    /**
     * afterGetWorkTimeSuccess clears and refills this same list, then notifies listAdapter, which
     * was built over it in onCreate.
     */
    List<DoctorWorktime> worktimeList;
    private FinalDb finalDb;
    private Doctor doctor;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.tv_hospital_name)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.tv_hospital_level)
    private TextView hospLevelTV;
    @ViewInject(id = R.id.tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.tv_description)
    private TextView doctorDescTV;
    @ViewInject(id = R.id.tv_summary)
    private TextView doctorSummaryTV;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private CircleImageView doctorIconIV;
    @ViewInject(id = R.id.lv_worktime)
    private ListView mListView;

    private String description;
    private String summary;

    private Context context;
    private String actualPatientId;
    private String actualPatientInfo;
    private String patientAccountNo;
    /**
     * Set from the "recommendDoctor" extra. It selects the branch that hands referral data back
     * through setResult instead of inviting.
     */
    private boolean recommendDoctor = false;

    /**
     * The list and its adapter are set up before either request starts, so a fast work-time reply
     * finds them ready. The profile and work-time replies may arrive in either order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_doctor_friend_detail);

        handler = new DoctorFriendDetailActivity.MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        // Opens the app's local database at schema version 4. FinalDbUpdateListener receives the
        // version-change callbacks; the cached Doctor rows are written to this database in
        // onSuccess.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to an empty string when no login name has been stored.
        accountNo = sharedata.getString("loginname", "");
        friendAccountNo = getIntent().getStringExtra("friendAccountNo");
        doctorId = getIntent().getStringExtra("doctorId");
        isFriend = getIntent().getBooleanExtra("isFriend", false);
        recommendDoctor = getIntent().getBooleanExtra("recommendDoctor", false);
        getIntent().getStringExtra("fromActivity");

        worktimeList = new ArrayList<>();
        listAdapter = new WorktimeListAdapterV2(this, worktimeList);
        mListView.setAdapter(listAdapter);

        loadDoctor(friendAccountNo);
        new GetWorktimeSettingThread().start();
    }

    /**
     * Runs on the UI thread through handler message 2. It returns early while no profile has been
     * parsed.
     */
    private void initView() {
        if (doctor == null) {
            return;
        }
        doctorFullNameTV.setText(doctor.getName());
        doctorProTV.setText(doctor.getDepartmentName() + " " + doctor.getProfessional());
        doctorDepTV.setText(doctor.getHospitalName());
        // The hospital-level label is hidden when the value is blank and shown again otherwise, so
        // a reused view cannot keep a stale visibility.
        if (UtilString.isBlank(doctor.getHospitalLevel())) {
            hospLevelTV.setVisibility(View.GONE);
        }else {
            hospLevelTV.setText(doctor.getHospitalLevel());
            hospLevelTV.setVisibility(View.VISIBLE);
        }

        description = doctor.getDescription();
        if (description == null) {
            description = "";
        }
        doctorDescTV.setText(description);
        summary = doctor.getSummary();
        if (summary == null) {
            summary = "";
        }
        doctorSummaryTV.setText(summary);

        String url = doctor.getPic();
        if (url != null && !url.equals("")) {
            if (url.indexOf("http") < 0) {
                url = "http://image.example" + url;
            }
            String key = url.replaceAll("[^\\w]", "");
            Bitmap bitmap = mImageDownLoader.showCacheBitmap(key);
            if (bitmap == null) {
                final ImageView avatarView = doctorIconIV;
                // The URL is stored as the view's tag, and the callback compares it with the URL
                // it loaded. A late download for a different URL therefore cannot overwrite the
                // current avatar.
                avatarView.setTag(url);
                mImageDownLoader.downloadImage(url, null, new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {
                        if (avatarView != null && bitmap != null
                                && ((String) avatarView.getTag()).equals(url)) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    }
                });
            } else {
                doctorIconIV.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Returns silently when there is no network, which leaves the profile views empty. The request
     * is built from the fields friendAccountNo and doctorId, and doctorId is sent only when it is
     * present. The reply arrives in onSuccess.
     */
    private void loadDoctor(String accountNo) {
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("doctorAccountNo", friendAccountNo);
        if(doctorId != null){
            params.put("doctorId", doctorId);
        }
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(GET_DOCTOR_DETAIL, params, this);
    }

    /**
     * Needs an "errorCode" field equal to "ACK". A reply without that field is ignored, and any
     * other code shows the server's "message" as a toast.
     */
    private void afterGetWorkTimeSuccess(String returnStr) {
        if (TextUtils.isEmpty(returnStr))
            return;
        try {
            JSONObject resultJson = new JSONObject(returnStr);
            if (!resultJson.has("errorCode"))
                return;
            if (!"ACK".equals(resultJson.getString("errorCode"))) {
                Toast.makeText(this, resultJson.getString("message"),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // getJSONArray throws if "hospitals" is missing, and this happens before the clear
            // below. The catch then leaves the previous list on screen.
            JSONArray dataJsonArr = resultJson.getJSONArray("hospitals");

            worktimeList.clear();
            if (dataJsonArr != null && dataJsonArr.length() > 0) {
                Gson gson;
                JSONObject object;
                DoctorWorktime worktime;

                for (int i = 0; i < dataJsonArr.length(); i++) {
                    object = dataJsonArr.getJSONObject(i);
                    gson = new Gson();
                    // Each element of the array is mapped onto a DoctorWorktime by Gson, using the
                    // JSON field names.
                    worktime = gson.fromJson(object.toString(), DoctorWorktime.class);
                    worktimeList.add(worktime);
                }
            }
            listAdapter.notifyDataSetChanged();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the loading dialog and shows the given text as a short toast.
     */
    private void updatePicFailure(String returnStr) {
        this.hideLoadingDialog();

        Toast.makeText(context, returnStr, Toast.LENGTH_SHORT).show();
    }

    private ImageDownLoader mImageDownLoader;
    private String iconFilePath = null;
    private DialogSelect logoutDialog;
    private String today;


    /**
     * Target of the click binding declared on goBackIV. It dispatches on the view id: save_tv runs
     * the action flow and toback closes the screen.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.save_tv:
                toInvitePage();
                break;
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The friend check comes first, so a chat can open even before the profile has loaded. The
     * other branches need the parsed doctor and do nothing until it exists.
     */
    private void toInvitePage() {
        if (isFriend) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("identify", friendAccountNo);
            intent.putExtra("type", TIMConversationType.C2C);
            intent.putExtra("toAccountType", "doctor");
            context.startActivity(intent);
        }else if (doctor == null) {
            return;
        }else if (recommendDoctor){
            Intent intent = new Intent();
            intent.setClass(this, ReferralRecordAddActivity.class);
            intent.putExtra("toAccountNo", doctor.getAccountNo());
            intent.putExtra("toDoctorName", doctor.getName());
            intent.putExtra("recordType", "0");
            intent.putExtra("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
            intent.putExtra("actualPatientInfo", actualPatientInfo != null ? actualPatientInfo : "");
            intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
            intent.putExtra("fromType", "patient");
            // Instead of starting the referral screen, this branch returns an intent naming it,
            // plus empty-string defaults for the patient fields, to whichever activity started
            // this one.
            this.setResult(RESULT_OK, intent);
            finish();
        }
        else {
            Intent intent = new Intent();
            intent.setClass(this, DoctorFriendInviteActivity.class);
            intent.putExtra("doctorName", doctor.getName());
            intent.putExtra("toAccountNo", doctor.getAccountNo());
            intent.putExtra("sendType", "im");
            // Request code 27. onActivityResult does not check the code and reacts only to
            // RESULT_OK.
            startActivityForResult(intent, 27);
        }
    }

    /**
     * Any OK result from a child screen is passed upward as OK and closes this screen, so a
     * finished invitation unwinds back to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only replies for GET_DOCTOR_DETAIL are handled. The redraw is posted before the database
     * write. Every exception is swallowed, so a parse failure leaves the old doctor and no redraw,
     * while a later database failure still shows the profile.
     */
    @Override
    public void onSuccess(String url, String result) {
        try {
            if (TextUtils.equals(url, GET_DOCTOR_DETAIL)) {
                hideLoadingDialog();
                Log.d("获得医生信息", result);
                Gson gson = new Gson();
                this.doctor = gson.fromJson(result, Doctor.class);
                handler.sendEmptyMessage(2);

                // quotes are doubled so the account number cannot break out of the literal
                finalDb.deleteByWhere(Doctor.class, "accountNo='" + String.valueOf(friendAccountNo).replace("'", "''") + "'");
                finalDb.save(this.doctor);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onFailure(String returnStr) {
    }

    @Override
    public void onLoading(long total, long current) {
    }

    /**
     * Returns the target file's absolute path whenever external storage is mounted, even if
     * writing failed and the file was deleted. It returns an empty string when storage is not
     * mounted. Missing directories are created first.
     */
    public String savePhotoToSDCard(String path, String photoName, Bitmap bitmap) {
        String resultFilePath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, photoName);
            resultFilePath = file.getAbsolutePath();
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file);
                if (bitmap != null
                        && bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        fileOutputStream)) {
                    fileOutputStream.flush();
                }
            } catch (FileNotFoundException e) {
                file.delete();

                e.printStackTrace();
            } catch (IOException e) {
                file.delete();

                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultFilePath;
    }

    /**
     * 线程：获取医生出诊时间
     */
    private class GetWorktimeSettingThread extends Thread {
        @Override
        public void run() {
            super.run();

            try {
                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", friendAccountNo);
                // synPost blocks until the reply arrives, which is why this call runs in its own
                // thread and not in onCreate.
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.example/gateway/getDoctorWorkTimeSetting.action", params);
                Log.e("请求返回", result);
                Message message = handler.obtainMessage(1);
                // The key "resultJsonStr" must match the key that handler case 1 reads.
                message.getData().putString("resultJsonStr", result);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
        }
    }
}
