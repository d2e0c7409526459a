/*
 * Shows one paid question with its voice answer: the patient's text, up to three pictures, the
 * patient and doctor avatars, the recorded reply and any rating comment. The question comes either
 * from a QuestionsBean in the intent or, when a questionId extra is present, from an asynchronous
 * POST whose onSuccess parses the reply and then calls initView. Pictures are looked up first in
 * the shared ImageCache, then in a file under the external .anansupplier folder, and are otherwise
 * downloaded on a background thread. Each finished load posts a message to the main-thread
 * handler, which matches the path to one of the three picture views. Playback reuses one
 * MediaPlayer field, which is replaced on every play and released in onPause.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.QuestionsBean;
import com.cyvonor.supplier.R;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.AudioUtils;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.ratingbar.ProperRatingBar;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceResultActivty extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Views are bound by id through the ViewInject annotation. Fields whose annotation also names
     * click="click" send their taps to click(View).
     */
    @ViewInject(id = R.id.ll_comment)
    private LinearLayout llComment;
    @ViewInject(id = R.id.tv_title2)
    private TextView tvCost;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView tvDoctorName;
    @ViewInject(id = R.id.tv_answer_time)
    private TextView tvAnswerTime;

    @ViewInject(id = R.id.tv_listener_number)
    private TextView tvListenerNumber;

    @ViewInject(id = R.id.mriv_voice_icon2)
    private MyRoundImageView2 mriv2;
    @ViewInject(id = R.id.tv_title1)
    private TextView tvPatientName;
    @ViewInject(id = R.id.tv_question_time)
    private TextView tvCreateTime;
    @ViewInject(id = R.id.tv_report_content)
    private TextView tvConent;
    @ViewInject(click = "click", id = R.id.pic_iv_1)
    private MyForumImageView mfiv1;
    @ViewInject(click = "click", id = R.id.pic_iv_2)
    private MyForumImageView mfiv2;
    @ViewInject(click = "click", id = R.id.pic_iv_3)
    private MyForumImageView mfiv3;

    @ViewInject(id = R.id.tv_voice_time)
    private TextView tvVoiceTime;
    @ViewInject(id = R.id.tv_play)
    private TextView tvStauts;
    @ViewInject(id = R.id.iv_playicon)
    private ImageView ivPlayIcon;
    @ViewInject(id = R.id.rl_voice_listening)
    private RelativeLayout rlListening;
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;
    @ViewInject(id = R.id.mriv_voice_icon)
    private MyRoundImageView2 mriv1;

    @ViewInject(id = R.id.lowerRatingBar)
    private ProperRatingBar ratBar;
    /**
     * This EditText is used only to display an existing comment, and initView makes it read-only
     * in that case.
     */
    @ViewInject(id = R.id.et_consult_detail_comment)
    private EditText tvComment;
    @ViewInject(id = R.id.tv_comment_title)
    private TextView tvCommentTitle;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;


    /**
     * Screen width in pixels, set in onCreate before init runs. It sets the thumbnail sizes in
     * cacheThumbnail and loadPic.
     */
    private int width;
    private SharedPreferences sharedata;
    /**
     * Login name read from the "data" preferences. It also forms the key "doctor" + login name
     * that holds the cached doctor JSON.
     */
    private String doctorAccountNo;
    private Doctor doctor;
    /**
     * Set from the intent extra or, after a detail request succeeds, from the server reply. The
     * handler reads its pic1 to pic3 to pick a view.
     */
    private QuestionsBean question;
    private AnimationDrawable voiceAnimation;
    private MediaPlayer mediaPlayer;

    /**
     * Root folder for local pictures. Server paths are appended to it directly, so a path such as
     * "/media/a.jpg" becomes "<external>/.anansupplier/media/a.jpg".
     */
    private final String picDir = Environment.getExternalStorageDirectory() + "/.anansupplier"; //图片本地存放目录
    private String questionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the next one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_voice_result);
        // Width must be known before init, because image loading that init starts may size
        // thumbnails from it.
        width = this.getResources().getDisplayMetrics().widthPixels;
        init();
    }

    private void init() {
        initData();
        // With no questionId, the screen renders the QuestionsBean passed in the intent. Otherwise
        // rendering waits until onSuccess has fetched and parsed the question.
        if(TextUtils.isEmpty(questionId)) {
            initView();
        }else{
            getQuestionInfo(questionId);
        }
    }

    private void initView() {
        // A null question leaves every view at its layout default.
        if (question != null) {
            tvCost.setText("(已支付￥" + question.getPrice() + ")");
            tvCreateTime.setText(question.getCreatedOn());
            tvConent.setText(question.getContent());
            String patientName = question.getNickName();

            tvPatientName.setText(patientName + "的提问");
            showIcon(mriv2, question.getPatientAccountNo(), question.getPatientPic(), question.getNickName());

            // The comment object itself must be non-null; only its content may be empty.
            QuestionsBean.CommentBean commentBean = question.getComment();

            // A non-empty comment is shown as a rating plus read-only text. An empty one hides the
            // whole comment block.
            if (!TextUtils.isEmpty(commentBean.getContent())) {
                ratBar.setVisibility(View.VISIBLE);
                // The rating is truncated to an int, so 4.5 shows as 4.
                ratBar.setRating((int) commentBean.getRate());
                tvComment.setText(commentBean.getContent());
                tvComment.setBackgroundColor(getResources().getColor(R.color.white));
                tvComment.setEnabled(false);
                tvCommentTitle.setText("来自  " + commentBean.getNickName() + "的评分");
            }else{
                llComment.setVisibility(View.GONE);
            }

            String pic1 = question.getPic1();
            String pic2 = question.getPic2();
            String pic3 = question.getPic3();
            if (!TextUtils.isEmpty(pic1)) {
                showPic(pic1, mfiv1);
                // The tag holds the local file path, and click later passes it to the preview
                // screen. The view itself may still be hidden until the download finishes.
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

            tvAnswerTime.setText(question.getLatestAnswerTime());
            Doctor doctor = question.getDoctor();
            if (doctor != null) {
                // The doctor avatar is taken only from memory or from an existing local file.
                // Nothing is downloaded here, so a missing file leaves the layout's default image.
                if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
                    mriv1.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                } else {
                    String folderPath = Environment.getExternalStorageDirectory() + "/.anansupplier/account/icon/";
                    String dotsname = "";
                    if (!TextUtils.isEmpty(doctor.getPic())) {
                        // The extension keeps its dot, for example ".jpg", and names the local
                        // file <accountNo>.jpg. A non-empty pic must contain a dot, or substring
                        // gets -1 and throws.
                        dotsname = doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
                    }
                    String filePath = folderPath + File.separator + doctor.getAccountNo() + dotsname;
                    File iconFile = new File(filePath);
                    if (iconFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        ImageCache.getInstance().save(doctor.getAccountNo(), bitmap);
                        mriv1.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                    }
                }

                tvDoctorName.setText(doctor.getName() + " | " + doctor.getProfessional());
            }

            tvVoiceTime.setText(question.getSeconds() + "'");
            tvListenerNumber.setText(question.getListenerNum() + "人听过");
            // The voice URL rides on the row's tag so the click handler can read it from the view.
            rlListening.setTag(question.getVoiceUrl());
            rlListening.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = (String) v.getTag();
                    if (TextUtils.isEmpty(path)) {
                        return;
                    }
                    // The limit equals the index of the last slash, and piece 3 is used as the
                    // cache file name. For "/media/voice/x.amr" the pieces are "", "media",
                    // "voice" and "x.amr", so index 3 is "x.amr". The path must split into at
                    // least four pieces.
                    String[] filePaths = path.split("/", path.lastIndexOf("/"));
                    Log.e("文件名", filePaths[3]);
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.anansupplier/media/" + filePaths[3];
                    File file = new File(filePath);
                    // A zero-length file counts as missing, so an empty leftover from a failed
                    // download is fetched again rather than played.
                    if (file.exists() && file.length() > 0) {
                        Log.e("直接播放", "直接播放");
                        play(getApplication(), filePath, tvStauts, ivPlayIcon);
                    } else {
                        rlLoading.setVisibility(View.VISIBLE);
                        // The loading overlay stays visible until either callback hides it. On
                        // success, playback uses the path the downloader returns.
                        AudioUtils.downLoadAudio(getApplicationContext(), path, filePaths[3], new AudioUtils.AudioDownLoadListener() {
                            @Override
                            public void onSuccess(String url) {
                                rlLoading.setVisibility(View.GONE);
                                play(getApplicationContext(), url, tvStauts, ivPlayIcon);
                            }

                            @Override
                            public void onFailure() {
                                rlLoading.setVisibility(View.GONE);
                                Toast.makeText(VoiceResultActivty.this, "录音下载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    private void getQuestionInfo(String questionId) {
        //请求数据
        Map<String, String> params = new HashMap<>();
        params.put("questionId", questionId);
        // This activity is the callback, so the reply arrives in onSuccess, and both failure and
        // progress callbacks are ignored.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.vendor.example/gateway/getQuestionDetail.action",params,this);
    }

    /**
     * 显示默认图片
     *
     * @param name
     * @param iv
     */
    private void showDefaultIcon(String name, ImageView iv) {
        // A null name leaves the view unchanged. Any name without either title falls back to the
        // male icon.
        if (name != null) {
            if (name.contains("先生")) {
                iv.setImageResource(R.drawable.icon_man);
            } else if (name.contains("女士")) {
                iv.setImageResource(R.drawable.icon_women);
            } else {
                iv.setImageResource(R.drawable.icon_man);
            }
        }
    }

    /**
     * @param iv               ImageView
     * @param accountNo        账号
     * @param iconUrl          远程地址
     * @param name             昵称
     */
    private void showIcon(ImageView iv, String accountNo, String iconUrl, String name) {
        // Lookup order is the memory cache keyed by account number, then the local file, then a
        // download. The placeholder icon stays visible while the download runs.
        if (ImageCache.getInstance().getBitmap(accountNo) != null) {
            iv.setImageBitmap(ImageCache.getInstance().getBitmap(accountNo));
        } else {
            // Whitespace-only URLs are rejected as well as null and empty ones, because of the
            // trim check.
            if (!TextUtils.isEmpty(iconUrl) && !"".equals(iconUrl.trim())) {
                final String folderPath = Environment.getExternalStorageDirectory() + "/.anansupplier/account/icon/";
                File file = new File(folderPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The extension comes from the trimmed URL. It sets both the local file name and,
                // later, whether the file is written as PNG or JPEG.
                final String dotsname = iconUrl.trim().substring(iconUrl.trim().lastIndexOf("."));
                final String filePath = folderPath + File.separator + accountNo + dotsname;
                // A bare file name gets the account media prefix, and anything containing a slash
                // gets only the host prefix. So "abc.jpg" becomes ".../media/account/abc.jpg".
                final String url = (iconUrl.indexOf("/") < 0 ? "http://image.vendor.example/media/account/" : "http://image.vendor.example") + iconUrl;
                final File iconFile = new File(filePath);
                if (iconFile.exists()) {
                    Bitmap bitmap = BitmapUtil.getBitmap(filePath);
                    ImageCache.getInstance().save(accountNo, bitmap);
                    iv.setImageBitmap(bitmap);
                } else {
                    showDefaultIcon(name, iv);
                    // The downloading set keeps repeated calls for the same URL from starting a
                    // second thread while one is running.
                    if (!ImageCache.getInstance().isDownloading(url)) {
                        ImageCache.getInstance().addDownloadingUrl(url);
                        final String accountName = accountNo;
                        new Thread() {
                            public void run() {
                                try {
                                    InputStream inputStream = new URL(url).openStream();
                                    Bitmap bm = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                    if (bm != null) {
                                        // Anything larger than 180 on a side, or not square, is
                                        // center-cropped to a square. For example, 400x300 becomes
                                        // 180x180 and 150x100 becomes 100x100, while 120x120 is
                                        // left as is.
                                        if (bm.getHeight() > 180 || bm.getWidth() > 180 || bm.getHeight() != bm.getWidth()) {
                                            int finalIconLength = Math.min(180, Math.min(bm.getHeight(), bm.getWidth()));
                                            bm = ThumbnailUtils.extractThumbnail(bm, finalIconLength, finalIconLength);
                                        }
                                        ImageCache.getInstance().save(accountName, bm);
                                        // The bitmap is cached before the message is sent, so the
                                        // handler can read it from ImageCache.
                                        handler.sendEmptyMessage(1);
                                        // Priority is lowered only after the in-memory result is
                                        // available. The slower disk write that follows then
                                        // competes less with other threads.
                                        setPriority(Thread.MIN_PRIORITY);
                                        yield();// 主动让出执行权
                                        try {
                                            iconFile.createNewFile();
                                            FileOutputStream fOut = new FileOutputStream(iconFile);
                                            // Quality 100 is ignored for PNG. Any extension other
                                            // than ".png" is written as JPEG.
                                            if (dotsname.equals(".png")) {
                                                bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                            } else {
                                                bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                            }
                                            fOut.flush();
                                            fOut.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    // Only errors from the download are recorded as failures.
                                    // Write errors inside the nested try are just logged, and the
                                    // bitmap stays cached.
                                    ImageCache.getInstance().recordDownloadFailure(url);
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
     * 语音播放时显示动画
     *
     * @param view
     * @param animationDrawable
     */
    private void showAnimation(ImageView view, AnimationDrawable animationDrawable) {
        // 播放语音图标
        view.setImageResource(R.anim.voice_advice_icon);
        // The drawable is read back from the view after the animation resource is set. It is
        // started on the view; the caller's reference is not updated.
        animationDrawable = (AnimationDrawable) view.getDrawable();
        animationDrawable.start();
    }

    /**
     * 语音播放结束停止动画
     *
     * @param view
     * @param animationDrawable
     */
    private void stopAnimation(ImageView view, AnimationDrawable animationDrawable) {
        // A null drawable is allowed. Resetting the image resource then replaces whatever
        // animation was showing.
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        view.setImageResource(R.drawable.voice_play);
    }

    public void play(Context context, String path,
                     final TextView tvS, final ImageView iView) {
        // The label and animation change right away, before the data source is opened, so a later
        // exception leaves them in the playing state.
        tvS.setText("正在播放");
        showAnimation(iView, voiceAnimation);
        try {
            // Any previous player is stopped and released first, so only one player exists at a
            // time and tapping again restarts from the beginning.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            // 设置用于播放的音频流类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation runs in the background, and start() is called from onPrepared. The
            // listeners are attached on the main thread right after this call, before any callback
            // can be delivered to it.
            mediaPlayer.prepareAsync();// 让prepare()在后台运行

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer.start();
                }
            });
            // Completion resets the label and swaps the animated icon for the static play icon.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    tvS.setText("点击收听");
                    stopAnimation(iView, voiceAnimation);
                }
            });

            // Returning false tells MediaPlayer the error was not handled, so it then calls the
            // completion listener, which resets the label and icon.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onPause() {
        // The player is released whenever the screen leaves the foreground, so playback never
        // continues in the background. The label and icon are not reset here.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    private void initData() {
        // The doctor is restored only when JSON was stored under the "doctor" + login-name key.
        // With no login name, the key is just "doctor".
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorStr = this.sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorStr.equals("")) {
            this.doctor = new Gson().fromJson(doctorStr, Doctor.class);
        }
        // Both extras are read. init then uses questionId, when it is non-empty, instead of the
        // passed question.
        question = (QuestionsBean) getIntent().getSerializableExtra("question");
        questionId = getIntent().getStringExtra("questionId");

    }

    public void click(View v) {
        switch (v.getId()) {
        //返回按钮
            case R.id.toback://回到质询界面
                this.finish();
                break;
            // All three picture views share one branch. Each passes its tag, the local file path
            // set in initView, to the preview screen with isDemo "N".
            case R.id.pic_iv_1:
            case R.id.pic_iv_2:
            case R.id.pic_iv_3:
                String url = (String) v.getTag();
                Intent intent = new Intent(this, PicturePreviewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("isDemo", "N");
                startActivity(intent);
                break;
        }
    }

    /**
     * 显示图片（内部判断缓存图片，没有则去本地或网络获取）
     *
     * @param path
     * @param imageView
     */
    public void showPic(String path, ImageView imageView) {
        // The cache key is the full URL, host plus path, and the handler uses the same key. While
        // a load runs the view stays hidden, and the handler makes it visible again.
        if (path == null || path.equals("")) {
            imageView.setVisibility(View.GONE);

        } else {
            if (ImageCache.getInstance().getBitmap("http://image.vendor.example" + path) != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(ImageCache.getInstance().getBitmap("http://image.vendor.example" + path));
            } else {
                imageView.setVisibility(View.GONE);
                //  缓存中没有，从本地或网络获取
                loadPic("http://image.vendor.example" + path, path, false);
            }
        }
    }

    /**
     * 获取图片，本地有则读取本地文件，否则下载并保存到本地
     *
     * @param url
     * @param path
     * @param isAccountIcon
     */
    public void loadPic(final String url, final String path, final boolean isAccountIcon) {
        // 获取文件名
        String pathTemp = picDir + path;
        // The local path is picDir plus the server path. The directory check below refuses any
        // path that resolves outside picDir, for example one containing "..", and nothing is
        // loaded in that case.
        final File file = new File(pathTemp);
        if (!isInsideDirectory(new File(picDir), file)) {
            Log.e("==getBitmapFromUrl==", "图片路径无效: " + path);
            return;
        }
        if (file.exists()) {
            Log.e("==getBitmapFromUrl==", "从本地获取图片");
            // Account icons are cached at full decoded size. Other pictures go through
            // cacheThumbnail, and the UI is notified only if decoding succeeds.
            if (isAccountIcon) {
                Bitmap bitmap = BitmapUtil.getBitmap(pathTemp);
                if (bitmap != null) {
                    ImageCache.getInstance().save(url, bitmap);
                    handler.sendEmptyMessage(1);
                    handler.obtainMessage(1, path).sendToTarget();
                }
            } else {
                if (cacheThumbnail(url, pathTemp)) {
                    // 发送消息，提醒UI更新
                    handler.obtainMessage(1, path).sendToTarget();
                }
            }
        } else {
            // Only one download per URL is queued. Later calls return without work while it is in
            // progress.
            if (!ImageCache.getInstance().isDownloading(url)) {
                ImageCache.getInstance().addDownloadingUrl(url);
                Log.e("ImageCache.getInstance()添加下载url", url);
                // 此为异步，所以此处在用一个线程
                FixedThreadPool.getInstance().getFixedThreadPool().execute(new Thread() {
                    public void run() {
                        try {
                            InputStream inputStream = new URL(url).openStream();
                            Log.e("执行图片下载", url);
                            Bitmap bitmapIcon = null;
                            // Account icons consume the stream by decoding it, and a circular copy
                            // is written out as PNG. Other pictures keep the stream unread, so
                            // their raw bytes can be copied to the file unchanged below.
                            if (isAccountIcon) {
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                if (bitmap == null) {
                                    throw new IOException("not an image: " + url);
                                }
                                // 头像最好是正方形,因此取最短边为头像边长
                                int finalIconSide = Math.min(bitmap.getHeight(), bitmap.getWidth());
                                // The icon side is capped at 7/65 of the screen width. For a width
                                // of 1080 that is 7560 / 65 = 116 pixels.
                                if (finalIconSide > width * 7 / 65)
                                    finalIconSide = width * 7 / 65;
                                bitmapIcon = Bitmap.createBitmap(finalIconSide, finalIconSide, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmapIcon);
                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                // The circle is drawn first, and SRC_IN then keeps only the bitmap
                                // pixels that fall inside it, which gives a round icon. src0 takes
                                // the top-left square of the source and scales it into the icon
                                // square.
                                canvas.drawCircle(finalIconSide / 2, finalIconSide / 2, finalIconSide / 2, paint);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                Rect src = new Rect(0, 0, finalIconSide, finalIconSide);
                                Rect src0 = new Rect(0, 0, Math.min(bitmap.getHeight(), bitmap.getWidth()), Math.min(bitmap.getHeight(), bitmap.getWidth()));
                                canvas.drawBitmap(bitmap, src0, src, paint);
                                ImageCache.getInstance().save(url, bitmapIcon);
                            }
                            FileOutputStream fileOutputStream = null;
                            try {
                                file.getParentFile().mkdirs();
                                file.createNewFile();
                                fileOutputStream = new FileOutputStream(file);
                                if (!isAccountIcon) {
                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while (true) {
                                        len = inputStream.read(buffer, 0, 1024);
                                        // A read returning -1 or 0 ends the copy.
                                        if (len == -1 || len <= 0) {
                                            break;
                                        }
                                        fileOutputStream.write(buffer, 0, len);
                                    }
                                    inputStream.close();
                                } else {
                                    bitmapIcon.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                }
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                Log.e("图片下载线程" + url, "完成");
                                // The thumbnail is decoded from the saved file, so the handler
                                // message that follows can find it in the cache.
                                if (!isAccountIcon) {
                                    cacheThumbnail(url, file.getPath());
                                }
                                handler.obtainMessage(1, path).sendToTarget();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                // Both streams are closed and the partial file is deleted, so the
                                // next exists() check does not treat it as a finished picture. The
                                // rethrow then records the failure.
                                FileUtil.closeQuietly(fileOutputStream);
                                FileUtil.closeQuietly(inputStream);
                                file.delete();
                                throw e;
                            }
                        } catch (IOException e) {
                            // 下载失败，去除正在下载的url
                            ImageCache.getInstance().recordDownloadFailure(url);
                            e.printStackTrace();
                        }
                        super.run();
                    }
                });
            }
        }
    }

    /**
     * 按指定大小解码照片，取中间的正方形（边长不超过 width/6）存入缓存；解码失败返回 false
     */
    private boolean cacheThumbnail(String url, String path) {
        // The bitmap is decoded at about a fifth of the screen width and then center-cropped to a
        // square of at most a sixth. For width 1080 that is a 216-pixel decode target and a crop
        // of at most 180. Returning false lets callers skip the UI update.
        Bitmap bitmap = BitmapUtil.decodeWantedBitmap(path, width / 5, width / 5);
        if (bitmap == null) {
            return false;
        }
        int finalIconSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (finalIconSide > width / 6) finalIconSide = width / 6;
        ImageCache.getInstance().save(url, ThumbnailUtils.extractThumbnail(bitmap, finalIconSide, finalIconSide));
        return true;
    }

    /**
     * Both paths are canonical, so ".." segments and links are resolved before comparing. Adding
     * the separator means only paths strictly below the base pass, so ".anansupplierX/a.jpg" or
     * the base itself fails. An IOException also counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The handler is created with no looper argument while the activity is being built, so it runs
     * on the main thread. This lets background loaders touch views through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj is the server path of the loaded picture. It is compared with each picture
            // field in turn, and the cached bitmap under host plus path is shown in the first view
            // that matches.
            if (msg.what == 1) {
                String path = (String) msg.obj;
                if (TextUtils.equals(path, question.getPic1())) {//回答质询的提问图片1
                    mfiv1.setVisibility(View.VISIBLE);
                    mfiv1.setImageBitmap(ImageCache.getInstance().getBitmap("http://image.vendor.example" + path));
                } else if (TextUtils.equals(path, question.getPic2())) {
                    mfiv2.setVisibility(View.VISIBLE);
                    mfiv2.setImageBitmap(ImageCache.getInstance().getBitmap("http://image.vendor.example" + path));
                } else if (TextUtils.equals(path, question.getPic3())) {
                    mfiv3.setVisibility(View.VISIBLE);
                    mfiv3.setImageBitmap(ImageCache.getInstance().getBitmap("http://image.vendor.example" + path));
                }
            }
        }
    };

    @Override
    public void onSuccess(String url, String result) {
        // Replies are matched by request URL. An "ACK" code renders the parsed question and a
        // "FAI" code shows the server's message. Any other code and any JSON error leave the
        // screen unchanged, with only a stack trace logged for errors.
        if (TextUtils.equals(url, "http://m.vendor.example/gateway/getQuestionDetail.action")) {
            try {
                JSONObject jsonobject = new JSONObject(result);
                String errorCode = jsonobject.getString("errorCode");
                if (TextUtils.equals("ACK", errorCode)) {
                    String json = jsonobject.getString("question");
                    Log.e("推送中获取回复信息", json);
                    question = new Gson().fromJson(json, QuestionsBean.class);
                    initView();
                } else if (TextUtils.equals("FAI", errorCode)) {
                    Toast.makeText(getApplicationContext(), jsonobject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Progress from the detail request is not shown.
     */
    @Override
    public void onLoading(long total, long current) {
    }

    /**
     * A failed detail request produces no message, and the screen keeps its empty layout.
     */
    @Override
    public void onFailure(String result) {
    }
}
