/*
 * Lets a doctor pick up to five diagnoses and returns them to the calling screen as one
 * comma-separated string. On start it turns the comma-separated "selectedItems" extra into chosen
 * entries and, if the network is up, fetches grouped diagnosis suggestions on a background thread.
 * Typing in the search box starts a disease search on the server, and its results replace the
 * group list with a suggestion list. Background threads and adapter clicks never change the lists
 * directly: they post numbered messages to MyHandler, which calls back into the activity on the
 * thread that created it. The chosen diagnoses live in diagnoseList, which DiagnoseAdapter shares
 * and displays.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.CatalogAdapter;
import com.cyvonor.supplier.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyGridView;
import com.google.gson.JsonSyntaxException;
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
 * 开诊断Activity.
 */

public class DoctorDiagnosisActivity extends BaseActivity implements OnClickListener{

    @ViewInject(id = R.id.listView1)
    private ListView mListView;
    /**
     * Rows of the search suggestion list: after a successful search, the first row is the search
     * term itself, followed by the server's matches.
     */
    private List<String> diseaseList = new ArrayList<String>();
    private CatalogAdapter diseaseAdapter;

    @ViewInject(id = R.id.listView2)
    private ListView mListView2;
    /**
     * The click attribute names click(View) as the handler for this view, and the same applies to
     * the other annotated views below.
     */
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.tv_cancel_search, click = "click")
    private TextView cancelSearchTV;
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.tv_confirm, click = "click")
    private TextView searchConfirmTV;
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.tv_opt_confirm, click = "click")
    private TextView optConfirmTV;
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.et_search)
    private EditText mSearchET;
    private TextWatcher watcher0;

    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.diagnose_lv)
    private ListView diagnoseLV;
    private DiagnoseAdapter diagnoseAdapter;

    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.tv_save, click = "click")
    private TextView sendTV;//提交
    @net.tsz.afinal.annotation.view.ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    /**
     * Groups of suggested diagnoses from the server, shown by DetailAdapter. afterGetDataSuccess
     * appends to it and does not clear it.
     */
    private List<AdviceVOList> detailList = new ArrayList<AdviceVOList>();
    private DetailAdapter mAdapter;

    private MyHandler handler;
    private SharedPreferences sharedata;
    private Context context;
    private String accountNo;

    private DialogMsgOpt forceDialog;
    private DialogSelect existDialog;

    /**
     * Comma-separated titles passed in by the caller, later rebuilt by the save button from
     * allList.
     */
    private String selectedItems = "";
    /**
     * Titles from the incoming extra, keyed by themselves, so a title is a member when containsKey
     * is true.
     */
    private Map<String, String> selectedMap = new HashMap<String, String>();
    /**
     * Flat list of every item across all groups, cleared and refilled on each successful load.
     */
    private List<AdviceVO> allList = new ArrayList<AdviceVO>();
    /**
     * Chosen diagnoses, unique by title. DiagnoseAdapter holds this same list, so it must be
     * changed in place and followed by notifyDataSetChanged.
     */
    private List<AdviceVO> diagnoseList = new ArrayList<AdviceVO>();

    /**
     * Latest search thread. A new one is started for each search request.
     */
    private SearchDiseaseThread searchTrhead = null;

    /**
     * Current search term. Text changes, list picks and the Done key write it, and
     * SearchDiseaseThread reads it when it builds the request.
     */
    private String diagnosis = "";


    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Must be called before setContentView, or the window feature request fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_doctor_diagnosis);
        context = this;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // Created on the UI thread, so messages from worker threads are handled there, where views
        // may be changed.
        handler = new MyHandler(this);
        selectedItems = getIntent().getStringExtra("selectedItems");
        diagnoseList = new ArrayList<AdviceVO>();
        // Example: "A,B,A" gives selectedMap {A, B} and diagnoseList [A, B]. Duplicates are
        // dropped by both the map and addDiagnose. This path does not go through the five-entry
        // limit in afterSelectedDisgnosis.
        if(!UtilString.isBlank(selectedItems)) {
            String[] itemsArray = selectedItems.split(",");
            if(itemsArray != null && itemsArray.length > 0) {
                for (int i=0; i<itemsArray.length; i++) {
                    selectedMap.put(itemsArray[i], itemsArray[i]);
                    addDiagnose(itemsArray[i]);
                }
            }
        }

        // The adapter keeps diseaseList itself, so afterSearchSuccess refills it in place.
        diseaseAdapter = new CatalogAdapter(context, diseaseList, "", "white");
        mListView2 = (ListView) findViewById(R.id.listView2);
        mListView2.setAdapter(diseaseAdapter);

        mListView2.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped suggestion is added as a diagnosis. The search box is then reset and
                // the group list shown again.
                diagnosis = diseaseList.get(position);
                afterSelectedDisgnosis(diagnosis);
                // Clearing the text fires afterTextChanged with a blank term, so no search is
                // posted.
                mSearchET.setText("");
                cancelSearchTV.setVisibility(View.GONE);
                SpannableString ss = new SpannableString("请输入诊断病名");
                AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                ss.setSpan(ass, 0, ss.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                mSearchET.setHint(ss);
                mListView.setVisibility(View.VISIBLE);
                mListView2.setVisibility(View.GONE);
            }
        });

        // Built after the intent parsing above, so the entries already chosen show at once.
        diagnoseAdapter = new DiagnoseAdapter(context, diagnoseList);
        diagnoseLV = (ListView) findViewById(R.id.diagnose_lv);
        diagnoseLV.setAdapter(diagnoseAdapter);

        mAdapter = new DetailAdapter(context, detailList);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.VISIBLE);
        mListView2.setVisibility(View.GONE);

        watcher0 = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The term is trimmed and upper-cased before searching. Example: " abc " becomes
                // "ABC". Every non-blank edit posts message 8, so one search thread starts for
                // each keystroke.
                diagnosis = s.toString().trim().toUpperCase();
                if(!UtilString.isBlank(diagnosis)) {
                    handler.sendEmptyMessage(8);
                }
            }
        };
        mSearchET.addTextChangedListener(watcher0);

        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // While the box has focus, the suggestion list replaces the group list and the
                // hint is blanked. Losing focus restores both.
                if(hasFocus){
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    mSearchET.setHint(ss);
                    mListView2.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }else{
                    cancelSearchTV.setVisibility(View.GONE);

                    SpannableString ss = new SpannableString("请输入诊断病名");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    mSearchET.setHint(ss);
                    mListView.setVisibility(View.VISIBLE);
                    mListView2.setVisibility(View.GONE);
                }
            }
        });

        mSearchET.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key adds the raw box text, not trimmed or upper-cased as in the
                // watcher, then clears the box.
                if(actionId == EditorInfo.IME_ACTION_DONE){

                    diagnosis = mSearchET.getText().toString();
                    afterSelectedDisgnosis(diagnosis);
                    mSearchET.setText("");
                    return true;
                }
                return false;
            }
        });

        // Without a network the suggestion groups are never requested, and the group list stays
        // empty.
        if(NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            loadInviteDoctorList();
        }
    }

    @Override
    protected void onDestroy() {
        // loadingDialog comes from the superclass. Dialogs are dismissed so none stays attached to
        // a destroyed window.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if(forceDialog != null) {
            forceDialog.dismiss();
        }
        if(existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Adds the title only if no entry with an equal title exists. The check is a linear scan, so a
     * repeated title is ignored silently.
     */
    private void addDiagnose(String diagnose) {
        if(diagnoseList == null) {
            diagnoseList = new ArrayList<AdviceVO>();
        }
        boolean exist = false;
        for(AdviceVO tmp : diagnoseList) {
            if(tmp.getTitle().equals(diagnose)) {
                exist = true;
                break;
            }
        }
        if(!exist) {
            diagnoseList.add(new AdviceVO(diagnose));
        }
    }

    /**
     * Caches a row's views in its tag so that DetailAdapter can reuse recycled rows without
     * calling findViewById again.
     */
    class ViewHolder {
        TextView nameTV;
        MyGridView itemGV;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<AdviceVOList> groupList;

        @SuppressWarnings("unchecked")
        DetailAdapter(Context context, List<?> groupList) {
            this.inflater = LayoutInflater.from(context);
            this.groupList = (List<AdviceVOList>) groupList;
        }

        @Override
        public int getCount() {
            if (this.groupList != null) {
                return this.groupList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Each group row shows its name and a grid of its items. A new grid adapter is built on
         * every bind, so a recycled row shows the current group's items.
         */
        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            ViewHolder holder = null;

            if (arg1 == null) {
                arg1 = inflater.inflate(R.layout.adapter_doctor_diagnosis_list, null);
                holder = new ViewHolder();
                holder.nameTV = (TextView) arg1.findViewById(R.id.tv_name);
                holder.itemGV = (MyGridView) arg1.findViewById(R.id.gridView1);
                arg1.setTag(holder);
            } else {
                holder = (ViewHolder) arg1.getTag();
            }

            final AdviceVOList item = groupList.get(arg0);
            if (item != null) {
                holder.nameTV.setText(item.getName());
                final List<AdviceVO> itemList = item.getVoList();
                DoctorAdviceGridAdapter mGridAdapter = new DoctorAdviceGridAdapter(context, itemList);
                holder.itemGV.setAdapter(mGridAdapter);
                // The listener captures this row's itemList. A tap posts message 12 with the item
                // title, and the handler then applies the five-entry limit.
                holder.itemGV.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        AdviceVO selectedItem = itemList.get(position);
                        if(selectedItem != null) {
                            Message msg = handler.obtainMessage(12);
                            msg.getData().putString("selectedDisgnosis", selectedItem.getTitle());
                            handler.sendMessage(msg);
                        }
                    }
                });
            }

            return arg1;
        }

    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    private class DiagnoseAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<AdviceVO> selectedList;

        @SuppressWarnings("unchecked")
        DiagnoseAdapter(Context context, List<?> selectedList) {
            this.inflater = LayoutInflater.from(context);
            this.selectedList = (List<AdviceVO>) selectedList;
        }

        @Override
        public int getCount() {
            if (this.selectedList != null) {
                return this.selectedList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // A new row is inflated on every call and convertView is never reused. The delete icon
            // carries its position in its tag.
            View convertView = inflater.inflate(R.layout.adaptor_diagnose_selected, null);
            // 可以优化
            TextView nameTV = (TextView) convertView.findViewById(R.id.tv_item_name);
            ImageView deteteIV = (ImageView) convertView.findViewById(R.id.delete_icon_iv);
            AdviceVO item = selectedList.get(arg0);
            if (item != null) {
                nameTV.setText(item.getTitle());
                deteteIV.setTag(arg0);
                deteteIV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The position is read from the tag at click time. Removal goes through
                        // message 13 and afterDeleteDisgnosis, which matches by title.
                        AdviceVO deleteItem = selectedList.get((Integer) v.getTag());
                        if(deleteItem != null) {
                            Message msg = handler.obtainMessage(13);
                            msg.getData().putString("deleteDisgnosis", deleteItem.getTitle());
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
            return convertView;
        }

    }
	
	private void loadInviteDoctorList() {
        new GetInviteDoctorListThread().start();
	}

	/**
	 * 搜索疾病.
	 */
	private void searchDisease() {
	    // Each call starts a separate thread. Results come back as message 9, in whatever order
	    // the requests finish.
	    searchTrhead = new SearchDiseaseThread();
	    searchTrhead.start();
	}

	private void afterSelectedDisgnosis(String disgnosis) {
        // Example: with five entries already chosen, the dialog opens and nothing is added. With
        // four, the title is added, unless it is a duplicate, and the list refreshes.
        if(diagnoseList != null && diagnoseList.size() >= 5) {
            forceDialog = new DialogMsgOpt(context,
                    "最多输入5个诊断", "确定", new OnClickListener() {
                public void onClick(View arg0) {
                    switch (arg0.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                    }
                }
            });
            forceDialog.show();
        } else {
            addDiagnose(disgnosis);
            diagnoseAdapter.notifyDataSetChanged();
        }
	}

	private void confirmDiagnosis() {
	    // Joins the chosen titles in list order. Example: [A, B] gives "A,B". With nothing chosen,
	    // the raw search text is sent instead.
	    String content = "";
        if(diagnoseList != null && diagnoseList.size() > 0) {
            for(AdviceVO tmp : diagnoseList ) {
                if(content.equals("")) {
                    content = tmp.getTitle();
                } else {
                    content += ("," + tmp.getTitle());
                }
            }
        } else {
            content = mSearchET.getText().toString();
        }
        // A blank result shows a prompt and keeps the screen open. Otherwise the string goes back
        // under "selectedDisgnosis" with RESULT_OK.
        if(UtilString.isBlank(content)) {
            forceDialog = new DialogMsgOpt(context,
                    "请输入诊断", "确定", new OnClickListener() {
                public void onClick(View arg0) {
                    switch (arg0.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                    }
                }
            });
            forceDialog.show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("selectedDisgnosis", content);
            setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
	}

	private void afterDeleteDisgnosis(String disgnosis) {
        if(!UtilString.isBlank(disgnosis)) {
            if(diagnoseList != null && diagnoseList.size() > 0) {
                for(AdviceVO tmp : diagnoseList ) {
                    // Only the first match is removed. The break is required because the for-each
                    // iterator would throw ConcurrentModificationException on its next step after
                    // the remove.
                    if(tmp.getTitle().equals(disgnosis)) {
                        diagnoseList.remove(tmp);
                        break;
                    }
                }
                diagnoseAdapter.notifyDataSetChanged();
            }
        }
	}

    /**
     * 医嘱数据加载
     * @param dataString
     */
    private void afterGetDataSuccess(String dataString) {
        if(TextUtils.isEmpty(dataString)){
            return;
        }
        try {
        	JSONObject root = new JSONObject(dataString);
        	// Expected shape: errorCode "ACK", with diagnosisList holding objects that have a
        	// "title" and an "items" array of strings. A missing key throws a JSONException,
        	// caught below.
        	String errorCode = root.getString("errorCode");
        	
        	if ((!Util.isEmpty(errorCode) ) && errorCode.equals("ACK")) {
        		allList.clear();
        		JSONArray diagnosisList = root.getJSONArray("diagnosisList");
        		if(diagnosisList != null && diagnosisList.length() > 0) {
                    for (int i = 0; i < diagnosisList.length(); i++) {
                        JSONObject diagnosisObj = null;
                        // The inner catch takes only JsonSyntaxException. A JSONException in any
                        // group ends the whole parse at the outer catch, and the groups added
                        // before it stay in detailList.
                        try {
                            diagnosisObj = diagnosisList.getJSONObject(i);
                            List<AdviceVO> itemList = new ArrayList<AdviceVO>();
                            JSONArray idList = diagnosisObj.getJSONArray("items");
                            if(idList != null && idList.length() > 0) {
                                for (int j = 0; j < idList.length(); j++) {
                                    // Each item object goes both into its group and into allList,
                                    // so the two share the same instances.
                                    AdviceVO item = new AdviceVO(idList.getString(j));
                                    itemList.add(item);
                                    allList.add(item);
                                }
                            }
                            AdviceVOList adviceVOList = new AdviceVOList(diagnosisObj.getString("title"), itemList);
                            detailList.add(adviceVOList);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
        		}
        		mAdapter.notifyDataSetChanged();
        	} else {
        		// On any code other than "ACK", the server's errorMsg is shown as a toast.
        		String errorMsg = root.getString("errorMsg");
        		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        } 
    }

    /**
     * 搜索疾病列表
     * @param dataString
     */
    private void afterSearchSuccess(String dataString) {
        if(TextUtils.isEmpty(dataString)){
            return;
        }
        try {
            JSONObject root = new JSONObject(dataString);
            String errorCode = root.getString("errorCode");

            if ((!Util.isEmpty(errorCode) ) && errorCode.equals("ACK")) {
                diseaseList.clear();
                // The term is read from the field when the response arrives, so it may differ from
                // the term that was sent. Example: term "ABC" with diseases ["X","Y"] gives rows
                // ["ABC","X","Y"].
                diseaseList.add(diagnosis);
                JSONArray diseaseListArray = root.getJSONArray("diseases");
                if(diseaseListArray != null && diseaseListArray.length() > 0) {
                    for (int i = 0; i < diseaseListArray.length(); i++) {
                        diseaseList.add(diseaseListArray.getString(i));
                    }
                }
                // Shows the suggestions even if the search box has lost focus in the meantime.
                mListView2.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                diseaseAdapter.notifyDataSetChanged();
            } else {
                String errorMsg = root.getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	private class GetInviteDoctorListThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
		        Map<String, String> param = new HashMap<String, String>();
		        param.put("fromAccountType", "doctor");
		        param.put("fromAccountNo", accountNo);
		        // Blocking post on this worker thread. The JSON string goes back to the UI thread
		        // as message 10.
		        String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
		                .synPost("http://m.clinic-gateway.example/gateway/getDoctorDiagnosisList.action", param);
		        Message msg = handler.obtainMessage(10);
		        msg.getData().putString("resultJsonStr", resultJsonStr);
		        handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
		        Message msg = handler.obtainMessage(11);
		        msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
		        handler.sendMessage(msg);
			}
		}
	}
	
	private class SearchDiseaseThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
		        Map<String, String> param = new HashMap<String, String>();
		        param.put("fromAccountType", "doctor");
		        param.put("fromAccountNo", accountNo);
		        // Sends the shared diagnosis field as it stands when the thread runs.
		        param.put("diseaseName", diagnosis);
		        String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
		                .synPost("http://m.clinic-gateway.example/gateway/searchDiseaseByDeparment.action", param);
		        Message msg = handler.obtainMessage(9);
		        msg.getData().putString("resultJsonStr", resultJsonStr);
		        handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
		        Message msg = handler.obtainMessage(11);
		        msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
		        handler.sendMessage(msg);
			}
		}
	}


	private void goback() {
        finish();
	}

    @Override
    public void onClick(View view) {
        // Clicks from annotated views go to click(View). This handler does nothing.
        if(view instanceof TextView) {
        }
    }

	public void click(View view) {
		switch (view.getId()) {
        case R.id.toback:
            goback();
			break;
        case R.id.tv_cancel_search:
            // Clearing the text triggers no search because the term is blank. Clearing focus runs
            // the focus listener's unfocused branch.
            mSearchET.setText("");
            diagnosis = "";
            mSearchET.clearFocus();
            hideSoftKeyboard();
		    mListView.setVisibility(View.VISIBLE);
		    mListView2.setVisibility(View.GONE);
            break;
        case R.id.tv_save:
            // Rebuilds selectedItems from allList items whose titles are in selectedMap, in
            // allList order. Example: map {B, A} and allList [A, C, B] give "A,B". The result is
            // only shown as a toast.
            selectedItems = "";
            if(allList != null && allList.size() > 0) {
                for(AdviceVO item : allList) {
                    if(!selectedMap.containsKey(item.getTitle())) {
                        continue;
                    }
                    if(UtilString.isBlank(selectedItems)) {
                        selectedItems = item.getTitle();
                    } else {
                        selectedItems += ("," + item.getTitle());
                    }
                }
            }
            Toast.makeText(this, selectedItems, Toast.LENGTH_SHORT).show();
            break;
        case R.id.tv_opt_confirm:
            confirmDiagnosis();
            break;
		default:
			break;
		}
	}
	
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token identifies this window, so whichever view holds focus loses its
        // keyboard.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
	
	/**
	 * Static, with only a weak reference to the activity, so queued messages do not keep a
	 * finished activity alive. Messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
	    WeakReference<DoctorDiagnosisActivity> mActivity;
	 
	    MyHandler(DoctorDiagnosisActivity activity) {
	        mActivity = new WeakReference<DoctorDiagnosisActivity>(activity);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	        final DoctorDiagnosisActivity theActivity = mActivity.get();
	        if (theActivity == null) {
	            return;
	        }
	        // Codes: 8 starts a search, 9 is the search result, 10 is the group list, 11 is an
	        // error toast, 12 is a grid pick and 13 is a deletion. Senders and this switch must
	        // use the same numbers and bundle keys.
	        switch (msg.what) {
	        case 10: // diagnosis list loaded
	            theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
	            break;
            case 8: // start disease search
                theActivity.searchDisease();
                break;
            case 9: // disease search finished
                theActivity.afterSearchSuccess(msg.getData().getString("resultJsonStr"));
                break;
            case 12: // diagnosis picked from grid
                theActivity.afterSelectedDisgnosis(msg.getData().getString("selectedDisgnosis"));
                break;
            case 13: // diagnosis removed
                theActivity.afterDeleteDisgnosis(msg.getData().getString("deleteDisgnosis"));
                break;
	        case 11: // request failed
                Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
	            break;
	        default:
	            break;
	        }
	    }
	}
}
