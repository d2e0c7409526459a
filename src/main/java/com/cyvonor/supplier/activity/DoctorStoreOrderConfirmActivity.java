/*
 * Shows a confirmation screen for a list of drugs passed in as JSON. The user picks a delivery
 * address, a delivery option and an order memo, then submits the order and moves on to a payment
 * screen. onCreate parses the drug list into an adapter and starts a background thread that posts
 * the list and address to a pricing endpoint; the reply is written into fields, and MyHandler then
 * redraws the prices through afterLoadDetail. Results from child screens come back through
 * onActivityResult under request codes 1, 2, 4 and 18, and choosing a new address reruns pricing.
 * Worker threads share the price and option fields with the UI thread and report back only through
 * MyHandler messages.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PatientAddress;
import com.cyvonor.model.Prescription;
import com.cyvonor.supplier.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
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

/**
 * The ViewInject annotations bind each field to its layout id; where click is given, they also
 * name click(View) as the view's tap handler.
 */
public class DoctorStoreOrderConfirmActivity extends BaseActivity {

	@ViewInject(id=R.id.tv_patient_info)
	private TextView patientInfoTV;
	@ViewInject(click="click",id=R.id.rl_address_info)
	private RelativeLayout addressRL;
	@ViewInject(id=R.id.tv_address)
	private TextView addressTV;
	@ViewInject(id=R.id.tv_address_empty)
	private TextView addressEmptyTV;
	@ViewInject(click="click",id=R.id.rl_express)
	private RelativeLayout expressRL;
	@ViewInject(id=R.id.tv_delivery_fee)
	private TextView deliveryFeeTV;
	@ViewInject(id=R.id.tv_ori_delivery_fee)
	private TextView oriDeliveryFeeTV;
	@ViewInject(id=R.id.tv_orignal_total_price)
	private TextView oriPriceTV;
	@ViewInject(id=R.id.tv_order_memo)
	private TextView memoTV;
	@ViewInject(click="click",id=R.id.toback)
	private ImageView backIV;
	@ViewInject(id=R.id.tv_total_price)
	private TextView totalPriceTV;
	@ViewInject(id=R.id.tv_drug_rice)
	private TextView drugsPriceTV;
	@ViewInject(id=R.id.tv_order_status)
	private TextView orderStatusTV;
	@ViewInject(id=R.id.rl_service_time)
	private RelativeLayout serviceTimeRL;
	@ViewInject(click="click",id=R.id.tv_submit)
	private TextView submitTV;
	@ViewInject(click="click",id=R.id.rl_bottom_menu)
	private RelativeLayout submitRL;
	@ViewInject(id=R.id.lv_com_drug)
	private ListView	comDrugLV;
	@ViewInject(click="click",id=R.id.tv_order_memo)
	private TextView orderMemoTV;
	private Context context;
	private MyHandler	handler;
	private SharedPreferences sharedata;
	/**
	 * The login name from the "data" preferences. It is the suffix of every saved address key and
	 * is sent as the patient account in both requests.
	 */
	private String accountNo;
	private DrugBuyAdapter comAdapter;
	/**
	 * Holds the drugs parsed from dataJson. The same list object is handed to DrugBuyAdapter, so
	 * the adapter sees it directly.
	 */
	private List<Medicine> comDrugList;

	/**
	 * The launching Intent. The memo branch of click reuses it for EditActivity, so its original
	 * extras travel along as well.
	 */
	private Intent intent;
	private String sex;
	private String age;

	private Long provinceId;
	private Long cityId;
	private Long countyId;
	private String fullname;
	private String mobile;
	private String address;
	private String province;
	private String city;
	private String county;
	private Double needPayPrice;
	private String remark;
	private Integer processingWay;
	private String needInvoice;
	private String invoice;
	private String memo;
	/**
	 * A blank value means no address has been chosen, and submitting is refused until one is
	 * picked.
	 */
	private String addressId;
	private Double processingCharges;
	private Double deliveryFee;
	private Double originalTotalPrice;
	private Double originalDeliveryFee;
	/**
	 * The price from the pricing reply, before delivery. The displayed total adds deliveryFee to
	 * it.
	 */
	private Double totalPrice;
	/**
	 * Sent on submit as deliveryLevel+"". If no option was ever set, that concatenation yields the
	 * text "null".
	 */
	private Integer deliveryLevel;
	private String deliveryName;
	private String estimatedServiceTime;
	private Double drugPrice;
	private String deliveryTip;
	private Integer processing;
	private Double deliveryLimit;
	private Double inquiryFee;
	private String prescriptionId;
	private String relatedOrderNo;

