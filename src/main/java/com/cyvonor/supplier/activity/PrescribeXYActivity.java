/*
 * Lets a doctor browse drugs by catalog or by name, set quantities, collect them in a cart and
 * pass the chosen drugs on to the next prescribing screen. Worker threads post JSON replies and
 * status codes to MyHandler, which runs the parse and refresh methods on the main thread. A
 * catalog reply leads to loading the first catalog's drugs page by page, and typed text starts a
 * name search. Quantities live on Medicine objects that the cart usually shares with the catalog
 * or search list, so a change in one place shows in the others once the adapters are notified. A
 * history prescription id, from the launching intent or returned by the confirm screen, refills
 * the cart from the server, and the done button turns positive-quantity cart items into JSON for
 * the patient-select or record-edit screen.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.MedicineList;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.CatalogAdapter;
import com.cyvonor.supplier.adapter.CatalogGridAdapter;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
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
import java.io.OutputStream;
import java.io.Serializable;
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
 * Row views of both adapters register the activity itself as their click listener, so onClick
 * handles plus, minus and detail taps, while views bound with ViewInject go to click(View).
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
public class PrescribeXYActivity extends BaseActivity implements
		OnClickListener {

	private Context context;
	private ShoppingCarAdater carAdapter;
	private DrugBuyAdapter cyAdapter;
	private DrugBuyAdapter searchAdapter;
	@ViewInject(click = "click", id = R.id.tv_close)
	private TextView closeTV;
	@ViewInject(click = "click", id = R.id.tv_clear)
	private TextView clearTV;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(click = "click", id = R.id.tv_continue_search)
	private TextView cleanTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	// Cart panel toggle state: 0 hidden, 1 shown. Only showShoppingCar changes it, so code that
	// sets the panel's visibility directly leaves this value as it was.
	private int shoppingCarShowed = 0;
	@ViewInject(id = R.id.buy_iv, click = "click")
	private ImageView mBuyIv;
	@ViewInject(id = R.id.rl_call_history, click = "click")
	private RelativeLayout callRL;
	@ViewInject(id = R.id.done_btn, click = "click")
	private RelativeLayout mDoneBtn;
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout menuLL;
	@ViewInject(id = R.id.ll_catalog)
	private LinearLayout catalogsLL;
	@ViewInject(id = R.id.ll_add_drug)
	private LinearLayout addDrugLL;

	@ViewInject(id = R.id.ll_shopping_car) // XY-购物车
	private LinearLayout carLL;
	@ViewInject(id = R.id.lv_shopping_car)
	private ListView carLV;

	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;

	@ViewInject(id = R.id.total_tv)
	private TextView mTotalTV;

	@ViewInject(id = R.id.tv_totalprice)
	private TextView totalPriceTV;

	@ViewInject(id = R.id.lv_cy_drug)
	private PullToRefreshListView cyDrugLV;
	// Filled by parseDrugs while showCatalog is 1; pages are appended, and a page-1 reply clears
	// it first.
	private List<Medicine> cyDrugList; // 全科用药列表

	@ViewInject(id = R.id.lv_search_drug)
	private ListView searchDrugLV;
	// Filled by parseDrugs while showCatalog is 0, that is while the search box has focus.
	private List<Medicine> searchDrugList; // 搜索结果列表.

	@ViewInject(id = R.id.lv_top1_catalogs)
	private ListView top1LV;
	// Read only by initListData, which takes its first entry.
	private List<String> catalogList; // 全科分类列表
	private DrugCatalogList drugCatalogList = null; // 返回的分类
	private List<String> top1NameList; // top-1目录名称
	// Top-level catalogs from the server, in the same order as top1NameList, so a clicked position
	// indexes both.
	private List<DrugCatalog> top1List;
	private String selectedCatalog; // top1被点击的目录
	private CatalogAdapter catalogAdapter;

	private Bitmap defaultIcon; // 默认的icon.
	private Map<String, MedicineList> drugMap;

	private String dataJson; // Json值;
	private String drugJsonStr = "";
	private String drugType = "ZCY";
	private String dosage;
	private String usage;
	private String qty;
	private String catalogId;
	private String catalogName;
	private String drugName;
	private String prescriptionName;
	private String age;
	private String sex;
	private String fullname;
	private String mobile;
	private String inquiryFee;
	private String remark;
	private String accountNo;
	private TextWatcher watcher0;
	private String diagnosis = "";

	private String actualPatientId = "";

	// Set from the drugs reply, or 1 when the reply has no totalPages, and compared with
	// myPageNumber before a pull-up load.
	private int totalPages = 0;
	// Page sent by loadCyDrugsThread; reset to 1 on a new search, a catalog switch or a pull-down,
	// and incremented on pull-up.
	private int myPageNumber = 1;
	private int refreshMode = 1; // 刷新模式:1-下拉刷新,默认选项 2-上拉加载
	private int totalCount;
	private int pageNumber;
	private int pageSize;
	private int currentPage;
	private int firstEnter = 0;// 首次加载

	private Integer processingWay = -1;
	private Integer highProfit;
	private String prescriptionId = "";
	// The cart. Plus taps and instruction results add the very Medicine instance from the catalog
	// or search list, so the quantity shown on that row is the cart's quantity too.
	private List<Medicine> mMedicineCar; // 用药列表
	// Built in onCreate on the main thread; every worker thread posts to it, so it must exist
	// before any thread is started.
	private MyHandler handler; // handler
	private DialogSelect existDialog; // 退出对话框
	private SharedPreferences sharedata;
	private DialogInput dialogInput; // 备注输入框
	private DialogLoading loadingDialog2;
	// Drugs received in the launching intent, keyed by drugId; removeSelectedFromMap removes each
	// entry once it has swapped that drug for a list instance.
	private Map<String, Medicine> selectedDrugMap;
	private Map<String, String> drugIdMap = new HashMap<String, String>();
	private String backToPage; // 返回上一步的原来页面
	private Intent intent;
	private String doctorAccountNo; // 选中的医生ID

	// Routes parsed drug pages: 1 appends them to cyDrugList, 0 to searchDrugList. It is read when
	// a reply is parsed, not when the request is sent.
	private int showCatalog;
	private boolean isNew; // 是否在新页面打开

	private boolean addCommon = false;;

	private boolean selectDrugFrist;
	private boolean isLoading; // 是否加载中
	private boolean isUpdatePrescribe;
	private boolean isCommonPrescribe = false;
	@ViewInject(click = "click", id = R.id.tv_gotouse)
	private TextView gotouseTV;

	private int recomPageNumber = 1; // 推荐用药的pageNumber;
	private int recomTotalCount = 0; // 推荐用药的TotalCount;
	private int recomTotalPages = 0; // 推荐用药的TotalPage;

	// Order matters here: views and adapters are wired before the text watcher is attached, and
	// the catalog load starts last, so its reply finds catalogAdapter ready.
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_xy);
		handler = new MyHandler(this);

		context = this;
		// The login name stored under "loginname" in the "data" preferences file, or an empty
		// string when none is stored.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		intent = this.getIntent();
		accountNo = sharedata.getString("loginname", "");
		loadingDialog2 = new DialogLoading(context);
		defaultIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.drug_list_default);

		catalogList = new ArrayList<String>();
		cyDrugList = new ArrayList<Medicine>();
		searchDrugList = new ArrayList<Medicine>();

		drugMap = new HashMap<String, MedicineList>();
		drugType = "ZCY";
		processingWay = -1;

		// Defaulted to an empty string because it is sent as a request parameter and appended to
		// preference keys in saveDefaultCatalog.
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		if (null == doctorAccountNo) {
			doctorAccountNo = "";
		}
		diagnosis = intent.getStringExtra("diagnosis");
		actualPatientId = intent.getStringExtra("actualPatientId");
		backToPage = intent.getStringExtra("backToPage");
		prescriptionId = intent.getStringExtra("prescriptionId");
		// An empty id means there is no history prescription; onCreate checks for this before
		// starting GetDoctorPatientPrescriptionThread.
		if (prescriptionId == null) {
			prescriptionId = "";
		}
		drugJsonStr = intent.getStringExtra("drugJsonStr");

		// 购物车,接收已选的药
		mMedicineCar = (List<Medicine>) intent.getSerializableExtra("list");
		// A missing "list" extra leaves an empty cart, so the later loops over mMedicineCar need
		// no null check.
		if (mMedicineCar == null) {
			mMedicineCar = new ArrayList<Medicine>();
		}
		selectedDrugMap = new HashMap<String, Medicine>();
		// If two passed drugs share a drugId, the later one replaces the earlier one in the map.
		for (Medicine medicine : mMedicineCar) {
			selectedDrugMap.put(medicine.getDrugId(), medicine); // 放到已选药品Map
		}
		top1List = new ArrayList<DrugCatalog>();
		top1NameList = new ArrayList<String>(); // top-1目录，需要赋值于catalogadapter

		cyAdapter = new DrugBuyAdapter(this, cyDrugList);
		cyDrugLV.setAdapter(cyAdapter);
		cyDrugLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Subtracts one to skip the header row that PullToRefreshListView adds to its
					// list; the search list below uses the position as it is.
					Medicine medicine = cyDrugList.get(position - 1);
					Intent intent = new Intent();
					intent.setClass(PrescribeXYActivity.this,
							DrugInstructionActivity.class);
					intent.putExtra("drugId", medicine.getDrugId());
					intent.putExtra("medicine", medicine);
					intent.putExtra("qty", medicine.getQty());
					// Request code 37 brings back drugId and qty, which onActivityResult passes to
					// refreshQtyFromInstruction.
					startActivityForResult(intent, 37);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// PULL_FROM_END enables only the pull-up gesture, so onPullUpToRefresh is the handler that
		// normally runs.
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
				Log.e("上拉加载", "上拉加载");
				// The page is advanced before the bound check. With totalPages 3 and page 3 shown,
				// a pull makes it 4, no request goes out, and message 99 ends the refresh
				// animation after 1.5 seconds.
				myPageNumber++;
				refreshMode = 2;
				if (myPageNumber <= totalPages) {
					isLoading = true;
					loadCyDrugs();
				} else {
					cyDrugLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(99);
						}
					}, 1500);

				}
			}

		});

		carAdapter = new ShoppingCarAdater(this, mMedicineCar);
		carLV.setAdapter(carAdapter);

		searchAdapter = new DrugBuyAdapter(this, searchDrugList);
		searchDrugLV.setAdapter(searchAdapter);
		searchDrugLV.setOnItemClickListener(new OnItemClickListener() { // 搜索后的点击效果
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							Medicine medicine = searchDrugList.get(position);
							Intent intent = new Intent();
							intent.setClass(PrescribeXYActivity.this,
									DrugInstructionActivity.class);
							intent.putExtra("drugId", medicine.getDrugId());
							intent.putExtra("medicine", medicine);
							intent.putExtra("qty", medicine.getQty());
							startActivityForResult(intent, 37);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// Each edit empties the search results and starts a fresh page-1 request. catalogId is
		// cleared, so the request filters only by the typed name, or by nothing when the box is
		// blank.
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
				// The clear button is shown only while the box holds non-blank text.
				if (!UtilString.isBlank(s.toString())) {
					cleanTV.setVisibility(View.VISIBLE);
				} else {
					cleanTV.setVisibility(View.GONE);
				}
				catalogsLL.setVisibility(View.GONE);
				cyDrugLV.setVisibility(View.VISIBLE);
				searchDrugList.clear();
				searchAdapter.notifyDataSetChanged();

				// Stored trimmed and upper-cased, so "ab " and "AB" send the same name; MyHandler
				// compares this field with the name echoed back in each reply.
				drugName = s.toString().trim().toUpperCase(); // 药品名称
				myPageNumber = 1;
				recomPageNumber = 1; // 换了药品另搜就刷新为第一页
				showCatalog = 0;
				catalogId = "";
				// One thread starts per edit, and replies can arrive in any order, which is why
				// case 90 in MyHandler drops replies whose name no longer matches.
				new loadCyDrugsThread().start();
			}
		};

		mSearchET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus decides where parsed results go. With focus the search list shows and
				// showCatalog becomes 0; without it the catalog panel returns and showCatalog
				// becomes 1.
				if (hasFocus) {
					// 获得焦点时，仅搜索列表可见
					cancelSearchTV.setVisibility(View.VISIBLE);
					// An empty hint while typing; the 14 dip size span is kept so the hint size
					// matches the unfocused state.
					SpannableString ss = new SpannableString(""); // 定义hint的值
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true); // 定义hint的大小
					ss.setSpan(ass, 0, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置hint的大小
					// 通过setHint设置提示文字的内容
					mSearchET.setHint(ss);
					catalogsLL.setVisibility(View.GONE);
					searchDrugLV.setVisibility(View.VISIBLE);
					showCatalog = 0; // 搜索显示

				} else {
					catalogsLL.setVisibility(View.VISIBLE);
					searchDrugLV.setVisibility(View.GONE);
					showCatalog = 1; // 0-非目录 1-目录
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索药名"); // 定义hint的值
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true); // 定义hint的大小
					ss.setSpan(ass, 0, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置hint的大小
					// 通过setHint设置提示文字的内容
					mSearchET.setHint(ss);
				}
			}
		});

		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The search key only hides the keyboard, because the text watcher has
						// already started the search.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 回车之后 隐藏软键盘
							cancelSearchTV.setVisibility(View.VISIBLE);
							hideSoftKeyboard(); // 隐藏软键盘
							return true;
						}
						return false;
					}
				});

		mSearchET.addTextChangedListener(watcher0);
		drugType = "ZCY";
		initCatalogView();

		initCarNum();
		showCatalog = 1;
		// A non-empty prescriptionId loads that prescription's items into the cart in the
		// background.
		if (!"".equals(prescriptionId)) { // 说明是从历史处方过来的
			new GetDoctorPatientPrescriptionThread().start();
		}
		// The catalog reply goes through message 91 to parseCyCatalogs and then message 22 to
		// refreshTop1Catalogs, which loads the first catalog's drugs.
		loadCyCatalogs();
	}

	/**
	 * 关闭键盘事件
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	// Target of the ViewInject click bindings. The close button and the cart icon both call
	// showShoppingCar, which toggles the panel.
	public void click(View view) {
		switch (view.getId()) {
		case R.id.buy_iv:
			showShoppingCar();
			break;
		case R.id.tv_gotouse: // 去启用
			Intent intent0 = new Intent();
			intent0.setClass(context, NewPartnerDrugActivity.class);
			startActivity(intent0);
			break;
		case R.id.done_btn:
			configPrescription();
			break;
		case R.id.tv_close:
			showShoppingCar();
			break;
		case R.id.tv_clear:
			clearShoppingCar();
			break;
		case R.id.tv_cancel_search:
			cancelSearch();
			break;
		case R.id.tv_continue_search: // 清除搜索内容
			mSearchET.setText("");
			break;
		case R.id.toback: // 返回启动的地方
			// Leaving with drugs in the cart asks first: rl_cancel closes the screen and
			// rl_confirm only closes the dialog. An empty cart closes the screen at once.
			if (mMedicineCar != null && mMedicineCar.size() > 0) {
				existDialog = new DialogSelect(context,
						"您已添加药品，确定放弃吗？", "", "继续编辑", "放弃",
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.rl_cancel:
									existDialog.dismiss();
									finish();
									break;
								case R.id.rl_confirm:
									existDialog.dismiss();
									break;
								}
							}
						});
				existDialog.show();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	// setText("") runs the text watcher at once, which hides the catalog panel and starts a
	// request. The lines after it restore the catalog layout and showCatalog, so they must stay
	// after the setText call.
	private void cancelSearch() {
		hideSoftKeyboard();
		mSearchET.setText(""); // 清空文本
		drugName = "";
		mSearchET.clearFocus(); // 清除输入焦点
		searchDrugList.clear();
		searchAdapter.notifyDataSetChanged();
		showCatalog = 1; // 0-非目录 1-目录
		cleanTV.setVisibility(View.GONE);
		catalogsLL.setVisibility(View.VISIBLE);
		searchDrugLV.setVisibility(View.GONE);
	}

	// Quantities are set to zero in both drug lists as well as emptying the cart, because rows
	// outside the cart may still carry counts. initCarNum then resets the badge and total, and
	// showShoppingCar toggles the panel.
	private void clearShoppingCar() {
		existDialog = new DialogSelect(context, "确定清空已选药品吗？", "", "确定",
				"取消", new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							mMedicineCar.clear();
							carAdapter.notifyDataSetChanged();
							for (Medicine medicine : cyDrugList) {
								medicine.setQty(0);
							}
							cyAdapter.notifyDataSetChanged();
							for (Medicine medicine : searchDrugList) {
								medicine.setQty(0);
							}
							searchAdapter.notifyDataSetChanged();
							initCarNum();
							showShoppingCar();
							break;
						}
					}
				});
		existDialog.show();
	}

	/**
	 * 点击"开处方"，把已选药品带到下一页
	 */
	private void configPrescription() {
		// Reuses the activity's own launching intent, so the extras it arrived with travel on
		// beside the new ones. Result code 50 ends this screen when the next one returns
		// RESULT_OK.
		int sum = 0;
		for (Medicine medicine : mMedicineCar) {
			sum += medicine.getQty(); // 数量求和
		}
		// A cart whose quantities add up to 0 only shows a toast; entries with qty 0 are skipped
		// when the list is built.
		if (sum >= 1) {
			List<Drug> list = new ArrayList<Drug>();
			for (Medicine medicine : mMedicineCar) {
				if (medicine.getQty() > 0) {
					Drug drug = new Drug();
					drug.setDrugName(medicine.getName());
					drug.setDrugId(medicine.getDrugId());
					// Null fields become 0 or an empty string, so the JSON from
					// JsonUtil.getDrugJson carries plain values; for example, a drug with no price
					// goes out with unitPrice 0.0.
					Double unitPrice = medicine.getUnitPrice();
					if (unitPrice == null) {
						unitPrice = 0.0;
					}
					drug.setUnitPrice(unitPrice);
					drug.setPic(medicine.getPic() != null ? medicine.getPic()
							: "");
					drug.setSpec(medicine.getSpec() != null ? medicine
							.getSpec() : "");
					drug.setSupplier(medicine.getSupplier() != null ? medicine
							.getSupplier() : "");
					drug.setUsage(medicine.getUsage() != null ? medicine
							.getUsage() : "");
					drug.setDosage(medicine.getDosage() != null ? medicine
							.getDosage() : "");
					drug.setSpecialUsage(medicine.getSpecialUsage() != null ? medicine
							.getSpecialUsage() : "");
					drug.setUnit(medicine.getUnit() != null ? medicine.getUnit()
							: ""); // 药品单位
					drug.setQty(medicine.getQty());
					drug.setPar(medicine.getPar() != null ? medicine.getPar()
							: 0); // 处方药
					drug.setTakeUnit(medicine.getTakeUnit()); // 取药方式
					list.add(drug);
				} else {
					continue;
				}
			}
			Log.e("当前Json", JsonUtil.getDrugJson(list));
			intent.putExtra("dataJson", JsonUtil.getDrugJson(list));
			intent.putExtra("diagnosis", diagnosis);
			intent.putExtra("actualPatientId", actualPatientId == null ? ""
					: actualPatientId);
			intent.putExtra("doctorAccountNo", doctorAccountNo);
			intent.putExtra("fromPage", "medicalInquiry");
			intent.putExtra("backToPage", backToPage == null ? "" : backToPage); // 返回之前的界面
			// A blank patient id sends the user to choose a patient first; otherwise the record
			// editing screen opens directly.
			if (UtilString.isBlank(actualPatientId)) { // 为空，调新建ActualPatient的
				intent.setClass(PrescribeXYActivity.this,
						ActualPatientSelectActivity.class);
			} else { // 不为空，说明接着问诊，就进编辑病历页面
				intent.setClass(PrescribeXYActivity.this,
						MedicalRecordEditActivity.class);
			}
			// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of the
			// target in the task instead of stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivityForResult(intent, 50);
		} else {
			Toast.makeText(PrescribeXYActivity.this, "请选择药品",
					Toast.LENGTH_SHORT).show();
		}
	}

	// The adapter is refreshed before showing, because quantities may have changed through the
	// drug lists while the panel was hidden. INVISIBLE keeps the panel's layout space.
	private void showShoppingCar() {
		if (shoppingCarShowed == 0) {
			shoppingCarShowed = 1;
			carAdapter.notifyDataSetChanged();
			carLL.setVisibility(View.VISIBLE);
		} else {
			shoppingCarShowed = 0;
			carLL.setVisibility(View.INVISIBLE);
		}
	}

	// Applies a quantity returned by the instruction screen to every matching entry in the three
	// lists, then makes sure the cart holds the drug: the catalog instance is added if there is
	// one, otherwise the search instance. Example: a drug shown only in the search results comes
	// back with qty 2 and is not yet in the cart, so the search entry gets qty 2 and is appended
	// to the cart.
	private void refreshQtyFromInstruction(String drugId, int qty) {
		boolean find = false;
		for (Medicine medicine : cyDrugList) {
			if (medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
			}
		}
		for (Medicine medicine : searchDrugList) {
			if (medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
			}
		}
		for (Medicine medicine : mMedicineCar) {
			if (medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				find = true;
			}
		}
		if (!find) {
			for (Medicine medicine : cyDrugList) {
				if (medicine.getDrugId().equals(drugId)) {
					mMedicineCar.add(medicine);
					find = true;
					break;
				}
			}
		}
		if (!find) {
			for (Medicine medicine : searchDrugList) {
				if (medicine.getDrugId().equals(drugId)) {
					mMedicineCar.add(medicine);
					break;
				}
			}
		}
		notifyListView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; any other result code leaves the state unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11: // 备注
				if (null != data) {
					data.getStringExtra("content");
				}
				break;
			// Return from the confirm screen. A blank prescriptionId stops here; otherwise the
			// cart is emptied and refilled from the server, using the history endpoint when
			// isHistory is true.
			case 27:// XY,配药保存成功
				if (null != data) {
					Log.e("PrescribeAdjustZYActivity", "out");

					prescriptionId = data.getStringExtra("prescriptionId");
					diagnosis = data.getStringExtra("diagnosis");
					actualPatientId = data.getStringExtra("actualPatientId");
					boolean isHistory = data.getBooleanExtra("isHistory", false); // 是否是历史过来的
					if (UtilString.isBlank(prescriptionId)) { // 为空就不处理了
						return;
					}
					mMedicineCar.clear();
					carAdapter.notifyDataSetChanged();
					if (isHistory) {
						new GetDoctorPatientPrescriptionThread().start();
					} else {
						new GetPrescriptionDetailThread().start();
					}
				}
				break;
			case 37:
				if (data != null) {
					int qty = data.getIntExtra("qty", 0);
					String drugId = data.getStringExtra("drugId");
					refreshQtyFromInstruction(drugId, qty);
				}
				break;
			case 50: // 信息完善
				finish(); // 结束当前
				break;
			}
		}
	}

	// Runs for message 101 after a history prescription is copied into the cart: it opens the cart
	// panel and refreshes all lists and the badge.
	private void afterCallPre() {
		carLL.setVisibility(View.VISIBLE);
		notifyListView();
	}

	private void loadError() {
		hideLoadingDialog();
		Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
	}

	// A JSON error, a missing errorCode or a code other than ACK falls through to message 100. A
	// defaultCatalogId is saved for this doctor and becomes catalogId only when none is set yet.
	// On ACK, Gson maps the whole reply and message 22 builds the catalog list.
	private void parseCyCatalogs(String resultJsonStr) {
		try {
			JSONObject jo = new JSONObject(resultJsonStr);
			String ack = jo.getString("errorCode");
			if (jo.has("defaultCatalogId")) { // 返回了默认目录ID
				saveDefaultCatalog(jo.getString("defaultCatalogId"),
						jo.getString("defaultCatalogName"));
				if (UtilString.isBlank(catalogId)) { // 有默认的,就直接选中默认的
					catalogId = jo.getString("defaultCatalogId");
					catalogName = jo.getString("defaultCatalogName");
				}
			}
			if (!Util.isEmpty(ack) && ack.equals("ACK")) {
				drugCatalogList = new Gson().fromJson(resultJsonStr,
						DrugCatalogList.class);
				if (drugCatalogList != null) {
					top1List = drugCatalogList.getCatalogs();
				}
				handler.sendEmptyMessage(22);
				return;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}

	// Message 99 goes out first, so the pull-up indicator stops whatever the outcome. Page 1
	// clears both lists and posts 25 at once so stale rows disappear. Duplicates by drugId are
	// dropped within one page only, and a missing totalPages counts as 1. Example: a page with ids
	// A, B, A adds A and B.
	private void parseDrugs(String resultJsonStr) {
		handler.sendEmptyMessage(99);
		try {
			Log.e("全科用药===", resultJsonStr);
			JSONObject jo = new JSONObject(resultJsonStr);
			String ack = jo.getString("errorCode");
			if (!Util.isEmpty(ack) && ack.equals("ACK")) {
				if (1 == myPageNumber) {
					cyDrugList.clear(); // 清掉全科用药
					searchDrugList.clear(); // 清掉搜索列表
					handler.sendEmptyMessage(25);
				}
				if (jo.has("totalPages")) {
					totalPages = jo.getInt("totalPages");
				} else {
					totalPages = 1;
				}
				JSONArray ja = jo.getJSONArray("drugs");
				if (null != ja && ja.length() > 0) {
					Map<String,String> filterDrugIds = new HashMap<String,String>();
					for (int i = 0; i < ja.length(); i++) {
						Medicine medicine = genMedicine(ja.getJSONObject(i));
						if (medicine != null && !filterDrugIds.containsKey(medicine.getDrugId())) {
							if (showCatalog == 1) {
								cyDrugList.add(medicine);
							} else {
								searchDrugList.add(medicine); // 搜索出来的药品列表
							}
							filterDrugIds.put(medicine.getDrugId(), medicine.getDrugId());
						}
					}
				}
				handler.sendEmptyMessage(25); // 刷新
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}

	// Called for message 98 after a picture download, so rows rebind and pick up the cached
	// bitmap.
	private void refreshListImg() {
		cyAdapter.notifyDataSetChanged();
	}

	// 因为listView关闭了刷新动画，所以放到handler处理
	private void closeLoading() {
		cyDrugLV.onRefreshComplete();
	}

	// 更新UI
	private void refreshCyDrugs() {
		// Cart quantities are copied onto the catalog rows before notifying, so a freshly loaded
		// page shows the drugs already picked.
		hideLoadingDialog();
		syncCarQtyToAll();
		if (showCatalog == 1) { // 显示到主目录
			cyAdapter.notifyDataSetChanged();
		} else { // 显示搜索
			searchAdapter.notifyDataSetChanged();
		}
	}

	private void searchDrugs() {
		new loadCyDrugsThread().start();
	}

	// Rebuilds the names from top1List, then selects and loads the first catalog.
	// loadDrugsByCatalog overwrites catalogId, so the page shown is the first catalog's even when
	// a default was stored. With an empty list, selectedCatalog keeps its previous value.
	private void refreshTop1Catalogs() {
		top1NameList.clear();
		if (null != top1List && top1List.size() > 0) {
			for (DrugCatalog catalog : top1List) {
				top1NameList.add(catalog.getCatalogName());
			}
			selectedCatalog = top1NameList.get(0); // 默认第一个,top1List.get(0)
			loadDrugsByCatalog(top1List.get(0));
		}
		catalogAdapter.setSelectedItem(selectedCatalog);
		catalogAdapter.notifyDataSetChanged();
	}

	private void getDrugError() {
		loadingDialog2.hide(); // 隐藏掉加载中
	}

	// Refreshes every adapter and recounts the badge and total; message 1 and
	// refreshQtyFromInstruction use it after quantities change.
	private void notifyListView() {
		searchAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		carAdapter.notifyDataSetChanged();
		initCarNum(); // 在所有数据变动也需要更新
	}

	// Shows the text only when message 35 carries a non-empty String.
	private void showAddCommonError(Message message) {
		if (message.obj instanceof String) {
			String errorText = (String) message.obj;
			if (errorText != null && errorText.length() > 0) {
				Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void hideLoading() {
		loadingDialog2.hide();
	}

	// Expects catalogList to hold at least one name; get(0) on an empty list throws
	// IndexOutOfBoundsException.
	private void initListData() {
		selectedCatalog = catalogList.get(0);
		initCarNum();
	}

	/**
	 * 将选中的药品的数量同步到全科用药表显示
	 */
	private void syncCarQtyToAll() {
		// Each catalog row takes the quantity of the first cart entry with the same drugId. Rows
		// not in the cart keep their current count, and the search list is not touched. Any
		// exception, such as from a null drugId, is printed, and the rows not yet reached keep
		// their counts.
		try {
			for (Medicine allCY : cyDrugList) {
				for (Medicine similarCY : mMedicineCar) {
					if (allCY.getDrugId().equals(similarCY.getDrugId())) {
						allCY.setQty(similarCY.getQty());
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// For each list item whose drugId is still in selectedDrugMap, the item takes the passed
	// quantity and replaces the passed instance in the cart, and the id leaves the map, so each
	// drug is swapped only once. Replaced items move to the end: cart [A', B'] and list [B] give
	// cart [A', B]. contains and remove rely on Medicine's equals.
	private void removeSelectedFromMap(List<Medicine> list) {
		if (list == null || list.size() <= 0) {
			return;
		}
		if (selectedDrugMap == null || (selectedDrugMap != null && selectedDrugMap.size() <= 0)) {
			return;
		}
		List<Medicine> tempMedicineCar = new ArrayList<Medicine>();
		tempMedicineCar.addAll(mMedicineCar);
		List<Medicine> orgList = new ArrayList<Medicine>();
		for (Medicine medicine : list) {
			String drugId = medicine.getDrugId();
			if (selectedDrugMap.containsKey(drugId)) {
				Medicine selectedMedicine = selectedDrugMap.get(drugId);
				medicine.setQty(selectedMedicine.getQty());
				if (tempMedicineCar.contains(selectedMedicine)) {
					tempMedicineCar.remove(selectedMedicine);
				}
				selectedDrugMap.remove(drugId);
				orgList.add(medicine);
			}
		}
		mMedicineCar.clear();
		mMedicineCar.addAll(tempMedicineCar);
		mMedicineCar.addAll(orgList);
	}

	// Recounts the badge and total only when the edited medicine is in the cart, as decided by
	// contains and Medicine's equals; a null argument does nothing.
	private void resetCar(Medicine currentMedicine) {
		if (null == currentMedicine) {
			return;
		}
		boolean contains = mMedicineCar.contains(currentMedicine);
		if (!contains) {
			return;
		}
		initCarNum();
	}

	/**
	 * 初始化购物车数量
	 */
	private void initCarNum() {
		// Adds up quantities for the badge and quantity times price for the total, skipping null
		// prices. Example: qty 2 at 12.5 and qty 1 with no price give badge 3 and total 25.0. The
		// badge is hidden when the sum is 0.
		int sum = 0;
		double totalPrice = 0;
		for (Medicine medicine : mMedicineCar) {
			sum += medicine.getQty(); // 数量求和
			if (medicine.getUnitPrice() != null) {
				totalPrice += medicine.getQty() * medicine.getUnitPrice();
			}
		}
		mTotalTV.setText("" + sum);
		if (sum > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			mTotalTV.setVisibility(View.INVISIBLE);
		}
		if (totalPrice >= 0) {
			// Rounded to two decimal places by NumberUtils before the label is set.
			totalPrice = NumberUtils.numberFormat(totalPrice, 2);
			totalPriceTV.setText("合计：" + totalPrice + "元");
		}
	}

	// Sends the cart list itself as a Serializable extra together with dataJson; the RESULT_OK
	// reply arrives as request code 27 in onActivityResult.
	private void toConfirmXY(String diagnosis) {
		Intent intent = new Intent();
		intent.putExtra("dataJson", dataJson);
		intent.putExtra("list", (Serializable) mMedicineCar);
		intent.setClass(PrescribeXYActivity.this,
				PrescribeLastConfirmXYActivity.class);
		startActivityForResult(intent, 27);
	}

	// Row views carry a two-level tag chain: the clicked view's tag is the amount TextView, and
	// that TextView's tag is the drugId. Views that lack either tag are ignored. Both plus and
	// minus cases pass the layout stored under the minus key, which the quantity methods show or
	// hide.
	@Override
	public void onClick(View v) {
		if (v.getTag() != null && v.getTag() instanceof TextView) { // 与setTag是对应的
			TextView amount_text = (TextView) v.getTag();
			if (amount_text.getTag() != null) {
				String drugId = (String)amount_text.getTag();
				switch (v.getId()) {
				case R.id.minus_iv: // 减号
					RelativeLayout rl0 = (RelativeLayout) v.getTag(R.id.minus_iv);
					minusMedicineQty(false, drugId, 0, amount_text, rl0);
					break;
				case R.id.minus_iv_atcar: // 减号
					RelativeLayout rl1 = (RelativeLayout) v.getTag(R.id.minus_iv_atcar);
					minusMedicineQty(true, drugId, 0, amount_text, rl1);
					break;
				case R.id.plus_iv: // +号
					RelativeLayout rl22 = (RelativeLayout) v.getTag(R.id.minus_iv);
					plusMedicineQty(false, drugId, 0, amount_text, rl22);
					break;
				case R.id.plus_iv_atcar: // +号
					RelativeLayout rl2 = (RelativeLayout) v.getTag(R.id.minus_iv_atcar);
					plusMedicineQty(true, drugId, 0, amount_text, rl2);
					break;
				case R.id.format: // 规格
					showInstruction(drugId);
					break;
				case R.id.tv_spec:
					showInstruction(drugId);
					break;
				case R.id.tv_supplier:
					showInstruction(drugId);
					break;
				case R.id.name: // 使用方法
					showInstruction(drugId);
					break;
				case R.id.iv_member_icon: // 药品说明书
					showInstruction(drugId);
					break;
				default:
					break;
				}
			}
		}
	}

	// Looks the drug up only in cyDrugList. For a drug not found there, only drugId is sent and
	// the instruction screen gets no medicine or qty extra.
	private void showInstruction(String drugId) {
		Medicine medicine = null;
		if (cyDrugList != null) {
			for (Medicine m : cyDrugList) {
				if (m.getDrugId().equals(drugId)) {
					medicine = m;
					break;
				}
			}
		}
		Intent intent = new Intent();
		intent.setClass(PrescribeXYActivity.this, DrugInstructionActivity.class);
		intent.putExtra("drugId", drugId);
		if (medicine != null) {
			intent.putExtra("medicine", medicine);
			intent.putExtra("qty", medicine.getQty());
		}
		startActivityForResult(intent, 37);
	}

	// Precondition: drugId must be in the cart, the catalog list or the search list, searched in
	// that order; otherwise selectedMedicine stays null and the calls below throw. The quantity
	// stops at 0, the new value is copied to the first matching catalog and search rows, and at 0
	// the drug leaves the cart and its count and minus views are hidden. Callers pass sum as 0, so
	// the badge shows the cart total.
	private void minusMedicineQty(boolean isCarClick, String drugId,
			int sum, TextView amount_tv, RelativeLayout line1_rl) {
		boolean isMedicineCar = true;
		Medicine selectedMedicine = null;
		for (Medicine m : mMedicineCar) {
			if (m.getDrugId().equals(drugId)) {
				selectedMedicine = m;
				break;
			}
		}
		if (selectedMedicine == null) {
			for (Medicine m : cyDrugList) {
				if (m.getDrugId().equals(drugId)) {
					selectedMedicine = m;
					break;
				}
			}
		}
		if (selectedMedicine == null) {
			for (Medicine m : searchDrugList) {
				if (m.getDrugId().equals(drugId)) {
					selectedMedicine = m;
					break;
				}
			}
		}
		if (selectedMedicine.getQty() > 0) {
			selectedMedicine.setQty(selectedMedicine.getQty() - 1);
			amount_tv.setText("" + selectedMedicine.getQty());
		}
		for (Medicine m : cyDrugList) {
			if (m.getDrugId().equals(drugId)) {
				m.setQty(selectedMedicine.getQty());
				break;
			}
		}
		for (Medicine m : searchDrugList) {
			if (m.getDrugId().equals(drugId)) {
				m.setQty(selectedMedicine.getQty());
				break;
			}
		}
		if (selectedMedicine.getQty() > 0) {
			amount_tv.setTextColor(getResources().getColor(
					R.color.green_default));
		} else {
			amount_tv.setTextColor(getResources().getColor(
					R.color.news_title_color));
		}
		isMedicineCar = mMedicineCar.contains(selectedMedicine);
		if (selectedMedicine.getQty() == 0) {// 数量为0则移除集合
			if (isMedicineCar) {
				mMedicineCar.remove(selectedMedicine);
			}
			amount_tv.setVisibility(View.INVISIBLE);
			line1_rl.setVisibility(View.INVISIBLE);
		}
		for (Medicine medicine : mMedicineCar) {
			sum += medicine.getQty(); // 数量求和
		}
		mTotalTV.setText("" + sum);
		if (sum > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			mTotalTV.setVisibility(View.INVISIBLE);
			// The total price label is rewritten here only when the cart becomes empty; otherwise
			// it keeps its old value until initCarNum runs.
			totalPriceTV.setText("合计：0.0元");
		}
		carAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		searchAdapter.notifyDataSetChanged();

	}

	// Finds the drug in the cart first, then the catalog list, then the search list, and appends
	// that same instance to the cart if it was not there, so the row and the cart share one
	// object. No upper limit is applied here, stock included. Example: an empty cart and a plus
	// tap on a drug with qty 0 give qty 1, cart size 1 and badge 1.
	private void plusMedicineQty(boolean isCarClick, String drugId,
			int sum, TextView amount_tv, RelativeLayout line1_rl) {
		boolean isMedicineCar = false;
		Medicine selectedMedicine = null;
		for (Medicine m : mMedicineCar) {
			if (m.getDrugId().equals(drugId)) {
				isMedicineCar = true;
				selectedMedicine = m;
				break;
			}
		}
		if (selectedMedicine == null) {
			for (Medicine m : cyDrugList) {
				if (m.getDrugId().equals(drugId)) {
					selectedMedicine = m;
					break;
				}
			}
		}
		if (selectedMedicine == null) {
			for (Medicine m : searchDrugList) {
				if (m.getDrugId().equals(drugId)) {
					selectedMedicine = m;
					break;
				}
			}
		}
		if (!isMedicineCar) {
			mMedicineCar.add(selectedMedicine); // 不在购物车中才添加
		}
		selectedMedicine.setQty(selectedMedicine.getQty() + 1);
		for (Medicine medicine : mMedicineCar) {
			sum += medicine.getQty(); // 数量求和
		}
		mTotalTV.setText("" + sum);

		if (sum > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			mTotalTV.setVisibility(View.INVISIBLE);
		}
		amount_tv.setText("" + selectedMedicine.getQty());
		if (selectedMedicine.getQty() > 0) {
			amount_tv.setTextColor(getResources().getColor(
					R.color.green_default));
		} else {
			amount_tv.setTextColor(getResources().getColor(
					R.color.news_title_color));
		}
		// Rows in the drug lists reveal the count and minus views on the first plus tap; cart rows
		// leave theirs as they are.
		if (!isCarClick) { // 不是购物车里点的就显示.
			amount_tv.setVisibility(View.VISIBLE);
			line1_rl.setVisibility(View.VISIBLE);
		}
		carAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		searchAdapter.notifyDataSetChanged();
	}

	// Cart rows are inflated fresh on each getView call, so listeners and tags are never carried
	// over from a recycled view.
	private class ShoppingCarAdater extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Medicine> mList;
		private Context context;

		ShoppingCarAdater(Context context, List<Medicine> firstList) {
			this.inflater = LayoutInflater.from(context);
			this.mList = firstList;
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
		public Medicine getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Row ids are not used by this screen; each row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Medicine medicine = mList.get(position);
			convertView = inflater.inflate(R.layout.adapter_shoppingcar, null);
			TextView drug_name_tv = (TextView) convertView
					.findViewById(R.id.name);
			final RelativeLayout minus_rl = (RelativeLayout) convertView
					.findViewById(R.id.minus_iv_atcar);
			final RelativeLayout plus_rl = (RelativeLayout) convertView
					.findViewById(R.id.plus_iv_atcar);
			final TextView amount_tv = (TextView) convertView
					.findViewById(R.id.amount_tv_atcar);

			// The drugId goes on the amount view and the amount view goes on both buttons, forming
			// the chain that onClick walks.
			amount_tv.setTag(medicine.getDrugId());
			minus_rl.setTag(amount_tv); // 两个建立关联，减号操作 amount_tv
			minus_rl.setTag(R.id.plus_iv_atcar, plus_rl);
			minus_rl.setTag(R.id.minus_iv_atcar, minus_rl);

			plus_rl.setTag(amount_tv); // 两个建立关联，加号操作
			plus_rl.setTag(R.id.plus_iv_atcar, plus_rl);
			plus_rl.setTag(R.id.minus_iv_atcar, minus_rl);

			convertView.setTag(amount_tv);

			minus_rl.setOnClickListener(PrescribeXYActivity.this);
			plus_rl.setOnClickListener(PrescribeXYActivity.this);

			amount_tv
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								amount_tv.clearFocus();
								hideSoftKeyboard();
								return true;
							}
							return false;
						}
					});

			// Registered before the count is written below, so binding a row also fires the
			// watcher and posts message 10. Empty text counts as 0, and non-numeric text is
			// ignored.
			amount_tv.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String value = amount_tv.getText().toString();
					if (TextUtils.isEmpty(value)) {
						value = "0";
					}
					try {
						int qty = Integer.valueOf(value);
						medicine.setQty(qty);
						Message message = handler.obtainMessage(10);
						message.getData().putSerializable("updatedMedicine",
								medicine);
						handler.sendMessage(message);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
			});
			if (null != medicine) {
				if (null != medicine.getName()) {
					drug_name_tv.setText(medicine.getName());
				}
				amount_tv.setText("" + medicine.getQty());
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * 这个方法返回值就是getview所要加载的view类型
		 */
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
	}

	/**
	 * 药品列表（全科用药和搜索结果）的适配器
	 */
	private class DrugBuyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Medicine> mList;
		private Context context;

		DrugBuyAdapter(Context context, List<Medicine> firstList) {
			this.inflater = LayoutInflater.from(context);
			this.mList = firstList;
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
		public Medicine getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * 这个方法返回值就是getview所要加载的view类型
		 */
		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated fresh on each call; the whole bind sits in a try block that
			// catches only Resources.NotFoundException.
			convertView = inflater.inflate(
					R.layout.adapter_prescribe_right_drug_pick, null);
			TextView drug_name_tv = (TextView) convertView
					.findViewById(R.id.name);
			TextView format_tv = (TextView) convertView
					.findViewById(R.id.format);
			TextView drug_spec_tv = (TextView) convertView
					.findViewById(R.id.tv_spec);
			ImageView drug_img = (ImageView) convertView
					.findViewById(R.id.iv_member_icon);
			TextView supplier_tv = (TextView) convertView
					.findViewById(R.id.tv_supplier);
			final RelativeLayout minus_rl = (RelativeLayout) convertView
					.findViewById(R.id.minus_iv);
			final RelativeLayout plus_rl = (RelativeLayout) convertView
					.findViewById(R.id.plus_iv);
			final RelativeLayout ll_outofstock = (RelativeLayout) convertView
					.findViewById(R.id.rl_outofstock);
			final RelativeLayout ll_addqty = (RelativeLayout) convertView
					.findViewById(R.id.rl_add_qty);
			final TextView amount_tv = (TextView) convertView
					.findViewById(R.id.amount_tv);
			try {
				final Medicine medicine = mList.get(position);
				Integer stockQty = medicine.getStockQty();
				// Only a known stock of 0 or less shows the out-of-stock panel; a null stock is
				// treated as available.
				if (stockQty != null && stockQty <= 0) {
					ll_addqty.setVisibility(View.GONE);
					ll_outofstock.setVisibility(View.VISIBLE);
				} else {
					ll_addqty.setVisibility(View.VISIBLE);
					ll_outofstock.setVisibility(View.GONE);
				}

				// Sets the image from memory or disk when it is there; otherwise starts a
				// background download and leaves the view as inflated.
				downloadPic(drug_img, medicine.getPic());

				amount_tv.setTag(medicine.getDrugId());
				minus_rl.setTag(amount_tv); // 两个建立关联，减号操作 amount_tv
				minus_rl.setTag(R.id.plus_iv, plus_rl);
				minus_rl.setTag(R.id.minus_iv, minus_rl);

				plus_rl.setTag(amount_tv); // 两个建立关联，加号操作
				plus_rl.setTag(R.id.plus_iv, plus_rl);
				plus_rl.setTag(R.id.minus_iv, minus_rl);
				
				convertView.setTag(amount_tv);

				drug_img.setTag(amount_tv); // 药品图
				drug_img.setOnClickListener(PrescribeXYActivity.this);

				minus_rl.setOnClickListener(PrescribeXYActivity.this);
				plus_rl.setOnClickListener(PrescribeXYActivity.this);

				drug_name_tv.setTag(amount_tv);
				drug_name_tv.setOnClickListener(PrescribeXYActivity.this);

				supplier_tv.setTag(amount_tv); // 点击跳转说明书
				supplier_tv.setOnClickListener(PrescribeXYActivity.this);

				amount_tv
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									amount_tv.clearFocus();
									hideSoftKeyboard();
									return true;
								}
								return false;
							}
						});

				// As in the cart adapter, this watcher is attached before the count is written
				// below, so every bind posts message 10 with this medicine.
				amount_tv.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						String value = amount_tv.getText().toString();
						if (TextUtils.isEmpty(value)) {
							value = "0";
						}
						try {
							int qty = Integer.valueOf(value);
							medicine.setQty(qty);
							Message message = handler.obtainMessage(10);
							message.getData().putSerializable(
									"updatedMedicine", medicine);
							handler.sendMessage(message);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

					}
				});

				if (null != medicine) {
					if (null != medicine.getName()) {
						drug_name_tv.setText(medicine.getName());
					}

					// Drugs whose par is 1 get the news_title_color name; all others get
					// green_default.
					if (medicine.getPar() != null && medicine.getPar() == 1) {
						drug_name_tv.setTextColor(getResources().getColor(
								R.color.news_title_color));
					} else {
						drug_name_tv.setTextColor(getResources().getColor(
								R.color.green_default));
					}
					if (null != medicine.getSpec()) {
						// Shown as spec/unit; for example, spec "10mg" and unit "box" give
						// "10mg/box".
						drug_spec_tv.setText(medicine.getSpec() + "/"
								+ medicine.getUnit());
					}
					if (null != medicine.getSupplier()) {
						supplier_tv.setText(medicine.getSupplier());
					}
					if (null != medicine.getUnitPrice()) {
						format_tv.setText("¥" + medicine.getUnitPrice());
					}

					amount_tv.setText("" + medicine.getQty()); // 其实就是个EditText
					// A quantity of 0 hides the count and the minus button, so only the plus
					// button remains.
					if (medicine.getQty() > 0) {
						amount_tv.setVisibility(View.VISIBLE);
						minus_rl.setVisibility(View.VISIBLE);
						amount_tv.setTextColor(getResources().getColor(
								R.color.green_default));
					} else {
						amount_tv.setTextColor(getResources().getColor(
								R.color.news_title_color));
						amount_tv.setVisibility(View.INVISIBLE);
						minus_rl.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	// Dismisses dialogs that may still be showing so they do not outlive the window.
	@Override
	protected void onDestroy() {
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
		if (null != existDialog) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 防止因为Activity被回收，丧失上下文而崩溃
	 */
	@SuppressLint("HandlerLeak")
	static class MyHandler extends Handler {
		/**
		 * The handler is static and holds the activity weakly, so queued messages do not keep a
		 * finished activity alive; once the activity has been collected, messages are dropped. It
		 * is created on the main thread in onCreate, so handleMessage runs there and may touch
		 * views.
		 */
		WeakReference<PrescribeXYActivity> mActivity;

		MyHandler(PrescribeXYActivity activity) {
			mActivity = new WeakReference<PrescribeXYActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribeXYActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 101: // 复制处方完成
				theActivity.afterCallPre();
				break;
			case 1:
				theActivity.notifyListView();
				break;
			case 0:
				theActivity.hideLoading();
				break;
			case 2: // 初始化数据
				theActivity.initListData();
				break;
			case 11:
				theActivity.initListData();
				break;
			case 20:
				theActivity.getDrugError();
				break;
			case 22: // top-1目录加载完成
				theActivity.refreshTop1Catalogs();
				break;
			case 24: // 全科用药，搜索
				theActivity.searchDrugs();
				break;
			case 25: // 加载完全科用药
				theActivity.refreshCyDrugs();
				break;
			case 35: // 添加常用药
				theActivity.showAddCommonError(msg);
				break;
			case 4:
				Toast.makeText(theActivity, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 90:
				String drugsJson = msg.getData().getString("resultJsonStr");
				// Each reply carries the name it was requested with; a reply for an older search
				// text is discarded.
				if (!TextUtils.equals(msg.getData().getString("drugName"), theActivity.drugName)) {
					break; // 已不是当前搜索内容的结果
				}
				theActivity.parseDrugs(drugsJson);
				break;
			case 91:
				String cyCatalogs = msg.getData().getString("resultJsonStr");
				theActivity.parseCyCatalogs(cyCatalogs);
				break;
			case 98: // 下载图片的
				theActivity.refreshListImg();
				break;
			case 99: // 关闭加载中
				theActivity.closeLoading();
				break;
			case 100: // 数据加载失败
				theActivity.loadError();
				break;
			case 10: // 修改购物车信息
				// The medicine travels in the message's data bundle; resetCar recounts only if it
				// is in the cart.
				Medicine updatedMedicine = (Medicine) msg.getData()
						.getSerializable("updatedMedicine");
				theActivity.resetCar(updatedMedicine);
				break;
			default:
				break;
			}
		}
	}

	// Fetches a history prescription and merges it. Items take the unit price of the matching
	// catalog row and set that row's quantity; items already in the cart take the cart's quantity,
	// and new ones are appended. These lists change on this worker thread before message 101 tells
	// the UI. Example: catalog A at 9.0, prescription A×2 and B×1, empty cart: A gets price 9.0,
	// catalog A shows 2, and the cart becomes [A, B].
	private class GetDoctorPatientPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", doctorAccountNo);
				param.put("prescriptionId", prescriptionId);
				String jsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.pharmacy.example/gateway/getDoctorPatientPrescriptionDetail.action", param);
				if (jsonStr != null && jsonStr.length() > 0) {
					Log.e("获取处方药品明细返回值", jsonStr);
					JSONObject json = new JSONObject(jsonStr);
					String ack = json.getString("errorCode");
					if (ack != null && ack.equals("ACK")) {
						JSONArray drugList = json.getJSONObject(
								"patientPrescription").getJSONArray("items");
						ArrayList<Medicine> tempDatas = new ArrayList<Medicine>();
						int length = drugList.length();
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								JSONObject drug = drugList.getJSONObject(i);
								if (drug != null) {
									tempDatas.add(genMedicine(drug));
								}
							}
						}
						for (Medicine allCY : cyDrugList) {
							for (Medicine similarCY : tempDatas) {
								if (allCY.getDrugId().equals(
										similarCY.getDrugId())) {
									similarCY
											.setUnitPrice(allCY
													.getUnitPrice());
									allCY.setQty(similarCY.getQty());
									break;
								}
							}
						}
						for (Medicine tempData : tempDatas) {
							boolean isExit = false;
							for (Medicine medicine : mMedicineCar) {
								if (tempData.getDrugId().equals(
										medicine.getDrugId())) {
									tempData.setQty(medicine.getQty());
									isExit = true;
									break;
								}
							}
							if (!isExit) {
								mMedicineCar.add(tempData);
							}
						}
						syncCarQtyToAll();
						handler.sendEmptyMessage(101);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// Same merge as GetDoctorPatientPrescriptionThread, but it reads the "prescription" object and
	// ends with message 1, which refreshes the lists without opening the cart panel.
	private class GetPrescriptionDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", doctorAccountNo);
				param.put("prescriptionId", prescriptionId);
				String jsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.pharmacy.example/gateway/getPrescriptionDetail.action", param);
				if (jsonStr != null && jsonStr.length() > 0) {
					Log.e("获取处方药品明细返回值", jsonStr);
					JSONObject json = new JSONObject(jsonStr);
					String ack = json.getString("errorCode");
					if (ack != null && ack.equals("ACK")) {
						JSONArray drugList = json.getJSONObject(
								"prescription").getJSONArray("items");
						ArrayList<Medicine> tempDatas = new ArrayList<Medicine>();
						if (drugList != null) {
							int length = drugList.length();
							if (length > 0) {
								for (int i = 0; i < length; i++) {
									JSONObject drug = drugList
											.getJSONObject(i);
									if (drug != null) {
										tempDatas.add(genMedicine(drug));
									}
								}
							}
						}
						for (Medicine allCY : cyDrugList) {
							for (Medicine similarCY : tempDatas) {
								if (allCY.getDrugId().equals(
										similarCY.getDrugId())) {
									similarCY
											.setUnitPrice(allCY
													.getUnitPrice());
									allCY.setQty(similarCY.getQty());
									break;
								}
							}
						}
						for (Medicine tempData : tempDatas) {
							boolean isExit = false;
							for (Medicine medicine : mMedicineCar) {
								if (tempData.getDrugId().equals(
										medicine.getDrugId())) {
									tempData.setQty(medicine.getQty());
									isExit = true;
									break;
								}
							}
							if (!isExit) {
								mMedicineCar.add(tempData);
							}
						}
						syncCarQtyToAll();
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	private void refreshListView() {
		loadCyDrugs();
	}

	/**
	 * 处方中加载CY分类
	 */
	private void loadCyCatalogs() {
		new getCyCatalogsThread().start();
	}

	// Clicks index top1NameList and top1List with the same position, relying on
	// refreshTop1Catalogs filling both in the same order.
	private void initCatalogView() {
		catalogAdapter = new CatalogAdapter(this, top1NameList, selectedCatalog, "");
		top1LV.setAdapter(catalogAdapter);
		top1LV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				selectedCatalog = top1NameList.get(position);
				catalogAdapter.setSelectedItem(selectedCatalog);
				catalogAdapter.notifyDataSetChanged();
				loadDrugsByCatalog(top1List.get(position));
			}
		});
	}

	/**
	 * 点击目录，加载该目录的药品
	 * 
	 * @param catalog
	 */
	private void loadDrugsByCatalog(DrugCatalog catalog) {
		// Scrolls to the top, clears the catalog list and reloads from page 1. drugName is not
		// cleared, and loadCyDrugsThread prefers a non-blank name over catalogId, so any search
		// text still decides the results.
		catalogId = catalog.getCatalogId();
		catalogName = catalog.getCatalogName();
		// For the catalog named "全部", the name is looked up again in top1List by the same id.
		if (catalogName.equals("全部")) {
			for (DrugCatalog drugCatalog : top1List) {
				if (drugCatalog.getCatalogId().equals(catalogId)) {
					catalogName = drugCatalog.getCatalogName();
					break;
				}
			}
		}
		cyDrugLV.getRefreshableView().setSelection(0);
		cyDrugList.clear(); // 现在全科用药用分页加载了.所以需要先清空,切换了再加载.
		myPageNumber = 1; // 第一次是到第1页
		refreshListView();
	}

	/**
	 * 计算每行现实的高度和条数
	 * 
	 * @param column
	 *            每行个数
	 * @param gt_history
	 *            现实指的gridView
	 * @param adapter
	 *            数据源
	 */
	public static void calGridViewWidthAndHeigh(int column, GridView gt_history, CatalogGridAdapter adapter) {
		// Adds one item height per grid row: every column-th item closes a row, and a partly
		// filled last row adds one more. Example: column 3 with 7 items adds heights at items 3, 6
		// and 7, then 40 more. column must be greater than 0, since the modulo would divide by
		// zero.
		if (adapter == null) {
			return;
		}
		int totalHeight = 0; // listView的总高度
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View listitem = adapter.getView(i, null, gt_history);
			// measure(0, 0) uses unspecified measure specs, so each item reports its natural
			// height.
			listitem.measure(0, 0);
			int condition = i + 1;
			if (condition % column == 0) {
				totalHeight += listitem.getMeasuredHeight(); // 获取子项的高度
			}
			if (condition == count && condition % column != 0) { // 最后一行未排满
				totalHeight += listitem.getMeasuredHeight(); // 获取子项的高度
			}
		}
		totalHeight += 40;
		ViewGroup.LayoutParams params = gt_history.getLayoutParams();
		params.height = totalHeight;
		gt_history.setLayoutParams(params);
	}

	/**
	 * 保存默认分类
	 */
	private void saveDefaultCatalog(String defaultCatalogId, String defaultCatalogName) {
		// The keys include the doctor id, so each doctor keeps a separate default. commit writes
		// synchronously on the calling thread, which here is the main thread.
		SharedPreferences.Editor localEditor = getSharedPreferences().edit();
		localEditor.putString("defaultCatalogId_" + doctorAccountNo, defaultCatalogId);
		localEditor.putString("defaultCatalogName_" + doctorAccountNo, defaultCatalogName);
		localEditor.commit();
	}

	/**
	 * 处方中加载CY药品
	 */
	private void loadCyDrugs() {
		new loadCyDrugsThread().start(); // 全科用药
	}

	/**
	 * 把返回的单个Json转成药品
	 */
	private Medicine genMedicine(JSONObject drug) {
		// Later keys win: drugName overrides name, and supplier overrides manufacturerName.
		// availCustomPrice defaults to 1 when absent. drugId is required; without it, or when a
		// field has the wrong type, the JSONException is caught and null is returned, which
		// parseDrugs skips.
		try {
			Medicine med = new Medicine();
			if (drug.has("commissionStar")) {
				med.setStar(drug.getInt("commissionStar"));
			}
			if (drug.has("availCustomPrice")) {
				med.setAvailCustomPrice(drug.getInt("availCustomPrice"));
			} else {
				med.setAvailCustomPrice(1);
			}
			if (drug.has("commissionNewStar")) {
				med.setStarV2(drug.getDouble("commissionNewStar"));
			}
			if (drug.has("name")) {
				med.setName(drug.getString("name"));
			}
			if (drug.has("drugName")) {
				med.setName(drug.getString("drugName"));
			}
			med.setDrugId(drug.getString("drugId"));
			if (drug.has("spec")) {
				med.setSpec(drug.getString("spec"));
			}
			if (drug.has("unit")) {
				med.setUnit(drug.getString("unit"));
			}
			if (drug.has("manufacturerName")) {
				med.setSupplier(drug.getString("manufacturerName"));
			}
			if (drug.has("supplier")) {
				med.setSupplier(drug.getString("supplier"));
			}
			if (drug.has("unitPrice")) {
				med.setUnitPrice(drug.getDouble("unitPrice"));
			}
			if (drug.has("pic")) {
				med.setPic(drug.getString("pic"));
			}
			if (drug.has("par")) {
				med.setPar(drug.getInt("par"));
			}
			if (drug.has("stockQty")) { // 添加库存数量
				med.setStockQty(drug.getInt("stockQty"));
			}
			if (drug.has("qty")) { // 处方单中药品数量
				med.setQty(drug.getInt("qty"));
			}

			if (drug.has("takeUnit")) {
				med.setTakeUnit(drug.getString("takeUnit"));
			}
			if (drug.has("deliveryDelayTip")) { // 取药提示
				med.setDeliveryDelayTip(drug.getString("deliveryDelayTip"));
			}
			if (drug.has("specialUsage")) { // 药品用法
				med.setSpecialUsage(drug.getString("specialUsage"));
			}
			if (drug.has("usage")) { // 服法
				med.setUsage(drug.getString("usage"));
			}
			if (drug.has("dosage")) { // 用量
				med.setDosage(drug.getString("dosage"));
			}
			return med;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Asks for catalogs with filterStock set to 1. A non-empty reply goes to message 91; an empty
	// reply or any exception goes to message 100.
	private class getCyCatalogsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("filterStock", "1");
				String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/getCYCatalogs.action", param);
				if (jsonStr != null && jsonStr.length() > 0) {
					Message msg = handler.obtainMessage(91);
					msg.getData().putString("resultJsonStr", jsonStr);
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

	/**
	 * 处方中加载CY药品
	 */
	private class loadCyDrugsThread extends Thread {
		@Override
		public void run() {
			// Page, name and catalog are read from the shared fields when the thread runs, not
			// when it is created, so a quick later edit can change what an earlier thread sends.
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", doctorAccountNo);
				param.put("filterStock", "1");
				param.put("pageNumber", "" + myPageNumber);
				// The name captured here is echoed in the message so that MyHandler can tell
				// whether the reply is still current.
				String requestName = drugName;
				// A non-blank name takes priority; the catalog filter is sent only when no name is
				// set.
				if (!UtilString.isBlank(requestName)) { // 优先药品搜索
					param.put("drugName", requestName);
				} else if (!UtilString.isBlank(catalogId)) {
					param.put("catalogId", catalogId);
				}
				String jsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.pharmacy.example/gateway/getCYDrugs.action", param);
				if (jsonStr != null && jsonStr.length() > 0) {
					Message msg = handler.obtainMessage(90);
					msg.getData().putString("resultJsonStr", jsonStr);
					msg.getData().putString("drugName", requestName);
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

	// Downloads one picture, shrinks it when either side exceeds 250 pixels, stores it in
	// ImageCache under cacheKey, tells the list to refresh with message 98, and then writes it as
	// a PNG to filePath at the lowest thread priority.
	private class DownloadPicThread extends Thread {
		private String cacheKey;
		private String url;
		private String filePath;

		public DownloadPicThread(String cacheKey, String url, String filePath) {
			this.cacheKey = cacheKey;
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			Bitmap bm = null;
			try {
				URL aURL = new URL(url);
				InputStream stream = aURL.openStream();
				Bitmap tempBM = BitmapFactory.decodeStream(stream);
				stream.close();

				// Example: a 300×200 image becomes 144×144, so the aspect ratio is not kept; a
				// 200×200 image is kept as it is.
				if (tempBM.getWidth() > 250 || tempBM.getHeight() > 250) {
					bm = Bitmap.createScaledBitmap(tempBM, 144, 144, true);
					tempBM.recycle();
					tempBM = null;
				} else {
					bm = tempBM;
				}

				ImageCache.getInstance().save(cacheKey, bm);
			} catch (Exception e) {
				// A failed download, or a stream that decodes to null so that getWidth throws, is
				// recorded as a failure for this url, and nothing is saved.
				ImageCache.getInstance().recordDownloadFailure(url);
				e.printStackTrace();
			}

			if (bm != null) {
				handler.sendEmptyMessage(98); // 刷新下载完图片的listView
			}
			// Priority drops only after the refresh message is posted, so the visible update does
			// not wait on the file write.
			this.setPriority(Thread.MIN_PRIORITY);
			Thread.yield();
			if (bm != null) {
				// 以下是保存文件代码
				File f = new File(filePath);
				try {
					f.createNewFile();
					OutputStream outStream = new FileOutputStream(f);
					bm.compress(CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}
	}

	// Picks the source in this order: the memory cache, then the file in the drug picture folder,
	// then a background download. ImageCache's downloading set keeps the same url from being
	// fetched twice at once. An empty path shows the default icon. While a download runs the view
	// keeps whatever image it had, and message 98 later rebinds the rows.
	private void downloadPic(ImageView drug_img, String picPath) {
		if (!Util.isEmpty(picPath)) {
			String filePath = Environment.getExternalStorageDirectory()
					+ "/.pharmacysupplier/drug/";
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The file name is the path's last segment including its slash; for example,
			// "/a/b/c.png" adds "/c.png" to the folder.
			filePath = filePath
					+ picPath.substring(picPath.lastIndexOf("/")); // 文件夹+文件名
			String url = "http://image.pharmacy.example" + picPath;
			File f = new File(filePath);
			String key = UtilString.md5(url);
			if (ImageCache.getInstance().getBitmap(key) != null) { // 已加载到内存
				drug_img.setImageBitmap(ImageCache.getInstance().getBitmap(key));
			} else if (f.exists()) {
				Bitmap temp = BitmapUtil.getBitmap(filePath);
				if (temp != null) {
					ImageCache.getInstance().save(filePath, temp); // 加载到内存
					drug_img.setImageBitmap(ImageCache.getInstance().getBitmap(filePath));
				} else {
					// A file that exists but does not decode is fetched again from the image host.
					if (!ImageCache.getInstance().isDownloading(url)) {
						ImageCache.getInstance().addDownloadingUrl(url);
						DownloadPicThread downloadPicThread = new DownloadPicThread(filePath, url, filePath);
						downloadPicThread.start();
					}
				}
			} else {
				if (!ImageCache.getInstance().isDownloading(url)) {
					ImageCache.getInstance().addDownloadingUrl(url);
					new DownloadPicThread(filePath, url, filePath).start();
				}
			}
		} else {
			drug_img.setImageBitmap(defaultIcon);
		}
	}
}
