/*
 * Shows the logged-in doctor a pull-to-refresh, paged list of doctors to invite, and a second tab
 * listing doctors linked to drug sellers; tapping a row opens an invite dialog that shares a web
 * page to a WeChat chat or opens a contact picker. Network calls run on plain background threads,
 * which post their raw JSON to MyHandler. The handler hides the loading dialog and passes the
 * result to the parsing method for that message code on the main thread. The threads and handler
 * share pageNumber, isLoading, the doctor lists and picUrls, and sharing uses title, shareUrl and
 * bmp.
 */
package com.cyvonor.supplier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.DoctorInviteAdapter;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInviteDoctor;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特邀医生页面，是医生向患者推荐医生的界面
 */
public class PartnerInviteDoctorListActivity extends BaseActivity {
    //*****邀请医生*********
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    /**
     * Adapter for the recommended tab; it is built over detailList, so that list is edited in
     * place and never replaced.
     */
    private DoctorInviteAdapter mAdapter;
    private List<Doctor> detailList;
    /**
     * Also the index into menuTextList and radioLineList that changeMenu highlights.
     */
    private int currentPage = 0;//默认显示推荐的 1 是显示医药代表关联的 互动医生
    /**
     * Set before a page request starts and cleared by the request thread once the post returns or
     * fails; onCreate checks it before its first load.
     */
    private boolean isLoading;
    /**
     * Rows per page sent to the server; onCreate sets it to 10.
     */
    private int pageSize;
    /**
     * One-based page number for the next request; GetDoctorFriendsThread reads it when it runs,
     * and a value of 1 makes afterGetDataSuccess replace the rows instead of appending.
     */
    private int pageNumber = 1;
    /**
     * First and last visible row positions of the current list, refreshed after each layout and
     * after each page is shown.
     */
    private int mStart, mEnd;
    private boolean mFirstIn;
    /**
     * Image URLs collected while parsing either tab, one per parsed doctor; each tab's parser
     * clears it, so it holds the URLs from the last load of either tab.
     */
    private List<String> picUrls = new ArrayList<>();
    /**
     * Page count reported by the server; until a response reports it, it stays 0, and every
     * pull-up then ends without a request.
     */
    private int totalPages = 0;
    /**
     * Tab containers in tab order, so each index matches a value of currentPage.
     */
    private List<RelativeLayout> radioList;
    /**
     * Underline views in tab order; changeMenu colours the one at currentPage and leaves the rest
     * transparent.
     */
    private List<View> radioLineList;
    //tab导航夏标题
    private List<TextView> menuTextList;
    /**
     * The two tab labels are added to menuTextList in onCreate in this order, tab 0 first.
     */
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    /**
     * Tab bar; it is shown only when the launching intent has no "fromPage" extra.
     */
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout menuLL;
    //*******已关联医药代表的 互动医生列表*********
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.lv_exports)
    private ListView exportListView;
    /**
     * Adapter for the linked tab, built over exportList, which is cleared and refilled in place.
     */
    private DoctorInviteAdapter exportAdapter;
    private List<Doctor> exportList;

    //*****客户端公共变量***************
    private Context context;
    /**
     * The "data" preferences file, which holds the login name and the stored doctor JSON.
     */
    private SharedPreferences sharedata;
    private String accountNo;
    private Intent intent;
    /**
     * Main-thread handler that every background thread reports to.
     */
    private MyHandler handler;
    private LruCacheImageLoaderPullView lruCacheImageLoader;
    //*******UI变量*********
    @ViewInject(id = R.id.chat_tv_tousername)
    private TextView pageTitleTV;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backTV;
    //*****tab导航******
    @ViewInject(id = R.id.rl_menu1, click = "click")
    private RelativeLayout radio1;
    @ViewInject(id = R.id.rl_menu2, click = "click")
    private RelativeLayout radio2;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;

    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;


    //*****分享处方给医生处理所有变量******
    private IWXAPI weixinAPI;
    /**
     * Listens for the send-success broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    private PrescriptionSendByWXSuccessReceiver wxReceiver;//receiver

    //*****兼容传入医生数据***********

    private Doctor doctor;

    /**
     * 分享提交需要
     */
    private String title;
    private String content;
    private String shareUrl;
    private String picUrl;
    private String miniCodePicUrl;//小程序二维码

    /**
     * Share thumbnail. DownloadPicThread writes it on a background thread, and shareWXsession
     * reads it and recycles it after extracting the bytes.
     */
    private Bitmap bmp;
    private String drugs;//处方药
    //*****邀请医生******
    @ViewInject(id = R.id.rl_doctor_invite, click = "click")
    private RelativeLayout inviteDoctorRL;
    /**
     * Dialog for the doctor most recently tapped; each tap replaces the reference with a new
     * dialog.
     */
    private DialogInviteDoctor inviteDialog;

    /**
     * Reads the account and stored doctor, decides which entry points to show, wires both lists
     * and starts the first page load if the network is up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_partner_invite_doctor_list);
        intent = getIntent();
        context = this;
        handler = new MyHandler(this);
        // The login name read here becomes accountNo, which every request sends as fromAccountNo
        // and which is part of the key of the stored doctor.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // The tab lists are filled in tab order, so list index 0 is the recommended tab and index
        // 1 is the linked tab.
        radioList = new ArrayList<>();
        radioList.add(radio1);
        radioList.add(radio2);

        menuTextList = new ArrayList<>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);

        radioLineList = new ArrayList<>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);

        //分享处方到微信
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        //注册Receiver【发送处方到微信，到微信的接口不同】
        IntentFilter intentFilter = new IntentFilter();
        // This action must match the broadcast sent once a share reaches WeChat; the receiver then
        // closes the invite dialog.
        intentFilter.addAction("prescription_send_to_wx_success");
        wxReceiver = new PrescriptionSendByWXSuccessReceiver();
        registerReceiver(wxReceiver, intentFilter);

        /**兼容医生对象装载入一档中**/
        String temp = sharedata.getString("doctor" + accountNo, "");
        // With no stored JSON, or JSON that Gson rejects, doctor stays null; the partner entry is
        // then hidden below.
        if (!temp.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(temp, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // A non-blank "fromPage" extra hides the tab bar, so only the recommended list stays
        // reachable.
        String fromPage = intent.getStringExtra("fromPage");
        if (UtilString.isBlank(fromPage)) {
            menuLL.setVisibility(View.VISIBLE);
        } else {
            menuLL.setVisibility(View.GONE);
        }

        //是否有开通合伙人
        if (doctor == null || UtilString.isBlank(doctor.getSelfSellerId())) {
            // The partner-invite entry is shown only when the stored doctor has a non-blank
            // self-seller id.
            inviteDoctorRL.setVisibility(View.GONE);
        } else {
            inviteDoctorRL.setVisibility(View.VISIBLE);
        }

        /**特定邀请医生*/
        lruCacheImageLoader = LruCacheImageLoaderPullView.getInstance(context);
        // Paging is reset here: page 1, 10 rows per page, and no request in progress yet.
        mFirstIn = true;
        pageNumber = 1;
        pageSize = 10;
        isLoading = false;
        // Replaces the view found by the injection annotation with the same view looked up by id.
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        detailList = new ArrayList<>();
        mAdapter = new DoctorInviteAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        // Tapping a row opens the invite dialog for that doctor, with the id passed as a string.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemIndex = position;
                // Subtracts one to skip the header row that the pull-to-refresh list puts before
                // the data, so position 1 maps to detailList index 0.
                if (detailList != null && detailList.size() > 0) {
                    itemIndex = position - 1;
                }
                Doctor doctor = detailList.get(itemIndex);
                if (doctor != null) {
                    showInviteDialog(doctor.getDoctorId() + "", doctor.getName(), doctor.getHospitalName(), doctor.getDepartmentName(), doctor.getProfessional());
                }


            }
        });
        // BOTH enables pull-down for a fresh first page and pull-up for the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        //上下刷新监听事件
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // A pull-down restarts paging from page 1. afterGetDataSuccess empties both lists
                // when page 1 arrives, so the old rows stay until the new ones replace them.
                pageNumber = 1;
                isLoading = true;

                loadDoctorFriends();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");

                // The page number is advanced before the check. For example, with totalPages 3 and
                // pageNumber 3 it becomes 4, and no request is made.
                pageNumber++;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    loadDoctorFriends();
                } else {
                    Log.e("总大小", detailList.size() + "");
                    // With no page left, the refresh indicator is closed after a one-second delay
                    // through message 4, instead of by a request.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });
        // Runs after each layout pass, so the visible range follows scrolling and data changes.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                showRowPic();
            }
        });
        // The first page is requested only when the network is available and no load is running;
        // otherwise the list stays empty until the user pulls.
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            if (!isLoading) {
                isLoading = true;
                loadDoctorFriends();
            }
        }
        mFirstIn = true;

        // currentPage is still 0 at this point, so the range is read from the pull-to-refresh
        // list, which has no rows yet.
        if (currentPage == 0) {
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        } else {
            mStart = exportListView.getFirstVisiblePosition();
            mEnd = exportListView.getLastVisiblePosition();
        }
        /**已关联医药代表的 互动医生**/
        exportList = new ArrayList<>();
        // The linked list gets its own list and adapter. Its data is fetched only when its tab is
        // first opened, through refreshListView.
        exportAdapter = new DoctorInviteAdapter(context, exportList);
        exportListView.setAdapter(exportAdapter);
        // The tapped doctor is read here but not used further.
        exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Doctor doctor = exportList.get(position);
            }

        });


    }


    /**
     * 将所选医生作为结果返回
     */
    private void recommendDoctorToPatient(Doctor doctor) {
        // Returns the doctor's account number and name to the caller with RESULT_OK, then closes
        // this screen.
        Intent intent = new Intent();
        intent.putExtra("toAccountNo", doctor.getAccountNo());
        intent.putExtra("toDoctorName", doctor.getName());
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * The dialog is dismissed and the receiver unregistered before super.onDestroy, so neither
     * outlives the activity; the receiver is nulled so it is unregistered only once.
     */
    @Override
    protected void onDestroy() {
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
        super.onDestroy();
    }

    //**************************特定邀请医院*********************

    private void showInviteDialog(String doctorId, String name, String hosName, String depName, String prosTitle) {
        // The dialog's confirm button shares by WeChat. Its cancel button opens the contact picker
        // for the same doctor id.
        inviteDialog = new DialogInviteDoctor(context, name, hosName, depName, prosTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        shareByWechat(doctorId);
                        break;
                    case R.id.rl_cancel:
                        Intent intent = new Intent();
                        intent.setClass(context, InviteContactActivity.class);
                        intent.putExtra("initDoctorId", doctorId);
                        intent.putExtra("opt", "inviteDoctor");
                        // Request code 12 is the one onActivityResult checks to close this dialog
                        // when the picker returns.
                        startActivityForResult(intent, 12);
                        break;
                }
            }
        });
        inviteDialog.show();
    }


    /**
     * 分享打开微信分享时间
     */
    private void shareByWechat(String doctorId) {
        // The title and page link use the stored logged-in doctor, and doctorId is the invited
        // doctor's id.
        title = doctor.getName() + "医生，邀请您开通家有好医掌上工作室!";
        content = "我正在使用家有好医掌上工作室，在这里可以方便的管理患者、沟通随诊、在线开方、送药到家。";
        // A relative picture path from the stored doctor is prefixed with the image host.
        if (doctor != null && doctor.getPic() != null && !doctor.getPic().equals("")) {
            picUrl = "http://image.clinic.example" + doctor.getPic();
        }
        // The link is built from the stored doctor's account number and the invited doctor's id.
        if (doctor.getDoctorId() != null) {
            shareUrl = "http://m.clinic.example/idv2/" + doctor.getAccountNo() + "/" + doctorId;
        }
        // With a picture, it is downloaded first and sharing resumes from the handler (message 7
        // or 8); without one, the page is shared at once.
        if (picUrl != null && !picUrl.equals("")) {
            // Adds the image host only when the URL has no "http" in it yet.
            if (picUrl.indexOf("http") < 0) {
                picUrl = "http://image.clinic.example" + picUrl;
            }
            showLoadingDialog("处理中");
            new DownloadPicThread(picUrl).start();
        } else {
            shareWXsession();
        }
    }

    //分享到微信
    private void shareWXsession() {
        // Builds a web-page message for a WeChat chat. Any exception is only printed, so a failed
        // share gives no feedback on screen.
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;//标题
            msg.description = content;//描述
            // The thumbnail is attached only if a bitmap was downloaded; the bitmap is recycled
            // once its bytes are taken, and message 4 closes the refresh indicator.
            if (bmp != null) {
                showLoadingDialog("图片处理中");
                msg.thumbData = bitmap2Bytes2(bmp, 32);
                bmp.recycle();
                handler.sendEmptyMessage(4);
            }
            // The transaction id is "webpage" followed by the current time in milliseconds, so
            // each request gets a distinct id.
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // WXSceneSession sends the page to a single chat, not to the moments timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;//消息发送到会话
            weixinAPI.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compresses a bitmap to at most maxSize bytes where possible. It tries lossless PNG first,
     * then JPEG at quality 100, 90 and so on down to 20, stopping at the first result that fits.
     * If none fits, the quality-20 JPEG is returned, even when larger than maxSize. With maxSize
     * 32, a picture whose PNG is 32 bytes or smaller is returned as PNG, and a larger one is
     * re-encoded at least once.
     */
    private static byte[] bitmap2Bytes2(Bitmap bm, int maxSize) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The first size check uses this PNG encoding.
        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        //超过大小时逐步降低JPEG质量重新压缩
        for (int options = 100; outStream.toByteArray().length > maxSize && options != 10; options -= 10) {
            // The stream is cleared before each retry so earlier output is not counted in the
            // size.
            outStream.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, options, outStream);
        }
        return outStream.toByteArray();
    }

    /**
     * A null type gives the timestamp alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Downloads the share picture off the main thread and reports through message 7 (done) or 8
     * (failed).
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
                InputStream in;
                in = new URL(url).openStream();
                // decodeStream returns null for data it cannot decode, so message 7 can then lead
                // to a share without a thumbnail.
                bmp = BitmapFactory.decodeStream(in);
                in.close();
                handler.sendEmptyMessage(7);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download sends message 8; downloadImgFail then shares without a
                // picture.
                handler.sendEmptyMessage(8);
            }
        }

    }

    /**
     * Closes the invite dialog when the share-success broadcast arrives.
     */
    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            com.umeng.socialize.utils.Log.e("处方分享微信患者", "成功");
            inviteDialog.dismiss();
        }
    }

    /**
     * Updates the stored visible row range of the recommended list. It returns early while both
     * positions are 0, as onCreate leaves them before any rows exist.
     */
    private void showRowPic() {
        if (mStart == 0 && mEnd == 0) {
            return;
        }
        mStart = mListView.getRefreshableView().getFirstVisiblePosition();
        mEnd = mListView.getRefreshableView().getLastVisiblePosition();
    }

    /**
     * 获取特邀医生列表
     */
    private void loadDoctorFriends() {
        // Each call starts a new thread; the request uses pageNumber as it is when the thread
        // runs.
        new GetDoctorFriendsThread().start();
    }

    /**
     * Fetches the linked doctors on a new thread; the result arrives as message 6.
     */
    private void loadExports() {
        new loadExportsThread().start();
    }

    /**
     * Hides the soft keyboard using the window token of this activity's decor view.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Handles the contact picker started by the invite dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
        // A result code of -1 is RESULT_OK; other result codes are ignored.
        switch (resultCode) {
            //关闭分享
            case -1:
                //通讯录win取消
                if (requestCode == 12) {
                    // Request code 12 comes from the dialog's cancel button, so the invite dialog
                    // closes when the picker returns OK.
                    inviteDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Redraws the recommended list after a parse, ends the pull gesture and takes the visible
     * range again.
     */
    private void showListView() {
        // The lock is on detailList itself, the list the adapter reads from.
        synchronized (detailList) {
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            mFirstIn = true;
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        }
    }

    /**
     * Clears the picture URL and shares the page without a thumbnail.
     */
    private void downloadImgFail() {
        picUrl = "";
        shareWXsession();
    }


    /**
     * Hides the loading dialog instead of dismissing it; message 7 calls this before sharing.
     */
    @Override
    public void hideLoadingDialogNotDismiss() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    /**
     * Parses the recommend response. "ACK" in errorCode shows a success dialog whose button closes
     * the screen, and any other code, or bad JSON, posts message 3 with a failure toast.
     */
    private void afterRecommendDoctor(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // The dialog's confirm button dismisses it, then finishes the activity with
                // RESULT_OK.
                forceDialog = new DialogMsgOpt(context, "转诊成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:

                                forceDialog.dismiss();
                                finish();
                                setResult(RESULT_OK);

                                break;
                        }
                    }
                });
                forceDialog.show();

            } else {
                // Message 3 carries its text under "errorMsg", which the handler shows as a toast.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "转诊失败");
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "转诊失败");
            handler.sendMessage(msg);
        }
    }

    /**
     * 成功获得特邀医生列表
     */
    private void afterGetDataSuccess(String result) {
        // An empty or null result is ignored, so the pull indicator is left as it is.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // totalPages is updated only when the response has it; otherwise the last value is
                // kept for the pull-up check.
                if (jsonObject.has("totalPages")) {
                    totalPages = jsonObject.getInt("totalPages");
                }
                JSONArray jsonArray = jsonObject.getJSONArray("doctors");
                // Page 1 replaces the rows and their picture URLs; any later page is appended
                // after them.
                if (pageNumber == 1) {
                    detailList.clear();
                    picUrls.clear();
                }
                // A null or empty "doctors" array adds nothing, but the list is still redrawn, so
                // page 1 with no doctors shows an empty list.
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // Each element is parsed on its own; a bad element is skipped and the
                            // rest are still added.
                            Doctor doctor = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), Doctor.class);
                            // Turns on the reward-price display for every doctor in this tab; the
                            // linked tab's parser does not set it.
                            doctor.setShowRewardPrice(1);
                            detailList.add(doctor);
                            String picurl = doctor.getPic();
                            // A doctor with no "pic" leaves getPic() null, and that null is kept
                            // as it is.
                            if (picurl != null && picurl.indexOf("http") < 0) {
                                picurl = "http://image.clinic.example" + picurl;
                            }
                            // One URL is added per parsed doctor, so picUrls stays in step with
                            // the rows added in this pass.
                            picUrls.add(picurl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Redrawing happens here on the main thread, because this runs from the handler.
                showListView();
            } else {
                // A non-ACK response leaves the current rows as they are and shows a toast.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "获取数据失败");
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(msg);
        }
    }

    /**
     * 获得关联医药代表的互动医生
     */
    private void afterGetExportSuccess(String result) {
        // Parses the linked-doctor response, which has no paging, so each success replaces the
        // whole list.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // picUrls is shared with the recommended tab, so loading this tab clears the URLs
                // collected there.
                exportList.clear();
                picUrls.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("doctors");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Doctor doctor = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), Doctor.class);
                            exportList.add(doctor);
                            String picurl = doctor.getPic();
                            if (picurl != null && picurl.indexOf("http") < 0) {
                                picurl = "http://image.clinic.example" + picurl;
                            }
                            picUrls.add(picurl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reuses the tab logic; the list is redrawn only while the linked tab is selected.
                refreshListView();
            } else {
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "获取数据失败");
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(msg);
        }
    }

    /**
     * Ends the pull-to-refresh animation; message 4 reaches it.
     */
    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    /**
     * Click target named by the click attributes of the injected views; it handles the partner
     * entry, both tabs and the back button.
     */
    public void click(View v) {
        switch (v.getId()) {
            // Opens the partner introduction page in the in-app web view with sharing turned off,
            // passing the logged-in account number.
            case R.id.rl_doctor_invite:
                //以网页方式打开邀请页
                String url = "http://m.clinic.example/joinPartnerIntro.action?fromAccountType=doctor&fromAccountNo=" + accountNo;
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("pageUrl", url);
                intent.putExtra("needShare", false);
                startActivity(intent);
                break;
            // The tab buttons only set currentPage; changeMenu updates the highlights and the
            // list.
            case R.id.rl_menu1:
                currentPage = 0;
                changeMenu();
                break;
            case R.id.rl_menu2:
                currentPage = 1;
                changeMenu();
                break;
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * Colours the selected tab label and underline green and the others in the title colour or
     * transparent, then shows the matching list.
     */
    private void changeMenu() {
        int select = getResources().getColor(R.color.green_default);
        int noselect = getResources().getColor(R.color.news_title_color);
        // Index i matches currentPage only because the labels were added in tab order in onCreate.
        for (int i = 0; i < menuTextList.size(); i++) {
            TextView tv = menuTextList.get(i);
            if (i == currentPage) tv.setTextColor(select);
            else tv.setTextColor(noselect);
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            View tv = radioLineList.get(i);
            if (i == currentPage) tv.setBackgroundColor(select);
            else tv.setBackgroundColor(Color.TRANSPARENT);
        }
        refreshListView();
    }

    /**
     * Shows the list for the current tab and hides the other. An empty list is fetched; a filled
     * one is only redrawn, so switching tabs does not reload existing data.
     */
    private void refreshListView() {
        if (currentPage == 1) {
            //关联的 互动医生
            mListView.setVisibility(View.GONE);
            exportListView.setVisibility(View.VISIBLE);
            if (exportList.size() <= 0) {
                loadExports();
            } else {
                exportAdapter.notifyDataSetChanged();
            }
        } else if (currentPage == 0) {
            //默认所有的医生
            exportListView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            if (detailList.size() <= 0) {
                loadDoctorFriends();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs every background result on the main thread. It holds the activity through a weak
     * reference, so pending messages do not keep a closed activity in memory.
     */
    static class MyHandler extends Handler {

        WeakReference<PartnerInviteDoctorListActivity> mActivity;

        MyHandler(PartnerInviteDoctorListActivity activity) {
            mActivity = new WeakReference<PartnerInviteDoctorListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // After the activity has been collected, every message is dropped.
            PartnerInviteDoctorListActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                // Each message first hides the loading dialog, including the one shown for the
                // picture download.
                theActivity.hideLoadingDialog();
            }
            // Message codes: 1 list page, 3 error toast, 4 end refresh, 5 recommend result, 6
            // linked list, 7 picture ready, 8 picture failed.
            switch (msg.what) {
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 5:
                    theActivity.afterRecommendDoctor(msg.getData().getString("resultJsonStr"));
                    break;
                case 4://关闭加载中半透明圆圈
                    theActivity.closeLoadingRL();
                    break;
                case 6:
                    theActivity.afterGetExportSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                // The picture is ready in bmp, so the share can go ahead with a thumbnail.
                case 7:
                    theActivity.hideLoadingDialogNotDismiss();
                    //图片下载窗体消失
                    theActivity.shareWXsession();
                    break;
                // The download failed, so the share goes ahead without a picture.
                case 8:
                    theActivity.hideLoadingDialog();
                    //图片下载窗体消失
                    theActivity.downloadImgFail();
                    break;
            }
        }
    }

    /**
     * 下载所有的已关联医生
     */
    private class loadExportsThread extends Thread {
        /**
         * Posts the account to the linked-doctor endpoint. A non-null result goes to message 6; a
         * null result or an exception ends with message 4 only.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.clinic.example/gateway/getDrugSellerRelateDoctorsByDoctor.action", params);
                // Cleared from this background thread, after the post has returned.
                isLoading = false;
                if (result != null) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            // Reached only on a null result or an exception, and closes the refresh indicator.
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * 下载所有的特邀医生
     */
    private class GetDoctorFriendsThread extends Thread {
        /**
         * Posts the account and paging values; a non-null result is sent as message 1 and parsed
         * on the main thread.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                // pageNumber and pageSize are read here, on the background thread, as they are
                // when the thread runs.
                params.put("pageNumber", "" + pageNumber);
                params.put("pageSize", "" + pageSize);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic.example/gateway/getSpecialInvitationDoctors.action", params);
                // Cleared before the result is posted, so a new pull can start while this page is
                // still being parsed.
                isLoading = false;
                if (result != null) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            // Reached only on a null result or an exception, so the pull gesture is ended without
            // changing the rows.
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * 向患者推荐医生的请求
     */
    private class recommendDoctorToPatientThread extends Thread {
        /**
         * Posts only the sender's account; a non-null result is sent as message 5 for
         * afterRecommendDoctor.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic.example/gateway/recommendDoctorToPatient.action", params);
                if (result != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result or an exception ends with message 4, so no message 5 is sent and no
            // failure toast is shown.
            handler.sendEmptyMessage(4);
            super.run();
        }
    }
}
