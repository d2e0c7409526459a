/*
 * Shows a bottom share sheet and sends a WeChat request to a chat (scene 0) or to Moments (scene
 * 1), either at once from the sendWay extra or when a button is tapped. When a picture URL is
 * known, a worker thread first downloads it into the shared bmp field, and MyHandler brings
 * control back to the main thread through showShareView, which calls shareWXsession. With
 * inviteDoctor 2 the payload is a mini program card for chats or the image itself for Moments;
 * otherwise it is a web page link with a compressed thumbnail. A broadcast reporting a successful
 * send posts a browse record on another thread and closes the screen.
 */
package com.cyvonor.supplier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonor.model.Doctor;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class CustomShareBoard extends BaseActivity {

    /**
     * The fields below are bound by the view-injection annotation, and those with click route taps
     * to click(View), which acts only on the wechat, wechat_circle and sms ids.
     */
    @ViewInject(id = R.id.rl_wxcycle)
    private RelativeLayout wxcycleRL;
    @ViewInject(id = R.id.bottom_ll, click = "click")
    private LinearLayout bottomLL;
    @ViewInject(id = R.id.sms, click = "click")
    private ImageButton smsIB;
    @ViewInject(id = R.id.rl_sms, click = "click")
    private RelativeLayout smsRL;
    @ViewInject(id = R.id.wechat, click = "click")
    private ImageButton wetchatIB;
    @ViewInject(id = R.id.wechat_circle, click = "click")
    private ImageButton wxCycleIB;
    @ViewInject(id = R.id.qzone, click = "click")
    private ImageButton qzoneIB;
    @ViewInject(id = R.id.rl_qzone, click = "click")
    private RelativeLayout qzoneRL;
    @ViewInject(id = R.id.qq, click = "click")
    private ImageButton qqIB;
    @ViewInject(id = R.id.rl_qq, click = "click")
    private RelativeLayout qqRL;

    private Intent intent;

    private Context context;
    private Integer inviteOption = 0;//邀请类型
    /**
     * The values -1 (the default when the extra is absent) and -2 load the share texts in
     * onCreate, and 2 switches shareWXsession to the mini program or image path.
     */
    private Integer inviteDoctor;//邀请医生类型
    private boolean wxCycle;//微信界面是否显示朋友圈，默认显示

    private String title;
    private String content;
    private String shareUrl;
    private String miniCodePicUrl;
    private String picUrl;

    /**
     * Written by DownloadPicThread off the main thread and read only after MyHandler receives
     * message 1; each share method recycles it once the thumbnail bytes are made.
     */
    private Bitmap bmp;//下载的分享图片
    /**
     * Passed straight through as the WeChat request scene, so 0 means chat and 1 means Moments; -1
     * means no share has been chosen yet.
     */
    private int sendWay;//为0是分享至微信/为1是分享至朋友圈
    private String doctorId;//分享医生所需参数，ID
    private String doctorAccountNo;
    private String shareType = "";//统计浏览需要的参数
    private String drugs;

    private IWXAPI weixinAPI;//微信API接口
    private PrescriptionSendByWXSuccessReceiver wxReceiver;
    private LayoutInflater inflater;

    /**
     * Must exist before any download starts, because DownloadPicThread and the share methods post
     * messages to it.
     */
    private MyHandler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);      //去除title
        setContentView(R.layout.custom_board);
        context = this;
        handler = new MyHandler(this);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        inflater = LayoutInflater.from(this);

        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        //处方通过微信发送成功广播
        IntentFilter filter = new IntentFilter();
        // The receiver below reacts only to this action and is unregistered in onDestroy.
        filter.addAction("prescription_send_to_wx_success");
        wxReceiver = new PrescriptionSendByWXSuccessReceiver();
        registerReceiver(wxReceiver, filter);

        intent = getIntent();
        inviteOption = intent.getIntExtra("inviteOption", 0);
        inviteDoctor = intent.getIntExtra("inviteDoctor", -1);
        wxCycle = intent.getBooleanExtra("wxCycle", true);
        // -1 matches no case in the switch at the end of onCreate, so the sheet waits for a tap.
        sendWay = intent.getIntExtra("sendWay", -1);//初始化为-1
        shareType = intent.getStringExtra("shareType");
        // Empty when no login name is stored; it is sent as fromAccountNo in the browse record.
        doctorAccountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
        picUrl = intent.getStringExtra("picUrl");
        // Only the id is kept, for the mini program page path; without a doctor or id, doctorId
        // stays null and the path ends in the text null.
        Doctor doctor = (Doctor) intent.getSerializableExtra("doctor");
        if (doctor != null && doctor.getDoctorId() != null) {
            doctorId = String.valueOf(doctor.getDoctorId());
        }

        // Only for these two values are title, content, shareUrl, miniCodePicUrl and drugs read
        // and picUrl given a default; any other value leaves those text fields null.
        if (inviteDoctor == -1 || inviteDoctor == -2)//不是医生就走正常逻辑
        {
            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
            shareUrl = intent.getStringExtra("shareUrl");
            miniCodePicUrl = intent.getStringExtra("miniCodePicUrl");//微信对应小程序的二维码图片地址

            if (TextUtils.isEmpty(picUrl))//没图片就使用默认图标
            {
                picUrl = "/media/ananfordoctor.png";
            }
            if (picUrl.indexOf("http") < 0) {
                picUrl = "http://image.provider.example" + picUrl;
            }
            drugs = intent.getStringExtra("drugs");
        }

        initView();
        // Runs after initView, so a sheet opened with sendWay 0 or 1 begins sharing without a tap.
        switch (sendWay) {
            case 0://发送给好友(分享至微信)
                shareByWechat();
                break;
            case 1://发送到朋友圈(分享至微信朋友圈）
                shareByWechatCycle();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        float bottomY = bottomLL.getY();
        if (y < bottomY) {
            finish();
            overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Only the WeChat and Moments rows stay visible, and the Moments row also hides when the
     * wxCycle extra is false.
     */
    private void initView() {
        smsRL.setVisibility(View.GONE);
        qzoneRL.setVisibility(View.GONE);
        qqRL.setVisibility(View.GONE);
        if (!wxCycle) {
            wxcycleRL.setVisibility(View.GONE);
        }
    }


    /**
     * sendWay is set before sharing, because showShareView, reached later from the download
     * callback, reads it to choose the scene.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.wechat://发送给好友
                sendWay = 0;
                shareByWechat();
                break;
            case R.id.wechat_circle://发送给朋友圈
                sendWay = 1;
                shareByWechatCycle();
                break;
            case R.id.sms:
                performSms();
                break;

            default:
                break;
        }
    }


    /**
     * With a picture URL, the share continues in showShareView after MyHandler gets message 1 or 2
     * from the download; with none, it is sent at once without a thumbnail.
     */
    private void shareByWechatCycle() {
        if (null != picUrl && !picUrl.equals("")) //下载图片进行分享
        {
            if (picUrl.indexOf("http") < 0) {
                picUrl = "http://image.provider.example" + picUrl;
            }
            showLoadingDialog("图片下载中");
            new DownloadPicThread(picUrl).start();
        } else//不下载图片直接分享不带图片朋友圈
        {
            shareWXsession(sendWay);
        }
    }


    /**
     * Same flow as shareByWechatCycle; the two differ only in the sendWay that the caller sets.
     */
    private void shareByWechat() {
        //1,下载图片进行分享
        if (null != picUrl && !picUrl.equals("")) {
            if (picUrl.indexOf("http") < 0) {
                picUrl = "http://image.provider.example" + picUrl;
            }
            showLoadingDialog("图片下载中");
            new DownloadPicThread(picUrl).start();
        } else //不下载图片直接分享
        {
            shareWXsession(sendWay);
        }
    }

    private void sendSMS(String phoneNumber, String message) {
        Uri uri = Uri.parse("smsto:" + phoneNumber); //传递手机号参数。如果传入多个号码，需要用";"将号码分开
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message);
        startActivity(intent);  //调用系统的短信接口发送短信，只填充，不发送
    }

    private void initShareContent(Doctor doctor, Integer inviteOption) {
    }

    private void performSms() {
    }

    /**
     * With inviteDoctor 2, Moments gets the picture as an image and a chat gets a mini program
     * card; every other value shares shareUrl as a web page, using title and content from the
     * intent.
     */
    private void shareWXsession(int sendWay) {
        try {
            if (inviteDoctor == 2)//小程序图块
            {
                if (sendWay == 1)//朋友圈
                {
                    sendImage(sendWay);
                } else {
                    sendMiniPram(sendWay);
                }

            } else {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareUrl;

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = content;
                // The processing dialog covers the compression step, and message 4 then closes it
                // through the handler.
                if (null != bmp) {
                    showLoadingDialog("图片处理中");
                    msg.thumbData = bitmap2Bytes2(bmp, 32);
                    bmp.recycle();//释放Bitmap
                    handler.sendEmptyMessage(4);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = sendWay;
                weixinAPI.sendReq(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The full bitmap becomes the image payload, and a separate thumbnail is compressed toward 500
     * bytes.
     */
    private void sendImage(int sendWay) {
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        if (null != bmp) {
            showLoadingDialog("图片处理中");
            msg.thumbData = bitmap2Bytes(bmp, 500);
            bmp.recycle();//释放Bitmap
            handler.sendEmptyMessage(4);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = sendWay;
        weixinAPI.sendReq(req);
    }


    /**
     * The card opens the doctor detail page for doctorId, and webpageUrl is the link used where
     * mini programs cannot open.
     */
    private void sendMiniPram(int sendWay) {
        try {
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = "http://m.provider.example"; // 兼容低版本的网页链接
            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
            miniProgramObj.userName = "YOUR_MINIPROGRAM_ID";     // 小程序原始id
            //小程序页面路径
            miniProgramObj.path = "pages/famousDoctors/pages/doctorDetail/doctorDetail?doctorId=" + doctorId;

            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = title;
            msg.description = content;
            if (null != bmp) {
                showLoadingDialog("图片处理中");
                // The thumbnail target here is 128 bytes, larger than the 32 bytes used for web
                // page shares.
                msg.thumbData = bitmap2Bytes2(bmp, 128);
                bmp.recycle();//释放Bitmap
                handler.sendEmptyMessage(4);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = 0;//小程序只分享到会话
            weixinAPI.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts with a lossless PNG, then while the bytes exceed size it re-encodes as JPEG at
     * quality 100, 99, 98 and so on; after the quality 2 attempt it stops, so the result can still
     * be larger than size.
     */
    private static byte[] bitmap2Bytes(Bitmap bm, int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length > size) {
            if (options == 1) {
                break;
            }
            baos.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options--;
        }
        return baos.toByteArray();
    }

    /**
     * Same scheme in steps of 10: JPEG at 100, 90, down to 20, then it stops when options reaches
     * 10 without trying it. With size 32, if no attempt fits, nine JPEG encodings run and the
     * quality 20 bytes are returned.
     */
    private static byte[] bitmap2Bytes2(Bitmap bm, int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length > size) {
            if (options == 10) {
                break;
            }
            baos.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        return baos.toByteArray();
    }

    private String buildTransaction(String type) {
        // The type prefix plus the millisecond clock, for example webpage followed by that number;
        // two calls in the same millisecond give the same id.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the receiver registered in onCreate, and clearing the field stops a second
        // unregister.
        if (null != wxReceiver) {
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep a closed activity alive, and
     * drops messages once it has been collected. Codes: 1 download done, 2 download failed, 3 show
     * the processing dialog, 4 close it.
     */
    static class MyHandler extends Handler {

        WeakReference<CustomShareBoard> mActivity;

        MyHandler(CustomShareBoard activity) {
            mActivity = new WeakReference<CustomShareBoard>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomShareBoard theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 2://图片下载失败
                    theActivity.hideLoadingDialog();
                    theActivity.downloadImgFail();
                    break;
                case 1://图片下载成功
                    // Runs on the main thread, so showShareView and the WeChat request run there
                    // too.
                    theActivity.hideLoadingDialogNotDismiss();
                    theActivity.showShareView();
                    break;
                case 4://关闭加载框
                    theActivity.hideLoadingDialog();
                    break;
                case 3:
                    theActivity.showLoadingDialog("图片处理中");
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * 下载分享图片
     */
    private class DownloadPicThread extends Thread {
        private String url;

        public DownloadPicThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            try {
                URL url = new URL(this.url);
                InputStream is = url.openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                handler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
                // On a network or URL error, downloadImgFail clears picUrl and the share goes out
                // without a picture.
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Logs, starts the browse-record upload and closes the sheet; the upload needs only the
     * application context and fields already set.
     */
    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("处方分享微信患者", "成功");
            new saveBrowseRecordsThread().start();
            finish();
        }
    }

    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {
            // The POST is synchronous on this worker thread, and errors are only logged.
            try {
                String url = "http://m.provider.example/gateway/saveBrowseRecords.action";
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("fromAccountType", "doctor");
                paramMap.put("fromAccountNo", doctorAccountNo);
                paramMap.put("objectType", shareType);
                WebRequestUtils wrUtils = WebRequestUtils.getInstance(getApplicationContext());
                wrUtils.synPost(url, paramMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * With picUrl empty, a later tap shares straight away instead of trying the download again.
     */
    private void downloadImgFail() {
        picUrl = "";//清空图片地址
        showShareView();
    }

    /**
     * Both branches make the same call, and any sendWay other than 0 or 1 does nothing.
     */
    private void showShareView() {
        if (sendWay == 0)//发送给好友
        {
            shareWXsession(sendWay);
        } else if (sendWay == 1)//直接发送朋友圈
        {
            shareWXsession(sendWay);
        }
    }

}
