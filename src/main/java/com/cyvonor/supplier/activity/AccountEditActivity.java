/*
 * Shows the signed-in doctor's profile and lets it be edited. A cached copy from shared
 * preferences is rendered at once, then the server copy is fetched and rendered over it. An avatar
 * change runs through a chain of activity results (option chooser, camera or gallery, crop), then
 * a file upload and a profile update on background threads. Each step reports back through
 * MyHandler message codes, so view updates run on the main thread. Description and summary are
 * edited in AccountUpdateActivity and written back on return. Logout goes through the IM SDK, then
 * clears local IM state, this doctor's stored patients and login preferences, and restarts at the
 * splash screen.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the getDoctorInfo response through WebRequestUtils.CallBack; only onSuccess does work,
 * while onFailure and onLoading have empty bodies.
 */
public class AccountEditActivity extends BaseActivity  implements WebRequestUtils.CallBack<String>{
    /**
     * Parsed profile; stays null until the cached JSON or a server reply parses, and initView does
     * nothing while it is null.
     */
    private Doctor doctor;
    private Context context;
    private String iconFilePath;
    /**
     * Opened in onCreate and used by logoutSuccess to delete this doctor's patients.
     */
    private FinalDb finalDb;
    private ImageDownLoader mImageDownLoader;
    private DialogSelect logoutDialog;
    /**
     * Login name read from the "loginname" preference, empty string if none; it is the suffix of
     * every per-account preference key and the account parameter of each request.
     */
    private String doctorAccountNo;
    private String fromActivity;
    /**
     * Server path of the newly uploaded avatar, set by the upload thread and read by
     * updateDoctorPicThread and onSuccess; stays null until an upload in this instance succeeds.
     */
    private String pic;
    /**
     * Full texts kept non-null by initView and onActivityResult; the views may show truncated
     * forms, but the editor always receives these full values.
     */
    private String description;
    private String summary;
    /**
     * Date string computed in onCreate and saved as the profile's last update date when the server
     * reply arrives.
     */
    private String today;
    private SharedPreferences sharedata;
    /**
     * Created in onCreate on the main thread, so messages sent from worker threads or SDK
     * callbacks are handled on the main thread.
     */
    private MyHandler handler;


    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private ImageView doctorIconIV;
    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.doctor_detail_tv_desc)
    private TextView doctorDescTV;
    @ViewInject(id = R.id.doctor_detail_tv_summary)
    private TextView doctorSummaryTV;
    @ViewInject(id = R.id.doctor_detail_btn_chat,click="click")
    private Button chatBtn;
    @ViewInject(id = R.id.toback,click="click")
    private ImageView goBackIV;
    @ViewInject(id = R.id.account_button_left,click="click")
    private RelativeLayout rlLogout;
    @ViewInject(id = R.id.rl_edit_pic,click = "click")
    private RelativeLayout editPicRL;
    @ViewInject(id = R.id.rl_description,click = "click")
    private RelativeLayout rlDescription;
    @ViewInject(id = R.id.rl_summary,click = "click")
    private RelativeLayout rlSummary;
    @ViewInject(id = R.id.rl_worktime,click = "click")
    private RelativeLayout rlWorktime;
    @ViewInject(id = R.id.iv_business_card, click = "click")
    private ImageView ivBusinessCard;

    /**
     * Request codes for onActivityResult in the avatar chain: gallery pick, camera capture and
     * crop finished.
     */
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_CHOOSE_PHONE = 6;
    private static final int FLAG_CROP=12;
    private static final int FLAG_MODIFY_FINISH = 7;
    private static final int FLAG_PICK_LOCATION = 8;
    private static final int FLAG_PICK_MARRIAGE = 9;
    private static final int FLAG_PICK_GENDER = 10;
    private static final int FLAG_PICK_DATE=11;
    /**
     * Camera output file name, set when the camera is launched and read when its result returns;
     * being static, it outlives this instance within the same process.
     */
    private static String localTempImageFileName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_account_edit);
        // Must exist before anything can post to it, including callbacks started later in
        // onCreate.
        handler = new MyHandler(this);
        // 实例化图片下载器ImageDownLoader
        mImageDownLoader = new ImageDownLoader(context);
        // Opens the local database at schema version 4; FinalDbUpdateListener receives upgrade
        // events.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        //加载Doctor数据
        sharedata=context.getSharedPreferences("data", context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        // The cached profile JSON is keyed by account, e.g. account "d100" gives the key
        // "doctord100".
        String tmpStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!tmpStr.equals("")) {
            Gson gson = new Gson();
            try {
                // A parse failure leaves doctor null, so the views stay empty until the server
                // reply arrives.
                doctor = gson.fromJson(tmpStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }
        // Only logged here; onSuccess is where this date key is written.
        String doctorUpdateDate = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
        today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
        Log.d("医生信息更新日期", today + "/" + doctorUpdateDate);
        Intent intent = getIntent();
        fromActivity = intent.getStringExtra("fromActivity");
        if (fromActivity != null) {
            if (fromActivity.equals("mine")) {

            }
        }
        // Runs whether or not a cache existed, so the cached view is always replaced once the
        // server answers.
        loadDoctor(doctorAccountNo);
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
            description = doctor.getDescription();
            if (description == null) {
                description = "";
            }
            String sub = description;
            // Long texts are cut to 42 characters plus an ellipsis, e.g. a 50-character
            // description shows its first 42 characters followed by "...".
            if (sub.length() > 42) {
                sub = description.substring(0, 42) + "...";
            }
            doctorDescTV.setText(sub);
            summary = doctor.getSummary();
            if (summary == null) {
                summary = "";
            }
            sub =  summary;
            if (sub.length() > 42) {
                sub = summary.substring(0, 42) + "...";
            }
            doctorSummaryTV.setText(sub);

            String doctorPic = doctor.getPic();
            if (doctorPic != null && !doctorPic.equals("")) {
                // A relative path gets the image host prefixed, e.g. "/a/b.png" becomes the host
                // plus "/a/b.png"; any value containing "http" is used as is.
                if (doctorPic.indexOf("http") < 0) {
                    doctorPic = "http://image.medsupplier.example" + doctorPic;
                }
                // The cache key is the URL with every non-word character removed.
                String doctorId = doctorPic.replaceAll("[^\\w]", "");
                Bitmap bitmap = mImageDownLoader.showCacheBitmap(doctorId);
                if (bitmap == null) {
                    final ImageView imageView = doctorIconIV;
                    // The tag marks which URL this view currently wants; if initView runs again
                    // with another picture, a late result for the old URL fails the check below
                    // and is dropped.
                    imageView.setTag(doctorPic);
                    mImageDownLoader.downloadImage(doctorPic, null, new ImageDownLoader.onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (imageView != null && bitmap != null) {
                                if (((String) imageView.getTag()).equals(url)) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
                } else {
                    doctorIconIV.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void loadDoctor(String doctorAccountNo) {
        // With no network the call returns silently and the cached view stays.
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
        // The reply comes back to onSuccess, which matches on this exact URL string, so both
        // literals must stay identical.
        requestUtils.asynPost("https://m.medsupplier.example/gateway/getDoctorInfo.action", params, this);
    }

    /**
     * 头像更新失败
     */
    private void updatePicFailure(String errorMsg) {
        // Closes the dialog opened by uploadFile before showing the error.
        hideLoadingDialog();
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    private void refreshPicView() {

        // Reloads the whole profile so the new avatar path comes back from the server and initView
        // redraws it.
        loadDoctor(doctorAccountNo);
    }

    private void logoutDialog() {
        Intent intent = new Intent();
        // Target of handler message 5; opens LogoutActivity with the bottom slide animation.
        intent.setClass(AccountEditActivity.this, LogoutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    private void updateDoctorPic() {
        // A new thread is needed because synPost blocks until the server answers.
        updateDoctorPicThread updateDoctorPicThread = new updateDoctorPicThread();
        updateDoctorPicThread.start();
    }

    /**
     * Sends the uploaded path in pic as the doctor's new avatar; an "ACK" errorCode posts message
     * 10, and any other reply, a non-JSON reply or an exception falls through to message 12.
     */
    private class updateDoctorPicThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("pic", pic);
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String result = requestUtils.synPost("http://m.medsupplier.example/gateway/updateDoctorPic.action", params);
                Log.e("请求返回", result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("errorCode") && "ACK".equals(json.getString("errorCode"))) {

                        handler.sendEmptyMessage(10);
                        // Returning here skips the failure message below.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = handler.obtainMessage(12);
            msg.getData().putString("errorMsg", "更新失败,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }


    /**
     * Runs only after the IM SDK reports a successful logout (message 3).
     */
    private void logoutSuccess() {
        //清空IM全局变量
        UserInfo.getInstance().setId(null);
        MessageEvent.getInstance().clear();//清除所有会话
        FriendshipInfo.getInstance().clear();//清除所有好友关系

        // Single quotes are doubled so the account stays inside the SQL literal, e.g. o'neil
        // becomes 'o''neil'.
        finalDb.deleteByWhere(Patient.class,"doctorAccountNo='"+ doctorAccountNo.replace("'", "''") +"'");// 删除当前医生下的患者

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // An empty login name means the next start has no signed-in account; the IM signature and
        // its expiry for this account are blanked, and the first-use flag is set back to true.
        editor.putString("loginname", "");
        editor.putString("IMUserSig_"+doctorAccountNo, "");
        editor.putString("IMUserSigExpireTime_"+doctorAccountNo, "");
        editor.putBoolean("emchatfirstuse"+doctorAccountNo, true);
        // commit writes synchronously, so the cleared values are stored before the activity
        // finishes and background processes are killed.
        editor.commit();
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK makes the splash screen the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        //使用系统api杀死APK相关进程
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks the system to kill this package's background processes.
        am.killBackgroundProcesses(getPackageName());
    }

    private void gotoLoginPage() {
    }

    /**
     * Single handler for every view injected with click="click"; request codes 1 and 2 pair with
     * the matching branches in onActivityResult.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_edit_pic://修改头像
                showTakePictureSelect();
                break;
            case R.id.rl_description://修改描述
                intent.setClass(AccountEditActivity.this, AccountUpdateActivity.class);
                intent.putExtra("editField", "description");
                // The full text is passed, not the truncated one shown on screen.
                intent.putExtra("oriContent", description);
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_summary://简历
                intent.setClass(AccountEditActivity.this, AccountUpdateActivity.class);
                intent.putExtra("editField", "summary");
                intent.putExtra("oriContent", summary);
                startActivityForResult(intent, 2);
                break;
            case R.id.rl_worktime://门诊时间
                intent.setClass(AccountEditActivity.this, WorkTimeActivity.class);
                startActivity(intent);
                break;
            case R.id.account_button_left://账号退出
                showLogoutDialog();
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.iv_business_card://名片
                intent.setClass(this, BusinessCardActivity.class);
                startActivity(intent);
                break;
        }
    }

    protected void showTakePictureSelect() {
        // From Android 6 on, both camera and storage permissions must be granted; if either is
        // missing, permission is requested and the chooser is not opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
                return;
            }
        }
        Intent intent = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        // These two labels are matched literally in onActivityResult, so changing one requires
        // changing the other.
        list.add("拍照");
        list.add("从相册选择");
        intent.putStringArrayListExtra("list", list);
        intent.setClass(AccountEditActivity.this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_PICTRUE);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    private void showLogoutDialog() {
        String contentStr = "您确定退出登录吗？";
        logoutDialog = new DialogSelect(context, contentStr, "", null, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel: {
                                logoutDialog.dismiss();
                            }
                            break;
                            case R.id.rl_confirm: {
                                logoutDialog.dismiss();
                                // The logout result is passed to the handler: success posts 3
                                // (logoutSuccess), error posts 4 (a toast).
                                TIMManager.getInstance().logout(new TIMCallBack() {
                                    @Override
                                    public void onError(int i, String s) {
                                        Log.e("", "MI PUSH REGISTER FAILURE");
                                        handler.sendEmptyMessage(4);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        Log.e("", "MI PUSH REGISTER SUCCESS");
                                        handler.sendEmptyMessage(3);
                                    }
                                });

                            }
                            break;
                            default:
                                break;
                        }
                    }
                });
        logoutDialog.show();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that is not RESULT_OK is ignored, e.g. cancelling the camera does nothing.
        if (resultCode == RESULT_OK) {
            // Codes 1 and 2 come from click; the returned text is shown untruncated until initView
            // runs again.
            if (requestCode == 1) {
                description = data.getStringExtra("newContent");
                if (description == null) {
                    description = "";
                }
                doctorDescTV.setText(description);
            }
            else if (requestCode == 2) {
                summary = data.getStringExtra("newContent");
                if (summary == null) {
                    summary = "";
                }
                doctorSummaryTV.setText(summary);
            }
            else if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    Cursor cursor = null;
                    String path="";
                    // A URI with an authority is resolved through the media provider's DATA column
                    // to a file path; a missing cursor, row or column shows a toast and stops.
                    if (!TextUtils.isEmpty(uri.getAuthority())) {
                        cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
                            if (null != cursor) cursor.close();
                            Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        cursor.moveToFirst();
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();
                        Log.i("iamge path","path="+path);
                        //跳转到截取图片界面
                        Intent intent = new Intent(context,CropImageActivity.class);
                        intent.putExtra("path", path);
                        startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    } else {
                        // A URI without an authority is treated as a file path and used directly.
                        path = uri.getPath();
                        Log.i("iamge path","path="+path);
                        //跳转到截取图片界面
                        Intent intent = new Intent(context,CropImageActivity.class);
                        intent.putExtra("path", path);
                        startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    }
                }
            } else if (requestCode == FLAG_CHOOSE_PHONE) {
                // The camera wrote to the file named when it was launched, so the crop screen
                // reads that same file.
                File file = new File(FILE_PIC_SCREENSHOT,localTempImageFileName);
                Intent intent = new Intent(context,CropImageActivity.class);
                intent.putExtra("path", file.getAbsolutePath());
                startActivityForResult(intent, FLAG_MODIFY_FINISH);
            } else if (requestCode == FLAG_MODIFY_FINISH) {
                if (data != null) {
                    String path = data.getStringExtra("path");
                    // The crop screen returns the cropped file's path; a blank path ends the
                    // chain.
                    if (UtilString.isBlank(path)) {
                        return;
                    }
                    Log.i("image path", "截取到的图片路径是 = " + path);
                    File file = new File(path);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        // The bitmap is kept in ImageCache under the account number.
                        ImageCache.getInstance().save(doctorAccountNo, bitmap);
                        // The extension is taken from the last dot, e.g. "/x/crop.jpg" gives
                        // ".jpg", so the saved file is named after the account, such as
                        // "d100.jpg".
                        String postfix =  path.substring(path.lastIndexOf("."));
                        String photoPath = Environment.getExternalStorageDirectory() + "/.anansupplier/account/icon/";
                        String photoName =  doctorAccountNo + postfix;
                        // Returns an empty path if external storage is not mounted.
                        String picPath = savePhotoToSDCard(photoPath,photoName, bitmap);
                        String iconPath = "/.anansupplier/account/icon/"+ doctorAccountNo + postfix;
                        Log.e("上传图片路径",picPath);
                        uploadFile(picPath,photoName);
                    }
                }
            }
            else if (requestCode == ACTIVITY_REQUEST_TAKE_PICTRUE) {
                // The chooser returns the label the user tapped; a missing value becomes empty and
                // matches neither branch.
                String contentStr = data.getStringExtra("content");
                if (contentStr == null) {
                    contentStr = "";
                }
                if (contentStr.equals("拍照")) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            localTempImageFileName = "";
                            // Names the photo with the current time in milliseconds plus ".png".
                            String filename = new Date().getTime() + ".png";
                            localTempImageFileName = String.valueOf(filename);
                            File filePath = FILE_PIC_SCREENSHOT;
                            if (!filePath.exists()) {
                                filePath.mkdirs();
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File f = new File(filePath, localTempImageFileName);
                            intent.putExtra("orientation", 0);
                            Uri u = null;
                            // Before Android 7 a file URI is passed; from 7 on, passing a file URI
                            // to another app throws FileUriExposedException, so a media store row
                            // with DATA set to the target path is inserted and its content URI is
                            // passed instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                u = Uri.fromFile(f);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                            } else {
                                ContentValues contentValues = new ContentValues(1);
                                String photoPath = f.getAbsolutePath();
                                contentValues.put(MediaStore.Images.Media.DATA, photoPath);
                                u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                            }
                            // The result returns as FLAG_CHOOSE_PHONE and then goes to the crop
                            // screen.
                            startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                } else if (contentStr.equals("从相册选择")) {
                    Intent intent = new Intent();
                    // The picked image comes back as FLAG_CHOOSE_IMG.
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, FLAG_CHOOSE_IMG);
                }
            }
        }
    }

    @Override
    public void onSuccess(String requestUrl, String result) {
        try {
            // Only the profile request is handled; replies for any other URL are ignored.
            if (TextUtils.equals(requestUrl, "https://m.medsupplier.example/gateway/getDoctorInfo.action")) {
                hideLoadingDialog();
                Gson gson = new Gson();
                Log.d("获得医生信息", result);
                // Replaces the profile; message 2 redraws it on the main thread.
                doctor = gson.fromJson(result, Doctor.class);
                handler.sendEmptyMessage(2);
                // Caches the raw JSON and today's date under this account's keys, which onCreate
                // reads on the next launch.
                sharedata.edit().putString("doctor" + doctorAccountNo, result)
                        .putString("doctorupdatedate" + doctorAccountNo, today).commit();
                /**
                 * 保存IM头像地址
                 */
                String userFaceUrlKey="IMUserFaceUrl_"+doctorAccountNo;
                // pic is non-empty only after an upload in this instance succeeded; it is then
                // stored as the IM avatar URL for this account.
                if (!TextUtils.isEmpty(pic)) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("data", context.MODE_PRIVATE).edit();
                    editor.putString(userFaceUrlKey, pic);
                    editor.commit();
                }
                doctor = new Gson().fromJson(result, Doctor.class);
                handler.sendEmptyMessage(2);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Network failures of the profile request are not handled, so the cached view stays.
     */
    @Override
    public void onFailure(String errorMsg) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    //静态Handler持有弱引用，避免内存泄漏
    static class MyHandler extends Handler {
        /**
         * A weak reference keeps a pending message from holding a finished activity; handleMessage
         * drops messages once it is collected.
         */
        WeakReference<AccountEditActivity> mActivity;

        MyHandler(AccountEditActivity activity) {
            mActivity = new WeakReference<AccountEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            AccountEditActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Codes: 1 upload done, so send the profile update; 2 redraw; 3 IM logout succeeded; 4
            // IM logout failed; 5 open the logout screen; 9 and 10 reload the profile; 12 update
            // failed, with the text under "errorMsg" in the message data.
            switch (message.what) {
                case 1: {
                    activity.updateDoctorPic();
                }
                break;
                case 2: {
                    activity.initView();
                }
                break;
                case 3: {
                    activity.logoutSuccess();
                }
                break;
                case 4: {
                    Toast.makeText(activity, "退出失败", Toast.LENGTH_SHORT).show();
                }
                break;
                case 5: {
                    activity.logoutDialog();
                }
                break;
                case 9: {
                    activity.refreshPicView();
                }
                break;
                case 10: {
                    activity.refreshPicView();
                }
                break;
                case 12: {
                    activity.updatePicFailure(message.getData().getString("errorMsg"));
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * 将当前图片写入路径，规则为  savePath + fileName
     *
     * @param savePath 自定义保存图片路径
     * @param fileName 保存图片名称
     * @return 返回保存的图片的绝对路径
     */
    public String savePhotoToSDCard(String savePath, String fileName, Bitmap photoBitmap) {
        // Stays empty when external storage is not mounted, and that empty value is returned to
        // the caller.
        String fullPathName = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photoFile = new File(savePath, fileName);
            fullPathName = photoFile.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                // A null bitmap leaves an empty file at the returned path.
                if (photoBitmap != null) {
                    if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                            fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                // On a write error the file is deleted, but its path is still returned.
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fullPathName;
    }


    /**
     * @param filePath 要上传的文件路径，完整文件名，如：/sdcard/img.png
     * @param fileName 要显示的文件名
     */
    public void uploadFile(final String filePath, final String fileName) {
        try {
            // The dialog stays open until updatePicFailure hides it, or onSuccess hides it after
            // the profile reload.
            showLoadingDialog("更新中");
            // The account number travels in the query string; the file itself goes in the upload
            // body.
            final String requestUrl = "http://upload.medsupplier.example/uploadServlet?fromAccountNo="+doctorAccountNo;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocking upload, so it runs on its own thread.
                    String result = FileUploadUtil.uploadFile(requestUrl, filePath, fileName);
                    if (result != null && !result.equals("")) {
                        Result uploadResult = new Gson().fromJson(result, Result.class);
                        // Only an "ACK" errorCode counts as success; an empty reply or any other
                        // code posts message 12.
                        if (uploadResult != null && uploadResult.getErrorCode() != null && "ACK".equals(uploadResult.getErrorCode())) {
                            // If the reply carries no path, pic keeps its previous value, but the
                            // update step still runs.
                            if (!TextUtils.isEmpty(uploadResult.getResult())){
                                pic = uploadResult.getResult();
                            }
                            handler.sendEmptyMessage(1);
                        } else {
                            Message msg = handler.obtainMessage(12);
                            msg.getData().putString("errorMsg", "更新失败,请稍后再试");
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = handler.obtainMessage(12);
                        msg.getData().putString("errorMsg", "更新失败,请稍后再试");
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
