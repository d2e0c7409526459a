/*
 * Shows the drugs in a doctor's store and lets the user pick quantities for an order. onCreate
 * takes the doctor account, a drug JSON string and an optional starting cart from the Intent, then
 * starts a background thread that posts the drugs from the server. Results come back as numbered
 * messages to MyHandler, which runs them on the main thread, and the parsed drugs land in
 * comDrugList, the list the adapter draws. Plus and minus taps, typed amounts and results from the
 * drug detail screen change quantities on Medicine objects that comDrugList and the cart
 * mMedicineCar often share. Each change recounts the badge total and the price label. The done
 * button sends the cart as JSON to the order confirmation screen.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.MedicineList;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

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

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class DoctorStoreSelectActivity extends BaseActivity implements OnClickListener{

	@ViewInject(id= R.id.total_tv)
	private TextView mTotalTV;
	
	@ViewInject(id= R.id.lv_com_drug)
	private ListView comDrugLV;
	
	@ViewInject(click="click", id= R.id.done_btn)
	private RelativeLayout mDoneBtn;
	
	@ViewInject(click="click",id=R.id.buy_iv)
	private ImageView mBuyIv;
	
	@ViewInject(click="click", id= R.id.tv_add_product)
	private TextView addTV;
	
	@ViewInject(click="click", id= R.id.toback)
	private ImageView goBackIv;
	
	@ViewInject(id= R.id.tv_totalprice)
	private TextView totalPriceTV; //合计金额
	
	@ViewInject(click="click", id= R.id.tv_gotouse)
	private TextView gotouseTV;
	
	private SharedPreferences sharedata;
	private Intent intent;
	private Context context;
	
	private String doctorAccountNo;
	private String accountNo;
	private String dataJson;
	
	private DialogInput dialogInput;
	private DrugBuyAdapter comAdapter;
	
	// The adapter keeps this same list reference, so it is cleared and refilled in place and then
	// redrawn with notifyDataSetChanged; swapping in a new list would leave the adapter drawing
	// the old one.
	private List<Medicine> comDrugList; 
	// The cart. Its entries are often the very objects held in comDrugList, so setQty on one
	// changes the row it is drawn in as well.
	private List<Medicine> mMedicineCar;
	private Map<String, MedicineList> drugMap;
	
	private Map<String, String> drugIdMap = new HashMap<String, String>();
	
	private int shoppingCarShowed = 0;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private DialogLoading loadingDialog2;
	
	private boolean selectDrugFrist ;
	private int pageNumber;
	private int pageSize;
	private int totalCount;
	private String drugType;
	private boolean isLoading;
	// Created on the main thread in onCreate, so its messages run there. Background threads use it
	// to hand results back for UI work.
	private DoctorStoreSelectActivity.MyHandler handler;
	
	// Sent unchanged as the dataJson parameter of the store drug request.
	private String drugJsonStr = "";
	private int totalPages = 0;
	private int myPageNumber = 1;
	private String drugName;

	private Bitmap defaultIcon;
	// Keyed by drug id and filled from the starting cart in onCreate. If the cart holds two
	// entries with the same id, the later one wins.
	private Map<String,Medicine> selectedDrugMap;
	private int refreshMode = 1;
	private List<Drug> selectedDrugs;
	private TextWatcher watcher0;
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_store_select);
		// Must exist before refreshListView starts the loading thread, because that thread posts
		// its result through it.
		handler = new  MyHandler(this);
		this.context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		intent = getIntent();
		accountNo = sharedata.getString("loginname", "");
		loadingDialog2 = new DialogLoading(context);
		defaultIcon = BitmapFactory.decodeResource(getResources(),R.drawable.drug_list_default);
		comDrugList = new ArrayList<Medicine>();
		drugMap = new HashMap<String, MedicineList>();
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		drugJsonStr = intent.getStringExtra("drugJsonStr");
		// The extra is read with an unchecked cast. When it is missing, an empty cart is used so
		// the later loops never see null.
		mMedicineCar = (List<Medicine>) intent.getSerializableExtra("list");
		if(mMedicineCar == null) {
			mMedicineCar = new ArrayList<Medicine>();
		}
		selectedDrugMap = new HashMap<String, Medicine>();
		for (Medicine md : mMedicineCar) {
			selectedDrugMap.put(md.getDrugId(), md);
		}
		comAdapter = new DrugBuyAdapter(this, comDrugList);
		comDrugLV.setAdapter(comAdapter);
		// Row taps open the detail screen with request code 37. The quantity it returns is applied
		// in onActivityResult through refreshQtyFromInstruction.
		comDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Medicine md = comDrugList.get(position);
				Intent intent = new Intent();
				intent.setClass(DoctorStoreSelectActivity.this, DrugInstructionActivity.class);
				intent.putExtra("drugId", md.getDrugId());
				intent.putExtra("medicine", md);
				intent.putExtra("qty", md.getQty());
				startActivityForResult(intent, 37);
			}
		});
		// Counts the incoming cart before the list loads, so the badge and price already show what
		// was passed in.
		initCarNum();
		// comDrugList was just created empty, so this call always starts a network load here.
		refreshListView();
	}
	
	public void click(View view){
		switch (view.getId()) {
		case  R.id.tv_add_product:
			gotoAddDrug();
			break;
			
		case  R.id.toback:
			finish();
			break;
			
		case R.id.buy_iv:
			// Passes a copy of the cart as an ArrayList, so the extra is Serializable and changes
			// made by that screen do not touch this cart.
			startActivity(new Intent(context, ShoppingCarDialogActivity.class).putExtra("shoppingCarItems", new ArrayList<Medicine>(mMedicineCar)));
			break;
			
		case R.id.done_btn:
			
			Intent intent = new Intent();
			intent.setClass(context, DoctorStoreOrderConfirmActivity.class);
			
			intent.putExtra("doctorAccountNo", this.doctorAccountNo);
			// The cart, zero-quantity entries included, is turned into the JSON the confirm screen
			// needs. The result for request code 2 is handled in onActivityResult.
			String dataJson = JsonUtil.getMedicineJson(mMedicineCar);
			
			intent.putExtra("dataJson", dataJson);
			startActivityForResult(intent , 2);
			
			break;
		}
	}
	
	// Finishes after starting the add screen, so pressing back there does not return here.
	private void gotoAddDrug() {
		Intent intent = new Intent();
		intent.setClass(context, PrescribeXYActivity.class);
		intent.putExtra("doctorAccountNo", this.doctorAccountNo);
		startActivity(intent);
		this.finish();
	}
	
	// Copies cart entries into Drug objects but stops at the first entry with a quantity of zero
	// or less, so any entries after it are left out. It only shows the loading dialog and sends
	// nothing itself.
	private void sendStoreDrugs() {
		selectedDrugs = new ArrayList<Drug>(); 
		for (Medicine md : mMedicineCar) {
			if(md.getQty() <= 0) {
				break;
			}
			Drug drug = new Drug();
			drug.setDrugName(md.getName());
			drug.setDrugId(md.getDrugId());
			drug.setQty(md.getQty());
			selectedDrugs.add(drug);
		}
		showLoadingDialog("发送中");
	}
	
	// Applies a quantity from the detail screen. If the drug is not in the cart yet, its list
	// object is appended, even when qty is 0. Example: drug A at qty 3, not in the cart, leads to
	// the list item being set to 3 and then appended. notifyListView then recounts the badge to
	// include it.
	private void refreshQtyFromInstruction(String drugId, int qty) {
		for (Medicine md : comDrugList) {
			if(md.getDrugId().equals(drugId)) {
				md.setQty(qty);
			}
		}
		
		boolean added = false;
		for (Medicine md : mMedicineCar) {
			if(md.getDrugId().equals(drugId)) {
				md.setQty(qty);
				added = true;
			}
		}
		
		if(!added) {
			for (Medicine md : comDrugList) {
				if(md.getDrugId().equals(drugId)) {
					mMedicineCar.add(md);
					break;
				}
			}
		}
		
		notifyListView();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The order was confirmed, so this screen passes RESULT_OK up to its own caller and
			// closes.
			case 2:
				setResult(RESULT_OK);
				finish();
				break;
				
			case 11:  
				String ftitle = null;
				if(data != null) {
					ftitle = data.getStringExtra("content");
				}
				break;
				
			case 37:	//详情 
				if(data != null) {
					// A missing qty extra counts as 0, which sets the drug's quantity to zero.
					int qty = data.getIntExtra("qty", 0);
					String drugId = data.getStringExtra("drugId");
					refreshQtyFromInstruction(drugId, qty);
				}
				break;
				
			case 38:
				loadPopDrugs();
				break;
				
			case 50:
				finish();
				break;
				
			}
		}
	}
	
	// Runs on the main thread from message 92. A missing errorCode makes getString throw, which
	// lands in the catch and ends at message 100. So do a non-ACK code and any other JSON error.
	private void parsePopDrugs(String msgStr) {
		try {
			Log.e("医生用药===", msgStr);
			JSONObject json = new JSONObject(msgStr);
			String errorCode = json.getString("errorCode");
			if(Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				handler.sendEmptyMessage(100);
				return;
			}
			
			JSONArray drugs = json.getJSONArray("drugs");
			// Clears in place so the adapter's shared reference sees the new contents.
			this.comDrugList.clear();
			if(null != drugs && drugs.length() > 0) {
				JSONObject obj;
				Medicine md;
				for (int i = 0; i < drugs.length(); i++) {
					obj = drugs.getJSONObject(i);
					md = JsonUtil.genMedicine(obj);
					if(md!= null) {
						this.comDrugList.add(md);
						// Each parsed drug is also appended to the cart as the same object the
						// list holds. Message 21 then copies quantities from the cart onto list
						// items and recounts.
						mMedicineCar.add(md);
					}
				}
			}
			handler.sendEmptyMessage(21);
			return;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}
	
    private void loadError() {
    	hideLoadingDialog();
    	Toast.makeText(this.context, "数据加载失败", Toast.LENGTH_SHORT).show();
    }
    
    private void refreshListImg() {
    	this.comAdapter.notifyDataSetChanged();
	}
	
	private void refreshCyDrugs() {
		hideLoadingDialog();
		syncCarQtyToAll();
	}
	
	// Quantities must be synced onto list items before the redraw, or rows would show stale
	// counts.
	private void refreshComLV() {
		syncCarQtyToAll();
		this.comAdapter.notifyDataSetChanged();
		initListData();
	}
    
    private void getDrugError() {
    	loadingDialog2.hide();
    }
    
    private void notifyListView() {
    	this.comAdapter.notifyDataSetChanged();
    	initListData();
    }
    
    private void showAddCommonError(Message msg){
    	if(msg.obj instanceof String){
    		String ftitle = (String)msg.obj;
    		if(ftitle != null && ftitle.length() > 0) {
    			Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
    		}
    	}
    }
	   
    private void hideLoading() {
		loadingDialog2.hide();
	}

	private void initListData() {
		initCarNum();
    }
	
	
	// For each list item, the first cart entry with the same drug id supplies its quantity. This
	// takes list size times cart size comparisons, and any exception, such as a null drug id, is
	// printed and the rest of the sync is skipped.
	private void syncCarQtyToAll() {
		try {
			for (Medicine md:this.comDrugList) {
				for(Medicine cm:this.mMedicineCar) {
					if(md.getDrugId().equals(cm.getDrugId())) {
						md.setQty(cm.getQty());
						break;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Replaces cart entries with matching objects from myAllDrugs. Each matched drug takes the old
	// quantity, and its id is removed from selectedDrugMap, so a second drug with that id is
	// ignored. Untouched cart entries stay first and replacements follow in list order. Example:
	// cart [X1, Y1] with both in the map and list [Y2] gives cart [X1, Y2], with Y2 taking Y1's
	// quantity.
	private void removeSelectedFromMap(List<Medicine> myAllDrugs) {
		if(myAllDrugs == null|| myAllDrugs .size() <= 0) { //原先为空
			return;
		}
		if(selectedDrugMap == null || selectedDrugMap.size() <= 0) { //新增为空
			return;
		}
		
		List<Medicine> tmpMds = new ArrayList<Medicine>();
		tmpMds.addAll(mMedicineCar);
		List<Medicine> added  = new ArrayList<Medicine>();
		
		for(Medicine md: myAllDrugs) {
			String drugId = md.getDrugId();
			if(selectedDrugMap.containsKey(drugId)) {
				Medicine td = selectedDrugMap.get(drugId);
				md.setQty(td.getQty());
				if(tmpMds.contains(td)) {
					tmpMds.remove(td);
				}
				selectedDrugMap.remove(drugId);
				added.add(md);
			}
		}
		
		mMedicineCar.clear();
		mMedicineCar.addAll(tmpMds);
		mMedicineCar.addAll(added);
		
	}
	
	// Handles message 10 from the amount text watcher. It recounts only when the cart's contains
	// check finds the medicine, so typing into a row that is not in the cart changes no totals.
	private void resetCar(Medicine medicine) {
		if(medicine == null) {
			return;
		}
		
		if(!mMedicineCar.contains(medicine)) {
			return;
		}
		
		initCarNum();
	}
	
	// The badge is the sum of quantities. The price sums qty times unit price and skips entries
	// with a null price, then rounds to 2 places. Example: qty 2 at 3.5 plus qty 1 with no price
	// gives badge 3 and price 7.0.
	private void initCarNum() {
		int total = 0;
		double itemPrice = 0;
		double smallPrice = 0;
		for (Medicine md : mMedicineCar) {
			total += md.getQty();
			if(md.getUnitPrice() != null ) {
				itemPrice = md.getQty() * md.getUnitPrice();
				smallPrice = smallPrice + itemPrice;
			}
		}
		mTotalTV.setText(""+total);
		if(total > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			mTotalTV.setVisibility(View.INVISIBLE);
		}
		if(smallPrice >= 0) {
			double price = NumberUtils.numberFormat(smallPrice, 2);
			totalPriceTV.setText("合计：" + price + "元");
		}
	}
	
	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	@Override
	public void onClick(View v) {
		// Only views wired by getView carry the amount TextView as their tag, and that TextView's
		// tag is the drug id. Any other view returns here.
		if(v.getTag() != null) {
			if(!(v.getTag() instanceof TextView)) {
				return;
			}
		} else {
			return;
		}
		TextView comNumTV = (TextView)v.getTag();
		if(comNumTV.getTag() != null) {
			String drugId = (String)comNumTV.getTag();
			switch (v.getId()) {
			case R.id.name:
				showInstruction(drugId);
				break;
			case R.id.plus_iv:
				// The R.id.minus_iv keyed tag holds the row's minus layout on both buttons, so
				// plus can show the minus button when a count rises from 0.
				plusMedicineQty(false,drugId, 0,comNumTV, (RelativeLayout)v.getTag(R.id.minus_iv));
				break;
			case R.id.minus_iv:
				minusMedicineQty(false,drugId, 0,comNumTV, (RelativeLayout)v.getTag(R.id.minus_iv));
				break;
			case R.id.plus_iv_atcar:
				plusMedicineQty(true,drugId, 0,comNumTV, (RelativeLayout)v.getTag(R.id.minus_iv_atcar));
				break;
			case R.id.minus_iv_atcar:
				minusMedicineQty(true,drugId, 0,comNumTV, (RelativeLayout)v.getTag(R.id.minus_iv_atcar));
				break;
			case R.id.iv_member_icon:
				showInstruction(drugId);
				break;
			case R.id.tv_spec:
				showInstruction(drugId);
				break;
			case R.id.tv_supplier:
				showInstruction(drugId);
				break;
			case R.id.format:
				showInstruction(drugId);
				break;
			}
		}
	}
	
	
	private void showInstruction(String drugId) {
		Medicine md = null;
		if(comDrugList != null) {
			for (Medicine med : comDrugList) {
				if(med.getDrugId().equals(drugId)) {
					md = med;
					break;
				}
			}
		}
		
		Intent intent = new Intent();
		intent.setClass(DoctorStoreSelectActivity.this, DrugInstructionActivity.class);
		intent.putExtra("drugId", drugId);
		if(md != null) {
			intent.putExtra("medicine", md);
			intent.putExtra("qty", md.getQty());
		}
		startActivityForResult(intent, 37);
	}
	
	// Looks in the cart first, then in the list. The quantity never goes below 0. At 0 the drug
	// leaves the cart and its count and minus button are hidden. The badge total is recounted from
	// the cart. The price label is recounted here when the drug leaves the cart, and reset when
	// the cart total reaches 0.
	private void minusMedicineQty(boolean shopCar, String drugId, int totalNum, TextView comNumTV, RelativeLayout minusLayout) {
		// Looks up the drug by id, so it finds the object even when the cart and list hold
		// different objects for it.
		Medicine updatedMedicine = null;
		for (Medicine md : mMedicineCar) {
			if(md.getDrugId().equals(drugId)) {
				updatedMedicine = md;
				break;
			}
		}
		
		if(updatedMedicine == null) {
			updatedMedicine = null;
			for (Medicine md : comDrugList) {
				if(md.getDrugId().equals(drugId)) {
					updatedMedicine = md;
					break;
				}
			}
		}
		
		if(updatedMedicine.getQty() > 0) {
			updatedMedicine.setQty(updatedMedicine.getQty() - 1);
			comNumTV.setText(""+updatedMedicine.getQty());
		}
		
		// Copies the new quantity onto the list object in case the cart held a separate object for
		// the same id.
		for (Medicine med : comDrugList) {
			if(med.getDrugId().equals(drugId)) {
				med.setQty(updatedMedicine.getQty());
				break;
			}
		}
		
		if(updatedMedicine.getQty() > 0) {
			comNumTV.setTextColor(getResources().getColor(R.color.green_default));
		} else {
			comNumTV.setTextColor(getResources().getColor(R.color.news_title_color));
		}
		
		if(updatedMedicine.getQty() == 0) {
			// Example: quantity 1 becomes 0, the entry leaves the cart, and initCarNum recounts
			// the price from the remaining entries.
			mMedicineCar.remove(updatedMedicine);
			initCarNum();
			comNumTV.setVisibility(View.INVISIBLE);
			minusLayout.setVisibility(View.INVISIBLE);
		}
		
		// totalNum is always passed as 0 here, so the badge is just the cart sum.
		int total = totalNum;
		for (Medicine md : mMedicineCar) {
			total += md.getQty();
		}
		
		mTotalTV.setText(""+total);
		if(total > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			mTotalTV.setVisibility(View.INVISIBLE);
			totalPriceTV.setText("合计：0.0元");
		}
	}
	
	// A drug found in the cart is incremented in place. Otherwise the list object is appended to
	// the cart first and then incremented. Example: an uncarted drug at 0 is appended and rises to
	// 1, and the badge rises by 1. The price label is not recounted here.
	private void plusMedicineQty(boolean shopCar, String drugId, int totalNum, TextView comNumTV, RelativeLayout minusLayout) {
		Medicine updatedMedicine = null;
		boolean addToShoppingCar = false;
		for (Medicine md : mMedicineCar) {
			if(md.getDrugId().equals(drugId)) {
				updatedMedicine = md;
				addToShoppingCar = true;
				break;
			}
		}
		
		if(updatedMedicine == null) {
			updatedMedicine = null;
			for (Medicine md : comDrugList) {
				if(md.getDrugId().equals(drugId)) {
					updatedMedicine = md;
					break;
				}
			}
		}
		
		if(!addToShoppingCar) {
			mMedicineCar.add(updatedMedicine);
		}
		
		updatedMedicine.setQty(updatedMedicine.getQty() + 1);
		
		int total = totalNum;
		for (Medicine md : mMedicineCar) {
			total += md.getQty();
		}
		
		mTotalTV.setText(""+total);
		if(total > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			mTotalTV.setVisibility(View.INVISIBLE);
		}
		
		comNumTV.setText("" + updatedMedicine.getQty());
		if(updatedMedicine.getQty() > 0) {
			comNumTV.setTextColor(getResources().getColor(R.color.green_default));
		} else {
			comNumTV.setTextColor(getResources().getColor(R.color.news_title_color));
		}
		// Only list rows, not cart rows, need their count and minus button made visible.
		if(!shopCar) {
			comNumTV.setVisibility(View.VISIBLE);
			minusLayout.setVisibility(View.VISIBLE);
		}
	}
	
	// Holds the activity through a weak reference, so a message still queued after the activity is
	// collected is dropped instead of keeping it alive. Every message first hides the loading
	// dialog before its own case runs.
	static class MyHandler extends Handler{
		WeakReference<DoctorStoreSelectActivity> mActivity;   	
		MyHandler(DoctorStoreSelectActivity activity){
			mActivity =new WeakReference<DoctorStoreSelectActivity>(activity);
		}

		public void handleMessage(Message msg){
			DoctorStoreSelectActivity theActivity = mActivity.get();
			if(theActivity == null){
				return;
			}
			if (theActivity != null) {
				theActivity.hideLoading();
			}
			switch (msg.what) {

			case 0://loading 开关关闭
				theActivity.hideLoading();
				break;

			case 1: // 小红点刷新数量
				theActivity.notifyListView();
				break;

			case 35:
				theActivity.showAddCommonError(msg);
				break;

			case 2:
				theActivity.initListData();
				break;
				
			case 4:
				Toast.makeText(theActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
				
			case 20:  //请求失败
				theActivity.getDrugError();
				break;
				
			case 10:
				Medicine muModel = (Medicine)msg.getData().getSerializable("updatedMedicine");
				theActivity.resetCar(muModel);
				break;
			case 11: 
				theActivity.initListData();
				break;
				
			case 21: 	//同步用药
				theActivity.refreshComLV();
				break;
				
			case 25:
				theActivity.refreshCyDrugs();
				break;
				
			// Carries the raw response from loadPopDrugsThread, so parsing happens on the main
			// thread.
			case 92:
				String resultJsonStr = msg.getData().getString("resultJsonStr"); 
				theActivity.parsePopDrugs(resultJsonStr);
				break;	
				
			case 98:
				theActivity.refreshListImg();
				break;
				
			case 100: //推荐用药--加载失败
				theActivity.loadError();
				break;				
			}//switch

		}

	   }//MyHandler
	
	@Override
	protected void onDestroy() {
		// loadingDialog is inherited from BaseActivity. Open dialogs are dismissed before the
		// window goes away.
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if(existDialog != null) {
			existDialog.dismiss();
		}
		if(forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void refreshListView() {
		// An empty list means nothing has loaded yet, so a fetch starts. Otherwise the current
		// rows are only redrawn.
		if(this.comDrugList.size() <= 0) {
			loadPopDrugs();
		} else {
			this.comAdapter.notifyDataSetChanged();
		}
	}
	
	// Each call starts its own thread, so repeated calls can run at the same time, and each one
	// that succeeds clears and refills the list.
	private void loadPopDrugs() {
		new loadPopDrugsThread().start();
	}
	
	// Draws comDrugList rows. getItemId is always 0 and there is a single view type.
	private class DrugBuyAdapter extends BaseAdapter{

		private LayoutInflater inflater; 
		private List<Medicine> mList;
		private Context context;
		
		DrugBuyAdapter(Context ctx, List<Medicine> list) {
			this.inflater = LayoutInflater.from(ctx);
			this.mList = list;
			this.context = ctx;
		}

		@Override
		public int getCount() {
			if(mList != null) {
				return mList.size();
			}
			return 0;
		}

		@Override
		public Medicine getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			
			return 1;
		}
		
		@Override
		public int getViewTypeCount() {
			
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and never reuses convertView, so listeners and
			// tags are always set on new views.
			convertView = this.inflater.inflate(R.layout.adapter_prescribe_right_drug_pick, null);
			
			TextView nameTV = (TextView)convertView.findViewById(R.id.name);
			TextView formatTV = (TextView)convertView.findViewById(R.id.format);
			TextView specTV = (TextView)convertView.findViewById(R.id.tv_spec);
			ImageView iconIV = (ImageView)convertView.findViewById(R.id.iv_member_icon);
			TextView supplierTV = (TextView)convertView.findViewById(R.id.tv_supplier);
			
			RelativeLayout minusLayout = (RelativeLayout)convertView.findViewById(R.id.minus_iv);
			RelativeLayout plusLayout = (RelativeLayout)convertView.findViewById(R.id.plus_iv);
			
			RelativeLayout outOfStockLayout = (RelativeLayout)convertView.findViewById(R.id.rl_outofstock);
			RelativeLayout addQtyLayout = (RelativeLayout)convertView.findViewById(R.id.rl_add_qty);
			final TextView amountTV = (TextView)convertView.findViewById(R.id.amount_tv);
			
			try {
				final Medicine medicine = mList.get(position);
				Integer stockQty = medicine.getStockQty();
				// A null stock quantity counts as in stock. Only a known value of 0 or less shows
				// the out-of-stock layout.
				if(stockQty != null && stockQty <= 0) {
					addQtyLayout.setVisibility(View.GONE);
					outOfStockLayout.setVisibility(View.VISIBLE);
				} else {
					addQtyLayout.setVisibility(View.VISIBLE);
					outOfStockLayout.setVisibility(View.GONE);
				}
				
				
				downloadPic(iconIV, medicine.getPic());
				// The click chain runs from a tapped view to the amount TextView to the drug id.
				// onClick depends on exactly this layout of tags.
				amountTV.setTag(medicine.getDrugId());
				minusLayout.setTag(amountTV);
				minusLayout.setTag(R.id.plus_iv, plusLayout);
				minusLayout.setTag(R.id.minus_iv, minusLayout);
				plusLayout.setTag(amountTV);
				plusLayout.setTag(R.id.plus_iv, plusLayout);
				plusLayout.setTag(R.id.minus_iv, minusLayout);
				
				convertView.setTag(amountTV);
				minusLayout.setOnClickListener(DoctorStoreSelectActivity.this);
				plusLayout.setOnClickListener(DoctorStoreSelectActivity.this);
				nameTV.setTag(amountTV);
				nameTV.setOnClickListener(DoctorStoreSelectActivity.this);
				specTV.setTag(amountTV);
				specTV.setOnClickListener(DoctorStoreSelectActivity.this);
				supplierTV.setTag(amountTV);
				supplierTV.setOnClickListener(DoctorStoreSelectActivity.this);
				formatTV.setTag(amountTV);
				formatTV.setOnClickListener(DoctorStoreSelectActivity.this);
				iconIV.setTag(amountTV);
				iconIV.setOnClickListener(DoctorStoreSelectActivity.this);
				
				amountTV.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							amountTV.clearFocus();
							hideSoftKeyboard();
							return true;
						}
						return false;
					}
				});
				// Runs on every text change, including the setText below, since the watcher is
				// added first, so each row draw posts one message 10. Empty text counts as 0, and
				// non-numeric text leaves the quantity unchanged. Example: typing "12" sets qty 12
				// and posts message 10.
				amountTV.addTextChangedListener(new TextWatcher(){

					@Override
					public void afterTextChanged(Editable arg0) {
						String qtyStr = amountTV.getText().toString();
						if(TextUtils.isEmpty(qtyStr)) {
							qtyStr = "0";
						}
						
						int qtyInt = 0;
						try {
							qtyInt = Integer.valueOf(qtyStr);
							medicine.setQty(qtyInt);
							Message msg = handler.obtainMessage(10);
							msg.getData().putSerializable("updatedMedicine", medicine);
							handler.sendMessage(msg);
						} catch(NumberFormatException ne) {
							ne.printStackTrace();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence arg0,
							int arg1, int arg2, int arg3) {
					}

					@Override
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}
					
				});
				
				if(medicine != null) {
					if(medicine.getName() != null) {
						nameTV.setText(medicine.getName());
					}
					
                    // Only a par value of exactly 1 gives the name the title color. Null or any
                    // other value gives green.
                    if (medicine.getPar() != null && medicine.getPar() == 1) {
                        nameTV.setTextColor(getResources().getColor(R.color.news_title_color));
                    }else {
                        nameTV.setTextColor(getResources().getColor(R.color.green_default));
                    }
					if(medicine.getSpec() != null) {
						specTV.setText(medicine.getSpec() + "/" + medicine.getUnit());
					}
					
					
					if(medicine.getSupplier() != null) {
						supplierTV.setText(medicine.getSupplier());
					}
					
					if(medicine.getUnitPrice() != null) {
						formatTV.setText("¥" + medicine.getUnitPrice());
					}
					
					amountTV.setText(""+medicine.getQty());
					if(medicine.getQty() > 0) {
						amountTV.setVisibility(View.VISIBLE);
						minusLayout.setVisibility(View.VISIBLE);
						amountTV.setTextColor(getResources().getColor(R.color.green_default));
					} else {
						amountTV.setTextColor(getResources().getColor(R.color.news_title_color));
						amountTV.setVisibility(View.INVISIBLE);
						minusLayout.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	}
	
	// Tries three sources in order: the memory cache keyed by the MD5 of the path, then the file
	// on disk, which is cached under its file path, then a download if one is not already running
	// for that address. Example: path "/a/b.png" gives the file name "/b.png", leading slash
	// included. An empty path shows the default icon.
	private void downloadPic(ImageView img, String url){
		if(!Util.isEmpty(url)) {
			String filePath = Environment.getExternalStorageDirectory()+ "/.anansupplier/drug/";
			File destDir = new File(filePath);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			
			String fileName = url.substring(url.lastIndexOf("/"));
			String file = filePath + fileName;
			String downloadUrl = "https://image.shop.example" + url;
			File destFile = new File(file);
			String key = UtilString.md5(url);
			if(ImageCache.getInstance().getBitmap(key) != null) {
				img.setImageBitmap(ImageCache.getInstance().getBitmap(key));
			} else if (destFile.exists()){
				ImageCache.getInstance().save(file, BitmapUtil.getBitmap(file));
				img.setImageBitmap(ImageCache.getInstance().getBitmap(file));
			} else if(!ImageCache.getInstance().isDownloading(downloadUrl)) {
				//do request 
				ImageCache.getInstance().addDownloadingUrl(downloadUrl);
				// The file path serves as both the cache key and the save location. Message 98
				// redraws the list once the picture arrives.
				new DownloadPicThread(file, downloadUrl, file).start();
			}
		} else {
			img.setImageBitmap(defaultIcon);
		}
	}
	
	// Posts the doctor account and drug JSON synchronously. A non-empty response goes out as
	// message 92, while an empty or null response, or any exception, sends 100.
	private class loadPopDrugsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> nameParams = new HashMap<String, String>();
				nameParams.put("doctorAccountNo", DoctorStoreSelectActivity.this.doctorAccountNo);
				nameParams.put("dataJson", DoctorStoreSelectActivity.this.drugJsonStr);
				String url = "https://m.shop.example/gateway/getDoctorStoreDrugsV2.action";

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, nameParams);
				if(resultJsonStr != null && resultJsonStr.length() > 0) {
					Message msg = handler.obtainMessage(92);
					msg.getData().putString("resultJsonStr", resultJsonStr);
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

	


	// Downloads one picture, caches it and writes it to disk. Message 98 redraws the list only
	// when the download worked.
	private class DownloadPicThread extends Thread {

		private String cacheKey;
		private String url;
		private String filePath;
		@Override
		public void run() {
			Bitmap bitmap = null;
			try {
				URL url_o = new URL(this.url);
				InputStream inputStream = url_o.openStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				// Pictures wider or taller than 250 are scaled to exactly 144 by 144, so the
				// aspect ratio is not kept. If decoding returns null, the size check throws, and
				// the catch records a failure.
				if(bitmap.getWidth() > 250 || bitmap.getHeight() > 250) {
					Bitmap bm = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
					bitmap.recycle();
					bitmap = bm;
				}
				ImageCache.getInstance().save(cacheKey, bitmap);
			} catch (Exception e) {
				ImageCache.getInstance().recordDownloadFailure(this.url);
				e.printStackTrace();
			}
			
			if (bitmap != null) {
				handler.sendEmptyMessage(98);
			}
			// The thread lowers its own priority before the disk write, which is less urgent than
			// the redraw already posted.
			setPriority(Thread.MIN_PRIORITY);
			Thread.yield();
			if (bitmap != null) {
				// 保存到本地
				File file = new File(filePath);
				try {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}

		public DownloadPicThread(String key, String url, String filePath) {
			cacheKey = key;
			this.url = url;
			this.filePath = filePath;
		}
	}

}
