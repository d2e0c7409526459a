/*
 * Collects the usage, dosage, number of doses, consultation fee and remark for a prescription,
 * shows a one-dose price from the server, and on confirmation asks the server for the total before
 * opening the final confirmation screen. The prescription contents and earlier choices arrive as
 * Intent extras in onCreate. The usage and dosage choice lists come from SharedPreferences entries
 * keyed by processing way, or are downloaded by background threads that then cache them. Worker
 * threads report back to the handler through message codes, which update the price, show errors or
 * forward every field.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields marked with ViewInject are bound from the layout by the afinal library, and those with
 * click = "click" send their taps to click(View).
 */
public class PrescribeUsageZYActivity extends BaseActivity{
	@ViewInject(id = R.id.amount_rl)
	private RelativeLayout mAmountRL;
	/**
	 * Shows the one-dose price from GetPriceThread after sub has cut it to two decimals.
	 */
	@ViewInject(id=R.id.UnitPrice_et)
	private TextView unitPriceET;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	@ViewInject(click = "click", id = R.id.add_common_rl)
	private RelativeLayout mAddRL;
	@ViewInject(id = R.id.prescription_name_et)
	private EditText mCommonTV;
	@ViewInject(click = "click", id = R.id.remarks_rl)
	private RelativeLayout mRemarkRL;
	@ViewInject(click = "click", id = R.id.remarks_tv)
	private TextView mRemarkTV;
	@ViewInject(click = "click", id = R.id.diagnosis_fee_rl)
	private RelativeLayout mDiagnosisFeeRL;
	@ViewInject(id = R.id.inquiryFee_et)
	private EditText mDiagnosisFeeTV;
	/**
	 * Holds the number of doses as text, which is parsed into qty when the user confirms.
	 */
	@ViewInject(click = "click", id = R.id.amount_et)
	private EditText mAmountTV;
	@ViewInject(click = "click", id = R.id.usage_rl)
	private RelativeLayout mUsageRL;
	@ViewInject(click = "click", id = R.id.buy_btn)
	private Button buyBtn;
	@ViewInject(click = "click", id = R.id.usage_tv)
	private TextView mUsageTV;
	@ViewInject(click = "click", id = R.id.dosage_rl)
	private RelativeLayout mDosageRL;
	@ViewInject(click = "click", id = R.id.dosage_tv)
	private TextView mDosageTV;
	
	/**
	 * The "data" preferences, which hold the login name and the cached usage and dosage JSON
	 * arrays.
	 */
	private SharedPreferences sharedata;
	
	/**
	 * The Intent that started this screen is reused to carry results back and to launch the
	 * confirmation screen, so incoming extras such as dataJson and patientAccountNo travel on with
	 * it.
	 */
	private Intent intent;

