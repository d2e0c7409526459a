/*
 * Shows the friend doctors of the account saved under "loginname" in a paged pull-to-refresh list.
 * When started with the recommendDoctor extra, it adds a second tab of online consultation experts
 * so one can be picked for a patient. Requests run on worker threads that post the server JSON to
 * MyHandler, which calls back into the activity on the main thread by message code: 1 friends
 * page, 6 experts, 5 recommend result, 3 error toast, 4 stop refresh. Search box, tab clicks and
 * pull gestures share pageNumber, searchKeyword and currentPage, which the threads read when
 * building each request.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.supplier.adapter.DoctorFriendAdapter;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:我的医生好友列表
 */
public class DoctorFriendsActivity extends BaseActivity {
    private Context context;
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;

    @ViewInject(id = R.id.lv_exports)
    private ListView exportListView;//专家列表
    private List<Doctor> exportList;//专家数据List
    private DoctorFriendAdapter exportAdapter;//专家适配器

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    private ImageView backIV;
    private DoctorFriendAdapter mAdapter;
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    @ViewInject(id = R.id.chat_tv_tousername)
    private TextView pageTitleTV;

    private MyHandler handler;

    private Intent intent;
    private LruCacheImageLoaderPullView lruCacheImageLoader;
    /**
     * Page count from the latest successful friends response; a pull-up only sends a request while
     * the incremented pageNumber is at most this value.
     */
    private int totalPages = 0;
    /**
     * One-based page of the friends list to request next; it is reset to 1 by pull-down and by a
     * changed search keyword, and afterGetDataSuccess clears the list only when it is 1.
     */
    private int pageNumber = 1;
    /**
     * Set to 20 in onCreate and sent with every friends request; the expert request is not paged.
     */
    private int pageSize;
    private boolean allLoaded;
    /**
     * Picture addresses collected in the same order as the doctors parsed; both the friends parser
     * and the expert parser clear and refill this one list.
     */
    private List<String> picUrls = new ArrayList<String>();
    private List<Doctor> detailList;
    /**
     * First and last visible row of the list on screen, re-read after each data change, layout
     * pass and unchanged search text; showRowPic skips the update while both are zero.
     */
    private int mStart;
    private int mEnd;
    private boolean mFirstIn;
    /**
     * Last trimmed search text; the text watcher compares new input against it so a reload only
     * happens when the keyword really changes.
     */
    private String searchKeyword = "";
    private SharedPreferences sharedata;
    private String accountNo;
    /**
     * Set before a friends request starts and cleared by the worker thread when the call returns,
     * so the first load in onCreate is skipped if one is already running.
     */
    private boolean isLoading;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;
    private DialogMsgOpt forceDialog;

    private boolean recommendDoctor = false;//是否是选择推荐医生事件
    /**
     * Patient account passed in by the caller; it may be null, so every extra built from it falls
     * back to an empty string.
     */
    private String patientAccountNo = "";
    private Long recommendDoctorId = null;//推荐的医生id
    private String actualPatientId;
    private String actualPatientInfo;

    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    private int currentPage = 0;//0:表示在辅助科室界面，1表示展示专家界面

