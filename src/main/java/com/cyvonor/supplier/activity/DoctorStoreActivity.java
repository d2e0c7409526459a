/*
 * Runs a drug-store screen with two tabs: a catalog browser with paged drug search, and the
 * doctor's own list of preferred drugs. Each network call runs on its own worker thread, posts to
 * a gateway through WebRequestUtils.synPost and reports back to MyHandler by message code, so list
 * and view changes happen on the UI thread. Catalog and drug-page responses go back as raw JSON
 * and are parsed on the UI thread; preferred drugs and prescriptions are parsed on the worker.
 * Threads read shared fields such as drugName, catalogId, myPageNumber and drugId when they run,
 * so those fields must be set before the thread starts. Row images come through downloadPic, which
 * checks the memory cache, then a file on external storage, then downloads.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.model.DrugStore;
import com.cyvonor.model.Medicine;
import com.cyvonor.supplier.adapter.CatalogAdapter;
import com.cyvonor.supplier.adapter.CatalogGridAdapter;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class DoctorStoreActivity extends BaseActivity implements
		OnClickListener {

	@ViewInject(id = R.id.lv_prescription)
	private ListView preLV;
	@ViewInject(id = R.id.rl_pre_btn_parent)
	private RelativeLayout addPreParentRL;
	// Shows catalog or search results from cyDrugList. Its inner ListView has a header row, so
	// click positions are one higher than list indexes.
	@ViewInject(id = R.id.lv_cy_drug)
	private PullToRefreshListView cyDrugLV;
	// Shows comDrugList, the doctor's preferred drugs. Rows have a right-hand part that deletes
	// the drug through onRightItemClickListener.
	@ViewInject(id = R.id.lv_common_drug)
	private SwipeListView comDrugLV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.ll_add_drug)
	private LinearLayout addDrugLL;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	private TextView selectorTV;

	@ViewInject(id = R.id.gv_top2_catalog)
	private GridView top2GV;
	@ViewInject(id = R.id.lv_top1_catalogs)
	private ListView top1LV;
	@ViewInject(id = R.id.ll_catalog)
	private LinearLayout catalogsLL;
	// Top-level catalogs from the last catalog response. parseCyCatalogs replaces this reference,
	// so adapters are given top1NameList and top2List instead.
	private List<DrugCatalog> top1List;
	// Sub catalogs of the highlighted top-level catalog. subCatalogAdapter holds this same list
	// object, so it is only ever cleared and refilled, never reassigned.
	private List<DrugCatalog> top2List;
	// Names parallel to top1List, index for index. CatalogAdapter was built on this list object.
	private List<String> top1NameList;
	private CatalogGridAdapter subCatalogAdapter;

	// Backing list of cyDrugAdapter, shared by reference. A page-1 response clears it and later
	// pages append to it.
	private List<DrugStore> cyDrugList;
	// Backing list of conDrugAdapter. It is only changed on the UI thread, including the swap
	// posted by loadPopDrugsThread.
	private List<DrugStore> comDrugList;
	private List<ClassicPrescription> mClassicList;
	private CatalogAdapter catalogAdapter;
	private CommonListAdapter conDrugAdapter;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	private SharedPreferences sharedata;
	@ViewInject(click = "click", id = R.id.rl_add_doctor_pre)
	private RelativeLayout addDoctorPreRL;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(id = R.id.radio_group)
	private RadioGroup radioGroup;
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchLL;
	@ViewInject(click = "click", id = R.id.tv_drug_miss)
	private TextView drugMissTV;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(click = "click", id = R.id.tv_gotouse)
	private TextView gotoTV;
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout searchLLIVS;
	// These three lists are indexed by currentPage. changeMenu colours the entry whose index
	// equals it, so the add order in onCreate matters.
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	private List<View> radioLineList;
	@ViewInject(id = R.id.prescription_title_tv)
	private TextView titleTV;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.iv_first_icon)
	private ImageView menuIcon1;
	private Intent intent;
	private int pageSize;
	private int pageNumber;

	private String drugType;
	// 处理方式
	private int processingWay;

	private Bitmap defaultIcon;

	private Context context;

	// Login name read from the "data" preferences, or "" if absent. It is sent with every request
	// and suffixes the cached doctor keys.
	private String doctorAccountNo;
	// Current search text. The watcher stores it trimmed and upper-cased. loadCyDrugsThread
	// prefers it over catalogId when it is not blank.
	private String drugName;
	// Target of a pending add or remove of a preferred drug. The worker thread reads it when it
	// runs, and addCommonSuccess or delCommonSuccess clears it to null.
	private String drugId;

	private MyHandler handler;

	// Cached or freshly loaded doctor profile. It stays null if nothing is cached or the cached
	// JSON fails to parse.
	private Doctor doctor;

	private DrugCatalogList drugCatalogList = null;

	// Static, with only a weak reference to the activity, so queued messages do not keep a
	// finished activity alive. Each message code maps to one UI-thread callback.
	static class MyHandler extends Handler {
		WeakReference<DoctorStoreActivity> mActivity;

		MyHandler(DoctorStoreActivity activity) {
			mActivity = new WeakReference<DoctorStoreActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorStoreActivity theActivity = mActivity.get();
			// The activity has been garbage-collected; the message is dropped.
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.refreshCyDrugs();
				break;
			case 2:
				theActivity.refreshComDrugs();
				break;
			case 3:
				theActivity.refreshPres();
				break;
			case 4:
				theActivity.addCommonSuccess();
				break;
			case 5:
				theActivity.delCommonSuccess();
				break;
			case 6:
				theActivity.refreshTop1Catalogs();
				break;
			case 7:
				theActivity.refreshTop2Catalogs();
				break;
			case 8:
				theActivity.searchDrugs();
				break;
			// Codes 90 and 91 carry the raw response under "resultJsonStr" in the message bundle,
			// and the parse runs here on the UI thread.
			case 90:
				theActivity.parseCyDrugs(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 91:
				theActivity.parseCyCatalogs(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 92:
				theActivity.refreshListView();
				break;	
			// 98 rebinds rows after an image download, 99 ends the pull-to-refresh animation, 100
			// shows the load-failure toast and 101 opens the share board.
			case 98:
				theActivity.refreshListImg();
				break;
			case 99:
				theActivity.closeLoading();
				break;

			case 100:
				theActivity.loadError();
				break;
			case 101:
				theActivity.gotoShare();
				break;
			default:
				break;
			}
		};
	}

	private StoreListAdater cyDrugAdapter;

	// Only 0 and 1 have a matching entry in the menu lists, and refreshListView changes no list
	// for any other value.
	private int currentPage;// 0科室用药；1 我的推荐；2处方库
	// Page count from the last drug response, with 1 when the field is missing. The pull-up
	// handler stops requesting past it.
	private int totalPages = 0;
	private TextWatcher watcher0;

	// One-based page that loadCyDrugsThread asks for. A new catalog, a new search or a pull-down
	// sets it back to 1, and then parseCyDrugs clears the list before adding.
	private int myPageNumber = 1;
	private boolean isLoading;
	private int refreshMode = 1; // 1=downrefresh, 2 = uprefresh
	// Within tab 0, 1 shows the catalog picker and 0 shows the drug list. A blank catalogId forces
	// 1 in refreshListView.
	private int showCatalog;
	private String selectedCatalog;

	private int totalCount;
	// Chosen sub catalog. While it and the search text are both blank, loadCyDrugs refuses to load
	// drugs.
	private String catalogId;
	private String catalogName;

	// Builds the screen. It loads the cached doctor, creates the lists, adapters and listeners,
	// and then opens the catalog picker and fetches catalogs, since no catalog is chosen yet.
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_store);

		sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
		context = this;
		intent = getIntent();
		doctorAccountNo = sharedata.getString("loginname", "");
		// The cache key is "doctor" plus the account number, the same key loadDoctorThread writes.
		// A missing entry gives "" and skips parsing.
		String doctorStoreJson = sharedata.getString("doctor" + doctorAccountNo,
				"");
		if (!doctorStoreJson.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorStoreJson,
						Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

		}
		top1List = new ArrayList<DrugCatalog>();
		top2List = new ArrayList<DrugCatalog>();
		top1NameList = new ArrayList<String>();
		cyDrugList = new ArrayList<DrugStore>();
		comDrugList = new ArrayList<DrugStore>();
		mClassicList = new ArrayList<ClassicPrescription>();
		// The add order puts tab 0's views at index 0 and tab 1's at index 1, matching
		// currentPage.
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		defaultIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.drug_list_default);

		// Created before any listener or thread that sends messages is set up.
		handler = new DoctorStoreActivity.MyHandler(this);

		cyDrugAdapter = new StoreListAdater(context, cyDrugList);
		cyDrugLV.setAdapter(cyDrugAdapter);
		conDrugAdapter = new CommonListAdapter(comDrugList);
		comDrugLV.setAdapter(conDrugAdapter);
		conDrugAdapter
				.setRightItemClickListener(new onRightItemClickListener() {

					@Override
					public void onRightItemClick(View v, int position) {

						// Removes the row view and starts the server delete with drugId set first,
						// because the thread reads that field. It then drops the item from the
						// backing list; delCommonSuccess later clears the drug's mark in
						// cyDrugList.
						if (comDrugList.get(position) != null) {
							comDrugLV.deleteItem(((View) v.getParent()));
							drugId = comDrugList.get(position).getDrugId();
							new delPopDrugThread().start();
							comDrugList.remove(position);
						}
					}
				});
		comDrugLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DrugStore store = comDrugList.get(position);
				ShowInstruction(store);
			}
		});
		cyDrugLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Minus one for the list header row. For example, a tap on the first drug arrives
				// as position 1 and reads index 0.
				DrugStore store = cyDrugList.get(position - 1);
				ShowInstruction(store);
			}
		});
		// Only pulling up from the end is enabled, so this list pages forward and does not reload
		// by pulling down.
		cyDrugLV.setMode(Mode.PULL_FROM_END);
		cyDrugLV.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase refreshView) {
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				loadCyDrugs();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载", "上拉加载");
				// Asks for the next page only while it exists. For example, with totalPages 3 and
				// page 3 shown, the page becomes 4, no request is made, and the spinner is closed
				// after 1.5 s through message 99.
				myPageNumber = myPageNumber + 1;
				refreshMode = 2;
				
				if (myPageNumber <= totalPages) {
					isLoading = true;
					loadCyDrugs();
				} else {
					cyDrugLV.postDelayed(new Runnable() {
						public void run() {
							handler.sendEmptyMessage(99);
						};
					}, 1500);
				}
			}
		});
		selectIV2.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		selectorTV = (TextView) findViewById(R.id.selector_tv);
		watcher0 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each edit with non-blank text starts a page-1 search through message 8. Emptying the
			// box starts nothing; the cancel button handles that case.
			@Override
			public void afterTextChanged(Editable s) {
				// 用于搜索
				drugName = s.toString().trim().toUpperCase();
				if (!UtilString.isBlank(drugName)) {
					myPageNumber = 1;
					handler.sendEmptyMessage(8);
				}
			}
		};
		mSearchET.addTextChangedListener(watcher0);
		mSearchET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the search box leaves the catalog picker for the result list and clears
				// the hint. Losing focus puts the hint back at 14 dp, since the span's second
				// argument means density-independent units.
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					showCatalog = 0;
					catalogsLL.setVisibility(View.GONE);
					cyDrugLV.setVisibility(View.VISIBLE);
					SpannableString msp = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					msp.setSpan(ass, 0, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(msp);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString msp = new SpannableString("搜索优选");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					msp.setSpan(ass, 0, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(msp);
				}
			}
		});
		mSearchET.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {

				// The search key only closes the keyboard, because the text watcher has already
				// started the search.
				case EditorInfo.IME_ACTION_SEARCH:
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;

				default:
					break;
				}
				return false;
			}

		});
		// Must run before any catalog load, because refreshTop1Catalogs uses catalogAdapter and
		// subCatalogAdapter.
		initCatalogView();
		// catalogId is not set before this point, so the picker is shown and catalogs are fetched.
		// parseCyCatalogs may then adopt the server's default catalog and switch to the drug list.
		if (UtilString.isBlank(catalogId)) {
			showCatalog = 1;
			loadCyCatalogs();
		} else {
			showCatalog = 0;
			menuText1.setText(catalogName);
		}
		currentPage = 0;
		refreshListView();
	}

	// Copies id, name, spec, unit and price from the row into a Medicine. It opens the instruction
	// screen with the extras hideOpt "yes" and fromPage "store"; onActivityResult does nothing for
	// request code 37.
	private void ShowInstruction(DrugStore store) {
		if (store != null) {
			Intent intent = new Intent();
			intent.setClass(this, DrugInstructionActivity.class);
			intent.putExtra("drugId", store.getDrugId());
			intent.putExtra("hideOpt", "yes");
			intent.putExtra("fromPage", "store");
			Medicine med = new Medicine();
			med.setDrugId(store.getDrugId());
			med.setName(store.getName());
			med.setSpec(store.getSpec());
			med.setUnit(store.getUnit());
			med.setUnitPrice(store.getUnitPrice());
			intent.putExtra("medicine", med);
			startActivityForResult(intent, 37);
		}
	}

	// Opens the share board with the doctor profile. Both callers reach it only after a profile
	// with a store QR picture is present or has just been loaded.
	private void gotoShare() {
		Intent intent = new Intent();
		intent.setClass(this, CustomShareBoard.class);
		intent.putExtra("inviteOption", 1);
		intent.putExtra("inviteDoctor", 2);
		intent.putExtra("doctor", doctor);
		startActivity(intent);
	}

	// Handles the views bound through @ViewInject. Tapping the first menu while already on tab 0
	// toggles between picker and drug list; arriving from another tab keeps the previous
	// showCatalog. Both cases clear the search.
	public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_menu1:
			if (currentPage == 0) {
				if (showCatalog == 1) {
					showCatalog = 0;
				} else {
					showCatalog = 1;
				}
			}
			currentPage = 0;
			mSearchET.setText("");
			drugName = "";
			changeMenu();
			break;
		case R.id.rl_menu2:
			currentPage = 1;
			changeMenu();
			break;
		case R.id.rl_menu3:
			currentPage = 2;
			changeMenu();
			break;
		case R.id.toback:
			// 结束当前activity
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.tv_cancel_search:
			mSearchET.setText("");
			drugName = "";
			mSearchET.clearFocus();
			cyDrugList.clear();
			hideSoftKeyboard();
			refreshListView();
			break;
		case R.id.tv_drug_miss:
			// Without a cached profile or its store QR picture, the profile is fetched first, and
			// loadDoctorThread opens the share board through message 101.
			if (doctor == null || UtilString.isBlank(doctor.getQrcodePicFroStore())) {
				new loadDoctorThread().start();
			} else {
				gotoShare();
			}
			
			break;
		case R.id.tv_gotouse:
			Intent intent = new Intent();
			intent.setClass(context, NewPartnerDrugActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	private void hideSoftKeyboard() {

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}
	// Request 10 returns from the prescription editor and reloads the doctor's prescriptions.
	// Request 11 returns a chosen label, which is mapped to drugType and processingWay before the
	// editor opens. A label matching none of the four keeps the previous drugType.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			String result;
			switch (requestCode) {
			case 10:

				loadCommonPres();

				break;
			case 11:
				result = data.getStringExtra("content");
				if (UtilString.isBlank(result))
					return;
				if (result.equals("中药饮片")) {
					drugType = "ZY";
					processingWay = 0;
				} else if (result.equals("丸散膏丹")) {
					drugType = "ZY";
					processingWay = 3;
				} else if (result.equals("颗粒剂")) {
					drugType = "KLJ";
					processingWay = -1;
				} else if (result.equals("西药及中成药")) {
					drugType = "ZCY";
					processingWay = -1;
				}
				gotoAddCommonPrescription();
				break;

			default:
				break;
			}
		}
	}

	// Drug type "ZCY" opens PrescribeXYActivity and any other type opens
	// PrescribeAdjustZYActivity. Request code 10 brings control back to onActivityResult, which
	// reloads the prescriptions.
	private void gotoAddCommonPrescription() {
		if (TextUtils.isEmpty(drugType))
			return;
		Intent intent;
		if (drugType.equals("ZCY")) {
			intent = new Intent(this, PrescribeXYActivity.class);
		} else {
			intent = new Intent(this, PrescribeAdjustZYActivity.class);
		}
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		intent.putExtra("isCommonPrescribe", true);
		intent.putExtra("drugType", drugType);

		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", true);
		startActivityForResult(intent, 10);
	}

	private void refreshCyDrugs() {
		hideLoadingDialog();
		cyDrugAdapter.notifyDataSetChanged();
	}

	private void refreshComDrugs() {
		hideLoadingDialog();
		conDrugAdapter.notifyDataSetChanged();
	}

	private void refreshPres() {
		hideLoadingDialog();
	}

	// Parses the catalog response. getString throws when "errorCode" is missing, which lands in
	// the failure path and sends message 100.
	private void parseCyCatalogs(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			String errorCode = json.getString("errorCode");
			// When no catalog is chosen yet, the server's default is adopted, the menu is titled
			// with it and message 92 switches tab 0 to that catalog's drugs.
			if (json.has("defaultCatalogId")) {
				saveDefaultCatalog(json.getString("defaultCatalogId"),
						json.getString("defaultCatalogName"));
				if (UtilString.isBlank(catalogId)) {
					catalogId = json.getString("defaultCatalogId");
					catalogName = json.getString("defaultCatalogName");
					menuText1.setText(catalogName);
					showCatalog = 0;
					handler.sendEmptyMessage(92);
				}
			}
			// On "ACK", Gson maps the whole response into DrugCatalogList. Message 6 then rebuilds
			// the name list and the sub-catalog grid from the first top-level entry.
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				Gson gson = new Gson();
				drugCatalogList = gson.fromJson(jsonStr,
						DrugCatalogList.class);

				if (drugCatalogList != null) {
					top1List = drugCatalogList.getCatalogs();
				}
				handler.sendEmptyMessage(6);
				return;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}

	// Parses one page of drugs. A page-1 response replaces the list, while later pages append to
	// it.
	private void parseCyDrugs(String jsonStr) {
		try {
			Log.e("全科用药===", jsonStr);
			JSONObject json = new JSONObject(jsonStr);
			String errorCode = json.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				if (myPageNumber == 1) {
					cyDrugList.clear();
					handler.sendEmptyMessage(1);
				}
				JSONArray drugs = json.getJSONArray("drugs");
				if (json.has("totalPages")) {
					totalPages = json.getInt("totalPages");
				} else {
					totalPages = 1;
				}
				// Duplicates are skipped by drugId within this response only, since the map is new
				// for each page. For example, ids A, B, A add A and B.
				if (drugs != null && drugs.length() > 0) {
					Map<String, String> drugMap = new HashMap<String, String>();
					for (int i = 0; i < drugs.length(); i++) {
						DrugStore store = genDrugStore(drugs.getJSONObject(i));
						if (store != null && !drugMap.containsKey(store.getDrugId())) {
							cyDrugList.add(store);
							drugMap.put(store.getDrugId(), store.getDrugId());
						}
					}
				}

				// Message 99 stops the pull-up spinner, and the direct refresh shows the new rows
				// at once.
				handler.sendEmptyMessage(99);
				refreshCyDrugs();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(99);
		handler.sendEmptyMessage(100);

	}

	private void refreshListImg() {
		cyDrugAdapter.notifyDataSetChanged();
		conDrugAdapter.notifyDataSetChanged();
	}

	private void closeLoading() {
		cyDrugLV.onRefreshComplete();
	}

	// Skips the blank check in loadCyDrugs, because the watcher only sends message 8 for non-blank
	// text.
	private void searchDrugs() {
		new loadCyDrugsThread().start();
	}

	// Resizes the grid after the data changes, so the two-column grid shows every row at full
	// height inside the picker.
	private void refreshTop2Catalogs() {
		try {
			subCatalogAdapter.notifyDataSetChanged();
			calGridViewWidthAndHeigh(2, top2GV, subCatalogAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Rebuilds names from top1List and highlights the first entry, filling the grid with its sub
	// catalogs. With an empty or null list the names are cleared, while selectedCatalog and
	// top2List keep their previous contents.
	private void refreshTop1Catalogs() {
		top1NameList.clear();
		if (top1List != null && top1List.size() > 0) {
			for (DrugCatalog mTemp : top1List) {
				top1NameList.add(mTemp.getCatalogName());
			}
			selectedCatalog = top1NameList.get(0);
			ArrayList<DrugCatalog> subCatalogs = top1List.get(0).getSubCatalogs();
			top2List.clear();
			if (subCatalogs != null) {
				top2List.addAll(subCatalogs);
			}
			
		}
		catalogAdapter.setSelectedItem(selectedCatalog);
		catalogAdapter.notifyDataSetChanged();
		refreshTop2Catalogs();
	}

	private void loadError() {
		hideLoadingDialog();
		Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
	}

	// Runs after the server accepted an add. It marks the matching result row as added and copies
	// it into comDrugList unless that id is already there. For example, adding drug X from the
	// results sets its flag to 1, and X then appears once in the preferred list.
	private void addCommonSuccess() {
		hideLoadingDialog();
		if (Util.isEmpty(drugId)) {
			return;
		}
		DrugStore aStore0 = null;
		for (DrugStore aStore : cyDrugList) {
			if (aStore.getDrugId().equals(drugId)) {
				aStore.setInDoctorStore(1);
				aStore0 = aStore;
				break;
			}
		}
		boolean hasDrug = false;
		for (DrugStore aStore : comDrugList) {
			if (aStore.getDrugId().equals(drugId)) {
				hasDrug = true;
				break;
			}
		}
		if (!hasDrug && aStore0 != null) {
			comDrugList.add(aStore0);
		}
		drugId = null;
		cyDrugAdapter.notifyDataSetChanged();
	}

	// Runs after the server accepted a delete. It clears the mark on every result row with that
	// id, so the results offer adding it again.
	private void delCommonSuccess() {
		hideLoadingDialog();
		if (Util.isEmpty(drugId)) {
			return;
		}
		for (DrugStore aStore : cyDrugList) {
			if (aStore.getDrugId().equals(drugId)) {
				aStore.setInDoctorStore(0);
			}
		}
		drugId = null;
		conDrugAdapter.notifyDataSetChanged();
	}

	// Shows the views of the current tab and loads data only when the shown list is empty. Tab 1
	// is an exception and reloads the preferred drugs every time.
	private void refreshListView() {
		if (currentPage == 0) {
			if (showCatalog == 1) {
				menuIcon1.setImageResource(R.drawable.icon_jiantoulan3x);
			} else {
				menuIcon1.setImageResource(R.drawable.icon_jiantou_xiangxia);
			}
		} else {
			menuIcon1.setImageResource(R.drawable.icon_jiantouhui3x);
		}
		if (currentPage == 0) {
			searchLL.setVisibility(View.VISIBLE);
			addPreParentRL.setVisibility(View.GONE);
			// Removing before adding keeps exactly one registration of the watcher, however often
			// this runs.
			mSearchET.removeTextChangedListener(watcher0);
			mSearchET.addTextChangedListener(watcher0);
			comDrugLV.setVisibility(View.GONE);
			preLV.setVisibility(View.GONE);
			if (UtilString.isBlank(catalogId)) {
				showCatalog = 1;
			}
			if (showCatalog == 1) {
				catalogsLL.setVisibility(View.VISIBLE);
				cyDrugLV.setVisibility(View.GONE);
				if (top1List.size() <= 0) {
					loadCyCatalogs();
				} else {
					catalogAdapter.notifyDataSetChanged();
				}
			} else {
				catalogsLL.setVisibility(View.GONE);
				cyDrugLV.setVisibility(View.VISIBLE);
				if (cyDrugList.size() <= 0) {
					loadCyDrugs();
				} else {
					cyDrugAdapter.notifyDataSetChanged();
				}
			}
		} else if (currentPage == 1) {
			searchLL.setVisibility(View.GONE);
			addPreParentRL.setVisibility(View.GONE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugLV.setVisibility(View.GONE);
			preLV.setVisibility(View.GONE);
			comDrugLV.setVisibility(View.VISIBLE);

			loadPopDrugs();
		}
	}

	// Colours the menu text and underline whose index equals currentPage, then redraws the tab.
	private void changeMenu() {
		int color0 = getResources().getColor(R.color.green_default);
		int color1 = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView tempV = menuTextList.get(i);
			if (i == currentPage) {
				tempV.setTextColor(color0);
			} else {
				tempV.setTextColor(color1);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View tempV = radioLineList.get(i);
			if (i == currentPage) {
				tempV.setBackgroundColor(color0);
			} else {
				tempV.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			}
		}
		refreshListView();
	}

	private void loadCommonPres() {
		new GetDoctorPrescriptionThread().start();
	}

	private void loadPopDrugs() {
		new loadPopDrugsThread().start();
	}

	// Reads the raw box text, without the trimming and upper-casing the watcher applies. With
	// neither text nor catalog it shows a toast and sends no request.
	private void loadCyDrugs() {
		drugName = mSearchET.getText().toString();
		if (UtilString.isBlank(drugName) && UtilString.isBlank(catalogId)) {
			Toast.makeText(context, "请选择药品分类", Toast.LENGTH_SHORT).show();
			return;
		}
		new loadCyDrugsThread().start();
	}

	// Builds a DrugStore from one JSON drug. A missing "name" or "drugId", or any field of the
	// wrong type, throws and gives null, which callers skip.
	private DrugStore genDrugStore(JSONObject json) {
		DrugStore store;
		try {
			store = new DrugStore();

			store.setName(json.getString("name"));
			store.setDrugId(json.getString("drugId"));
			if (json.has("spec"))
				store.setSpec(json.getString("spec"));
			if (json.has("unit"))
				store.setUnit(json.getString("unit"));
			if (json.has("manufacturerName")){
				store.setSupplier(json.getString("manufacturerName"));
			}
			// Set after "manufacturerName", so "supplier" wins when both are present.
			if (json.has("supplier")) {
				store.setSupplier(json.getString("supplier"));
			}
			if (json.has("unitPrice")) {
				store.setUnitPrice(json.getDouble("unitPrice"));
			}
			if (json.has("pic")) {
				store.setPic(json.getString("pic"));
			}
			if (json.has("common")) {
				store.setCommon(json.getInt("common"));
			}
			if (json.has("par")) {
				store.setPar(json.getInt("par"));
			}
			if (json.has("commissionStar")) {
				store.setStar(json.getInt("commissionStar"));
			}
			// Missing flags get defaults: not added (0), no commission (null), an empty label, and
			// availCustomPrice 1.
			if (json.has("inDoctorStore")) {
				store.setInDoctorStore(json.getInt("inDoctorStore"));
			} else {
				store.setInDoctorStore(0);
			}
			if (json.has("commission")) {
				store.setCommission(json.getDouble("commission"));
			} else {
				store.setCommission(null);
			}
			if (json.has("commissionLab")) {
				store.setCommissionLab(json.getString("commissionLab"));
			} else {
				store.setCommissionLab("");
			}
			if (json.has("availCustomPrice")) {
				store.setAvailCustomPrice(json.getInt("availCustomPrice"));
			} else {
				store.setAvailCustomPrice(1);
			}
			if (json.has("commissionNewStar")) {
				store.setStarV2(json.getDouble("commissionNewStar"));
			}
			return store;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Adapter for catalog and search results. It looks views up on every bind, and tags each row's
	// add button and price area with the drugId so the activity's onClick knows the drug.
	private class StoreListAdater extends BaseAdapter {

		private List<DrugStore> mList;
		private LayoutInflater inflater;
		private Context context;

		StoreListAdater(Context context, List<DrugStore> mList) {
			this.inflater = LayoutInflater.from(context);
			this.mList = mList;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mList != null)
				return mList.size();
			return 0;
		}

		@Override
		public DrugStore getItem(int position) {

			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DrugStore store = mList.get(position);
			View view;
			if (convertView == null) {
				view = inflater.inflate(
						R.layout.adapter_item_doctor_store_with_add, null);
			} else {
				view = convertView;
			}

			ImageView ivIcon = (ImageView) view
					.findViewById(R.id.iv_member_icon);
			TextView tvName = (TextView) view.findViewById(R.id.tv_member_name);
			TextView tvManu = (TextView) view
					.findViewById(R.id.tv_manufacturer);
			TextView tvSpec = (TextView) view.findViewById(R.id.tv_spec);
			TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
			TextView tvCommission = (TextView) view
					.findViewById(R.id.tv_commission);
			TextView tvCommonTips = (TextView) view
					.findViewById(R.id.tv_common_tips);
			RelativeLayout tvAddCommon = (RelativeLayout) view
					.findViewById(R.id.tv_add_common);
			LinearLayout priceInfoLL = (LinearLayout) view
					.findViewById(R.id.ll_more_price);
			ImageView start1IV = (ImageView) view.findViewById(R.id.iv_star1);
			ImageView start2IV = (ImageView) view.findViewById(R.id.iv_star2);
			ImageView start3IV = (ImageView) view.findViewById(R.id.iv_star3);
			ImageView start4IV = (ImageView) view.findViewById(R.id.iv_star4);
			ImageView start5IV = (ImageView) view.findViewById(R.id.iv_star5);
			LinearLayout startsLL = (LinearLayout) view
					.findViewById(R.id.ll_stars);
			if (store != null) {

				downloadPic(ivIcon, store.getPic());
				tvAddCommon.setTag(store.getDrugId());
				tvAddCommon.setOnClickListener(DoctorStoreActivity.this);
				tvName.setText(store.getName());

				tvSpec.setText(store.getSpec()
						+ "/"
						+ (store.getUnit() != null ? store.getUnit() : ""));
				String supplier = store.getSupplier();
				tvManu.setText(supplier);
				tvPrice.setText("¥" + store.getUnitPrice());
				tvCommission.setText("");
				tvCommission.setVisibility(View.GONE);

				priceInfoLL.setTag(store.getDrugId());
				priceInfoLL.setOnClickListener(DoctorStoreActivity.this);

				Integer inCommon = store.getInDoctorStore();
				if (inCommon == null) {
					inCommon = 0;
				}
				// inDoctorStore 1 shows the add button in the added colour and label; any other
				// value or null shows it as addable.
				if (inCommon.intValue() == 1) {
					tvAddCommon.setBackgroundColor(context.getResources().getColor(
							R.color.province_line_border));
					tvCommonTips.setText("已加入优选");
				} else {
					tvAddCommon.setBackgroundColor(context.getResources().getColor(
							R.color.green_default));
					tvCommonTips.setText("加入优选");
				}

				// Clamps the rating to at most 5 and splits it into whole stars and a fraction.
				// For example, 3.5 gives stars 1 to 3 full, star 4 half and star 5 invisible. A
				// value of 4.0 hides star 5, and any rating below 1, such as 0.7, hides the whole
				// star row.
				Double star = store.getStarV2();
				if (star == null) {
					star = 0d;
				}
				if (star > 5) {
					star = 5d;
				}
				Integer starT = star.intValue();
				Double diff = star - starT * 1.0;
				if (star == null) {
					star = 0d;
				}
				// All five images are reset to full first, because a recycled row may still hold a
				// half star. Every branch below then sets the visibility of each of the five.
				if (starT > 0) {
					start5IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					start4IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					start3IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					start2IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					start1IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					startsLL.setVisibility(View.VISIBLE);
					if (starT == 5) {
						start5IV.setVisibility(View.VISIBLE);
						start4IV.setVisibility(View.VISIBLE);
						start3IV.setVisibility(View.VISIBLE);
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 4) {
						start5IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							start5IV.setVisibility(View.INVISIBLE);
						} else {
							start5IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							start5IV.setVisibility(View.VISIBLE);
						}
						start4IV.setVisibility(View.VISIBLE);
						start3IV.setVisibility(View.VISIBLE);
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 3) {
						start5IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							start4IV.setVisibility(View.INVISIBLE);
						} else {
							start4IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							start4IV.setVisibility(View.VISIBLE);
						}
						start3IV.setVisibility(View.VISIBLE);
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 2) {
						start5IV.setVisibility(View.INVISIBLE);
						start4IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							start3IV.setVisibility(View.INVISIBLE);
						} else {
							start3IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							start3IV.setVisibility(View.VISIBLE);
						}
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 1) {
						start5IV.setVisibility(View.INVISIBLE);
						start4IV.setVisibility(View.INVISIBLE);
						start3IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							start2IV.setVisibility(View.INVISIBLE);
						} else {
							start2IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							start2IV.setVisibility(View.VISIBLE);
						}
						start1IV.setVisibility(View.VISIBLE);
					}
				} else {
					startsLL.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}
	}

	// Adapter for the preferred list. It caches view lookups in a ViewHolder stored as the row
	// tag, and the right part of each row reports taps to the listener with the bound position.
	public class CommonListAdapter extends BaseAdapter {

		private List<DrugStore> mData;

		private onRightItemClickListener mListener;

		public CommonListAdapter(List<DrugStore> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public DrugStore getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			RelativeLayout item_left;
			RelativeLayout item_right;
			ImageView ivIcon;
			TextView tvName;
			TextView tvManu;
			TextView tvSpec;
			TextView tvPrice;
			TextView tvCommission;
			LinearLayout priceInfoLL;
			ImageView priceMoreIV;
			ImageView start1IV;
			ImageView start2IV;
			ImageView start3IV;
			ImageView start4IV;
			ImageView start5IV;
			LinearLayout starsLL;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(parent.getContext(),
						R.layout.adapter_item_drug_store, null);
				holder.ivIcon = (ImageView) view
						.findViewById(R.id.iv_member_icon);
				holder.tvName = (TextView) view.findViewById(R.id.tv_member_name);
				holder.tvManu = (TextView) view
						.findViewById(R.id.tv_manufacturer);
				holder.tvSpec = (TextView) view.findViewById(R.id.tv_spec);
				holder.tvPrice = (TextView) view.findViewById(R.id.tv_price);
				holder.tvCommission = (TextView) view
						.findViewById(R.id.tv_commission);
				holder.item_left = (RelativeLayout) view
						.findViewById(R.id.item_left);
				holder.item_right = (RelativeLayout) view
						.findViewById(R.id.item_right);
				holder.priceInfoLL = (LinearLayout) view
						.findViewById(R.id.ll_more_price);
				holder.start1IV = (ImageView) view.findViewById(R.id.iv_star1);
				holder.start2IV = (ImageView) view.findViewById(R.id.iv_star2);
				holder.start3IV = (ImageView) view.findViewById(R.id.iv_star3);
				holder.start4IV = (ImageView) view.findViewById(R.id.iv_star4);
				holder.start5IV = (ImageView) view.findViewById(R.id.iv_star5);
				holder.priceMoreIV = (ImageView) view
						.findViewById(R.id.iv_price_more);
				holder.starsLL = (LinearLayout) view.findViewById(R.id.ll_stars);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// The left part fills the row, and the right part gets a fixed width of 130 pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			holder.item_left.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(130,
					LinearLayout.LayoutParams.MATCH_PARENT);
			holder.item_right.setLayoutParams(params);

			DrugStore store = mData.get(position);

			// Uses the position captured at this bind. The activity's listener indexes comDrugList
			// with it.
			holder.item_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRightItemClick(v, position);
					}
				}
			});
			if (store != null) {

				downloadPic(holder.ivIcon, store.getPic());
				holder.tvName.setText(store.getName());
				holder.tvSpec.setText(store.getSpec()
						+ "/"
						+ (store.getUnit() != null ? store.getUnit() : ""));
				String manu0 = store.getSupplier();
				if (manu0 == null) {
					manu0 = "";
				}
				if (manu0.length() > 30) {
					manu0 = manu0.substring(0, 30) + "...";
				}
				holder.tvManu.setText(store.getSupplier());
				holder.tvPrice.setText("¥" + store.getUnitPrice());
				holder.tvCommission.setText("");
				holder.tvCommission.setVisibility(View.GONE);
				holder.priceMoreIV.setVisibility(View.GONE);

				holder.priceInfoLL.setTag(store.getDrugId());
				holder.priceInfoLL.setOnClickListener(DoctorStoreActivity.this);

				// Same star rules as StoreListAdater: clamp to 5, whole stars full, a fraction
				// adds one half star, and ratings below 1 hide the row.
				Double star = store.getStarV2();
				if (star == null) {
					star = 0d;
				}
				if (star > 5) {
					star = 5d;
				}
				Integer starT = star.intValue();
				Double diff = star - starT * 1.0;
				if (star == null) {
					star = 0d;
				}
				if (starT > 0) {
					holder.starsLL.setVisibility(View.VISIBLE);
					holder.start5IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					holder.start4IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					holder.start3IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					holder.start2IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					holder.start1IV.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					if (starT == 5) {
						holder.start5IV.setVisibility(View.VISIBLE);
						holder.start4IV.setVisibility(View.VISIBLE);
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 4) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							holder.start5IV.setVisibility(View.INVISIBLE);
						} else {
							holder.start5IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							holder.start5IV.setVisibility(View.VISIBLE);
						}
						holder.start4IV.setVisibility(View.VISIBLE);
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 3) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							holder.start4IV.setVisibility(View.INVISIBLE);
						} else {
							holder.start4IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							holder.start4IV.setVisibility(View.VISIBLE);
						}
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 2) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						holder.start4IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							holder.start3IV.setVisibility(View.INVISIBLE);
						} else {
							holder.start3IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							holder.start3IV.setVisibility(View.VISIBLE);
						}
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					} else if (starT == 1) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						holder.start4IV.setVisibility(View.INVISIBLE);
						holder.start3IV.setVisibility(View.INVISIBLE);
						if (diff <= 0) {
							holder.start2IV.setVisibility(View.INVISIBLE);
						} else {
							holder.start2IV.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_comment_halfstar3x));
							holder.start2IV.setVisibility(View.VISIBLE);
						}
						holder.start1IV.setVisibility(View.VISIBLE);
					}
				} else {
					holder.starsLL.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}

		public void setRightItemClickListener(onRightItemClickListener listener) {
			this.mListener = listener;
		}
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	// Sets the grid's height to the sum of its row heights plus 40 pixels. Each item is measured
	// unconstrained, and the height of the last item in each row is added, including a partial
	// last row. For example, two columns and 5 items add heights at items 2, 4 and 5, giving three
	// rows. An empty adapter gives 40.
	public static void calGridViewWidthAndHeigh(int cols, GridView gridView,
			CatalogGridAdapter listAdapter) {
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int size = listAdapter.getCount();
		for (int i = 0; i < size; i++) {
			View listItem = listAdapter.getView(i, null, gridView);
			listItem.measure(0, 0);
			// 每满一行累加一次行高，最后一行不满时再补一行
			if ((i + 1) % cols == 0) {
				totalHeight += listItem.getMeasuredHeight();
			}
			if (i + 1 == size && (i + 1) % cols != 0) {
				totalHeight += listItem.getMeasuredHeight();
			}
		}
		totalHeight += 40;

		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = totalHeight;
		gridView.setLayoutParams(params);
	}

	private void loadCyCatalogs() {
		new getCyCatalogsThread().start();
	}

	// Binds the two catalog levels. Tapping a top-level entry highlights it, refills top2List with
	// its sub catalogs, clears the sub selection and resizes the grid through message 7. Tapping a
	// sub catalog loads its drugs.
	private void initCatalogView() {
		catalogAdapter = new CatalogAdapter(DoctorStoreActivity.this, top1NameList,
				selectedCatalog, "");
		top1LV.setAdapter(catalogAdapter);
		top1LV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedCatalog = top1NameList.get(position);
				catalogAdapter.setSelectedItem(selectedCatalog);
				catalogAdapter.notifyDataSetChanged();
				DrugCatalog tempItem = top1List.get(position);
				top2List.clear();
				ArrayList<DrugCatalog> subList = tempItem.getSubCatalogs();
				if (subList != null) {
					top2List.addAll(subList);
				}
				subCatalogAdapter.setSelectedItem("");
				handler.sendEmptyMessage(7);

			}
		});
		subCatalogAdapter = new CatalogGridAdapter(DoctorStoreActivity.this, top2List, "");
		top2GV.setAdapter(subCatalogAdapter);
		top2GV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DrugCatalog catalog = top2List.get(position);
				loadDrugsByCatalog(catalog);
			}
		});
	}

	// Makes the tapped sub catalog current and switches to its drug list from page 1. Clearing
	// cyDrugList first makes refreshListView start a fresh load.
	private void loadDrugsByCatalog(DrugCatalog catalog) {
		catalogId = catalog.getCatalogId();
		catalogName = catalog.getCatalogName();
		subCatalogAdapter.setSelectedItem(catalogName);
		subCatalogAdapter.notifyDataSetChanged();
		
		// For the sub entry with this fixed label, the menu shows the name of the top-level
		// catalog that has the same id.
		if (catalogName.equals("全部")) {
			for (DrugCatalog mTemp : top1List) {
				if (mTemp.getCatalogId().equals(catalogId)) {
					catalogName = mTemp.getCatalogName();
					break;
				}
			}
		}
		cyDrugLV.getRefreshableView().setSelection(0);
		menuText1.setText(catalogName);
		showCatalog = 0;
		cyDrugList.clear();
		myPageNumber  = 1;
		refreshListView();
	}

	// Requests one page of drugs, using drugName if it is not blank and otherwise catalogId. A
	// non-empty response goes back as message 90; an empty response or an exception sends 99 and
	// 100. super.run() does nothing on a Thread built without a Runnable.
	private class loadCyDrugsThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("pageNumber", myPageNumber + "");
				map.put("filterStock", "1");
				map.put("fromDrugStore", "1");
				if (!UtilString.isBlank(drugName)) {
					map.put("drugName", drugName);
				} else if (!UtilString.isBlank(catalogId)) {
					map.put("catalogId", catalogId);
				}
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.drugstore.example/gateway/getCYDrugs.action",
						map);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Message msg = handler.obtainMessage(90);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(99);
			handler.sendEmptyMessage(100);
			super.run();
		}
	}
	// Requests the catalog tree. A non-empty response goes back as message 91, and anything else
	// sends only message 100.
	private class getCyCatalogsThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("fromDrugStore", "1");
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.drugstore.example/gateway/getCYCatalogs.action",
						map);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Message msg = handler.obtainMessage(91);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}

	// Parses the preferred drugs on the worker into a new list. The posted Runnable and message 2
	// join the same UI queue in order, so the swap into comDrugList happens before conDrugAdapter
	// is notified.
	private class loadPopDrugsThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("doctorAccountNo", doctorAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.drugstore.example/gateway/getDoctorStoreDrugsV2.action", map);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Log.e("医生用药===", resultJsonStr);
					JSONObject json = new JSONObject(resultJsonStr);
					String errorCode = json.getString("errorCode");
					if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
						JSONArray drugArray = json.getJSONArray("drugs");
						DrugStore aStore;
						final List<DrugStore> newList = new ArrayList<DrugStore>();
						if (drugArray != null && drugArray.length() > 0) {
							for (int i = 0; i < drugArray.length(); i++) {
								aStore = genDrugStore(drugArray.getJSONObject(i));
								if (aStore != null) {
									newList.add(aStore);
								}

							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								comDrugList.clear();
								comDrugList.addAll(newList);
							}
						});
						handler.sendEmptyMessage(2);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();

		}
	}

	// Adds the drug in drugId to the doctor's preferred list. "ACK" sends message 4, and anything
	// else sends 100.
	private class addPopDrugThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("drugId", drugId);
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.drugstore.example/gateway/saveDoctorStoreDrugs.action",
						map);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Log.e("医生用药===", resultJsonStr);
					JSONObject json = new JSONObject(resultJsonStr);
					String errorCode = json.getString("errorCode");
					if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
						handler.sendEmptyMessage(4);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}

	// Fetches the profile and, on "ACK", stores the raw response and today's date under keys with
	// the account suffix, which onCreate reads next time. Message 101 follows only if Gson parses
	// it; a parse failure sends nothing.
	private class loadDoctorThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.drugstore.example/gateway/getDoctorInfo.action",
						map);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					JSONObject json = new JSONObject(resultJsonStr);
					String errorCode = json.getString("errorCode");
					if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
						String updateDate = UtilDate.formateDateToString(
								new Date(), UtilDate.DATE_EN);
						sharedata
								.edit()
								.putString("doctor" + doctorAccountNo,
										resultJsonStr)
								.putString("doctorupdatedate" + doctorAccountNo,
										updateDate).commit();

						Gson gson = new Gson();
						try {
							doctor = gson.fromJson(resultJsonStr,
									Doctor.class);
							handler.sendEmptyMessage(101);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}

	// Refills mClassicList from the worker thread. A prescription missing name, prescriptionId or
	// drugType throws and sends message 100 after the items added so far.
	private class GetDoctorPrescriptionThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("drugType", drugType);
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.drugstore.example/gateway/getDoctorPrescriptions.action",
						map);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Log.e("获取常用处方" + drugType + "返回值", resultJsonStr);
					JSONObject json = new JSONObject(resultJsonStr);
					String errorCode = json.getString("errorCode");
					if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
						mClassicList.clear();
						JSONArray prescjArray = json
								.getJSONArray("prescriptions");
						if (prescjArray != null && prescjArray.length() > 0) {
							JSONObject aJson;
							ClassicPrescription aPre;
							for (int i = 0; i < prescjArray.length(); i++) {
								aJson = prescjArray.getJSONObject(i);
								aPre = new ClassicPrescription();
								aPre.setName(aJson.getString("name"));
								aPre.setPrescriptionId(aJson.getString("prescriptionId"));
								aPre.setDrugType(aJson.getString("drugType"));
								mClassicList.add(aPre);
							}

						}
						handler.sendEmptyMessage(3);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();

		}
	}

	// Downloads one image and caches it in memory under cacheKey. Message 98 makes the lists
	// rebind and pick it up. The thread then lowers its priority and writes the bitmap to filePath
	// as PNG.
	private class DownloadPicThread extends Thread {

		private String url;
		private String cacheKey;
		private String filePath;

		public DownloadPicThread(String cacheKey, String url, String filePath) {
			this.cacheKey = cacheKey;
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			InputStream inputStream = null;
			Bitmap bitmap = null;
			try {
				inputStream = new URL(url).openStream();
				// decodeStream returns null for data it cannot decode. The size check then throws,
				// and the catch records the URL as failed.
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				// 超过250像素的图片缩放为144x144
				if (!(bitmap.getWidth() > 250 || bitmap.getHeight() > 250)

				) {
					
				} else {
					// Images wider or taller than 250 pixels are scaled to 144 by 144, without
					// keeping the aspect ratio. For example, 300x200 becomes 144x144, while
					// 200x200 is kept as is.
					Bitmap bitmap0 = Bitmap.createScaledBitmap(bitmap, 144, 144,
							true);
					bitmap.recycle();
					bitmap = bitmap0;
				}
				ImageCache.getInstance().save(cacheKey, bitmap);

			} catch (Exception e) {
				ImageCache.getInstance().recordDownloadFailure(url);
				e.printStackTrace();
			}

			if (bitmap != null) {
				handler.sendEmptyMessage(98);
			}
			this.setPriority(MIN_PRIORITY);
			yield();
			File file;
			if (bitmap != null) {
				file = new File(filePath);
				try {
					file.createNewFile();
					FileOutputStream output = new FileOutputStream(file);
					bitmap.compress(CompressFormat.PNG, 100, output);
					output.flush();
					output.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}

	}

	// Fills an image view from the memory cache first, then from the file in the external storage
	// folder, and otherwise starts a download. The image view is left as it is until message 98
	// rebinds the rows. With an empty picId it shows the default icon.
	private void downloadPic(final ImageView iv, final String picId) {
		if (Util.isEmpty(picId)) {
			iv.setImageBitmap(defaultIcon);
			return;
		}
		File dirFile = null;
		String dirPath = Environment.getExternalStorageDirectory()
				+ "/.anansupplier/drug/";
		dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		// The file name is the part of picId from its last "/" onward. The full path is also the
		// memory-cache key, so the disk and memory lookups agree.
		String filePath = dirPath
				+ picId.substring(picId.lastIndexOf("/"));
		String url = "http://image.drugstore.example" + picId;
		File file = new File(filePath);
		if (ImageCache.getInstance().getBitmap(filePath) != null) {
			iv.setImageBitmap(ImageCache.getInstance().getBitmap(filePath));
		} else {
			if (file.exists()) {
				ImageCache.getInstance().save(filePath, BitmapUtil.getBitmap(filePath));
				iv.setImageBitmap(ImageCache.getInstance().getBitmap(filePath));
			} else {
				// Starts at most one download per URL while ImageCache reports it as in progress.
				if (!ImageCache.getInstance().isDownloading(url)) {
					ImageCache.getInstance().addDownloadingUrl(url);
					new DownloadPicThread(filePath, url, filePath).start();
				}
			}
		}
	}

	// Handles the row buttons tagged with a drugId. The add button shows the loading dialog and
	// starts the server add, and the price area toggles hideCommission on the matching drug in the
	// current tab's list. On tab 0 the toggle only applies while the drug list is shown.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add_common:
			drugId = (String) v.getTag();

			if (!Util.isEmpty(drugId)) {
				showLoadingDialog();
				new addPopDrugThread().start();
			}
			break;
		case R.id.ll_more_price:
			drugId = (String) v.getTag();
			if (Util.isEmpty(drugId)) {
				return;
			}
			if (currentPage != 0) {
				for (DrugStore store : comDrugList) {
					if (store.getDrugId().equals(drugId)) {
						if (store.getHideCommission() == null) {
							store.setHideCommission(1);
						} else {
							store.setHideCommission(null);
						}
						break;
					}
				}
				conDrugAdapter.notifyDataSetChanged();
			} else {
				if (showCatalog == 0) {
					for (DrugStore store : cyDrugList) {
						if (store.getDrugId().equals(drugId)) {
							if (store.getHideCommission() == null) {
								store.setHideCommission(1);
							} else {
								store.setHideCommission(null);
							}
							break;
						}
					}
					cyDrugAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}

	// Deletes the drug in drugId from the doctor's preferred list. "ACK" sends message 5 and
	// anything else sends 100.
	private class delPopDrugThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("drugId", drugId);
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.drugstore.example/gateway/delDoctorStoreDrugs.action",
						map);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Log.e("医生用药===", resultJsonStr);
					JSONObject json = new JSONObject(resultJsonStr);
					String errorCode = json.getString("errorCode");
					if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
						handler.sendEmptyMessage(5);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}
	
	private void saveDefaultCatalog(String catalogId, String catalogName) {
		
	}
}
