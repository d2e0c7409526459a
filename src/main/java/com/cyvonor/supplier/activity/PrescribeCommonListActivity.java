/*
 * Shows the logged-in doctor's saved common prescriptions as one list grouped under first-letter
 * headers, filters it by name, and opens screens that create or show a prescription. onCreate
 * reads the login name from preferences and starts a background thread that fetches the list and
 * posts it to a Handler. The Handler, created on the main thread, stores the raw list in
 * mCatalogListLoaded and rebuilds mCatalogList, the list object the adapter reads. The search
 * watcher rewrites that same list, and an OK result from any child screen starts a fresh fetch. To
 * create a prescription, the user first picks a label in a bottom selection dialog, which sets
 * drugType and processingWay before the editor opens.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.Catalog;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的常用处方
 */

@SuppressLint("DefaultLocale")
public class PrescribeCommonListActivity extends BaseActivity{

    // 通用
    private Context context;
    /**
     * Bound from the layout by the afinal ViewInject annotation; where a click attribute is given,
     * taps on that view go to click(View).
     */
    @ViewInject(id = R.id.listView)
    private ListView mListView;
    /**
     * Replaced by a new adapter on every search edit; each one wraps the same mCatalogList object.
     */
    private CatalogAdapter mCatalogAdapter;
    /**
     * Preferences file "data", read for "loginname" and "klj_avail".
     */
    private SharedPreferences sharedata;
    /**
     * Stays empty until a dialog label is matched; gotoAddCommonPrescription does nothing while it
     * is empty.
     */
    private String drugType;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.detail_tv)
    private TextView tstDetail;
    /**
     * Empty string when no login name is stored; sent as the request parameter and passed on to
     * every child screen.
     */
    private String doctorAccountNo;

    // 列表数据
    private List<Catalog> mCatalogList;
    /**
     * Unfiltered result of the last fetch; search filters this list rather than mCatalogList, so
     * clearing the query brings back every entry.
     */
    private List<Catalog> mCatalogListLoaded = new ArrayList<Catalog>(); // 已经加载到的数据
    // 按首字母列表
    private List<String> letterList = new ArrayList<String>();
    /**
     * Scratch state for sortCatalogByLetter, cleared at the start of each non-empty call.
     */
    private Map<String, List<Catalog>> letterCatalogMap = new HashMap<String, List<Catalog>>();

    // 搜索相关
    @ViewInject(id = R.id.doctorlist_ll_select_name, click = "click")
    private LinearLayout llSelectByName;
    @ViewInject(id = R.id.doctorlist_tv_select_name)
    private TextView tvSelectByName;
    @ViewInject(id = R.id.doctorlist_et_select_name)
    private EditText etSelectByName;
    /**
     * Attached only while the search field is visible and removed when the field loses focus.
     */
    private TextWatcher watcher1;

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    // 消息处理器
    private MyHandler handler;
    /**
     * Set together with drugType from the chosen label; the two labels that map to -1 carry no
     * processing way.
     */
    private int processingWay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescribecommonlist);

        // Created before the fetch thread starts, because that thread posts its results to it.
        handler = new MyHandler(this);
        // Must exist before initView hands it to the first adapter.
        mCatalogList = new ArrayList<Catalog>();

        sharedata = getSharedPreferences("data",
                Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        this.context = this;
        initView(); // 初始化系统UI
        drugType = "";
        // Initial load; each call starts a new thread.
        loadDoctorPrescription();
    }



    // 获取用户所有自己保存的处方
    private void loadDoctorPrescription() {
        // The synchronous post runs on a separate thread, because Android forbids network calls on
        // the main thread.
        GetDoctorPrescriptionThread getDoctorPrescriptionThread = new GetDoctorPrescriptionThread();
        getDoctorPrescriptionThread.start();
    }

    /**
     * 初始化systemUI
     */
    private void initView() {
        tvSelectByName.setText("搜索方名");

        // 搜索方名
        watcher1 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed and upper-cased, so a query of "ab" becomes "AB" and matches the name
                // "Abc" through its upper-case form "ABC".
                String condition = editable.toString().trim().toUpperCase();
                // An empty or spaces-only query takes the else branch and restores the full
                // grouped list.
                if (condition != null && condition.length() > 0) {
                    Iterator<Catalog> iterator = mCatalogListLoaded.iterator();
                    mCatalogList.clear();
                    // The one-argument constructor, also used for the letter headers, puts a
                    // single header entry above the matches.
                    mCatalogList.add(new Catalog("搜索结果"));
                    while (iterator.hasNext()) {
                        // 模糊查找符合条件的界面显示
                        Catalog catalog = iterator.next();
                        if (catalog.getName().contains(condition)
                                || catalog.getName().toLowerCase().contains(condition)
                                || catalog.getName().toUpperCase().contains(condition)) {
                            mCatalogList.add(catalog);
                        }
                    }
                    // A fresh adapter is set instead of notifying the old one; both read
                    // mCatalogList.
                    mCatalogAdapter = new CatalogAdapter(context, mCatalogList);
                    mListView.setAdapter(mCatalogAdapter);
                } else { // 条件为空时显示所有数据
                    mCatalogList.clear();
                    // Grouped again so the headers return once the filter is gone.
                    mCatalogList.addAll(sortCatalogByLetter(mCatalogListLoaded));
                    mCatalogAdapter = new CatalogAdapter(context, mCatalogList);
                    mListView.setAdapter(mCatalogAdapter);
                }
            }
        };

        mCatalogAdapter = new CatalogAdapter(this, mCatalogList);
        mListView.setAdapter(mCatalogAdapter);

        // 点击常用处方
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Header rows carry no prescription, so taps on them are ignored.
                if (mCatalogList == null)
                    return;
                Catalog catalog = mCatalogList.get(position);
                if (catalog.isGroup())
                    return;

                Intent intent = new Intent(PrescribeCommonListActivity.this, PrescribeCommonDetailActivity.class);
                intent.putExtra("name", catalog.getName());
                intent.putExtra("prescriptionId", catalog.getPrescriptionId());
                intent.putExtra("doctorAccountNo", doctorAccountNo);
                intent.putExtra("drugType", catalog.getDrugType());
                // Request code 1 makes an OK result trigger a refetch in onActivityResult.
                intent.putExtra("position", position);
                PrescribeCommonListActivity.this.startActivityForResult(intent, 1);
            }
        });
    }

    // 控件点击事件监听器
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback: // 后退至上一界面
                finish();
                break;
            case R.id.detail_tv: // 进入选择药品类型对话框，然后启动新建常用处方
                showDrugTypeSelect();
                break;
            case R.id.doctorlist_ll_select_name:
                tvSelectByName.setVisibility(View.GONE);
                etSelectByName.setVisibility(View.VISIBLE);
                etSelectByName.setFocusable(true);
                etSelectByName.setFocusableInTouchMode(true);
                etSelectByName.requestFocus();
                // Focus is given first, so the keyboard helper has a focused field to open
                // against.
                openKeyboard(new Handler(), 500);
                // Added on each tap of the search bar; the focus listener below removes it when
                // focus leaves, so copies do not pile up.
                etSelectByName.addTextChangedListener(watcher1);
                etSelectByName.setHint("处方名称");

                etSelectByName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Losing focus swaps the label back in; the filtered list stays as it is
                        // until the next edit.
                        if (!hasFocus) {
                            etSelectByName.removeTextChangedListener(watcher1);
                            tvSelectByName.setVisibility(View.VISIBLE);
                            etSelectByName.setVisibility(View.GONE);
                        }
                    }
                });
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled dialog or screen leaves the list unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Codes 0 (new prescription) and 1 (detail screen) both refetch the whole list.
                switch (requestCode) {
                    case 0: // 新建常用处方完毕后重新获取处方列表
                        loadDoctorPrescription();
                        break;
                    case 1: // 常用处方操作之后重新获取一次处方列表
                        loadDoctorPrescription();
                        break;
                }
                // Code 11 is the label dialog; codes 0 and 1 match no case here.
                switch (requestCode) {
                    case 11: // 选择药品类型的对话框
                        String content = data.getStringExtra("content");
                        // A blank selection ends here, so no editor opens.
                        if (UtilString.isBlank(content)) {
                            return;
                        }
                        // Example: picking the "颗粒剂" label gives drugType "KLJ" and processingWay
                        // -1. An unmatched label keeps the previous values, and the initial empty
                        // drugType then stops gotoAddCommonPrescription.
                        if (content.equals("中药饮片")) {
                            drugType = "ZY";
                            processingWay = 0;
                        } else if (content.equals("丸散膏丹")) {
                            drugType = "ZY";
                            processingWay = 3;
                        } else if (content.equals("颗粒剂")) {
                            drugType = "KLJ";
                            processingWay = -1;

                        } else if (content.equals("西药及中成药")) {
                            drugType = "ZCY";
                            processingWay = -1;
                        }
                        gotoAddCommonPrescription();
                        break;
                }
                break;
        }

    }

    // 新建常用处方
    private void gotoAddCommonPrescription() {
        if (TextUtils.isEmpty(drugType)) {
            return;
        }
        Intent intent = null;
        // "ZCY" opens PrescribeXYActivity; every other type opens PrescribeAdjustZYActivity.
        if (drugType.equals("ZCY")) {
            intent = new Intent(this, PrescribeXYActivity.class);

        } else {
            intent = new Intent(this, PrescribeAdjustZYActivity.class);
        }
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("isCommonPrescribe", true);
        intent.putExtra("drugType", drugType);
        intent.putExtra("processingWay", processingWay);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", true);
        // Request code 0 makes an OK result trigger a refetch.
        startActivityForResult(intent, 0);
    }

    // 选择药品类型
    private void showDrugTypeSelect() {
        Intent intent = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        list.add("西药及中成药");
        list.add("中药饮片");
        // The default of 1 shows this option unless a different value has been stored.
        if (sharedata.getInt("klj_avail", 1) == 1) {
            list.add("颗粒剂");

        }
        list.add("丸散膏丹");
        intent.putStringArrayListExtra("list", list);
        intent.setClass(context, BottomSelectDialogActivity.class);
        // Request code 11 routes the picked label back to onActivityResult.
        startActivityForResult(intent, 11);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Renders two row kinds, letter headers and prescription rows, inflating a new view on every
     * call without reusing the convert view.
     */
    @SuppressLint("InflateParams")
    private class CatalogAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Catalog> list;

        CatalogAdapter(Context context, List<Catalog> list) {
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Assumes the list is non-null; every construction in this class passes an existing
            // list.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            if (list != null) {
                return list.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int id) {

            return 0;
        }

        @Override
        public View getView(int position, View pConvertView, ViewGroup pParent) {
            // isGroup picks the layout, so header entries show only their name.
            Catalog catalog = list.get(position);
            View view;
            if (catalog.isGroup()) {
                view = inflater.inflate(R.layout.adapter_prescribe_right_drug_group, null);
                TextView gNameTv = (TextView) view.findViewById(R.id.contactitem_catalog);
                gNameTv.setText(catalog.getName());
            } else {
                view = inflater.inflate(R.layout.item_prescribe_right_more, null);

                TextView prescribe_tv = (TextView) view.findViewById(R.id.prescribe_tv);
                if (catalog.getName() != null) {
                    prescribe_tv.setText(catalog.getName());
                } else {
                    prescribe_tv.setText("");
                }
                View divider = view.findViewById(R.id.divider);
                // 仅最后一项显示分隔线
                if (position == list.size() - 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    // 对获取到的处方列表进行排序分组
    private List<Catalog> sortCatalogByLetter(List<Catalog> catalogList) {
        // Returns a new list and leaves the input untouched. Example: first letters "b", "A", "B"
        // give the groups B=[b, B] and A=[A], and the sorted output is [A header, A item, B
        // header, b item, B item].
        List<Catalog> catalogs = new ArrayList<Catalog>();
        if (catalogList != null && catalogList.size() > 0) {
            letterList.clear();
            letterCatalogMap.clear();
            for (Catalog catalog : catalogList) {
                String firstLetter = catalog.getFirstLetter();
                // 将首字母统一转为大写
                String letter = firstLetter.toUpperCase();
                // An empty letter goes under "#", which sorts before the capital letters because
                // '#' has a lower char code.
                if (letter == null || "".equals(letter))
                    letter = "#";

                // Records each letter once, in first-seen order, before the sort.
                if (!letterCatalogMap.containsKey(letter)) // 如果不包含此首字母
                    letterList.add(letter);
                List<Catalog> fluentCatalogs = letterCatalogMap.get(letter);
                if (fluentCatalogs == null || fluentCatalogs.size() <= 0)
                    fluentCatalogs = new ArrayList<Catalog>();
                fluentCatalogs.add(catalog);
                letterCatalogMap.put(letter, fluentCatalogs);
            }

            // Plain String order, so groups follow character codes.
            Collections.sort(letterList, new Comparator<String>() {

                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            for (String letter : letterList) {
                List<Catalog> fluentCatalogs = letterCatalogMap.get(letter);
                // A header is added only for a group that has entries.
                if (fluentCatalogs != null && fluentCatalogs.size() > 0) {
                    Catalog firstFluentCatalog = new Catalog(letter);
                    catalogs.add(firstFluentCatalog);
                    catalogs.addAll(fluentCatalogs);
                }
            }
        }
        return catalogs;
    }

    // 获取到部分数据时界面上要显示的
    private void afterPrescriptionLoaded(final List<Catalog> fluentList) {
        hideLoadingDialog();
        if (fluentList != null) { // 如果常用处方列表不为空，则加载该列表
            // Keeps the thread's list as the search source for later filtering.
            this.mCatalogListLoaded = fluentList;
            mCatalogList.clear();
            mCatalogList.addAll(sortCatalogByLetter(mCatalogListLoaded));
            // Notifying is enough even after a search replaced the adapter, because every adapter
            // wraps this same list object.
            mCatalogAdapter.notifyDataSetChanged();
        }
    }

    // 用户所有处方都被删除时的显示
    private void clearListView() {
        // Empties the shared list so the view shows no rows.
        hideLoadingDialog();
        if (mCatalogAdapter != null) {
            mCatalogList.clear();
            mCatalogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends message 2 with the parsed list when the server returns "ACK" with a non-empty array,
     * message 3 when the array is empty, and message 5 on any exception, such as a missing JSON
     * field.
     */
    private class GetDoctorPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                String remoteResult = WebRequestUtils
                        .getInstance(PrescribeCommonListActivity.this.getApplicationContext())
                        .synPost("https://m.medapp.example/gateway/getDoctorPrescriptions.action", map);
                if (remoteResult != null && remoteResult.length() > 0) {
                    Log.e("获取常用处方" + drugType + "返回值", remoteResult);
                    JSONObject json = new JSONObject(remoteResult);

                    // Only the "ACK" code goes on to parse the list.
                    String errorCode = json.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {// 获取列表成功
                        JSONArray jsonArray = json.getJSONArray("prescriptions");
                        List<Catalog> catalogs = new ArrayList<Catalog>();
                        int length = jsonArray.length();
                        if(length>0){
                            for (int i = 0; i < length; i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                if (object != null) {
                                    Catalog catalog = new Catalog();
                                    catalog.setPrescriptionId(object.getString("prescriptionId"));
                                    catalog.setName(object.getString("name"));
                                    catalog.setFirstLetter(object.getString("firstLetter"));
                                    // 把处方所有类型的数据都当做一个列表展示，不分类型
                                    if (object.has("processingWay")) {
                                        catalog.setProcessingWay(object.getInt("processingWay"));
                                    }
                                    catalog.setDrugType(object.getString("drugType"));
                                    catalogs.add(catalog);
                                }
                            }
                            // obtainMessage sets both what and the target handler, so sendToTarget
                            // needs no handler argument.
                            Message message = handler.obtainMessage(2);
                            // message.what = 2, list获取到了
                            message.obj = catalogs;
                            message.sendToTarget();
                        }else {
                            // 没有获取到列表
                            handler.sendEmptyMessage(3);
                        }


                    }

                }

            } catch (Exception e) {
                handler.sendEmptyMessage(5); // 读取列表失败
                e.printStackTrace();
            }

            // Runs after the request finishes or fails.
            super.run();
        }

    }

    // handler
    static class MyHandler extends Handler {
        /**
         * A weak reference keeps a pending message from holding a finished activity in memory; a
         * cleared reference drops the message.
         */
        WeakReference<PrescribeCommonListActivity> mActivity;

        MyHandler(PrescribeCommonListActivity activity) {
            mActivity = new WeakReference<PrescribeCommonListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribeCommonListActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Runs on the main thread that created the handler, so the list and adapter are
            // changed on the UI thread.
            switch (msg.what) {
                case 3: // 处方列表改变
                    activity.clearListView();
                    break;
                case 2: // 加载处方列表
                    activity.afterPrescriptionLoaded((List<Catalog>) msg.obj);
                    break;

            }
        }
    }
}
