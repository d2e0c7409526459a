/*
 * Builds a prescription on one screen from patient details, a diagnosis, a drug list and dosing
 * inputs, and hands the finished Prescription to a preview screen. All server calls run on worker
 * threads through WebRequestUtils.synPost; they write results into this activity's fields and then
 * post numbered messages to MyHandler, which runs the matching UI method on the main thread.
 * Picker screens are opened with startActivityForResult, and their choices come back through
 * onActivityResult, keyed by request code. drugType and processingWay decide which sections are
 * shown and which values go into each price request. Patient and actual-patient rows are cached in
 * a local FinalDb.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.DrugSelectedGridAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity{
	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a
	 * finished activity reachable. When the activity has already been collected, the message is
	 * dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescriptionAddActivity> mActivity;
		MyHandler(PrescriptionAddActivity activity) {
			mActivity = new WeakReference<PrescriptionAddActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PrescriptionAddActivity c = mActivity.get();
			if(c == null) {
				return;
			}
			// Runs before the switch, so every message code, including unlisted ones, closes any
			// loading dialog that is showing.
			c.hideLoadingDialog();
			
			switch (msg.what)
			{
			case 1:
				c.afterPriceLoaded();
				break;
			// GetPriceThread posts code 8 as soon as its request returns or fails. The only effect
			// is the hideLoadingDialog call above.
			case 8:
				break;
			case 11:
				c.afterLoadActualPatient();
				break;
			case 12:
				c.refreshDrugSelectedGrid();
				break;
			// Code 13 comes from DrugSelectedGridAdapter, which receives this handler in
			// initGridView. It carries the id of the drug whose take-time row was tapped.
			case 13:
				String drugId = msg.getData().getString("drugId");
				c.showTakeTimeSelectForXY(drugId);
				break;
			case 14:
				c.toPrescriptionConfirmView();
				break;
			case 15:
				String errorMsg = msg.getData().getString("errorMsg");
				c.hasDrugOutOfStock(errorMsg);
				break;
			case 16:
				String em = msg.getData().getString("errorMsg");
				c.checkDrugStockError(em);
				break;
			case 20:
				c.showInquiryFeeSelect();
				break;
			case 21:
				c.popupTakeTimeDialog();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Set to this in onCreate before super.onCreate. Dialogs, toasts and system-service lookups
	 * use it.
	 */
	private Context context;
	private MyHandler handler;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV; 
	@ViewInject(id = R.id.title_tv)
	private TextView pageTitleTV; 
	@ViewInject(id=R.id.scrollView1)
	private ScrollView scrollView;

	@ViewInject(id = R.id.et_prescription_name)
	private EditText preNameET;//处方名称
	@ViewInject(id = R.id.et_inquiry_fee)
	private EditText inquiryFeeET;//出诊费
	@ViewInject(click = "click", id = R.id.tv_inquiry_fee_lab)
	private TextView inquiryFeeLabTV;//出诊费标签
	
	@ViewInject(id = R.id.rl_prescription_name)
	private RelativeLayout prescriptionNameRL;
	@ViewInject(id = R.id.rl_inquiry_fee)
	private RelativeLayout inquiryFeeRL;
	@ViewInject(id = R.id.rl_inquiry_fee_input)
	private RelativeLayout inquiryFeeInputRL;
	
	@ViewInject(id=R.id.rl_qty)
	private RelativeLayout qtyRL;
	@ViewInject(click = "click", id = R.id.rl_drug_add)
	private RelativeLayout drugAddRL;
	@ViewInject(id=R.id.rl_drug_list)
	private RelativeLayout drugListRL;
	@ViewInject(click = "click", id = R.id.rl_prescription_confirm)
	private RelativeLayout prescriptionConfirmRL;
	@ViewInject(id=R.id.rl_selected_patient_tip)
	private RelativeLayout selectedPatienetRL;
	@ViewInject(id=R.id.tv_selected_patient)
	private TextView selectedPatienetTV;
	
	@ViewInject(id=R.id.gv_drugs)     //gridview控件
	private GridView drugsGV; 
	/**
	 * Rebuilt by every initGridView call. It is given the current drugList reference and this
	 * activity's handler.
	 */
	private DrugSelectedGridAdapter drugSelectedAdapter;
	
	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;
	@ViewInject(id = R.id.et_mobile)
	private EditText mobileET;
	@ViewInject(click = "click",id = R.id.btn_sex)
	private Button sexET;
	@ViewInject(id = R.id.et_age)
	private EditText ageET;
	@ViewInject(click = "click", id = R.id.tv_usage)
	private TextView usageTV; 
	@ViewInject(click = "click", id = R.id.tv_dosage)
	private TextView dosageTV;
	@ViewInject(click = "click", id = R.id.tv_doctor_advice)
	private TextView doctorAdviceTV; 
	@ViewInject(click = "click", id = R.id.tv_memo)
	private TextView memoTV; 
	
	@ViewInject(id = R.id.et_drug_unit)
	private EditText drugTimesTV; //每次用量
	@ViewInject(id = R.id.et_processing_times)
	private EditText processingTimesTV; //每日次数
	@ViewInject(click = "click", id = R.id.rl_processing_way)
	private RelativeLayout processiongWayRL; //制法
	@ViewInject(id = R.id.tv_processing_way)
	private TextView processingWayTV;
	@ViewInject(id=R.id.tv_processing_unit)
	private TextView processingUnitTV; //计量单位
	@ViewInject(id = R.id.et_qty)
	private EditText qtyET;
	@ViewInject(id=R.id.rl_process_charges)
	private RelativeLayout processChargesRL; //制费
	@ViewInject(id = R.id.tv_process_charges)
	private TextView processChargesTV;
	@ViewInject(id=R.id.ll_processing0)
	private LinearLayout processingRL0;
	@ViewInject(id=R.id.ll_processing1)
	private LinearLayout processingRL1;
	@ViewInject(id=R.id.tv_process_charges_tips)
	private TextView processChargesTipsTV; //制费Tips
	@ViewInject(id = R.id.tv_orignal_total_price)
	private TextView oriPriceTV; //原价
	@ViewInject(id = R.id.tv_total_price)
	private TextView totalPriceTV; //总价
	@ViewInject(id = R.id.tv_prescription_sumary2)
	private TextView summaryTV;
	@ViewInject(id=R.id.tv_total_weight)
	private TextView totalWeightTV;//总重量
	
	@ViewInject(click = "click", id = R.id.iv_adjust_btn)
	private RelativeLayout adjustBtnRL;//调整药贴
	@ViewInject(click = "click", id = R.id.iv_patient_selected)
	private RelativeLayout patientSelectedTV;//选择患者
	@ViewInject(click = "click", id = R.id.tv_pick_patient)
	private TextView pickPatientTV;
	@ViewInject(click = "click", id = R.id.tv_diagnosis)
	private TextView diagnosisTV; //诊断病名
	
	@ViewInject(id = R.id.tv_usage_tip)
	private TextView usageTipTV;
	@ViewInject(id = R.id.rl_dosage)
	private RelativeLayout dosageRL;
	@ViewInject(id = R.id.rl_usage)
	private RelativeLayout usageRL;
	
	@ViewInject(id=R.id.tv_diagnosis_lab)
	private TextView diagnosisLabTV;
	@ViewInject(click = "click", id = R.id.rl_fuliao)
	private RelativeLayout fuliaoRL;//辅料
	@ViewInject(id=R.id.tv_fuliao_selected)
	private TextView fuliaoSelectedTV;
	@ViewInject(id=R.id.ll_take_days)
	private LinearLayout takeDaysLL; //煎服天数
	@ViewInject(id=R.id.tv_take_days)
	private TextView takeDaysTV;
	
	/**
	 * These fields mirror the patient and dosing inputs. The view texts are copied back into them
	 * at validation and confirm time, so between those points the field and the view can differ.
	 */
	private String mobile, fullname, sex, age, doctorAdvice,dosage,usage,diagnosis;
	private String drugType, remark,prescriptionName,inquiryFee,qty;
	/**
	 * totalPrice holds whatever total the server last returned for an accepted reply.
	 * afterPriceLoaded rewrites it as the two-place value from NumberUtils.numberFormat.
	 */
	private String totalPrice = "0.0",totalWeight="",doctorAccountNo,patientAccountNo,relatedOrderNo;
	private int drugQty=0;
	/**
	 * Per-dose price from the server. initSummary shows it and it is copied into the Prescription.
	 * null is treated as "0.0".
	 */
	private String unitPrice = "0.0";
	List<Drug> drugList = null;
	List<String> pricesList = null;
	/**
	 * Shown in the discount picker's title. GetPriceThread resets it to 0.0 when a reply has no
	 * totalCommission key.
	 */
	private Double totalCommission = 0.0;
	/**
	 * Set to 1 when the user asks for take-time choices before any have loaded.
	 * getTakeMedicineFrequencyThread then posts code 21 so the picker opens once the items arrive.
	 */
	private Integer takeTimeReset = 0;
	private ArrayList<String> takeTimeItems = new ArrayList<String>();
	private Intent intent;
	private FinalDb finalDb;
	private Patient patient;
	private ArrayList<ActualPatient> actualPatientList;
	private String actualPatientId;
	/**
	 * Taken from the launch intent. When true, cancelAdd returns RESULT_OK, and the flag is passed
	 * on to the drug-add screen.
	 */
	private boolean selectDrugFrist;
	/**
	 * When true, the patient sections are hidden, and toPrescriptionConfirmView blanks all patient
	 * fields instead of validating them.
	 */
	private boolean unSelectPatient;
	
	private String takeMedicineTime = "";
	private String advices = "";
	private String otherAdvices = "";
	private String dataJson;
	/**
	 * Opaque string returned by the drug-adjust screen (request 1). It is sent back unchanged when
	 * that screen is reopened.
	 */
	private String drugJsonStr = "";
	private SharedPreferences sharedata;
	/**
	 * Id of the drug whose special usage is being chosen. It is set in showTakeTimeSelectForXY and
	 * read when request 17 returns.
	 */
	private String currentDrugId="";
	
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	
	/**
	 * Integer code for the preparation method: 0 for 汤剂, 1 水丸, 2 散剂, 3 膏方, 6 大蜜丸, 7 小蜜丸 (see
	 * request 12). -1 comes from a launch intent without the extra. Values above 0 switch on the
	 * per-day and per-time dosing inputs.
	 */
	private Integer processingWay;
	private String processingCharges = "0.0";
	private String processingTips = "";
	private String takeQty = "";
	private String takeUnit = "";
	private String takeTimesDaily = "";
	private String takeUnitTips = "";
	private String deliveryTip = "";
	private Double deliveryLimit = 0.0;
	private String takeDays="";
	private String fuliao;
	/**
	 * Incremented on the main thread each time a GetPriceThread is built. Only the thread whose
	 * number still matches when its reply arrives may write the price fields.
	 */
	private volatile int priceRequestSeq = 0;
	
	/**
	 * Discount options from the last accepted price reply. null or empty hides the discount row.
	 */
	private JSONArray discountsArr = null;
	private String discount = "";
	private String discountLab = "不减免";
	/**
	 * Amount subtracted from totalPrice for display and for the Prescription's pay price.
	 * afterPriceLoaded resets it to 0.0, so any chosen discount is cleared by each new accepted
	 * price reply.
	 */
	private Double discountPrice = 0.0;
	
	
	private List<String> usageList;
	private List<String> dosageList;
	
	/**
	 * Order matters here. The handler and the text watchers exist before qtyET.setText(qty) runs
	 * near the end, so that setText fires the qty watcher and starts the first price request.
	 * drugType must be non-null by the time it is compared, either from the intent or from a call
	 * prescription.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_add); 
		handler = new MyHandler(this);
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", false,
				4, new FinalDbUpdateListener());
		// Attaches listeners only. No text has been set yet, so nothing fires here.
		initInputTextWatch();
		pricesList = new ArrayList<String>();
		usageList = new ArrayList<String>();
		dosageList = new ArrayList<String>();
		actualPatientList = new ArrayList<ActualPatient>();		
		intent = getIntent();
		drugList = (ArrayList<Drug>) intent.getSerializableExtra("drugList");
		if(drugList == null) {
			drugList = new ArrayList<Drug>();
		}
		
		drugType =intent.getStringExtra("drugType");

		// -1 when the extra is absent. That value fails the processingWay > 0 checks and selects
		// the plain decoction layout.
		processingWay = intent.getIntExtra("processingWay", -1);
		relatedOrderNo =intent.getStringExtra("relatedOrderNo");
		diagnosis = intent.getStringExtra("diagnosis"); 
		actualPatientId = intent.getStringExtra("actualPatientId");
		// Both null and the literal "无" become an empty diagnosis, so initDiagnosis leaves the
		// diagnosis view untouched.
		if(diagnosis == null) {
			diagnosis = "";
		} else {
			if(diagnosis.equals("无")) {
				diagnosis = "";
			}
		}
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE); 
		doctorAccountNo = sharedata.getString("loginname","");
		
		// The inquiry fee is cached per login name under the key "inquiryFee_" plus the account.
		// Without a cached value it falls back to "0".
		String inquiryFeeInCache = sharedata.getString("inquiryFee_"+doctorAccountNo,"");
		if(!TextUtils.isEmpty(inquiryFeeInCache)) {
			inquiryFee = inquiryFeeInCache;
		}else {
			inquiryFee = "0";
		}
		// Defaults for the decoction layout. Branches below override them for other drug types and
		// processing ways.
		qty = "7";
		usage = "一日两次";
		dosage = "一次150毫升";
		patientAccountNo = intent.getStringExtra("patientAccountNo"); //有可能是null；
		// With a patient account, the cached Patient row (possibly null) is shown first, and a
		// server refresh of that account's actual patients is started.
		if(!TextUtils.isEmpty(patientAccountNo)) {
			patient = getPatientFromLocal();
			initPatientInfo(patient, true);
			// actualPatientList was created empty just above, so the load thread starts whenever
			// this block runs.
			if(actualPatientList == null || actualPatientList.size() <= 0) {
				new LoadActualPatientThread().start();
			}
		}

		// These intent extras overwrite the patient fields set by initPatientInfo.
		// initPrescription below then writes these values into the views, using "" for any that
		// are null.
		fullname = intent.getStringExtra("fullname");
		sex = intent.getStringExtra("sex");
		age = intent.getStringExtra("age");
		mobile = intent.getStringExtra("mobile");
		selectDrugFrist = intent.getBooleanExtra("selectDrugFrist", false);
		unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);
		// Hides every patient-selection element when the prescription is made without a patient.
		if(unSelectPatient) {
			selectedPatienetRL.setVisibility(View.GONE);
			actualPatientsRL.setVisibility(View.GONE);
			pickPatientTV.setVisibility(View.GONE);			
		}
		// First pass (init = true) copies only patient data and diagnosis from a prior
		// prescription. The second pass (init = false) also copies drug type, processing way,
		// dosing, items and advice from a recalled one. Each pass rewrites the patient views even
		// when its extra is absent.
		pp = (Prescription)intent.getSerializableExtra("latestPrescription");  //寻找历史处方
		initPrescription(true);
		pp = (Prescription)intent.getSerializableExtra("callPrescription");    //召回处方
		initPrescription(false);

		initGridView();
		
		// ZCY has no processing sections; KLJ uses the first processing layout. Any other type
		// uses the second layout with qty "1" when processingWay > 0, and the first layout
		// otherwise.
		if(drugType.equals("ZCY")) {
			pageTitleTV.setText("西药及中成药");
			processingRL0.setVisibility(View.GONE);
			processingRL1.setVisibility(View.GONE);
		} else if(drugType.equals("KLJ")) {
			pageTitleTV.setText("颗粒剂");
			processingRL0.setVisibility(View.VISIBLE);
			processingRL1.setVisibility(View.GONE);
		} else {
			// For example, processingWay 3 takes this branch, shows the second layout, and lets
			// showProcessingView reveal the fuliao and charge rows.
			if(processingWay > 0) {
				pageTitleTV.setText("丸散膏丹");
				processingRL0.setVisibility(View.GONE);
				processingRL1.setVisibility(View.VISIBLE);				
				qty = "1";
				showProcessingView();
			} else {
				pageTitleTV.setText("中药饮片");
				processingRL0.setVisibility(View.VISIBLE);
				processingRL1.setVisibility(View.GONE);
			}
		}

		// Only ZY and KLJ keep the inquiry fee, usage, dosage and qty rows. Every other type
		// blanks those values and forces qty to "1".
		if(drugType.equals("ZY") || drugType.equals("KLJ")) {
			
			if(drugType.equals("KLJ")) {
				processiongWayRL.setVisibility(View.GONE);
			} 
			inquiryFeeRL.setVisibility(View.VISIBLE);
		} else {
			inquiryFeeRL.setVisibility(View.GONE);	
			usage = "";
			dosage = "";
			prescriptionName = "";
			qty = "1";
			processiongWayRL.setVisibility(View.GONE);
			usageRL.setVisibility(View.GONE);
			dosageRL.setVisibility(View.GONE);	
			qtyRL.setVisibility(View.GONE);
		}
		// Fires the qty TextWatcher, which stores the parsed value and calls calPrescriptionPrice,
		// so a price request starts even before the drug block below.
		qtyET.setText(qty);
		
		// Colours only the asterisk. startIndex is the position of "*" and stopIndex is one past
		// it, so the span covers one character.
		String diagnosislabStr = "诊断病名 *";
		SpannableString searchString = new SpannableString(diagnosislabStr);
		int startIndex = diagnosislabStr.indexOf("*");
		int stopIndex= startIndex+"*".length();
		searchString.setSpan(new ForegroundColorSpan(Color.parseColor("#ED6A10")), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		diagnosisLabTV.setText(searchString);
		
		initDiagnosis();
		// Clears any discount state before the first price reply arrives.
		discount = "";
		discountsArr = null;
		discountPrice = 0.0;
		discountLab = "不减免";
		discountTV.setText(discountLab);
		// Strikes through the original-price text. initDiscountPrice shows that view only while a
		// discount is applied.
		oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		
		// These three lookups run in parallel with the price request. Each fills its list on a
		// worker thread without notifying the UI.
		new getTakeMedicineFrequencyThread().start();
		new GetUsageThread().start();
		new GetDosageThread().start();
		
		// When drugs were passed in, dataJson is built from them and another price request is
		// sent. With no drugs, dataJson stays null until the drug screen returns.
		if(drugList != null && drugList.size() > 0) {
			drugQty = drugList.size();
			dataJson = JsonUtil.getDrugJson(drugList); 
			calPrescriptionPrice();
		}
	}
	
	/**
	 * Writes the diagnosis into its view only when it is non-blank and not "无". Otherwise the view
	 * keeps its previous text.
	 */
	private void initDiagnosis(){
		if(UtilString.isBlank(diagnosis) || diagnosis.equals("无")) {
			return;
		} else {
			diagnosisTV.setText(diagnosis);
		}
	}
	
	@ViewInject(id = R.id.rl_discount)
	private RelativeLayout discountRL; //药事服务费减免
	@ViewInject(click = "click", id = R.id.tv_discount)
	private TextView discountTV; //药事服务费减免
	/**
	 * With no discount, shows totalPrice as is. Otherwise it shows the original total struck
	 * through and the reduced total: totalPrice "107.5" with discountPrice 7.5 shows 107.5 crossed
	 * out and a total of 100.0. A total that does not parse leaves the total text unchanged.
	 */
	private void initDiscountPrice() {
		if(discountPrice <= 0) {
			oriPriceTV.setVisibility(View.GONE);
			totalPriceTV.setText("药费合计:" + this.totalPrice +"元");
		} else {
			oriPriceTV.setVisibility(View.VISIBLE);
			oriPriceTV.setText(this.totalPrice + "元");
			try {
				String demo ="药费合计:"+ NumberUtils.numberFormat((Double.valueOf(this.totalPrice) - this.discountPrice),2) +"元";
				totalPriceTV.setText(demo);				
			} catch(Exception e) {}			
		}
	}
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns the first cached Patient whose accountNo equals patientAccountNo. It returns null
	 * for an empty account, for no row, or when the query throws.
	 */
	private Patient getPatientFromLocal() {
		if(TextUtils.isEmpty(patientAccountNo)) {
			return null;
		}
		
		try {
	  		List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo='" + escapeSql(patientAccountNo) +"'");
	  		if(patients != null && patients.size() > 0) {
	  			return patients.get(0);
	  		}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@ViewInject(id=R.id.ll_actual_patients)
	private LinearLayout actualPatientsRL;
	
	private Prescription pp;
	/**
	 * Reads from the pp field, which onCreate sets before each call. When pp is null it only
	 * pushes the current patient fields and advice into the views.
	 */
	private void initPrescription(boolean init) {
		if(pp != null) {
			patientAccountNo = pp.getPatientAccountNo();
			mobile = pp.getMobile();
			fullname = pp.getFullname();
			sex = pp.getSex();
			age = pp.getAge();
			diagnosis = pp.getDiagnosis();	
			// Only a recalled prescription replaces the drug data. Each item with a positive
			// salePrice has its unitPrice set to that salePrice before pricing.
			if(!init) {
				drugType = pp.getDrugType(); 
				processingWay = pp.getProcessingWay();
				usage = pp.getUsage();
				dosage = pp.getDosage();
				qty = "" + pp.getQty();
				
				drugList = pp.getItems();
				if(drugList != null && drugList.size() > 0) {
					for(Drug d:drugList) {
						if(d.getSalePrice() != null && d.getSalePrice() > 0) {
							d.setUnitPrice(d.getSalePrice());
						}
					}
				}
				
				takeMedicineTime = pp.getTakeMedicineTime();
				doctorAdvice = pp.getDoctorAdvice();				
			}
		}
		
		// Null fields show as empty text rather than the string "null".
		fullnameET.setText(fullname != null?fullname:"");
		mobileET.setText(mobile!=null?mobile:"");
		sexET.setText(sex!=null?sex:"");
		ageET.setText(age!=null?age:"");
		initDiagnosis();
		// Builds the advice label from takeMedicineTime and doctorAdvice. Only non-blank parts are
		// added.
		String label = "";
		if(!UtilString.isBlank(takeMedicineTime)) {
			label += takeMedicineTime + "、";
		}
		if(!UtilString.isBlank(label)) {
			label += "、";
		}
		if(!UtilString.isBlank(doctorAdvice)) {
			label += doctorAdvice;
		}
		doctorAdviceTV.setText(label);
	}
	
	/**
	 * Each watcher reacts in afterTextChanged, so programmatic setText calls also start a price
	 * request.
	 */
	private void initInputTextWatch() {
		qtyET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	// Empty or non-numeric input parses to 0; for example "" stores qty "0" and still
            	// requests a price.
            	Integer i =null;
            	try {
            		i = Integer.parseInt(s.toString());
            	} catch(NumberFormatException e) {
            		e.printStackTrace();
            	}
            	
            	if(i == null) {
            		i=0;
            	}
            	qty = "" + i;
            	calPrescriptionPrice();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
            		int count) {
            }
        });
		
		inquiryFeeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	// Stores the raw text without parsing. calPrescriptionPrice sends it as typed, and
            	// calTotalPrice would treat a non-numeric value as a NumberFormatException.
            	inquiryFee = inquiryFeeET.getText().toString();
            	calPrescriptionPrice();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
            		int count) {
            }
        });
		
		// Selecting all text on focus lets a new fee replace the old one in one step.
		inquiryFeeET.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				EditText editText = (EditText)arg0;
				if(arg1) {
					editText.selectAll();
				}
			}
		});
		// Blank text returns early, so clearing this field (as request 12 does) does not start a
		// request.
		processingTimesTV.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            	if(UtilString.isBlank(s.toString())) {
            		return;
            	}
            	Integer i =null;
            	try {
            		i = Integer.parseInt(s.toString());
            	} catch(NumberFormatException e) {
            		e.printStackTrace();
            	}
            	
            	if(i == null) {
            		i=0;
            	}
            	qty = "" + i;
            	calPrescriptionPrice();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

		// Same handling as the field above: blank returns early, and anything else is parsed, with
		// 0 on failure, before a price request.
		drugTimesTV.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            	if(UtilString.isBlank(s.toString())) {
            		return;
            	}
            	Integer i =null;
            	try {
            		i = Integer.parseInt(s.toString());
            	} catch(NumberFormatException e) {
            		e.printStackTrace();
            	}
            	
            	if(i == null) {
            		i=0;
            	}
            	qty = "" + i;
            	calPrescriptionPrice();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
	}
	
    /**
     * Computes the total locally as unitPrice × qty + inquiryFee. "12.5", "7" and "20" give
     * "107.5", which afterPriceLoaded then displays. Any unparsable value leaves totalPrice
     * unchanged.
     */
    private void calTotalPrice() {
    	try {
    		if(unitPrice == null) {
    			unitPrice = "0.0";
    		}
    		Double t = Double.parseDouble(unitPrice);
    		Double inquiryFee = Double.parseDouble(this.inquiryFee);
    		Integer qty = Integer.parseInt(this.qty);
			this.totalPrice = ((t * qty) + inquiryFee)+"";
			afterPriceLoaded();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
    }
	
    /**
     * A GridView inside a ScrollView does not size itself, so this method sums the row heights and
     * sets them as the grid's height. It also toggles between the empty add button and the list.
     */
    private void initGridView(){
		drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList, drugType,false,true,handler);
		drugsGV.setAdapter(drugSelectedAdapter);
		if(drugList == null || drugList.size() <= 0) {
			drugListRL.setVisibility(View.GONE);
			drugAddRL.setVisibility(View.VISIBLE);
			return;
		} else {
			drugListRL.setVisibility(View.VISIBLE);
			drugAddRL.setVisibility(View.GONE);
		}
		// ZY and KLJ lay drugs out two per row; other types use one per row.
		int col = 1;
		if(drugType.equals("ZY") || drugType.equals("KLJ")) {
			col = 2;
		}
		drugsGV.setNumColumns(col);
		int totalHeight = 0;
		// Steps by the column count and measures one item per row. Five ZY drugs measure items 0,
		// 2 and 4, giving three rows.
		for(int i = 0; i < drugSelectedAdapter.getCount(); i+=col){
			// From KitKat up, each row's first item is measured. Older releases add a fixed 50 per
			// row for two-column types and 425 otherwise.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
				if(listItem != null){
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			}else{
				if(drugType.equals("ZY") || drugType.equals("KLJ")){
					totalHeight += 50;
				}else{
					totalHeight += 425;
				}
				
			}
		}
		// The cast assumes the grid's parent supplies MarginLayoutParams.
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = totalHeight;
		((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		drugsGV.setLayoutParams(params);
		scrollView.fullScroll(ScrollView.FOCUS_UP); 
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void checkDrugStockError(String errorMsg){
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Refreshes the grid so drugs whose stock was set to 0 show as such. Confirming the dialog
	 * closes this screen.
	 */
	private void hasDrugOutOfStock(String errorMsg){
		drugSelectedAdapter.notifyDataSetChanged();
		forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.rl_confirm_btn){
					forceDialog.dismiss();
					finish();
				}
			}
		});
		forceDialog.show();
	}
	
	private void refreshDrugSelectedGrid() {
		drugSelectedAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on the main thread after LoadActualPatientThread. It picks the actual patient whose id
	 * equals actualPatientId, if any, and updates the cached Patient from any entry whose name
	 * equals fullname.
	 */
	private void afterLoadActualPatient() {
		try {
			if(this.patient != null) {//使用的是主患者
				ActualPatient selectedP = null;
				if(actualPatientList != null && actualPatientList.size() > 0) {
					for(ActualPatient ap:actualPatientList) {
						// Keeps the first id match only; later matches are ignored.
						if(!UtilString.isBlank(actualPatientId)) {
							if(selectedP == null && actualPatientId.equals(ap.getActualPatientId().toString())) {
								selectedP = ap;
							}
						}
						
						// The name match deletes the cached Patient row and saves it again with
						// the actual patient's sex and age. It also fills a blank diagnosis from
						// that patient's latest one.
						if(ap.getFullName() != null && fullname != null) {
							if(ap.getFullName().equals(fullname)) {
								this.patient.setSex(ap.getSex());
								this.patient.setAge(ap.getAge());
								this.finalDb.deleteByWhere(Patient.class, "accountNo='"+escapeSql(this.patient.getAccountNo())+"'");
								this.finalDb.save(this.patient);	
								if(UtilString.isBlank(diagnosis)) {
									diagnosis=ap.getLatestDiagnosis();										
								}
								initDiagnosis();
							}
						}
					}
				}
				// An id match wins for name, age and sex. Otherwise age and sex come from the main
				// patient, and a null age shows as "null".
				if(selectedP != null) {
					fullnameET.setText(selectedP.getFullName());
					this.age = ""+selectedP.getAge();
					this.sex = selectedP.getSex();
				} else {
					this.age = ""+this.patient.getAge();
					this.sex = this.patient.getSex();
				}
				ageET.setText(this.age);
				sexET.setText(this.sex);
			}						
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Main-thread follow-up to an accepted price reply. It formats the total, copies the
	 * server-supplied dosing defaults into empty fields, updates the tips, delivery notice,
	 * summary and weight, and resets the discount.
	 */
	private void afterPriceLoaded() {
		if(totalPrice == null) {
			totalPrice = "";
		}
		
		Double tp;
		try {
			// Rounds to two places through NumberUtils. An unparsable total leaves tp null, which
			// turns off the delivery-limit check below.
			tp = NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2);
			totalPrice = tp+"";
		} catch (NumberFormatException e) {
			tp = null;
			e.printStackTrace();
		}
		
		String demo ="药费合计:"+ totalPrice+"元";
		totalPriceTV.setText(demo);
		
		if(!UtilString.isBlank(processingCharges)) {
			processChargesTV.setText("¥" + processingCharges);
		}
		
		if(!UtilString.isBlank(processingTips)) {
			processChargesTipsTV.setText(processingTips);
		}

		// The server's per-time quantity and per-day count are copied only into empty fields, so
		// values typed by the user are kept.
		if(!UtilString.isBlank(takeQty)) {
			if(UtilString.isBlank(drugTimesTV.getText().toString())) {
				drugTimesTV.setText(takeQty);
			}
		}
		
		if(!UtilString.isBlank(takeUnit)) {
			processingUnitTV.setText(takeUnit);
		}
				
		if(!UtilString.isBlank(takeTimesDaily)) {
			if(UtilString.isBlank(processingTimesTV.getText().toString())) {
				processingTimesTV.setText( takeTimesDaily );
			}
		}
				
		if(!UtilString.isBlank(takeUnitTips)) {
			usageTipTV.setText(takeUnitTips);
		}
		
		// The take-days row is shown only while the server sends a non-blank takeDays.
		if(!UtilString.isBlank(takeDays)) {
			takeDaysTV.setText(takeDays);
			takeDaysLL.setVisibility(View.VISIBLE);
		} else {
			takeDaysTV.setText("");
			takeDaysLL.setVisibility(View.GONE);
		}
		
		// Totals below the server's deliveryLimit show deliveryTip. For example, a total of 80
		// against a limit of 99 shows the tip when it is non-blank. A limit of 0.0 never triggers
		// it.
		if(tp!= null && deliveryLimit != null && tp < deliveryLimit) {
			selectedPatienetTV.setText(deliveryTip);
			if(UtilString.isBlank(deliveryTip)) {
				selectedPatienetRL.setVisibility(View.GONE);
			}else {
				selectedPatienetRL.setVisibility(View.VISIBLE);	
			}
		} else {
			selectedPatienetTV.setText("");
			selectedPatienetRL.setVisibility(View.GONE);
		}

    	initSummary();
		
		// The row is visible whenever the reply offered discounts, but the values below reset the
		// chosen discount on every accepted price reply.
		if(this.discountsArr != null && this.discountsArr.length() > 0) {// 有药事服务费减免
			discountRL.setVisibility(View.VISIBLE);
			discountTV.setText(discountLab);
		} else {
			discountRL.setVisibility(View.GONE);
			discount = "";			
		}
		
		this.discountPrice = 0.0;
		this.discount = "";
		this.discountLab = "不减免";
		discountTV.setText(this.discountLab);
			
		initDiscountPrice();
		
		// totalWeight comes from the server as a string and is shown in grams. INVISIBLE keeps its
		// layout space when it is blank.
		if(UtilString.isBlank(totalWeight)) {
			totalWeightTV.setText("");
			totalWeightTV.setVisibility(View.INVISIBLE);
		} else {
			totalWeightTV.setText("（共计"+ totalWeight + "g）");
			totalWeightTV.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Formats unitPrice to two places and shows the drug count, adding the per-dose price for ZY
	 * and KLJ. Twelve ZY drugs show the count 12 and the per-dose price.
	 */
	private void initSummary() {
    	if(unitPrice == null) {
    		unitPrice = "0.0";
    	}
		try {
			unitPrice = NumberUtils.numberFormat(Double.parseDouble(unitPrice), 2)+"";
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String demo = "（共计" + drugQty + "种药）";
		
		if(this.drugType.equals("ZY") || this.drugType.equals("KLJ")) {
			demo = "（共计" + drugQty + "味药，每剂"+ unitPrice +"元）";
		}
		summaryTV.setText(demo);
	}
	
	/**
	 * Reads name and mobile from the views, but diagnosis from the field. Any non-empty one, or
	 * any drug in the list, asks before leaving; otherwise the screen closes at once.
	 */
	private void returnValidate() {
		fullname = fullnameET.getText().toString();
		boolean bindPatientFlag = false;
		if(!UtilString.isEmpty(fullname)) {
			bindPatientFlag = true;
		}
		mobile = mobileET.getText().toString();
		if(!TextUtils.isEmpty(mobile)) {
			bindPatientFlag = true;
		}
		
		if(!UtilString.isEmpty(diagnosis)) {
			bindPatientFlag =  true;
		}
		
		if(drugList != null && drugList.size() > 0) {
			bindPatientFlag = true;
		}
		if(bindPatientFlag) {
			showExistConfirmDialog("处方已编辑，是否放弃？");
		} else {
			cancelAdd();
		}
	}
	
	/**
	 * rl_cancel carries the "放弃" button and closes the screen. rl_confirm carries "继续编辑" and only
	 * dismisses the dialog.
	 */
	private void showExistConfirmDialog(String conetntTitle) {
		existDialog = new DialogSelect(context, conetntTitle, "", "继续编辑", "放弃", new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				switch (arg0.getId()) {
				case R.id.rl_cancel: 
					existDialog.dismiss();
					cancelAdd();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					break;
				}
			}
		});
		existDialog.show();
	}
	
	/**
	 * Only the select-drug-first flow gets RESULT_OK; otherwise finish sets no result.
	 */
	private void cancelAdd() {
		if(selectDrugFrist) {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}
	
	/**
	 * Receives every view registered with click = "click" via ViewInject. The local intent shadows
	 * the field of the same name.
	 */
	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId())
		{
		case R.id.toback:
			returnValidate();
			break;
		case R.id.tv_diagnosis:
			gotoSelectDiagnosis();
			break;	
		case R.id.btn_sex:
			showSexSelect();
			break;
		case R.id.iv_patient_selected:
			showActualPatientSelect();
			break;
		case R.id.rl_prescription_confirm:
			// Re-reads the diagnosis from its view, since the field may lag behind it. ZCY
			// prescriptions go through a server stock check before the confirm screen. Other types
			// go straight to it.
			diagnosis = diagnosisTV.getText().toString();
			if(UtilString.isEmpty(diagnosis)) {
				forceDialog = new DialogMsgOpt(context, "请选择诊断病名", "确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.rl_confirm_btn){
							forceDialog.dismiss();
							gotoSelectDiagnosis();
						}
					}
				});
				forceDialog.show();
				return;
			}
			if(drugType.equals("ZCY")) {	
				showLoadingDialog("处理中");
				dataJson = 	JsonUtil.getDrugJson(drugList);
				new checkDrugStockThread().start();
				
			} else {
				toPrescriptionConfirmView();
			}		
			break;
		case R.id.rl_drug_add:
			intent.putExtra("drugType", drugType); 
			intent.putExtra("processingWay",processingWay);
			intent.putExtra("isNew", true); 
			intent.putExtra("addCommon", false); 
			intent.putExtra("patientAccountNo", patientAccountNo); 
			intent.putExtra("selectDrugFrist", selectDrugFrist); 
			if(drugType.equals("ZY") || drugType.equals("KLJ")) {
				intent.setClass(this, PrescribeAdjustZYActivity.class);
			} else {
				intent.setClass(this, PrescribeXYActivity.class);
			}
			startActivityForResult(intent, 1);
			break;
		case R.id.iv_adjust_btn:
			intent.putExtra("drugType", drugType); 
			intent.putExtra("isNew", true); 
			intent.putExtra("addCommon", false); 
			intent.putExtra("patientAccountNo", patientAccountNo); 
			intent.putExtra("processingWay",processingWay);
			// The drug list is passed back for adjustment. ZY and KLJ pass Drug objects, while
			// other types are converted to Medicine first.
			if(drugList == null) {
				drugList = new ArrayList<Drug>();
			}
			intent.putExtra("drugJsonStr", drugJsonStr); 

			if(drugType.equals("ZY") || drugType.equals("KLJ")) {
				intent.putExtra("list",(ArrayList<Drug>)drugList);
				intent.setClass(this, PrescribeAdjustZYActivity.class);
			} else {
				intent.putExtra("list",(ArrayList<Medicine>)transferToMedicine(this.drugList));
				intent.setClass(this, PrescribeXYActivity.class);
			}
			 
			startActivityForResult(intent, 1);
			break;
		case R.id.tv_usage:
			// The picker opens only after GetUsageThread or GetDosageThread has filled its list.
			// Before that the tap does nothing.
			if(usageList.size() == 0) {
				return;
			}
			intent.putStringArrayListExtra("list", (ArrayList<String>) usageList);
			intent.setClass(this, BottomSelectDialogActivity.class);
			startActivityForResult(intent, 5);
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			break;
		case R.id.tv_dosage:	
			if(dosageList.size() == 0) {
				return;
			}
			intent.putStringArrayListExtra("list", (ArrayList<String>) dosageList);
			intent.setClass(this, BottomSelectDialogActivity.class);
			startActivityForResult(intent, 6);
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			break;
		case R.id.tv_doctor_advice:
			intent.setClass(this,DoctorAdviceActivity.class);
			intent.putExtra("advices", advices);
			intent.putExtra("otherAdvices", otherAdvices);
			intent.putExtra("takeTime", this.takeMedicineTime);
			startActivityForResult(intent, 3);
			break;
		case R.id.tv_memo:
			intent.putExtra("number", false);
			intent.putExtra("title", "处方备注");
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 4);
			break;
		case R.id.rl_processing_way:
			showProcessingWaySelect();
			break;
		case R.id.tv_inquiry_fee_lab:
			// Fee choices load once from the server; the loader posts code 20 to open the picker.
			// return here skips the shared break path.
			if(this.pricesList == null || this.pricesList.size() <=0) {
				new getPrescriptionInquiryFeeInfoThread().start();	
			} else {
				showInquiryFeeSelect();
			}
			return;
		case R.id.tv_discount:
			showDiscountSelect();
			break;
		case R.id.tv_pick_patient:
			intent.setClass(this, PrescribePatientPickActivity.class);
			intent.putExtra("pickPatient", true);
			startActivityForResult(intent, 20);
			break;
		case R.id.rl_fuliao:
			intent.setClass(this, GaoFangFuLiaoActivity.class);
			intent.putExtra("fuliao", fuliao);
			startActivityForResult(intent, 16);
			break;
			default:
				break;
		}
	}
	
	/**
	 * Reuses the intent field from getIntent() and changes its target class. Its original extras
	 * are sent along with selectedItems.
	 */
	private void gotoSelectDiagnosis() {
		diagnosis = diagnosisTV.getText().toString();
		intent.setClass(this,DoctorDiagnosisActivity.class);
		intent.putExtra("selectedItems", diagnosis);
		startActivityForResult(intent, 15);
	}

	/**
	 * Hides the soft keyboard first so the bottom picker is not covered. The choice returns under
	 * request 11.
	 */
	private void showSexSelect() {
		InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputMethodManager.hideSoftInputFromWindow(sexET.getWindowToken(),0);
		Intent intent = new Intent();
		ArrayList<String> list = new ArrayList<String>();
		list.add("男");
		list.add("女");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	private void showInquiryFeeSelect() {
		Intent intent = new Intent();
		intent.putExtra("title", "诊金计入药费，患者端不展示");
		intent.putExtra("options", genInquiryFeeOptions(this.pricesList));
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 19);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	/**
	 * The list always starts with "免费" (value "0") and ends with "自定义" (empty value). Prices
	 * ["10","20"] give four options: 免费, ¥10, ¥20, 自定义.
	 */
	private ArrayList<OptionVO> genInquiryFeeOptions(List<String> prices) {
		ArrayList<OptionVO> o = new ArrayList<OptionVO>();
		o.add(new OptionVO("免费", null, "0","",""));
		if(prices != null && prices.size() > 0) {
			for(String s:prices) {
				o.add(new OptionVO("¥"+s, null, s,"",""));
			}
		}
		o.add(new OptionVO("自定义", null, "","",""));
		return o;
	}
	
	/**
	 * Each discount entry needs description, discount, title and discountPrice. An entry that
	 * lacks one of them is skipped, and the rest are still shown.
	 */
	private void showDiscountSelect() {
		InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputMethodManager.hideSoftInputFromWindow(sexET.getWindowToken(),0);
		if(this.discountsArr == null || this.discountsArr.length() <= 0) return;
		ArrayList<OptionVO> o = new ArrayList<OptionVO>();
		for(int i=0;i<this.discountsArr.length();i++) {
			try {
				JSONObject jo = this.discountsArr.getJSONObject(i);
				String d = jo.getString("description");
				OptionVO vo = new OptionVO(d, null, jo.getString("discount"),jo.getString("title"),jo.getString("discountPrice"));
				o.add(vo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent();
		// The title includes totalCommission from the last accepted price reply.
		intent.putExtra("title", "本处方药事服务费"+this.totalCommission+"元，您可以酌情给患者减免");
		intent.putExtra("options", o);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 18);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	/**
	 * Needs a patient account and a loaded actual-patient list; without either, nothing opens. The
	 * picker returns the chosen name, matched again by name under request 14.
	 */
	private void showActualPatientSelect() {
		if(TextUtils.isEmpty(patientAccountNo)) {
			return;
		}
		if(actualPatientList == null || actualPatientList.size() <= 0) return;
		ArrayList<String> list = new ArrayList<String>();
		for(ActualPatient a:actualPatientList) {
			list.add(a.getFullName());
		}
		InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputMethodManager.hideSoftInputFromWindow(sexET.getWindowToken(),0);
		
		Intent intent = new Intent();
		intent.putStringArrayListExtra("list", list);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 14);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	/**
	 * Copies the fields that the XY screen uses into Medicine objects. Null text fields become "",
	 * and the drug id becomes a string.
	 */
	private List<Medicine> transferToMedicine(List<Drug> drugList) {
		List<Medicine> listData = new ArrayList<Medicine>();
		if(drugList != null && drugList.size() > 0 ) {
			for(Drug d:drugList) {
				Medicine m = new Medicine();		
				m.setName(d.getDrugName());
				m.setDrugId("" + d.getDrugId());
				m.setUnitPrice(d.getUnitPrice());
				m.setSpec(d.getSpec()!=null?d.getSpec():"");
				m.setSupplier(d.getSupplier()!=null?d.getSupplier():"");
				m.setUsage(d.getUsage() != null?d.getUsage():"");
				m.setDosage(d.getDosage() != null?d.getDosage():"");
				m.setUnit(d.getUnit() != null?d.getUnit():"");
				m.setQty(d.getQty());
				m.setPar(d.getPar());
				listData.add(m);
			}
		}
		return listData;
	}
	
	/**
	 * Offers five methods; request 12 maps each label to its processingWay code.
	 */
	private void showProcessingWaySelect() {
		Intent intent = new Intent();
		ArrayList<String> list = new ArrayList<String>();
		list.add("膏方");
		list.add("水丸");
		list.add("小蜜丸");
		list.add("大蜜丸");
		list.add("散剂");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 12);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	private void showTakeTimeSelect() {
		Intent intent = new Intent();
		ArrayList<String> list = new ArrayList<String>();
		list.add("饭前一小时");
		list.add("饭后一小时");
		list.add("空腹服");
		list.add("晨起服");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 13);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	/**
	 * Only RESULT_OK is handled; any other result code is ignored for all requests.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				ArrayList<Drug> list = (ArrayList<Drug>) data.getSerializableExtra("list");
				if (list != null && list.size() > 0)
				{
					// Before the list is replaced, takeTimes and specialUsage are copied from old
					// entries with the same drugId, because those values are not returned by the
					// drug screen.
					for(Drug d1:list) {
						for(Drug d2:drugList) {
							if(d1.getDrugId().equals(d2.getDrugId())) {
								d1.setTakeTimes(d2.getTakeTimes());
								d1.setSpecialUsage(d2.getSpecialUsage());
								break;
							}
						}
					}
					// Replaces the contents in place, so the list object referenced elsewhere
					// stays the same. An empty or null result keeps the old drugs, dataJson and
					// drugJsonStr.
					drugList.clear();
					drugList.addAll(list);
					dataJson = data.getStringExtra("dataJson");
					drugJsonStr = data.getStringExtra("drugJsonStr");
					if(drugList != null) {
						drugQty = drugList.size();
					} else {
						drugQty = 0;
					}
				}
				// Taken from the result even when no drugs came back. A null or blank value leaves
				// the diagnosis view unchanged.
				diagnosis = data.getStringExtra("diagnosis");
				initDiagnosis();
				
				initSummary();
				initGridView();
				calPrescriptionPrice();
				break;
			case 3:
				advices = data.getStringExtra("advices");
				otherAdvices = data.getStringExtra("otherAdvices");
				// The comma appears only when advices is non-empty. For example, advices "忌辛辣" and
				// otherAdvices "多饮水" join as "忌辛辣,多饮水".
				String spliter = TextUtils.isEmpty(advices) ? "" : ",";
				doctorAdvice = advices + spliter + otherAdvices;
				takeMedicineTime = data.getStringExtra("takeTime");					
				if(takeMedicineTime == null) {
					takeMedicineTime = "";
				}
				
				// The label puts the take time before the advice, separated by a comma, when a
				// take time is set.
				String lab = doctorAdvice;
				if(!UtilString.isBlank(takeMedicineTime)) {
					lab = takeMedicineTime + "," + lab;
				}
				doctorAdviceTV.setText(lab);
				break;
			case 4:
				remark = data.getStringExtra("content");
				if(remark == null) {
					remark = "";
				}
				memoTV.setText(remark);
				break;
			case 5:
				usage = data.getStringExtra("content");
				if(usage == null) {
					usage = "";
				}
				usageTV.setText(usage);
				break;
			case 6:
				dosage = data.getStringExtra("content");
				if(dosage == null) {
					dosage = "";
				}
				dosageTV.setText(dosage);
				break;
			case 11:
				sex = data.getStringExtra("content");
				if(sex != null) {
					sexET.setText(sex);
				}
				break;
			case 12:
				// A blank choice returns without any change. Any other choice first hides the
				// fuliao and charge rows and clears both dosing fields, so the next price reply
				// can refill them with its defaults.
				String way = data.getStringExtra("content");
				if(UtilString.isBlank(way)) {
					return;
				}
				
				fuliaoRL.setVisibility(View.GONE);
				processChargesRL.setVisibility(View.GONE);
				processingTimesTV.setText("");
				drugTimesTV.setText("");
				
				if(way.equals("汤剂")) {
					processingWay = 0;
				} else if(way.equals("膏方")) {
					processingWay = 3;					
					processChargesRL.setVisibility(View.VISIBLE);
				} else if(way.equals("水丸")) {
					processingWay = 1;
					processChargesRL.setVisibility(View.VISIBLE);
				} else if(way.equals("大蜜丸")) {
					processingWay = 6;
					processChargesRL.setVisibility(View.VISIBLE);
				} else if(way.equals("小蜜丸")) {
					processingWay = 7;
					processChargesRL.setVisibility(View.VISIBLE);
				} else if(way.equals("散剂")) {
					processingWay = 2;
					processChargesRL.setVisibility(View.VISIBLE);
				}
				// Shows the rows for the new processingWay, then asks for a price with it.
				showProcessingView();
				if(this.processingWayTV != null)
					this.processingWayTV.setText(way);	
				calPrescriptionPrice();
				break;
			case 14://选择实际就诊人
				// Matches actual patients by full name. Each matching entry fills name, mobile,
				// sex and age, and fills the diagnosis only when it is blank.
				String actualPatientName = data.getStringExtra("content");
				for(ActualPatient a:actualPatientList) {
					if(actualPatientName.equals(a.getFullName())) {
						fullnameET.setText(a.getFullName()!=null?a.getFullName():"");
						mobileET.setText(a.getMobile()!=null?a.getMobile():"");
						this.sex = a.getSex()!=null?a.getSex():"";
						sexET.setText(this.sex);
						if(UtilString.isBlank(diagnosis)) {
							diagnosis = a.getLatestDiagnosis();
						}
						if(diagnosis != null && diagnosis.equals("无")) {
							diagnosis = "";
						}
						initDiagnosis();
						// A null or non-positive age clears the age field instead of showing 0.
						Integer age = a.getAge();
						if(age == null || age <= 0) {
							ageET.setText("");
						} else {
							ageET.setText(""+age);
						}
					}
				}									
				break;
			case 15:
				// "无" from the diagnosis screen is treated as no diagnosis.
				diagnosis = data.getStringExtra("selectedDisgnosis");
				if(diagnosis != null && diagnosis.equals("无")) {
					diagnosis = "";
				}
				initDiagnosis();
				break;
				case 16:
					fuliao = data.getStringExtra("fuliao");
					fuliaoSelectedTV.setText(fuliao);
					break;
				case 17:
					// Sets specialUsage on every drug whose id equals currentDrugId and refreshes
					// the grid after each match.
					String usage = data.getStringExtra("content");
					if(drugList != null && !UtilString.isBlank(currentDrugId)) {
						for(Drug d:drugList) {
							if(d.getDrugId().equals(currentDrugId)) {
								d.setSpecialUsage(usage);
								drugSelectedAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
			case 18://药事减免
				// displayName is the label, voValue the discount code sent on to the preview, and
				// displayName2 the amount subtracted. An amount that does not parse keeps the
				// previous discountPrice.
				discountLab = data.getStringExtra("displayName");
				if(discountLab != null) {
					discountTV.setText(discountLab);
				}
				discount = data.getStringExtra("voValue");
				String displayName2 = data.getStringExtra("displayName2");
				if(!UtilString.isBlank(displayName2)) {
					try {
						discountPrice = Double.valueOf(displayName2);
					}catch(Exception e) {}
				}
				initDiscountPrice();
				break;
			case 19://出诊费
				// Setting inquiryFeeET here fires its TextWatcher, which stores the fee and
				// requests a new price.
				String specialCaseType = data.getStringExtra("content");
				String voValue = data.getStringExtra("voValue");
				if(specialCaseType.equals("免费")) {
					inquiryFeeInputRL.setVisibility(View.GONE);
					this.inquiryFeeET.setText("0");
					inquiryFeeLabTV.setVisibility(View.VISIBLE);
					inquiryFeeLabTV.setText(specialCaseType);
				} else if(specialCaseType.equals("自定义")){
					inquiryFeeInputRL.setVisibility(View.VISIBLE);
					inquiryFeeLabTV.setVisibility(View.GONE);
					inquiryFeeLabTV.setText("");
					inquiryFeeET.setFocusable(true); 
					inquiryFeeET.setFocusableInTouchMode(true); 
					inquiryFeeET.requestFocus(); 
					inquiryFeeET.setSelectAllOnFocus(true);
					InputMethodManager inputMethodManager = (InputMethodManager)inquiryFeeET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					inquiryFeeInputRL.setVisibility(View.GONE);
					this.inquiryFeeET.setText(voValue);
					inquiryFeeLabTV.setVisibility(View.VISIBLE);
					inquiryFeeLabTV.setText(specialCaseType);
				}
				break;
			case 20://pickPatient
				// The picked patient and the actual-patient list arrive together, and
				// initPatientInfo uses the list to correct sex, age and diagnosis.
				Patient p = (Patient)data.getSerializableExtra("patient");
				actualPatientList = (ArrayList<ActualPatient>)data.getSerializableExtra("actualPatientList");
				initPatientInfo(p, false);
				break;
			// The preview screen finished the prescription, so this screen closes with RESULT_OK
			// as well.
			case 50:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
		}
	}
	
	/**
	 * Only shows rows and never hides them. Request 12 hides the fuliao and charge rows before
	 * calling this. Code 3 also shows the usage tip and fuliao row; codes 1, 6, 7 and 2 show only
	 * the charge row.
	 */
	private void showProcessingView() {
		if(this.processingWay == 3) { // 膏方
			this.processingWay = 3;
			this.usageTipTV.setVisibility(View.VISIBLE);
			this.fuliaoRL.setVisibility(View.VISIBLE);
			this.processChargesRL.setVisibility(View.VISIBLE);
		} else if(this.processingWay == 1) { // 水丸
			this.processChargesRL.setVisibility(View.VISIBLE);
		} else if(this.processingWay == 6) { // 大蜜丸
			this.processChargesRL.setVisibility(View.VISIBLE);
		} else if(this.processingWay == 7) { // 小蜜丸
			this.processChargesRL.setVisibility(View.VISIBLE);
		} else if(this.processingWay == 2) { // 散剂
			this.processChargesRL.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows a patient in the input fields. isInit hides the re-pick link when the patient came
	 * from the launch intent.
	 */
	private void initPatientInfo(Patient p,boolean isInit) {
		// null clears the account, all patient inputs and the actual-patient list, and resets the
		// link text to "选择患者".
		if(p == null) {
			patientAccountNo = "";
			fullnameET.setText("");
			mobileET.setText("");
			sexET.setText("");
			ageET.setText("");
			selectedPatienetTV.setText("");
			selectedPatienetRL.setVisibility(View.GONE);
			patientSelectedTV.setVisibility(View.GONE);
			if(this.actualPatientList != null) {
				this.actualPatientList.clear();
			}
			pickPatientTV.setText("选择患者");
			return;
		}
		pickPatientTV.setText("重选患者");
		try {
			// The first actual patient whose name equals the picked one updates the Patient's sex
			// and age. Its cached row is replaced (delete, then save with doctorAccountNo), and a
			// blank diagnosis is filled. The loop stops at that match.
			if(this.actualPatientList != null && actualPatientList.size() > 0) {
				for(ActualPatient ap:actualPatientList) {
					if(ap.getFullName() != null && p.getFullName() != null) {
						if(ap.getFullName().equals(p.getFullName())) {
							p.setSex(ap.getSex());
							p.setAge(ap.getAge());
							if(UtilString.isBlank(diagnosis)) {
								diagnosis=ap.getLatestDiagnosis();										
							}
							initDiagnosis();
							finalDb.deleteByWhere(Patient.class, "accountNo='"+escapeSql(p.getAccountNo())+"'");
							p.setDoctorAccountNo(doctorAccountNo);
							this.finalDb.save(p);	
							break;
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Null account, name, sex and mobile become "", so later isEmpty checks and setText calls
		// work on empty strings.
		patientAccountNo = p.getAccountNo();
		if(patientAccountNo == null) {
			patientAccountNo = "";
		}
		
		fullname = p.getFullName();
		if(fullname == null) {
			fullname = "";
		}
		String pinfo = ""+fullname;
		sex = p.getSex();
		if(sex != null && !sex.trim().equals("")) {
			pinfo = pinfo+"，"+sex;
		} else {
			sex = "";
		}
		
		ageET.setText("");
		// Only a positive age is shown. For example, age 0 or null leaves the age field empty and
		// age set to "".
		Integer a = p.getAge();		
		if(a != null && a > 0) {
			age = ""+a;
			Integer age = 0;
            try {
            	age = Integer.valueOf(this.age);
            } catch (NumberFormatException e) {}
			if(age > 0) {
				pinfo = pinfo+"，"+age+"岁";
				ageET.setText(this.age.trim());
			}
		} else {
			age = "";
		}
		
		mobile = p.getMobile();
		if(mobile == null || mobile.trim().equals("")) {
			mobile = "";
		} else {
			pinfo = pinfo+"，"+mobile;
		}
		
		fullnameET.setText(fullname);
		mobileET.setText(mobile);
		sexET.setText(sex);
		if(isInit) {
			pickPatientTV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Checks run in order, and each failure shows a message and returns: patient name, then mobile
	 * when there is no account, then diagnosis, then the dosing inputs. Passing all of them builds
	 * the Prescription and opens the preview under request 50.
	 */
	private void toPrescriptionConfirmView() {
		if(unSelectPatient == false) { 
			fullname = fullnameET.getText().toString();
	        if(UtilString.isEmpty(fullname)) {
	        	Toast.makeText(this, "请输入患者姓名", Toast.LENGTH_SHORT).show();
	        	return;
	        }
	        mobile = mobileET.getText().toString();
			// A mobile is needed only for a patient without an account.
			if(TextUtils.isEmpty(patientAccountNo) && UtilString.isEmpty(mobile)) {
				Toast.makeText(this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
				return;
			}	
			age = ageET.getText().toString().trim();
			sex = sexET.getText().toString().trim();
		} else {
			patientAccountNo = "";
			fullname = "";
			mobile = "";
			age = "";
			sex = "";
		}
		
        // The diagnosis field is checked here rather than the view; the confirm click copies the
        // view into it before this is reached.
        if(UtilString.isEmpty(diagnosis)) {
        	forceDialog = new DialogMsgOpt(context, "请选择诊断病名", "确定", new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(v.getId() == R.id.rl_confirm_btn){
    					forceDialog.dismiss();
    					gotoSelectDiagnosis();
    				}
    			}
    		});
    		forceDialog.show();
			return;
		}
		
		if(drugList != null && drugList.size() > 0) {
			if(drugType.equals("ZY") || drugType.equals("KLJ")) {
				// With processingWay > 0, usage and dosage are built from the two numeric fields.
				// For example, 3 per day and 9 of unit "g" give "每日3次" and "每次9g".
				if(processingWay > 0) {
					qty = qtyET.getText().toString();
					if(UtilString.isEmpty(qty)) {
						Toast.makeText(this, "请输入剂数", Toast.LENGTH_SHORT).show();
						return;
					}
					String pTimes = this.processingTimesTV.getText().toString();
					if(UtilString.isBlank(pTimes)) {
						Toast.makeText(this, "请输入每日服用次数", Toast.LENGTH_SHORT).show();
						return;
					}
					this.usage = "每日"+pTimes+"次";
					String temp = this.drugTimesTV.getText().toString();
					if(UtilString.isBlank(temp)) {
						Toast.makeText(this, "请输入每次服用数量", Toast.LENGTH_SHORT).show();
						return;
					}
					this.dosage = "每次"+temp+processingUnitTV.getText().toString();
				} else {
					// Decoction mode requires a qty and a usage choice. Dosage is read back from
					// its view.
					qty = qtyET.getText().toString();
					if(UtilString.isEmpty(qty)) {
						Toast.makeText(this, "请输入剂数", Toast.LENGTH_SHORT).show();
						return;
					} 
					if(UtilString.isEmpty(usage)) {
						Toast.makeText(this, "请选择用法", Toast.LENGTH_SHORT).show();
						return;
					}
					dosage = dosageTV.getText().toString();
					if(UtilString.isEmpty(dosage)) {
						Toast.makeText(this, "请选择用量", Toast.LENGTH_SHORT).show();
						return;
					}
				}				
			} 

			prescriptionName = preNameET.getText().toString().trim();

			// An empty fee becomes "0" so Double.valueOf below does not throw.
			inquiryFee = inquiryFeeET.getText().toString();
			if(UtilString.isEmpty(inquiryFee)) {
				inquiryFee = "0";
			}
			
			Intent d_intent = new Intent();
			d_intent.setClass(this, PrescriptionPreviewActivity.class);
			Prescription prescription = new Prescription();
			prescription.setPatientAccountNo(patientAccountNo);
			prescription.setFullname(fullname);
			prescription.setMobile(mobile);
			prescription.setAge(age);
			prescription.setSex(sex);
			prescription.setDrugType(drugType);
			prescription.setProcessingWay(processingWay);
			prescription.setUsage(usage);
			prescription.setDosage(dosage);
			prescription.setPrescriptionName(prescriptionName);
			prescription.setInquiryFee(Double.valueOf(inquiryFee));
			prescription.setQty(Integer.valueOf(qty));
			prescription.setTakeMedicineTime(takeMedicineTime);
			prescription.setDoctorAdvice(doctorAdvice);
			prescription.setMemo(remark);
			
			prescription.setItems(drugList);
			prescription.setDiagnosis(diagnosis);	
			prescription.setUnitPrice(unitPrice);	
			prescription.setFuliao(fuliao!=null?fuliao:"");
			// The pay price is the total minus discountPrice, rounded to two places. If either
			// value fails to parse, the raw totalPrice is sent.
			String payPrice = totalPrice;
			try{
				payPrice = NumberUtils.numberFormat((Double.valueOf(totalPrice) - this.discountPrice), 2)+"";
			} catch(Exception e) {}
			prescription.setTotalPrice(payPrice);
			d_intent.putExtra("prescription", prescription);
			d_intent.putExtra("unSelectPatient", unSelectPatient);
			d_intent.putExtra("relatedOrderNo", relatedOrderNo!=null?relatedOrderNo:"");
			d_intent.putExtra("discount", discount);
			startActivityForResult(d_intent,50);
		} else {
			Toast.makeText(this, "请添加药方", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Refreshes qty and the dosing values from the views before pricing. Only ZY with
	 * processingWay > 0 sends per-day and per-time values. ZCY leaves qty at the value set in
	 * onCreate.
	 */
	private void calPrescriptionPrice() {
		if(drugType.equals("ZY")) {
			if(processingWay > 0 ) {
				takeTimesDaily = processingTimesTV.getText().toString();
				takeQty = drugTimesTV.getText().toString();
				qty = qtyET.getText().toString();
			} else {
				takeTimesDaily = "";
				takeQty = "";
				qty = qtyET.getText().toString();
			}		
		} else if(drugType.equals("KLJ")) {
			takeTimesDaily = "";
			takeQty = "";
			qty = qtyET.getText().toString();
		} else {
			takeTimesDaily = "";
			takeQty = "";
		}
		
		// A new thread per change means requests can overlap. The sequence check in GetPriceThread
		// keeps only the newest reply.
		new GetPriceThread().start();
	}
	
	/**
	 * Sends the current pricing inputs and, on an accepted reply, stores the totals and server
	 * defaults in fields before posting code 1.
	 */
	private class GetPriceThread extends Thread{
		/**
		 * The field initializer runs when the thread is constructed on the main thread. Two
		 * requests built as 3 and 4 leave priceRequestSeq at 4, so a late reply to 3 is ignored.
		 */
		private final int seq = ++priceRequestSeq;
		@Override
		public void run() {
			try{
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("doctorAccountNo", doctorAccountNo);
				valuePairs.put("qty", ""+qty);
				valuePairs.put("drugType", drugType);
				valuePairs.put("inquiryFee", ""+inquiryFee);
				if(drugType != null && drugType.equals("ZY")) {
					valuePairs.put("processingWay", ""+String.valueOf(processingWay));
				}
				valuePairs.put("dataJson", dataJson); 
				valuePairs.put("takeQty", ""+(takeQty!=null?takeQty:"")); 
				valuePairs.put("takeTimesDaily", ""+(takeTimesDaily!=null?takeTimesDaily:"")); 
				
				WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
				String rtn = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/calPrescription.action", valuePairs);
				// Posted before the reply is parsed, so the loading dialog closes even when the
				// reply is stale or rejected.
				handler.sendEmptyMessage(8);
				if (rtn != null&&rtn.length() > 0) {
					Log.e("获取处方价格返回值", rtn);

					JSONObject jsonObject= new JSONObject(rtn);
					String errorCode = jsonObject.getString("errorCode");
					// A reply is applied only when errorCode is "ACK" and no newer request has
					// been created. Otherwise nothing is stored and code 1 is not posted.
					if(errorCode != null && errorCode.equals("ACK") && seq == priceRequestSeq) {
						String s1 = jsonObject.getString("totalPrice");
						String s2 = jsonObject.getString("unitPrice");
						totalPrice = s1;	
						unitPrice = s2;
						// Each optional key falls back to an empty value or 0.0 when absent, so
						// values from an earlier reply do not carry over.
						if(jsonObject.has("totalWeight")) {
							totalWeight = jsonObject.getString("totalWeight");
						} else {
							totalWeight="";
						}
						//后端传入
						if(jsonObject.has("processingTips")) {
							processingTips = jsonObject.getString("processingTips");
						} else {
							processingTips = "";
						}
						if(jsonObject.has("processingCharges")) {
							processingCharges = jsonObject.getString("processingCharges");
						} else {
							processingCharges = "";
						}
						if(jsonObject.has("takeQty")) {
							takeQty = jsonObject.getString("takeQty");
						} else {
							takeQty = "";
						}
						if(jsonObject.has("takeUnit")) {
							takeUnit = jsonObject.getString("takeUnit");
						} else {
							takeUnit = "";
						}
						if(jsonObject.has("takeTimesDaily")) {
							takeTimesDaily = jsonObject.getString("takeTimesDaily");
						} else {
							takeTimesDaily = "";
						}
						if(jsonObject.has("takeUnitTips")) {
							takeUnitTips = jsonObject.getString("takeUnitTips");
						} else {
							takeUnitTips = "";
						}
						if(jsonObject.has("takeDays")) {
							takeDays = jsonObject.getString("takeDays");
						} else {
							takeDays = "";
						}
						
						if(jsonObject.has("deliveryTip")) {
							deliveryTip = jsonObject.getString("deliveryTip");
						} else {
							deliveryTip="";
						}
						if(jsonObject.has("deliveryLimit")) {
							deliveryLimit = jsonObject.getDouble("deliveryLimit");
						} else {
							deliveryLimit=0.0;
						}
						if(jsonObject.has("discounts")) {
							discountsArr = jsonObject.getJSONArray("discounts");
						} else {
							discountsArr = null;
						}
						if(jsonObject.has("totalCommission")) {
							totalCommission = jsonObject.getDouble("totalCommission");							
						} else {
							totalCommission = 0.0;
						}
						// Posted only for an accepted, current reply; afterPriceLoaded then
						// updates the views on the main thread.
						handler.sendEmptyMessage(1);
					}
			    }
			}catch(Exception e){
				handler.sendEmptyMessage(8);
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Dismisses any open dialog so it does not outlive the activity's window.
	 */
	@Override
	protected void onDestroy() {
		if(existDialog != null) {
			existDialog.dismiss();
		}
		if(forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Removes every cached ActualPatient row for the current account. LoadActualPatientThread
	 * calls it before saving a fresh list.
	 */
	private void deleteActualPatient() {
		try {
			finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='"+escapeSql(this.patientAccountNo)+"'");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads cached actual patients for the current account, newest id first. null from the query
	 * becomes an empty list.
	 */
	private void loadActualPatientsFromLocal() {
		actualPatientList = (ArrayList<ActualPatient>)finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo='"+escapeSql(this.patientAccountNo)+"'","actualPatientId desc");
		if(actualPatientList == null) {
			actualPatientList = new ArrayList<ActualPatient>();
		}
	}
	
	/**
	 * A blank id does nothing. If take-time items have not loaded, it sets takeTimeReset and
	 * starts a load that opens the picker when it finishes.
	 */
	private void showTakeTimeSelectForXY(String drugId) {
		this.currentDrugId = drugId;
		if(UtilString.isBlank(this.currentDrugId)) {
			return;
		}
		if(takeTimeItems.size() <= 0) {
			takeTimeReset = 1;
			new getTakeMedicineFrequencyThread().start();
			return;
		}
		popupTakeTimeDialog();
	}
	
	/**
	 * Results come back under request 17, which applies the choice to the drug in currentDrugId.
	 */
	private void popupTakeTimeDialog() {
		if(takeTimeItems.size() <= 0) {
			return;
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("list", takeTimeItems);
		intent.setClass(context, BottomGridViewSelectActivity.class);
		startActivityForResult(intent, 17);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	/**
	 * Replaces takeTimeItems only when the reply has an "items" key. A reply without it keeps the
	 * old list.
	 */
	private class getTakeMedicineFrequencyThread extends Thread{
		@Override
		public void run() {
			try{
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("fromAccountNo", doctorAccountNo);
				valuePairs.put("drugType", drugType);
				String rtn = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/getTakeMedicineFrequencyItems.action", valuePairs);
				if (rtn != null&&rtn.length() > 0) {
					Log.e("获取处方药品明细返回值", rtn);

					JSONObject jsonObject= new JSONObject(rtn);
					if(jsonObject.has("items")) {
						takeTimeItems.clear();
						JSONArray items = jsonObject.getJSONArray("items");
						for(int i=0;i<items.length();i++) {
							takeTimeItems.add(items.getString(i));
						}
					}
					// Posts code 21 only when a user tap is waiting for the items.
					if(takeTimeReset == 1) {
						handler.sendEmptyMessage(21);
					}
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Refreshes the account's actual patients from the server, replacing both the in-memory list
	 * and the local cache, and then always posts code 11.
	 */
	private class LoadActualPatientThread extends Thread {
		@Override
		public void run() {
			try {
				if(TextUtils.isEmpty(patientAccountNo)) {
					return;
				}
				if(TextUtils.isEmpty(doctorAccountNo)) {
					return;
				}
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("doctorAccountNo", doctorAccountNo);
				valuePairs.put("patientAccountNo", patientAccountNo);
				String rtn = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/getDoctorActualPatients.action", valuePairs);
				if (rtn != null&&rtn.length() > 0) {
					Log.e("获取处方药品明细返回值", rtn);
					JSONObject jsonObject= new JSONObject(rtn);
					String errorCode = jsonObject.getString("errorCode");
					if(errorCode != null && errorCode.equals("ACK")) {
						JSONArray ps = jsonObject.getJSONArray("actualPatients");
						if(ps != null && ps.length() > 0) {
							// The list and the cache are cleared only when the reply has at least
							// one entry, so an empty reply keeps the old data.
							actualPatientList.clear();
							deleteActualPatient();
							for(int i=0;i<ps.length();i++) {
								JSONObject p = ps.getJSONObject(i);
								Gson gson = new Gson();
								ActualPatient ap = gson.fromJson(p.toString(), ActualPatient.class);
								if(ap != null) {
									ap.setPatientAccountNo(patientAccountNo);
									actualPatientList.add(ap);	
									finalDb.save(ap);
								}
							}
						}
					}
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
			actualPatientList.size();
			// Code 11 is posted even after a failure or an early return for a missing account, so
			// afterLoadActualPatient always runs on whatever list is held.
			handler.sendEmptyMessage(11);
			super.run();
		}
	} 
	
	/**
	 * Fills usageList from the "usages" array. An empty array keeps the previous list.
	 */
	private class GetUsageThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("drugType", drugType);
				valuePairs.put("processingWay", ""+String.valueOf(processingWay));
				String rtn = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/getUsageInfo.action", valuePairs);
				if (rtn != null&&rtn.length() > 0) {
					Log.e("获取Usage返回值", rtn);
					JSONObject jsonObject= new JSONObject(rtn);
					JSONArray ll = jsonObject.getJSONArray("usages");
					int size = ll.length();
					if(size > 0) {
						usageList.clear();
						for(int i=0;i<size;i++) {
							usageList.add(ll.getString(i));
						}
					}
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Also reads the "usages" key, here into dosageList. An empty array keeps the previous list.
	 */
	private class GetDosageThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("drugType", drugType);
				valuePairs.put("processingWay", ""+String.valueOf(processingWay));
				String rtn = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/getDosageInfo.action", valuePairs);
				if (rtn != null&&rtn.length() > 0) {
					Log.e("获取Dosage返回值", rtn);
					JSONObject jsonObject= new JSONObject(rtn);
					JSONArray ll = jsonObject.getJSONArray("usages");
					int size = ll.length();
					if(size > 0) {
						dosageList.clear();
						for(int i=0;i<size;i++) {
							dosageList.add(ll.getString(i));
						}
					}
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	
	/**
	 * Posts 15 when an accepted reply lists out-of-stock drugs and 14 when it has no "drugs" key.
	 * Every other outcome posts 16 with a message.
	 */
	private class checkDrugStockThread extends Thread {
		@Override
		public void run() {
			String errorMsg;
			try {
				errorMsg = "";
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("fromAccountNo", doctorAccountNo);
				valuePairs.put("drugType", drugType);
				valuePairs.put("dataJson", dataJson);
				String rtn = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/checkDrugStock.action", valuePairs);
				if (rtn != null&&rtn.length() > 0) {
					Log.e("获取处方药品明细返回值", rtn);
					JSONObject jsonObject= new JSONObject(rtn);
					String errorCode = jsonObject.getString("errorCode");
					// A reply without "errorMsg" throws here and ends in the network-error
					// message, even when errorCode is "ACK".
					errorMsg = jsonObject.getString("errorMsg");
					if(errorCode != null && errorCode.equals("ACK")) {
						if(jsonObject.has("drugs")) {
							JSONArray arr = jsonObject.getJSONArray("drugs");
							// Marks each listed drug's stock as 0 by id, stopping at the first
							// match per id. An empty "drugs" array falls through to code 16.
							if(arr != null && arr.length() > 0 ) {
								int size = arr.length();
								for(int i=0;i<size;i++) {
									String drugId = arr.getJSONObject(i).getString("drugId");
									for(Drug d:drugList) {
										if(d.getDrugId().equals(drugId)) {
											d.setStockQty(0);
											break;
										}
									}
								}
								Message msg = handler.obtainMessage(15);
								msg.getData().putString("errorMsg", errorMsg);
								msg.sendToTarget();
								return;
							}
						} else {
							try {
								Thread.sleep(1*1000);
							}catch(Exception e) {
								e.printStackTrace();
							}
							handler.sendEmptyMessage(14);
							return;
						}
					}
			    }
			} catch(Exception e){
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			// Code 16 only shows a toast: the server's errorMsg, an empty message for an empty
			// reply, or the network message after an exception.
			Message msg = handler.obtainMessage(16);
			msg.getData().putString("errorMsg", errorMsg);
			msg.sendToTarget();
		}
	}

	/**
	 * Loads preset inquiry fee amounts into pricesList, which stays unchanged when the reply has
	 * no "prices" key.
	 */
	private class getPrescriptionInquiryFeeInfoThread extends Thread{
		@Override
		public void run() {
			try{
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("fromAccountNo", doctorAccountNo);
				valuePairs.put("drugType", drugType);
				String rtn = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/getPrescriptionInquiryFeeInfo.action", valuePairs);
				if (rtn != null&&rtn.length() > 0) {
					Log.e("获取处方药品明细返回值", rtn);

					JSONObject jsonObject= new JSONObject(rtn);
					if(jsonObject.has("prices")) {
						JSONArray pp = jsonObject.getJSONArray("prices");
						pricesList.clear();
						for(int i=0;i<pp.length();i++) {
							pricesList.add(pp.getString(i));
						}
					}
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
			// Posted even after a failure, so the fee picker still opens with at least "免费" and
			// "自定义".
			handler.sendEmptyMessage(20);
		}
	}
}