	private String patientAccountNo;
	private String doctorAccountNo;
	private String usage;
	private String dosage;
	private String diagnosis;
	private String drugType;
	private String recordContent;
	private String remark;
	private int qty;
	/**
	 * inquiryFee is the whole-number fee parsed on confirm, while inquiryFee2 is the raw text from
	 * the caller that is shown in the field.
	 */
	private int inquiryFee;
	private String inquiryFee2;
	private String prescriptionName;
	/**
	 * Comes from the "common" extra and decides whether prescriptionName is sent with the
	 * total-price request.
	 */
	private boolean addToCommon = false;
	private String dataJson;
	/**
	 * These lists are filled either from the cache in onCreate or by the fetch threads, and while
	 * a list is empty, taps on its picker do nothing.
	 */
	private List<String> usageList;
	private List<String> dosageList;
	private String processWay = "";
	/**
	 * Becomes part of the cache keys and the request parameters, and onCreate replaces this
	 * default with the launching extra.
	 */
	private String processingWay = "0";
	/**
	 * 截取字符串并保留两位小数
	 */
	public  String sub(String price) {
		// Cuts rather than rounds, keeping at most two digits after the first dot: "12.3456" gives
		// indexPoint 2 and length 5, so substring(0, 5) returns "12.34", while "12.3" (length 2)
		// and any text without a dot come back unchanged.
		if(price.contains(".")){
			int indexPoint=price.indexOf(".");
	        int length=price.length()-indexPoint;
	        if(length>2){
	            Log.e("进入", "进入");
		        return price.substring(0, indexPoint+3);
		    }
		}
        return price;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the window is already
		// built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_usage_zy);
		intent = getIntent();
		dataJson = intent.getStringExtra("dataJson");
		diagnosis = intent.getStringExtra("diagnosis");
		recordContent = intent.getStringExtra("recordContent");
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		// The doctor account is the stored login name, or empty text if none is stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		processingWay = intent.getStringExtra("processingWay");
		inquiryFee2 = intent.getStringExtra("inquiryFee");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		addToCommon = intent.getBooleanExtra("common", false);
		// Missing extras become empty text, so the text fields and the request maps get "" rather
		// than null.
		if (diagnosis == null) {
			diagnosis = "";
		}
		remark = intent.getStringExtra("remark");
		if (remark == null) {
			remark = "";
		}
		usage = intent.getStringExtra("usage");
		if (usage == null) {
			usage = "";
		}
		dosage = intent.getStringExtra("dosage");
		if (dosage == null) {
			dosage = "";
		}
		prescriptionName = intent.getStringExtra("prescriptionName");
		if (prescriptionName == null) {
			prescriptionName = "";
		}
		// A qty of 0 stands for no earlier value, and initView then leaves the amount field empty.
		qty = intent.getIntExtra("qty", 0);
		drugType = intent.getStringExtra("drugType");
		// The KLJ drug type always uses processing way "0", so its cache keys and requests end in
		// "0" whatever the caller sent.
		if(TextUtils.equals("KLJ", drugType)) {
			processingWay = "0";
		}
		// Both lists exist before any fetch thread can write to them.
		usageList = new ArrayList<String>();
		dosageList = new ArrayList<String>();
		initView();
		// The cache key is the prefix plus the processing way, for example "usageInfo0". An absent
		// or empty entry starts a download that saves under the same key, and otherwise the stored
		// array is parsed here without asking the server.
		String usageJson = sharedata.getString("usageInfo" + processingWay, "");
		if(TextUtils.isEmpty(usageJson)) {
			new GetUsageThread().start();
		} else {
			Log.e("用法", "本地数据");
			try {
				// If parsing fails, the list stays empty and the usage picker will not open.
				JSONArray list = new JSONArray(usageJson);
				int jsonLength = list.length();
				if(jsonLength>0){
					usageList.clear();
					for(int i=0;i<jsonLength;i++){
						usageList.add(list.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The same cache-or-download step is repeated for dosage with the "dosageInfo" prefix,
		// reusing the variable.
		usageJson = sharedata.getString("dosageInfo" + processingWay, "");
		if(TextUtils.isEmpty(usageJson)) {
			new GetDosageThread().start();
		}else {
			Log.e("用量", "本地数据");
			try {
				JSONArray list = new JSONArray(usageJson);
				int jsonLength = list.length();
				if(jsonLength>0){
					dosageList.clear();
					for(int i=0;i<jsonLength;i++){
						dosageList.add(list.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The one-dose price is requested on every creation and is never cached.
		new GetPriceThread().start();
	}

	private void initView() {
		if (qty == 0) {
			mAmountTV.setText("");
		} else {
			mAmountTV.setText(qty + "");
		}
		mDiagnosisFeeTV.setText(inquiryFee2);
		mUsageTV.setText(usage);
		mDosageTV.setText(dosage);
		mRemarkTV.setText(remark);
		mCommonTV.setText(prescriptionName);
	}

	public void click(View view) {
		// A fresh Intent is used for the child screens, while this.intent (the field) carries
		// results back to the caller.
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.toback:
			// Going back returns the current values with result code 51, so the caller can fill
			// the form again later. qty is sent only when the field has text, and the fee is sent
			// as its raw text.
			this.intent.putExtra("usage", usage);
			this.intent.putExtra("dosage", dosage);
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("recordContent", recordContent);
			this.intent.putExtra("remark", remark);
			if(!TextUtils.isEmpty(mAmountTV.getText().toString())){
				this.intent.putExtra("qty", Integer.valueOf(mAmountTV.getText()
						.toString()));
			}
			this.intent.putExtra("prescriptionName", prescriptionName);
			this.intent.putExtra("inquiryFee", mDiagnosisFeeTV.getText().toString());
			setResult(51,this.intent);
			finish();
			break;
		// Checks run in the order usage, dosage, count, fee, and the first one that fails shows a
		// toast and stops the confirm.
		case R.id.buy_btn:
			if(usage==null||usage.equals("")){
				Toast.makeText(this, "请输入用法", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(dosage==null||dosage.equals("")){
				Toast.makeText(this, "请输入用量", Toast.LENGTH_SHORT).show();
				return;
			}
			String amountString = mAmountTV.getText().toString();
			if (amountString == null || "".equals(amountString)) {
				Toast.makeText(this, "请输入处方付数", Toast.LENGTH_SHORT).show();
				return;
			}
			// Text that cannot be parsed leaves qty at 0, so "abc" and "0" are both stopped by the
			// qty < 1 check.
			qty = 0;
			try {
				qty = Integer.valueOf(amountString);
			}catch (NumberFormatException e) {}
			if(qty < 1) {
				Toast.makeText(this, "请输入处方付数", Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty fee counts as 0. The "元" suffix is stripped, so "30元" becomes 30, while
			// "30.5" fails Integer parsing and shows the fee error.
			String diagnosisFee = mDiagnosisFeeTV.getText().toString();
			if(diagnosisFee == null || "".equals(diagnosisFee.trim())) {
				diagnosisFee = "0";
			}
			inquiryFee = 0;
			try {
				inquiryFee = Integer.valueOf(diagnosisFee.replace("元", "").trim());
			}catch (NumberFormatException e) {
				Toast.makeText(this, "请输入正确的诊费", Toast.LENGTH_SHORT).show();
				return;
			}
			// The name is read from the editable field. The total-price request then runs off the
			// UI thread, and handler message 2 moves on to the confirmation screen.
			prescriptionName = mCommonTV.getText().toString();
			if(prescriptionName == null) {
				prescriptionName = "";
			}
			new GetPriceThreads().start();
			break;
		// Opens the text editor with the current diagnosis, in text mode, under request code 2.
		case R.id.diagnosis_tv:
		case R.id.diagnosis_rl:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入诊断结果");
			intent.putExtra("content", diagnosis);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.usage_rl:
		case R.id.usage_tv:
			// With no usage options loaded, the tap is ignored.
			if(usageList.size()==0){
				return;
			}
			intent.putExtra("list", (Serializable)usageList);
			intent.putExtra("title", "请选择用法");
			
			// Sends the picker the position of the current usage, or -1 when it is not in the
			// list; a usage equal to the third entry gives selection 2. The choice comes back
			// under request 5.
			int idx = -1;
			if(usage!=null&&usageList.contains(usage)){
				int listSize = usageList.size();
				for(int i=0;i<listSize;i++){
					if(usage.equals(usageList.get(i))){
						idx = i;
						break;
					}
				}
			}
			intent.putExtra("selection", idx);
			intent.setClass(this, StringSelectActivity.class);
			startActivityForResult(intent, 5);
			break;
		case R.id.dosage_rl:
		case R.id.dosage_tv:
			// Works the same way as the usage picker but for dosage, with the result coming back
			// under request 6.
			if(dosageList.size()==0){
				return;
			}
			intent.putExtra("list", (Serializable)dosageList);
			intent.putExtra("title", "请选择用量");
			
			int idx1 = -1;
			if(dosage!=null&&dosageList.contains(dosage)){
				int listSize = dosageList.size();
				for(int i=0;i<listSize;i++){
					if(dosage.equals(dosageList.get(i))){
						idx1 = i;
						break;
					}
				}
			}
			intent.putExtra("selection", idx1);
			intent.setClass(this, StringSelectActivity.class);
			startActivityForResult(intent, 6);
			break;
		// The remark is edited in the wide text editor, and the result comes back under request 3.
		case R.id.remarks_tv:
		case R.id.remarks_rl:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入备注内容");
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 3);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with data is handled, so a cancelled child screen leaves every value as
		// it was, and null content becomes empty text.
		if (resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			String tempStr;
			switch (requestCode) {
			case 3:
				tempStr = data.getStringExtra("content");
				remark = tempStr == null ? "" : tempStr;
				mRemarkTV.setText(remark);
				break;
			case 4:
				tempStr = data.getStringExtra("content");
				prescriptionName = tempStr == null ? "" : tempStr;
				mCommonTV.setText(prescriptionName);
				break;
			case 5:
				tempStr = data.getStringExtra("content");
				usage = tempStr == null ? "" : tempStr;
				mUsageTV.setText(usage);
				break;
			case 6:
				tempStr = data.getStringExtra("content");
				dosage = tempStr == null ? "" : tempStr;
				mDosageTV.setText(dosage);
				break;
			// The fee is parsed as an int and shown with the "元" suffix, so "50" shows "50元". If
			// parsing fails, the previous inquiryFee value is shown instead.
			case 7:
				String result = data.getStringExtra("content");
				if(result!=null&&result.length()>0){
					try{
						inquiryFee =Integer.parseInt(result);
					}catch(Exception e){
						e.printStackTrace();
					}
					mDiagnosisFeeTV.setText(inquiryFee + "元");
				}
				break;
			// A successful result from the confirmation screen is passed straight to this screen's
			// caller and this screen closes, so both screens leave the stack together. Other
			// results keep the user here.
			case 27:
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取处方总价的线程
	 */
	private class GetPriceThreads extends Thread{
		/**
		 * Sends every form field to the price calculation endpoint, with empty plan and hospital
		 * IDs.
		 */
		public void run(){
			try {
				Map<String, String> mapParam = new HashMap<String, String>();
				mapParam.put("doctorAccountNo",doctorAccountNo);//医师帐号
				mapParam.put("patientAccountNo",patientAccountNo);//病患帐号
				mapParam.put("doctorPrescriptionId","");//方案ID
				Log.e("doctorPrescriptionId", "");
				mapParam.put("hospitalId","");//医院ID
				Log.e("hospitalId", "");
				mapParam.put("qty",""+qty);//处方付数
				Log.e("qty", ""+qty);
				mapParam.put("usage",usage);//用法
				Log.e("usage", usage);
				mapParam.put("dosage",dosage);//用量
				Log.e("dosage", dosage);
				mapParam.put("diagnosis",diagnosis);//诊断
				Log.e("diagnosis", diagnosis);
				mapParam.put("memo",remark);//备注
				Log.e("memo", remark);
				mapParam.put("drugType",drugType);//药品种类
				Log.e("drugType", drugType);
				mapParam.put("inquiryFee",""+inquiryFee);//诊费
				Log.e("inquiryFee", ""+inquiryFee);
				// processingWay is sent only for the "ZY" drug type.
				if(drugType != null && drugType.equals("ZY")) {
					mapParam.put("processingWay", processingWay+"");//处理方式
					Log.e("processingWay", processingWay+"");
				}
				mapParam.put("common", addToCommon+"");//是否加入常用
				Log.e("common", addToCommon+"");
				// The name is sent only when the launching Intent asked to add the prescription to
				// the common list.
				if(addToCommon) {
					mapParam.put("prescriptionName", prescriptionName);//方名
					Log.e("prescriptionName", prescriptionName);
				}
				mapParam.put("dataJson", dataJson);//内容
				Log.e("dataJson", dataJson);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.provider.example/gateway/calPrescription.action", mapParam);
				// On "ACK" the handler gets code 2, and on any other error code it gets code 3
				// with the server message. An empty response posts nothing. Any exception, such as
				// a network failure or a missing JSON key, posts code 4.
				if (result != null && result.length() > 0) {
					Log.e("获取处方价格返回值", result);
					JSONObject jsobj= new JSONObject(result);
					String errorCode = jsobj.getString("errorCode");
					if (errorCode!=null &&errorCode.equals("ACK")) {
						String totalPrice = jsobj.getString("totalPrice");//费用
						hanlder.obtainMessage(2,totalPrice).sendToTarget();
						} 
							else{
							String message=jsobj.getString("message");//错误消息
							hanlder.obtainMessage(3,message).sendToTarget();
						}
					}
			}catch (Exception e) {
				e.printStackTrace();
				hanlder.sendEmptyMessage(4);
			}
			super.run();
		}
	}
	
	/**
	 * 获取处方单价
	 */
	private class GetPriceThread extends Thread{
		/**
		 * Asks the same endpoint for the price of one dose by sending qty fixed at "1" with only
		 * the account, drug type and contents.
		 */
		public void run(){
			try {
				Map<String, String> mapParam = new HashMap<String, String>();
				mapParam.put("doctorAccountNo",doctorAccountNo);//医师帐号
				Log.e("doctorAccountNo", doctorAccountNo);
				mapParam.put("qty","1");//固定传1
				Log.e("qty", qty+"");
				mapParam.put("drugType",drugType);//药品种类
				Log.e("drugType", drugType);
				mapParam.put("dataJson", dataJson);//内容
				Log.e("dataJson", dataJson);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.provider.example/gateway/calPrescription.action", mapParam);
				// Only an "ACK" reply posts code 1. Every failure is silent and leaves the price
				// field as it was.
				if (result != null && result.length() > 0) {
					Log.e("获取处方价格返回值", result);
					JSONObject jsobj= new JSONObject(result);
					String errorCode = jsobj.getString("errorCode");
					if (errorCode!=null &&errorCode.equals("ACK")) {
						String totalPrice = jsobj.getString("totalPrice");//费用
						hanlder.obtainMessage(1,totalPrice).sendToTarget();
						} 
					}
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch views. Code 1 shows the price, 2 opens confirmation, 3 shows the
	 * server message and 4 shows a network error.
	 */
	private Handler hanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String price = (String)msg.obj;
				price=sub(price);
				unitPriceET.setText(price+"");
				break;
			case 2:
				// The extras are written onto the launching Intent, so caller extras that are not
				// overwritten here still reach the confirmation screen. Here inquiryFee is an int,
				// while going back sends it as text.
				intent.putExtra("dataJson", dataJson);
				intent.putExtra("usage", usage);
				intent.putExtra("dosage", dosage);
				intent.putExtra("diagnosis", diagnosis);
				intent.putExtra("recordContent", recordContent);
				intent.putExtra("remark", remark);
				intent.putExtra("qty", qty);
				intent.putExtra("inquiryFee", inquiryFee);
				intent.putExtra("prescriptionName", prescriptionName);
				intent.putExtra("processingWay", processingWay);
				// "common" is true whenever a prescription name was typed, whatever addToCommon
				// was.
				intent.putExtra("common", prescriptionName != null && prescriptionName.length() > 0);
				intent.setClass(PrescribeUsageZYActivity.this, PrescribeLastConfirmActivity.class);
				startActivityForResult(intent, 27);
				break;
			case 3:
				String msgStr =(String) msg.obj;
				Toast.makeText(PrescribeUsageZYActivity.this, msgStr, Toast.LENGTH_SHORT).show();
				break;	
			case 4:
				Toast.makeText(PrescribeUsageZYActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;	
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 获取用法
	 */
	private class GetUsageThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> mapParam = new HashMap<String, String>();
				mapParam.put("drugType",drugType);//药品种类
				Log.e("drugType", drugType);
				mapParam.put("processingWay",processingWay+"");//处理方式
				Log.e("processingWay", processingWay+"");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://api.provider.example/gateway/getUsageInfo.action", mapParam);
				if (result != null && result.length() > 0) {
					Log.e("获取Usage返回值", result);
					JSONObject jsobj= new JSONObject(result);
					// The "usages" array is saved as JSON text before it is copied into usageList.
					// A missing array throws and nothing is cached, so the next onCreate tries
					// again.
					JSONArray jsArray = jsobj.getJSONArray("usages");//用法列表
					PrescribeUsageZYActivity.this.sharedata.edit().putString("usageInfo"+processingWay, jsArray.toString()).commit();
					int jsonLength = jsArray.length();
					if(jsonLength>0){
						usageList.clear();
						for(int i=0;i<jsonLength;i++){
							usageList.add(jsArray.getString(i));
						}
					}
				} 
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	 }
	
	/**
	 * 获取用量
	 */
	private class GetDosageThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> mapParam = new HashMap<String, String>();
				mapParam.put("drugType",drugType);//药品种类
				Log.e("drugType", drugType);
				mapParam.put("processingWay",processingWay+"");//处理方式
				Log.e("processingWay", processingWay+"");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://api.provider.example/gateway/getDosageInfo.action", mapParam);
				if (result != null && result.length() > 0) {
					Log.e("获取Dosage返回值", result);
					JSONObject jsobj= new JSONObject(result);
					// The dosage reply is also read from an array named "usages" and is cached
					// under the "dosageInfo" key.
					JSONArray jsArray = jsobj.getJSONArray("usages");//用量列表
					PrescribeUsageZYActivity.this.sharedata.edit().putString("dosageInfo"+processingWay, jsArray.toString()).commit();
					int jsonLength = jsArray.length();
					if(jsonLength>0){
						dosageList.clear();
						for(int i=0;i<jsonLength;i++){
							dosageList.add(jsArray.getString(i));
						}
					}
				} 
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	 }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down, the keyboard is hidden when the focused view is an EditText and the
		// touch falls outside it. The event is still dispatched, so the tapped view still acts.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {

				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	// 隐藏输入法
	private void hideKeyboard(IBinder token) {
		// A null token means there is nothing to hide from, so the call is skipped.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// 判断点击的是输入框还是其他地方，其他地方就关闭输入法
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		// Compares the touch point with the view's window location using strict bounds. An
		// EditText at left 100 and width 200 counts as hit only for 100 < x < 300, so a touch
		// exactly on an edge hides the keyboard. Focus on anything other than an EditText leaves
		// the keyboard alone.
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
