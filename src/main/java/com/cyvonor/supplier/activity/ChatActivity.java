/*
 * Runs a one-to-one chat screen on the IM SDK. ChatPresenter loads history and sends messages, and
 * the callbacks showMessage, onSendMessageSuccess and onSendMessageFail feed messageList, which
 * ChatAdapter renders in the ListView. Outgoing text is wrapped in a custom element carrying a
 * JSON payload, and the same JSON keys are read back later for copying, deleting and finding
 * prescriptions. Background threads make blocking HTTP posts and hand their replies to MyHandler
 * as numbered messages, so all UI updates run on the main thread. Doctor, ChatVO and ActualPatient
 * rows are cached in a local FinalDb, and a once-per-second handler message drives the session
 * countdown label.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMMessageDraft;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.event.RefreshEvent;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.FileMessage;
import com.tencent.qcloud.timchat.model.FriendProfile;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.TextMessage;
import com.tencent.qcloud.timchat.model.VideoMessage;
import com.tencent.qcloud.timchat.model.VoiceMessage;
import com.tencent.qcloud.timchat.utils.FileUtil;
import com.tencent.qcloud.timchat.utils.MediaUtil;
import com.tencent.qcloud.timchat.utils.RecorderUtil;
import com.tencent.qcloud.ui.ChatInput;
import com.tencent.qcloud.ui.VoiceSendingView;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class ChatActivity extends BaseActivity implements ChatView, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "ChatActivity";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The literals 13, 28,
     * 121 and 124 are also used as request codes elsewhere in this class, so any new constant must
     * avoid them. confirmComplete reuses this value of 100 for the registration screen, so that
     * result lands in the camera branch.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int IMAGE_STORE = 200;
    private static final int FILE_CODE = 300;
    private static final int IMAGE_PREVIEW = 400;
    private static final int VIDEO_RECORD = 500;
    /**
     * The single list shared by reference with ChatAdapter. Index 0 is the oldest message on
     * screen: history pages are inserted at the front and new messages are appended. Context-menu
     * positions index straight into it, so every change must be followed by
     * adapter.notifyDataSetChanged() to keep positions in step.
     */
    private List<Message> messageList = new ArrayList<>();
    /**
     * Holds the five spacer layouts collected in initView, in order 1 to 5.
     */
    private List<LinearLayout> spaceList = new ArrayList<>();
    private ChatPresenter presenter;
    private ChatAdapter adapter;
    private Context context;

    /**
     * Conversation type read from the "type" extra in initView. It falls back to C2C when the
     * extra is absent, so the switch and ChatPresenter never see null.
     */
    private TIMConversationType type;
    /**
     * Peer account number, taken from the "identify" extra or else the "userId" extra. It is the
     * key for the local Doctor and ChatVO lookups and the account sent in every gateway request.
     */
    private String identify;
    /**
     * When this is blank, initPatientTags drives the input from the cached ChatVO. Otherwise it
     * only refreshes the doctor header.
     */
    private String toAccountType;
    private ListView listView;
    private ChatInput input;
    private VoiceSendingView voiceSendingView;
    private DialogMsgOpt forceDialog;
    private DialogSelect confirmDialog;
    /**
     * Read only by the CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE branch of onActivityResult. A null
     * value makes that branch do nothing.
     */
    private Uri fileUri;
    /**
     * Stays null if the RecorderUtil constructor throws in onCreate. startSendVoice and
     * endSendVoice check for this and show a toast instead of recording.
     */
    private RecorderUtil recorder = null;
    /**
     * A MyHandler bound to this activity. Worker threads and ChatInput post numbered messages to
     * it, so it must be created before any thread starts or input.initHandler runs.
     */
    private Handler handler;
    /**
     * Shared by confirmComplete and showCallCSConfirmDialog. Each call replaces it, and the click
     * listeners dismiss whichever dialog was created last.
     */
    private DialogSelect existDialog;
    private Doctor doctor;
    private Patient patient;
    private ImageView gobackIV;
    private RelativeLayout patientDetailIV;//头像
    private TextView otherInfoTV;//摘要信息
    private RelativeLayout patientInfoRL;//身份信息
    private String titleStr;
    private TextView nicknameTV;
    private ProgressBar pb2;
    private TopRightMenu mTopRightMenu;

    private PopupWindow window;
    private TextView tvReply;
    private TextView tvAdd;
    private TextView tvCancel;
    private ClipboardManager myClipboard;//剪贴板管理器

    private LinearLayout buyDrugLL;
    private LinearLayout vedioCommLL;//提供视频服务
    private LinearLayout medicalServiceLL;//提供医疗服务
    private LinearLayout btnRow1;
    private LinearLayout spaceLL1;
    private LinearLayout spaceLL2;
    private LinearLayout spaceLL3;
    private LinearLayout spaceLL4;
    private LinearLayout spaceLL5;
    private LinearLayout thanksLL;
    private TextView buyDrugTV;
    private RelativeLayout rlConsultTip;
    private RelativeLayout msConfirmRL;
    private LinearLayout voiceCommLL;//提供语音服务
    private LinearLayout llInput;
    private LinearLayout moreRL;
    private LinearLayout chatStatusLL;
    private TextView tvStartChat;

    /**
     * Set by deleteMsg to the prescription id found in the message being deleted. A non-blank
     * value blocks the delete.
     */
    private String prescriptionId = "";
    private SharedPreferences sharedata;
    private String accountNo;
    private int delPosition = -1;
    private Message delMessage = null;
    private int mId;
    private boolean mIsSend;
    private String mContent;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId1List;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId2List;
    private int status = 1;
    private TextView tvCountDownLabel;
    private RelativeLayout rlCountDown;
    private Integer needInquirySheet;
    /**
     * Session state used by startChat. null starts a new session on the server, 1, 10 or 2 simply
     * reveal the input, and 0 opens the order screen. Local variables named avail in
     * availChatStartCountDown and initPatientTags shadow this field and do not update it.
     */
    private Integer avail;
    private Integer chatTimes;
    private Integer chatRemainTimes;
    private Integer medicalServiceAvail;
    private Integer voiceAvail;
    private Integer vedioAvail;
    private Integer openMedicalService;
    /**
     * When this equals 1, startChat and gotoPrescripitonHistory stop and show confirmComplete
     * instead.
     */
    private Integer registerUnCompleted = 0;
    private TextView remindTimesLabel;
    private TextView tvDiagnosis;
    private TextView tvConsultation;
    private RelativeLayout rlCountDownParent;
    private Double answerPrice = 0.0;
    /**
     * Countdown parts filled by parseCountDown. startCountDown lowers them by one second per tick,
     * borrowing from minutes, hours and days like a clock.
     */
    private long days = 0;
    private long hours = 0;
    private long minutes = 0;
    private long seconds = 0;
    /**
     * Number of remaining ticks during which the label shows "结束会话" instead of the time. The start
     * paths set it to 15 before the first tick.
     */
    private int showEndLabel = 0;
    private boolean existTags = false;//是否有标签
    private boolean showConsult = true;
    /**
     * End time of the session as a server date string. While it is empty, checkIfEndTimeAvail
     * reloads the ChatVO after every displayed message.
     */
    private String endTime = "";
    /**
     * Set by checkIfEndTimeAvail and cleared by initPatientTags, which then restarts the countdown
     * exactly once.
     */
    private boolean resetCountDown = false;
    private String orderNo = "";
    private ChatVO chatvo = null;
    private String loadDoctorForFunc = "";
    /**
     * While this is blank, every successful send starts updateChatStartTimeThread.
     */
    private String chatStartTime;
    private String appVersion;
    private Doctor currDoctor;
    private String doctorName;
    private Integer notSendThanks;
    /**
     * Local database opened in onCreate. It stores Doctor, ChatVO and ActualPatient rows that are
     * queried with hand-built where clauses.
     */
    private FinalDb finalDb;
    protected DialogLoading loadingDialog;
    private ArrayList<ActualPatient> actualPatientList;

    /**
     * Builds the intent whose "identify", "type" and "toAccountType" extras onCreate and initView
     * read. The type is passed as a Serializable enum and read back with getSerializableExtra.
     */
    public static void navToChat(Context context, String identify, TIMConversationType type, String toAccountType) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", identify);
        intent.putExtra("type", type);
        intent.putExtra("toAccountType", toAccountType);
        context.startActivity(intent);
    }


    private List<MenuItem> menuItems = new ArrayList<>();


    /**
     * Order matters here: sharedata, accountNo, identify, patient, toAccountType and doctor must
     * all be set before initView. initView uses accountNo for the avatar key, doctor for the peer
     * avatar and identify for the presenter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Opens the app's local database at schema version 4. FinalDbUpdateListener handles the
        // upgrade when an older version is found.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());

        // A failed recorder construction is swallowed, which leaves recorder null for the voice
        // methods to detect.
        try {
            recorder = new RecorderUtil();
        } catch (Exception ex) {

        }
        actualPatientList = new ArrayList<>();
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        identify = getIntent().getStringExtra("identify");
        // Screens opened through an intent action pass the account under "userId" instead of
        // "identify".
        if (identify == null) identify = getIntent().getStringExtra("userId");// 按 action 打开时传的是 userId
        patient = (Patient) getIntent().getSerializableExtra("patient");
        toAccountType = getIntent().getStringExtra("toAccountType");
        if (toAccountType != null && toAccountType.equals("doctor")) {
        }
        // On a cache miss the doctor is fetched in the background. Handler message 29 then calls
        // afterLoadDoctorSuccess, which stores the doctor and fills the header.
        doctor = getLocalDoctor(identify);
        if (doctor == null) {
            loadDoctorForFunc = "";
            new loadDoctorInfoThread().start();
        }
        initView();
        // showConsult is false both for a null identify and for the one special account number
        // that initView also treats separately.
        if (identify != null && !identify.equals("06288427")) {
            showConsult = true;
        } else {
            showConsult = false;
        }


        // Runs after initView so that the input panel it makes visible overrides the hidden state
        // initView gives it for ordinary accounts.
        initChatInputView();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        // The handler is created first because input.initHandler below and every later background
        // thread post to it.
        handler = new MyHandler(this);
        loadingDialog = new DialogLoading(context);
        mData = new ArrayList<>();
        groupId1List = new ArrayList<>();
        groupId2List = new ArrayList<>();
        // 初始化聊天面板
        input = (ChatInput) findViewById(R.id.input_panel);
        // ChatInput calls back into this activity through the ChatView methods (sendText,
        // sendImage, startSendVoice and so on). initMenu receives toAccountType, which may be
        // null.
        input.setChatView(this);
        input.initHandler(handler);
        input.initMenu(toAccountType);
        gobackIV = (ImageView) findViewById(R.id.toback);
        gobackIV.setOnClickListener(this);
        patientDetailIV = (RelativeLayout) findViewById(R.id.add_patient);
        patientDetailIV.setOnClickListener(this);
        otherInfoTV = (TextView) findViewById(R.id.tv_other);
        ImageView patientIV = (ImageView) findViewById(R.id.iv_patient);
        ImageView otherIV = (ImageView) findViewById(R.id.iv_doctor);
        patientInfoRL = (RelativeLayout) findViewById(R.id.add_patient);
        nicknameTV = (TextView) findViewById(R.id.title_tv);
        rlConsultTip = (RelativeLayout) findViewById(R.id.rl_consult_tip);
        rlConsultTip.setOnClickListener(this);

        msConfirmRL = (RelativeLayout) findViewById(R.id.rl_confirm_ms);
        msConfirmRL.setOnClickListener(this);
        tvStartChat = (TextView) findViewById(R.id.tv_startchat);
        tvStartChat.setOnClickListener(this);
        buyDrugLL = (LinearLayout) findViewById(R.id.ll_medicine_inquiry);
        voiceCommLL = (LinearLayout) findViewById(R.id.ll_voice_comm);
        vedioCommLL = (LinearLayout) findViewById(R.id.ll_vedio_comm);
        medicalServiceLL = (LinearLayout) findViewById(R.id.ll_medical_service);
        thanksLL = (LinearLayout) findViewById(R.id.ll_thanks);
        btnRow1 = (LinearLayout) findViewById(R.id.ll_row1);
        spaceLL1 = (LinearLayout) findViewById(R.id.ll_space_1);
        spaceLL2 = (LinearLayout) findViewById(R.id.ll_space_2);
        spaceLL3 = (LinearLayout) findViewById(R.id.ll_space_3);
        spaceLL4 = (LinearLayout) findViewById(R.id.ll_space_4);
        spaceLL5 = (LinearLayout) findViewById(R.id.ll_space_5);
        spaceList.add(spaceLL1);
        spaceList.add(spaceLL2);
        spaceList.add(spaceLL3);
        spaceList.add(spaceLL4);
        spaceList.add(spaceLL5);
        chatStatusLL = (LinearLayout) findViewById(R.id.ll_chat_status);
        llInput = (LinearLayout) findViewById(R.id.ll_input);
        moreRL = (LinearLayout) findViewById(R.id.morePanel);

        tvCountDownLabel = (TextView) findViewById(R.id.tv_countdown_label);
        rlCountDown = (RelativeLayout) findViewById(R.id.rl_countdown);
        rlCountDown.setOnClickListener(this);

        remindTimesLabel = (TextView) findViewById(R.id.tv_remind_times);
        rlCountDownParent = (RelativeLayout) findViewById(R.id.rl_countdown_parent);

        // Own avatar URL stored per login under "IMUserFaceUrl_" plus the account number. It is
        // empty when nothing was saved.
        String key = "IMUserFaceUrl_" + accountNo;
        String patientFaceUrl = sharedata.getString(key, "");
        String doctorFaceUrl = "";
        // A doctor picture without "http" is treated as a relative path and gets the image host
        // prefix, for example "/p/1.png" becomes prefix + "/p/1.png". Absolute URLs are kept as
        // they are.
        if (doctor != null && !TextUtils.isEmpty(doctor.getPic())) {
            if (doctor.getPic().indexOf("http") < 0) {
                doctorFaceUrl = "http://image.vendor.example" + doctor.getPic();
            } else {
                doctorFaceUrl = doctor.getPic();
            }
        }
        // Same prefixing for the own avatar. An empty stored value becomes the bare prefix.
        if (patientFaceUrl.indexOf("http") < 0) {
            patientFaceUrl = "http://image.vendor.example" + patientFaceUrl;
        }
        // Handles a stored value made of the image prefix followed by an absolute URL on the other
        // host. The leading prefix is removed so only the embedded URL remains.
        if (patientFaceUrl != null && patientFaceUrl.startsWith("http://image.vendor.example") && patientFaceUrl.indexOf("http://m.vendor.example") > 0) {
            patientFaceUrl = patientFaceUrl.replace("http://image.vendor.example", "");
        }
        // 初始化消息列表
        adapter = new ChatAdapter(this, R.layout.item_message, messageList, patientFaceUrl, doctorFaceUrl);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        // Normal transcript mode scrolls to new rows only when the list is already at the bottom.
        // Explicit setSelection calls force the scroll in the message callbacks.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // A touch-down on the list closes the keyboard or more-panel. Returning false lets the
        // list still scroll and long-press.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    input.setInputMode(ChatInput.InputMode.NONE);
                }
                return false;
            }
        });

        // Paging trigger: when scrolling stops with the first row at the top, it asks for messages
        // older than the oldest one shown. With an empty list it passes null, so the presenter
        // loads from the latest message.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && firstItem == 0) {
                    // 加载更多
                    presenter.getMessage(messageList.size() > 0 ? messageList.get(0).getMessage() : null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstItem = firstVisibleItem;
            }
        });
        // Long-pressing a row opens the menu built in onCreateContextMenu. The position it reports
        // is the index into messageList.
        registerForContextMenu(listView);

        // 判断来消息的时候，绑定消息提供者。
        type = (TIMConversationType) getIntent().getSerializableExtra("type");
        // A missing extra defaults to a one-to-one conversation.
        if (type == null) type = TIMConversationType.C2C;


        // Title comes from the patient's full name, plus the memo in brackets when present, for
        // example "Li(friend)". Without a patient it uses the friend profile name, or identify if
        // there is no profile. titleStr is only set in the latter branches, and resetTitle
        // restores it after a typing notice.
        switch (type) {
            case C2C:
                try {
                    String toNickName = "";
                    if (patient != null) {
                        toNickName = patient.getFullName();
                        if (!UtilString.isBlank(patient.getMemo())) {
                            toNickName += "(" + patient.getMemo() + ")";
                        }
                    }
                    if (TextUtils.isEmpty(toNickName)) {
                        if (FriendshipInfo.getInstance().isFriend(identify)) {
                            if (TextUtils.isEmpty(toNickName)) {
                                FriendProfile profile = FriendshipInfo.getInstance().getProfile(identify);
                                if (profile == null) {
                                    toNickName = identify;
                                } else {
                                    toNickName = profile.getName();
                                }
                                titleStr = toNickName;
                            }
                        } else {
                            toNickName = identify;
                            titleStr = toNickName;
                        }
                    }

                    nicknameTV.setText(toNickName);
                } catch (Exception ex) {

                }
                break;
            default:
                break;
        }


        voiceSendingView = (VoiceSendingView) findViewById(R.id.voice_sending);
        // Reads the cached doctor again. It is the same lookup as in onCreate, so it is null when
        // onCreate started the background fetch.
        final Doctor d = getLocalDoctor(identify);
        // For this one hard-coded account the header shows a fixed name and no subtitle, the
        // more-panel is hidden, and tapping the header opens the phone-call dialog in onClick.
        if (identify != null && identify.equals("06288427")) {
            patientInfoRL.setVisibility(View.VISIBLE);
            patientIV.setVisibility(View.VISIBLE);
            otherIV.setVisibility(View.GONE);
            moreRL.setVisibility(View.GONE);
            nicknameTV.setText("好医采购");
            otherInfoTV.setVisibility(View.GONE);
            llInput.setVisibility(View.VISIBLE);
            chatStatusLL.setVisibility(View.GONE);
        } else {
            llInput.setVisibility(View.GONE);
            chatStatusLL.setVisibility(View.GONE);
            patientIV.setVisibility(View.GONE);
            otherIV.setVisibility(View.VISIBLE);
            patientInfoRL.setVisibility(View.VISIBLE);

            if (d != null) {
                nicknameTV.setText(d.getName());
                String title = d.getDepartmentName() + " " + d.getProfessional();
                otherInfoTV.setText(title);
            }
        }


        // The presenter is created last because it calls showMessage and clearAllMessage, which
        // need the adapter and list view. If start() throws, addSystemError reports the crash and
        // ends the process.
        presenter = new ChatPresenter(this, identify, type);
        try {
            presenter.start();
        } catch (Exception ex) {
            //系统异常退出
            addSystemError();
        }

    }

    private void initChatInputView() {
        // Makes the text input the visible bottom bar and hides both the "start chat" strip and
        // the countdown.
        llInput.setVisibility(View.VISIBLE);
        chatStatusLL.setVisibility(View.GONE);
        rlCountDownParent.setVisibility(View.GONE);
    }


    private void availChatStartCountDown() {
        // Both the owner and the sender are passed the logged-in account, so this finds the cached
        // conversation between the user and identify in either direction.
        chatvo = getChatVO(accountNo, identify, accountNo);
        if (chatvo != null) {
            endTime = chatvo.getEndTime();
            final Integer avail = chatvo.getAvail() == null ? 0 : chatvo.getAvail();
            // Only a positive avail starts the clock. A missing or zero avail leaves the countdown
            // fields as they were.
            if (avail > 0) {
                parseCountDown(endTime);
                showEndLabel = 15;
                startCountDown(avail);
            }
        }
    }


    /**
     * One tick per call. Each tick lowers the time by a second and schedules the next tick through
     * handler message 6 after 1000 ms, carrying availn along. The chain stops when all parts are
     * zero on entry or when days drop below zero. For example, 0d 1h 0m 0s becomes seconds 59,
     * minutes 59, hours 0 and the label "00:59:59".
     */
    private void startCountDown(final int availn) {
        if (!(days == 0 && hours == 0 && minutes == 0 && seconds == 0)) {
            showEndLabel--;
            seconds--;
            if (seconds < 0) {
                --minutes;
                seconds = 59;
            }
            if (minutes < 0) {
                --hours;
                minutes = 59;
            }
            if (hours < 0) {
                --days;
                hours = 23;
            }
            // Past end times end up here. For a negative remainder such as seconds -5 with the
            // other parts 0, the borrows take days to -1, so everything is cleared and the end
            // label is shown without scheduling another tick.
            if (days < 0) {
                days = 0;
                hours = 0;
                minutes = 0;
                seconds = 0;
                tvCountDownLabel.setText("结束会话");
                return;
            }

            // For the first 15 ticks after a start the label reads "结束会话". After that it shows the
            // remaining time.
            if (showEndLabel <= 0) {
                tvCountDownLabel.setText(genCountDownLabel());
            } else {
                tvCountDownLabel.setText("结束会话");
            }
            // The message carries availn so that MyHandler case 6 can call back into this method
            // with the same value.
            android.os.Message message = handler.obtainMessage(6);
            message.getData().putInt("avail", availn);
            handler.sendMessageDelayed(message, 1000);
        } else {
            // Reached only when the clock is already at zero. It shows the end label for a
            // non-positive availn and otherwise leaves the label unchanged.
            if (availn <= 0) {
                tvCountDownLabel.setText("结束会话");
            }
        }
    }

    /**
     * Splits the milliseconds until endTime into days, hours, minutes and seconds. For example, 90
     * 061 000 ms gives 1, 1, 1, 1. A past time gives negative parts, because Java's / and % keep
     * the sign. Parse failures are logged and leave the previous values in place.
     */
    private void parseCountDown(String endTime) {
        try {
            if (Util.isEmpty(endTime)) return;

            long end = UtilDate.stringToDate(endTime, UtilDate.SOMEDATEANDTIME_EN).getTime();
            long current = new Date().getTime();
            long mss = end - current;

            days = mss / (1000 * 60 * 60 * 24);
            hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
            seconds = (mss % (1000 * 60)) / 1000;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats hours:minutes:seconds with zero padding and leaves days out. For example, 5 h 3 min
     * 9 s gives "05:03:09", and 1 day 2 h shows only "02:..". Negative parts are dropped entirely.
     */
    private String genCountDownLabel() {
        String tmp = "";
        if (hours >= 0) {
            tmp = hours < 10 ? "0" : "";
            tmp += hours;
            tmp += ":";
        }
        if (minutes >= 0) {
            tmp += minutes < 10 ? "0" : "";
            tmp += minutes;
            tmp += ":";
        }

        if (seconds >= 0) {
            tmp += seconds < 10 ? "0" : "";
            tmp += seconds;
        }
        return tmp;
    }


    /**
     * Moves the countdown box up or down. Handler message 100 passes true for a 175 dp bottom
     * margin, and 101 passes false for 115 dp. dip2px converts the value for the screen density.
     */
    private void adjustCountdownRLMargin(boolean noConsultTip) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlCountDownParent.getLayoutParams();
        int b = noConsultTip ? 175 : 115;
        lp.bottomMargin = ScreenUtil.dip2px(context, b);
        rlCountDownParent.setLayoutParams(lp);
    }


    /**
     * 改变标签状态
     */
    private void initPatientTags() {
        // Sets the bottom bar from the cached ChatVO. avail ≤ 0 shows the "start chat" strip, 10
        // shows a plain input, and any other positive value shows the input. A value of 2 also
        // reveals the countdown except for the special account. With toAccountType set, it only
        // refreshes the doctor header, fetching the doctor if it is not cached.
        chatvo = getChatVO(accountNo, identify, accountNo);
        if (UtilString.isBlank(toAccountType)) {
            if (chatvo != null) {
                endTime = chatvo.getEndTime();
                final Integer avail = chatvo.getAvail() == null ? 0 : chatvo.getAvail();
                rlCountDownParent.setVisibility(View.GONE);
                if (avail <= 0) {//0会话结束
                    chatStatusLL.setVisibility(View.VISIBLE);
                    llInput.setVisibility(View.GONE);

                } else if (avail == 10) {
                    chatStatusLL.setVisibility(View.GONE);
                    llInput.setVisibility(View.VISIBLE);
                    input.initEditText();
                } else {
                    chatStatusLL.setVisibility(View.GONE);
                    llInput.setVisibility(View.VISIBLE);
                    input.initEditText();
                    if (avail == 2) {
                        if (identify.equals("06288427")) {
                            rlCountDownParent.setVisibility(View.GONE);
                        } else {
                            rlCountDownParent.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Consumes the flag that checkIfEndTimeAvail set, restarting the countdown from the
            // ChatVO that was just reloaded.
            if (resetCountDown) {
                resetCountDown = false;
                availChatStartCountDown();
            }
        } else {
            final Doctor d = getLocalDoctor(identify);
            if (d != null) {
                showOtherInfo(d);
            } else {
                new loadDoctorInfoThread().start();
            }
        }
    }


    /**
     * Builds the subtitle from department and professional title. For example, "Cardiology" and
     * "Chief" give "Cardiology Chief", and a professional title alone gives " Chief" with a
     * leading space. A null doctor clears the subtitle and leaves the name as it was.
     */
    private void showOtherInfo(Doctor d) {
        String title = "";
        if (d != null) {
            nicknameTV.setText(d.getName());
            if (!UtilString.isBlank(d.getDepartmentName())) {
                title = d.getDepartmentName();
            }
            if (!UtilString.isBlank(d.getProfessional())) {
                title += " " + d.getProfessional();
            }
        }
        otherInfoTV.setText(title);
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so a value can sit inside a quoted SQL literal, for example
        // O'Neil becomes O''Neil. null stays null and would be written into the clause as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Finds the conversation row owned by patientAccountNo between accountNo and doctorAccountNo,
     * in either direction. It returns the first match, or null when there are no rows.
     */
    private ChatVO getChatVO(String accountNo, String doctorAccountNo, String patientAccountNo) {
        List<ChatVO> vos = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + escapeSql(patientAccountNo) + "' and (" +
                " ( " +
                " fromAccountNo ='" + escapeSql(accountNo) + "' and toAccountNo='" + escapeSql(doctorAccountNo) + "' " +
                ")" +
                " or " +
                "(" +
                " fromAccountNo ='" + escapeSql(doctorAccountNo) + "' and toAccountNo='" + escapeSql(accountNo) + "' " +
                ")" +
                ")");
        if (vos != null && vos.size() > 0) {
            return vos.get(0);
        } else {
            return null;
        }
    }

    private void initConsultTipView() {
        // The confirm banner needs a cached ChatVO with at least one medical-service item and a
        // non-blank latest service order number. The consult tip is always hidden here.
        boolean msFunction = chatvo != null && chatvo.getMedicalServiceNum() != null && chatvo.getMedicalServiceNum() > 0 && !UtilString.isBlank(chatvo.getLatestMsOrderNo());
        rlConsultTip.setVisibility(View.GONE);
        msConfirmRL.setVisibility(View.GONE);
        if (msFunction) {
            msConfirmRL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 跳转处方详情
     */
    private void gotoPrescriptionDetail(String prescriptionId) {
        // Does nothing for a null or empty id, so callers can pass the result of
        // getPrescriptionFromMsg directly.
        if (TextUtils.isEmpty(prescriptionId)) {
            return;
        }
        Intent intent = new Intent(this, PrescribeHistoryDetailActivity.class);
        intent.putExtra("prescriptionId", prescriptionId);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any unsent text is kept as an IM draft, and saving null clears a stale draft. The
        // conversation is then marked read and playing audio is stopped, so nothing keeps playing
        // while the screen is in the background.
        if (input.getText().length() > 0) {
            TextMessage tmpMsg = new TextMessage(input.getText());
            presenter.saveDraft(tmpMsg.getMessage());
        } else {
            presenter.saveDraft(null);
        }
        RefreshEvent.getInstance().onRefresh();
        presenter.readMessages();
        MediaUtil.getInstance().stop();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialogs still showing and stops audio. presenter.stop() then ends the
        // presenter's work for this screen.
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        MediaUtil.getInstance().stop();
        presenter.stop();
    }

    @Override
    public void showMessage(TIMMessage message) {
        // A null message only redraws the list, for example after a message's status changed.
        if (message == null) {
            adapter.notifyDataSetChanged();
        } else {
            Message mMessage = MessageFactory.getMessage(message);
            if (mMessage != null) {

                if (mMessage instanceof CustomMessage) {
                    CustomMessage msg = (CustomMessage) mMessage;
                    switch (msg.getType()) {
                        // A typing notice replaces the title for 3 seconds. Removing the pending
                        // resetTitle first means repeated notices extend the window instead of
                        // stacking.
                        case TYPING://对方正在输入
                            ((TextView) findViewById(R.id.title_tv)).setText(getString(R.string.chat_typing));
                            handler.removeCallbacks(resetTitle);
                            handler.postDelayed(resetTitle, 3000);
                            break;
                        case INVALID://无效消息
                            break;
                        case VALID:
                            // hasTime is worked out against the message currently last in the
                            // list. The first message ever shown gets null.
                            if (messageList.size() == 0) {//获取Message是否显示时间
                                mMessage.setHasTime(null);
                            } else {
                                mMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
                            }
                            messageList.add(mMessage);
                            adapter.notifyDataSetChanged();
                            listView.setSelection(adapter.getCount() - 1);
                            // Message 7 makes checkIfEndTimeAvail reload the session if no end
                            // time is known yet.
                            handler.sendEmptyMessage(7);
                            // A session-ending custom message reloads the ChatVO from the server,
                            // which updates the cached row and the input state.
                            if (msg.isEndMsg()) {//终止会话消息
                                new loadChatVOThread().start();
                            }
                            break;
                    }
                } else {
                    if (messageList.size() == 0) {
                        mMessage.setHasTime(null);
                    } else {
                        mMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
                    }
                    messageList.add(mMessage);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(adapter.getCount() - 1);
                    handler.sendEmptyMessage(7);
                }

            }
        }
    }


    /**
     * 显示消息
     *
     * @param messages
     */
    @Override
    public void showMessage(List<TIMMessage> messages) {
        // Inserts a history page at the front of the list. Deleted messages, unparsable ones and
        // typing or invalid notices are skipped. Each kept message is added at index 0, so the
        // batch's last element ends up on top. hasTime compares each message with the next element
        // of the batch, and the last one gets null. mCount counts the kept messages, so
        // setSelection keeps the row the user was looking at in place.
        int mCount = 0;
        for (int i = 0; i < messages.size(); i++) {
            Message mMessage = MessageFactory.getMessage(messages.get(i));
            if (mMessage == null || messages.get(i).status() == TIMMessageStatus.HasDeleted) {
                continue;
            } else if (mMessage instanceof CustomMessage && (((CustomMessage) mMessage).getType() == CustomMessage.Type.TYPING || ((CustomMessage) mMessage).getType() == CustomMessage.Type.INVALID)) {
                continue;
            } else {
                mCount++;
            }
            if (i != messages.size() - 1) {
                mMessage.setHasTime(messages.get(i + 1));
                messageList.add(0, mMessage);
            } else {
                mMessage.setHasTime(null);
                messageList.add(0, mMessage);
            }
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(mCount);
    }

    @Override
    public void clearAllMessage() {
        // The adapter is not notified here. The presenter's next showMessage call redraws the
        // list.
        messageList.clear();
    }

    /**
     * 发送消息成功
     *
     * @param message
     */
    @Override
    public void onSendMessageSuccess(TIMMessage message) {
        // The sent message is appended through the same path as an incoming one, including the
        // end-time check.
        showMessage(message);
        if (UtilString.isBlank(chatStartTime)) {
            new updateChatStartTimeThread().start();
        }
    }

    /**
     * 发送消息失败
     *
     * @param code    返回码
     * @param desc    返回描述
     * @param message 消息
     */
    @Override
    public void onSendMessageFail(int code, String desc, TIMMessage message) {
        // Finds the failed message by its unique id. Only code 80001 (content rejected) gets a
        // description under the bubble. Other failure codes change nothing here, and the row's
        // send-fail state lets the context menu offer a resend.
        long id = message.getMsgUniqueId();
        for (Message mMessage : messageList) {
            if (mMessage.getMessage().getMsgUniqueId() == id) {
                if (code == 80001) {
                    //该消息包含非法字符
                    mMessage.setDesc(getString(R.string.chat_content_bad));
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void sendImage() {
        // The chosen image goes through IMAGE_STORE, then showImagePreview. The preview result
        // under IMAGE_PREVIEW is what actually sends it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, IMAGE_STORE);
    }

    @Override
    public void sendPhoto() {
        Intent intent = new Intent();
        // CameraActivity replies under request code 121 with a "path" extra, which
        // onActivityResult passes to the preview screen.
        intent.setClass((Activity) this.context, CameraActivity.class);
        intent.putExtra("isFirst", false);
        intent.putExtra("title", "");
        ((Activity) this.context).startActivityForResult(intent, 121);
    }

    @Override
    public void sendText() {
        // Text is never sent as a plain text element. It is wrapped in a custom element whose JSON
        // reads, for "hi", {"businessType":"answerByText","content":"hi","inputType":"enable"}.
        // isTextMsg and getMsgContent recognise this shape, which is what enables copy on the
        // message.
        String text = input.getText().toString();
        TIMMessage message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        String desc = "医生回复";//会话列表使用
        elem.setDesc(desc);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("businessType", "answerByText");
            jsonObject.put("content", text);
            jsonObject.put("inputType", "enable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Android's default charset is UTF-8, which matches the utf-8 decoding used by the readers
        // of this payload.
        byte[] ext = jsonObject.toString().getBytes();
        elem.setExt(ext);
        // A non-zero result means the element was refused. The method returns before sending, so
        // the typed text stays in the box.
        if (message.addElement(elem) != 0) {
            return;
        }
        presenter.sendMessage(message);
        input.setText("");
        //消息发送出去患者相应次数减一
        new minusChatRemindTimesThread().start();
    }

    /**
     * 确认选中字短添加到列表
     *
     * @param content
     */
    private void addPatiengDiagnosisToList(String content) {
        // Shows a diagnosis bubble locally only: the message is built but never given to the
        // presenter. It is appended without a time header or scrolling.
        TIMMessage message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        String desc = "";//会话列表使用
        elem.setDesc(desc);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("pushType", "patientDiagnosis");
            jsonObject.put("disagnosis", content);
            jsonObject.put("inputType", "enable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] ext = jsonObject.toString().getBytes();
        elem.setExt(ext);
        message.addElement(elem);
        //展示消息
        Message mMessage = MessageFactory.getMessage(message);
        messageList.add(mMessage);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void sendFile() {
        // The picked file goes through FILE_CODE to sendFile(String), which enforces the size
        // limit.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, FILE_CODE);
    }

    @Override
    public void startSendVoice() {
        // Recording only starts when a recorder exists. The sending overlay is shown before
        // recording begins.
        if (recorder == null) {
            Toast.makeText(this.context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        voiceSendingView.setVisibility(View.VISIBLE);
        voiceSendingView.showRecording();
        recorder.startRecording();
    }

    @Override
    public void endSendVoice() {
        // The overlay is released and hidden before the length check, so it closes whether or not
        // the clip is sent.
        if (recorder == null) {
            Toast.makeText(this.context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        voiceSendingView.release();
        voiceSendingView.setVisibility(View.GONE);
        recorder.stopRecording();
        // Clips with getTimeInterval() of 2 or less, or above 60, are rejected with a toast.
        // Anything in between, for example 30, is sent as a voice message.
        if (recorder.getTimeInterval() <= 2) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_short), Toast.LENGTH_SHORT).show();
        } else if (recorder.getTimeInterval() > 60) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_long), Toast.LENGTH_SHORT).show();
        } else {
            Message mMessage = new VoiceMessage(recorder.getTimeInterval(), recorder.getFilePath());
            presenter.sendMessage(mMessage.getMessage());
            //消息发送出去患者相应次数减一
            new minusChatRemindTimesThread().start();
        }
    }

    @Override
    public void cancelSendVoice() {

    }

    @Override
    public void sendVideo(String videoPath) {
        // The message is built from the file path alone, unlike the VIDEO_RECORD result, which
        // also supplies a cover and duration.
        Message mMessage = new VideoMessage(videoPath);
        presenter.sendMessage(mMessage.getMessage());
        //消息发送出去患者相应次数减一
        new minusChatRemindTimesThread().start();
    }


    @Override
    public void showDraft(TIMMessageDraft draft) {
    }

    @Override
    public void sending() {
        if (type == TIMConversationType.C2C) {
        }
    }

    /**
     * Restores the title after a typing notice. It uses titleStr as initView last set it.
     */
    private Runnable resetTitle = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.title_tv)).setText(titleStr);
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Message messageFront = messageList.get(info.position);
        if (UtilString.isBlank(getPrescriptionFromMsg(messageFront))) {//空的才能删除
            menu.add(0, 1, 0, this.getString(R.string.chat_del));
            // Copy and quick reply are offered only when isTextMsg recognises a text element or
            // the answerByText custom payload.
            if (isTextMsg(messageFront)) {
                menu.add(0, 2, 0, "复制");
                menu.add(0, 3, 0, "保存为快捷回复");
            }
            if (messageFront.isSendFail()) {
                menu.add(0, 4, 0, this.getString(R.string.chat_resend));
            }
            if (messageFront instanceof ImageMessage || messageFront instanceof FileMessage) {
                menu.add(0, 5, 0, this.getString(R.string.chat_save));
            }
        } else {
            menu.add(0, 1, 0, "撤回");
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final Message message = messageList.get(info.position);
            switch (item.getItemId()) {
                case 1:
                    deleteMsg(info, message);
                    break;
                case 4:
                    // 先删掉之前的消息，重发
                    messageList.remove(message);
                    presenter.sendMessage(message.getMessage());
                    break;
                case 2:
                    ClipData myClip;
                    String text = getMsgContent(message);
                    myClip = ClipData.newPlainText("text", text);
                    myClipboard.setPrimaryClip(myClip);
                    Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    message.save();
                    break;
                default:
                    break;
            }
            // After handling, the item is still passed to the superclass, whose result is
            // returned.
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 删除消息，含处方的消息不删除
     *
     * @param info
     * @param message
     */
    private void deleteMsg(AdapterView.AdapterContextMenuInfo info, Message message) {
        // Deletes both the stored message and the row at the same position it was read from. It
        // does nothing when a prescription id is found, so id 1 on a prescription message has no
        // effect here.
        prescriptionId = getPrescriptionFromMsg(message);
        if (UtilString.isBlank(prescriptionId)) {//如果有处方单号不能删除
            message.remove();
            messageList.remove(info.position);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * 是否文本消息，包括医生选择回复一键返回格式的文件
     *
     * @param message
     * @return
     */
    private boolean isTextMsg(Message message) {
        // Decides on the first element that is text or custom. A plain text element returns true,
        // and a custom element returns true only for businessType "answerByText". Any other custom
        // element returns false at once, without looking at later elements. Elements that fail to
        // parse are logged and skipped.
        boolean isText = false;
        try {
            TIMMessage timMessage = message.getMessage();
            for (int j = 0; j < timMessage.getElementCount(); j++) {
                try {
                    //获取当前元素
                    TIMElem elem = timMessage.getElement(j);
                    if (elem.getType() == TIMElemType.Text) {//文本消息显示copy文件
                        return true;
                    } else if (elem.getType() == TIMElemType.Custom) {
                        //判断消息类型
                        TIMCustomElem e = (TIMCustomElem) elem;
                        String jsonStr = new String(e.getExt(), "utf-8");
                        if (!UtilString.isBlank(jsonStr)) {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject.has("businessType")) {
                                String businessType = jsonObject.getString("businessType");
                                if (businessType != null && businessType.equals("answerByText")) {
                                    return true;
                                }
                            }
                        }
                        return isText;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isText;
    }

    /**
     * @return 返回消息中的文本部分
     */
    private String getMsgContent(Message message) {
        // Concatenates the text of every element in order. For example, a text "a" followed by a
        // custom payload with content "b" gives "ab". A custom element with blank ext contributes
        // its desc, and JSON without "content" contributes nothing.
        StringBuffer msgText = new StringBuffer();
        try {
            TIMMessage timMessage = message.getMessage();
            for (int j = 0; j < timMessage.getElementCount(); j++) {
                try {
                    //获取当前元素
                    TIMElem elem = timMessage.getElement(j);
                    if (elem.getType() == TIMElemType.Text) {//文本消息显示copy文件
                        msgText.append(((TIMTextElem) timMessage.getElement(j)).getText());
                    } else if (elem.getType() == TIMElemType.Custom) {
                        //判断消息类型
                        TIMCustomElem e = (TIMCustomElem) elem;
                        String jsonStr = new String(e.getExt(), "utf-8");
                        if (!UtilString.isBlank(jsonStr)) {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject.has("content")) {
                                msgText.append(jsonObject.getString("content"));
                            }
                        } else if (!UtilString.isBlank(e.getDesc())) {
                            msgText.append(e.getDesc());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return msgText.toString();
    }


    /**
     * Returns the first "patientPrescriptionId" found in any custom element's JSON, or "" when
     * there is none. Both the context menu and deleteMsg treat a non-blank result as "cannot
     * delete".
     */
    private String getPrescriptionFromMsg(Message message) {
        try {
            TIMMessage timMessage = message.getMessage();
            for (int j = 0; j < timMessage.getElementCount(); j++) {
                try {
                    //获取当前元素
                    TIMElem elem = timMessage.getElement(j);
                    if (elem.getType() == TIMElemType.Custom) {
                        //判断消息类型
                        TIMCustomElem e = (TIMCustomElem) elem;
                        String jsonStr = new String(e.getExt(), "utf-8");
                        if (!UtilString.isBlank(jsonStr)) {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject.has("patientPrescriptionId")) {
                                return jsonObject.getString("patientPrescriptionId");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * True when any custom element's JSON has businessType equal to type. Unlike isTextMsg, it
     * keeps scanning past custom elements that do not match.
     */
    private boolean isBusinessType(Message message, String type) {
        try {
            TIMMessage timMessage = message.getMessage();
            for (int j = 0; j < timMessage.getElementCount(); j++) {
                try {
                    //获取当前元素
                    TIMElem elem = timMessage.getElement(j);
                    if (elem.getType() == TIMElemType.Custom) {
                        //判断消息类型
                        TIMCustomElem e = (TIMCustomElem) elem;
                        String jsonStr = new String(e.getExt(), "utf-8");
                        if (!UtilString.isBlank(jsonStr)) {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject.has("businessType")) {
                                String businessType = jsonObject.getString("businessType");
                                if (businessType != null && businessType.equals(type)) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code. Picked or captured images first go to the preview
        // screen, and only the IMAGE_PREVIEW result sends them. Codes 13, 28 and 121 act without
        // checking resultCode.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (fileUri != null) {
                    showImagePreview(fileUri.getPath());
                }
            }
        } else if (requestCode == IMAGE_STORE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    showImagePreview(FileUtil.getFilePath(this, data.getData()));
                }
            }
        } else if (requestCode == FILE_CODE) {
            if (resultCode == RESULT_OK) {
                sendFile(FileUtil.getFilePath(this, data.getData()));
            }
        } else if (requestCode == IMAGE_PREVIEW) {
            if (resultCode == RESULT_OK) {
                boolean isOri = data.getBooleanExtra("isOri", false);
                String path = data.getStringExtra("path");
                File file = new File(path);
                if (!file.exists() || file.length() <= 0) {
                    Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
                } else if (file.length() > 1024 * 1024 * 10) {//10M
                    Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
                } else {
                    Message mMessage = new ImageMessage(path, isOri);
                    presenter.sendMessage(mMessage.getMessage());
                    //消息发送出去患者相应次数减一
                    new minusChatRemindTimesThread().start();
                }
            }
        } else if (requestCode == VIDEO_RECORD) {
            if (resultCode == RESULT_OK) {
                String videoPath = data.getStringExtra("videoPath");
                String coverPath = data.getStringExtra("coverPath");
                long duration = data.getLongExtra("duration", 0);
                Message mMessage = new VideoMessage(videoPath, coverPath, duration);
                presenter.sendMessage(mMessage.getMessage());
                //消息发送出去患者相应次数减一
                new minusChatRemindTimesThread().start();
            }
        } else if (requestCode == 13) {
            // Returning from the price settings screen re-reads the saved price. While it is still
            // 0, showPaidAnswer opens the settings screen again with the same code.
            showPaidAnswer();
        } else if (requestCode == 28) {
            String groupId = "";
            String content = "";
            if (data != null) {
                groupId = data.getStringExtra("groupId");
                content = data.getStringExtra("content");
            }
            // A chosen template reply replaces the input text and closes the popup if one is open.
            // An empty result changes nothing.
            if (!TextUtils.isEmpty(content)) {
                input.setText(content);
                if (window != null) {
                    window.dismiss();
                }
            }
        } else if (requestCode == 121) {//拍摄图片
            if (data != null) {
                String path = data.getStringExtra("path");
                // A null or empty path means the camera returned nothing usable.
                if (path == null || path.equals("")) {
                    return;
                }
                showImagePreview(path);

            }

        }
    }


    private void showActualPatientSelect() {
        // Reloads the patient list from the database, then shows one label per patient, for
        // example "Li 男 35岁". Sex is left out when blank and age when null or 0. The chooser
        // answers under request code 124.
        if (TextUtils.isEmpty(identify)) {
            return;
        }
        loadActualPatientsFromLocal();

        ArrayList<String> patientContent = new ArrayList<>();
        for (ActualPatient actualPatient : actualPatientList) {
            String nameSex = actualPatient.getFullName();
            if (!UtilString.isBlank(actualPatient.getSex())) {
                nameSex += " " + actualPatient.getSex();
            }
            if (actualPatient.getAge() != null && actualPatient.getAge() > 0) {
                nameSex += " " + actualPatient.getAge() + "岁";
            }
            patientContent.add(nameSex);
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", patientContent);
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 124);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    private void loadActualPatientsFromLocal() {
        String chatAccountNo = identify;
        // Patients are stored under the chat peer's account and ordered newest id first. A null
        // query result becomes an empty list.
        actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo='" + escapeSql(chatAccountNo) + "'", "actualPatientId desc");
        if (actualPatientList == null) {
            actualPatientList = new ArrayList<>();
        }
    }

    /**
     * 新开Activity显示提交预览
     *
     * @param path
     */
    private void showImagePreview(String path) {
        // A null path, for example from an unresolvable picker result, opens nothing.
        if (path == null) {
            return;
        }
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, IMAGE_PREVIEW);
    }

    /**
     * 提交文件
     *
     * @param path
     */
    private void sendFile(String path) {
        // Sends any existing file up to 10 485 760 bytes. Larger or missing files show a toast.
        // Unlike the image, voice and video paths, it does not start the remaining-count
        // decrement.
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            if (file.length() > 10 * 1024 * 1024) {
                Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
            } else {
                Message mMessage = new FileMessage(path);
                presenter.sendMessage(mMessage.getMessage());
            }
        } else {
            Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
        }
    }


    private void confirmComplete() {
        // On confirm it opens the registration screen with request code 100, the same value as
        // CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
        existDialog = new DialogSelect(context, "首次咨询须完善信息，医生才能知道您是谁，并问您提供服务", "", "完善信息", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm: {
                        existDialog.dismiss();
                        Intent intent = new Intent(context, RegisterCompleteActivity.class);
                        intent.putExtra("doctorAccountNo", identify);
                        ChatActivity.this.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        break;
                    }
                    case R.id.rl_cancel: {
                        existDialog.dismiss();
                        break;
                    }

                }

            }
        });
        existDialog.show();
    }


    private void startChat() {
        // Incomplete registration takes priority. After that, a required inquiry sheet comes
        // before any avail check.
        if (registerUnCompleted == 1) {
            confirmComplete();
            return;
        }
        if (needInquirySheet != null && needInquirySheet.intValue() == 1) {
            gotoUpdateMedicalRecord();
        } else if (avail == null) {//医生端不知患者的会话状态：由医生重新发起会话
            // The loading dialog stays up until handleChatStart hides it, including on the failure
            // path that sends an empty message 4.
            loadingDialog.show();
            new startChatThread().start();
        } else if (avail == 1 ||
                avail == 10 ||
                avail == 2
                ) {
            llInput.setVisibility(View.VISIBLE);
            chatStatusLL.setVisibility(View.GONE);
        } else if (avail == 0) {
            Intent intent = new Intent(context, ConsultOrderActivity.class);
            intent.putExtra("doctorAccountNo", identify);
            intent.putExtra("doctor", doctor);
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // R.id.view_bg and R.id.tv_cancel both close the same popup window.
        switch (view.getId()) {
            case R.id.tv_startchat: {
                startChat();
                break;
            }

            case R.id.add_patient:
                // The special account opens the phone-call dialog, and every other account opens
                // the peer's detail page.
                if (identify.equals("06288427")) {
                    showCallCSConfirmDialog();
                } else {
                    Intent intent1 = new Intent();
                    intent1.setClass(context, DoctorFriendDetailActivity.class);
                    intent1.putExtra("friendAccountNo", identify);
                    intent1.putExtra("isFriend", true);
                    intent1.putExtra("fromActivity", "chat");
                    startActivity(intent1);
                }
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.tv_buy_drug:
                gotoPrescripitonHistory();
                break;

            case R.id.tv_cancel:
                if (window != null) {
                    window.dismiss();
                }
                break;

            case R.id.view_bg:
                if (window != null) {
                    window.dismiss();
                }
                break;
        }
    }


    /**
     * 跳到打赏页面
     */
    private void gotoRewardDoctor() {
        // Reached through handler message 22 and starts the reward screen with the user as
        // rewarder and identify as doctor.
        Intent intent1 = new Intent(context, ConsultRewardAddActivity.class);
        intent1.putExtra("patientRewardNo", accountNo);
        intent1.putExtra("doctorAccountNo", identify);
        context.startActivity(intent1);
    }

    private void gotoRecomDoctor() {
    }

    private void recommendDoctor() {
        // Reached through handler message 25. It opens the share board for the cached doctor,
        // which may be null if the doctor has not loaded yet.
        Intent intent = new Intent();
        intent.setClass(this, CustomShareBoard.class);
        intent.putExtra("inviteOption", 1);
        intent.putExtra("inviteDoctor", 2);
        intent.putExtra("doctor", doctor);
        intent.putExtra("shareType", "doctor");
        intent.putExtra("picUrl", "/media/doctor_store_share.png");
        startActivity(intent);
    }

    private class minusChatRemindTimesThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("toAccountNo", identify);
                String resultJsonStr = WebRequestUtils.getInstance(context).synPost("http://m.vendor.example/gateway/minusChatRemindTimes.action", params);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message message = handler.obtainMessage(31);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * 更新会话开始时间
     */
    private class updateChatStartTimeThread extends Thread {
        /**
         * Records the session start on the server. An ACK reply goes through message 30 to
         * updateStartTimeSuccess, which reloads the ChatVO.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("doctorAccountNo", identify);
                String resultJsonStr = WebRequestUtils.getInstance(context).synPost("http://m.vendor.example/gateway/updateChatStartTime.action", params);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message message = handler.obtainMessage(30);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * 设置显示剩余咨询次数
     *
     * @param resultJsonStr
     */
    private void minusChatTimeSuccess(String resultJsonStr) {
        // Updates the remaining-message label from the "chatRemainTimes" value. For example, 3
        // shows "剩余3条", and a negative value hides the label. At 0 the label shows 0, and the
        // input is also replaced by a greyed-out "start chat" strip. getInt returns a primitive,
        // so the null checks never match.
        try {

            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if (jsonObject.has("chatRemainTimes")) {
                chatRemainTimes = jsonObject.getInt("chatRemainTimes");
                if (chatRemainTimes == null || chatRemainTimes < 0) {
                    remindTimesLabel.setVisibility(View.GONE);
                } else {
                    remindTimesLabel.setVisibility(View.VISIBLE);
                    remindTimesLabel.setText("剩余" + chatRemainTimes + "条");
                }
                //消息用完
                if (chatRemainTimes != null && chatRemainTimes == 0) {
                    tvStartChat.setText("咨询次数已用完，暂时不能咨询医生");
                    tvStartChat.setBackgroundColor(context.getResources().getColor(R.color.chat_input_gray));
                    tvStartChat.setTextColor(context.getResources().getColor(R.color.chat_input_text_gray));
                    llInput.setVisibility(View.GONE);
                    chatStatusLL.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置会话开始时间后，更新chatVO
     *
     * @param resultJsonStr
     */
    private void updateStartTimeSuccess(String resultJsonStr) {
        // getString throws when errorCode or errorMsg is missing, and the catch then skips the
        // reload. Only an "ACK" code reloads the ChatVO.
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                new loadChatVOThread().start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求医生未本地的情况
     *
     * @param resultJsonStr
     */
    private void afterLoadDoctorSuccess(String resultJsonStr) {
        // Any code other than "ACK" means the peer is not a doctor, and nothing changes. Otherwise
        // the whole reply is parsed as a Doctor and saved, so later getLocalDoctor calls find it,
        // and then the header is filled in.
        try {
            if (!"ACK".equals(new JSONObject(resultJsonStr).optString("errorCode"))) return;// 对方不是医生
            Doctor tmp = new Gson().fromJson(resultJsonStr, Doctor.class);
            finalDb.save(tmp);
            showOtherInfo(tmp);
            Toast.makeText(context, "医生获取成功", Toast.LENGTH_SHORT);
            if (!UtilString.isBlank(loadDoctorForFunc)) {
                loadDoctorForFunc = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoPrescripitonHistory() {
        // Same registration gate as startChat, checked before the prescription screen opens.
        if (registerUnCompleted == 1) {
            confirmComplete();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, PrescribeZYActivity.class);
        intent.putExtra("doctorAccountNo", identify);
        context.startActivity(intent);

    }

    private void gotoMedicineInquiry() {
        // Reached through handler message 23. CLEAR_TOP means that if that screen is already in
        // the task, the activities above it are closed instead of a copy being stacked.
        Intent intent = new Intent();
        intent.setClass(context, PrescribeXYActivity.class);
        intent.putExtra("doctorAccountNo", identify);
        intent.putExtra("backToPage", "chatActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void gotoMedicalService() {
        // Reached through handler message 24, with the same CLEAR_TOP behaviour as
        // gotoMedicineInquiry.
        Intent intent = new Intent();
        intent.setClass(context, MedicalServiceItemsActivity.class);
        intent.putExtra("doctorAccountNo", identify);
        intent.putExtra("backToPage", "chatActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 语音通话选择患者
     */
    private void gotoVoiceComm() {
        // On Android 6 and later, a missing microphone permission triggers a request and stops
        // here. The user has to start the call again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestRecordAudioPermission();
                return;
            }
        }
        Intent intent = new Intent();
        intent.setClass(context, ActualPatientSelectActivity.class);
        intent.putExtra("doctorAccountNo", identify);
        intent.putExtra("fromPage", "voiceComm");
        intent.putExtra("backToPage", "chatActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 视频通话选择患者
     */
    private void gotoVedioComm() {
        // Needs both camera and storage-write permission. requestCameraPermission asks for camera,
        // storage-read and storage-write together under code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
                return;
            }
        }
        Intent intent = new Intent(context, DoctorVedioWorkTimeActivity.class);
        intent.putExtra("doctorAccountNo", identify);
        intent.putExtra("backToPage", "chatActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 查看健康教育
     */
    private void gotoPatientEducation() {
        // Opens health-education content for the chat peer, passed as the patient account.
        Intent intent = new Intent();
        intent.setClass(context, PatientEducationActivity.class);
        intent.putExtra("patientAccountNo", identify);
        context.startActivity(intent);
    }

    /**
     * 查看电子问诊单
     */
    private void gotoUpdateMedicalRecord() {
        // Opens patient selection in inquiry-sheet mode. startChat calls it when needInquirySheet
        // is 1.
        Intent intent = new Intent();
        intent.setClass(context, ActualPatientSelectActivity.class);
        intent.putExtra("fromPage", "inquirySheet");
        intent.putExtra("doctorAccountNo", identify);
        context.startActivity(intent);
    }

    /**
     * 请求当前患者信息,并重新设置页面UI
     */
    private void afterLoadPatientInfo() {
        // Reached through handler message 8. It refreshes the title and list from the patient
        // object and broadcasts "activity.patient.load.success" with identify, so other screens
        // can refresh too. It does nothing when patient is null.
        try {
            if (patient != null) {
                String toNickName = patient.getFullName();
                if (!UtilString.isBlank(patient.getMemo())) {
                    toNickName += "(" + patient.getMemo() + ")";
                }
                nicknameTV.setText(toNickName);
                adapter.notifyDataSetChanged();
                Intent intent = new Intent();
                intent.setAction("activity.patient.load.success");
                intent.putExtra("identify", identify);
                sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重新检查结束会话时间
     */
    private void checkIfEndTimeAvail() {
        // Runs after each displayed message through handler message 7. It acts only while endTime
        // is empty, reloading the ChatVO and asking initPatientTags to restart the countdown.
        if (!Util.isEmpty(endTime)) return;
        new loadChatVOThread().start();
        resetCountDown = true;

    }

    private class loadDoctorInfoThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", identify);
                // A non-blank reply goes to handler message 29. The application context is used
                // for the request so that it does not hold the activity.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.vendor.example/gateway/getDoctorInfo.action", params);
                Log.e("请求返回", resultJsonStr);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message message = handler.obtainMessage(29);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                // Requests the session record between the user, acting as patient, and identify.
                // Any non-null reply, even an empty one, is posted as message 3, and handleChatVO
                // ignores empty strings.
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "patient");
                params.put("toAccountNo", identify);
                String vosStr = WebRequestUtils.getInstance(ChatActivity.this.context).synPost("http://m.vendor.example/gateway/getChatVO2.action", params);
                if (vosStr != null) {
                    android.os.Message handlerMsg = handler.obtainMessage(3);
                    handlerMsg.getData().putString("chatVoStr", vosStr);
                    handler.sendMessage(handlerMsg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class startChatThread extends Thread {
        @Override
        public void run() {
            try {
                // Asks the server to open a session with identify as the patient account. The
                // reply goes to message 4. On an exception an empty message 4 is sent, so
                // handleChatStart can still hide the loading dialog.
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("patientAccountNo", identify);
                String vosStr = WebRequestUtils.getInstance(ChatActivity.this.context).synPost("http://m.vendor.example/gateway/doctorStartChat.action", params);
                if (vosStr != null) {
                    android.os.Message handlerMsg = handler.obtainMessage(4);
                    handlerMsg.getData().putString("chatVoStr", vosStr);
                    handler.sendMessage(handlerMsg);
                }
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(4);
            }
            super.run();
        }
    }

    private void handleChatVO(android.os.Message msg) {
        // A missing or empty reply leaves chatvo unchanged.
        if (msg == null) return;
        String resultStr = msg.getData().getString("chatVoStr");
        if (Util.isEmpty(resultStr)) return;
        try {
            // The parsed record gets the logged-in account as owner and replaces the cached row
            // for its chatId. A null or positive avail shows the input, while 0 or below leaves
            // the current bar so the session can be started again.
            ChatVO tmpChatVO = new Gson().fromJson(resultStr, ChatVO.class);
            chatvo = tmpChatVO;
            if (tmpChatVO != null) {
                tmpChatVO.setAccountNo(accountNo);
                saveChatVO(chatvo);
                if (tmpChatVO.getAvail() == null || tmpChatVO.getAvail() > 0) {//已结束的会话留着发起会话
                    initChatInputView();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void handleChatStart(android.os.Message msg) {
        // The dialog is hidden before any checks, so every reply, including a failure or an empty
        // one, clears it.
        loadingDialog.hide();
        if (msg == null) return;
        String resultStr = msg.getData().getString("chatVoStr");
        if (Util.isEmpty(resultStr)) return;
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            String errorCode = jsonObject.getString("errorCode");
            // On "ACK", the cached ChatVO is marked avail 2 and "result" is taken as the end time.
            // The countdown then starts with the 15-tick end label. Any other code only shows the
            // failure toast.
            if (errorCode.equals("ACK")) {
                chatStatusLL.setVisibility(View.GONE);
                llInput.setVisibility(View.VISIBLE);
                chatvo = getChatVO(accountNo, identify, accountNo);
                if (chatvo != null) {
                    chatvo.setAvail(2);
                    finalDb.update(chatvo);
                }
                endTime = jsonObject.getString("result");

                parseCountDown(endTime);
                showEndLabel = 15;
                startCountDown(2);
                Toast.makeText(this, "会话发起成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "会话发起失败，请与好医客服联系", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void showPaidAnswer() {
        // The price is read from "answerPrice_" plus the login name, and an unparsable value
        // counts as 0. A positive price opens the voice-answer dialog, and otherwise the price
        // settings screen opens under request code 13.
        final SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String loginname = sharedata.getString("loginname", "");
        Double getanswerPrice = 0.0;

        String getPrice = sharedata.getString("answerPrice_" + loginname, "");
        if (!TextUtils.isEmpty(getPrice)) {
            try {
                getanswerPrice = Double.parseDouble(getPrice);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        if (getanswerPrice > 0) {
            intent.setClass(context, RecordVoiceAnswerDialogActivity.class);
            intent.putExtra("patientAccountNo", identify);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
        } else {
            intent.setClass(context, ConsultSetingActivity.class);
            intent.putExtra("fromActivity", "chat");
            startActivityForResult(intent, 13);
        }

    }


    private void saveChatVO(ChatVO chatvo) {
        // Deleting by owner and chatId before saving keeps at most one cached row per chat for
        // this account. chatId is appended without quotes, as a number.
        finalDb.deleteByWhere(ChatVO.class, "accountNo='" + escapeSql(accountNo) + "' and chatId=" + String.valueOf(chatvo.getChatId()));
        finalDb.save(chatvo);
    }


    /**
     * Holds the activity through a WeakReference, so a pending delayed message such as the
     * countdown tick does not keep a finished activity alive. Once the activity has been
     * collected, messages are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<ChatActivity> mActivity;

        MyHandler(ChatActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            ChatActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // Codes 3, 4, 29, 30 and 31 carry worker-thread replies, and 6 and 7 drive the
            // countdown. Codes 22 to 27, 100, 101, 105 and 106 are sent by ChatInput through the
            // handler passed to initHandler. Case 1 and unknown codes are ignored.
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    activity.showPaidAnswer();
                    break;
                case 3:
                    activity.handleChatVO(msg);
                    break;
                case 4:
                    activity.handleChatStart(msg);
                    break;
                case 6:
                    // The tick reads "avail" back from the message data that startCountDown put
                    // there.
                    if (msg != null)
                        activity.startCountDown(msg.getData().getInt("avail"));
                    break;
                case 7:
                    //检查结束会话时间
                    activity.checkIfEndTimeAvail();
                    break;
                case 8:
                    activity.afterLoadPatientInfo();
                    break;
                case 22:
                    activity.gotoRewardDoctor();
                    break;
                case 23:
                    activity.gotoMedicineInquiry();
                    break;
                case 24:
                    activity.gotoMedicalService();
                    break;
                case 25:
                    activity.recommendDoctor();
                    break;
                case 26:
                    activity.gotoVoiceComm();
                    break;
                case 27:
                    activity.gotoVedioComm();
                    break;

                case 29:
                    activity.afterLoadDoctorSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 30:
                    activity.updateStartTimeSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 31:
                    activity.minusChatTimeSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 100:
                    activity.adjustCountdownRLMargin(true);
                    break;
                case 101:
                    activity.adjustCountdownRLMargin(false);
                    break;
                case 105:
                    activity.requestRecordAudioPermission();
                    break;
                case 106:
                    activity.requestCameraPermission();
                    break;
                default:
                    break;
            }

        }
    }


    @Override
    protected void requestCameraPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] permissions = permissionList.toArray(new String[permissionList.size()]);
        // Code 100 matches the "访问权限授权成功" toast in mPermissionGrant.
        ActivityCompat.requestPermissions(this, permissions, 100);
    }

    @Override
    protected void requestRecordAudioPermission() {
        // Both branches make the same request under code 0, the code that mPermissionGrant reports
        // as the recording permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    /**
     * Shows a toast for each granted request code. Codes 0 and 100 match requests made in this
     * class, while code 3, used for the phone permission, has no case and shows nothing.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(context, "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(context, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    Toast.makeText(context, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(context, "访问权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // All permission results are passed to PermissionUtils, which calls mPermissionGrant for
        // the codes it treats as granted.
        PermissionUtils.getInstantce().requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    private void showCallCSConfirmDialog() {
        // The phone permission is requested under code 3, but the dialog below is shown either
        // way. callTel checks the permission again before dialing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int call_phone = ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CALL_PHONE);
            if (call_phone != PackageManager.PERMISSION_GRANTED) {
                //没有拨打电话的权限，去申请权限，系统会弹出权限许可对话框
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 3);
            }
        }
        existDialog = new DialogSelect(context, "确定拨打好医客服电话？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.rl_confirm: {
                        existDialog.dismiss();
                        callTel();
                        break;
                    }
                    case R.id.rl_cancel: {
                        existDialog.dismiss();
                        break;
                    }

                }
            }
        });
        existDialog.show();
    }

    private void callTel() {
        // ACTION_CALL dials at once without a dialer confirmation, so it requires CALL_PHONE.
        // Without it, the permission is requested again and nothing is dialed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 3);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4000000000" + "\u202c"));
        startActivity(intent);
    }


    /**
     * Returns the first cached doctor with this account number, or null when there is none or the
     * query throws.
     */
    private Doctor getLocalDoctor(String doctorAccountNo) {
        try {
            String doctorwhere = "accountNo = '" + escapeSql(doctorAccountNo) + "'";
            List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class, doctorwhere);
            if (doctors != null && doctors.size() > 0) {
                return doctors.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * 系统异常时上报错误日志并退出
     */
    private void addSystemError() {
        // Collects the app version and the cached doctor name, then starts the error-report
        // thread. It sleeps 1 second on the calling thread to give the post time to go out, then
        // finishes and ends the whole process.
        try {
            appVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {

        }

        if (appVersion == null) {
            appVersion = "";
        }

        try {
            String doctorInfo = sharedata.getString("doctor" + accountNo, "");
            if (!doctorInfo.equals("")) {
                // The doctor profile is cached in preferences as JSON under "doctor" plus the
                // account number. Malformed JSON is logged, and the name stays empty.
                currDoctor = new Gson().fromJson(doctorInfo, Doctor.class);
                doctorName = currDoctor.getName();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (doctorName == null) {
            doctorName = "";
        }

        new addSystemErrorThread().start();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {

        }

        finish();
        System.exit(0);
    }

    private class addSystemErrorThread extends Thread {
        @Override
        public void run() {
            try {
                // Sends the patient account and a message containing the app version. The reply is
                // not used, and failures are only logged because the process is about to exit.
                Map params = new HashMap<>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("content", "患者，聊天窗口系统异常退出,版本号：" + appVersion);
                String webResultStr = WebRequestUtils.getInstance(context).synPost("http://m.vendor.example/gateway/addAppSystemErrorLog.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

}
