/*
 * Gives the app's screens a shared base. onCreate builds the loading and message dialogs, an image
 * downloader and a main-thread handler, and registers three broadcast receivers that onDestroy
 * unregisters. Subclasses call its helpers for dialogs, toasts, the soft keyboard, cached image
 * loading, MD5 hashing and runtime permission requests; permission results come back through
 * onRequestPermissionsResult to a grant callback that shows a toast. For a video-call broadcast, a
 * receiver parses order fields into instance fields and a background thread posts them to the
 * gateway. The handler then passes the reply to the main thread, which opens the call screen if
 * the call is recent.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.supplier.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.MediaSoundUtil;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsg;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.model.UserInfo;
import com.tencent.qcloud.timchat.utils.ForceOfflineBroadcastReceiver;
import com.tencent.qcloud.tlslibrary.service.TLSService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so it is only used through subclasses; each subclass instance registers its own set of
 * receivers in onCreate.
 */
public abstract class BaseActivity extends FinalActivity implements ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Request codes that callers pass to startActivityForResult and compare in onActivityResult to
     * tell which picker returned.
     */
    public static final int ACTIVITY_REQUEST_CHOOSE_IMG = 5;
    public static final int ACTIVITY_REQUEST_CHOOSE_PHONE = 6;
    /**
     * 开启相机
     */
    public static int ACTIVITY_REQUEST_TAKE_PICTRUE = 201;
    public static final String IMAGE_PATH = "anansupplier";
    public static final File FILE_SDCARD = Environment
            .getExternalStorageDirectory();
    /**
     * Resolves to the "anansupplier" folder at the root of external storage; FILE_PIC_SCREENSHOT
     * nests "images/screenshots" inside it.
     */
    public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);

    /**
     * 保存或读取屏幕截图的地址
     */
    public final static File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
            "images/screenshots");

    public boolean is_show_dialog = true;
    public SupplierApplication myApplication;
    protected DialogLoading loadingDialog;
    private DialogSelect confirmDialog;
    private DialogMsg dialogMsg;
    private MyHandler handler;
    private ImageDownLoader mImageDownLoader;
    private Context activityContext;
    private SharedPreferences sharedata;
    /**
     * sendToast writes these two fields and showToast reads them, so a toast shows whatever
     * message was stored last before the handler ran.
     */
    protected String toastErrorMsg = "";
    protected int toastLength;
    private DialogMsgOpt forceDialog;
    private ForceOfflineBroadcastReceiver forceOfflineBroadcastReceiver;
    private NewOrderReceiver newOrderReceiver;
    protected VedioCallReceiver vedioCallReceiver;


    /**
     * Everything created here is paired with a release in onDestroy, and the dialogs, downloader
     * and handler must exist before any helper below uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        loadingDialog = new DialogLoading(activityContext);
        dialogMsg = new DialogMsg(activityContext);
        mImageDownLoader = new ImageDownLoader(this);
        // MyHandler is created on the main thread, so messages that loadChatInfo sends from its
        // worker thread are handled on the UI thread.
        handler = new MyHandler(this);
        // Reads the "data" preferences file through the application context;
        // getSharedPreferences() below opens the same file name through the activity.
        sharedata = SupplierApplication.getContext().getSharedPreferences(
                "data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        // Maps request codes to confirmation toasts: 0 is audio recording, 4 is camera, 9 is
        // contacts and 100 is the combined camera/storage request; other codes show nothing.
        mPermissionGrant = new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(int requestCode) {
                switch (requestCode) {
                    case 0:
                        Toast.makeText(activityContext, "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(activityContext, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 9:
                        Toast.makeText(activityContext, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 100:
                        Toast.makeText(activityContext, "访问权限授权成功", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        forceOfflineBroadcastReceiver = new ForceOfflineBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.im.force.offline");
        // Passing a broadcast permission means only senders that hold it can reach this receiver;
        // the two receivers below use the same restriction.
        registerReceiver(forceOfflineBroadcastReceiver, filter, com.cyvonor.supplier.activity.Manifest.permission.MIPUSH_RECEIVE, null);

        newOrderReceiver = new NewOrderReceiver();
        IntentFilter newOrderfilter = new IntentFilter();
        newOrderfilter.addAction("com.cyvonor.supplier.neworder");
        registerReceiver(newOrderReceiver, newOrderfilter, com.cyvonor.supplier.activity.Manifest.permission.MIPUSH_RECEIVE, null);

        vedioCallReceiver = new VedioCallReceiver();
        registerReceiver(vedioCallReceiver, new IntentFilter("com.cyvonor.vedio.call"), com.cyvonor.supplier.activity.Manifest.permission.MIPUSH_RECEIVE, null);


    }

    public void showDialogMsg(String msg) {

        if (dialogMsg != null) {
            dialogMsg.show(msg);
        }

    }

    public void hideDialogMsg() {
        if (dialogMsg != null) {
            dialogMsg.dismiss();
        }
    }

    public void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }

    }

    public void showLoadingDialog(String msg) {
        if (loadingDialog != null) {
            loadingDialog.show(msg);
        }

    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Calls hide() instead of dismiss(), so the same DialogLoading instance can be shown again
     * later.
     */
    public void hideLoadingDialogNotDismiss() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    public SharedPreferences getSharedPreferences() {
        return activityContext.getSharedPreferences("data",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when a user id is set and TLSService reports that this id does not need to
     * log in again; a null id always returns false.
     */
    public boolean isUserLogin() {
        if (UserInfo.getInstance().getId() != null
                && !TLSService.getInstance().needLogin(
                UserInfo.getInstance().getId())) {

            return true;
        } else {
            return false;
        }

    }

    /**
     * The caller's handler receives an empty message with the given what code, and its handling is
     * expected to call showToast on the UI thread. The message text is stored in fields rather
     * than in the message.
     */
    public void sendToast(Handler handler, int what, int showLength,
                          String errorMsg) {
        toastErrorMsg = errorMsg;
        toastLength = showLength;
        handler.sendEmptyMessage(what);
    }

    /**
     * A null or empty stored message shows nothing.
     */
    public void showToast() {
        if (!TextUtils.isEmpty(toastErrorMsg))
            Toast.makeText(this, toastErrorMsg, toastLength).show();
    }


    /**
     * Dismisses dialogs first so they are not left attached to a window that is going away. It
     * then unregisters each receiver and nulls its field so a receiver is never unregistered
     * twice.
     */
    @Override
    protected void onDestroy() {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        if (mImageDownLoader != null) {
            mImageDownLoader = null;
        }
        if (forceOfflineBroadcastReceiver != null) {
            unregisterReceiver(forceOfflineBroadcastReceiver);
            forceOfflineBroadcastReceiver = null;
        }

        if (newOrderReceiver != null) {
            unregisterReceiver(newOrderReceiver);
            newOrderReceiver = null;
        }
        if (vedioCallReceiver != null) {
            unregisterReceiver(vedioCallReceiver);
            vedioCallReceiver = null;
        }


        super.onDestroy();
    }

    /**
     * 计算字符串的 MD5 摘要（十六进制）
     */
    protected String getMD5(String val) {
        // Hashes the UTF-8 bytes and writes each digest byte as two lowercase hex digits, so the
        // 16-byte digest gives a 32-character string. Either checked exception returns an empty
        // string.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes("UTF-8"));
            byte[] array = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Integer.toHexString drops leading zeros, so a byte such as 0x0A gives "a" and is
                // padded to "0a" to keep every byte two characters wide.
                if (Integer.toHexString(0xFF & array[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & array[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & array[i]));
                }
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * 开启软键盘
     */
    protected void openKeyboard(Handler mHandler, int time) {
        // toggleSoftInput flips the keyboard's current state, so if it is already open when the
        // delay ends, this call hides it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 得到InputMethodManager的实例
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // 开启软键盘
                imm.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }
        }, time);

    }

    /**
     * 关闭软键盘
     */
    protected void closeKeyboard(Handler mHandler, int time) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without a focused view there is no window token to pass, so nothing is hidden.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }
        }, time);

    }

    /**
     * Shows a cached bitmap at once if there is one; otherwise it starts a download and applies
     * the result through a callback.
     */
    public void refreshImageView(final ImageView iv, final String imgUrl) {
        String key = imgUrl.replaceAll("[^\\w]", "");
        // 先从本地缓存获取
        Bitmap btp = mImageDownLoader.showCacheBitmap(key);
        // The URL is stored as the view's tag before downloading so the callback can tell whether
        // the view still wants this image.
        if (btp == null) {
            // 不存在，启动下载任务
            iv.setTag(imgUrl);
            // The icon_man drawable is passed to downloadImage together with the URL.
            Bitmap bitmap = BitmapUtil.ReadBitmapById(this, R.drawable.icon_man);
            mImageDownLoader.downloadImage(imgUrl, bitmap,
                    new ImageDownLoader.onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            // The tag comparison stops a late download from overwriting a view
                            // that has since been given a different URL.
                            if (iv != null && bitmap != null
                                    && ((String) iv.getTag()).equals(url)) {
                                iv.setImageBitmap(bitmap);
                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                    });
        } else {
            iv.setImageBitmap(btp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    }


    /**
     * Opens the system app-details settings page for this package, where the user can grant
     * permissions that were denied.
     */
    public void openSetting() {

        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(localIntent);
    }


    //================================================发起点权限申请======================================

    private PermissionUtils.PermissionGrant mPermissionGrant;

    /**
     * Passes the result to PermissionUtils with mPermissionGrant, whose toasts depend on the
     * request code used when asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        PermissionUtils.getInstantce().requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);

    }


    protected void requestCameraPermission() {
        final List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.CAMERA);

        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
        // Request code 100 maps to the generic access-granted toast in mPermissionGrant.
        ActivityCompat.requestPermissions(this, permissions, 100);
    }


    /**
     * Asks for camera, both storage permissions, audio recording and contacts in one system
     * request, also under code 100.
     */
    protected void requestAllPermission() {
        final List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.CAMERA);
        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.RECORD_AUDIO);
        permissionsList.add(Manifest.permission.READ_CONTACTS);
        final String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
        ActivityCompat.requestPermissions(this, permissions, 100);
    }

    protected void handleCameraPermission() {
        //检查权限(NEED_PERMISSION)是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runs only on Android M and later, where these permissions are granted at runtime. If
            // CAMERA is already granted, nothing happens.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                //用户已经拒绝过一次，再次弹出权限申请对话框需要给用户一个解释
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    requestCameraPermission();
                } else {

                    // When the system will not show a rationale, this dialog offers to open the
                    // settings page instead of asking again. The confirm button dismisses the
                    // dialog and then calls openSetting.
                    confirmDialog = new DialogSelect(activityContext,
                            "当前应用缺少【相机】权限\n请点击\"去设置\"-\"权限\"-打开【相机】权限", "提示",
                            "去设置", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_cancel:
                                    confirmDialog.dismiss();
                                    break;
                                case R.id.rl_confirm:
                                    confirmDialog.dismiss();
                                    openSetting();
                                    break;
                            }
                        }
                    });

                    confirmDialog.show();
                }
            }
        }
    }

    /**
     * Follows the same steps as handleCameraPermission for READ_CONTACTS and reuses the
     * confirmDialog field. Only the last dialog created is dismissed in onDestroy.
     */
    protected void handleContactPermission() {
        //检查权限(NEED_PERMISSION)是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                //用户已经拒绝过一次，再次弹出权限申请对话框需要给用户一个解释
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    requestContactPermission();
                } else {
                    confirmDialog = new DialogSelect(activityContext,
                            "当前应用缺少【联系人】权限\n请点击\"去设置\"-\"权限\"-打开【通讯录】权限", "提示",
                            "去设置", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_cancel:
                                    confirmDialog.dismiss();
                                    break;
                                case R.id.rl_confirm:
                                    confirmDialog.dismiss();
                                    openSetting();
                                    break;
                            }
                        }
                    });

                    confirmDialog.show();
                }
            }
        }
    }

    /**
     * Both branches request READ_CONTACTS with code 9, which the grant callback maps to the
     * contacts toast.
     */
    protected void requestContactPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 9);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 9);
        }
    }

    /**
     * Follows the same steps as handleCameraPermission for RECORD_AUDIO; a rationale leads to a
     * request with code 0.
     */
    protected void handleRecordAudioPermission() {

        //检查权限(NEED_PERMISSION)是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                //用户已经拒绝过一次，再次弹出权限申请对话框需要给用户一个解释
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    //申请录音权限
                    requestRecordAudioPermission();
                } else {
                    confirmDialog = new DialogSelect(activityContext,
                            "当前应用缺少【录音】权限\n请点击\"去设置\"-\"权限\"-打开【录音】权限", "提示",
                            "去设置", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_cancel:
                                    confirmDialog.dismiss();
                                    break;
                                case R.id.rl_confirm:
                                    confirmDialog.dismiss();
                                    openSetting();
                                    break;
                            }
                        }
                    });

                    confirmDialog.show();
                }
            }
        }
    }

    protected void requestRecordAudioPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    /**
     * A blank message returns without creating a dialog. showErrorMsg and showErrorMsgAndFinish
     * share the forceDialog field, so a second call replaces the reference to the first dialog.
     */
    protected void showErrorMsg(String msg) {
        if (UtilString.isBlank(msg)) {
            return;
        }
        forceDialog = new DialogMsgOpt(activityContext,
                msg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                }
            }
        });

        forceDialog.show();
    }

    /**
     * Only pressing the confirm button sets RESULT_OK and finishes the activity; a blank message
     * returns at once and the activity stays open.
     */
    protected void showErrorMsgAndFinish(String msg) {
        if (UtilString.isBlank(msg)) {
            return;
        }
        forceDialog = new DialogMsgOpt(activityContext,
                msg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        BaseActivity.this.setResult(RESULT_OK);
                        BaseActivity.this.finish();
                        break;
                }
            }
        });
        forceDialog.show();

    }


    /**
     * Handles the video-call broadcast and acts only when SystemUtils.isTopActivity accepts the
     * name taken from the receiving context.
     */
    public class VedioCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("IndexActivity", "通话邀请");
            // Uses the part of context.toString() before the first "@" as the name checked by
            // isTopActivity.
            String mContext = context.toString();
            String caller = mContext.substring(0, mContext.indexOf("@"));
            if (SystemUtils.isTopActivity(context, caller)) {
                // With the screen off it only plays the ring sound. With the screen on it brings
                // the app forward, reads the call details and asks the gateway for chat info.
                if (!SystemUtils.isScreenOn(context)) {
                    MediaSoundUtil.getInstance(context).playRingSound();
                } else {
                    SystemUtils.setTopApp(context);
                    // The extJson text is kept in a field because popupCall later forwards the
                    // same text to VedioCallActivity.
                    callingExtJson = intent.getStringExtra("extJson");
                    try {
                        if (!UtilString.isBlank(callingExtJson)) {
                            JSONObject jsonExt = new JSONObject(callingExtJson);
                            if (jsonExt.has("orderNo")) {
                                callingOrderNo = jsonExt.getString("orderNo");
                            }
                            if (jsonExt.has("detailId")) {
                                callingDetailId = jsonExt.getString("detailId");
                            }
                            if (jsonExt.has("doctorAccountNo")) {
                                callingDoctorAccountNo = jsonExt.getString("doctorAccountNo");
                            }
                            // A missing orderNo, detailId or doctorAccountNo keeps the value from
                            // the previous call, since these fields are only overwritten when the
                            // key is present.
                            new loadChatInfo().start();
                        }
                    } catch (Exception e) {
                        // Malformed JSON finishes this activity instead of opening the call.
                        e.printStackTrace();
                        finish();
                    }
                }
            }
        }
    }


    /**
     * Shared between the receiver, which fills them, and loadChatInfo, which reads them on its
     * worker thread; accountNo is loaded from preferences in onCreate and reloaded by
     * NewOrderReceiver.
     */
    private String callingExtJson;
    private String accountNo;
    private String callingOrderNo = "";
    private String callingDetailId = "";
    private String callingDoctorAccountNo = "";


    /**
     * Runs on the main thread via MyHandler message 110. An empty reply or an errorCode other than
     * "ACK" does nothing, and a missing field raises JSONException, which is caught and printed.
     */
    private void afterLoadChatInfoSuccess(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                Long chatId = jsonObject.getLong("chatId");
                String startTime = jsonObject.getString("startTime");
                String endTime = jsonObject.getString("endTime");
                String userSign = jsonObject.getString("userSign");
                Integer doctorJoined = jsonObject.getInt("doctorJoined");
                Integer patientJoined = jsonObject.getInt("patientJoined");
                String callingTime = jsonObject.getString("callingTime");
                // 呼叫发起不足60秒才弹出通话界面
                if (!UtilString.isBlank(callingTime)) {
                    // The call screen opens only if UtilDate.secondMinus, given the parsed
                    // callingTime and the current time, returns less than 60. A blank callingTime
                    // opens nothing.
                    if (UtilDate.secondMinus(UtilDate.stringToDate(callingTime, UtilDate.SOMEDATEANDTIME_EN), new Date()) < 60)
                        popupCall(callingExtJson);
                }
            } else {
                return;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts VedioCallActivity with the original extJson text so the call screen gets the same
     * order details.
     */
    private void popupCall(String callingExtJson) {
        Intent intentToVedio = new Intent(this, VedioCallActivity.class);
        intentToVedio.putExtra("extJson", callingExtJson);
        startActivity(intentToVedio);
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * in memory.
     */
    static class MyHandler extends Handler {

        WeakReference<BaseActivity> mActivity;

        MyHandler(BaseActivity activity) {

            mActivity = new WeakReference<BaseActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {

            // If the activity has already been collected, the message is dropped.
            BaseActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Only what code 110, the chat-info reply from loadChatInfo, is handled; other codes
            // are ignored.
            switch (msg.what) {
                case 110:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadChatInfoSuccess(resultJsonStr);
                    break;
            }

        }
    }

    /**
     * Does the blocking network post off the main thread and sends the reply back through the
     * handler rather than touching the UI here.
     */
    private class loadChatInfo extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Sends the stored account and order fields, with null order or detail values
                // replaced by empty strings, plus fixed values "patient" and notCalling "1".
                Map<String, String> params = new HashMap<>();
                // 获取网络访问数据
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("orderNo", callingOrderNo != null ? callingOrderNo : "");
                params.put("detailId", callingDetailId != null ? callingDetailId : "");
                params.put("notCalling", "1");
                String serverURL = "";
                // A blank detailId picks the voice-communication chat-info endpoint; otherwise the
                // video work-time endpoint is used.
                if (UtilString.isBlank(callingDetailId)) {
                    serverURL = "http://m.gateway.example/gateway/getDoctorVoiceCommChatInfo.action";
                } else {
                    serverURL = "http://m.gateway.example/gateway/getDoctorVedioWorkTimeChatInfo.action";
                }
                WebRequestUtils webRequest = WebRequestUtils.getInstance(getApplicationContext());
                // synPost blocks this thread until the reply arrives; a null reply sends no
                // message, so afterLoadChatInfoSuccess is not called.
                String resultJsonStr = webRequest.synPost(serverURL, params);
                Log.e("请求返回", resultJsonStr != null ? "received" : "null");
                if (resultJsonStr != null) {
                    // The reply travels in the message's data bundle under "resultJsonStr", the
                    // key MyHandler reads back.
                    Message msg = handler.obtainMessage(110);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles the new-order broadcast: it brings the app forward if the screen is on, then plays
     * the new-order sound when the current account allows it.
     */
    public class NewOrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("IndexActivity", "通话邀请");
            if (SystemUtils.isScreenOn(context)) {
                SystemUtils.setTopApp(context);
            }
            // Reloads the login name on each broadcast so the sound setting follows whichever
            // account is signed in now.
            accountNo = sharedata.getString("loginname", "");
            // The flag is stored per account; for account "abc" the key is
            // "play_new_order_voice_abc", and a missing key counts as true, so the sound plays.
            if (sharedata.getBoolean("play_new_order_voice_" + accountNo, true)) {
                MediaSoundUtil.getInstance(context).playNewOrderSound();
            }


        }
    }

}
