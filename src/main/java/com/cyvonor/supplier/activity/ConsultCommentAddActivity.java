/*
 * Lets a patient rate a doctor consultation with one to five stars and a text note, then submit
 * it. onCreate fills the doctor header from intent extras, shows the doctor icon from cache or
 * starts a download, and starts getCommentThread to fetch any comment already stored for this
 * order. Both background threads hand their results to MyHandler, which runs on the main thread
 * and routes by message code: 6 fills in an existing rating and text, 7 reveals the submit button,
 * 2 handles the submit reply and 3 shows an error dialog. Submitting goes through a confirmation
 * dialog before sendMsgThread posts the current rate and the content captured by sendMsg.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultCommentAddActivity extends BaseActivity {

    /**
     * ViewInject binds each annotated field to the view with that id, and routes its clicks to
     * click(View) when click is set.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;

    private Context context;
    private SharedPreferences sharedata;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    /**
     * Created in onCreate before either thread starts, so both threads can post to it.
     */
    private MyHandler handler;

    @ViewInject(id = R.id.et_content)
    private EditText memoET;
    /**
     * Read from the "data" preferences under "loginname"; it is an empty string when nothing has
     * been saved.
     */
    private String accountNo;
    private String doctorAccountNo = "";
    /**
     * Snapshot of the edit text taken on the main thread in sendMsg and read later by
     * sendMsgThread.
     */
    private String content = "";
    private String orderNo = "";
    /**
     * Index i holds star i+1, and refreshStar relies on this order to fill stars from the left.
     */
    List<ImageView> starList = new ArrayList<>();
    @ViewInject(click = "click", id = R.id.iv_star_1)
    private ImageView start1;
    @ViewInject(click = "click", id = R.id.iv_star_2)
    private ImageView start2;
    @ViewInject(click = "click", id = R.id.iv_star_3)
    private ImageView start3;
    @ViewInject(click = "click", id = R.id.iv_star_4)
    private ImageView start4;
    @ViewInject(click = "click", id = R.id.iv_star_5)
    private ImageView start5;
    /**
     * Zero means no star has been picked yet; the value is sent to the server as is.
     */
    private int rate = 0;

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 doctorIconIV;
    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;
    private ImageDownLoader mImageDownLoader;

    private int commentAvail = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_consult_comment_add);
        context = this;

        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Every request from this screen identifies the patient by this value.
        accountNo = sharedata.getString("loginname", "");

        // Added in star order so starList.get(0) is the first star.
        starList.add(start1);
        starList.add(start2);
        starList.add(start3);
        starList.add(start4);
        starList.add(start5);

        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, and that value goes straight into
        // the request parameters.
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        orderNo = intent.getStringExtra("orderNo");

        String doctorFullName = intent.getStringExtra("doctorName");
        String doctorPic = intent.getStringExtra("doctorPic");
        String deptName = intent.getStringExtra("hosName");
        String doctorPro = intent.getStringExtra("professional");
        doctorFullNameTV.setText(doctorFullName);
        doctorProTV.setText(doctorPro);
        doctorDepTV.setText(deptName);


        // Creates the icon directory on external storage if it does not exist yet.
        String iconSaveDir = Environment.getExternalStorageDirectory() + "/" + ".anansupplier/account/icon/";
        File iconSaveFile = new File(iconSaveDir);
        if (!iconSaveFile.exists()) {
            iconSaveFile.mkdirs();
        }
        // With no picture path the icon view keeps whatever the layout gives it.
        if (!UtilString.isBlank(doctorPic)) {
            refreshDoctorIcon(doctorPic);
        }


        // Started after every view is bound, because its reply may set the stars and the text.
        getCommentThread getCommentThread = new getCommentThread();
        getCommentThread.start();

    }

    /**
     * Prefixes the image host to the relative path, then strips every non-word character to make
     * the cache key, so a path such as /a/b.png keys on the host letters followed by abpng. A
     * cache hit is shown at once; otherwise a download starts with the doctor placeholder bitmap.
     */
    private void refreshDoctorIcon(String doctorPicUrl) {
        doctorPicUrl = "http://image.clinic.example" + doctorPicUrl;
        Bitmap bitmap = null;
        String localPath = doctorPicUrl.replaceAll("[^\\w]", "");
        bitmap = mImageDownLoader.showCacheBitmap(localPath);
        if (bitmap == null) {
            Bitmap bitplaceholder = BitmapUtil.ReadBitmapById(context,
                    R.drawable.icon_doctor);
            final MyRoundImageView2 imageView = doctorIconIV;
            // The URL is stored as the view's tag so the callback applies a bitmap only when it
            // belongs to the URL the view last asked for.
            imageView.setTag(doctorPicUrl);
            mImageDownLoader.downloadImage(doctorPicUrl, bitplaceholder, new ImageDownLoader.onImageLoaderListener() {
                @Override
                public void onImageLoader(Bitmap bitmap, String url) {
                    if (imageView != null && bitmap != null && ((String) imageView.getTag()).equals(url)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        } else {
            doctorIconIV.setImageBitmap(bitmap);
        }
    }

    /**
     * Single-button dialog; only the confirm button id dismisses it.
     */
    private void showTipsDialog(String tips) {
        forceDialog = new DialogMsgOpt(context, tips, "确定",
                new View.OnClickListener() {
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
     * The text is captured now, but rate is read later by sendMsgThread from the field. Confirm
     * dismisses the dialog and starts the request; cancel only dismisses it.
     */
    private void sendMsg() {
        content = memoET.getText().toString();
        existDialog = new DialogSelect(context, "确定提交评价吗？",
                "", "确定", "取消",
                new View.OnClickListener() {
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

    /**
     * The loading dialog shown here is hidden by MyHandler when the thread posts any message.
     */
    private void startSendMsg() {
        showLoadingDialog();
        sendMsgThread sendMsgThread = new sendMsgThread();
        sendMsgThread.start();
    }

    private void showSubmitBtn() {
        sendTV.setVisibility(View.VISIBLE);
    }


    /**
     * A reply whose errorCode is not ACK means there is no stored comment, so message 7 reveals
     * the submit button. On ACK the stored rate and content are shown. For example, commentInfo
     * with rate 4 fills the first four stars and sets rate to 4. Any parse failure, such as a
     * missing commentInfo, also posts 7.
     */
    private void afterGetCommentSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // getString throws when errorCode is missing, and that path also ends in the catch
            // that posts 7.
            String errorCode = jsonObject.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                // no existing comment: allow submitting a new one
                handler.sendEmptyMessage(7);
            } else {
                JSONObject commentInfo = jsonObject.getJSONObject("commentInfo");
                rate = commentInfo.getInt("rate");
                refreshStar(rate);
                memoET.setText(commentInfo.getString("content"));

            }
        } catch (Exception e) {
            handler.sendEmptyMessage(7);
        }

    }

    /**
     * Handles the reply to the submit request. A non-ACK reply shows the server's errorMsg in a
     * toast. An ACK reply shows a dialog whose confirm button closes this screen. A JSONException,
     * for example from a missing errorMsg, is only printed.
     */
    private void afterGetDataSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        Log.e("===", result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            } else {
                forceDialog = new DialogMsgOpt(context, "提交成功", "确定",
                        new View.OnClickListener() {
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

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Dismisses any dialog still showing so it does not outlive the activity window.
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
     * Star clicks set the rating from 1 to 5; the submit view opens the confirmation dialog.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                sendMsg();
                break;
            case R.id.iv_star_1:
                refreshStar(1);
                break;
            case R.id.iv_star_2:
                refreshStar(2);
                break;
            case R.id.iv_star_3:
                refreshStar(3);
                break;
            case R.id.iv_star_4:
                refreshStar(4);
                break;
            case R.id.iv_star_5:
                refreshStar(5);
                break;
            default:
                break;
        }
    }


    /**
     * Shows the first rate stars as solid and the rest as hollow, then stores rate. For rate 3,
     * indices 0 to 2 are solid and 3 to 4 hollow. A value above 5 fills every star, and 0 or less
     * fills none; either way the raw value is kept.
     */
    private void refreshStar(int rate) {
        //<!--icon_xing_kongxin3x 空心-->
        //<!--icon_xing_shixin3x 实心-->
        for (int i = 0; i < starList.size(); i++) {
            if (i < rate) {
                starList.get(i).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_xing_shixin3x));
            } else {
                starList.get(i).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_xing_kongxin3x));
            }
        }
        this.rate = rate;
    }

    /**
     * Asks the server for the comment tied to this patient, doctor and order. A non-blank reply
     * goes to the handler as message 6 with the JSON in the bundle, and a blank reply as 7. An
     * exception is only printed and posts nothing, so the submit button stays as the layout left
     * it.
     */
    private class getCommentThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("orderNo", orderNo);
                WebRequestUtils weBRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = weBRequestUtils.synPost("http://m.clinic.example/gateway/getCommentDetail.action", params);
                if (!UtilString.isBlank(resultJsonStr)) {
                    // obtainMessage takes a pooled Message, and getData creates its bundle if it
                    // has none, so the payload travels with the message.
                    Message message = handler.obtainMessage(6);
                    Bundle bundle = message.getData();
                    bundle.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(7);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            super.run();
        }


    }

    /**
     * Posts the rating, text and order number as a consult comment. Any reply, even an empty one,
     * goes out as message 2. An exception posts 3 with a network-error text for showTipsDialog.
     */
    private class sendMsgThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("commentType", "consult");
                // String concatenation turns the int into text, and would turn a null orderNo
                // below into the text "null".
                params.put("rate", rate + "");
                params.put("content", content + "");
                params.put("orderNo", orderNo + "");

                WebRequestUtils weBRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = weBRequestUtils.synPost("http://m.clinic.example/gateway/addCommentV2.action", params);
                Log.e("请求返回", resultJsonStr);
                Message message = handler.obtainMessage(2);
                Bundle bundle = message.getData();
                bundle.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                Bundle bundle = message.getData();
                bundle.putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
            super.run();
        }
    }

    /**
     * Holds the activity only weakly, so a message still queued after the screen is gone does
     * nothing once the activity has been collected. It is built on the main thread in onCreate, so
     * handleMessage runs there too.
     */
    static class MyHandler extends Handler {
        WeakReference<ConsultCommentAddActivity> mActivity;

        MyHandler(ConsultCommentAddActivity activity) {
            mActivity = new WeakReference<ConsultCommentAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ConsultCommentAddActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Runs for every code, including the 6 and 7 from the initial load, before dispatching
            // on msg.what.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();

                    break;
                case 2:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    theActivity.showTipsDialog(errorMsg);
                    break;
                case 6:
                    theActivity.afterGetCommentSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 7:
                    theActivity.showSubmitBtn();
                    break;
            }
        }
    }

}
