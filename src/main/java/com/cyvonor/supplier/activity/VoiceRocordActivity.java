/*
 * Runs a screen where the signed-in account records, previews and sends a spoken answer to a
 * question taken from the launching intent, and can also add the asking patient or open a chat
 * with them. Startup reads the account name from preferences, takes the question and list position
 * from the intent, fills the header and up to three question pictures, and asks the server for
 * question detail to learn chatStatus. Recording runs through recordVoice, a one-second Timer and
 * stopRecord, whose background conversion ends in handler message 2. Sending runs through
 * uploadFile on a worker thread, handler message 5, postRecord and the addAnswer branch of
 * onSuccess. The Timer thread, the worker threads and the handler share time, FLAG_CURRENT_RECORD,
 * fileName, fileMp3Name and util, and the workers report back by posting to the handler, which
 * runs them on the main thread.
 */
package com.cyvonor.supplier.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Patient;
import com.cyvonor.model.QuestionsBean;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.AudioRecorder2Mp3Util;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.CircleProgressView;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every asynchronous post made here passes this activity as its callback, so onSuccess and
 * onFailure must tell the requests apart by comparing the returned url with the exact strings used
 * when posting.
 */
public class VoiceRocordActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * The click attribute sends taps on these injected views to click(View), which dispatches on
     * the view id.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    @ViewInject(id = R.id.tv_answer_hint)
    private TextView tvAnswerHint;
    @ViewInject(id = R.id.tv_report_content)
    private TextView tvConent;

    @ViewInject(click = "click", id = R.id.iv_recording)
    private ImageView ivRecording;
    @ViewInject(click = "click", id = R.id.iv_re_recording)
    private TextView ivReRecording;
    @ViewInject(click = "click", id = R.id.iv_send)
    private TextView ivSend;

    @ViewInject(click = "click", id = R.id.pic_iv_1)
    private MyForumImageView mfiv1;
    @ViewInject(click = "click", id = R.id.pic_iv_2)
    private MyForumImageView mfiv2;
    @ViewInject(click = "click", id = R.id.pic_iv_3)
    private MyForumImageView mfiv3;

    @ViewInject(id = R.id.tv_record_time)
    private TextView tvRecordTime;
    @ViewInject(id = R.id.tv_prompt)
    private TextView tvPrompt;
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @ViewInject(id = R.id.rl_title)
    private RelativeLayout rlTitle;

    @ViewInject(id = R.id.circleProgressbar)
    private CircleProgressView mCircleBar;

    @ViewInject(id = R.id.mriv_voice_icon2)
    private MyRoundImageView2 mriv2;

    // 图片缓存的目录
    private final String picDir = Environment.getExternalStorageDirectory()
            + "/.anansupplier";

    /**
     * Holds the player for the finished recording. play replaces it on each start, and sendRecord
     * and onPause release it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Toggled by click when a converted recording exists, and decides whether the next tap stops
     * or starts preview playback.
     */
    private boolean isPlay;
    private boolean isRecording = false;
    @ViewInject(id = R.id.tv_title2)
    private TextView tvCost;
    @ViewInject(id = R.id.tv_question_time)
    private TextView tvCreateTime;
    @ViewInject(id = R.id.tv_title1)
    private TextView tvPatientName;

    private SharedPreferences sharedata;

    private String fileName;// 音频文件名
    private String fileMp3Name;// 音频文件名
    private AudioRecorder2Mp3Util util = null;// 音频录制工具类
    private String timeStr;// 录音时间
    /**
     * Milliseconds recorded so far. Only the Timer task advances it, in steps of 1000, and it
     * resets to 0 on the first tick after FLAG_CURRENT_RECORD is set to TIME_SHOW.
     */
    private long time = 0;
    /**
     * FLAG_CURRENT_RECORD moves through these values: 0 idle, TIME_SHOW when a new recording
     * starts (the next tick resets time), 3 while counting, and TIME_HIDDEN once stopped (the next
     * tick cancels the task).
     */
    private final int TIME_SHOW = 1;
    private final int TIME_HIDDEN = 2;
    private int FLAG_CURRENT_RECORD = 0;
    private Timer recordTimer;
    private long MIN_RECORD = 15 * 1000;// 最小录音长度
    /**
     * When time exceeds this, the Timer task cancels itself and posts message 4. postRecord also
     * clamps the reported length to it.
     */
    private long MAX_RECORD = 120 * 1000;// 总长度
    /**
     * Read from the intent in initData and dereferenced at once, so the launching intent must
     * carry it.
     */
    private QuestionsBean question;
    private String doctorAccountNo;
    /**
     * Screen width in pixels, used to size picture thumbnails and round icons.
     */
    private int width;
    /**
     * List position handed in by the caller, defaulting to -1, and handed back with RESULT_OK once
     * the answer is accepted.
     */
    private int position;

    @ViewInject(click = "click", id = R.id.tv_addPatientToPrescription)
    private TextView toPrescription;
    /**
     * Stays -1 until question detail arrives. After that, 0 or 1 selects what the prescription
     * button does, and any other value makes that button do nothing.
     */
    private int chatStatus = -1;

    /**
     * Builds the answer request from the uploaded voice URL. The server reply arrives in
     * onSuccess, which shows a dialog that closes the screen.
     */
    private void postRecord(String voiceUrl) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("questionId", question.getQuestionId() + "");
        params.put("voiceUrl", voiceUrl);
        // The Timer task cancels only after time has passed the maximum, so time can reach 121000.
        // Clamping it here reports 120 seconds instead of 121.
        if (time > MAX_RECORD) {
            time = MAX_RECORD;
        }
        // Integer division gives whole seconds, for example 45000 becomes "45".
        params.put("seconds", "" + time / 1000);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "http://m.clinic.example/gateway/addAnswer.action", params, VoiceRocordActivity.this);
    }

    /**
     * Reads the screen width and account name before init, because thumbnail sizing and every
     * server request that sends doctorAccountNo rely on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_voice_record);
        width = getResources().getDisplayMetrics().widthPixels;
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Falls back to an empty account name when no login was stored.
        doctorAccountNo = sharedata.getString("loginname", "");
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * initData has to run first, because initView reads the question that it loads.
     */
    private void init() {
        initData();
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // With no question, nothing is filled. Each picture slot is shown only when its name is
        // non-empty, otherwise it is removed from layout.
        if (question != null) {
            // The cast drops any fractional part of the price before it is shown.
            tvCost.setText("已支付￥" + (int) question.getPrice());
            tvCreateTime.setText("提问于：" + question.getCreatedOn()
                    + " ,48小时内未回复将退费。");
            tvConent.setText(question.getContent());
            String name = question.getNickName();
            tvPatientName.setText(name + "的提问");

            showIcon(mriv2, question.getPatientAccountNo(),
                    question.getPatientPic(), question.getNickName());

            String pic1 = question.getPic1();
            String pic2 = question.getPic2();
            String pic3 = question.getPic3();
            if (!TextUtils.isEmpty(pic1)) {
                showPic(pic1, mfiv1);
                // The tag is the same local path that loadPic writes to, so tapping a picture
                // opens its downloaded copy in the preview screen.
                mfiv1.setTag(picDir + pic1);
            } else {
                mfiv1.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(pic2)) {
                showPic(pic2, mfiv2);
                mfiv2.setTag(picDir + pic2);
            } else {
                mfiv2.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(pic3)) {
                showPic(pic3, mfiv3);
                mfiv3.setTag(picDir + pic3);
            } else {
                mfiv3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null name leaves the view unchanged. A name containing neither marker gets the same icon
     * as the first case.
     */
    private void showDefaultIcon(String nickName, ImageView v) {
        if (nickName != null) {
            if (nickName.contains("先生")) {
                v.setImageResource(R.drawable.icon_man);
            } else if (nickName.contains("女士")) {
                v.setImageResource(R.drawable.icon_women);
            } else {
                v.setImageResource(R.drawable.icon_man);
            }
        }
    }

    /**
     * Looks in three places in turn: the memory cache keyed by account number, then a file named
     * after the account in the icon directory, then a one-time download in a new thread that fills
     * both.
     */
    private void showIcon(ImageView iv, String accountNo, String picUrl,
                          final String name) {
        if (ImageCache.getInstance().getBitmap(accountNo) != null) {
            iv.setImageBitmap(ImageCache.getInstance().getBitmap(accountNo));
        } else {
            // The trimmed check also rejects a name made only of spaces, which then gets the
            // default icon.
            if (!TextUtils.isEmpty(picUrl) && !"".equals(picUrl.trim())) {
                String mPicDir = Environment.getExternalStorageDirectory()
                        + "/.anansupplier/account/icon/";
                File dir = new File(mPicDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The suffix is everything from the last dot, for example "face.png" gives ".png".
                // A name without a dot gives "", which later selects JPEG.
                final String suffix = picUrl.trim().lastIndexOf(".") < 0 ? ""
                        : picUrl.trim().substring(picUrl.trim().lastIndexOf("."));
                final String picPath = mPicDir + File.separator + accountNo
                        + suffix;
                final String picUrl2;
                // A bare file name gets the account media path prefix, while anything containing a
                // slash is appended to the image host as it is. For example "p.jpg" becomes host +
                // "/media/account/p.jpg".
                if (picUrl.indexOf("/") < 0) {
                    picUrl2 = "http://image.clinic.example" + "/media/account/"
                            + picUrl;
                } else {
                    picUrl2 = "http://image.clinic.example" + picUrl;
                }
                final File f = new File(picPath);
                if (f.exists()) {
                    Bitmap bitmap = BitmapUtil.getBitmap(picPath);
                    ImageCache.getInstance().save(accountNo, bitmap);
                    iv.setImageBitmap(bitmap);
                } else {
                    // The default icon shows right away while the download runs. The downloaded
                    // bitmap only goes into the cache, so it is picked up on a later call.
                    showDefaultIcon(name, iv);
                    // The downloading-URL registry stops a second thread from being started for
                    // the same URL while one is still in progress.
                    if (!ImageCache.getInstance().isDownloading(picUrl2)) {
                        ImageCache.getInstance().addDownloadingUrl(picUrl2);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    InputStream is = new URL(picUrl2)
                                            .openStream();
                                    Bitmap bitmap = BitmapFactory
                                            .decodeStream(is);
                                    is.close();
                                    if (bitmap != null) {
                                        // Anything wider or taller than 180 px, or not square, is
                                        // centre-cropped to a square whose side is min(180,
                                        // shorter side). For example 400x300 becomes 180x180 and
                                        // 100x120 becomes 100x100.
                                        if (bitmap.getHeight() > 180
                                                || bitmap.getWidth() > 180
                                                || bitmap.getHeight() != bitmap
                                                .getWidth()) {
                                            int minLength = Math.min(
                                                    180,
                                                    Math.min(bitmap.getHeight(),
                                                            bitmap.getWidth()));
                                            bitmap = ThumbnailUtils
                                                    .extractThumbnail(bitmap,
                                                            minLength,
                                                            minLength);
                                        }
                                        ImageCache.getInstance().save(
                                                accountNo,
                                                bitmap);
                                        handler.sendEmptyMessage(1);
                                        // The file write happens after the bitmap is already in
                                        // memory, at minimum thread priority.
                                        this.setPriority(Thread.MIN_PRIORITY);
                                        Thread.yield();
                                        try {
                                            f.createNewFile();
                                            FileOutputStream os = new FileOutputStream(
                                                    f);
                                            // Only a ".png" suffix is written as PNG. Every other
                                            // suffix, including "", is written as JPEG at quality
                                            // 100.
                                            if (suffix.equals(".png")) {
                                                bitmap.compress(
                                                        Bitmap.CompressFormat.PNG,
                                                        100, os);
                                            } else {
                                                bitmap.compress(
                                                        Bitmap.CompressFormat.JPEG,
                                                        100, os);
                                            }

                                            os.flush();
                                            os.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    // Only I/O errors record a download failure. A stream that
                                    // decodes to null just ends the thread without caching
                                    // anything.
                                    ImageCache.getInstance()
                                            .recordDownloadFailure(picUrl2);
                                    e.printStackTrace();
                                }
                                super.run();
                            }
                        }.start();
                    }
                }
            } else {
                showDefaultIcon(name, iv);
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A missing question makes the next line throw. A missing position defaults to -1.
        question = (QuestionsBean) getIntent().getSerializableExtra("question");
        position = getIntent().getIntExtra("position", -1);
        // The detail reply is used only for chatStatus, which onSuccess stores and message 7 turns
        // into the button label.
        getQuestionInfo(question.getQuestionId() + "");
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.iv_recording:
                // The record button has two roles. Once fileMp3Name is set by message 2 it plays
                // or stops the preview, and before that it starts or stops recording.
                if (!TextUtils.isEmpty(fileMp3Name)) {// 需要试听录音
                    Log.e("播放录音", "播放录音");
                    if (isPlay) {
                        // Stopping preview restores the start image and prompt, and clears isPlay
                        // so the next tap plays again.
                        ivRecording.setBackgroundResource(R.drawable.luyin_start);
                        tvPrompt.setText("轻按下方按钮试听录音");
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer = null;
                        }
                        isPlay = false;
                    } else {
                        ivRecording.setBackgroundResource(R.drawable.luyin_stop);
                        tvPrompt.setText("播放中...");
                        play(getApplication(), fileMp3Name);
                        isPlay = true;
                    }
                } else {// 需要录音
                    if (this.isRecording) {
                        // Passing true makes stopRecord enforce the 15-second minimum.
                        stopRecord(true);
                    } else {
                        recordVoice(false);
                    }
                }
                break;
            case R.id.iv_re_recording:
                rerecording();
                break;
            case R.id.iv_send:
                sendRecord();
                break;
            case R.id.pic_iv_1:
            case R.id.pic_iv_2:
            case R.id.pic_iv_3:
                // The tag was set in initView to the local picture path.
                String path = (String) v.getTag();
                Intent intent = new Intent(VoiceRocordActivity.this,
                        PicturePreviewActivity.class);
                intent.putExtra("url", path);
                intent.putExtra("isDemo", "N");
                startActivity(intent);
                break;
            case R.id.tv_addPatientToPrescription:
                // A non-zero FLAG_CURRENT_RECORD means a recording was started since the last
                // reset. It is stopped with showWarn false, so any length is kept and converted
                // before leaving for the next screen.
                if (chatStatus == 0) {// 添加患者
                    if (FLAG_CURRENT_RECORD != 0) {
                        stopRecord(false);
                    }
                    addPatientToDoctor();
                } else if (chatStatus == 1) {// 开启问诊
                    if (FLAG_CURRENT_RECORD != 0) {
                        stopRecord(false);
                    }
                    addChat();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the patient as sender and this account as receiver. On an ACK reply, onSuccess opens
     * the chat screen.
     */
    private void addChat() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", question.getPatientAccountNo());
        params.put("toAccountNo", doctorAccountNo);
        params.put("fromAccountType", "patient");
        params.put("toAccountType", "doctor");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "http://m.clinic.example/gateway/addChatV2.action", params, VoiceRocordActivity.this);
    }

    // 将患者加为自己的患者
    private void addPatientToDoctor() {
        // First step of a chain: an ACK reply posts message 6, which calls getPatientFromNet, and
        // that reply opens PatientRecordActivity.
        Map<String, String> params = new HashMap<String, String>();
        params.put("patientAccountNo", question.getPatientAccountNo());
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "http://m.clinic.example/gateway/addDoctorPatientByAccountNo.action", params,
                VoiceRocordActivity.this);
    }

    /************************
     * 后台异步请求数据，返回结果后回调方法。
     *
     * @param result 返回的内容。
     ************************/
    @Override
    public void onSuccess(String url, String result) {
        // The branches match the exact URL strings passed to asynPost, so changing an endpoint
        // string in one place without the other silently drops its reply.
        if (TextUtils.equals(url, "http://m.clinic.example/gateway/addAnswer.action")) {// 上传录音
            rlLoading.setVisibility(View.GONE);
            Log.e("录音上传成功", result);
            JSONObject obj;
            try {
                obj = new JSONObject(result);
                // The dialog cannot be dismissed by back. Only its button finishes the screen, and
                // it returns RESULT_OK with the list position when the server accepted the answer.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        VoiceRocordActivity.this);
                builder.setTitle("提示");
                // getString throws when errorMsg is missing. The catch then skips the dialog, and
                // the screen stays open with loading hidden.
                builder.setMessage(obj.getString("errorMsg"));
                // optString yields "" when errorCode is absent, which counts as not accepted, so
                // the screen closes without a result.
                final boolean accepted = TextUtils.equals("ACK", obj.optString("errorCode"));
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (accepted) {
                                    Intent intent = new Intent();
                                    intent.putExtra("position", position);
                                    setResult(RESULT_OK, intent);
                                }
                                finish();
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } else if (TextUtils.equals(url, "http://m.clinic.example/gateway/addChatV2.action")) {// 添加到对话成功后去对话
            Log.e("添加对话返回结果", result);
            try {
                JSONObject obj = new JSONObject(result);
                // A missing errorCode throws here, and the reply is ignored.
                String errorCode = obj.getString("errorCode");
                if (TextUtils.equals("ACK", errorCode)) {
                    Intent intent = new Intent();
                    intent.putExtra("userId", question.getPatientAccountNo());
                    intent.putExtra("fromView", "VoiceRocord");
                    // The chat screen is started through an implicit action string, so an activity
                    // has to be registered for it.
                    intent.setAction("com.cyvonor.supplier.activity.chat");
                    startActivity(intent);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (TextUtils.equals(url,
                "http://m.clinic.example/gateway/addDoctorPatientByAccountNo.action")) {// 加患者成功后获取患者信息
            Log.e("加患者返回结果", result);
            try {
                JSONObject obj = new JSONObject(result);
                String errorCode = obj.getString("errorCode");
                if (TextUtils.equals("ACK", errorCode)) {
                    // Goes through the handler to issue the patient request from the main thread.
                    handler.sendEmptyMessage(6);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (TextUtils.equals(url, "http://m.clinic.example/gateway/getPatient.action")) {
            try {
                JSONObject obj = new JSONObject(result);
                String errorCode = obj.getString("errorCode");
                if (TextUtils.equals("ACK", errorCode)) {
                    Gson gson = new Gson();
                    // Gson maps the whole reply onto Patient, so patient fields are expected at
                    // the top level of the JSON.
                    Patient patient = gson.fromJson(result, Patient.class);
                    Intent intent = new Intent();
                    intent.putExtra("doctorAccountNo", doctorAccountNo);
                    intent.putExtra("patientAccountNo",
                            patient.getAccountNo());
                    intent.putExtra("userId", patient.getAccountNo());
                    intent.putExtra("patient", patient);
                    intent.putExtra("guest", patient.getGuest() + "");
                    intent.setClass(VoiceRocordActivity.this,
                            PatientRecordActivity.class);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (TextUtils
                .equals(url, "http://m.clinic.example/gateway/getQuestionDetail.action")) {// 问题详情
            try {
                JSONObject obj = new JSONObject(result);
                String errorCode = obj.getString("errorCode");
                if (TextUtils.equals("ACK", errorCode)) {
                    // Without chatStatus in the reply the previous value stays (-1 at first), and
                    // message 7 then leaves the button label unchanged.
                    if (obj.has("chatStatus")) {
                        chatStatus = obj.getInt("chatStatus");
                    }
                    handler.sendEmptyMessage(7);
                } else if (TextUtils.equals("FAI", errorCode)) {
                    Toast.makeText(getApplicationContext(),
                            obj.getString("message"), Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoading(long total, long current) {
    }

    @Override
    public void onFailure(String url) {
        // Only a failed answer post hides the loading overlay. Failures of the other requests pass
        // without any feedback.
        if (TextUtils.equals(url, "http://m.clinic.example/gateway/addAnswer.action")) {// 上传录音
            rlLoading.setVisibility(View.GONE);
        }
    }

    /**
     * The patient is sent under the fromAccountNo key together with this account.
     */
    private void getPatientFromNet() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", question.getPatientAccountNo());
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "http://m.clinic.example/gateway/getPatient.action", params,
                VoiceRocordActivity.this);
    }

    /**
     * The reply is handled by the getQuestionDetail branch of onSuccess.
     */
    private void getQuestionInfo(String questionId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("questionId", questionId);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "http://m.clinic.example/gateway/getQuestionDetail.action", params,
                VoiceRocordActivity.this);
    }

    // 发送录音
    private void sendRecord() {
        // Reachable only through the send button, which message 2 makes visible after fileMp3Name
        // is set. The player is released first so the file is no longer being read during the
        // upload.
        rlLoading.setVisibility(View.VISIBLE);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        uploadFile(fileMp3Name, 1);
    }

    // 重新录音
    private void rerecording() {
        // Clearing both names sends the next tap on the record button back to recording mode.
        // Setting TIME_SHOW makes the new Timer's first tick reset time to 0.
        ivReRecording.setVisibility(View.GONE);
        ivSend.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (util != null) {
            // Removes the previous recording's files through the recorder, if one still exists.
            util.cleanFile(3);
        }
        fileName = null;
        fileMp3Name = null;
        Log.e("重录", "重录");
        FLAG_CURRENT_RECORD = TIME_SHOW;
        // Passing true forces a fresh recorder built on the new date-stamped file name.
        recordVoice(true);
    }

    // 点击完成后的操作
    private void stopRecord(boolean showWarn) {
        // Setting TIME_HIDDEN makes the running Timer task cancel itself on its next tick. The
        // record button stays disabled until either branch below re-enables it.
        mCircleBar.setVisibility(View.GONE);
        isRecording = false;
        FLAG_CURRENT_RECORD = TIME_HIDDEN;
        tvPrompt.setText("轻按下方按钮试听录音");
        rlLoading.setVisibility(View.VISIBLE);
        ivRecording.setEnabled(false);

        // The comparison is strict: at 14000 ms with showWarn true the recording is thrown away,
        // and at 15000 ms it is kept. With showWarn false any length is converted.
        if (time < MIN_RECORD && showWarn) {// 小于MIN_RECORD直接拒绝
            if (util != null) {
                util.cleanFile(1);
                util.close();
                util = null;
            }
            fileMp3Name = null;
            fileName = null;
            isRecording = false;
            ivRecording.setEnabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    VoiceRocordActivity.this);
            builder.setTitle("提示");
            builder.setMessage("录制的时长未超过15秒，请重新录制");
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    refreshView();
                                }
                            });

                        }
                    });
            // The cancel listener covers dismissal by back press, so both ways out of the dialog
            // reset the view to idle.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshView();
                        }
                    });

                }
            });
            builder.show();
        } else {

            // Conversion runs off the main thread. Message 2 is posted whether or not a recorder
            // exists, for example after onPause has closed it.
            new Thread() {
                public void run() {
                    if (util != null) {
                        util.stopRecordingAndConvertFile(true);
                    }
                    handler.sendEmptyMessage(2);
                }
            }.start();
        }
    }

    /**
     * newRecorder true always builds a new recorder. false reuses an existing one and builds one
     * only when none exists.
     */
    private void recordVoice(boolean newRecorder) {
        isRecording = true;
        FLAG_CURRENT_RECORD = TIME_SHOW;
        ivRecording.setBackgroundResource(R.drawable.luyin_stop);
        tvAnswerHint.setVisibility(View.INVISIBLE);
        rlTitle.setVisibility(View.VISIBLE);
        tvPrompt.setText("轻按下方按钮结束录音");

        // External storage is checked before any file path is built.
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Toast.makeText(getApplicationContext(), "外部存储卡出现异常，请检查!",
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The base path is stamped with the current date and time, and the recorder writes
            // fileName + ".raw" and fileName + ".mp3".
            String date = UtilDate.formateDateToString(new Date(), UtilDate.DATE_TIME_EN);
            fileName = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/.anansupplier/media/voice"
                    + date;
            if (util == null || newRecorder) {
                util = new AudioRecorder2Mp3Util(null, fileName + ".raw",
                        fileName + ".mp3");
            }
            util.startRecording();// 开始录制
            mCircleBar.setVisibility(View.VISIBLE);
            recordTimer = new Timer();
            // The task runs on the Timer's own thread, first at once and then every 1000 ms.
            // Trace: the first tick sees TIME_SHOW, sets time to 0 and the flag to 3, then adds
            // 1000 and posts "1000". The 121st tick reaches 121000, which is over the limit, so it
            // cancels and posts message 4.
            recordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (FLAG_CURRENT_RECORD == TIME_HIDDEN) {
                        this.cancel();
                    } else if (FLAG_CURRENT_RECORD == TIME_SHOW) {
                        time = 0;
                        FLAG_CURRENT_RECORD = 3;
                    }

                    time += 1000;
                    if (time > MAX_RECORD) {
                        this.cancel();
                        handler.sendEmptyMessage(4);
                    } else {
                        // The count travels as a string in msg.obj and is parsed back in case 3.
                        handler.obtainMessage(3, time + "").sendToTarget();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Created on the main thread when the activity is built, so every case runs there. Message
     * codes: 1 picture ready, 2 conversion finished, 3 timer tick, 4 maximum length reached, 5
     * upload result, 6 patient added, 7 question detail received.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj is the picture file name from loadPic. It is matched against the
                    // question's three names, and the bitmap is looked up under host + name, the
                    // key that showPic and loadPic use.
                    String pic = (String) msg.obj;
                    if (TextUtils.equals(pic, question.getPic1())) {
                        mfiv1.setVisibility(View.VISIBLE);
                        mfiv1.setImageBitmap(ImageCache.getInstance().getBitmap(
                                "http://image.clinic.example" + pic));
                    } else if (TextUtils.equals(pic, question.getPic2())) {
                        mfiv2.setVisibility(View.VISIBLE);
                        mfiv2.setImageBitmap(ImageCache.getInstance().getBitmap(
                                "http://image.clinic.example" + pic));
                    } else if (TextUtils.equals(pic, question.getPic3())) {
                        mfiv3.setVisibility(View.VISIBLE);
                        mfiv3.setImageBitmap(ImageCache.getInstance().getBitmap(
                                "http://image.clinic.example" + pic));
                    }
                    break;
                case 2:
                    ivRecording.setEnabled(true);
                    // Setting fileMp3Name here switches the record button to preview mode and
                    // makes send and re-record available.
                    fileMp3Name = fileName + ".mp3";
                    rlLoading.setVisibility(View.GONE);
                    ivRecording.setBackgroundResource(R.drawable.luyin_start);
                    ivReRecording.setVisibility(View.VISIBLE);
                    ivSend.setVisibility(View.VISIBLE);
                    if (util != null) { // 清除中间录制的文件
                        util.cleanFile(1);
                    }
                    break;
                case 3:
                    // msg.obj holds milliseconds, for example "65000", which gives a progress of
                    // 65 seconds on the circle.
                    timeStr = UtilDate.long2String(Long.parseLong((String) msg.obj),
                            UtilDate.TIME_WITHOUT_HOUR_EN);
                    tvRecordTime.setText(timeStr);
                    int progress = Integer.parseInt((String) msg.obj) / 1000;
                    mCircleBar.setProgress(progress);
                    break;
                case 4:
                    // Both the OK button and a cancel lead to stopRecord(true). time is already
                    // over the minimum, so the conversion branch runs.
                    mCircleBar.setVisibility(View.GONE);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(
                            VoiceRocordActivity.this);
                    builder2.setTitle("提示");
                    builder2.setMessage("录制的时长超过2分钟");
                    builder2.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2,
                                                    int which2) {
                                    stopRecord(true);
                                }
                            });
                    builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog2) {
                            stopRecord(true);

                        }
                    });
                    builder2.show();
                    break;
                case 5:
                    // uploadFile posts this message with no obj on any failure, so an empty value
                    // means the upload did not produce a file URL.
                    String voiceUrl = (String) msg.obj;
                    if (TextUtils.isEmpty(voiceUrl)) {
                        Toast.makeText(VoiceRocordActivity.this, "录音上传失败",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        postRecord(voiceUrl);
                    }
                    break;
                case 6:
                    getPatientFromNet();
                    break;
                case 7:
                    // Only 0 and 1 change the label, in step with the actions in click.
                    if (chatStatus == 0) {
                        toPrescription.setText("加患者问诊开方");
                    } else if (chatStatus == 1) {
                        toPrescription.setText("问诊开方");
                    }
                    break;
            }
        }
    };

    /**
     * @param filePath 文件的绝对路径
     * @param FLAG_PIC 未使用
     */
    public void uploadFile(final String filePath, final int FLAG_PIC) {
        // Takes the name after the last slash, for example "/a/b/c.mp3" gives "c.mp3". filePath
        // must not be null, or this throws on the calling thread.
        final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        Log.e("上传文件名", fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // success ensures exactly one message 5 is posted: with the file URL on ACK, or
                // empty on any other outcome.
                boolean success = false;
                try {
                    String result = null;
                    String dataUrl;
                    dataUrl = "http://m.clinic.example/gateway/uploadPic.action?picType=vedio";
                    result = FileUploadUtil
                            .uploadForumPicFile(dataUrl, filePath, fileName);
                    // 成功获得返回值
                    if (null != result && !result.equals("")) {
                        Log.e("上传录音返回值", result);
                        JSONObject jsonobject = new JSONObject(result);
                        // getString throws when errorCode is missing, and the catch below then
                        // reports the failure.
                        if (null != jsonobject.getString("errorCode")
                                && jsonobject.getString("errorCode").equals(
                                "ACK")) {
                            String path = jsonobject.getString("result");
                            if (path != null) {
                                Message msg = handler.obtainMessage(5);
                                msg.obj = path;
                                msg.sendToTarget();
                                success = true;
                            }
                        }
                    } else {
                        Log.e("上传录音返回值", "为空");
                    }
                    if (!success) {
                        handler.sendEmptyMessage(5);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(5);
                }
            }

        }).start();

    }

    /**
     * Returns the screen to idle. A flag of 0 also keeps the prescription button from stopping a
     * recording that no longer exists.
     */
    public void refreshView() {
        ivRecording.setBackgroundResource(R.drawable.luyin_big);
        tvAnswerHint.setVisibility(View.VISIBLE);
        ivReRecording.setVisibility(View.GONE);
        ivSend.setVisibility(View.GONE);
        rlTitle.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        time = 0;
        FLAG_CURRENT_RECORD = 0;

    }

    /**
     * prepareAsync returns at once, and playback starts only when onPrepared fires on the main
     * thread.
     */
    public void play(final Context context, final String voiceFileName) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(voiceFileName);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            mediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer.start();
                        }
                    });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restores the start image and prompt when the file finishes playing.
                    ivRecording.setBackgroundResource(R.drawable.luyin_start);
                    tvPrompt.setText("轻按下方按钮试听录音");

                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false from an error listener makes the player call the completion
                    // listener, so the start image and prompt are restored after an error too.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when the player cannot be set up, for example when the data source cannot be
            // opened.
            Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // Releases the player and closes the recorder on every pause. A stopRecord after this
        // finds util null and only posts message 2.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (util != null) {
            util.close();
            util = null;
        }
        super.onPause();
    }

    /**
     * 显示资源图片(优先从缓存中获取，其次从sd卡中获取，再次从网络获取)
     *
     * @param url
     * @param iv
     */
    public void showPic(String url, final ImageView iv) {
        // Null and empty names both hide the view. On a cache miss the view stays hidden until
        // message 1 shows the loaded picture.
        if (url != null) {
            if (!url.equals("")) {
                String url2 = "http://image.clinic.example" + url;
                if (ImageCache.getInstance().getBitmap(url2) != null) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageBitmap(ImageCache.getInstance()
                            .getBitmap(url2));
                } else {
                    iv.setVisibility(View.GONE);
                    loadPic(url2, url, false);
                }
            } else {
                iv.setVisibility(View.GONE);
            }
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * Canonical paths resolve ".." segments and links before the comparison, so a name like "../x"
     * that resolves outside the picture directory gives false. Requiring the separator after the
     * base also rejects the directory itself and a sibling whose name merely starts with it. Any
     * IOException gives false.
     */
    private boolean isInsidePicDir(File f) {
        try {
            String base = new File(picDir).getCanonicalPath();
            String target = f.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes the picture file near width/5 and caches, under url, a centred square crop capped
     * at width/6. On a 1080 px wide screen, that is a 216 px decode target and a square of at most
     * 180 px. Returns false when the file cannot be decoded.
     */
    private boolean cacheThumbnail(String url, String filePath) {
        Bitmap bitmap = BitmapUtil.decodeWantedBitmap(filePath, width / 5, width / 5);
        if (bitmap == null) {
            return false;
        }
        // The decoded size can differ from the target. For example, a 150x300 result on a 1080 px
        // screen gives a 150 px square, because 150 is below the 180 cap.
        int minLength = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (minLength > (width / 6)) {
            minLength = (width / 6);
        }
        ImageCache.getInstance().save(url, ThumbnailUtils.extractThumbnail(bitmap, minLength, minLength));
        return true;
    }

    /**
     * 从网络加载图片
     *
     * @param url           图片的url地址
     * @param isAccountIcon 是否下载圆形图片(如果为false就下载矩形图片)
     */
    public void loadPic(final String url, final String fineName,
                        final boolean isAccountIcon) {
        // 文件路径
        final String filePath = picDir + fineName;
        // The path check runs before any file access, so a name that resolves outside picDir is
        // neither read nor written.
        File f = new File(filePath);
        if (!isInsidePicDir(f)) {
            Log.e("==getBitmapFromUrl==", "图片路径无效");
            return;
        }
        // A file on disk is reused without a download. showPic passes false, which caches a
        // thumbnail, while true caches the full bitmap.
        if (f.exists()) {
            Log.e("==getBitmapFromUrl==", "从本地获取图片");
            if (isAccountIcon) {
                Bitmap bitmap = BitmapUtil.getBitmap(filePath);
                if (bitmap != null) {
                    ImageCache.getInstance().save(url, bitmap);
                    handler.sendEmptyMessage(1);
                    Message msg = handler.obtainMessage(1);
                    msg.obj = fineName;
                    msg.sendToTarget();
                }
            } else {
                if (cacheThumbnail(url, filePath)) {
                    Message msg = handler.obtainMessage(1);
                    msg.obj = fineName;
                    msg.sendToTarget();
                }
            }
        } else {
            // The registry stops a second download of the same URL from being queued while one is
            // running.
            if (!ImageCache.getInstance().isDownloading(url)) {
                ImageCache.getInstance().addDownloadingUrl(url);
                Log.e("ImageCache.getInstance()添加下载url", url);
                // The Thread object is handed to the pool as a Runnable, so its run executes on a
                // pool worker rather than on a thread of its own.
                FixedThreadPool.getInstance().getFixedThreadPool()
                        .execute(new Thread() {
                            @Override
                            public void run() {
                                try {
                                    InputStream is = new URL(url).openStream();
                                    Log.e("执行图片下载", url);
                                    Bitmap bitmap = null;
                                    if (isAccountIcon) {
                                        Bitmap source = BitmapFactory.decodeStream(is);
                                        is.close();
                                        if (source == null) {
                                            throw new IOException("not an image: " + url);
                                        }
                                        // Round-icon mode: the side is the source's shorter edge
                                        // capped at width*7/65. On a 1080 px screen that cap is
                                        // 116 (7560/65 truncated), so a 400x300 source gives a 116
                                        // px circle.
                                        int sourceLength = Math.min(
                                                source.getHeight(),
                                                source.getWidth());
                                        int minLength = sourceLength;
                                        if (minLength > (width * 7 / 65)) {
                                            minLength = (width * 7 / 65);
                                        }
                                        bitmap = Bitmap.createBitmap(minLength,
                                                minLength,
                                                Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint();
                                        paint.setAntiAlias(true);
                                        // The circle is drawn first, then SRC_IN keeps the source
                                        // pixels only where the circle is opaque. The top-left
                                        // square of the source, sourceLength on a side, is scaled
                                        // into the destination.
                                        canvas.drawCircle(minLength / 2,
                                                minLength / 2, minLength / 2,
                                                paint);
                                        paint.setXfermode(new PorterDuffXfermode(
                                                PorterDuff.Mode.SRC_IN));
                                        Rect dst = new Rect(0, 0, minLength,
                                                minLength);
                                        canvas.drawBitmap(source, new Rect(0, 0,
                                                        sourceLength, sourceLength),
                                                dst, paint);
                                        ImageCache.getInstance().save(url, bitmap);
                                    }
                                    FileOutputStream os;
                                    try {
                                        // Creates any missing parent directories so the file can
                                        // be written under picDir.
                                        f.getParentFile().mkdirs();
                                        f.createNewFile();
                                        os = new FileOutputStream(f);
                                        // Raw mode copies the still-unread response bytes to the
                                        // file unchanged. Icon mode has already consumed and
                                        // closed the stream, so it writes the circular bitmap as
                                        // PNG.
                                        if (!isAccountIcon) {
                                            int len;
                                            byte[] buffer = new byte[1024];
                                            while ((len = is.read(buffer, 0, 1024)) > 0) {
                                                os.write(buffer, 0, len);
                                            }
                                            is.close();
                                        } else {
                                            bitmap.compress(Bitmap.CompressFormat.PNG,
                                                    100, os);
                                        }
                                        os.flush();
                                        os.close();
                                        Log.e("图片下载线程" + url, "完成");
                                        if (!isAccountIcon) {
                                            // The thumbnail is built from the file just written
                                            // and cached under url, the key showPic looks up.
                                            cacheThumbnail(url, filePath);
                                        }
                                        // The file name in obj is what lets case 1 find the
                                        // matching picture slot.
                                        Message msg = handler.obtainMessage(1);
                                        msg.obj = fineName;
                                        msg.sendToTarget();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                } catch (IOException e) {
                                    ImageCache.getInstance()
                                            .recordDownloadFailure(url);
                                    e.printStackTrace();
                                }
                                super.run();
                            }
                        });
            }
        }
    }
}
