/*
 * Shows the logged-in doctor's patients from a local FinalDb table as a sorted list with a side
 * index bar, a live search box and lazily loaded avatars, and lets the user pick one to receive a
 * prescription. Patient rows are read off the UI thread, then filterPatient filters and sorts them
 * into lists, which the adapter shares. A MyHandler carries numbered messages back to the UI
 * thread to refilter, redraw or finish a pick. Tapping a patient starts a worker thread that
 * fetches that patient's actual-patient records from the gateway and caches them, or reads the
 * cache instead; a confirm dialog then returns the choice with RESULT_OK.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.adapter.DoctorListAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SideBar;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择处方发送对象页面
 *
 */
public class PrescribePatientPickActivity extends BaseActivity implements WebRequestUtils.CallBack<String>  {

    /**
     * Posts work back to the UI thread. Messages 5, 8 and 11 are sent from this class, and every
     * message hides the loading dialog first.
     */
    private MyHandler handler;
    private Context context;
    @ViewInject(id = R.id.patient_list)
    private ListView patientlistView;
    private DoctorListAdapter doctorListAdapter;
    /**
     * Patients currently shown. The adapter is given this same list object, so filterPatient fills
     * it in place with clear and add instead of replacing it.
     */
    private List<Patient> lists;
    @ViewInject(click = "click", id = R.id.add_patient)
    private RelativeLayout addPatientRL;
    @ViewInject(click = "click", id = R.id.doctorlist_iv_select_city)
    private ImageView selectCityIV;
    private FinalDb finalDb;
    /**
     * Every row for this doctor as read from the database. It is kept so that refiltering for a
     * new keyword doesn't query again while it is non-empty.
     */
    private List<Patient> localLists;
    /**
     * Avatar URL for each entry of lists, built in list order right after filterPatient sorts.
     */
    private List<String> picUrls;
    /**
     * When true, the next onScroll that has visible rows loads their images once and then clears
     * it. It is reset after each refilter and refresh.
     */
    private boolean mFirstIn;
    /**
     * Visible row range used for image loading. Example: first visible 3 with 8 rows visible gives
     * 3 and 11.
     */
    private int mStart, mEnd;
    private LruCacheImageLoader lruCacheImageLoader;
    private SharedPreferences sharedata;
    /**
     * Patient chosen by a list tap or by a result with request code 56; the confirm dialogs read
     * it.
     */
    private Patient patient;
    private String doctorAccountNo = "";
    /**
     * Passed to DoctorListAdapter as its last constructor argument.
     */
    private int pickPatient = 1;
    /**
     * Trimmed search text last used for filtering. When it is empty, every patient is shown.
     */
    private String searchKeyword = "";
    private TextWatcher watcher0;
    @ViewInject(id = R.id.title_tv)
    private TextView mTitleTV;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    /**
     * Last search task started, so that a still-running one can be cancelled before a new one
     * begins.
     */
    private LocalSearchTask searchTask = null;
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(click = "click", id = R.id.selector_tv)
    private TextView selectorTV;
    @ViewInject(click = "click", id = R.id.sideBar)
    private SideBar indexBar;
    private DialogSelect existDialog;
    /**
     * Account number of the tapped patient. The worker thread and the cache helpers read it, so it
     * must be set before loadActualPatient runs.
     */
    private String patientAccountNo;
    /**
     * Actual-patient records of the tapped patient. The worker thread fills this list and it is
     * returned in the result intent.
     */
    ArrayList<ActualPatient> actualPatientList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patientlist);
        context = this;
        lruCacheImageLoader = LruCacheImageLoader.getInstance(context);
        mFirstIn = true;
        picUrls = new ArrayList<String>();
        handler = new MyHandler(this);
        // 本地数据库初始化
        finalDb = FinalDb.create(
                SupplierApplication.getInstance(),
                "ananjiayouhaoyi_for_supplier.db", true,
                4, new FinalDbUpdateListener());
        // The value stored under "loginname" is the doctor account number used in every query. If
        // it is absent the number stays empty, and the actual-patient load then returns before
        // sending a request.
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        localLists = new ArrayList<Patient>();
        lists = new ArrayList<Patient>();

        // Refilters only when the trimmed text really changed, so adding or removing surrounding
        // spaces doesn't run the search again; in that case it only reloads images for the visible
        // rows.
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
                String searchTmp = s.toString().trim();
                if (!searchTmp.equals(searchKeyword)) {
                    searchKeyword = searchTmp;
                    // Filtering goes through message 5, so searchPatient can cancel any search
                    // task still running before it starts a new one.
                    handler.sendEmptyMessage(5);
                } else {
                    mFirstIn = true;
                    showRowPic();
                }
            }
        };
        mSearchET.addTextChangedListener(watcher0);
        // The cancel button shows only while the box has focus. The hint is empty while focused
        // and reads "搜索" at size 14 when not.
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");
                    // The true flag makes the size 14 device-independent pixels instead of raw
                    // pixels.
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Filtering already runs on each text change, so the search key only hides
                        // the keyboard here. Returning true consumes the action.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // 搜索
                            cancelSearchTV.setVisibility(View.VISIBLE);
                            hideSoftKeyboard();
                            return true;
                        }
                        return false;
                    }
                });

        // Must run before InitViewTask, because the task's message 8 calls refreshDataset, which
        // uses the adapter created here.
        initView();
        // Reads the patient rows off the UI thread. Its onPostExecute then redraws the list and
        // connects the side index bar to it.
        new InitViewTask().execute();
    }

    /**
     * 页面刷新
     */
    static class MyHandler extends Handler {
        /**
         * The activity is held weakly so that a pending message doesn't keep a finished activity
         * alive. Messages that arrive after it is collected are dropped.
         */
        WeakReference<PrescribePatientPickActivity> mActivity;

        MyHandler(PrescribePatientPickActivity activity) {
            mActivity = new WeakReference<PrescribePatientPickActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribePatientPickActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Runs for every message, so any of these signals also ends the loading dialog that
            // loadActualPatient shows.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Log.e("页面刷新", "页面刷新");
                    theActivity.refreshPatientList();
                    break;
                case 5:
                    theActivity.searchPatient();
                    break;
                case 8:
                    // 初始化视图
                    theActivity.refreshDataset();
                    break;
                case 11:
                    theActivity.afterLoadedActualPatient();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_cancel_search:
                // Clearing the text fires afterTextChanged, which refilters to the full list when
                // a keyword was set.
                mSearchET.setText("");
                searchKeyword = "";
                mSearchET.clearFocus();
                hideSoftKeyboard();
                break;
        }
    }

    /**
     * 加载完实际购药（或发送给）患者后
     */
    private void afterLoadedActualPatient() {
        // Reached on the UI thread through message 11, after the worker thread has filled
        // actualPatientList from the server or from the cache.
        hideLoadingDialog();
        returnTo();
    }

    /**
     * 返回到上个页面
     */
    private void returnTo() {
        // Cancel only closes the dialog; the tapped patient stays selected and another tap
        // reloads. Confirm writes extras into the intent that started this activity, so the
        // caller's own extras come back along with the patient, both account numbers and
        // actualPatientList.
        existDialog = new DialogSelect(context, "发送处方给："+patient.getFullName()+"？",
                "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        Intent intent = getIntent();
                        intent.putExtra("doctorAccountNo", doctorAccountNo);
                        intent.putExtra("patientAccountNo", patientAccountNo);
                        intent.putExtra("userId", patient.getAccountNo());
                        intent.putExtra("patient", patient);
                        intent.putExtra("actualPatientList", actualPatientList);
                        intent.putExtra("guest", ""+patient.getGuest());
                        intent.putExtra("noNeedPhoto", true);
                        intent.putExtra("entryClass", "PrescribePatientPickActivity");
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 刷新通讯录列表
     */
    private void refreshDataset() {
        // Runs on the UI thread and is reached from message 8, from refreshPatientList or from a
        // finished search task, each time after lists has been rebuilt.
        doctorListAdapter.initCatalogMap();
        doctorListAdapter.notifyDataSetChanged();
    }

    /**
     * 展示列表项中的图片
     */
    private void showRowPic() {
        // Both indices stay 0 until the first onScroll, that is, before the list has reported any
        // rows, so nothing is loaded then.
        if (mStart == 0 && mEnd == 0) {
            return;
        }
        // Unlike onScroll, this uses the last visible position itself as the end index.
        mStart = patientlistView.getFirstVisiblePosition();
        mEnd = patientlistView.getLastVisiblePosition();
        lruCacheImageLoader.loadTagImageViewInListView(mStart, mEnd, picUrls,
                patientlistView);
    }

    private void searchPatient() {
        // Cancelling a running search keeps its onPostExecute from running, because AsyncTask
        // calls onCancelled instead.
        if (searchTask != null
                && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
        }
        searchTask = new LocalSearchTask();
        searchTask.execute();
    }

    /**
     * 刷新患者列表
     */
    private void refreshPatientList() {
        // The count in the title is set only when lists is non-empty, so an empty result keeps the
        // previous title.
        if (lists.size() > 0) {
            mTitleTV.setText("患者" + "  ( " + lists.size() + " )");
        }
        mFirstIn = true;
        loadPatient();
        refreshDataset();
    }

    /**
     * Queries the database only when the cached rows are empty, so a doctor with no patients is
     * queried again on each call. Single quotes in the account number are doubled so the SQL
     * string literal stays intact. If anything fails, lists becomes a new empty list.
     */
    private void loadPatient() {
        try {
            if (localLists == null || localLists.size() <= 0) {
                localLists = finalDb.findAllByWhere(
                        Patient.class,
                        "doctorAccountNo='" + doctorAccountNo.replace("'", "''") + "' ");
            }
            filterPatient();
        } catch (Exception e) {
            e.printStackTrace();
            lists = new ArrayList<Patient>();
        }
    }

    /**
     * Rebuilds lists from localLists for the current keyword. It then gives each match a pinyin
     * key and an order number, sorts, and builds picUrls in that order.
     */
    private void filterPatient() {
        lists.clear();
        for (Patient patient : localLists) {
            // This one account number is always left out of the list.
            if (patient.getAccountNo().equals("06288427")) {
                continue;
            }
            // A blank keyword keeps every patient. Otherwise a patient matches on full name, then
            // on pinyin against the upper-cased keyword, then on account number, tried in that
            // order. Example: keyword "zs" matches stored pinyin "ZS".
            if (UtilString.isBlank(searchKeyword)) {
                lists.add(patient);
            } else if (patient.getFullName() != null && patient.getFullName().contains(searchKeyword)) {
                lists.add(patient);
            } else if (patient.getPingyin().contains(searchKeyword.toUpperCase())) {
                lists.add(patient);
            } else if (patient.getAccountNo().contains(searchKeyword)) {
                lists.add(patient);
            } else {
                continue;
            }
            // A stored pinyin that starts with A to Z once upper-cased keeps its text and gets its
            // number from getPingYinOrderNo. Any other stored value becomes "{}" with 27. When no
            // pinyin is stored, one is derived from the full name, or set to "{}" and 27 if there
            // is no name.
            if (patient.getPingyin() != null
                    && !patient.getPingyin().equals("")) {
                String PY = patient.getPingyin();
                String uCPY = PY.toUpperCase().trim();
                if (uCPY.toCharArray().length > 0) {
                    char c = uCPY.toCharArray()[0];
                    if (c >= 'A' && c <= 'Z') {
                        patient.setPingyinOrderNo(getPingYinOrderNo(PY));
                    } else {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                } else {
                    patient.setPingyin("{}");
                    patient.setPingyinOrderNo(27);
                }
            } else {
                if (patient.getFullName() != null) {
                    String PY = getPingYin(patient.getFullName());
                    patient.setPingyin(PY);
                    patient.setPingyinOrderNo(getPingYinOrderNo(PY));
                } else {
                    patient.setPingyin("{}");
                    patient.setPingyinOrderNo(27);
                }
            }
        }
        if (lists.size() > 0) {
            // ContentComparator orders by the pinyin string, so "{}" entries sort last because '{'
            // comes after 'Z'.
            Collections.sort(lists, new ContentComparator());
            picUrls.clear();
            for (Patient patient : lists) {
                String urlTmp = patient.getPic();
                // A missing picture falls back to a default icon chosen by sex, and an unknown sex
                // counts as male. The account number added as a query string gives each patient a
                // different default URL.
                if (UtilString.isBlank(urlTmp)) {
                    String sex = patient.getSex();
                    if (sex == null) {
                        sex = "男";
                    }
                    String ext = sex.equals("女") ? "/media/account/icon_women.png" : "/media/account/icon_man.png";
                    urlTmp = ext + "?" + patient.getAccountNo();
                }
                // Relative paths get the image host put in front. A URL that contains "http"
                // anywhere is kept as it is.
                if (urlTmp.indexOf("http") < 0) {
                    urlTmp = "http://image.pharmacy-demo.example" + urlTmp;
                }
                picUrls.add(urlTmp);
            }
            // index limits the moves to the list size, so the loop stops even if every entry has
            // order number 0.
            int index = lists.size();
            if (index > 0) {
                // 排序号为0的患者移到列表末尾
                while (lists.get(0) != null && lists.get(0).getPingyinOrderNo() == 0 && index > 0) {
                    Patient patient = lists.get(0);
                    lists.remove(patient);
                    lists.add(patient);
                    index--;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with request code 56 and RESULT_OK is handled here. Results from the
        // new-patient screen, started with code 1, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 56) {
            if (data != null) {
                patient = (Patient) data
                        .getSerializableExtra("contactPatient");
                if (patient != null) {
                    // This path returns only the patient, in a fresh intent, without the account
                    // numbers or the actual-patient list that returnTo sends.
                    existDialog = new DialogSelect(context, "发送处方给："+patient.getFullName()+"？", "",
                            "确定", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_cancel:
                                    existDialog.dismiss();
                                    break;
                                case R.id.rl_confirm:
                                    existDialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.putExtra("patient", patient);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                    break;
                            }
                        }
                    });
                    existDialog.show();
                }
            }
        }
    }

    private void initView() {
        try {
            // When called from onCreate, lists is still empty because InitViewTask fills it later,
            // so the title is left unchanged here.
            if (lists.size() > 0) {
                mTitleTV.setText("患者" + "  ( " + lists.size() + " )");
            }
            // The adapter keeps this lists object, and later refilters change it in place.
            doctorListAdapter = new DoctorListAdapter(this, lists,
                    1, handler, doctorAccountNo,
                    pickPatient);
            patientlistView.setAdapter(doctorListAdapter);
            patientlistView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {

                            // Row 0 opens NewPatientActivity. Any other row takes the adapter item
                            // and starts loading that patient's actual-patient records; an item
                            // with no account number is ignored.
                            Intent intent = new Intent();
                            // 添加新患者
                            if (position == 0) {
                                intent.setClass(context,
                                        NewPatientActivity.class);
                                startActivityForResult(intent, 1);
                            } else {
                                if (position >= 1) {
                                    Log.e("患者详情", "患者详情");
                                    patient = (Patient) parent
                                            .getItemAtPosition(position);
                                    if (patient != null
                                            && patient.getAccountNo() != null
                                            && !patient.getAccountNo().equals("")) {
                                        patientAccountNo = patient.getAccountNo();
                                        loadActualPatient(patient);
                                    }
                                }
                            }
                        }

                    });

            patientlistView
                    .setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(
                                AbsListView absListView, int i) {
                            // State 0 is SCROLL_STATE_IDLE. Images load for the last reported
                            // range when scrolling stops, and pending loads are cancelled while
                            // the list moves.
                            if (i == 0) {
                                lruCacheImageLoader.loadTagImageViewInListView(
                                        mStart, mEnd, picUrls, patientlistView);
                            } else {
                                lruCacheImageLoader.cancelAllTask();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view,
                                             int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                            // 当前列表滑动到了第几个索引
                            mStart = firstVisibleItem;
                            mEnd = firstVisibleItem + visibleItemCount;
                            // Loads the first screen of rows once, because no idle state change
                            // happens before the user scrolls.
                            if (mFirstIn && visibleItemCount > 0) {
                                lruCacheImageLoader
                                        .loadTagImageViewInListView(mStart, mEnd,
                                                picUrls, patientlistView);
                                mFirstIn = false;
                            }
                        }
                    });
            // Runs on every layout pass, so images reload for the visible rows after the list is
            // redrawn, for example after a refilter.
            patientlistView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            showRowPic();
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pending image loads stop when the screen is hidden. commit writes the flag
        // synchronously.
        lruCacheImageLoader.cancelAllTask();
        sharedata.edit().putBoolean("isFirstPatientList", false).commit();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * doInBackground reads and filters rows off the UI thread. onPostExecute runs on the UI thread
     * and refreshes the adapter through message 8.
     */
    class InitViewTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            loadPatient();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            handler.sendEmptyMessage(8);
            indexBar.setListView(patientlistView);
            indexBar.setTextView(selectorTV);
            super.onPostExecute(result);
        }
    }

    /**
     * Does no background work. Because it is a task, a newer search can cancel an older one before
     * its onPostExecute filters and redraws on the UI thread.
     */
    class LocalSearchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (isCancelled() == true) {
                return;
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            filterPatient();
            refreshDataset();
            super.onPostExecute(result);
        }
    }

    private class ContentComparator implements Comparator<Patient> {
        @Override
        public int compare(Patient cData1, Patient cData2) {
            // A null pinyin sorts after any non-null value, and two nulls are equal. Other values
            // compare as strings, so "LS" comes before "ZS".
            if (cData1.getPingyin() == null) {
                return cData2.getPingyin() == null ? 0 : 1;
            }
            if (cData2.getPingyin() == null) {
                return -1;
            }
            return cData1.getPingyin()
                    .compareTo(cData2.getPingyin());
        }
    }

    /**
     * 获取拼音字符串
     *
     * @param inputString
     * @return
     */
    private String getPingYin(String inputString) {
        // Builds a key from the first letter of each Chinese character's first pinyin reading and
        // keeps other characters as they are. Example: "张三" gives "ZS" and "Tom" gives "TOM". Keys
        // that don't start with A to Z, such as an empty name or one starting with a digit, become
        // "{}".
        String tempPY = "";
        for (int i = 0; i < inputString.length(); i++) {
            char tempChar = inputString.charAt(i);
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(tempChar);
            if (pinyin != null) {
                // A character with several readings uses only the first reading the library
                // returns.
                tempPY += pinyin[0].charAt(0);
            } else {
                tempPY += tempChar;
            }
        }
        String UCPY = tempPY.toUpperCase().trim();
        if (UCPY.toCharArray().length > 0) {
            char c = UCPY.toCharArray()[0];
            if (c >= 'A' && c <= 'Z') {
                return UCPY;
            }
        }
        return "{}";
    }

    /**
     * 获取拼音首字母位置索引
     *
     * @param pingYin
     * @return
     */
    private int getPingYinOrderNo(String pingYin) {
        // Maps 'A' to 1 through 'Z' to 26 by subtracting 65, the code of 'A', and adding 1. Null,
        // empty, lowercase or non-letter starts give 27. Example: "ZS" gives 90 - 65 + 1 = 26.
        if (pingYin == null || pingYin.equals("")) {
            return 27;
        }
        char[] chars = pingYin.trim().toCharArray();
        int offset = 65;
        if (chars[0] >= 'A' && chars[0] <= 'Z') {
            int orderNo = chars[0] - offset + 1;
            return orderNo;
        }
        return 27;
    }

    /**
     * The only request in this class goes through synPost, which is given no callback, so these
     * callback methods have no effect.
     */
    @Override
    public void onLoading(long total, long current) {
    }

    @Override
    public void onSuccess(String requestURL, String message) {
    }

    @Override
    public void onFailure(String requestURL) {
        TextUtils.equals(requestURL, "http://m.pharmacy-demo.example/gateway/getDoctorPatients.action");
    }

    /**
     * 隐藏输入法
     */
    private void hideSoftKeyboard() {
        // Uses the decor view's window token, so the keyboard hides whichever view holds focus.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindow().getDecorView()
                .getWindowToken(), 0);
    }

    //初始化加载实际购药（或发送给）患者列表
    private void loadActualPatient(Patient patient) {
        // The handler hides this loading dialog when the thread posts message 11.
        showLoadingDialog();
        new LoadActualPatientThread().start();
    }

    private class LoadActualPatientThread extends Thread {

        @Override
        public void run() {
            // the patient picked before keeps none of its visit persons here, whatever this load brings
            actualPatientList.clear();
            String url = "https://m.pharmacy-demo.example/gateway/getDoctorActualPatients.action";
            try {
                // Returns before any request if either account number is empty.
                if (TextUtils.isEmpty(patientAccountNo))
                    return;
                if (TextUtils.isEmpty(doctorAccountNo))
                    return;
                Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("doctorAccountNo", doctorAccountNo);
                parameter.put("patientAccountNo", patientAccountNo);
                WebRequestUtils requestUtils = WebRequestUtils
                        .getInstance(getApplicationContext());
                // synPost blocks, which is why this runs on its own thread instead of the UI
                // thread.
                String response = requestUtils.synPost(url, parameter);
                if (response != null && response.length() > 0) {
                    Log.e("获取处方药品明细返回值", response);
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws if errorCode is absent; that lands in the catch block and
                    // so in the cache fallback below.
                    String errorCode = jsonObject.getString("errorCode");
                    if (errorCode == null || !errorCode.equals("ACK")) {
                        // ACK NAK
                    } else {
                        JSONArray array = jsonObject.getJSONArray("actualPatients");
                        // Only a non-empty array replaces the cache. Existing rows for this
                        // patient are deleted, then each parsed record is tagged with the patient
                        // account number, kept in memory and saved.
                        if (array != null && array.length() > 0) {
                            //列表清空
                            actualPatientList.clear();
                            //删除本地缓存
                            deleteActualPatient();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject1 = array.getJSONObject(i);
                                Gson gson0 = new Gson();
                                ActualPatient actualPatient = gson0
                                        .fromJson(jsonObject1.toString() + "", ActualPatient.class);
                                if (actualPatient != null) {
                                    actualPatient.setPatientAccountNo(patientAccountNo);
                                    actualPatientList.add(actualPatient);
                                    //本地缓存
                                    finalDb.save(actualPatient);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty result falls back to the records cached for this patient. This covers a
            // non-ACK reply, an empty array, a failed request or a parse error.
            if (actualPatientList.size() <= 0) {
                //读缓存
                loadActualPatientsFromLocal();
            }
            // Message 11 moves the confirm step to the UI thread.
            handler.sendEmptyMessage(11);
            super.run();
        }
    }

    //删除缓存中实据际购药（或发送给）患者
    private void deleteActualPatient() {
        try {
            // Nothing is deleted when there is no patient account number.
            if (TextUtils.isEmpty(patientAccountNo))
                return;
            finalDb.deleteByWhere(ActualPatient.class,
                    "patientAccountNo='" + patientAccountNo.replace("'", "''") + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //读取缓存中实据际购药（或发送给）患者
    private void loadActualPatientsFromLocal() {
        try {
            // Replaces actualPatientList with the cached rows for this patient, highest
            // actualPatientId first. A null result becomes an empty list.
            actualPatientList = (ArrayList<ActualPatient>) finalDb
                    .findAllByWhere(ActualPatient.class,
                            "patientAccountNo='" + patientAccountNo.replace("'", "''") + "'", "actualPatientId desc");
            if (actualPatientList == null)
                actualPatientList = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
