/*
 * Shows the logged-in doctor's profile and offers logout. onCreate draws a cached copy from the
 * data preferences at once, then asks the gateway for a fresh copy; onSuccess parses that reply,
 * stores it back as the cache and redraws through the handler. initView fills the text views and
 * finds the portrait in three steps: the shared in-memory ImageCache, then a file under external
 * storage, then a download on a worker thread that reports back with handler message 1. Confirming
 * logout in the dialog signs out of the IM login and, on success, clears the stored login and
 * opens LoginActivity.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.qcloud.presentation.business.LoginBusiness;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * As a WebRequestUtils callback, this activity gets each asynchronous reply in onSuccess with the
 * request URL first and the body second.
 */
public class AccountActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private Context context;
    private SharedPreferences sharedata;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private ImageView doctorIconIV;
    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.doctor_detail_tv_summary)
    private TextView doctorSummaryTV;

    @ViewInject(id = R.id.doctor_detail_tv_desc)
    private TextView doctorDescTV;

    @ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
    private Button chatBtn;
    private DialogSelect dialog;
    @ViewInject(click = "click", id = R.id.account_button_left)
    private RelativeLayout leftBtn;
    private String doctorName, doctorAccountNo;
    private Doctor doctor;
    private Bitmap iconBitmap;
    private String iconFilePath;
    /**
     * Set in onCreate and written as the cache date in onSuccess, so a reply is stamped with the
     * day the screen opened, not the day the reply arrived.
     */
    private String today;
    /**
     * The handler is built without a Looper argument while the activity is constructed on the main
     * thread, so every case here runs on that thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Case 1 has no break: after setting the downloaded icon it continues into
                    // case 2, and initView then finds the same bitmap in the memory cache.
                    doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                case 2:
                    initView();
                    break;
                case 3:  //logout ok
                    // Blanks the login name and this account's two IM signature keys; commit
                    // writes them synchronously before LoginActivity is started.
                    SharedPreferences.Editor editor = getSharedPreferences().edit();
                    editor.putString("loginname", "");
                    editor.putString("IMUserSig_" + doctorAccountNo, "");
                    editor.putString("IMUserSigExpireTime_" + doctorAccountNo, "");
                    editor.commit();
                    Intent mainIntent = new Intent(AccountActivity.this, LoginActivity.class);
                    startActivity(mainIntent);
                    AccountActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_account);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // The cache key joins a prefix with the account, so account "d01" reads "doctord01". If
        // that key is missing or fails to parse, doctor stays null and nothing is drawn until the
        // gateway answers.
        String docjson = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!docjson.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(docjson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }
        // The stored update date is only logged; the fresh load below runs whatever its value is.
        String lastupdatedate = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
        today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
        Log.d("医生信息更新日期", today + "/" + lastupdatedate);
        // Runs after the cached draw, so the screen is already filled before the network reply
        // arrives.
        loadDoctor(doctorAccountNo);
    }

    // 初始化应该显示的内容
    private void initView() {
        // Does nothing while doctor is null. It runs again on each message 1 or 2, so every step
        // in it must tolerate being repeated.
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
            doctorDescTV.setText(doctor.getDescription());
            doctorSummaryTV.setText(doctor.getSummary());
            doctorName = doctor.getName();
            final String iconDirPath = Environment.getExternalStorageDirectory() + "/.anansupplier/account/icon/";
            File iconDir = new File(iconDirPath);
            if (!iconDir.exists()) {
                iconDir.mkdirs();
            }
            // A picture path without a dot is skipped, and no icon is shown. The suffix keeps the
            // dot, so picture "x/p.jpg" for account "d01" gives the local file d01.jpg in the icon
            // directory.
            if (doctor.getPic() != null && doctor.getPic().contains(".")) {
                String suffix = doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
                iconFilePath = iconDirPath + File.separator + doctor.getAccountNo() + suffix;
                final File iconFile = new File(iconFilePath);
                // The memory cache is keyed by account number, so a later screen for the same
                // account skips both the disk and the network.
                if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {  // 已经载入在内存，直接显示
                    doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                } else if (iconFile.exists()) {                                 // 本地文件存在，直接显示
                    ImageCache.getInstance().save(doctor.getAccountNo(), BitmapUtil.getBitmap(iconFilePath));
                    doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                } else {                                                      // 获取图标
                    String picPath = doctor.getPic();
                    String picUrl = "";
                    // A bare file name gets the account media folder on the image host put in
                    // front of it. A path that contains a slash is appended straight to the host,
                    // so it needs a leading slash.
                    if (picPath.indexOf("/") < 0) {
                        picUrl = "http://image.service.example/media/account/" + picPath;// 补全服务器路径
                    } else {
                        picUrl = "http://image.service.example" + picPath;// 补全服务器路径
                    }
                    // The URL is marked as downloading before the thread starts, so repeated
                    // initView calls during one download do not start a second one.
                    if (!ImageCache.getInstance().isDownloading(picUrl)) {
                        ImageCache.getInstance().addDownloadingUrl(picUrl);
                        final String url = picUrl;
                        new Thread() {
                            public void run() {
                                try {
                                    URL iconUrl = new URL(url);
                                    InputStream is = iconUrl.openStream();
                                    Bitmap tempBp = BitmapFactory.decodeStream(is);
                                    is.close();
                                    // A stream that does not decode to a bitmap counts as a failed
                                    // download and writes no file.
                                    if (tempBp == null) {
                                        ImageCache.getInstance().recordDownloadFailure(url);
                                        return;
                                    }
                                    ImageCache.getInstance().save(doctor.getAccountNo(), tempBp);
                                    // The screen is updated before the disk write, so the icon
                                    // appears without waiting for the file to be saved.
                                    handler.sendEmptyMessage(1);
                                    this.setPriority(Thread.MIN_PRIORITY);
                                    Thread.yield();
                                    try {
                                        iconFile.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(iconFile);
                                        // Writes the bitmap as PNG at quality 100 to the file that
                                        // the next initView will find on disk.
                                        tempBp.compress(Bitmap.CompressFormat.PNG,
                                                100, fos);
                                        fos.flush();
                                        fos.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                } catch (IOException e) {
                                    ImageCache.getInstance().recordDownloadFailure(url);
                                    e.printStackTrace();
                                }
                                super.run();
                            }
                        }.start();
                    }
                }
            }
        }
    }

    private void loadDoctor(String docAcctNo) {
        // Without a network it returns silently, and the cached profile stays on screen.
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", docAcctNo);
        WebRequestUtils webUtil = WebRequestUtils.getInstance(getApplicationContext());
        // The reply comes back through onSuccess, which recognizes it by this same URL string.
        webUtil.asynPost("https://m.service.example/gateway/getDoctorInfo.action", params, this);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.account_button_left:
                showExitDialog();
                break;
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * 显示退出提示
     */
    private void showExitDialog() {
        dialog = new DialogSelect(context, "是否确认注销此账户", "退出", null, null, new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                switch (vv.getId()) {
                    // Confirm starts the logout without closing the dialog. Success sends message
                    // 3; failure sends message 4, which the handler has no case for, so nothing
                    // more happens.
                    case R.id.rl_confirm:
                        LoginBusiness.logout(new TIMCallBack() {
                            @Override
                            public void onError(int arg0, String arg1) {
                                Log.e("", "MI PUSH REGISTER FAILURE");
                                handler.sendEmptyMessage(4);
                            }

                            @Override
                            public void onSuccess() {
                                Log.e("", "MI PUSH REGISTER SUCCESS");
                                handler.sendEmptyMessage(3);
                            }
                        });
                        break;
                    case R.id.rl_cancel:
                        // Cancel only closes the dialog and keeps the user logged in.
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onLoading(long count, long current) {

    }

    @Override
    public void onSuccess(String arg0, String arg1) {
        // Replies for any other URL are ignored.
        if (TextUtils.equals(arg0, "https://m.service.example/gateway/getDoctorInfo.action")) {
            Gson gson = new Gson();
            Log.d("获得医生信息", arg1);
            // Parses the reply and redraws it, stores the raw JSON with today's date as the cached
            // copy for the next start, then parses and redraws once more. Malformed JSON is logged
            // and the reply is ignored.
            try {
                doctor = gson.fromJson(arg1, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }
            // initView is reached through the handler rather than called here, so the view work
            // happens on the thread that owns the handler.
            handler.sendEmptyMessage(2);
            // For account "d01" this writes the keys doctord01 and doctorupdatedated01, the same
            // keys onCreate reads on the next start.
            sharedata.edit().putString("doctor" + doctorAccountNo, arg1).putString("doctorupdatedate" + doctorAccountNo, today).commit();
            doctor = new Gson().fromJson(arg1, Doctor.class);
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * A failed request changes nothing, so any cached profile stays visible.
     */
    @Override
    public void onFailure(String arg1) {
    }

}
