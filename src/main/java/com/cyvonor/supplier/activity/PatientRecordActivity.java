/*
 * Shows one patient's medical-record folder for the logged-in doctor. The screen has a header with
 * the patient's details and tags, a paged pull-to-refresh list of records, and buttons for chat or
 * invite, prescribing and creating records. GetRecordThread fetches a page in the background and
 * posts the result to MyHandler; on the main thread the handler appends it to mRecordList, which
 * the adapter shows, and to allRecordList. Each reload resets pageNumber to 1 and clears both
 * lists before a new thread starts. Child screens are started for a result, and onActivityResult
 * uses the request code to refresh the header, reload records or open a prescription screen.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientRecord;
import com.cyvonor.supplier.adapter.ClinicRecordAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.timchat.model.NomalConversation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/** 患者病历夹界面 */
public class PatientRecordActivity extends BaseActivity implements OnClickListener {

	private RelativeLayout mAccountRL;
	private ImageView iconIV, backIV,genderIV;
	private TextView mNameTV, otherInfoTV, mobileTV;
	private LinearLayout prescribell, tagsLL;
	private LinearLayout chatLL;
	/**
	 * Read from the "loginname" preference in onCreate; sent as doctorAccountNo in both server
	 * requests and used as the key suffix of the cached doctor JSON.
	 */
	private String mAccountNo;// 访问者的Accountno

	// pull down list
	private PullToRefreshListView mListView;
	/**
	 * Injected through the annotation; shown instead of the list when mRecordList is still empty
	 * after a load.
	 */
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	/**
	 * Backs the adapter, so it is changed only on the main thread, each time followed by
	 * notifyDataSetChanged.
	 */
	private List<MedicalRecord> mRecordList;//用于界面显示
	/**
	 * Keeps every page loaded since the last reset, even when refreshRecordList swaps a filtered
	 * subset into mRecordList.
	 */
	private List<MedicalRecord> allRecordList;//用于选择就诊人时
	private ClinicRecordAdapter mAdapter;

	@ViewInject(id = R.id.bottom_ll)
	private LinearLayout llBottom;

	/**
	 * Request code for the patient-info screen; its result can close this screen or refresh the
	 * header.
	 */
	private static final int INTO_PATIENT_INFO = 1;

	private SharedPreferences sharedata;
	@ViewInject(click = "click", id = R.id.tv_new_record)
	private TextView newRecordTV;
	private Context context;

	/**
	 * Created in onCreate and handed to the adapter, so adapter actions come back here as messages
	 * 3 and 4.
	 */
	private MyHandler handler;
	/**
	 * Holds the activity weakly, so a message still queued after the activity is gone is simply
	 * dropped. Codes: 1 a loaded page, 2 a failure text, 3 and 4 adapter actions carrying "pos", 5
	 * a filtered list, 6 stop the refresh indicator.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientRecordActivity> mActivity;
		MyHandler(PatientRecordActivity activity) {
			mActivity = new WeakReference<PatientRecordActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			PatientRecordActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			switch (msg.what) {
			case 1:
				// GetRecordThread sends a non-null list, even an empty one, so null here is
				// ignored.
				if (msg.obj == null) {
					return;
				}
				theActivity.afterLoadedRecords((List<MedicalRecord>) msg.obj);
				break;
			case 2:// 获取病历失败
				// Ends the refresh and shows either the server's errorMsg or the fallback network
				// message built in GetRecordThread.
				theActivity.closeLoadingRL();
				theActivity.isLoading = false;
				Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// "pos" is an index into mRecordList, the displayed list; code 3 opens the record
				// editor, code 4 opens the prescription detail.
				int pos3 = msg.getData().getInt("pos");
				theActivity.gotoByPre(pos3, 3);
				break;
			case 4:
				int pos4 = msg.getData().getInt("pos");
				theActivity.gotoByPre(pos4, 4);
				break;
			case 5:
				if (msg.obj == null) {
					return;
				}
				// Replaces only the displayed list; allRecordList is left intact so the "全部"
				// choice can restore it.
				theActivity.refreshRecordList((List<MedicalRecord>) msg.obj);
				break;
			case 6:
				// Sent after a pull-up past the last page, where no request is made.
				theActivity.closeLoadingRL();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Request code for the record editor; an OK result triggers a full reload from page 1.
	 */
	private static final int INTO_PRESCRIBE_LIST = 10;