	/**
	 * The raw JSON array of drugs from the Intent. It is parsed locally and is also forwarded
	 * unchanged to both endpoints.
	 */
	private String dataJson;
	private String diagnosis;
	private PatientAddress pa;
	private Prescription pp;
	private String doctorAccountNo;
	private String patientAccountNo;
	private String drugType;
	private String takeMedicineTime;
	private String prescriptionName;
	private String memoToClinic;
	private String usage;
	private String dosage;
	private Integer qty;
	private String orderNo;
	private String doctorAdvice;
	/**
	 * These are the values MyHandler switches on. CAL_PRESCRIPTION_FINISH has no case there, so
	 * its only effect is the loading dialog being hidden for every message.
	 */
	private static final int RESETNEWS = 1;
	private static final int UPDATE_PRESCRIPTION = 2;
	private static final int FAILURE_INFO = 3;
	private static final int UPDATE_PRESCRIPTION_PAY = 4;
	private static final int DOWNLOAD_PIC_FINISH = 98;
	private static final int CAL_PRESCRIPTION_FINISH = 8;
	private Bitmap defaultIcon;
	/**
	 * Text returned by the memo editor under request 4. It stays null until the editor returns,
	 * and it is sent as memo on submit.
	 */
	private String orderMemo;
	private DialogMsgOpt forceDialog;
	/**
	 * The delivery options from the latest pricing reply that contained them. A later reply
	 * without the key leaves the earlier array in place.
	 */
	private JSONArray deliveryOptionsArr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_store_order_confirm);
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");	
		defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);	 	
		intent = getIntent();
		dataJson = intent.getStringExtra("dataJson");
		drugType = "ZCY";
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		// Restores the address saved after this account's last successful order. Each value
		// defaults to an empty string when nothing was saved.
		addressId =  sharedata.getString("payByDoctor_addressId_"+accountNo, "");
		fullname = sharedata.getString("payByDoctor_contactName_"+accountNo, "");
		mobile = sharedata.getString("payByDoctor_contactMobile_"+accountNo, "");
		address = sharedata.getString("payByDoctor_address_"+accountNo, "");
		province = sharedata.getString("payByDoctor_province_"+accountNo, "");
		city = sharedata.getString("payByDoctor_city_"+accountNo, "");
		county = sharedata.getString("payByDoctor_county_"+accountNo, "");
		// These start at zero so initView can display them before any pricing reply arrives.
		// initProcessingCharges unboxes totalPrice and adds it, so a null value here would throw.
		drugPrice = 0.0;
		processingCharges = 0.0;
		deliveryFee = 0.0;
		totalPrice = 0.0;

		processing = null;
		needInvoice = "0";
		// Runs before the list is built and uses only the restored address; at this point every
		// price shown is 0.0.
		initView();

		comDrugList = new ArrayList<Medicine>();
		// If dataJson fails to parse, the exception is printed and the list keeps whatever
		// medicines were added before the failure, possibly none.
		try {
			JSONArray jsonArr = new JSONArray(dataJson);
			for(int i=0 ; i < jsonArr.length();i++){
				Medicine med = JsonUtil.genMedicine(jsonArr.getJSONObject(i));
				comDrugList.add(med);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		comAdapter = new DrugBuyAdapter(DoctorStoreOrderConfirmActivity.this, comDrugList);
		comDrugLV.setAdapter(comAdapter);

		// Must come after setAdapter, because it measures rows through comAdapter.
		resetListViewLayout();

		// First pricing request; its result reaches the screen as a RESETNEWS message.
		new calPrescriptionPriceThread().start();
	}

	private void initView(){
		if(UtilString.isEmpty(memo)){
			memo = "无";
		}
		// This comma-joined text stays visible only briefly. With an address, the branch below
		// replaces it with a space-joined one; without one, the view is hidden.
		String patientInfo = fullname;
		if(!TextUtils.isEmpty(mobile)){
			patientInfo += ","+mobile;
		}
		patientInfoTV.setText(patientInfo);
		addressTV.setText(address);

		drugsPriceTV.setText(drugPrice + "元");
		initProcessingCharges();
		memoTV.setText("");
		// 设置先显示一个地址
		if(UtilString.isBlank(addressId)){
			patientInfoTV.setVisibility(View.GONE);
			addressTV.setVisibility(View.GONE);
			addressEmptyTV.setVisibility(View.VISIBLE);
		}else{
			addressEmptyTV.setVisibility(View.GONE);
			patientInfoTV.setVisibility(View.VISIBLE);
			addressTV.setVisibility(View.VISIBLE);			

			patientInfo = fullname + " "+mobile;
			patientInfoTV.setText(patientInfo);
			// For example, province "P", city "C", county "X" and address "A" display as "P C X
			// A".
			String addressStr = province + " "+city + " "+county +" "+ address;
			addressTV.setText(addressStr);
		}

		// The struck-through original price is shown only when it is positive. It is null until
		// the first pricing reply arrives.
		if(originalTotalPrice != null && originalTotalPrice > 0){
			oriPriceTV.setText("原价"+originalTotalPrice+"元");
			oriPriceTV.setVisibility(View.VISIBLE);
		}else{
			oriPriceTV.setText("");
			oriPriceTV.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the service-time row only when estimatedServiceTime is non-blank. Then writes the
	 * total as totalPrice plus deliveryFee, passed through NumberUtils.numberFormat with precision
	 * 2; for example, 58.5 plus 8.0 shows 66.5 with the label.
	 */
	private void initProcessingCharges(){
		if(UtilString.isBlank(estimatedServiceTime)){
			serviceTimeRL.setVisibility(View.GONE);
		}else{
			orderStatusTV.setText(estimatedServiceTime);
			serviceTimeRL.setVisibility(View.VISIBLE);
		}
		Double orderPrice = totalPrice;
		if(deliveryFee != null) orderPrice += deliveryFee;
		orderPrice = NumberUtils.numberFormat(orderPrice, 2);
		totalPriceTV.setText("合计："+orderPrice+"元");
	}
	/**
	 * Runs on the UI thread after a successful pricing reply. The final initProcessingCharges is
	 * needed because showDeliverFee can replace deliveryFee with the first option's fee, and the
	 * total must reflect that.
	 */
	private void afterLoadDetail(){
		initView();
		if(deliveryOptionsArr != null && deliveryOptionsArr.length() > 0) {
			showDeliverFee();
		}else {
			deliveryFeeTV.setText(deliveryFee+"元");
		}
		initProcessingCharges();
	}

	// 默认显示第一个配送方式
	private void showDeliverFee() {
		// With no options, the fee set by the pricing reply stays in effect.
		if(deliveryOptionsArr == null || deliveryOptionsArr.length() == 0) {
			return;
		}
		try {
			// The first option is the default. It overrides the deliveryFee from the pricing reply
			// and sets deliveryLevel for submission.
			JSONObject jsonObj = deliveryOptionsArr.getJSONObject(0);
			deliveryFee = jsonObj.getDouble("deliveryFee");
			deliveryLevel = jsonObj.getInt("deliveryLevel");
			deliveryName = jsonObj.getString("name");
			// The label uses intValue, so a fee of 12.5 shows as "name 12元".
			if(deliveryFee > 0) {
				deliveryName = deliveryName + " " + deliveryFee.intValue() + "元";
			}
			deliveryFeeTV.setText(deliveryName);
			
			Double originalDeliveryFee = jsonObj.getDouble("originalDeliveryFee");
			// The struck-through original delivery fee is shown only when it is positive;
			// otherwise the view is hidden.
			if(originalDeliveryFee != null && originalDeliveryFee > 0) {
				oriDeliveryFeeTV.setVisibility(View.VISIBLE);
				oriDeliveryFeeTV.setText(originalDeliveryFee + "元");
				oriDeliveryFeeTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
			}else {
				oriDeliveryFeeTV.setVisibility(View.GONE);
			}
		}catch(Exception e) {}
	}

	/**
	 * Builds one OptionVO per delivery option and opens the bottom picker under request code 18.
	 * With no options, nothing opens.
	 */
	private void showDeliveryOptionSelect() {
		if(deliveryOptionsArr != null && deliveryOptionsArr.length() > 0) {
			List<OptionVO> optionList = new ArrayList<OptionVO>();
			for(int i = 0;i < deliveryOptionsArr.length();i ++) {
				try {
					JSONObject jsonObj = deliveryOptionsArr.getJSONObject(i);
					// An option that fails to parse is printed and left out of the list; the loop
					// continues with the rest.
					Double deliveryFee = jsonObj.getDouble("deliveryFee");
					Integer deliveryLevel = jsonObj.getInt("deliveryLevel");
					String deliveryName = jsonObj.getString("name");
					String text = deliveryName;
					if(deliveryFee > 0) {
						text = deliveryName + " " + deliveryFee.intValue() + "元";
					}
					// The level and fee are passed as strings. Case 18 in onActivityResult parses
					// the returned voValue as an Integer and displayName as a Double, so those
					// values must be numeric.
					OptionVO opt = new OptionVO(text, null, deliveryLevel+"", deliveryFee+"", "");
					optionList.add(opt);					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent();
			intent.putExtra("title", "选择配送方式");
			intent.putExtra("options", (ArrayList)optionList);
			intent.setClass(context, BottomSelectDialogActivity.class);
			startActivityForResult(intent, 18);
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
		}
	}
	
	/**
	 * An empty reply or one without errorCode is ignored without any message; the loading dialog
	 * was already hidden by MyHandler.
	 */
	private void afterUpdatePrescription(String responseInfo){
		if(TextUtils.isEmpty(responseInfo))return;
		try {
			org.json.JSONObject jsonObj = new org.json.JSONObject(responseInfo);
			if(!jsonObj.has("errorCode"))return;
			if("ACK".equals(jsonObj.getString("errorCode"))){
				orderNo = jsonObj.getString("orderNo");
				// pa is set only when an address was picked through request 1 in this session, so
				// an address restored from preferences is not rewritten.
				if(pa != null){
					SharedPreferences.Editor editor = sharedata.edit();
					editor.putString("payByDoctor_addressId_"+accountNo,pa.getAddressId() + "");
					editor.putString("payByDoctor_contactName_"+accountNo,pa.getContactName());
					editor.putString("payByDoctor_contactMobile_"+accountNo,pa.getContactMobile());
					editor.putString("payByDoctor_address_"+accountNo,pa.getAddress());
					editor.putString("payByDoctor_province_"+accountNo,pa.getProvince());
					editor.putString("payByDoctor_city_"+accountNo,pa.getCity());
					editor.putString("payByDoctor_county_"+accountNo,pa.getCounty());
					editor.commit();  
				}
				String orderName = "好医优选订单";
				// Opens payment using the orderNo taken from the ACK reply.
				gotoToPay("",orderName);
			}else{
				Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses request code 2; a RESULT_OK reply with data then closes this screen with RESULT_OK.
	 */
	private void gotoToPay(String prescriptionId,String orderName){
		Intent intent =new Intent(this,PrescriptionOrderPayActivity.class);
		intent.putExtra("orderNo",orderNo);
		intent.putExtra("orderName",orderName);
		startActivityForResult(intent, 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any reply without an Intent is dropped, so the payment screen has to return data for
		// case 2 to finish this activity.
		if (data == null) {
			return;
		}
		// Only RESULT_OK is handled; cancelled or other result codes are ignored.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1:
				// A new address replaces every address field and reprices, because the pricing
				// request sends addressId.
				pa = (PatientAddress) data.getSerializableExtra("patientAddress");
				if(pa != null){
					fullname = pa.getContactName();
					mobile = pa.getContactMobile();
					address = pa.getAddress();
					province = pa.getProvince();
					city = pa.getCity();
					county = pa.getCounty();
					provinceId = pa.getProvinceId();
					cityId = pa.getCityId();
					countyId = pa.getCountyId();
					addressId = pa.getAddressId()+"";
					initView();	
					new calPrescriptionPriceThread().start();
				}
				break;
			case 2:
				setResult(RESULT_OK);
				finish();
				break;
			case 4:
				orderMemo = data.getStringExtra("content");
				// A null content is turned into an empty memo.
				if(orderMemo == null){
					orderMemo = "";
				}
				orderMemoTV.setText(orderMemo);
				break;
			case 18:
				try {
					String text = data.getStringExtra("content");
					// When the returned text is blank, the level and fee stay unchanged, but the
					// total is still redrawn.
					if(!UtilString.isBlank(text)) {
						deliveryFeeTV.setText(text);
						deliveryLevel = Integer.valueOf(data.getStringExtra("voValue"));
						deliveryFee = Double.valueOf(data.getStringExtra("displayName"));
					}
					initProcessingCharges();
				}catch(Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	private void updatePrescriptionOrder() {
		// Submission needs an address id; otherwise a one-button dialog asks for one and nothing
		// is sent.
		if(UtilString.isBlank(addressId)){
			forceDialog = new DialogMsgOpt(context, "请选择邮寄地址", "确定", new View.OnClickListener() {

				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						break;
					default:
						break;
					}
				}
			});
			forceDialog.show();    	
			return;
		}
		// The loading dialog is hidden by MyHandler when the thread reports success or failure.
		showLoadingDialog();
		new AddPrescriptionThread().start();
	}

	public void click(View v) {
		switch (v.getId()) { 
		case R.id.toback:
			finish();
			break;
		case R.id.tv_order_memo:
			// These extras are added to the launching Intent, so EditActivity also receives
			// dataJson and doctorAccountNo.
			intent.putExtra("number", false);
			intent.putExtra("title", "订单备注");
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this,EditActivity.class);
			startActivityForResult(intent, 4);
			break;
		case R.id.rl_address_info: {
			Intent intent = new Intent(context,	AddressListActivity.class);
			intent.putExtra("addressId",addressId);
			intent.putExtra("fromPage", "selectAddress");
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.rl_express:
			showDeliveryOptionSelect();
			break;
		// The submit case has no break and falls into default, which does nothing more.
		case R.id.tv_submit:
			updatePrescriptionOrder();
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity.
		if(forceDialog != null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Holds the activity only weakly, so messages still queued from worker threads do not keep a
	 * closed screen alive. Messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorStoreOrderConfirmActivity> mActivity;

		MyHandler(DoctorStoreOrderConfirmActivity activity) {
			mActivity = new WeakReference<DoctorStoreOrderConfirmActivity>(
					activity);
		}

		public void handleMessage(Message msg) {
			DoctorStoreOrderConfirmActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			DoctorStoreOrderConfirmActivity activity = mActivity.get();
			// Every message hides the loading dialog first, including CAL_PRESCRIPTION_FINISH,
			// which has no case below.
			if(activity != null)activity.hideLoadingDialog();
			switch (msg.what) {
			case UPDATE_PRESCRIPTION:				
				theActivity.afterUpdatePrescription(msg.getData().getString("resultJsonStr"));
				break;
			case RESETNEWS: 
				theActivity.afterLoadDetail();
				break;
			case FAILURE_INFO:
				activity.hideLoadingDialog();
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_PRESCRIPTION_PAY:				
				theActivity.afterUpdatePrescription(msg.getData().getString("resultJsonStr"));
				break;
			case DOWNLOAD_PIC_FINISH:
				// Only a successful download, where obj holds the bitmap, triggers a refresh;
				// getView then finds the image in the memory cache.
				if(msg.obj != null && theActivity.comAdapter != null) theActivity.comAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Runs the pricing request off the UI thread and writes the price fields directly.
	 * afterLoadDetail reads them after RESETNEWS is posted.
	 */
	private class calPrescriptionPriceThread extends Thread {
		public void run() {
			try {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("fromAccountType", "patient");
				requestParams.put("fromAccountNo", accountNo);
				requestParams.put("dataJson", dataJson);
				requestParams.put("doctorAccountNo", doctorAccountNo);
				requestParams.put("qty", "1");
				requestParams.put("drugType", drugType);
				// Only null is filtered here, so an empty addressId is still sent.
				if (addressId != null) {
					requestParams.put("addressId", ""+addressId);
				}
				if (processing != null) {
					requestParams.put("processing",
							"" + String.valueOf(processing));
				}
				// Sets a 15-second timeout on the shared request instance before posting.
				WebRequestUtils.getInstance(DoctorStoreOrderConfirmActivity.this.getApplicationContext()).setTimeout(15*1000);
				String requestStr = WebRequestUtils.getInstance(DoctorStoreOrderConfirmActivity.this.getApplicationContext()).synPost(
						"https://m.pharmacy.example/gateway/calPrescription.action",
						requestParams);
				// Posted before the reply is checked, so the loading dialog hides even when the
				// reply is empty or not ACK.
				handler.sendEmptyMessage(CAL_PRESCRIPTION_FINISH);
				if (requestStr != null && requestStr.length() > 0) {
					Log.e("获取处方价格返回值", requestStr);
					org.json.JSONObject jsonObj = new org.json.JSONObject(requestStr);
					String errorCode = jsonObj.getString("errorCode");
					if (errorCode != null) {
						if (errorCode.equals("ACK")) {
							// A missing price key resets that price to 0.0 rather than keeping the
							// old value.
							if (jsonObj.has("drugPrice")) {
								drugPrice = jsonObj.getDouble("drugPrice");
							}else{
								drugPrice = 0.0;
							}
							if (jsonObj.has("originalTotalPrice")) {
								originalTotalPrice = jsonObj.getDouble("originalTotalPrice");
							}else{
								originalTotalPrice = 0.0;
							}
							if (jsonObj.has("totalPrice")) {
								totalPrice = jsonObj.getDouble("totalPrice");
							}else{
								totalPrice = 0.0;
							}
							if (jsonObj.has("processingCharges")) {
								processingCharges = jsonObj.getDouble("processingCharges");
							}else{
								processingCharges = 0.0;
							}
							if (jsonObj.has("deliveryFee")) {
								deliveryFee = jsonObj.getDouble("deliveryFee");
							}else{
								deliveryFee = 0.0;
							}
							// These four keys are read without a has check. If one is missing, the
							// catch runs and RESETNEWS is never sent, although the prices above
							// were already overwritten.
							originalDeliveryFee = jsonObj.getDouble("originalDeliveryFee");
							deliveryTip = jsonObj.getString("deliveryTip");
							deliveryLimit = jsonObj.getDouble("deliveryLimit");
							estimatedServiceTime = jsonObj.getString("estimatedServiceTime");
							if(jsonObj.has("deliveryOptions")) {
								deliveryOptionsArr = jsonObj.getJSONArray("deliveryOptions");
							}
							handler.sendEmptyMessage(RESETNEWS);
						}
					}
				}
			} catch (Exception e) {
				// A second finish message is sent here, so the dialog also hides when the request
				// or parsing throws.
				handler.sendEmptyMessage(CAL_PRESCRIPTION_FINISH);
				e.printStackTrace();
			}
			super.run();
		}

	}

	/**
	 * Looks up a drug image in three tiers: the memory cache keyed by the md5 of url, then a file
	 * on external storage, then a download. An empty url shows the default icon instead.
	 */
	private void downloadPic(ImageView imageView, String url) {
		if(!Util.isEmpty(url)) {
			String path = Environment.getExternalStorageDirectory()+"/"+".anansupplier"+"/drug/";
			File file = new File(path);
			if(!file.exists())file.mkdirs();
			// The file name is the part of url starting at its last slash.
			String filepath = path + url.substring(url.lastIndexOf("/"));
			String imageUrl = "http://image.pharmacy.example"+url;
			File picFile = new File(filepath);
			String cacheKey = UtilString.md5(url);
			if (ImageCache.getInstance().getBitmap(cacheKey) != null) {
				Bitmap bitmap = ImageCache.getInstance().getBitmap(cacheKey);
				imageView.setImageBitmap(bitmap);
			} else if(picFile.exists()) {
				// A file hit is cached under filepath as its key and read back by that same key.
				ImageCache.getInstance().save(filepath, BitmapUtil.getBitmap(filepath));
				Bitmap bitmap = ImageCache.getInstance().getBitmap(filepath);
				imageView.setImageBitmap(bitmap);
			}else if(!ImageCache.getInstance().isDownloading(imageUrl)){
				ImageCache.getInstance().addDownloadingUrl(imageUrl);
				new DownloadPicThread(cacheKey,imageUrl,filepath).start();
			}
		}else {
			imageView.setImageBitmap(defaultIcon);
		}
	}

	//获取图片
	private class DownloadPicThread extends Thread {
		private String cacheKey;	// 缓存key
		private String url;	// 图片url
		private String filePath ;// 图片存放在sd卡的位置

		public DownloadPicThread(String cacheKey,String url,String filePath) {
			this.cacheKey = cacheKey;
			this.url = url;
			this.filePath = filePath;
		}

		/**
		 * Downloads and decodes the image, shrinks it if large, caches it under cacheKey, notifies
		 * the handler, and then writes it to filePath.
		 */
		public void run() {
			Bitmap bitmap = null;
			try {
				InputStream is = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

				// If either side exceeds 250 px, the image is scaled to a fixed 144 by 144 without
				// keeping its aspect ratio; for example, 300x200 becomes 144x144, while 200x200 is
				// kept as is.
				if (bitmap.getWidth() > 250 || bitmap.getHeight() > 250) {
					// 超过250时缩放为144x144
					Bitmap small = Bitmap.createScaledBitmap(bitmap, 128 + 16, 128 + 16, true);
					bitmap.recycle();
					bitmap = small;
				}

				try {
					// 保存图片
					ImageCache.getInstance().save(cacheKey, bitmap);
				} catch (Exception e) {
					throw e;
				}
			} catch (Exception e) {
				// The failure is recorded for this URL and the bitmap stays null, so the handler
				// does no refresh.
				ImageCache.getInstance().recordDownloadFailure(url);
				e.printStackTrace();
			}
			// Posted before the disk write, so the list refreshes from the memory cache without
			// waiting for the file.
			handler.obtainMessage(DOWNLOAD_PIC_FINISH, bitmap).sendToTarget();
			// The file write that follows runs at the lowest priority.
			setPriority(Thread.MIN_PRIORITY);
			Thread.yield();
			if(bitmap != null) {
				File file=new File(filePath);
				try {
					file.createNewFile();
					FileOutputStream outStream = new FileOutputStream(file);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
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


	/**
	 * Posts the order with a fixed qty of 1 and addByPatient set to 1. updatePrescriptionOrder has
	 * already checked that an address exists.
	 */
	private class AddPrescriptionThread extends Thread {
		public void run() {
			try {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("doctorAccountNo", doctorAccountNo);  
				requestParams.put("patientAccountNo", accountNo == null? "":accountNo);  
				requestParams.put("mobile", mobile == null? "":mobile);  
				requestParams.put("fullName", fullname == null? "":fullname);  
				requestParams.put("sex", sex == null? "":sex);  
				requestParams.put("age", age == null? "":age);  
				requestParams.put("qty", "1");  
				// orderMemo is null here if the memo editor never returned.
				requestParams.put("memo", orderMemo);  
				requestParams.put("drugType",drugType);  
				requestParams.put("dataJson", dataJson);  
				requestParams.put("addByPatient","1");
				requestParams.put("addressId",addressId);
				requestParams.put("deliveryLevel", deliveryLevel+"");				
				String requestStr = WebRequestUtils.getInstance(DoctorStoreOrderConfirmActivity.this.getApplicationContext()).synPost(
						"https://m.pharmacy.example/gateway/addPrescriptionV2.action",
						requestParams);
				Log.e("请求返回", requestStr);
				Message resultMessage = handler.obtainMessage();
				resultMessage.what = UPDATE_PRESCRIPTION;
				resultMessage.getData().putString("resultJsonStr", requestStr);
				// MyHandler passes the reply to afterUpdatePrescription on the UI thread.
				handler.sendMessage(resultMessage);

			} catch (Exception e) {
				e.printStackTrace();
				Message resultMessage = handler.obtainMessage();
				resultMessage.what = FAILURE_INFO;
				// Any exception in the request becomes the same generic network-error toast.
				resultMessage.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(resultMessage);
			}
			super.run();
		}

	}

	/**
	 * Draws one row per medicine. A new row is inflated on every call, and convertView is never
	 * used, which is also what resetListViewLayout measures.
	 */
	private class DrugBuyAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private List<Medicine> mList;
		private Context context;
		DrugBuyAdapter(Context context, List<Medicine> mList) {
			inflater = LayoutInflater.from(context);
			this.mList = mList;
			this.context = context;
		}

		@Override
		public int getCount() {
			if(mList != null){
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
			// Every item reports id 0.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.adapter_doctor_store_confirm_drugs, null);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView format = (TextView) view.findViewById(R.id.format);
			TextView spec = (TextView) view.findViewById(R.id.tv_spec);
			ImageView icon = (ImageView) view.findViewById(R.id.iv_member_icon);
			TextView supplier = (TextView) view.findViewById(R.id.tv_supplier);
			final TextView amount_tv = (TextView) view.findViewById(R.id.amount_tv);
			try{
				Medicine drug = mList.get(position);
				drug.getStockQty();
				downloadPic(icon, drug.getPic());
				view.setTag(amount_tv);
				if(drug != null) {
					if(drug.getName() != null) 
						name.setText(drug.getName());
					if (drug.getSpec() != null) {
						// For example, spec "10mg" with unit "box" shows "10mg/box".
						spec.setText(drug.getSpec() + "/" + drug.getUnit());
					}
					if (drug.getSupplier() != null) {
						supplier.setText(drug.getSupplier());
					}
					if (drug.getUnitPrice() != null) {
						format.setText("¥" + drug.getUnitPrice());
					}
					// For example, a quantity of 2 shows "x 2".
					amount_tv.setText("x " + drug.getQty());
				}
			}catch(Resources.NotFoundException e){
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Sets the ListView height to the sum of its row heights so every row shows without scrolling;
	 * for example, three rows of 150 px give 450. Below API 19, each row counts as a fixed 430 px
	 * instead.
	 */
	private void resetListViewLayout(){
		int totalHeight = 0;
		for (int i = 0; i < comAdapter.getCount(); i++) {
			// 当系统大于等于19时，禁止使用假布局
			int androidVersion = android.os.Build.VERSION.SDK_INT;
			if (androidVersion < 19) {
				totalHeight += 430;
			} else {
				View listItem = comAdapter.getView(i, null, comDrugLV);
				if(listItem!=null){
					// Measuring with 0 for both sides means unspecified width and height, so each
					// row reports its natural size.
					listItem.measure(0, 0);
					// 计算子项View 的宽高
					totalHeight += listItem.getMeasuredHeight();
				}
			}
		}
		ViewGroup.LayoutParams params = comDrugLV.getLayoutParams();
		params.height = totalHeight ;
		// The cast requires the ListView's parent to supply margin layout params.
		ViewGroup.MarginLayoutParams paramsm = (ViewGroup.MarginLayoutParams) params;
		int margins = ScreenUtil.dip2px(DoctorStoreOrderConfirmActivity.this, 10); 
		// Only the top margin is converted from dp to pixels, while the other sides are raw
		// pixels; at density 2, for example, the top margin is 20 px and the rest are 10 px.
		paramsm.setMargins(10, margins, 10, 10);
		comDrugLV.setLayoutParams(params);
	}
}