    /**
     * The three lists below are filled in onCreate in tab order, so index 0 is the friends tab and
     * index 1 the expert tab, matching currentPage in changeMenu.
     */
    private List<RelativeLayout> radioList;
    private List<TextView> menuTextList;
    private List<View> radioLineList;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout menuLL;
    @ViewInject(click = "click", id = R.id.rl_doctor_invite)
    private RelativeLayout inviteDoctorRL;//查看医生邀请方式
    private PrescribeDetailList prescriptionDetailList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, since a window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_doctor_friends);
        intent = getIntent();
        context = this;

        handler = new MyHandler(this);
        // The account number read here is sent as fromAccountNo by every request thread; it is an
        // empty string if nothing was saved.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        radioList = new ArrayList<>();
        radioList.add(radio1);
        radioList.add(radio2);

        menuTextList = new ArrayList<>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        radioLineList = new ArrayList<>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);


        recommendDoctor = getIntent().getBooleanExtra("recommendDoctor", false);
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        // Only the recommend mode shows the two tab menu and the "选择医生" title; otherwise the
        // expert tab is hidden and currentPage stays 0.
        if (recommendDoctor) {
            menuLL.setVisibility(View.VISIBLE);
            pageTitleTV.setText("选择医生");
        } else {
            menuLL.setVisibility(View.GONE);
        }
        actualPatientId = getIntent().getStringExtra("actualPatientId");
        actualPatientInfo = getIntent().getStringExtra("actualPatientInfo");

        lruCacheImageLoader = LruCacheImageLoaderPullView
                .getInstance(context);
        mFirstIn = true;
        pageNumber = 1;
        pageSize = 20;
        isLoading = false;
        // Re-reads the list view by id, giving the same view the injection set up.
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        detailList = new ArrayList<>();
        mAdapter = new DoctorFriendAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list counts its header row in the position, so with data
                // present position 1 is the first doctor (index 0). With an empty list the
                // position is used as is.
                int pos = 0;
                if (detailList != null && detailList.size() > 0) {
                    pos = position - 1;
                } else {
                    pos = position;
                }
                Doctor doctor = detailList.get(pos);
                if (doctor != null) {
                    // In recommend mode a tap returns the doctor to the caller at once; otherwise
                    // the detail screen opens with request code 27, and its OK result is passed on
                    // in onActivityResult.
                    if (recommendDoctor) {//选择推荐医生时
                        recommendDoctorToPatient(doctor);
                    } else {//查看医生详情
                        intent.setClass(DoctorFriendsActivity.this, DoctorFriendDetailActivity.class);
                        intent.putExtra("doctor", doctor);
                        intent.putExtra("friendAccountNo", doctor.getAccountNo());
                        intent.putExtra("isFriend", true);
                        startActivityForResult(intent,27);
                    }
                }
            }
        });
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Pull-down restarts from page one and empties the shown list before the request,
                // so the reply replaces rather than appends.
                pageNumber = 1;
                isLoading = true;
                detailList.clear();
                loadDoctorFriends();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // Example: with totalPages 3 and pageNumber 3, a pull-up makes it 4, no request is
                // sent, and message 4 stops the refresh indicator after one second.
                pageNumber++;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    loadDoctorFriends();
                } else {
                    Log.e("总大小", "" + detailList.size());
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showRowPic();
                    }
                });

        watcher0 = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means adding or removing surrounding spaces does not start a new
                // search.
                String mKeyWords = s.toString().trim();
                if (!mKeyWords.equals(searchKeyword)) {
                    searchKeyword = mKeyWords;
                    // A new keyword reloads only the tab on screen: page one of friends, or the
                    // whole expert list.
                    if (currentPage == 0) {
                        pageNumber = 1;
                        loadDoctorFriends();
                    } else {
                        loadExports();
                    }
                } else {
                    // Unchanged text causes no request; only the visible row range of the shown
                    // list is re-read.
                    mFirstIn = true;
                    if (currentPage == 0) {
                        mStart = mListView.getRefreshableView()
                                .getFirstVisiblePosition();
                        mEnd = mListView.getRefreshableView()
                                .getLastVisiblePosition();
                    } else {
                        mStart = exportListView.getFirstVisiblePosition();
                        mEnd = exportListView.getLastVisiblePosition();
                    }
                }
            }
        };
        mSearchET.addTextChangedListener(watcher0);
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused, the cancel link is shown and the hint is cleared; on losing focus
                // the "搜索" hint returns. Both hints are set at 14sp through a span over the whole
                // string.
                if (hasFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss3 = new SpannableString("");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss3.setSpan(ass, 0, ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss3);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss3 = new SpannableString("搜索");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss3.setSpan(ass, 0, ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss3);
                }
            }

        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The search key only hides the keyboard and consumes the action, because the text
                // watcher has already started the request for each edit.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        // 加载我的医生数据
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()) && !isLoading) {
            isLoading = true;
            loadDoctorFriends();
        }
        mFirstIn = true;
        // currentPage is still 0 here, so the range is read from the friends list.
        if (currentPage == 0) {
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        } else {
            mStart = exportListView.getFirstVisiblePosition();
            mEnd = exportListView.getLastVisiblePosition();
        }
        // The expert list has no header row, so its click position is used directly as the index
        // into exportList.
        exportList = new ArrayList<>();
        exportAdapter = new DoctorFriendAdapter(context, exportList);
        exportListView.setAdapter(exportAdapter);
        exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Doctor doctor = exportList.get(position);
                if (doctor != null) {
                    intent.setClass(DoctorFriendsActivity.this, DoctorFriendDetailActivity.class);
                    intent.putExtra("doctor", doctor);
                    intent.putExtra("friendAccountNo", doctor.getAccountNo());
                    // The recommend flag and patient data are forwarded so the expert detail
                    // screen can complete a recommendation; its OK result under code 28 is passed
                    // on by onActivityResult.
                    intent.putExtra("recommendDoctor", recommendDoctor);
                    intent.putExtra("isFriend", false);
                    intent.putExtra("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
                    intent.putExtra("actualPatientInfo", actualPatientInfo != null ? actualPatientInfo : "");
                    intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
                    startActivityForResult(intent, 28);
                }
            }
        });
    }

    /**
     * Ends this screen with the chosen doctor's account, name and the patient data as the result.
     * recordType is "0" and fromType is "patient"; null patient values become empty strings.
     */
    private void recommendDoctorToPatient(Doctor doctor) {
        recommendDoctorId = doctor.getDoctorId();
        Intent intentData = new Intent();
        intentData.putExtra("toAccountNo", doctor.getAccountNo());
        intentData.putExtra("toDoctorName", doctor.getName());
        intentData.putExtra("recordType", "0");
        intentData.putExtra("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
        intentData.putExtra("actualPatientInfo", actualPatientInfo != null ? actualPatientInfo : "");
        intentData.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
        intentData.putExtra("fromType", "patient");
        setResult(Activity.RESULT_OK, intentData);
        finish();
    }

    private DialogSelect existDialog;

    @Override
    protected void onDestroy() {
        // Dismisses the dialog if one was created, before the activity's window goes away.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Description:更新列表当前可见行的范围
     */
    private void showRowPic() {
        // Called on every global layout; while both bounds are zero the range is left unchanged.
        if (mStart == 0 && mEnd == 0)
            return;
        mStart = mListView.getRefreshableView().getFirstVisiblePosition();
        mEnd = mListView.getRefreshableView().getLastVisiblePosition();
    }

    private TextWatcher watcher0;

    /**
     * Each call starts a new thread that reads pageNumber, pageSize and searchKeyword when it
     * runs.
     */
    private void loadDoctorFriends() {
        // 加载我的医生数据
        new GetDoctorFriendsThread().start();
    }

    private void loadExports() {
        new loadExportsThread().start();
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        // Hides the keyboard using the decor view's window token, so it works whichever field has
        // focus.
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView()
                .getWindowToken(), 0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request codes 27, 28 and 29, an OK result from the opened screen is passed unchanged
        // to this screen's caller, and this screen closes. Cancelled results and other codes are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 27) {//医生好友详情返回
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (requestCode == 28) {//专家详情返回
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if(requestCode == 29){

                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    private void showListView() {
        // Runs on the main thread after parsing; it hides the empty view, redraws rows, ends the
        // pull indicator and re-reads the visible range.
        synchronized (detailList) {
            emptyRL.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            mFirstIn = true;
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        }
    }

    /**
     * 辅助开方-推荐给患者
     *
     * @param resultJsonStr
     */
    private void afterRecommendDoctor(String resultJsonStr) {
        // An empty reply returns without a dialog or toast.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject respObj = new JSONObject(resultJsonStr);
            // getString throws when errorCode is missing, which lands in the catch and ends with
            // the failure toast.
            String returnCode = respObj.getString("errorCode");
            // Only the code "ACK" counts as success; it shows a "转诊成功" dialog whose confirm button
            // closes the dialog and the screen.
            if (!Util.isEmpty(returnCode) && returnCode.equals("ACK")) {
                forceDialog = new DialogMsgOpt(context, "转诊成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.rl_confirm_btn) {
                            forceDialog.dismiss();
                            finish();
                            setResult(Activity.RESULT_OK);
                        }
                    }
                });
                forceDialog.show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on any reply that is not ACK or cannot be parsed; message 3 shows "转诊失败" as a
        // toast.
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "转诊失败");
        handler.sendMessage(msg);
    }

    /**
     * Description:分析请求列表返回的消息
     *
     * @param resultJsonStr
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        // An empty reply returns at once, leaving the list and the refresh indicator as they are.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        JSONObject respObj;
        try {
            respObj = new JSONObject(resultJsonStr);
            String returnCode = respObj.getString("errorCode");
            if (!Util.isEmpty(returnCode) && returnCode.equals("ACK")) {
                // the first page replaces the list; a later one, asked for by pulling up, is added to it
                totalPages = respObj.optInt("totalPages");
                // Example: with pageNumber 2 the parsed doctors are added after the 20 from page
                // one; with pageNumber 1 the list and picture addresses are cleared first.
                if (pageNumber == 1) {
                    detailList.clear();
                    picUrls.clear();
                }
                JSONArray doctorsArray = respObj.getJSONArray("doctors");
                if (doctorsArray != null && doctorsArray.length() > 0) {
                    for (int i = 0; i < doctorsArray.length(); i++) {
                        JSONObject object;
                        // A JSON error in one entry skips only that doctor, so the rest of the
                        // page is still shown.
                        try {
                            object = doctorsArray.getJSONObject(i);
                            Doctor doctor = new Gson().fromJson(
                                    object.toString(), Doctor.class);
                            detailList.add(doctor);
                            String picStr = doctor.getPic();
                            // A picture path without "http" is treated as relative and gets the
                            // image host prefixed. A null path is added to picUrls unchanged to
                            // keep it aligned with the doctor list.
                            if (picStr != null && picStr.indexOf("http") < 0) {
                                picStr = "http://image.clinic.example" + picStr;
                            }
                            picUrls.add(picStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                showListView();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a non-ACK or unparsable reply, the pull indicator is stopped and message 3 shows
        // "获取数据失败".
        closeLoadingRL();
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

    private void afterGetExportSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        JSONObject respObj;
        try {
            respObj = new JSONObject(resultJsonStr);
            String returnCode = respObj.getString("errorCode");
            if (!Util.isEmpty(returnCode) && returnCode.equals("ACK")) {
                // The expert reply always replaces the whole list, since expert requests carry no
                // page number.
                exportList.clear();
                picUrls.clear();
                JSONArray doctorsArray = respObj.getJSONArray("doctors");
                if (doctorsArray != null && doctorsArray.length() > 0) {
                    for (int i = 0; i < doctorsArray.length(); i++) {
                        JSONObject object;
                        try {
                            object = doctorsArray.getJSONObject(i);
                            Doctor doctor = new Gson().fromJson(
                                    object.toString(), Doctor.class);
                            exportList.add(doctor);
                            String picStr = doctor.getPic();
                            if (picStr != null && picStr.indexOf("http") < 0) {
                                picStr = "http://image.clinic.example" + picStr;
                            }
                            picUrls.add(picStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                exportAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

    /**
     * Ends the pull-to-refresh animation of the friends list only; the expert list has no such
     * indicator.
     */
    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_cancel_search:
                // setText fires the text watcher before searchKeyword is reset here, so a
                // non-empty previous keyword triggers a reload of the unfiltered list.
                mSearchET.setText("");
                searchKeyword = "";
                mSearchET.clearFocus();
                hideSoftKeyboard();
                break;

            case R.id.rl_menu1://点击辅助科室医生事件
                // Tab clicks only set currentPage; changeMenu recolors the tabs and then shows or
                // loads the matching list.
                currentPage = 0;
                changeMenu();
                break;

            case R.id.rl_menu2://点击医院专家事件
                currentPage = 1;
                changeMenu();
                break;

            case R.id.rl_doctor_invite: {//查看医生邀请方式
                Intent intent = new Intent();
                intent.setClass(context, DoctorFriendInviteWayActivity.class);
                startActivity(intent);
            }
            break;

        }
    }

    private void changeMenu() {//改变头部指示图标颜色
        int selectColor = getResources().getColor(R.color.green_default);
        int unSelectColor = getResources().getColor(R.color.news_title_color);
        // The tab whose index equals currentPage gets the green text and underline; the other gets
        // the title color and a transparent underline.
        for (int i = 0; i < menuTextList.size(); i++) {
            TextView oneTextView = menuTextList.get(i);
            if (i == currentPage) {
                oneTextView.setTextColor(selectColor);
            } else {
                oneTextView.setTextColor(unSelectColor);
            }
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            View oneLineView = radioLineList.get(i);
            if (i == currentPage) {
                oneLineView.setBackgroundColor(selectColor);
            } else {
                oneLineView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        refreshListView();
    }

    private void refreshListView() {
        // Switching tabs loads data only when the target list is empty; otherwise the adapter just
        // redraws what was already fetched.
        if (currentPage == 1) {//展示专家列表
            mListView.setVisibility(View.GONE);
            exportListView.setVisibility(View.VISIBLE);
            if (exportList.size() <= 0) {
                new loadExportsThread().start();
            } else {
                exportAdapter.notifyDataSetChanged();
            }
        } else if (currentPage == 0) {
            exportListView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            if (detailList.size() <= 0) {
                loadDoctorFriends();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * 获得医生专家接口请求数据
     *
     */
    private class loadExportsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", accountNo);
                // The name filter is sent only when the keyword has non-blank text, so an empty
                // search returns all experts.
                if (!UtilString.isBlank(searchKeyword)) {
                    params.put("doctorName", searchKeyword);
                }
                // The request runs on this worker thread, and the reply is handed to the main
                // thread as message 6, since views may only be changed there.
                String resultJsonStr = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost("http://m.clinic.example/gateway/getOnlineConsultDoctorsV2.action", params);
                isLoading = false;
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            // Reached on a null reply or an exception; message 4 only stops the refresh indicator,
            // with no toast.
            handler.sendEmptyMessage(4);
            super.run();
        }
    }


    /**
     * Description:获得医生列表接口请求数据
     */
    private class GetDoctorFriendsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("pageNumber", pageNumber + "");
                params.put("pageSize", pageSize + "");
                // doctorName is always sent, as an empty string when there is no keyword.
                params.put("doctorName", searchKeyword != null ? searchKeyword
                        : "");

                String resultJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "http://m.clinic.example/gateway/getDoctorFriends.action", params);
                // Cleared before the reply is posted, so a new pull can start while the handler is
                // still parsing.
                isLoading = false;
                if (resultJsonStr != null) {
                    // Message 1 carries the raw JSON to afterGetDataSuccess, which uses the
                    // current pageNumber to decide between replacing and appending.
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    private class recommendDoctorToPatientThread extends Thread {//辅助开方-推荐给患者
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("patientAccountNo", patientAccountNo + "");
                // The doctor id comes from recommendDoctorId, which recommendDoctorToPatient sets
                // from the chosen doctor.
                params.put("doctorId", String.valueOf(recommendDoctorId) + "");

                String resultJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "http://m.clinic.example/gateway/recommendDoctorToPatient.action", params);
                if (resultJsonStr != null) {
                    // Message 5 passes the reply to afterRecommendDoctor; a null reply or
                    // exception falls through to message 4.
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    static class MyHandler extends Handler {
        /**
         * Held weakly, so a message still queued after the activity is gone does not keep it
         * alive; handleMessage returns when it has been collected.
         */
        WeakReference<DoctorFriendsActivity> mActivity;

        MyHandler(DoctorFriendsActivity activity) {
            mActivity = new WeakReference<DoctorFriendsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorFriendsActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                // Every message, including errors, first hides the loading dialog before its own
                // action.
                theActivity.hideLoadingDialog();
            }
            switch (msg.what) {
                // Codes match the senders: 1 friends reply, 2 empty view, 3 toast with errorMsg, 4
                // stop refresh, 5 recommend reply, 6 expert reply. Other codes are ignored.
                case 1:
                    theActivity.afterGetDataSuccess(msg.getData().getString(
                            "resultJsonStr"));
                    break;

                case 2:
                    theActivity.showEmptyRL();
                    break;

                case 3:
                    Toast.makeText(theActivity,
                            msg.getData().getString("errorMsg"),
                            Toast.LENGTH_SHORT).show();
                    break;

                case 4:
                    theActivity.closeLoadingRL();
                    break;

                case 5:
                    theActivity.afterRecommendDoctor(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                case 6:
                    theActivity.afterGetExportSuccess(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        // Only delegates to the base class; no requests are cancelled when the screen stops.
        super.onStop();
    }
}