	private FinalDb finalDb;
	private Patient patient;
	private ScrollView scrollView1;

	/**
	 * drugType and processingWay are set by the SELECT_DRUG_TYPE result just before
	 * toAddPrescription reads them.
	 */
	private String drugType;
	private Integer processingWay;
	private static final int SELECT_DRUG_TYPE = 11;
	private static final int SELECT_ACTUAL_PATIENT = 14;

	/**
	 * Starts as the launching Intent and is reassigned in onClick; toAddPrescription adds
	 * "latestMedicalRecord" to whichever Intent it holds at that time.
	 */
	private Intent intent;
	/**
	 * Taken from the launching Intent; it keys the local database queries and both server
	 * requests.
	 */
	private String patientAccountNo;

	private RelativeLayout memoTagRL, healthRL;
	private RelativeLayout filterPatientRL;

	private TextView filterNameTV;
	private ImageView replyIV;
	private TextView replyTV;
	@ViewInject(id = R.id.chat_tv_tousername)
	private TitleTextView titleTV;

	/**
	 * Compared with "0" when the chat button is pressed to choose between the chat screen and the
	 * invite board.
	 */
	private String guest;
	private Doctor doctor;

	/**
	 * Null means no filter; GetRecordThread then sends an empty string for actualPatientId.
	 */
	private Long actualPatientId;
	private ArrayList<ActualPatient> actualPatientList;
	private ArrayList<OptionVO> tagsList;
	private int pageSize;
	/**
	 * Passed unchanged to the prescription screen.
	 */
	private boolean noNeedPhoto = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patient_record);

		context = PatientRecordActivity.this;
		handler = new MyHandler(PatientRecordActivity.this);
		intent = getIntent();
		guest = intent.getStringExtra("guest");
		noNeedPhoto = intent.getBooleanExtra("noNeedPhoto", false);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		// The doctor is cached as JSON under "doctor" plus the login name; a parse failure is
		// logged and leaves doctor null.
		String doctorStr = sharedata.getString("doctor" + mAccountNo, "");
		if (!doctorStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		mAccountRL = (RelativeLayout) findViewById(R.id.account_rl);
		backIV = (ImageView) findViewById(R.id.toback);
		genderIV=(ImageView)findViewById(R.id.iv_gender);
		iconIV = (MyRoundImageView2) findViewById(R.id.doctor_detail_iv_pic);
		mNameTV = (TextView) findViewById(R.id.doctor_detail_tv_fullname);
		otherInfoTV = (TextView) findViewById(R.id.doctor_detail_otherinfo_tv);
		mobileTV = (TextView) findViewById(R.id.doctor_detail_tv_dep);

		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		prescribell = (LinearLayout) findViewById(R.id.prescribe_ll);
		chatLL = (LinearLayout) findViewById(R.id.chat_ll);
		tagsLL = (LinearLayout) findViewById(R.id.ll_tags);
		filterNameTV = (TextView) findViewById(R.id.tv_fillter_name);
		filterPatientRL = (RelativeLayout) findViewById(R.id.rl_select_actual_patient);
		filterPatientRL.setOnClickListener(PatientRecordActivity.this);

		memoTagRL = (RelativeLayout) findViewById(R.id.rl_edit_memo_tag);
		memoTagRL.setOnClickListener(PatientRecordActivity.this);
		healthRL = (RelativeLayout) findViewById(R.id.rl_edit_health);
		healthRL.setOnClickListener(PatientRecordActivity.this);

		replyIV = (ImageView) findViewById(R.id.chat_img);
		replyTV = (TextView) findViewById(R.id.chat_tv);
		actualPatientList = new ArrayList<ActualPatient>();

		// Opens the local database at schema version 4, with upgrades handled by
		// FinalDbUpdateListener.
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		patient = (Patient) intent.getSerializableExtra("patient");
		// If no Patient object came with the Intent, the first locally stored patient with the
		// same account number is used; it stays null if none exists.
		if (patient == null) {
			patient = getPatient(patientAccountNo);
		}

		setPatientInfo();
		// A non-zero guest flag turns the chat button into an invite button.
		if (patient != null && patient.getGuest() != 0) {
			replyIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_fenxiang));
			replyTV.setTextColor(getResources().getColor(R.color.green_default));
			replyTV.setText("邀请患者");
		} else {
			replyIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_chat));
			replyTV.setTextColor(getResources().getColor(R.color.green_default));
		}

		backIV.setOnClickListener(PatientRecordActivity.this);
		mAccountRL.setOnClickListener(PatientRecordActivity.this);
		prescribell.setOnClickListener(PatientRecordActivity.this);

		chatLL.setOnClickListener(PatientRecordActivity.this);
		// pull down list
		mRecordList = new ArrayList<MedicalRecord>();
		allRecordList = new ArrayList<MedicalRecord>();
		mAdapter = new ClinicRecordAdapter(PatientRecordActivity.this, mRecordList, "record", handler);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// BOTH enables pull-down to reload from page 1 and pull-up to load the next page.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Both lists are cleared before the thread starts so the new first page replaces
				// the old contents instead of adding to them.
				pageNumber = 1;
				isLoading = true;
				mRecordList.clear();
				allRecordList.clear();
				GetRecordThread thread = new GetRecordThread();
				thread.start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				// The page is incremented before the check. For example, with totalPages 3 and
				// pageNumber 3 it becomes 4, no request is sent, and message 6 closes the
				// indicator one second later.
				pageNumber++;
				if (pageNumber <= totalPages) {
					isLoading = true;
					GetRecordThread thread = new GetRecordThread();
					thread.start();
				} else {
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(6);
						}
					}, 1000);
				}

			}
		});

		// An isShow extra of false hides the bottom action bar.
		if (!intent.getBooleanExtra("isShow", true)) {
			llBottom.setVisibility(View.GONE);
		}
		// Both threads run at the same time; the record request uses page 1 and no actual-patient
		// filter.
		new LoadActualPatientThread().start();
		GetRecordThread recordThread = new GetRecordThread();
		recordThread.start();
	}

	/**
	 * 获取患者
	 * @param accountNo
	 * @return 患者
	 */
	private Patient getPatient(String accountNo) {
		// The account number is escaped before it goes into the where clause, and only the first
		// match is returned.
		List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo='" + escapeSql(accountNo) + "'");
		if (patients != null && patients.size() > 0) {
			return patients.get(0);
		}

		return null;
	}

	/**
	 * 转义拼入SQL条件的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote, so O'Neil becomes O''Neil inside the quoted SQL literal; null
		// is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected void onResume() {
		// Rereads the tags from the database so edits made on another screen appear when this one
		// returns.
		showPatientTag();
		super.onResume();
	}

	/**
	 * 结束列表的刷新状态
	 */
	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	/**
	 * type为4时查看处方详情，否则编辑病历
	 * @param position 列表中的病历
	 * @param type
	 */
	private void gotoByPre(int position, int type) {
		// Indexes the displayed list, which is the list the adapter's positions refer to,
		// including when it holds filtered results.
		String prescriptionId = mRecordList.get(position).getPrescriptionId();

		if (type == 4) {
			Intent intent = new Intent(PatientRecordActivity.this,PrescribeHistoryDetailActivity.class);
			intent.putExtra("prescriptionId", prescriptionId);
			intent.putExtra("fromPage", "patientRecord");
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(PatientRecordActivity.this, MedicalRecordEditActivity.class);
			intent.putExtra("medicalRecord", mRecordList.get(position));
			startActivityForResult(intent, INTO_PRESCRIBE_LIST);
		}
	}

	/**
	 * 加载结束 记录信息
	 */
	private void afterLoadedRecords(List<MedicalRecord> list) {

		closeLoadingRL();
		isLoading = false;
		// Appends the page to both lists; the empty view depends on the whole displayed list, so
		// an empty later page leaves the existing rows visible.
		if (list.size() > 0) {
			mRecordList.addAll(list);
			allRecordList.addAll(list);
		}
		mAdapter.notifyDataSetChanged();

		if (mRecordList.size() <= 0) {
			emptyRL.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			emptyRL.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 根据筛选项刷新病历列表
	 * @param recordList
	 */
	private void refreshRecordList(List<MedicalRecord> recordList) {
		// Unlike afterLoadedRecords, this replaces the displayed rows rather than appending to
		// them.
		isLoading = false;
		closeLoadingRL();
		mRecordList.clear();
		if (recordList.size() > 0) {
			mRecordList.addAll(recordList);
		}
		mAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("退出", "退出");
		// Any result other than OK, such as going back, is ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case INTO_PATIENT_INFO:// 患者信息
			// "finish" from the patient-info screen passes its data up to this screen's caller and
			// closes this screen.
			if (data.getBooleanExtra("finish", false)) {
				setResult(RESULT_OK, data);
				finish();
			} else if (data.getBooleanExtra("isUpdate", false)) {
				patient = (Patient) data.getSerializableExtra("patient");
				setPatientInfo();
			}
			break;
		// Reloads from page 1 while keeping the current actual-patient filter.
		case INTO_PRESCRIBE_LIST:
			// 刷新病历记录
			allRecordList.clear();
			mRecordList.clear();
			mAdapter.notifyDataSetChanged();
			pageNumber = 1;
			GetRecordThread thread = new GetRecordThread();
			thread.start();
			break;
		case SELECT_DRUG_TYPE: {
			String content = data.getStringExtra("content");
			if (UtilString.isBlank(content)) {
				return;
			}
			// Maps the chosen label to a drug type and processing way; for example "颗粒剂" gives KLJ
			// and -1. An unknown label keeps the previous values.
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
			toAddPrescription();
			break;
		}
		case SELECT_ACTUAL_PATIENT: {
			String content = data.getStringExtra("content");
			// A blank choice or "全部" clears the filter; the "全部" option carries an empty value, so
			// the id is not set again below.
			if (UtilString.isBlank(content) || content.equals("全部")) {
				content = "全部";
				actualPatientId = null;
			}
			filterNameTV.setText(content);
			String voValue = data.getStringExtra("voValue");
			if (!UtilString.isBlank(voValue)) {
				try {
					// An unparseable value is ignored and the id keeps its earlier value.
					actualPatientId = Long.valueOf(voValue);
				} catch (Exception e) {
				}
			}
			// 刷新病历记录
			mRecordList.clear();
			allRecordList.clear();
			mAdapter.notifyDataSetChanged();
			pageNumber = 1;
			// Reuses the thread variable declared in the INTO_PRESCRIBE_LIST case, since all cases
			// of a switch share one scope.
			thread = new GetRecordThread();
			thread.start();
			break;
		}
		// Request code 2 comes from the memo/tag editor; the patient is reloaded from the local
		// database and the header is redrawn.
		case 2:
			patient = DBUtil.getPatient(finalDb, patientAccountNo);
			setPatientInfo();
			break;
		// Request code 27 comes from the prescription screen; its data is passed up and this
		// screen closes.
		case 27:
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Filters allRecordList by comparing the filter label with each record's full name and posts
	 * the result as message 5; "全部" posts the full list.
	 */
	private void fileterActualPatient() {
		String filterName = filterNameTV.getText().toString();
		if (filterName.equals("全部")) {
			Message msg = handler.obtainMessage(5);
			msg.obj = allRecordList;
			msg.sendToTarget();
		} else {
			List<MedicalRecord> recordList = new ArrayList<MedicalRecord>();
			for (MedicalRecord medicalRecord : allRecordList) {
				if (filterName.equals(medicalRecord.getFullName())) {
					recordList.add(medicalRecord);
				}
			}
			Message msg = handler.obtainMessage(5);
			msg.obj = recordList;
			msg.sendToTarget();
		}
	}

	/**
	 * 设置患者信息
	 */
	private void setPatientInfo() {
		// With no patient, the header views keep their layout defaults.
		if (patient == null) {
			return;
		}
		titleTV.setText(patient.getFullName()+"的病历夹");
		// 设置图像
		String patientPIC = patient.getPic();
		// With no picture, a default icon is chosen by sex, and a blank sex counts as "男".
		if (TextUtils.isEmpty(patientPIC)) {
			String sex = patient.getSex();
			if (TextUtils.isEmpty(sex)) {
				sex="男";
			}
			
			if (sex.equals("男")) {
				patientPIC = "/media/account/icon_man.png";
			} else if (sex.equals("女")) {
				patientPIC = "/media/account/icon_women.png";
			}
		}
		// The picture value is a path appended to the image host.
		String picPath = "http://image.clinic-app.example" + patientPIC;
		refreshImageView(iconIV, picPath);
		String fullName = patient.getFullName();
		// A memo is added after the name in brackets, so name X with memo Y shows as "X(Y)".
		if (!TextUtils.isEmpty(patient.getMemo())) {
			fullName += "(" + patient.getMemo() + ")";
		}
		mNameTV.setText(fullName);

		String cityName = patient.getCityName();
		if (UtilString.isBlank(cityName)) {
			cityName = "--";
		}
		otherInfoTV.setText("地点  " + cityName);
		// Only "女" changes the gender icon; any other value keeps the layout's icon.
		if (!TextUtils.isEmpty(patient.getSex()) && patient.getSex().equals("女")) {
			genderIV.setBackground(context.getResources().getDrawable(R.drawable.icon_nv3x));
		}
		// A birthday takes priority over the stored age, and an age of zero or less shows as "--".
		if (!TextUtils.isEmpty(patient.getBirthday())) {
			String ageStr = "年龄  " + UtilDate.getAge(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN)) + "岁";
			mobileTV.setText(ageStr);
		} else {
			if (patient.getAge() != null && patient.getAge() > 0) {
				String ageTxt = "年龄  " + patient.getAge() + "岁";
				mobileTV.setText(ageTxt);
			} else {
				mobileTV.setText("年龄  --");
			}

		}
		showPatientTag();
	}

	private void showPatientTag() {
		// Old rows are removed first, because this runs from both setPatientInfo and onResume and
		// would otherwise duplicate tags.
		tagsLL.removeAllViews();
		if (patient == null) {
			return;
		}
		ArrayList<String> tagList = DBUtil.getPatientTagList(finalDb, patient.getAccountNo());
		if (tagList == null || tagList.size() <= 0) {
			tagsLL.setVisibility(View.GONE);
			return;
		}
		// Tags wrap into rows by their running character count. With lengths 5, 5 and 4, the total
		// reaches 14, which is over 12, so the count resets to 0 and the third tag starts a new
		// row. A next tag of length 6 brings the count to 6 and stays on that row.
		int totalLen = 0;
		LinearLayout layout = null;
		for (String tag : tagList) {
			totalLen += tag.length();
			if (totalLen > 12) {
				totalLen = 0;
				layout = null;
			}
			if (layout == null) {
				layout = ScreenUtil.createLinearLayout(context);
				tagsLL.addView(layout);
			}
			layout.addView(ScreenUtil.createTextView(context, tag));
		}
		tagsLL.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("onNewIntent", "true");
		if (!intent.getBooleanExtra("isShow", true)) {
			llBottom.setVisibility(View.GONE);
		}
		mRecordList.clear();
		allRecordList.clear();
		mAdapter.notifyDataSetChanged();
		pageNumber = 1;
		GetRecordThread thread = new GetRecordThread();
		thread.start();
	}

	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_new_record:// 来自录制病历
			intent.setClass(PatientRecordActivity.this, MedicalRecordEditActivity.class);
			intent.putExtra("patientAccountNo", patientAccountNo);
			startActivityForResult(intent, INTO_PRESCRIBE_LIST);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_select_actual_patient:
			// Reads the actual patients that LoadActualPatientThread last stored before building
			// the picker.
			loadActualPatientsFromLocal();
			showActualPatientSelect();
			break;
		case R.id.account_rl:
			if (patient != null) {
				intent = new Intent();
				intent.putExtra("patientAccountNo", patientAccountNo);
				intent.putExtra("patient", patient);
				// Started through an action string rather than a class, and requested with
				// INTO_PATIENT_INFO.
				intent.setAction("com.cyvonor.supplier.activity.patient");
				startActivityForResult(intent, INTO_PATIENT_INFO);
			}
			break;
		case R.id.toback:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.prescribe_ll:
			// 弹出模态框进入选择界面
			showDrugTypeSelect();
			break;
		case R.id.chat_ll:
			// A null guest or any value other than "0" opens the invite board; "0" opens a
			// one-to-one chat with the patient's account number as the peer.
			if (guest == null || !guest.equals("0")) {
				Intent intent = new Intent();
				intent.setClass(PatientRecordActivity.this, CustomShareBoard.class);
				intent.putExtra("inviteOption", 2);
				intent.putExtra("inviteDoctor", 0);
				intent.putExtra("doctor", doctor);
				intent.putExtra("patient", patient);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			} else {// 跳入聊天
				// 进入聊天界面
				String destination = patient.getAccountNo();
				TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, destination);
				NomalConversation nomalConversation = new NomalConversation(conversation);
				nomalConversation.navToDetail(PatientRecordActivity.this);
			}
			break;
		case R.id.rl_edit_memo_tag:
			if (patient == null) {
				break;
			}
			intent = new Intent(this, UpdatePatientMemoTagActivity.class);
			intent.putExtra("patient", patient);
			// Request code 2 makes onActivityResult reload the patient when the editor returns OK.
			startActivityForResult(intent, 2);
			break;
		case R.id.rl_edit_health:
			if (patient == null) {
				break;
			}
			intent = new Intent(this, UpdatePatientMemoTagActivity.class);
			intent.putExtra("patient", patient);
			// Started without a result, so this path only updates the tags, which onResume
			// rereads.
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * 选择给患者开处方的类型
	 */
	private void showDrugTypeSelect() {
		Intent intent = new Intent();

		ArrayList<String> list = new ArrayList<String>();
		list.add("西药及中成药");
		list.add("中药饮片");
		// The "颗粒剂" option appears only when the klj_avail preference is 1, which is also its
		// default. The labels must match those compared in onActivityResult.
		int kljAvail = sharedata.getInt("klj_avail", 1);
		if (kljAvail == 1) {
			list.add("颗粒剂");
		}
		list.add("丸散膏丹");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(PatientRecordActivity.this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, SELECT_DRUG_TYPE);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}



	/**
	 * 前往开处方
	 */
	private void toAddPrescription() {
		// The record at index 0 of the displayed list is attached to the prescription. Its content
		// and diagnosis replace any earlier saved row for this patient and doctor, leaving one row
		// per pair.
		if (mRecordList != null && mRecordList.size() > 0) {
			this.intent.putExtra("latestMedicalRecord", mRecordList.get(0));
			try {
				finalDb.deleteByWhere(PatientRecord.class, "patientAccountNo='"+escapeSql(patientAccountNo)+"' and doctorAccountNo='"+escapeSql(mAccountNo)+"'");
			} catch (Exception e) {
				e.printStackTrace();
			}
			PatientRecord patientRecord = new PatientRecord();
			patientRecord.setDoctorAccountNo(mAccountNo);
			patientRecord.setPatientAccountNo(patientAccountNo);
			patientRecord.setContent(mRecordList.get(0).getContent());
			patientRecord.setDiagnosis(mRecordList.get(0).getDiagnosis());
			finalDb.save(patientRecord);
		}
		Intent intent = new Intent();
		intent.putExtra("drugType", drugType);
		intent.putExtra("processingWay", processingWay);
		intent.putExtra("userId", patient.getAccountNo());
		intent.putExtra("patientAccountNo", patient.getAccountNo());
		intent.putExtra("fullname", patient.getFullName());
		intent.putExtra("sex", patient.getSex() != null ? patient.getSex() : "");
		intent.putExtra("age", patient.getAge() != null ? patient.getAge() + "" : "");
		intent.putExtra("mobile", patient.getMobile());
		intent.putExtra("guest", patient.getGuest() + "");
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", false);
		intent.putExtra("selectDrugFrist", true);
		intent.putExtra("noNeedPhoto", noNeedPhoto);

		// ZY and KLJ open the herbal adjustment screen; any other type opens the Western-medicine
		// screen.
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			intent.setClass(PatientRecordActivity.this, PrescribeAdjustZYActivity.class);
		} else {
			intent.setClass(PatientRecordActivity.this, PrescribeXYActivity.class);
		}

		// Request code 27 makes onActivityResult pass the result up and close this screen.
		startActivityForResult(intent, 27);
	}

	/**
	 * 删除就诊人
	 */
	private void deleteActualPatient() {
		try {
			// Removes every cached actual patient of this patient; a failure is only logged.
			finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='"+escapeSql(patientAccountNo)+"'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从数据库中读取就诊人
	 */
	private void loadActualPatientsFromLocal() {
		// Ordered by actualPatientId descending; a null result becomes an empty list so
		// genActualPatientOptions can loop over it.
		actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo='"+escapeSql(patientAccountNo)+"'", "actualPatientId desc");
		if (actualPatientList == null) {
			actualPatientList = new ArrayList<ActualPatient>();
		}
	}


	/**
	 * 显示就诊人选择
	 */
	private void showActualPatientSelect() {
		// With no account number, no picker opens.
		if (TextUtils.isEmpty(patientAccountNo)) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("title", "请选择就诊人");
		intent.putExtra("options", genActualPatientOptions());
		intent.setClass(PatientRecordActivity.this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, SELECT_ACTUAL_PATIENT);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}

	/**
	 * 生成就诊人选项
	 * @return
	 */
	private ArrayList<OptionVO> genActualPatientOptions() {
		ArrayList<OptionVO> options = new ArrayList<OptionVO>();
		for (ActualPatient actualPatient : actualPatientList) {
			// Entries without an id are skipped; the id is sent as text, and onActivityResult
			// parses the returned voValue with Long.valueOf.
			if (actualPatient.getActualPatientId() == null) {
				continue;
			}
			String fullname = actualPatient.getFullName();
			options.add(new OptionVO(fullname, null, actualPatient.getActualPatientId()+"", null, null));
		}
		// The "全部" option is added last with an empty value, and onActivityResult treats it as
		// clearing the filter.
		options.add(new OptionVO("全部", null, "", null, null));
		return options;
	}

	/**
	 * 获取就诊人列表的Thread
	 * 
	 */
	private class LoadActualPatientThread extends Thread {

		@Override
		public void run() {
			try {
				// Both account numbers are needed for the request.
				if (TextUtils.isEmpty(patientAccountNo)) {
					return;
				}
				if (TextUtils.isEmpty(mAccountNo)) {
					return;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic-app.example/gateway/getDoctorActualPatients.action", params);
				if (result == null || result.length() <= 0) {
					return;
				}

				Log.e("获取处方药品明细返回值", result);
				JSONObject jsonObject = new JSONObject(result);
				String errorCode = jsonObject.getString("errorCode");
				// The local cache is replaced only on an ACK with a non-empty array; otherwise the
				// previously stored entries stay.
				if (errorCode == null || !errorCode.equals("ACK")) {
					return;
				}

				JSONArray jsonArray = jsonObject.getJSONArray("actualPatients");
				if (jsonArray == null || jsonArray.length() <= 0) {
					return;
				}
				actualPatientList.clear();
				deleteActualPatient();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject resultObject = jsonArray.getJSONObject(i);
					Gson gson = new Gson();
					ActualPatient actualPatient = gson.fromJson(resultObject.toString(), ActualPatient.class);
					if (actualPatient == null) {
						continue;
					}
					// Sets the patient's account number so that the where clauses in
					// loadActualPatientsFromLocal and deleteActualPatient match the saved rows.
					actualPatient.setPatientAccountNo(patientAccountNo);
					actualPatientList.add(actualPatient);
					finalDb.save(actualPatient);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Paging state shared by the refresh listeners, onActivityResult and GetRecordThread.
	 * pageNumber starts at 1; totalPages starts at 0 and is updated from each successful response
	 * that contains medicalRecords.
	 */
	private boolean isLoading = false;
	private int totalPages = 0;
	private int pageNumber = 1;

	/**
	 * 获取病历列表的Thread
	 * 
	 */
	private class GetRecordThread extends Thread {

		@Override
		public void run() {
			// An empty errorMsg at the end means the generic network message is used.
			String errorMsg = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("pageNumber", pageNumber+"");
				params.put("actualPatientId", actualPatientId==null?"":String.valueOf(actualPatientId));
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic-app.example/gateway/getPatientMedicalRecordsV2.action", params);
				if (result != null) {
					Log.e("收到患者记录返回值", result);
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("errorCode")) {
						String errorCode = resultJson.getString("errorCode");
						// ACK always posts message 1, even with no medicalRecords key; in that
						// case totalPages keeps its old value.
						if (errorCode != null && errorCode.equals("ACK")) {
							List<MedicalRecord> list = new ArrayList<MedicalRecord>();
							if (resultJson.has("medicalRecords")) {
								totalPages = resultJson.getInt("totalPages");
								JSONArray jsonArray = resultJson.getJSONArray("medicalRecords");
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.getJSONObject(i);
										MedicalRecord medicalRecord = new MedicalRecord();
										// fullName and recordId are read without a has() check, so
										// a missing key throws and the catch below reports the
										// generic error.
										medicalRecord.setFullName(jsonObject.getString("fullName"));
										if (jsonObject.has("sex")) {
											medicalRecord.setSex(jsonObject.getString("sex"));
										}
										if (jsonObject.has("age")) {
											medicalRecord.setAge(jsonObject.getString("age"));
										}
										if (jsonObject.has("actualPatientId")) {
											medicalRecord.setActualPatientId(jsonObject.getString("actualPatientId"));
										}
										if (jsonObject.has("pic1")) {
											medicalRecord.setPic1(jsonObject.getString("pic1"));
										}
										if (jsonObject.has("pic2")) {
											medicalRecord.setPic2(jsonObject.getString("pic2"));
										}
										if (jsonObject.has("pic3")) {
											medicalRecord.setPic3(jsonObject.getString("pic3"));
										}
										if (jsonObject.has("doctorCanDelete")) {
											medicalRecord.setDoctorCanDelete(jsonObject.getInt("doctorCanDelete"));
										}
										medicalRecord.setRecordId(jsonObject.getString("recordId"));
										if (jsonObject.has("chiefComplain")) {
											medicalRecord.setChiefComplain(jsonObject.getString("chiefComplain"));
										}
										if (jsonObject.has("diagnosis")) {
											medicalRecord.setDiagnosis(jsonObject.getString("diagnosis"));
										}
										if (jsonObject.has("treatment")) {
											medicalRecord.setTreatment(jsonObject.getString("treatment"));
										}
										if (jsonObject.has("content")) {
											medicalRecord.setContent(jsonObject.getString("content"));
										}
										if (jsonObject.has("createdOn")) {
											medicalRecord.setCreateOn(jsonObject.getString("createdOn"));
										}
										if (jsonObject.has("drugTypeName")) {
											medicalRecord.setDrugTypeName(jsonObject.getString("drugTypeName"));
										}
										// Only the first prescription of a record gives its id and
										// drug description.
										if (jsonObject.has("prescriptions")) {
											JSONArray prescriptions = jsonObject.getJSONArray("prescriptions");
											if (prescriptions.length() > 0) {
												JSONObject prescription = prescriptions.getJSONObject(0);
												if (prescription.has("prescriptionId")) {
													medicalRecord.setPrescriptionId(prescription.getString("prescriptionId"));
												}
												if (prescription.has("drugItemsDesc")) {
													medicalRecord.setDrugItemDesc(prescription.getString("drugItemsDesc"));
												}
											}
										}

										list.add(medicalRecord);
									}
								}
							}
							Message msg = handler.obtainMessage(1);
							msg.obj = list;
							msg.sendToTarget();
							// Returning here skips the failure message at the end.
							return;
						} else if (resultJson.has("errorMsg")) {
							errorMsg = resultJson.getString("errorMsg");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or network exception falls back to the generic message.
				errorMsg = "";
			}

			if (UtilString.isBlank(errorMsg)) {
				errorMsg = "网络异常，请稍后重试。";
			}

			Message msg = handler.obtainMessage(2);
			msg.obj = errorMsg;
			msg.sendToTarget();
			super.run();
		}
	}

}
