/*
 * Shows the logged-in doctor's patients from the local FinalDb database, filtered by a search
 * keyword, sorted by uppercase pinyin initials and indexed by a side letter bar. Loading starts in
 * InitViewTask: the database rows are filtered off the main thread and handed to MyHandler, which
 * copies them into the adapter's list on the main thread. An empty database triggers a full server
 * sync, whose result is written back to the database before the list is rebuilt from it. A later
 * summary request updates tags, guest status and account numbers in stored rows, and broadcast
 * receivers add, replace or remove single patients. With pickPatient non-zero the screen is a
 * picker that returns the chosen patient to its caller instead of opening records.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.PatientState;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.adapter.DoctorListAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SideBar;
import com.cyvonor.view.TitleTextView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements WebRequestUtils.CallBack so the asynchronous posts for the patient list and the
 * patient summary report back through onSuccess and onFailure, which tell the two apart by request
 * URL.
 */
public class PatientListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	// 标题
	@ViewInject(id = R.id.title_tv)
	private TitleTextView mTitleTV;
	// 返回
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	// 城市选择按钮
	@ViewInject(id = R.id.doctorlist_iv_select_city, click = "click")
	private ImageView selectCityIV;

	// 搜索输入框
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	/**
	 * Shown while the search field has focus or after the keyboard search action. Tapping it
	 * clears the keyword and drops focus.
	 */
	@ViewInject(id = R.id.tv_cancel_search, click = "click")
	private TextView cancelSearchTV;
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchLL;

	// 添加患者布局
	@ViewInject(id = R.id.add_patient, click = "click")
	private RelativeLayout addPatientRL;

	/**
	 * Row 0 of this list is a fixed entry rather than a patient. The normal click listener
	 * therefore reads lists at position - 1.
	 */
	@ViewInject(id = R.id.patient_list)
	private ListView patientlistView;

	// 侧边索引选中字母提示
	@ViewInject(id = R.id.selector_tv, click = "click")
	private TextView selectorTV;
	// 侧边索引
	@ViewInject(id = R.id.sideBar, click = "click")
	private SideBar indexBar;

	private String today;
	private Context context;
	private DoctorListAdapter doctorListAdapter = null;
	private String doctorAccountNo = "";
	/**
	 * 0 is the normal list, which registers the broadcast receivers and opens patient records. 1
	 * loads the tapped patient's visit persons and then asks to confirm sending a prescription. 2
	 * returns the tapped patient's account number for a referral.
	 */
	private Integer pickPatient = 0;// 默认值为0 1 用来选择发送任务的目标患者
	private UpdatePatientReceiver updatePatientReceiver;
	private DeletePatitentReceiver deletePatientReceiver;
	private InvitePatientReceiver invitePatientReceiver;
	private NewPatientReceiver newPatientReceiver;// 新增患者广播
	/**
	 * Registered in onCreate only when still null, and unregistered and reset to null in
	 * onDestroy.
	 */
	private PatientLoadSuccessReceiver patientLoadReceiver = null;

	private boolean force_update_patient = false;
	private String latestQueryDate;
	private FinalDb finalDb;
	private Doctor doctor;
	private SharedPreferences sharedata;
	/**
	 * Blocks a second full sync while one is in flight. It is set in loadDoctorPatients and
	 * cleared by afterLoadPatientList or by onFailure for the list URL.
	 */
	private boolean isUpdating;
	private MyHandler handler;
	/**
	 * The same list object given to DoctorListAdapter. Refreshes clear and refill it in place
	 * through afterFilterPatient and refreshPatientList.
	 */
	private List<Patient> lists;
	/**
	 * Latest filtered result, delivered as msg.obj by handler messages 1 and 17 and copied into
	 * lists by the refresh methods.
	 */
	private List<Patient> optLists;
	/**
	 * Avatar URLs rebuilt by filterPatient in the same sorted order as the filtered patients.
	 */
	private List<String> picUrls;
	/**
	 * All database rows for this doctor. filterPatient reads it, so it must be loaded before
	 * filtering.
	 */
	private List<Patient> localLists;

	private DialogSelect existDialog;
	private RequestQueue requestQueue;
	private LruCacheImageLoader lruCacheImageLoader;
	/**
	 * Account number of the patient tapped in picker mode. LoadActualPatientThread and the return
	 * methods read this field rather than a parameter.
	 */
	private String patientAccountNo;
	private Patient patient;
	private PatientState patientState;
	/**
	 * Last trimmed search text. The text watcher compares against it so that an unchanged keyword
	 * does not start another search.
	 */
	private String searchKeyword = "";
	private TextWatcher watcher0;
	private String patientInfo;
	private String actualPatientId;// 选定的就诊人
	/**
	 * Set to true whenever the list is refreshed, and cleared by the first onScroll call that
	 * reports visible rows.
	 */
	private boolean mFirstIn;

	/**
	 * First and last visible row indexes, written by the scroll listener and showRowPic.
	 */
	private int mStart, mEnd;

	// 本地搜索任务
	private LocalSearchTask searchTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, so the order of the next two calls
		// cannot be swapped.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patientlist);
		context = this;
		lruCacheImageLoader = LruCacheImageLoader.getInstance(context);
		mFirstIn = true;
		picUrls = new ArrayList<String>();
		// Created before any background work starts, because the database loaders and network
		// callbacks post their results through it.
		handler = new MyHandler(this);
		// 获取数据库实例
		finalDb = FinalDb.create(SupplierApplication.getInstance(),
				"ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());

		// The "data" preferences hold the login name, the cached doctor JSON and the sync flags
		// and dates that afterLoadPatientList writes.
		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// An empty account makes loadDoctorPatients return at once, so no server sync can happen
		// without a login.
		doctorAccountNo = sharedata.getString("loginname", "");
		// 获得Intent
		pickPatient = getIntent().getIntExtra("pickPatient", 0);

		// 创建本地空的患者列表
		localLists = new ArrayList<Patient>();
		lists = new ArrayList<Patient>();
		optLists = new ArrayList<Patient>();

		// The cached doctor is stored under "doctor" plus the account number. If it is missing or
		// unparsable, doctor stays null, and shareToPatient then does nothing.
		String jsonString = sharedata.getString("doctor"
				+ doctorAccountNo, "");
		force_update_patient = sharedata.getBoolean(
				"force_update_supplier_version_2", true);
		if (!jsonString.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(jsonString, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		// Receivers exist only in the normal list. onDestroy unregisters only those that are
		// non-null, so picker mode has nothing to unregister.
		if (pickPatient == 0) {
			newPatientReceiver = new NewPatientReceiver();
			updatePatientReceiver = new UpdatePatientReceiver();
			deletePatientReceiver = new DeletePatitentReceiver();
			invitePatientReceiver = new InvitePatientReceiver();
			IntentFilter myIntentFilter = new IntentFilter(
					"chat.newpatientDoctor");
			context.registerReceiver(newPatientReceiver, myIntentFilter);

			IntentFilter updateFilter = new IntentFilter();
			updateFilter.addAction("action.updatePatient");
			context.registerReceiver(updatePatientReceiver, updateFilter);

			IntentFilter deleteFilter = new IntentFilter();
			deleteFilter.addAction("");
			context.registerReceiver(deletePatientReceiver, deleteFilter);

			IntentFilter inviteFilter = new IntentFilter();
			inviteFilter.addAction("activity.invitePatient");
			context.registerReceiver(invitePatientReceiver, inviteFilter);

			if(patientLoadReceiver==null){
				patientLoadReceiver = new PatientLoadSuccessReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("activity.patient.load.success");
				context.registerReceiver(patientLoadReceiver, filter);
			}

		} else {
			// Picker mode retitles the screen and hides the add-patient row.
			mTitleTV.setText("选择患者");
			addPatientRL.setVisibility(View.GONE);
		}

		// A changed keyword sends message 5, which runs searchPatient on the main thread and
		// starts a LocalSearchTask. An unchanged keyword only records the visible row range.
		watcher0 = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// 当搜索内容相同，默认为打开列表相同内容搜索，不再查找
				String str = s.toString().trim();
				if (!str.equals(searchKeyword)) {
					searchKeyword = str;
					handler.sendEmptyMessage(5);
				} else {
					mFirstIn = true;
					mStart = patientlistView.getFirstVisiblePosition();
					mEnd = patientlistView.getLastVisiblePosition();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};

		mSearchET.addTextChangedListener(watcher0);
		// On focus the hint is replaced by an empty span. On blur it shows the search prompt
		// again. Both use a 14dp absolute size span, since the second AbsoluteSizeSpan argument
		// means dip units.
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					// hint 字体大小
					SpannableString ss = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					// hint 字体大小
					SpannableString ss = new SpannableString("搜索");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
			}
		});

		// The keyboard search action only hides the keyboard and keeps the cancel button visible.
		// Filtering already happens on every text change through the watcher.
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});

		// The adapter must exist before InitViewTask runs, because message 17 ends in
		// refreshDataset, which dereferences doctorListAdapter.
		initView();
		isUpdating = false;
		// Holds the time of the last successful sync, which afterLoadPatientList writes.
		latestQueryDate = sharedata.getString(
				"lastdatetoupdatepatientlist", "");

		new InitViewTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Bound to the back, add, cancel-search, selector and side bar views through the click
	 * attribute of ViewInject. Only three ids are handled.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.add_patient:
			Intent intent = new Intent();
			intent.setClass(this, NewPatientActivity.class);
			// Request code 1 is handled in onActivityResult, which adds the new patient and, in
			// picker mode, returns it at once.
			startActivityForResult(intent, 1);
			break;
		case R.id.tv_cancel_search:
			// Clearing the text fires the watcher with an empty keyword, which differs from the
			// old one, so a new search shows every patient.
			mSearchET.setText("");
			searchKeyword = "";
			mSearchET.clearFocus();
			hideSoftKeyboard();
			break;
		}
	}

	/**
	 * Copies the filtered result into the adapter's list. When the result is empty the title keeps
	 * its previous text, because the count is written only for a non-empty list.
	 */
	private void afterFilterPatient() {
		if (optLists != null) {
			lists.clear();
			lists.addAll(optLists);
		}

		if (lists != null && lists.size() > 0) {
			mTitleTV.setText("患者列表( " + lists.size() + " )");
		}

		refreshDataset();
	}

	/**
	 * 加载就诊人成功后事件
	 */
	private void afterLoadedActualPatient() {
		// Runs on the main thread after message 11. Mode 1 opens the send-prescription
		// confirmation, and mode 2 opens the visit person chooser.
		hideLoadingDialog();
		if (pickPatient == 1) {
			returnTo();
		} else if (pickPatient == 2) {// 转诊选患者
			showActualPatientSelect();
		}
	}

	/**
	 * 就诊人选择
	 */
	private void showActualPatientSelect() {
		// Without a tapped patient there is nothing to choose for, so no chooser opens.
		if(TextUtils.isEmpty(patientAccountNo)) return;
		Intent intent = new Intent();
		intent.putExtra("title", "请选择就诊人");
		intent.putExtra("options", genActualPatientOptions());
		intent.setClass(this, BottomSelectDialogActivity.class);
		// Request code 14 comes back to onActivityResult with the chosen option's content and
		// value.
		this.startActivityForResult(intent, 14);
		overridePendingTransition(R.anim.activity_open_from_bottom,
				R.anim.activity_close_from_top);
	}

	/**
	 * 就诊人选择列表
	 * @return
	 */
	private ArrayList<OptionVO> genActualPatientOptions() {
		// Builds one option per visit person that has an id. The label is the name, then the sex
		// if not blank, then the age with the suffix 岁 if it is positive. For example, full name
		// Li, sex 女 and age 30 give "Li 女 30岁" with value equal to the id as text.
		ArrayList<OptionVO> options = new ArrayList<OptionVO>();
		for (ActualPatient actualPatient : actualPatientList) {
			if (actualPatient.getActualPatientId() == null)
				continue;
			String content = actualPatient.getFullName();
			if(!UtilString.isBlank(actualPatient.getSex())){
				content += " " + actualPatient.getSex();
			}
			if(actualPatient.getAge()!=null && actualPatient.getAge()>0){
				content += " " + actualPatient.getAge() + "岁" ;
			}
			options.add(new OptionVO(content, null, actualPatient.getActualPatientId()+"", null, null));
		}
		return options;
	}

	/**
	 * LoadActualPatientThread fills this on a worker thread, and the main thread reads it after
	 * message 11. loadActualPatientsFromLocal replaces the whole object rather than refilling it.
	 */
	ArrayList<ActualPatient> actualPatientList = new ArrayList<ActualPatient>();

	/**
	 * Reuses the launching intent so the caller's own extras come back along with the chosen
	 * account number.
	 */
	private void returnToReferral() {
		Intent intent = getIntent();
		intent.putExtra("patientAccountNo", patientAccountNo);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * patient must be set before this runs, by a picker tap or by a new-patient result. The
	 * confirm button returns the patient, its visit persons and guest flag as RESULT_OK.
	 */
	private void returnTo() {
		existDialog = new DialogSelect(context, "发送处方给："
				+ patient.getFullName() + "？", "", "确定", "取消",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:
							existDialog.dismiss();
							Intent intent = getIntent();
							intent.putExtra("doctorAccountNo", doctorAccountNo);
							intent.putExtra("patientAccountNo", patientAccountNo);
							intent.putExtra("userId", patient.getAccountNo());
							intent.putExtra("patient", patient);
							intent.putExtra("actualPatientList", actualPatientList);
							intent.putExtra("guest", patient.getGuest() + "");
							intent.putExtra("noNeedPhoto", true);
							intent.putExtra("entryClass", "PatientListActivity");
							setResult(Activity.RESULT_OK, intent);
							finish();
							break;
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						default:
							break;
						}
					}
				});
		existDialog.show();
	}

	/**
	 * Called after every change to lists: the adapter's initCatalogMap runs first, then the
	 * adapter is notified.
	 */
	private void refreshDataset() {
		doctorListAdapter.initCatalogMap();
		doctorListAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on every global layout pass. While both bounds are still zero, meaning nothing has been
	 * recorded yet, it does nothing. Otherwise it refreshes them from the list view.
	 */
	private void showRowPic() {
		if (mStart == 0 && mEnd == 0)
			return;
		mStart = patientlistView.getFirstVisiblePosition();
		mEnd = patientlistView.getLastVisiblePosition();
	}

	// 搜索患者
	private void searchPatient() {
		// Cancels a search that is still running, so the field refers only to the newest task.
		if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchTask.cancel(true);
		}
		searchTask = new LocalSearchTask();
		searchTask.execute();
	}

	private void syncDoctorPatients() {
		loadDoctorPatients(context, doctorAccountNo);
	}

	// 打开分享面板邀请患者
	private void shareToPatient(Patient patient) {
		// Opens the share board only when a cached doctor was parsed in onCreate. The patient
		// extra is added only when one was given.
		if (doctor != null) {
			Intent intent = new Intent();
			intent.setClass(context, CustomShareBoard.class);
			intent.putExtra("inviteOption", 2);
			intent.putExtra("inviteDoctor", 0);
			intent.putExtra("doctor", doctor);
			if (patient != null)
				intent.putExtra("patient", patient);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_from_bottom,
					R.anim.activity_close_from_top);
		}
	}

	/**
	 * Copies the last filtered result into the list, then re-reads the database through
	 * loadPatient on the calling thread. That posts message 17 with a fresh filter, or message 6
	 * when the database is empty.
	 */
	private void refreshPatientList() {
		if (optLists != null) {
			lists.clear();
			lists.addAll(optLists);
		}
		if (lists.size() > 0) {
			mTitleTV.setText("患者列表( " + lists.size() + " )");
		}
		mFirstIn = true;
		loadPatient();
		refreshDataset();
	}

	/**
	 * Reached through message 100 after a sync that brought no patients. The title count comes
	 * from lists even though the check is on the database rows.
	 */
	private void showPatientSize() {
		localLists = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"
				+ escapeSql(doctorAccountNo) + "' ");

		if (localLists != null && localLists.size() > 0) {
			mTitleTV.setText("患者列表( " + lists.size() + " )");
		} else {
			mTitleTV.setText("患者列表");
		}
		filterPatient(17);
	}

	/**
	 * 从数据库中取患者信息并完成:汉字转拼音,字符串排序
	 */
	private void loadPatient() {
		// Called both from InitViewTask on a worker thread and from refreshPatientList on the main
		// thread. The doctor account is quoted through escapeSql.
		try {
			localLists = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"
					+ escapeSql(doctorAccountNo) + "' ");
			if (localLists != null && localLists.size() != 0) {
				filterPatient(17);// 刷新列表
			} else {
				// An empty local table sends message 6, which starts a full sync from the server.
				handler.sendEmptyMessage(6);
			}
		} catch (Exception e) {
			e.printStackTrace();
			lists = new ArrayList<Patient>();
		}
	}

	/**
	 * Keeps every patient when the keyword is blank. Otherwise a patient is kept if its name
	 * contains the keyword, its pinyin contains the uppercased keyword, or its account number
	 * contains the keyword. For example, keyword zh matches pinyin ZHL. Only kept patients get
	 * their pinyin normalized. The sorted result goes to the handler under the code given: 17 from
	 * loadPatient, 1 from a search.
	 */
	private void filterPatient(int handlerActionCode) {
		// filled here, on whichever thread filters; the handler hands it to the list on the main thread
		List<Patient> filtered = new ArrayList<Patient>();
		for (Patient patient : localLists) {
			// Rows with this fixed account number are never listed.
			if(patient.getAccountNo().equals("06288427")) continue;
			if (UtilString.isBlank(searchKeyword)) {
				filtered.add(patient);
			} else {
				if (patient.getFullName() != null
						&& patient.getFullName().contains(searchKeyword)) {
					filtered.add(patient);
				} else if (patient.getPingyin() != null
						&& patient.getPingyin().contains(
								searchKeyword.toUpperCase())) {
					filtered.add(patient);
				} else if (patient.getAccountNo() != null
						&& patient.getAccountNo().contains(searchKeyword)) {
					filtered.add(patient);
				} else {
					continue;
				}
			}

			// A missing pinyin is derived from the name. A stored pinyin whose first letter is
			// outside A to Z becomes "{}" with order number 27. A valid one gets an order number
			// from its first letter, so WANG gets 'W' - 65 + 1 = 23.
			if (patient.getPingyin() == null
					|| patient.getPingyin().equals("")) {
				if (patient.getFullName() != null) {
					String fullName = patient.getFullName();
					String pingyin = getPingYin(fullName);
					patient.setPingyin(pingyin);
					patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
				} else {
					patient.setPingyin("{}");
					patient.setPingyinOrderNo(27);
				}
			} else {
				String pingyin = patient.getPingyin();
				String str0 = pingyin.toUpperCase().trim();
				char letter0 = str0.length() > 0 ? str0.charAt(0) : ' ';
				if (letter0 < 'A' || letter0 > 'Z') {
					patient.setPingyin("{}");
					patient.setPingyinOrderNo(27);
				} else {
					patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
				}
			}
		}
		// Sorting by pinyin string puts "{}" after every letter entry, because '{' follows 'Z' in
		// character order.
		if (filtered.size() > 0) { // 排序
			ContentComparator catelogSort = new ContentComparator();
			Collections.sort(filtered, catelogSort);
			picUrls.clear();
			for (Patient copy : filtered) {
				String avatarUrl = copy.getPic();
				if (UtilString.isBlank(avatarUrl)) {
					// With no picture, the avatar is a women's or men's icon chosen by sex, with
					// men's as the default when sex is null. The account number is appended as a
					// query string, and any relative path is prefixed with the image host.
					String url = copy.getSex();
					if (url == null)
						url = "男";
					url = (url.equals("女")) ? "/media/account/icon_women.png"
							: "/media/account/icon_man.png";
					url += "?" + copy.getAccountNo();
					avatarUrl = url;
				}
				if (avatarUrl.indexOf("http") < 0)
					avatarUrl = "http://image.clinic.example" + avatarUrl;
				picUrls.add(avatarUrl);
			}
			int length = filtered.size();
			if (length > 0) {
				for (int i = 0; filtered.get(0) != null
						&& filtered.get(0).getPingyinOrderNo() == 0
						&& i < length; i++) {
					Patient tempPatient = filtered.get(0);
					filtered.remove(tempPatient);
					filtered.add(tempPatient);
				}
			}
		}
		// msg.obj carries the filtered list to the main thread, where the handler stores it in
		// optLists before lists is touched.
		handler.obtainMessage(handlerActionCode, filtered).sendToTarget();// 刷新列表
	}

	ArrayList<String> letters = new ArrayList<String>();
	Map<String, String> lettersMap = new HashMap<String, String>();

	/**
	 * Records each distinct string once: the map checks for duplicates and letters keeps
	 * first-seen order.
	 */
	private void addLetter(String pingyin) {
		if (!lettersMap.containsKey(pingyin)) {
			lettersMap.put(pingyin, pingyin);
			letters.add(pingyin);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK results are handled. Request codes: 1 new patient, 14 visit person
		// chosen, 27 patient record closed, 2 group screen, 56 guest upgrade.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 56 && intent != null) {
				Toast.makeText(context, "更新", Toast.LENGTH_SHORT).show();
				Log.e("更新", "更新啊");
				String patientAccountNo = intent.getStringExtra("patientAccountNo");
				if (patientAccountNo != null && patientAccountNo.length() > 0) {
					for (Patient patient : lists) {
						// Upgrades the first matching patient from guest 1 to 2 and persists that
						// one row. The adapter is notified even if none matched.
						if (patient.getAccountNo().equals(patientAccountNo)
								&& patient.getGuest() == 1) {
							patient.setGuest(2);
							finalDb.update(patient);
							break;
						}
					}
					doctorListAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 1 ){ // 新加患者
				// The new patient gets pinyin fields before the list is rebuilt from the database.
				// In picker mode the screen then returns it to the caller at once.
				patient = (Patient) intent.getSerializableExtra("patient");
				if(patient!=null){
					initPatientPinYing(patient);
					localLists.clear();
					refreshPatientList();
					if(pickPatient == 1) {
						returnTo();
					} else if ( pickPatient == 2) { // 选择转诊患者后返回
						returnToReferral();
					}
				}
			} else if(requestCode == 14){
				// The chooser returns the label as content and the visit person id as voValue.
				// Only a non-blank id ends the screen.
				patientInfo = intent.getStringExtra("content");
				actualPatientId = intent.getStringExtra("voValue");
				if(!UtilString.isBlank(actualPatientId)) {
					returnToReferral();
				}
			} else if(requestCode == 2){
			} else if (requestCode == 27) {
				// Both branches end in refreshPatientList, whose loadPatient re-reads the
				// database, so a deleted patient disappears after the reload.
				String deleteAccountNo = intent != null ? intent.getStringExtra("deleteAccountNo") : "";
				if(!UtilString.isBlank(deleteAccountNo)){
					localLists.clear();
				} else {
					localLists = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"
							+ escapeSql(doctorAccountNo) + "' ");
				}
				refreshPatientList();
			}
		}
	}

	/**
	 * Reads this doctor's rows synchronously, normalizes their pinyin the same way filterPatient
	 * does, and returns them sorted. It applies no keyword or account exclusion. If the query
	 * fails, it returns an empty list.
	 */
	public List<Patient> updatePatient() {
		List<Patient> list = null;
		try {
			list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"
					+ escapeSql(doctorAccountNo) + "'");
			for (Patient patient : list) {
				if (patient.getPingyin() == null
						|| patient.getPingyin().equals("")) {
					if (patient.getFullName() != null) {
						String fullName = patient.getFullName();
						String pingyin = getPingYin(fullName);
						patient.setPingyin(pingyin);
						patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
					} else {
						patient.setPingyin("{}");
						patient.setPingyinOrderNo(27);
					}
				} else {
					String pingyin = patient.getPingyin();
					String str0 = pingyin.toUpperCase().trim();
					char letter0 = str0.length() > 0 ? str0.charAt(0) : ' ';
					if (letter0 < 'A' || letter0 > 'Z') {
						patient.setPingyin("{}");
						patient.setPingyinOrderNo(27);
					} else {
						patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}
		if (list.size() > 0) { // 排序
			ContentComparator catelogSort = new ContentComparator();
			Collections.sort(list, catelogSort);
			int length = list.size();
			if (length > 0) {
				for (int i = 0; list.get(0) != null
						&& list.get(0).getPingyinOrderNo() == 0
						&& i < length; i++) {
					Patient tempPatient = list.get(0);
					list.remove(tempPatient);
					list.add(tempPatient);
				}
			}
		}
		return list;
	}

	/**
	 * Runs once, since everything sits behind the null check on the adapter. The click listener is
	 * chosen by mode at this point.
	 */
	private void initView() {
		try {
			if (doctorListAdapter == null) {
				doctorListAdapter = new DoctorListAdapter(this, lists, 1,
						handler, doctorAccountNo, pickPatient);
				patientlistView.setAdapter(doctorListAdapter);
				// In picker mode, row 0 opens the new-patient screen. Any other row is read
				// through getItemAtPosition and skipped if it has no account number.
				if (pickPatient != 0) {
					patientlistView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									Intent intent = new Intent();
									// 首行：新增患者
									if (position == 0) {
										intent.setClass(context,
												NewPatientActivity.class);
										startActivityForResult(intent, 1);
									} else if (position >= 1) {
										Log.e("患者详情",
												"患者详情");
										patient = (Patient) parent
												.getItemAtPosition(position);
										if (patient == null
												|| patient.getAccountNo() == null
												|| patient.getAccountNo()
												.equals(""))
											return;
										patientAccountNo = patient.getAccountNo(); // 患者账号
										// Referral returns at once. Mode 1 first fetches visit
										// persons on a worker thread, and afterLoadedActualPatient
										// continues from message 11.
										if (pickPatient == 2) {
											returnToReferral();
										} else {
											loadActualPatient(patient); // 读取就诊人信息
										}
									}
								}
							});
				} else {
					// In the normal list, row 0 opens the group screen with request code 2. Other
					// rows open the patient record with request code 27.
					patientlistView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									Intent intent = new Intent();
									// 首行
									if (position == 0) {
										if (pickPatient != 0) {
											intent.setClass(context,
													NewPatientActivity.class);
											startActivityForResult(intent, 1);
										} else {
											intent.setClass(context,
													PatientGroupActivity.class);
											startActivityForResult(intent, 2);
										}
									} else if (position >= 1) {
										Patient patient = lists.get(position - 1);
										intent.putExtra("doctorAccountNo",
												doctorAccountNo);
										intent.putExtra("patientAccountNo",
												patient.getAccountNo());
										intent.putExtra("userId",
												patient.getAccountNo());
										intent.putExtra("patient", patient);
										intent.putExtra("guest",
												patient.getGuest() + "");
										intent.setClass(context,
												PatientRecordActivity.class);
										startActivityForResult(intent, 27);
									}
								}
							});
				}

				// 患者列表滚动监听
				patientlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
													 int scrollState) {
					}

					// Stores the visible range, with mEnd one past the last visible row, and
					// clears mFirstIn once rows are actually shown.
					@Override
					public void onScroll(AbsListView view,
										 int firstVisibleItem, int visibleItemCount,
										 int totalItemCount) {
						// 记录当前可见范围
						mStart = firstVisibleItem;
						mEnd = firstVisibleItem + visibleItemCount;
						if (mFirstIn && visibleItemCount > 0) {
							mFirstIn = false;
						}
					}
				});

				// Keeps the visible-row range current after layout changes as well as after
				// scrolls.
				patientlistView
						.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										showRowPic();
									}
								});

				// The side bar drives this list and shows the touched letter in selectorTV.
				indexBar.setListView(patientlistView);
				indexBar.setTextView(selectorTV);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns early without an account, without a network connection, or while a sync is already
	 * running. The result comes back through onSuccess or onFailure.
	 */
	private void loadDoctorPatients(Context context, String doctorAccountNo) {
		if (doctorAccountNo == null || "".equals(doctorAccountNo))
			return;
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()))
			return;
		if (isUpdating)
			return;
		isUpdating = true;
		String url = "http://m.clinic.example/gateway/getDoctorPatients.action";
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", this.doctorAccountNo);
		// 总是全量更新
		force_update_patient = true;
		latestQueryDate = null;
		if (latestQueryDate != null) {
			params.put("latestQueryDate", latestQueryDate);
			Log.e("患者列表上次更新事件", latestQueryDate);
		}
		// The parameter comes from the doctorAccountNo field, not from the argument. The callers
		// always pass that same field.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(url,
				params, this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Marks the list as seen once the activity stops.
		sharedata.edit().putBoolean("isFirstPatientList", false)
				.commit();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Each receiver is unregistered only if it was registered and is then nulled, so a second
		// pass does nothing.
		if (newPatientReceiver != null) {
			context.unregisterReceiver(newPatientReceiver);
			newPatientReceiver = null;
		}
		if (updatePatientReceiver != null) {
			context.unregisterReceiver(updatePatientReceiver);
			updatePatientReceiver = null;
		}
		if (deletePatientReceiver != null) {
			context.unregisterReceiver(deletePatientReceiver);
			deletePatientReceiver = null;
		}
		if (invitePatientReceiver != null) {
			context.unregisterReceiver(invitePatientReceiver);
			invitePatientReceiver = null;
		}
		if (patientLoadReceiver != null) {
			context.unregisterReceiver(patientLoadReceiver);
			patientLoadReceiver = null;
		}

		// Dismissing the confirmation dialog here keeps it from outliving its activity window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 请求医生所属患者的状态
	 */
	public void updatePatientState() {
		// Requested only in the normal list with a network connection. The reply arrives as
		// message 16 and is applied by refreshTask.
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()))
			return;
		if(pickPatient != 0) return;
		String url = "http://m.clinic.example/gateway/getDoctorPatientsSummary.action";
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(url,
				params, this);
	}

	/**
	 * 汉字转换为拼音首字母
	 * 
	 * @param inputString
	 *            汉字
	 * @return 大写的拼音首字母串，首字符不是字母时返回"{}"
	 */
	private String getPingYin(String inputString) {
		// Takes the first letter of the first pinyin reading of each Chinese character and keeps
		// any other character as is. It then uppercases and trims, and returns "{}" unless the
		// result starts with A to Z. For example, 王小明 gives WXM, while a name starting with a
		// digit gives "{}".
		String output = "";
		for (int i = 0; i < inputString.length(); i++) {
			char input = inputString.charAt(i);
			String[] temp = PinyinHelper.toHanyuPinyinStringArray(input);
			if (temp != null) {
				output += temp[0].charAt(0);// 取首字母
			} else
				output += input;
		}
		String pingyin = output.toUpperCase().trim();
		if (pingyin.toCharArray().length > 0) {
			char letter0 = pingyin.toCharArray()[0];
			if (letter0 >= 'A' && letter0 <= 'Z') {
				return pingyin;
			}
		}
		return "{}";
	}

	/**
	 * Maps a first letter A to Z onto 1 to 26, and null, empty or any other first character onto
	 * 27. For example, LI gives 'L' (76) - 65 + 1 = 12.
	 */
	private int getPingYinOrderNo(String pingyin) {
		if (pingyin == null || pingyin.equals(""))
			return 27;
		char letter0 = pingyin.trim().toCharArray()[0];
		if (letter0 >= 'A' && letter0 <= 'Z') {
			return (letter0 - 65) + 1;
		}
		return 27;
	}

	// 患者信息加载成功后重新加载列表
	public class PatientLoadSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("患者信息加载成功通知", "启动");
			intent.getStringExtra("identify");
			// Rebuilds the list from the database in the background.
			new InitViewTask().execute();
		}
	}

	// 根据服务器返回的状态更新本地患者
	class refreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// When the server reports a non-zero count that differs from the local rows,
				// nothing is merged. Message 6 runs a full sync instead.
				if (patientState.getPatients().size() > 0
						&& patientState.getPatients().size() != localLists
								.size()) {
					handler.sendEmptyMessage(6);
					return null;
				}
				for (PatientState.State state : patientState.getPatients()) {
					for (Patient p : localLists) {
						// Matches each server state to local rows by initial account number. Tags
						// are written whenever present. A state with an empty account number and
						// an unchanged guest value needs no further update.
						if (p.getAccountNo().equals(state.getInitAccountNo())) {
							String tags = state.getTags();
							if (tags != null) {
								p.setTags(tags);
								finalDb.update(p, "accountNo='"
										+ escapeSql(p.getAccountNo()) + "'");
							}
							String accountNo = state.getAccountNo();
							int guest = state.getGuest();
							if (TextUtils.equals(accountNo, "")
									&& p.getGuest() == guest)
								continue;
							// The row is updated with a WHERE on the old account number, so it is
							// still found after the account number changes. For example, a row
							// keyed A1 with new account B2 and guest 2 becomes B2/2 through WHERE
							// accountNo='A1'.
							String oldAccount = p.getAccountNo();
							if (!TextUtils.isEmpty(accountNo)) {
								oldAccount = p.getAccountNo();
								p.setAccountNo(accountNo);
							}
							p.setGuest(guest);
							finalDb.update(p, "accountNo='" + escapeSql(oldAccount) + "'");
							Log.e("数据库保存的患者(后)",
									p.getAccountNo() + "---" + p.getGuest());
							Log.e("更新", "更新");
						}
					}
				}
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Patients with a null pinyin sort after all others. The rest use plain String order.
	 */
	private class ContentComparator implements Comparator<Patient> {
		@Override
		public int compare(Patient o1, Patient o2) {
			if (o1.getPingyin() == null) {
				return o2.getPingyin() == null ? 0 : 1;
			} else if (o2.getPingyin() == null) {
				return -1;
			}
			return o1.getPingyin().compareTo(o2.getPingyin()); // 按拼音排序
		}
	}

	private class UpdatePatientReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("更新患者广播", "启动");
			// The extra named patient holds an account number. A patient not already in the list
			// is ignored, and a listed one is removed and then fetched again.
			final String patientAccountNo = intent.getStringExtra("patient");
			boolean isRepeat = false;
			intent.getIntExtra("patientGuest", 0);
			if (patientAccountNo != null) {
				for (Patient patient : lists) {
					if (patient != null
							&& patient.getAccountNo() != null
							&& patientAccountNo.equals(patient.getAccountNo())) {
						isRepeat = true;
						Log.e("删除原成员","删除原成员");
						lists.remove(patient);
						break;
					}
				}
				if (isRepeat) { // 如果存在就是要从列表里删除患者了,然后重新获取患者信息并加入列表中适当位置
				} else
					return;
				// synPost blocks, so the fetch runs on its own thread. Changes to the list are
				// posted back with runOnUiThread.
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("fromAccountNo", patientAccountNo);
							params.put("doctorAccountNo", doctorAccountNo);
							String jsonResult = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic.example/gateway/getPatient.action",params);
							Gson gson = new Gson();
							Result result = gson.fromJson(jsonResult,
									Result.class);
							Log.e("patientListFragment收到患者信息", jsonResult);
							// The same JSON is parsed twice, first as a Result to check for ACK
							// and then as the Patient itself.
							if (result != null
									&& result.getErrorCode() != null
									&& "ACK".equals(result.getErrorCode())) {
								Patient patient = gson.fromJson(jsonResult,
										Patient.class);
								if (patient != null) {
									Log.e("patient!=null", "来自网络");
									String pingyin = patient.getPingyin();
									if (pingyin == null || pingyin.equals("")|| pingyin.equals("null")) {
										if (patient.getFullName() != null) {
											// 汉字转换成拼音
											pingyin = getPingYin(patient
													.getFullName());
											Log.e("拼音调用", pingyin);
											patient.setPingyin(pingyin);
											patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
										} else {
											patient.setPingyin("{}");
											patient.setPingyinOrderNo(27);
										}
									} else {
										String str0 = pingyin.toUpperCase().trim();
										char letter0 = str0.length() > 0 ? str0.charAt(0) : ' ';
										if (letter0 < 'A' || letter0 > 'Z') {
											patient.setPingyin("{}");
											patient.setPingyinOrderNo(27);
										} else {
											patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
										}
									}
									// saved first: the refresh that message 1 starts reads the list back from the database
									patient.setDoctorAccountNo(doctorAccountNo);
									savePatient(patient);
									// 插入排列好位置之后通知adapter刷新
									// 自行排序
									// the list that the adapter shows changes on the main thread only
									final String sortKey = pingyin;
									// Inserts before the first row whose pinyin is not smaller
									// than the key, unless that row has the same account, and
									// appends when the key is larger than every row. For example,
									// with rows A and C, key B goes in at index 1.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											synchronized (lists) {
												if (lists != null) {
													boolean selected = false; // 是否已经处理完
													if (lists.size() == 0) { // 列表为空
														lists.add(patient);
														selected = true;
													} else {
														int size = lists.size();
														for (int i = 0; i < size; i++) {
															if (!selected) {
																if (sortKey
																		.compareTo(lists
																				.get(i)
																				.getPingyin()) <= 0) { // 字符串是升序排序
																	if (!patient
																			.getAccountNo()
																			.equals(lists
																					.get(i)
																					.getAccountNo())) {
																		lists.add(i,
																				patient);
																		selected = true;
																		handler.sendEmptyMessage(1);// 刷新列表
																		patient.setDoctorAccountNo(doctorAccountNo);
																	}
																} else { // 大于则在后面
																	if (i == size - 1) { // 位于末尾
																		lists.add(patient);
																		selected = true;
																		handler.sendEmptyMessage(1);// 刷新列表
																		patient.setDoctorAccountNo(doctorAccountNo);
																	}
																}
															} else {
																break;
															}
														}
													}
												}
											}
										}
									});
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						super.run();
					}
				}.start();
			}
		}
	}

	/**
	 * Upgrades the invited patient's guest status through freshenList.
	 */
	private class InvitePatientReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String account = intent.getStringExtra("account");
				freshenList(account);
			}
		}
	}

	private class NewPatientReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose broadcastID is exactly 1 are handled.
			int broadcastID = intent.getIntExtra("broadcastID", -1);
			if (broadcastID != 1)
				return; // 防止误发
			Log.e("新增患者广播1", "启动");
			final String patientAccountNo = intent.getStringExtra("patient");
			Log.e("新增患者号", patientAccountNo + "   ====");
			boolean isRepeat = false;
			// A patient already listed is not fetched. Otherwise the patient is requested with a
			// Volley POST.
			if (patientAccountNo != null) {
				for (Patient patient : lists) {
					if (patient != null
							&& patient.getAccountNo() != null
							&& patientAccountNo.equals(patient.getAccountNo())) {
						isRepeat = true;
						Log.e("新增患者", "不可以新增");
						break;
					}
				}
				// 获取该患者信息并更新到数据库中
				if (isRepeat) {
					return;
				 } else {
					Log.e("新增患者", "可以新增");
					StringRequest stringRequest = new StringRequest(
							Request.Method.POST, "http://m.clinic.example/gateway/getPatient.action",
							new Response.Listener<String>() {
								// Volley delivers this on the main thread, so the list is changed
								// here directly, without runOnUiThread.
								@Override
								public void onResponse(String response) {
									Gson gson = new Gson();
									Result result = gson.fromJson(response,
											Result.class);
									Log.e("patientListFragment收到新患者信息",
											response);
									if (result != null
											&& result.getErrorCode() != null
											&& "ACK".equals(result.getErrorCode())) {
										Patient patient = gson.fromJson(
												response, Patient.class);
										if (patient != null) {
											Log.e("patient!=null", "来自网络");
											String pingyin = patient.getPingyin();
											if (pingyin == null || pingyin.equals("")
													|| pingyin.equals("null")) {
												if (patient.getFullName() != null) {
													// 汉字转换成拼音
													pingyin = getPingYin(patient
															.getFullName());
													Log.e("拼音调用", pingyin);
													patient.setPingyin(pingyin);
													patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
												} else {
													patient.setPingyin("{}");
													patient.setPingyinOrderNo(27);
												}
											} else {
												String str0 = pingyin.toUpperCase()
														.trim();
												char letter0 = str0.length() > 0 ? str0.charAt(0) : ' ';
												if (letter0 < 'A' || letter0 > 'Z') {
													patient.setPingyin("{}");
													patient.setPingyinOrderNo(27);
												} else {
													patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
												}
											}
											// 将patient对象写进本地数据库统一管理
											patient.setDoctorAccountNo(doctorAccountNo);
											Log.e("新增患者信息",
													patient.toString() + "");
											savePatient(patient);
											Log.e("新增患者信息插入数据库", "成功");
											// 插入排列好位置之后通知adapter刷新
											// 自行排序
											synchronized (lists) {
												if (lists != null) {
													if (lists.size() == 0) { // 列表为空
														lists.add(patient);
													} else {
														int size = lists.size();
														Boolean isInserted = false;
														for (int i = 0; i < size; i++) {
																Log.e(pingyin,
																		lists.get(
																				i)
																				.getPingyin());
																if (pingyin.compareTo(lists
																		.get(i)
																		.getPingyin()) > 0) {
																	Log.e(pingyin,
																			"大于成立");
																	if (i == size - 1) { // 位于末尾
																		Log.e("加入集合中",
																				"加入集合中,位置n-1");
																		lists.add(patient);
																		handler.sendEmptyMessage(1);// 刷新列表
																	}
																} else {
																	if (!patient
																			.getAccountNo()
																			.equals(lists
																					.get(i)
																					.getAccountNo())) {
																		// 当前患者还未存在于集合
																		Log.e("加入集合中",
																				"加入集合中,位置"
																						+ i);
																		lists.add(
																				i,
																				patient);
																		handler.sendEmptyMessage(1);// 刷新列表
																		break;
																	}
																}
														}
													}
												}
											}
										}
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Only a failure toast is shown here. The list and database
									// stay as they were.
									Toast.makeText(context, "加载新患者失败",
											Toast.LENGTH_SHORT).show();
								}
							}) {
						// The sign is the uppercase hex MD5 of the three sent name-value pairs,
						// concatenated in this order with a fixed key. Any change to the sent
						// parameters must be mirrored in source.
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();
							params.put("doctorAccountNo", doctorAccountNo);
							params.put("fromAccountNo", patientAccountNo);
							params.put("partner", "APP");
							String source = "doctorAccountNo"
									+ doctorAccountNo + "fromAccountNo"
									+ patientAccountNo + "partner"
									+ "APP"
									+ "YOUR_SIGN_KEY";
							String sign = new String(Hex.encodeHex(DigestUtils
									.md5(source.getBytes()))).toUpperCase();
							params.put("sign", sign);
							return params;
						}

					};
					// The request queue is created once per activity on first use and reused
					// afterwards.
					if (requestQueue == null) {
						requestQueue = Volley.newRequestQueue(getApplicationContext());
					}
					requestQueue.add(stringRequest);
				}
			}
		}
	}

	/**
	 * The database read runs off the main thread. onPostExecute runs on the main thread and then
	 * requests the status summary.
	 */
	class InitViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			loadPatient();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updatePatientState();
			super.onPostExecute(result);
		}

	}

	/**
	 * Holds the activity weakly so that queued messages do not keep a finished screen alive. Every
	 * message first hides the loading dialog.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientListActivity> mActivity;

		MyHandler(PatientListActivity activity) {
			mActivity = new WeakReference<PatientListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PatientListActivity act = mActivity.get();
			if (act == null) {
				return;
			}
			act.hideLoadingDialog();
			// Codes: 1 refresh from the database, 5 search, 6 server sync, 8 adapter refresh, 11
			// visit persons loaded, 15 list reply, 16 summary reply, 17 filtered rows, 55 share,
			// 100 title after an empty sync.
			switch (msg.what) {
			case 11: { // 就诊人加载完成
				act.afterLoadedActualPatient();
				act.afterLoadPatientList(msg.getData().getString("resultJsonStr"));
				break;
			}
			case 1: {
				Log.e("页面刷新", "页面刷新");
				// Messages sent with no object keep the previous filtered list, and
				// refreshPatientList then re-reads the database anyway.
				if (msg.obj != null) {
					act.optLists = (List<Patient>) msg.obj;
				}
				act.refreshPatientList();
				break;
			}
			case 6:
				act.syncDoctorPatients();
				break;
			case 8:
				act.refreshDataset();
				break;
			case 15: // 获取到患者列表
				act.afterLoadPatientList(msg.getData().getString("resultJsonStr"));
				break;
			case 16: // 获取到病人最新状态
				act.afterLoadPatientSumary(msg.getData().getString( "resultJsonStr"));
				break;
			case 5:
				act.searchPatient();
				break;
			case 100:
				act.showPatientSize();
				break;
			case 55:
				act.shareToPatient((Patient) msg.getData().getSerializable(
						"patient"));
				break;
			case 17:
				act.optLists = (List<Patient>) msg.obj;
				act.afterFilterPatient();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onSuccess(String url, String result) {
		// A blank reply is dropped. Non-blank replies are handed to the handler so that parsing
		// starts on the main thread.
		if (UtilString.isBlank(result))
			return;
		if (TextUtils.equals(url, "http://m.clinic.example/gateway/getDoctorPatients.action")) { // 更新患者列表
			if (result != null) {
				Message msg = handler
						.obtainMessage(15);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			}
		} else if (TextUtils
				.equals(url, "http://m.clinic.example/gateway/getDoctorPatientsSummary.action")) { // 更新患者最新状态
			Message msg = handler
					.obtainMessage(16);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String url) {
		// Only the list request resets isUpdating, so another full sync can start after a failure.
		if (TextUtils.equals(url, "http://m.clinic.example/gateway/getDoctorPatients.action")) { // 更新患者列表
			isUpdating = false;
		}
	}

	@Override
	public void onLoading(long count, long current) {
	}

	/**
	 * 患者信息，事件信息解析
	 * @param jsonString
	 */
	private void afterLoadPatientList(String jsonString) {
		// Clears the in-flight flag before parsing. On ACK, a worker thread stores the sync time,
		// deletes removed patients and saves new ones, then sends message 1 if any patients came
		// or message 100 if none did.
		try {
			isUpdating = false;
			Log.e("获取患者列表", jsonString);
			Gson gson = new Gson();
			final PatientList patientList = gson.fromJson(jsonString,
					PatientList.class);
			if (patientList == null || patientList.getErrorCode() == null)
				return;
			String errorCode = patientList.getErrorCode();
			if (errorCode.equals("ACK")) { // 表示访问成功
				new Thread() {
					@Override
					public void run() {
						Date now = new Date();
						String nowDate = UtilDate.formateDateToString(now, UtilDate.SOMEDATEANDTIME_EN);
						sharedata.edit()
								.putString("lastdatetoupdatepatientlist", nowDate)
								.putBoolean("force_update_supplier_version_2", false)
								.commit();
						ArrayList<Patient> removelist = patientList.getDeletedPatients();
						ArrayList<Patient> patients = patientList.getPatients();
						// a patient may come without a name, which Log does not take as its message
						for (Patient patient : removelist) {
							Log.e("被动删除患者" + 1, patient.getFullName() + "");
							try {
								String accountNo = patient.getAccountNo();
								finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSql(accountNo) + "'");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						for (Patient p : patients) {
							Log.e("新增的患者", p.getFullName() + "");
							try {
								Patient patient = DBUtil.getPatient(finalDb, p.getAccountNo());
								// A patient stored under a different doctor is deleted and saved
								// again under this doctor. One already stored for the same doctor
								// is left unchanged.
								if (patient == null || !patient.getDoctorAccountNo().equals(p.getDoctorAccountNo())) { // 如果是新的
									if(patient != null) {
										String accountNo = patient.getAccountNo();
										finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSql(accountNo) + "'");
									}
									p.setDoctorAccountNo(doctorAccountNo);
									finalDb.save(p);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						if (patients.size() > 0) {
							handler.sendEmptyMessage(1);// 刷新列表
						} else {
							handler.sendEmptyMessage(100);// 刷新列表
						}
						SharedPreferences.Editor editor = sharedata
								.edit();
						editor.putString("patientlistupdatedate2"
								+ doctorAccountNo, today);
						editor.commit();
						super.run();
					}
				}.start();
			}
		} catch (Exception ex) {

		}
	}

	private void afterLoadPatientSumary(String jsonString) {
		try {
			Log.e("成功获取医生所属患者的状态", "成功获取医生所属患者的状态");
			Gson gson = new Gson();
			// On ACK the parsed state is kept in patientState, which refreshTask reads on its
			// worker thread.
			patientState = gson.fromJson(jsonString, PatientState.class);
			String errorCode = patientState.getErrorCode();
			if (!TextUtils.isEmpty(errorCode) && errorCode.equals("ACK")) { // 表示获取成功
				new refreshTask().execute();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Fills the pinyin fields of a patient returned by the new-patient screen with the same rules
	 * as filterPatient. A stored "{}" is first passed through getPingYin again.
	 */
	private void initPatientPinYing(Patient patient) {
		if (patient == null)
			return;
		String pingyin = patient.getPingyin();
		if (pingyin == null || pingyin.equals("") || pingyin.equals("null")) {
			if (patient.getFullName() != null) {
				// 汉字转换成拼音
				pingyin = getPingYin(patient.getFullName());
				Log.e("拼音调用", pingyin);
				patient.setPingyin(pingyin);
				patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
			} else {
				patient.setPingyin("{}");
				patient.setPingyinOrderNo(27);
			}
		} else {
			if("{}".equals(pingyin.trim())){ // 异常数据
				pingyin = getPingYin(pingyin);
			}
			String str0 = pingyin.toUpperCase().trim();
			char letter0 = str0.length() > 0 ? str0.charAt(0) : ' ';
			if (letter0 < 'A' || letter0 > 'Z') {
				patient.setPingyin("{}");
				patient.setPingyinOrderNo(27);
			} else {
				patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
			}
		}
	}

	// 保存患者信息
	private void savePatient(Patient patient) {
		// Deleting by account number before saving makes this an insert-or-replace, so repeated
		// broadcasts do not pile up duplicate rows.
		String accountNo = patient.getAccountNo();
		finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSql(accountNo) + "'");
		finalDb.save(patient);
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so a value stays inside its quoted SQL literal. For example,
		// O'Neil becomes O''Neil. Null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	// 获取就诊人信息
	private void loadActualPatient(Patient patient) {
		// The worker thread reads patientAccountNo, so the item click sets that field before
		// calling this.
		showLoadingDialog();
		new LoadActualPatientThread().start();
	}

	private class LoadActualPatientThread extends Thread {
		@Override
		public void run() {
			// the patient picked before keeps none of its visit persons here, whatever this load brings
			actualPatientList.clear();
			try {
				if(TextUtils.isEmpty(patientAccountNo)) return;
				if(TextUtils.isEmpty(doctorAccountNo)) return;
				String url = "https://m.clinic.example/gateway/getDoctorActualPatients.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				// A blocking post, which is why this runs on its own thread.
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
				if (result != null && result.length() > 0) {
					Log.e("获取处方药品明细返回值", result);
					JSONObject object = new JSONObject(result);
					String errorCode = object.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray actualPatients = object.getJSONArray("actualPatients");
						if (actualPatients != null && actualPatients.length() > 0) {
							// Local visit persons for this patient are replaced only when the
							// server sends a non-empty list.
							actualPatientList.clear();
							// 先删除本地就诊人，再添加来自网络的数据
							deleteActualPatient();
							for (int j = 0; j < actualPatients.length(); j++) {
								JSONObject patientObject = actualPatients.getJSONObject(j);
								ActualPatient patient = new Gson().fromJson(patientObject.toString(), ActualPatient.class);
								if (patient != null) {
									patient.setPatientAccountNo(patientAccountNo);
									actualPatientList.add(patient);
									finalDb.save(patient);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// With nothing from the network, the stored visit persons are used instead.
			if(actualPatientList.size()<=0) {
				loadActualPatientsFromLocal();// 从本地获取
			}
			// Sent after both the network and local attempts, so the main thread continues with
			// whatever list resulted.
			handler.sendEmptyMessage(11);
			super.run();
		}
	}

	// 从网络加载的情况下，必须要先删除所有
	private void deleteActualPatient(){
		try {
			if(TextUtils.isEmpty(patientAccountNo)) return;
			// Deletes only the visit persons of the current patient.
			finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='" + escapeSql(patientAccountNo) + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从数据库获取就诊人
	private void loadActualPatientsFromLocal() {
		try {
			// Replaces the list object with stored visit persons, newest id first, and falls back
			// to an empty list when the query gives null.
			actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo='" + escapeSql(patientAccountNo) + "'", "actualPatientId desc");
			if(actualPatientList == null) actualPatientList = new ArrayList<ActualPatient>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filters off the main thread. Message 1 then stores the result and refreshes, which also
	 * re-reads the database with the current keyword.
	 */
	class LocalSearchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			filterPatient(1);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (isCancelled()) {
				return;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	public class DeletePatitentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("删除患者广播", "启动");
			final String patient = intent.getStringExtra("patient");
			Log.e("需要删除的患者", patient + "  =====");
			if (patient != null) {
				// Removes only the first row with this account number and stops there, sending
				// message 1 to refresh.
				for (Patient p : lists) {
					if (p != null && p.getAccountNo() != null
							&& patient.equals(p.getAccountNo())) {
						Log.e("需要删除的患者", patient);
						Log.e("页面删除成功", "成功");
						lists.remove(p);
						Log.e("已经删除的患者", p.getFullName() + "");
						handler.sendEmptyMessage(1);// 刷新列表
						return;
					}
				}
			}
		}
	}

	/**
	 * Upgrades the first listed patient with this account number from guest 1 to 2 and persists
	 * that row. Blank or null input changes nothing.
	 */
	public void freshenList(String userId) {
		if (userId != null && userId.length() > 0) {
			for (Patient patient : lists) {
				if (patient.getAccountNo().equals(userId)
						&& patient.getGuest() == 1) {
					patient.setGuest(2);
					finalDb.update(patient);
					break;
				}
			}
			doctorListAdapter.notifyDataSetChanged();
		}
	}

}
