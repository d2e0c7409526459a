/*
 * Runs a drug screen with three tabs: a paged catalog list that can be filtered by catalog or
 * searched by name, the doctor's common-drug list, and the doctor-store list, plus a two-level
 * catalog picker shown over the first tab. Each network call runs on a short-lived worker thread
 * and reports back through MyHandler messages, so list changes, adapter refreshes and toasts run
 * on the main thread. Shared fields carry one operation's input from a UI callback to its thread
 * and on to its success handler: drugId, drugName, catalogId and myPageNumber. currentPage and
 * showCatalog decide which views refreshListView shows and which load it starts. The default
 * catalog comes from SharedPreferences under keys suffixed with the login name.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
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
import android.widget.Toast;

import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.model.DrugStore;
import com.cyvonor.model.Medicine;
import com.cyvonor.supplier.adapter.CatalogAdapter;
import com.cyvonor.supplier.adapter.CatalogGridAdapter;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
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
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Implements OnClickListener so that the row buttons bound by the adapters below go to onClick,
 * which reads the drug id each button carries as its view tag.
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
public class DrugStoreActivity extends BaseActivity implements OnClickListener {
	@ViewInject(id=R.id.radio_group)
	private RadioGroup radioGroup;
	@ViewInject(id=R.id.rl_menu1,click = "click")
	private RelativeLayout radio1;
	@ViewInject(id=R.id.rl_menu2,click = "click")
	private RelativeLayout radio2;
	@ViewInject(id=R.id.rl_menu3,click = "click")
	private RelativeLayout radio3;
	// Holds the three tab layouts in order, so index 0..2 matches the values of currentPage.
	private List<RelativeLayout> radioList;
	// Underline views, one per tab; changeMenu colors the one whose index equals currentPage and
	// clears the rest.
	private List<View> radioLineList;
	@ViewInject(id=R.id.iv_first_icon)
	private ImageView menuIcon1;
	@ViewInject(id=R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id=R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id=R.id.tv_menu_text3)
	private TextView menuText3;
	private TextView selectorTV ;
	// Tab labels in the same order as radioList; changeMenu tints the label at index currentPage.
	private List<TextView> menuTextList;
	@ViewInject(id=R.id.lv_cy_drug)
	private PullToRefreshListView cyDrugLV;
	@ViewInject(id=R.id.lv_common_drug)
	private SwipeListView comDrugLV;
	@ViewInject(id=R.id.lv_doctor_store_drug)
	private SwipeListView doctorStoreLV;
	@ViewInject(id=R.id.rl_more,click = "click")
	private RelativeLayout moreRL;
	@ViewInject(id=R.id.rl_doctor_store_drug)
	private RelativeLayout doctorStoreRL;
	@ViewInject(id=R.id.search_ll)
	private RelativeLayout searchLL;
	@ViewInject(id=R.id.ll_select_ivs)
	private LinearLayout searchLLIVS;
	@ViewInject(id=R.id.ll_add_drug)
	private LinearLayout addDrugLL;
	@ViewInject(id=R.id.ll_catalog)
	private LinearLayout catalogsLL;
	@ViewInject(id=R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id=R.id.tv_cancel_search,click = "click")
	private TextView cancelSearchTV;
	@ViewInject(id=R.id.tv_drug_miss,click = "click")
	private TextView drugMissTV;
	@ViewInject(id=R.id.toback,click = "click")
	private ImageView goBackIv;
	@ViewInject(id=R.id.tv_gotouse,click = "click")
	private TextView gotoTV;
	@ViewInject(id=R.id.tv_startchat,click = "click")
	private TextView toStoreQrcodeTV;
	private TopRightMenu mTopRightMenu;
	// Also indexes menuTextList and radioLineList, so it must stay in 0..2.
	private int currentPage;//0-全科药品，1-常用药，2-医生自备药
	private Intent intent;

	// Read from the "loginname" preference; sent with every request and appended to the
	// default-catalog preference keys.
	private String doctorAccountNo;
	// Created on the main thread in onCreate, so every message and posted Runnable runs on the
	// main looper.
	private DrugStoreActivity.MyHandler handler;
	private SharedPreferences sharedata;
	private Context context ;
	private List<DrugStore> cyDrugList ;
	private List<DrugStore> comDrugList;
	private List<DrugStore> doctorStoresDrugList ;
	private StoreListAdater cyDrugAdapter;
	private DoctorStoreListAdapter doctorStoreAdapter ;
	private CommonListAdapter conDrugAdapter ;
	// A click sets it before starting a worker thread, the thread sends it, and the matching
	// success handler reads it and then sets it to null; a later click overwrites it, so one add
	// or delete runs at a time.
	private String drugId;  //操作药品标识
	// Search text: the watcher stores it trimmed and upper-cased, while loadCyDrugs re-reads the
	// raw field text; when it is not blank the catalog request sends it instead of catalogId.
	private String drugName;
	private String drugType;
	// Shown by downloadPic when a drug has no picture path or its path resolves outside the
	// picture folder.
	private Bitmap defaultIcon;
	private int processingWay;
	private int pageNumber,pageSize,totalCount;
	private boolean isLoading;
	// Kept in a field so refreshListView can remove it and add it again, which leaves exactly one
	// registration.
	private TextWatcher watcher0;

	//分类
	private String selectedCatalog,catalogName,catalogId;
	// Names of top1List in the same order; CatalogAdapter shows this list, so a click position
	// indexes both lists.
	private List<String> top1NameList;
	// top1List holds the top-level catalogs from the server; top2List holds the subcatalogs of the
	// selected one and backs the grid adapter.
	private List<DrugCatalog> top1List, top2List;
	@ViewInject(id=R.id.lv_top1_catalogs)
	private ListView top1LV;
	@ViewInject(id=R.id.gv_top2_catalog)
	private GridView top2GV;
	
	// Whole Gson-parsed catalog response; only its catalog list is used, as top1List.
	private DrugCatalogList drugCatalogList= null;
	private CatalogAdapter catalogAdapter;
	private CatalogGridAdapter subCatalogAdapter;
	@ViewInject(id=R.id.prescription_title_tv)
	private TextView titleTV ;
	
	// Also switched by tapping the first tab while it is open; refreshListView forces 1 while
	// catalogId is blank.
	private int showCatalog; //0:显示列表，1显示分类

	// Set from each catalog response, and 1 when the response has no totalPages; onPullUpToRefresh
	// compares the next page with it.
	private int totalPages = 0;  //总页数

	// Reset to 1 for each new search or catalog; at 1, parseCyDrugs clears the old list before
	// adding results.
	private int myPageNumber = 1;  //页码

	private int refreshMode = 1;

	// Sets up lists, adapters and listeners, then decides between the catalog picker and the drug
	// list from the saved default catalog. refreshListView runs last, after every adapter exists.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_drug_store);

		// Preferences file "data" supplies the login name here and the saved default catalog
		// further down.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		context = this ;
		intent = getIntent();

		doctorAccountNo = sharedata.getString("loginname",  "");

		top1List = new ArrayList<DrugCatalog>() ;
		top2List = new ArrayList<DrugCatalog>() ;
		top1NameList = new ArrayList<String>() ;
		cyDrugList = new ArrayList<>() ;
		comDrugList = new ArrayList<>();
		doctorStoresDrugList = new ArrayList<>();

		// Filled in tab order so each index lines up with currentPage.
		radioList = new ArrayList();
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);
		
		menuTextList  = new ArrayList();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		menuTextList.add(menuText3);

		radioLineList = new ArrayList();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		radioLineList.add(selectIV3);


		defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);

		// The handler must exist before any thread starts, because every thread and the pull
		// listener send their results through it.
		handler = new DrugStoreActivity.MyHandler(this);
		cyDrugAdapter = new StoreListAdater(context,cyDrugList);
		cyDrugLV.setAdapter(cyDrugAdapter);

		cyDrugLV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list reports positions counting its header row, so the first
				// drug arrives as position 1 and is read from index 0.
				DrugStore drug = cyDrugList.get(position-1) ;
				ShowInstruction(drug, "");
			}
		});
		// Only pulling up from the bottom is enabled, so paging goes through onPullUpToRefresh.
		cyDrugLV.setMode(Mode.PULL_FROM_END);
		cyDrugLV.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				loadCyDrugs();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载","上拉加载");
				// Moves to the next page before checking: with totalPages 3 and myPageNumber 3,
				// the page becomes 4, no request is sent, and after 1.5 seconds
				// CYDRUGS_LOAD_COMPLETE closes the footer spinner.
				myPageNumber++;
				refreshMode = 2;
				if (myPageNumber <= totalPages) {
					isLoading = true;
					loadCyDrugs();
				}else {
					cyDrugLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(CYDRUGS_LOAD_COMPLETE);
						}
					}, 1500);
				}
			}
		});
	
		conDrugAdapter = new CommonListAdapter(comDrugList);
		comDrugLV.setAdapter(conDrugAdapter);
		// A swipe delete removes the row view and the list entry at once, then asks the server; on
		// success delCommonSuccess clears the common flag on the matching catalog drug, and on
		// failure only the error toast shows.
		conDrugAdapter.setRightItemClickListener(new onRightItemClickListener() {
			@Override
			public void onRightItemClick(View v, int position) {
				if(comDrugList.get(position)!=null){
					comDrugLV.deleteItem((View)v.getParent());
					drugId = comDrugList.get(position).getDrugId();
					comDrugList.remove(position);
					new delPopDrugThread().start();
				}
			}
		});
		// Common-drug rows have no header, so the position indexes comDrugList directly.
		comDrugLV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DrugStore drug = comDrugList.get(position) ;
				ShowInstruction(drug, "");
			}
		});

		doctorStoreAdapter = new DoctorStoreListAdapter(doctorStoresDrugList);
		doctorStoreLV.setAdapter(doctorStoreAdapter);
		doctorStoreAdapter.setRightItemClickListener(new onRightItemClickListener() {
			@Override
			public void onRightItemClick(View v, int position) {
				// Same order as the common list: the row goes first, then drugId is recorded for
				// delDoctorStoreDrugThread to send.
				if(doctorStoresDrugList.get(position)!=null){
					doctorStoreLV.deleteItem((View) v.getParent());
					drugId = doctorStoresDrugList.get(position).getDrugId();
					doctorStoresDrugList.remove(position);
					new delDoctorStoreDrugThread().start();
				}
			}
		});
		doctorStoreLV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DrugStore drug = doctorStoresDrugList.get(position) ;
				// Passes "store" so the instruction screen knows it was opened from the
				// doctor-store tab.
				ShowInstruction(drug, "store");
			}
		});

		// Only the first tab's underline keeps its layout color at start, matching currentPage 0.
		selectIV2.setBackgroundColor(Color.TRANSPARENT);
		selectIV3.setBackgroundColor(Color.TRANSPARENT);

		selectorTV= (TextView) findViewById(R.id.selector_tv);

		watcher0 = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each change that leaves non-blank text resets to page 1 and posts
			// HANDLER_SEARCH_DRUGS, so every keystroke starts a request. Blank text, such as after
			// setText(""), starts nothing.
			@Override
			public void afterTextChanged(Editable drugKeys) {
				drugName = drugKeys.toString().trim().toUpperCase();
				if (!UtilString.isBlank(drugName)) {
					myPageNumber = 1;
					handler.sendEmptyMessage(HANDLER_SEARCH_DRUGS);
				}
			}
		};
		mSearchET.addTextChangedListener(watcher0);
		mSearchET.setOnFocusChangeListener(new OnFocusChangeListener() {
			// Focus switches the first tab to list mode so results can show, and clears the hint;
			// losing focus hides the cancel button and restores the 14sp hint.
			@Override
			public void onFocusChange(View view ,boolean hasFocus) {
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					showCatalog = 0;
					catalogsLL.setVisibility(View.GONE);
					cyDrugLV.setVisibility(View.VISIBLE);
					SpannableString ss = new SpannableString("");//定义hint的值
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true); //设置字体大小 true表示单位是sp
					ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索药名");//定义hint的值
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true); //设置字体大小 true表示单位是sp
					ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
			}
		});
		// The search action only hides the keyboard, because the watcher has already sent the
		// request for the typed text.
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});

		// Must run before any catalog load, because refreshTop1Catalogs and refreshListView use
		// the adapters created here.
		initCatalogView();

		// With no saved default catalog for this account, the picker is shown and catalogs are
		// fetched; parseCyCatalogs may then adopt the server's default. Otherwise the saved name
		// labels the first tab and the drug list loads.
		catalogId = sharedata.getString("defaultCatalogId_"+doctorAccountNo, "");
		catalogName = sharedata.getString("defaultCatalogName_"+doctorAccountNo, "");
		if (UtilString.isBlank(catalogId)) {
			showCatalog = 1;
			loadCyCatalogs();
		}else {
			showCatalog = 0;
			menuText1.setText(catalogName);
		}
		currentPage = 0;
		refreshListView();
	}

	// Opens the instruction screen for one drug, passing its id and a Medicine built from the
	// drug's fields. A null drug does nothing. Request code 37 gets no handling in
	// onActivityResult, which acts only on code 1.
	private void ShowInstruction(DrugStore drug, String fromPage) {
		if(drug != null){
			Intent intent = new Intent();
			intent.setClass(this, DrugInstructionActivity.class);
			intent.putExtra("drugId", drug.getDrugId());
			intent.putExtra("hideOpt", "yes");
			if (!UtilString.isBlank(fromPage)) {
				intent.putExtra("fromPage", fromPage);
			}
			Medicine m = new Medicine();
			m.setDrugId(drug.getDrugId());
			m.setName(drug.getName());
			m.setSpec(drug.getSpec());
			m.setUnit(drug.getUnit());
			m.setUnitPrice(drug.getUnitPrice());
			intent.putExtra("medicine", m);
			startActivityForResult(intent,37);
		}
	}

	// Builds a two-item drop-down anchored under the more button, sized by screen width: 1080 to
	// 1439 px wide gives 320 by 325, 1440 or more gives 390 by 385, and anything narrower gives
	// 170 by 220 with a smaller left offset, -75 instead of -100.
	private void showMoreMenu() {

		mTopRightMenu = new TopRightMenu(this);
		// menuItems is a field shared by every call, so it is cleared first to avoid repeating
		// entries.
		menuItems.clear();
		menuItems.add(new MenuItem("常用处方"));
		menuItems.add(new MenuItem("缺药登记"));
		int mScreenWidth = 0;
		int mScreenHieght = 0;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		mScreenHieght = displayMetrics.heightPixels;
		mScreenWidth = displayMetrics.widthPixels;
		int align_right = -100;
		int menuHeight,menuWidth;
		if (mScreenWidth>=1080 && mScreenWidth<1440) {
			menuHeight = 325 ;
			menuWidth = 320 ;
		}else if (mScreenWidth>=1440) {
			menuHeight = 385 ;
			menuWidth = 390;
		}else {
			menuHeight = 220 ;
			menuWidth = 170 ;
			align_right = -75 ;
		}

		mTopRightMenu.setHeight(menuHeight)
		.setWidth(menuWidth)
		.showIcon(false)
		.dimBackground(true)
		.needAnimationStyle(true)
		.setAnimationStyle(R.style.TRM_ANIM_STYLE)
		.addMenuList(menuItems)
		.setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position) {
				// Positions follow the order the items were added: 0 opens the common
				// prescriptions list, 1 opens the missing-drug register list.
				if (position==0) {
					Intent intent = new Intent();
					intent.setClass(context, CommonPrescriptionListActivity.class);
					startActivity(intent);
				}else if (position==1) {
					Intent intent = new Intent();
					intent.setClass(context, PartnerDrugListActivity.class);
					startActivity(intent);
				}
			}
		})
		.showAsDropDown(moreRL, align_right, 0);
	}

	// Handles the clicks injected through the "click" attribute. Tapping the first tab while it is
	// open toggles between the picker and the list, while coming from another tab keeps the
	// current mode. Clearing the search text fires the watcher, but blank text starts no search.
	public void click(View v) {
		switch (v.getId()) {
			case R.id.rl_menu1:
				if (currentPage==0) {
					if (showCatalog==1) {
						showCatalog=0;
					}else {
						showCatalog=1;
					}
				}
				currentPage = 0;
				mSearchET.setText("");
				drugName = "";
				addDrugLL.setVisibility(View.GONE);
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
			case R.id.rl_more:
				showMoreMenu();
				break;
			case R.id.toback:
				finish();
				break;
			// Cancelling a search empties the list, so refreshListView reloads it by catalog, or
			// shows the picker when no catalog is chosen.
			case R.id.tv_cancel_search:
				mSearchET.setText("");
				drugName = "";
				mSearchET.clearFocus();
				cyDrugList.clear();
				hideSoftKeyboard();
				refreshListView();
				break;
			case R.id.tv_gotouse:
				Intent intent = new Intent();
				intent.setClass(context, NewPartnerDrugActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_startchat:
				Intent intent1 = new Intent();
				intent1.setClass(context, DoctorStoreQrcodeActivity.class);
				startActivity(intent1);
				break;
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	// Request code 1 comes from the custom price screen opened in gotoDocotrDrugPriceView; on
	// success the common tab is selected and reloaded.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode==1) {
				currentPage = 1;
				changeMenu();
			}
		}
	}



	// Runs on the main thread from a handler message or from parseCyDrugs, after cyDrugList has
	// been changed.
	private void refreshCyDrugs() {
		hideLoadingDialog();
		cyDrugAdapter.notifyDataSetChanged();
	}

	private void refreshComDrugs() {
		hideLoadingDialog();
		conDrugAdapter.notifyDataSetChanged();
	}

	private void refreshDoctorStoreDrugs() {
		hideLoadingDialog();
		doctorStoreAdapter.notifyDataSetChanged();
	}

	// Clears the doctor-store flag on the matching catalog drugs, then reloads the doctor-store
	// list from the server. Returns early when drugId is empty, leaving only the dialog closed.
	private void delDoctorStoreSuccess() {
		hideLoadingDialog();

		if (Util.isEmpty(drugId)) {
			return ;
		}

		for (DrugStore exists: cyDrugList) {
			if (exists.getDrugId().equals(drugId)) {
				exists.setInDoctorStore(0);
			}
		}
		drugId = null;

		doctorStoreAdapter.notifyDataSetChanged();
		loadDoctorStopreDrugs();
	}

	// Marks the first catalog drug with drugId as in the doctor store and adds that same object to
	// doctorStoresDrugList unless an entry with that id is already there. It then redraws the
	// catalog list and starts loadPopDrugs.
	private void addDoctorStoreSuccess() {
		hideLoadingDialog();

		if (Util.isEmpty(drugId)) {
			return ;
		}

		DrugStore drug = null;
		for (DrugStore exists: cyDrugList) {
			if (exists.getDrugId().equals(drugId)) {
				drug = exists;
				exists.setInDoctorStore(1);
				break;
			}
		}

		boolean isCommonExists = false;
		for (DrugStore exists: doctorStoresDrugList) {
			if (exists.getDrugId().equals(drugId)) {
				isCommonExists = true;
			}
		}
		if (isCommonExists == false) {
			if (drug != null) {
				doctorStoresDrugList.add(drug);
			}
		}
		drugId = null;

		cyDrugAdapter.notifyDataSetChanged();
		loadPopDrugs();
	}

	// Parses the catalog response on the main thread. A defaultCatalogId in the reply is always
	// saved, but it is only adopted as the current catalog when none is chosen yet; in that case
	// the view switches to list mode and HANDLER_REFRASH_DEFAULT_CATALOG loads its drugs. A
	// missing errorCode throws and ends in the error toast, as does any code other than "ACK".
	private void parseCyCatalogs(String resultStr) {
		try {
			JSONObject jsStatusObj = new JSONObject(resultStr);
			String errorCode = jsStatusObj.getString("errorCode");

			if (jsStatusObj.has("defaultCatalogId")) {
				String defaultCatalogId = jsStatusObj.getString("defaultCatalogId");
				String defaultCatalogName = jsStatusObj.getString("defaultCatalogName");
				saveDefaultCatalog(defaultCatalogId,defaultCatalogName);
				if (UtilString.isBlank(catalogId)) {
					catalogId = jsStatusObj.getString("defaultCatalogId");
					catalogName = jsStatusObj.getString("defaultCatalogName");
					menuText1.setText(catalogName);
					showCatalog = 0;
					handler.sendEmptyMessage(HANDLER_REFRASH_DEFAULT_CATALOG);
				}
			}

			if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
				Gson gson = new Gson() ;
				// Gson reads the same reply again into DrugCatalogList; only its top-level
				// catalogs are kept, replacing top1List.
				drugCatalogList = gson.fromJson(resultStr, DrugCatalogList.class);
				if (drugCatalogList!=null) {
					top1List = drugCatalogList.getCatalogs();
				}
				handler.sendEmptyMessage(HANDLER_REFRASH_TOP1);
				return ;
			}
		}catch (JsonSyntaxException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
	}

	// Parses one page of catalog drugs on the main thread. Page 1 replaces the list and later
	// pages append to it. Duplicate drugIds are skipped only within this reply, because the map is
	// new on each call. Any reply whose drug array is empty shows the add-drug layout. Both the
	// success and failure paths send CYDRUGS_LOAD_COMPLETE so the pull footer closes.
	private void parseCyDrugs(String resultStr) {
		try {
			Log.e("全科用药===", resultStr);
			JSONObject jsStatusObj = new JSONObject(resultStr);
			String errorCode = jsStatusObj.getString("errorCode");

			if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){

				if (myPageNumber == 1) {
					cyDrugList.clear();
					handler.sendEmptyMessage(HANDLER_REFRASH_LIST);
				}

				JSONArray array = jsStatusObj.getJSONArray("drugs");
				if (jsStatusObj.has("totalPages")) {
					totalPages = jsStatusObj.getInt("totalPages");
				}else
					totalPages = 1;

				if(array!=null && array.length()>0){
					Map<String, String> exists = new HashMap<String,String>();
					for (int i = 0; i < array.length(); i++) {
						// genDrugStore returns null for entries missing name or drugId or holding
						// unparsable numbers; such entries are skipped.
						DrugStore drug=  genDrugStore(array.getJSONObject(i));
						if(drug!=null){
							if (!exists.containsKey(drug.getDrugId())) {
								cyDrugList.add(drug);
								exists.put(drug.getDrugId(), drug.getDrugId());
							}
						}
					}
					addDrugLL.setVisibility(View.GONE);
				}else {
					addDrugLL.setVisibility(View.VISIBLE);
				}
				handler.sendEmptyMessage(CYDRUGS_LOAD_COMPLETE);
				refreshCyDrugs();
				return ;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(CYDRUGS_LOAD_COMPLETE);
		
		handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
	}

	// Sent after a picture download; redrawing lets downloadPic find the new bitmap in ImageCache.
	private void refreshListImg() {
		cyDrugAdapter.notifyDataSetChanged();
		conDrugAdapter.notifyDataSetChanged();
	}

	private void closeLoading(){
		cyDrugLV.onRefreshComplete();
	}

	// Starts the request directly, skipping loadCyDrugs, so drugName keeps the trimmed,
	// upper-cased text from the watcher.
	private void searchDrugs(){
		new loadCyDrugsThread().start();
	}

	// Redraws the subcatalog grid, then sets its height to fit every row of the two-column layout;
	// any exception is printed and ignored.
	private void refreshTop2Catalogs() {
		try {
			subCatalogAdapter.notifyDataSetChanged();
			calGridViewWidthAndHeigh(2,top2GV,subCatalogAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Rebuilds the name list and selects the first top-level catalog, filling top2List with its
	// subcatalogs. When top1List is null or empty, the names are cleared but selectedCatalog and
	// top2List keep their old values.
	private void refreshTop1Catalogs() {
		top1NameList.clear();
		if (top1List!=null && top1List.size()>0) {
			for (DrugCatalog mc : top1List) {
				top1NameList.add(mc.getCatalogName());
			}
			selectedCatalog = top1NameList.get(0);
			List<DrugCatalog> subcatalogs = top1List.get(0).getSubCatalogs();
			top2List.clear();
			if (subcatalogs!=null) {
				top2List.addAll(subcatalogs);
			}
		}
		catalogAdapter.setSelectedItem(selectedCatalog);
		catalogAdapter.notifyDataSetChanged();
		refreshTop2Catalogs();
	}


	private void loadError(){
		hideLoadingDialog();
		Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
	}

	// Sets the common flag on the first catalog drug whose id matches and adds that object to
	// comDrugList unless an entry with that id is already there. No request is made, so the common
	// tab shows it without reloading.
	private void addCommonSuccess() {
		hideLoadingDialog();

		if (Util.isEmpty(drugId)) {
			return ;
		}

		DrugStore drug = null;
		for (DrugStore exists: cyDrugList) {
			if (exists.getDrugId().equals(drugId)) {
				drug = exists;
				exists.setCommon(1);
				break;
			}
		}

		boolean isCommonExists = false;
		for (DrugStore exists: comDrugList) {
			if (exists.getDrugId().equals(drugId)) {
				isCommonExists = true;
			}
		}
		if (isCommonExists == false) {
			if (drug != null) {
				comDrugList.add(drug);
			}
		}
		drugId = null;

		cyDrugAdapter.notifyDataSetChanged();
	}

	// Clears the common flag on the matching catalog drugs; the entry was already removed from
	// comDrugList by the swipe handler.
	private void delCommonSuccess() {
		hideLoadingDialog();

		if (Util.isEmpty(drugId)) {
			return;
		}

		for (DrugStore exists: cyDrugList) {
			if (exists.getDrugId().equals(drugId)) {
				exists.setCommon(0);
			}
		}
		drugId = null;
		
		conDrugAdapter.notifyDataSetChanged();
	}

	// Sets the first tab's arrow icon from currentPage and showCatalog, then shows the views of
	// the current tab. The first tab loads catalogs or drugs only when its list is empty; the
	// other two tabs always reload from the server.
	private void refreshListView() {

		if (currentPage==0) {
			if (showCatalog==1) {
				menuIcon1.setImageResource(R.drawable.icon_jiantoulan3x);
			}else {
				menuIcon1.setImageResource(R.drawable.icon_jiantou_xiangxia);
			}
		}else {
			menuIcon1.setImageResource(R.drawable.icon_jiantouhui3x);
		}

		if (currentPage==0) {
			searchLL.setVisibility(View.VISIBLE);
			mSearchET.removeTextChangedListener(watcher0);
			mSearchET.addTextChangedListener(watcher0);
			comDrugLV.setVisibility(View.GONE);
			doctorStoreRL.setVisibility(View.GONE);
			// With no catalog chosen, the drug list has nothing to query, so the picker is forced.
			if (UtilString.isBlank(catalogId)) {
				showCatalog = 1;
			}
			if (showCatalog==1) {
				catalogsLL.setVisibility(View.VISIBLE);
				cyDrugLV.setVisibility(View.GONE);
				if (top1List.size()<=0) {
					loadCyCatalogs();
				}else {
					catalogAdapter.notifyDataSetChanged();
				}
			}else {
				catalogsLL.setVisibility(View.GONE);
				cyDrugLV.setVisibility(View.VISIBLE);
				if (cyDrugList.size()<=0) {
					loadCyDrugs();
				}else {
					cyDrugAdapter.notifyDataSetChanged();
				}
			}
		}else if (currentPage == 1) {
			searchLL.setVisibility(View.GONE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugLV.setVisibility(View.GONE);
			comDrugLV.setVisibility(View.VISIBLE);
			doctorStoreRL.setVisibility(View.GONE);
			loadPopDrugs();
		}else if (currentPage==2) {
			searchLL.setVisibility(View.GONE);
			doctorStoreRL.setVisibility(View.VISIBLE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugLV.setVisibility(View.GONE);
			comDrugLV.setVisibility(View.GONE);
			loadDoctorStopreDrugs();
		}
	}


	private void loadDoctorStopreDrugs() {
		new loadDoctorStopreDrugsThread().start();
	}

	// Recolors labels and underlines so the one at index currentPage stands out, then refreshes
	// the visible list.
	private void changeMenu() {
		int selectColor = getResources().getColor(R.color.green_default);
		int textColor = getResources().getColor(R.color.news_title_color);

		for (int i = 0; i < menuTextList.size(); i++) {
			TextView textView = menuTextList.get(i);
			if (i==currentPage) {
				textView.setTextColor(selectColor);
			}else {
				textView.setTextColor(textColor);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View selectIv = radioLineList.get(i);
			if (i == currentPage) {
				selectIv.setBackgroundColor(selectColor);
			}else {
				selectIv.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		refreshListView();
	}

	private void loadPopDrugs(){
		new loadPopDrugsThread().start();
	}

	// Re-reads the raw field text; with neither a search text nor a catalog it shows a toast
	// asking for a drug category and sends no request.
	private void loadCyDrugs(){
		drugName = mSearchET.getText().toString();
		if (UtilString.isBlank(drugName)&&UtilString.isBlank(catalogId)) {
			Toast.makeText(context, "请选择药品分类", Toast.LENGTH_SHORT).show();
			return;
		}
		new loadCyDrugsThread().start();
	}

	// Maps one JSON drug to a DrugStore. name and drugId are required; a missing or unparsable
	// required field, or a bad par, commissionStar, availCustomPrice or commissionNewStar value,
	// makes it return null. When absent, inDoctorStore defaults to 0, commission to null,
	// commissionLab to "" and availCustomPrice to 1; unitPrice, common, commission and
	// inDoctorStore that fail to parse fall back to zero.
	private DrugStore genDrugStore(JSONObject obj){
		try {
			DrugStore drug = new DrugStore();
			drug.setName(obj.getString("name"));
			drug.setDrugId(obj.getString("drugId"));
			if (obj.has("spec"))
				drug.setSpec(obj.getString("spec"));
			if (obj.has("unit"))
				drug.setUnit(obj.getString("unit"));
			if (obj.has("manufacturerName"))
				drug.setSupplier(obj.getString("manufacturerName"));
			// supplier overrides manufacturerName when both are present, since both fill the same
			// field.
			if (obj.has("supplier")) {
				drug.setSupplier(obj.getString("supplier"));
			}
			if (obj.has("unitPrice")) {
				try {
					drug.setUnitPrice(obj.getDouble("unitPrice"));
				} catch (Exception e) {
					drug.setUnitPrice(0.00);
				}
			}
			if (obj.has("pic")) {
				drug.setPic(obj.getString("pic"));
			}
			if (obj.has("common")) {
				try {
					drug.setCommon(obj.getInt("common"));
				} catch (Exception e) {
					drug.setCommon(0);
				}
			}
			if (obj.has("par")) {
				drug.setPar(obj.getInt("par"));
			}
			if (obj.has("commissionStar")) {
				drug.setStar(obj.getInt("commissionStar"));
			}
			if (obj.has("inDoctorStore")) {
				try {
					drug.setInDoctorStore(obj.getInt("inDoctorStore"));
				} catch (Exception e) {
					drug.setInDoctorStore(0);
				}
			}else {
				drug.setInDoctorStore(0);
			}
			if (obj.has("commission")) {
				try {
					drug.setCommission(obj.getDouble("commission"));
				} catch (Exception e) {
					drug.setCommission(0.00);
				}
			}else {
				drug.setCommission(null);
			}
			if (obj.has("commissionLab")) {
				drug.setCommissionLab(obj.getString("commissionLab"));
			} else {
				drug.setCommissionLab("");
			}
			if (obj.has("availCustomPrice")) {
				drug.setAvailCustomPrice(obj.getInt("availCustomPrice"));
			} else {
				drug.setAvailCustomPrice(1);
			}
			if (obj.has("commissionNewStar")) {
				drug.setStarV2(obj.getDouble("commissionNewStar"));
			}
			return drug;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	// Chooses the image for a row: from the memory cache first, then from the file on disk (loaded
	// into the cache), otherwise it starts a download unless one for the same URL is already
	// running. In the download case the view is left as is until HANDLER_REFRASH_IMG redraws the
	// list.
	private void downloadPic(ImageView imageView, String pic) {
		if (!Util.isEmpty(pic)) {
			String drugPicPath = Environment.getExternalStorageDirectory()+"/.anansupplier/drug/";
			File picDir = new File(drugPicPath);
			if (!picDir.exists()) {
				picDir.mkdirs();
			}
			// The file name is the part of pic from its last '/' on; for pic "/img/x.png" the
			// local path is the picture folder followed by "/x.png".
			String localPath = drugPicPath+pic.substring(pic.lastIndexOf("/"));
			String realURL = "http://image.drugshop.example"+pic;
			File file = new File(localPath);
			// Refuses a path that resolves outside the picture folder, for example a pic ending in
			// "/..", and shows the default icon.
			if (!isInsideDir(picDir, file)) {
				imageView.setImageBitmap(defaultIcon);
				return;
			}
			String cacheKey = localPath;
			if (ImageCache.getInstance().getBitmap(cacheKey)!=null) {
				imageView.setImageBitmap(ImageCache.getInstance().getBitmap(cacheKey));
			}else if (file.exists()) {  //图片已下载过
				ImageCache.getInstance().save(localPath, BitmapUtil.getBitmap(localPath));
				imageView.setImageBitmap(ImageCache.getInstance().getBitmap(localPath));
			} else {
				if (!ImageCache.getInstance().isDownloading(realURL)) {
					ImageCache.getInstance().addDownloadingUrl(realURL);
					new DownloadPicThread(localPath, realURL, localPath).start();
				}
			}
		}else {
			imageView.setImageBitmap(defaultIcon);
		}
	}

	// Compares canonical paths with a separator appended to the folder, so "/a/drugs/x" does not
	// pass as inside "/a/drug". A path that cannot be resolved counts as outside.
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}




	// Row buttons carry their drug id as the view tag; the id goes into drugId before a worker
	// thread reads it, and the loading dialog stays up until the success or error message hides
	// it.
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
			case R.id.rl_add_doctor_store_drug:
				drugId = (String) v.getTag();
				if (!Util.isEmpty(drugId)) {
					showLoadingDialog();
					new addDoctorStoreDrugThread().start();
				}
				break;
			case R.id.ll_more_price:
				drugId = (String) v.getTag();
				gotoDocotrDrugPriceView(drugId);
				break;
		}
	}

	// Looks for the drug in the common list first, then in the catalog list, and opens the custom
	// price screen only when availCustomPrice is 1. Request code 1 makes onActivityResult switch
	// to the common tab afterwards.
	private void gotoDocotrDrugPriceView(String drugId) {
		if (UtilString.isBlank(drugId)) {
			return;
		}

		DrugStore drug = null;
		for (DrugStore exists: comDrugList) {
			if (exists.getDrugId().equals(drugId)) {
				drug = exists;
				break;
			}
		}
		if (drug == null) {
			for (DrugStore exists: cyDrugList) {
				if (exists.getDrugId().equals(drugId)) {
					drug = exists;
					break;
				}
			}
		}

		if (drug != null &&
				drug.getAvailCustomPrice() != null &&
				drug.getAvailCustomPrice() == 1) {
			Intent intent = new Intent();
			intent.setClass(context, DoctorDrugCustomPriceActivity.class);
			intent.putExtra("drugId", drugId);
			startActivityForResult(intent, 1);
		}
	}

	// Asks the server to add drugId to the doctor's common drugs. A reply with errorCode "ACK"
	// posts HANDLER_ADD_COMMON_SUCCESS; an empty reply, a missing or other code, or any exception
	// posts HANDLER_LOAD_ERROR instead.
	private class addPopDrugThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugId", drugId);
				String detailJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/addDoctorCommonDrug.action", params);
				if (detailJsonStr!=null && detailJsonStr.length()>0) {
					Log.e("医生用药===", detailJsonStr);
					JSONObject jsStatusObj = new JSONObject(detailJsonStr);
					String ack = jsStatusObj.getString("errorCode");
					if(!Util.isEmpty(ack) && ack.equals("ACK")){
						handler.sendEmptyMessage(HANDLER_ADD_COMMON_SUCCESS);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
			// Thread.run with no target Runnable does nothing, so this call has no effect.
			super.run();
		}
	}

	// Same flow as addPopDrugThread against the doctor-store save action; success leads to
	// addDoctorStoreSuccess.
	private class addDoctorStoreDrugThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugId", drugId);
				String serverResJson = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/saveDoctorStoreDrugs.action", params);
				if (serverResJson!=null && serverResJson.length()>0) {
					Log.e("医生用药===", serverResJson);
					JSONObject jsStatusObj = new JSONObject(serverResJson);
					String ack = jsStatusObj.getString("errorCode");
					if(!Util.isEmpty(ack) && ack.equals("ACK")){
						handler.sendEmptyMessage(HANDLER_ADD_DOCTOR_STOREDRUGS_SUCCESS);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
			super.run();
		}
	}

	// Sends the drugId recorded by the swipe handler; success runs delCommonSuccess, which finds
	// the drug by that id.
	private class delPopDrugThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugId", drugId);
				String detailJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/delDoctorCommonDrug.action", params);
				if (detailJsonStr!=null && detailJsonStr.length()>0) {
					Log.e("医生用药===", detailJsonStr);
					JSONObject jsStatusObj = new JSONObject(detailJsonStr);
					String ack = jsStatusObj.getString("errorCode");
					if(!Util.isEmpty(ack) && ack.equals("ACK")){
						handler.sendEmptyMessage(HANDLER_DEL_COMMON_SUCCESS);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
			super.run();
		}
	}

	// Same flow for the doctor-store list; success runs delDoctorStoreSuccess, which reloads that
	// list.
	private class delDoctorStoreDrugThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugId", drugId);
				String serverResJson = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/delDoctorStoreDrugs.action", params);
				if (serverResJson!=null && serverResJson.length()>0) {
					Log.e("医生用药===", serverResJson);
					JSONObject jsStatusObj = new JSONObject(serverResJson);
					String ack = jsStatusObj.getString("errorCode");
					if(!Util.isEmpty(ack) && ack.equals("ACK")){
						handler.sendEmptyMessage(HANDLER_DEL_DOCTOR_STOREDRUGS_SUCCESS);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
			super.run();
		}
	}


	// Fetches one page of catalog drugs and hands the raw reply to the main thread in the message
	// bundle, where parseCyDrugs changes cyDrugList. A search name takes precedence over
	// catalogId. Failure sends the completion message and then the error message.
	private class loadCyDrugsThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("pageNumber", myPageNumber + "");
				params.put("filterStock","1");
				if (!UtilString.isBlank(drugName)) {
					params.put("drugName", drugName);
				}else if (!UtilString.isBlank(catalogId)) {
					params.put("catalogId", catalogId);
				}
				String jimuResJson = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/getCYDrugs.action", params);
				if (jimuResJson!=null && jimuResJson.length()>0) {
					Message message = handler.obtainMessage(HANDLER_CYDRUGS_LOAD);
					message.getData().putString("resultJsonStr", jimuResJson);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(CYDRUGS_LOAD_COMPLETE);
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);	
			super.run();
		}
	}

	// Parses the common drugs on this thread into a new list, then posts the swap of comDrugList's
	// contents. The post and the refresh message enter the same queue in that order, so the swap
	// runs before refreshComDrugs notifies the adapter.
	private class loadPopDrugsThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				String detailJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/getDoctorCommonDrugs.action", params);
				if (detailJsonStr!=null && detailJsonStr.length()>0) {
					Log.e("医生用药===", detailJsonStr);
					JSONObject jsStatusObj = new JSONObject(detailJsonStr);
					String ack = jsStatusObj.getString("errorCode");
					if(!Util.isEmpty(ack) && ack.equals("ACK")){
						
						JSONArray drugsArray = jsStatusObj.getJSONArray("drugs");

						final List<DrugStore> drugs = new ArrayList<DrugStore>();

						if(drugsArray!=null && drugsArray.length()>0){
							for (int i = 0; i < drugsArray.length(); i++) {
								DrugStore drug = genDrugStore(drugsArray.getJSONObject(i));
								if(drug!=null){
									drugs.add(drug);
								}
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								comDrugList.clear();
								comDrugList.addAll(drugs);
							}
						});
						handler.sendEmptyMessage(HANDLER_REFRASH_POPS);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
			super.run();
		}
	}

	// Same two-step hand-off as loadPopDrugsThread, replacing doctorStoresDrugList; the account
	// number is sent under both parameter names.
	private class loadDoctorStopreDrugsThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("doctorAccountNo", doctorAccountNo);
				String detailJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/getDoctorStoreDrugsV2.action", params);
				if (detailJsonStr!=null && detailJsonStr.length()>0) {
					Log.e("医生用药===", detailJsonStr);
					JSONObject jsStatusObj = new JSONObject(detailJsonStr);
					String ack = jsStatusObj.getString("errorCode");
					if(!Util.isEmpty(ack) && ack.equals("ACK")){

						JSONArray drugsArray = jsStatusObj.getJSONArray("drugs");

						final List<DrugStore> drugs = new ArrayList<DrugStore>();

						if(drugsArray!=null && drugsArray.length()>0){
							for (int i = 0; i < drugsArray.length(); i++) {
								DrugStore drug = genDrugStore(drugsArray.getJSONObject(i));
								if(drug!=null){
									drugs.add(drug);
								}
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								doctorStoresDrugList.clear();
								doctorStoresDrugList.addAll(drugs);
							}
						});
						handler.sendEmptyMessage(HANDLER_REFRASH_DOCTOR_STORE_LIST);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
			super.run();
		}
	}

	//分类
	private static final int HANDLER_REFRASH_TOP1 = 6  	;   
	private static final int HANDLER_REFRASH_TOP2 = 7;
	// Message codes for MyHandler's switch; each value must stay distinct from the others.
	private static final int HANDLER_SEARCH_DRUGS = 0x008;     //
	private static final int HANDLER_REFRASH_POPS = 0x002; 
	private static final int HANDLER_REFRASH_LIST = 0x001; 
	private static final int HANDLER_REFRASH_DOCTOR_STORE_LIST = 0x003; 

	private static final int HANDLER_ADD_COMMON_SUCCESS = 0x004;
	private static final int HANDLER_ADD_DOCTOR_STOREDRUGS_SUCCESS = 0x00E;
	private static final int HANDLER_DEL_DOCTOR_STOREDRUGS_SUCCESS = 0x00F;
	private static final int HANDLER_DEL_COMMON_SUCCESS = 0x005;
	private static final int HANDLER_LOAD_ERROR = 100;
	private static final int HANDLER_CYDRUGS_LOAD = 0x5A;         //药品列表
	private static final int HANDLER_CY_CATALOG_LOAD = 0x5B;         //全科用药 分类
	private static final int HANDLER_REFRASH_DEFAULT_CATALOG = 0x5C;         //默认分类加载后刷新列表
	private static final int HANDLER_REFRASH_IMG = 0x62;
	private static final int CYDRUGS_LOAD_COMPLETE = 0x63;          //加载完毕

	// Supplier names longer than this many characters get cut and followed by "...".
	private static final int DRUG_SPNAME_MAX_LENGTH = 30;
	// The ¥ sign placed before each unit price.
	private static final String DRUG_UNIT_PRE = "\u00a5";

	// Holds the activity weakly so messages still queued after it has been collected are dropped
	// instead of touching its views.
	static class MyHandler extends Handler {
		WeakReference<DrugStoreActivity> mActivity;

		MyHandler(DrugStoreActivity activity) {
			mActivity = new WeakReference<DrugStoreActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DrugStoreActivity theActivity = mActivity.get();
			if(theActivity==null){
				return;
			}
			switch (msg.what){
				case HANDLER_SEARCH_DRUGS:
					theActivity.searchDrugs();
					break;
				case HANDLER_CYDRUGS_LOAD:           //药品列表
					theActivity.parseCyDrugs(msg.getData().getString("resultJsonStr"));
					break;
				case HANDLER_CY_CATALOG_LOAD:           //药品分类
					theActivity.parseCyCatalogs(msg.getData().getString("resultJsonStr"));
					break;
				case HANDLER_REFRASH_DEFAULT_CATALOG:
					theActivity.refreshListView();
					break;
				case HANDLER_LOAD_ERROR:		//加载数据失败
					theActivity.loadError();
					break;
				case HANDLER_REFRASH_POPS:
					theActivity.refreshComDrugs();
					break;
				case HANDLER_REFRASH_LIST:
					theActivity.refreshCyDrugs();
					break;
				case HANDLER_REFRASH_DOCTOR_STORE_LIST:
					theActivity.refreshDoctorStoreDrugs();
					break;
				case HANDLER_REFRASH_IMG://下载图片
					theActivity.refreshListImg();
					break;
				case CYDRUGS_LOAD_COMPLETE://关闭刷新
					theActivity.closeLoading();
					break;
				case HANDLER_ADD_COMMON_SUCCESS:
					theActivity.addCommonSuccess();
					break;
				case HANDLER_ADD_DOCTOR_STOREDRUGS_SUCCESS:
					theActivity.addDoctorStoreSuccess();
					break;
				case HANDLER_DEL_COMMON_SUCCESS:
					theActivity.delCommonSuccess();
					break;
				case HANDLER_DEL_DOCTOR_STOREDRUGS_SUCCESS:
					theActivity.delDoctorStoreSuccess();
					break;
				case HANDLER_REFRASH_TOP1:
					theActivity.refreshTop1Catalogs();
					break;
				case HANDLER_REFRASH_TOP2:
					theActivity.refreshTop2Catalogs();
					break;
			}

		}
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}


	// Binds catalog drugs to rows with add-to-common and add-to-store buttons whose labels and
	// colors follow the drug's flags. Views are looked up again on each bind, since no holder is
	// kept.
	private class StoreListAdater extends BaseAdapter {
		private List<DrugStore> mList;
		private Context context;
		private LayoutInflater inflater;

		StoreListAdater(Context context, List<DrugStore> list) {
			this.inflater = LayoutInflater.from(context);
			this.mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public DrugStore getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getItemViewType(int arg0) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DrugStore drug = mList.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_item_drug_store_with_add, null);
			}

			final ImageView iconIV = (ImageView) convertView
					.findViewById(R.id.iv_member_icon);
			final TextView nameTV = (TextView) convertView
					.findViewById(R.id.tv_member_name);
			final TextView manuTV = (TextView) convertView
					.findViewById(R.id.tv_manufacturer);
			final TextView specTV = (TextView) convertView
					.findViewById(R.id.tv_spec);
			final TextView priceTV = (TextView) convertView
					.findViewById(R.id.tv_price);
			final TextView commonTipsTV = (TextView) convertView
					.findViewById(R.id.tv_common_tips);
			final RelativeLayout  addCommonLayout = (RelativeLayout) convertView
					.findViewById(R.id.tv_add_common);
			final TextView addDoctorStoreTV = (TextView) convertView
					.findViewById(R.id.tv_add_doctor_store_drug);
			final RelativeLayout addDoctorStoreLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_add_doctor_store_drug);
			final LinearLayout priceInfoLL = (LinearLayout) convertView
					.findViewById(R.id.ll_more_price);
			final TextView commissionTV = (TextView) convertView
					.findViewById(R.id.tv_commission);
			final ImageView start1IV = (ImageView) convertView
					.findViewById(R.id.iv_star1);
			final ImageView start2IV = (ImageView) convertView
					.findViewById(R.id.iv_star2);
			final ImageView start3IV = (ImageView) convertView
					.findViewById(R.id.iv_star3);
			final ImageView start4IV = (ImageView) convertView
					.findViewById(R.id.iv_star4);
			final ImageView start5IV = (ImageView) convertView
					.findViewById(R.id.iv_star5);
			final LinearLayout starsLL = (LinearLayout) convertView
					.findViewById(R.id.ll_stars);
			if (drug != null) {

				downloadPic(iconIV, drug.getPic());

				addCommonLayout.setTag(drug.getDrugId());
				addCommonLayout.setOnClickListener(DrugStoreActivity.this);

				addDoctorStoreLayout.setTag(drug.getDrugId());
				addDoctorStoreLayout.setOnClickListener(DrugStoreActivity.this);

				nameTV.setText(drug.getName());
				// A par value of 1 gives the name the normal title color; anything else, including
				// null, makes it green.
				if (drug.getPar()!=null && drug.getPar()==1) {
					nameTV.setTextColor(getResources().getColor(R.color.news_title_color));
				}else {
					nameTV.setTextColor(getResources().getColor(R.color.green_default));
				}

				// For spec "10mg" with no unit this shows "10mg/".
				specTV.setText(drug.getSpec()+"/"
                        +(drug.getUnit()==null?"":drug.getUnit()));

				String spName = (drug.getSupplier()==null?"":drug.getSupplier());
				if(spName.length()>DRUG_SPNAME_MAX_LENGTH){
					spName = spName.substring(0, DRUG_SPNAME_MAX_LENGTH)+"...";
				}
				manuTV.setText(drug.getSupplier());
				priceTV.setText(DRUG_UNIT_PRE+drug.getUnitPrice());
				commissionTV.setText("");
				commissionTV.setVisibility(View.GONE);
				// The price row is clickable only for drugs that allow a custom price; the tag
				// gives onClick the drug id.
				if (drug.getAvailCustomPrice()!=null && drug.getAvailCustomPrice()==1) {
					priceInfoLL.setVisibility(View.VISIBLE);
					priceInfoLL.setTag(drug.getDrugId());
					priceInfoLL.setOnClickListener(DrugStoreActivity.this);
				}else {
					priceInfoLL.setVisibility(View.GONE);
				}

				// Null flags count as 0, so the button offers adding.
				Integer isCommon = drug.getCommon();
				isCommon = isCommon==null?0:isCommon;
				if (isCommon == 1) {
					addCommonLayout.setBackgroundColor(context.getResources().getColor(R.color.province_line_border));
					commonTipsTV.setText("已加入常用药");
				} else {
					addCommonLayout.setBackgroundColor(context.getResources().getColor(R.color.green_default));
					commonTipsTV.setText("加入常用药");
				}

				Integer inDoctorStore = drug.getInDoctorStore();
				inDoctorStore = inDoctorStore==null?0:inDoctorStore;
				if (inDoctorStore == 1) {
					addDoctorStoreLayout.setBackgroundColor(context.getResources().getColor(R.color.province_line_border));
					addDoctorStoreTV.setText("已加入外购药");
				} else {
					addDoctorStoreLayout.setBackgroundColor(context.getResources().getColor(R.color.chat_status_orange_color));
					addDoctorStoreTV.setText("加入外购药");
				}

				// Turns the 0 to 5 score, capped at 5, into whole stars plus a half star for any
				// fraction. For 3.5, stars 1 to 3 are full, star 4 is half and star 5 is hidden;
				// for 3.0, star 4 is hidden too; a score under 1 hides the row.
				Double comStar = drug.getStarV2();
				comStar = comStar==null?0:comStar;  //0-5分
				if (comStar>5) {
					comStar = 5d;
				}
				Integer starValue = comStar.intValue();
				Double remain = comStar - starValue*1.0;
				if (comStar==null) {
					comStar = 0d;
				}
				starValue = starValue==null?0:starValue;  //0-5星
				if (starValue>0) {
					starsLL.setVisibility(View.VISIBLE);
					// All five images are set back to full first, because a recycled row may still
					// show a half star.
					start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					if (starValue ==5) {
						start5IV.setVisibility(View.VISIBLE);
						start4IV.setVisibility(View.VISIBLE);
						start3IV.setVisibility(View.VISIBLE);
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==4) {
						start5IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							start5IV.setVisibility(View.INVISIBLE);
						}else {
							start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							start5IV.setVisibility(View.VISIBLE);
						}
						start4IV.setVisibility(View.VISIBLE);
						start3IV.setVisibility(View.VISIBLE);
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==3) {
						start5IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							start4IV.setVisibility(View.INVISIBLE);
						}else {
							start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							start4IV.setVisibility(View.VISIBLE);
						}
						start3IV.setVisibility(View.VISIBLE);
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==2) {
						start5IV.setVisibility(View.INVISIBLE);
						start4IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							start3IV.setVisibility(View.INVISIBLE);
						}else {
							start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							start3IV.setVisibility(View.VISIBLE);
						}
						start2IV.setVisibility(View.VISIBLE);
						start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==1) {
						start5IV.setVisibility(View.INVISIBLE);
						start4IV.setVisibility(View.INVISIBLE);
						start3IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							start2IV.setVisibility(View.INVISIBLE);
						}else {
							start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							start2IV.setVisibility(View.VISIBLE);
						}
						start1IV.setVisibility(View.VISIBLE);
					}
				}else {
					starsLL.setVisibility(View.INVISIBLE);
				}


			}
			return convertView;
		}
	}

	// Binds common drugs to swipe rows; clicking the right pane reports the row position to the
	// listener set in onCreate.
	public class CommonListAdapter extends BaseAdapter {

		private List<DrugStore> mData;
		private onRightItemClickListener mListener;

		public CommonListAdapter(List<DrugStore> data) {
			this.mData = data;
		}

		public void setRightItemClickListener(onRightItemClickListener listener) {
			mListener = listener;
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

		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(parent.getContext(), R.layout.adapter_item_drug_store_foredit, null);
				holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_member_icon);
				holder.tvName= (TextView)convertView.findViewById(R.id.tv_member_name);
				holder.tvManu = (TextView) convertView.findViewById(R.id.tv_manufacturer);
				holder.tvSpec = (TextView) convertView.findViewById(R.id.tv_spec);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tvCommission = (TextView) convertView.findViewById(R.id.tv_commission);
				holder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
				holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
				holder.priceInfoLL = (LinearLayout) convertView.findViewById(R.id.ll_more_price);
				holder.start1IV = (ImageView) convertView.findViewById(R.id.iv_star1);
				holder.start2IV = (ImageView) convertView.findViewById(R.id.iv_star2);
				holder.start3IV = (ImageView) convertView.findViewById(R.id.iv_star3);
				holder.start4IV = (ImageView) convertView.findViewById(R.id.iv_star4);
				holder.start5IV = (ImageView) convertView.findViewById(R.id.iv_star5);
				holder.priceMoreIV = (ImageView) convertView.findViewById(R.id.iv_price_more);
				holder.starsLL = (LinearLayout) convertView.findViewById(R.id.ll_stars);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Layout params are set on each bind: the left pane fills the row and the right pane
			// is fixed at 130 pixels wide.
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			holder.item_left.setLayoutParams(lp1);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130,
					ViewGroup.LayoutParams.MATCH_PARENT);
			holder.item_right.setLayoutParams(lp);

			final DrugStore drug = mData.get(position);
			holder.item_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRightItemClick(v, position);
					}
				}
			});

			if(drug!=null){
				downloadPic(holder.ivIcon, drug.getPic());
				holder.tvName.setText(drug.getName());
				holder.tvSpec.setText(drug.getSpec()+"/"
                        +(drug.getUnit()==null?"":drug.getUnit()));

				String spName = (drug.getSupplier()==null?"":drug.getSupplier());
				if(spName.length()>DRUG_SPNAME_MAX_LENGTH){
					spName = spName.substring(0, DRUG_SPNAME_MAX_LENGTH)+"...";
				}
				holder.tvManu.setText(drug.getSupplier());
				holder.tvPrice.setText(DRUG_UNIT_PRE+drug.getUnitPrice());

				// Only the arrow icon depends on availCustomPrice; the price row always gets a
				// listener, and gotoDocotrDrugPriceView ignores drugs without a custom price.
				if (drug.getAvailCustomPrice()!=null && drug.getAvailCustomPrice()==1) {
					holder.priceMoreIV.setVisibility(View.VISIBLE);
				}else {
					holder.priceMoreIV.setVisibility(View.GONE);
				}
				holder.priceInfoLL.setTag(drug.getDrugId());
				holder.priceInfoLL.setOnClickListener(DrugStoreActivity.this);

				Double comStar = drug.getStarV2();
				comStar = comStar==null?0:comStar;  //0-5分
				if (comStar>5) {
					comStar = 5d;
				}
				Integer starValue = comStar.intValue();
				Double remain = comStar - starValue*1.0;
				if (comStar==null) {
					comStar = 0d;
				}
				starValue = starValue==null?0:starValue;  //0-5星
				if (starValue>0) {
					holder.starsLL.setVisibility(View.VISIBLE);
					holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					holder.start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					if (starValue ==5) {
						holder.start5IV.setVisibility(View.VISIBLE);
						holder.start4IV.setVisibility(View.VISIBLE);
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==4) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start5IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start5IV.setVisibility(View.VISIBLE);
						}
						holder.start4IV.setVisibility(View.VISIBLE);
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==3) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start4IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start4IV.setVisibility(View.VISIBLE);
						}
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==2) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						holder.start4IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start3IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start3IV.setVisibility(View.VISIBLE);
						}
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==1) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						holder.start4IV.setVisibility(View.INVISIBLE);
						holder.start3IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start2IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start2IV.setVisibility(View.VISIBLE);
						}
						holder.start1IV.setVisibility(View.VISIBLE);
					}
				}else {
					holder.starsLL.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			RelativeLayout item_left, item_right;
			ImageView ivIcon, start1IV,start2IV,start3IV,start4IV,start5IV,priceMoreIV;
			TextView tvName, tvManu, tvSpec, tvPrice, tvCommission;
			LinearLayout priceInfoLL,starsLL;
		}
	}

	// Binds doctor-store drugs to swipe rows like CommonListAdapter, but with its own layout, no
	// price arrow, and a commission label shown whenever hideCommission is non-null.
	public class DoctorStoreListAdapter extends BaseAdapter {

		private List<DrugStore> mData;
		private onRightItemClickListener doctorStoreListener;

		public DoctorStoreListAdapter(List<DrugStore> data) {
			this.mData = data;
		}

		public void setRightItemClickListener(onRightItemClickListener listener) {
			doctorStoreListener = listener;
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

		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(parent.getContext(), R.layout.adapter_item_drug_store, null);
				holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_member_icon);
				holder.tvName= (TextView)convertView.findViewById(R.id.tv_member_name);
				holder.tvManu = (TextView) convertView.findViewById(R.id.tv_manufacturer);
				holder.tvSpec = (TextView) convertView.findViewById(R.id.tv_spec);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tvCommission = (TextView) convertView.findViewById(R.id.tv_commission);
				holder.priceInfoLL = (LinearLayout) convertView.findViewById(R.id.ll_more_price);
				holder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
				holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
				holder.start1IV = (ImageView) convertView.findViewById(R.id.iv_star1);
				holder.start2IV = (ImageView) convertView.findViewById(R.id.iv_star2);
				holder.start3IV = (ImageView) convertView.findViewById(R.id.iv_star3);
				holder.start4IV = (ImageView) convertView.findViewById(R.id.iv_star4);
				holder.start5IV = (ImageView) convertView.findViewById(R.id.iv_star5);
				holder.priceMoreIV = (ImageView) convertView.findViewById(R.id.iv_price_more);
				holder.starsLL = (LinearLayout) convertView.findViewById(R.id.ll_stars);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			holder.item_left.setLayoutParams(lp1);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130,
					ViewGroup.LayoutParams.MATCH_PARENT);
			holder.item_right.setLayoutParams(lp);

			final DrugStore drug = mData.get(position);
			holder.item_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (doctorStoreListener != null) {
						doctorStoreListener.onRightItemClick(v, position);
					}
				}
			});

			if(drug!=null){
				downloadPic(holder.ivIcon,drug.getPic());
				holder.tvName.setText(drug.getName());
				holder.tvSpec.setText(drug.getSpec()+"/"
                       +(drug.getUnit()==null?"":drug.getUnit()));

				String spName = (drug.getSupplier()==null?"":drug.getSupplier());
				if(spName.length()>DRUG_SPNAME_MAX_LENGTH){
					spName = spName.substring(0, DRUG_SPNAME_MAX_LENGTH)+"...";
				}
				holder.tvManu.setText(drug.getSupplier());
				holder.tvPrice.setText(DRUG_UNIT_PRE+drug.getUnitPrice());

				holder.tvCommission.setText("");
				holder.tvCommission.setVisibility(View.GONE);
				if (drug.getHideCommission()==null){
					holder.tvCommission.setVisibility(View.GONE);
				}else {
					holder.tvCommission.setVisibility(View.VISIBLE);
				}

				//隐藏更多价格
				holder.priceMoreIV.setVisibility(View.GONE);
				holder.priceInfoLL.setTag(drug.getDrugId());
				holder.priceInfoLL.setOnClickListener(DrugStoreActivity.this);

				Double comStar = drug.getStarV2();
				comStar = comStar==null?0:comStar;  //0-5分
				if (comStar>5) {
					comStar = 5d;
				}
				Integer starValue = comStar.intValue();
				Double remain = comStar - starValue*1.0;
				if (comStar==null) {
					comStar = 0d;
				}
				starValue = starValue==null?0:starValue;  //0-5星
				if (starValue>0) {
					holder.starsLL.setVisibility(View.VISIBLE);
					// Star images are not set back to full here, so each star keeps whatever image
					// the row last had.
					if (starValue ==5) {
						holder.start5IV.setVisibility(View.VISIBLE);
						holder.start4IV.setVisibility(View.VISIBLE);
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==4) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start5IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start5IV.setVisibility(View.VISIBLE);
						}
						holder.start4IV.setVisibility(View.VISIBLE);
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==3) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start4IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start4IV.setVisibility(View.VISIBLE);
						}
						holder.start3IV.setVisibility(View.VISIBLE);
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==2) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						holder.start4IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start3IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start3IV.setVisibility(View.VISIBLE);
						}
						holder.start2IV.setVisibility(View.VISIBLE);
						holder.start1IV.setVisibility(View.VISIBLE);
					}else if (starValue ==1) {
						holder.start5IV.setVisibility(View.INVISIBLE);
						holder.start4IV.setVisibility(View.INVISIBLE);
						holder.start3IV.setVisibility(View.INVISIBLE);
						if (remain<=0) {
							holder.start2IV.setVisibility(View.INVISIBLE);
						}else {
							holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
							holder.start2IV.setVisibility(View.VISIBLE);
						}
						holder.start1IV.setVisibility(View.VISIBLE);
					}
				}else {
					holder.starsLL.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			RelativeLayout item_left, item_right;
			ImageView ivIcon, start1IV,start2IV,start3IV,start4IV,start5IV,priceMoreIV;
			TextView tvName, tvManu, tvSpec, tvPrice, tvCommission;
			LinearLayout priceInfoLL,starsLL;
		}

	}

	// Downloads one picture, shrinks it to 144 by 144 when either side is over 250 pixels (so 800
	// by 600 becomes 144 by 144, while 200 by 240 is kept as is), stores it in ImageCache under
	// cacheKey and posts a list redraw. It then writes the bitmap as PNG to filePath so later
	// binds can load it from disk.
	private class DownloadPicThread extends Thread{
		private Bitmap mBitmap = null;
		private String filePath;
		private String url;
		private String cacheKey;

		public DownloadPicThread(String cacheKey, String urls, String filePath) {
			super();
			this.cacheKey = cacheKey;
			url = urls;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);

				in.close();
				if (bitmap.getWidth() > 250 || bitmap.getHeight() > 250) {
					mBitmap = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
					bitmap.recycle();
					bitmap = null;
				}else {
					mBitmap = bitmap;
				}

				ImageCache.getInstance().save(cacheKey, mBitmap);
				handler.sendEmptyMessage(HANDLER_REFRASH_IMG);
			} catch (Exception e) {
				// keep the decoded image for the local file when scaling failed
				if (mBitmap == null) {
					mBitmap = bitmap;
				}
				// Records the failure in ImageCache for this URL.
				ImageCache.getInstance().recordDownloadFailure(url);
				e.printStackTrace();
			}

			// The disk write runs at lowest priority, after the cache and the redraw have been
			// handled.
			setPriority(Thread.MIN_PRIORITY);
			Thread.yield();

			if (mBitmap!=null) {
				File file = new File(filePath);
				try {
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}
	}

	// Wires the two-level picker. A top-level click marks that name, refills top2List with its
	// subcatalogs, clears the grid selection and posts a grid refresh; a grid click loads drugs
	// for that subcatalog.
	private void initCatalogView(){
		catalogAdapter = new CatalogAdapter(this,top1NameList,selectedCatalog,"");
		top1LV.setAdapter(catalogAdapter);
		top1LV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedCatalog = top1NameList.get(position);
				catalogAdapter.setSelectedItem(selectedCatalog);
				catalogAdapter.notifyDataSetChanged();

				DrugCatalog catalog = top1List.get(position);
				top2List.clear();
				List<DrugCatalog> subcatalogs = catalog.getSubCatalogs();
				if (subcatalogs != null) {
					top2List.addAll(subcatalogs);
				}
				subCatalogAdapter.setSelectedItem("");
				handler.sendEmptyMessage(HANDLER_REFRASH_TOP2);
			}
		});

		subCatalogAdapter = new CatalogGridAdapter(this,top2List,"");
		top2GV.setAdapter(subCatalogAdapter);
		top2GV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				 DrugCatalog cl = top2List.get(postion);
				 loadDrugsByCatalog(cl);
			}
		});
	}

	// Makes the subcatalog current and switches the first tab to list mode. For an entry named
	// "全部", the tab label becomes the name of the top-level catalog with the same id. Clearing the
	// list with page 1 makes refreshListView send a fresh request. The choice is not saved as the
	// default.
	private void loadDrugsByCatalog(DrugCatalog cl) {
		catalogId = cl.getCatalogId();
		catalogName = cl.getCatalogName();
		subCatalogAdapter.setSelectedItem(catalogName);
		subCatalogAdapter.notifyDataSetChanged();
		if (catalogName.equals("全部")) {
			for (DrugCatalog catalog: top1List) {
				if (catalog.getCatalogId().equals(catalogId)) {
					catalogName = catalog.getCatalogName();
					break;
				}
			}
		}

		// Scrolls back to the top so the new results start in view.
		cyDrugLV.getRefreshableView().setSelection(0);

		menuText1.setText(catalogName);
		showCatalog = 0;
		cyDrugList.clear();
		myPageNumber = 1;
		refreshListView();

	}

	// Sums one measured height per grid row: it adds at each item that closes a row and at the
	// last item when that row is partial, then adds 40 px. With 5 items in 2 columns, heights are
	// added at items 1, 3 and 4, giving three rows; an empty adapter gives 40.
	public static void calGridViewWidthAndHeigh(int columnsNumber,GridView gridView ,CatalogGridAdapter gridAdapter){
		if(gridAdapter == null) {
		    return;
		}
		//获取adapter的数量
		int count = gridAdapter.getCount();
		int height = 0; //高度和
		//获取gridview的每一个item
		View listItem = null;
		for(int i = 0; i < count; i++) {
		    listItem = gridAdapter.getView(i, null, gridView);
		    listItem.measure(0, 0);
		    int i1 = (i+1)%columnsNumber;
		    if(i1==0){
		    	height += listItem.getMeasuredHeight();
		    }
		    if(i==count-1){
		    	if(i1!=0){
		    		height += listItem.getMeasuredHeight();
			    }
		    }
		 }
		height = height+40;
		//获取gridview的layout参数
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = height;
		gridView.setLayoutParams(params);
	}

	// Keys carry the account number so each login keeps its own default; commit writes
	// synchronously.
	private void saveDefaultCatalog(String catalogId, String catalogName) {
		SharedPreferences preferences = getSharedPreferences();
		Editor editor = preferences.edit();
		editor.putString("defaultCatalogId_"+doctorAccountNo, catalogId);
		editor.putString("defaultCatalogName_"+doctorAccountNo, catalogName);
		editor.commit();
	}

	private void loadCyCatalogs() {
		new getCyCatalogsThread().start();
	}

	// Sends the catalog request and hands the raw reply to parseCyCatalogs on the main thread; an
	// empty reply or an exception leads to the error toast.
	private class getCyCatalogsThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				String jimuResJson = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.drugshop.example/gateway/getCYCatalogs.action", params);
				if (jimuResJson!=null && jimuResJson.length()>0) {
					Message message = handler.obtainMessage(HANDLER_CY_CATALOG_LOAD);
					message.getData().putString("resultJsonStr", jimuResJson);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(HANDLER_LOAD_ERROR);
			super.run();
		}
	}
	// Field initializers run when the activity object is built, before onCreate, so this list
	// exists before showMoreMenu uses it.
	private List<MenuItem> menuItems = new ArrayList<>();
	// The three underline views, injected by id, which onCreate puts into radioLineList in tab
	// order.
	@ViewInject(id=R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id=R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id=R.id.select_iv_3)
	private View selectIV3;
}
