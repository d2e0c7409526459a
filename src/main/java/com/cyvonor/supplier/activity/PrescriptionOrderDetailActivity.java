/*
 * Shows a prescription order's delivery address, drug price, processing charge, delivery fee and
 * total, and lets the user pick an address, delivery option, processing choice, invoice switch and
 * memo before submitting the order and opening the payment screen. onCreate fills the fields from
 * the launching intent and from address values cached in SharedPreferences under keys suffixed
 * with the login name, draws them with initView, and starts a background thread that fetches the
 * prescription detail. Each worker thread makes a blocking POST and hands the raw response to
 * MyHandler, which runs the matching after... method on the main thread. The chain is detail load,
 * then afterLoadDetail, then the delivery-fee request, then afterCalDeliveryFee, which recomputes
 * the total. Submitting runs the update thread, then afterUpdatePrescription, then gotoToPay.
 * Worker threads read and write the activity's fields directly, and the main thread only reads the
 * new values after the matching message arrives.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PatientAddress;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionOrderDetailActivity extends BaseActivity {
    private Context context;
    private Intent intent;
    /**
     * Login name read from the "loginname" preference, defaulting to "". It is the suffix of every
     * payByDoctor_* key, so each login keeps its own cached address.
     */
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private String prescriptionName;
    private String age;
    private String orderNo;
    /**
     * Kept as a field so the dialog's own click listener can dismiss it and onDestroy can close it
     * if it is still showing.
     */
    private DialogMsgOpt forceDialog;
    
    private String prescriptionId;
    
    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;
    @ViewInject(id = R.id.tv_address)
    private TextView addressTV;
    @ViewInject(id = R.id.tv_address_empty)
    private TextView addressEmptyTV;
    
    @ViewInject(id = R.id.tv_drug_rice)
    private TextView drugsPriceTV;
    @ViewInject(id = R.id.tv_processing_charges)
    private TextView chargesTV;
    @ViewInject(id = R.id.tv_delivery_fee)
    private TextView deliveryFeeTV;
    /**
     * Struck-through original delivery fee. It is shown only when the first delivery option
     * reports an originalDeliveryFee above 0.
     */
    @ViewInject(id = R.id.tv_ori_delivery_fee)
    private TextView oriDeliveryFeeTV;
    @ViewInject(id = R.id.tv_order_memo)
    private TextView memoTV;
    @ViewInject(id = R.id.tv_total_price)
    private TextView totalPriceTV;
    @ViewInject(id = R.id.tv_orignal_total_price)
    private TextView oriPriceTV;
    @ViewInject(id = R.id.tv_order_status)
    private TextView orderStatusTV;
    
    @ViewInject(id = R.id.rl_charges)
    private RelativeLayout chargesRL;
    @ViewInject(id = R.id.rl_service_time)
    private RelativeLayout serviceTimeRL;
    
    @ViewInject(id = R.id.iv_processing_0, click = "click")
    private ImageView processingIV0;
    @ViewInject(id = R.id.iv_processing_1, click = "click")
    private ImageView processingIV1;
    @ViewInject(id = R.id.ll_processing, click = "click")
    private LinearLayout processingLL;
    @ViewInject(id = R.id.tv_processing_lab)
    private TextView processingLabTV;
    @ViewInject(id = R.id.iv_default, click = "click")
    private ImageView defaultIV;
    
    @ViewInject(id = R.id.rl_address_info,  click = "click")
    private RelativeLayout addressRL;
    
    @ViewInject(id = R.id.rl_express,  click = "click")
    private RelativeLayout expressRL;
    
    /**
     * Binds the same view id as memoTV, so both fields point at one view. initView clears it, and
     * request code 4 fills it with the edited memo.
     */
    @ViewInject(id = R.id.tv_order_memo,  click = "click")
    private TextView orderMemoTV;
    
    @ViewInject(id = R.id.rl_bottom_menu,  click = "click")
    private RelativeLayout submitRL;
    
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;
    
    private String diagnosis;
    private String patientAccountNo;
    private Integer qty;
    private String dosage;
    private String usage;
    private String sex;
    private String fullname;
    private String drugType;
    private String doctorAdvice;
    private String takeMedicineTime;
    private String memoToClinic;
    private String invoice;
    private String needInvoice;
    private String address;
    private String province;
    private String city;
    private String county;
    private String mobile;
    private Long provinceId;
    private Long cityId;
    private Long countyId;
    /**
     * Taken from the prescription's "totalPrice" key. It starts at 0.0 so the first initView can
     * add it before the detail arrives.
     */
    private Double drugPrice;
    private Double inquiryFee;
    /**
     * Recomputed locally by initProcessingCharges as drug price, plus processing charges when
     * chosen, plus delivery fee. After a successful submit it is replaced by the server's "price".
     */
    private Double totalPrice;
    private Double needPayPrice;
    /**
     * Stays null until the detail loads and becomes 0.0 when the key is absent. Only values above
     * 0 show the struck-through original price.
     */
    private Double originalTotalPrice;
    private Double processingCharges;
    private Double deliveryFee;
    @SuppressWarnings("unused")
	private String relatedOrderNo;
	private String remark;
    private String dataJson;
    private String addressId;
    private Prescription pp;
    private PatientAddress pa;
    private String memo;
    /**
     * Set to -1 when the detail lacks "processingWay", and -1 counts as ≤ 0 in initView's check.
     */
    private Integer processingWay;
    /**
     * null means nothing chosen (neither box ticked). 0 and 1 come from the two tap targets or
     * from the server, and only 1 adds processingCharges to the total.
     */
    private Integer processing;
    private String orderMemo;
	/**
	 * Stays null until a delivery option is read. The submit request includes deliveryLevel only
	 * when this is non-null.
	 */
	private Integer deliveryLevel;
	/**
	 * Delivery options from the last fee response. The first entry is used as the default, and the
	 * whole array feeds the selection sheet.
	 */
	private JSONArray deliveryOptionsArr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is assigned before super.onCreate, which matters if the base class reads it
        // during its own setup.
        context = this;
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescription_order_detail); 
        
        // The handler must exist before any worker thread starts, because every thread posts its
        // result through it.
        this.handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // 获取用户登录名
        doctorAccountNo = sharedata.getString("loginname", "");
        
        this.intent = getIntent();
        this.prescriptionId=intent.getStringExtra("prescriptionId");
        this.orderNo=intent.getStringExtra("orderNo");
        
        oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG ); //中划线

        // Restores the address last submitted by this login. afterUpdatePrescription writes these
        // keys, but the province, city and county ids are not cached.
        this.addressId=sharedata.getString("payByDoctor_addressId_"+this.doctorAccountNo, "");
        this.fullname=sharedata.getString("payByDoctor_contactName_"+this.doctorAccountNo, "");
        this.mobile=sharedata.getString("payByDoctor_contactMobile_"+this.doctorAccountNo, "");
        this.address=sharedata.getString("payByDoctor_address_"+this.doctorAccountNo, "");
        this.province=sharedata.getString("payByDoctor_province_"+this.doctorAccountNo, "");
        this.city=sharedata.getString("payByDoctor_city_"+this.doctorAccountNo, "");
        this.county=sharedata.getString("payByDoctor_county_"+this.doctorAccountNo, "");
        // Zero defaults keep initProcessingCharges from unboxing null Doubles when initView runs
        // before the detail response. With them the labels show "0.0元".
        this.drugPrice = 0.0;
        this.processingCharges=0.0;
        this.deliveryFee=0.0;
        this.totalPrice=0.0;
        // A null processing value leaves both processing boxes unticked until the user or the
        // server picks one.
        this.processing=null;
        // "0" is the off state. Each tap on iv_default flips it, and the current value is sent as
        // needInvoice on submit.
        this.needInvoice="0";
        
        // Draws the cached address and zero prices at once, then the detail thread replaces them
        // through MSG_LOAD_FINISH.
        this.initView();
        new GetPrescriptionDetailThread().start();
    }
    
    /**
     * 切换是否需要发票
     */
    private void initDefaultAddressBtn(){
        // Flips the state: starting from "0", one tap shows the on switch and stores "1", and a
        // second tap returns to off and "0".
        if(this.needInvoice.equals("0")){
            defaultIV.setImageDrawable(getResources().getDrawable(R.drawable.ios7_switch_on));
            this.needInvoice="1";
        }else{
            defaultIV.setImageDrawable(getResources().getDrawable(R.drawable.ios7_switch_off));
            this.needInvoice="0";
        }
    }
    /**
     * Redraws every price, address and visibility from the current fields. It runs at creation,
     * after the detail loads, and after an address is picked.
     */
    private void initView(){
    	if(UtilString.isEmpty(memo)){
    		memo = "无";
    	}
    	// Name and mobile joined by a comma. When addressId is set, this text is replaced below by
    	// a space-joined version, so it only matters while the rows are hidden.
    	String pInfoTemp = fullname;
		if (!TextUtils.isEmpty(mobile)) {
			pInfoTemp += "," + mobile;
		}
		patientInfoTV.setText(pInfoTemp);
		addressTV.setText(address);
		drugsPriceTV.setText(drugPrice+"元");
		initProcessingCharges();
		memoTV.setText("");
		// A blank addressId means no address is chosen: the placeholder row is shown instead.
		// updatePrescriptionOrder blocks submit on the same check.
		if(UtilString.isBlank(addressId)){
    		patientInfoTV.setVisibility(View.GONE);
    		addressTV.setVisibility(View.GONE);
    		addressEmptyTV.setVisibility(View.VISIBLE);
    	}else{
    		addressEmptyTV.setVisibility(View.GONE);
    		patientInfoTV.setVisibility(View.VISIBLE);
    		addressTV.setVisibility(View.VISIBLE);
	    	String pInfo = fullname + " " + mobile;
			patientInfoTV.setText(pInfo);
			String aInfo = province +  " " + city + " " + county + " " + address;
			addressTV.setText(aInfo);
    	}
		// 煎药相关
		boolean showProcessing = false;
		// The processing choice appears only for drugType "ZY" with processingWay ≤ 0, and a
		// missing processingWay (-1) qualifies. Before the detail loads, drugType is null, so the
		// row stays hidden.
		if (drugType != null && drugType.equals("ZY") && processingWay != null && processingWay <= 0) {
			showProcessing = true;
			processingLabTV.setText("代煎费");
		}
		if (showProcessing) {
			processingLL.setVisibility(View.VISIBLE);
			initProcessingView();
		} else {
			processingLL.setVisibility(View.GONE);
		}
		// The charges row depends only on drugType "ZY", so it can show even when the processing
		// choice row is hidden.
		if(drugType != null && drugType.equals("ZY")){
			chargesRL.setVisibility(View.VISIBLE);
		}else{
			chargesRL.setVisibility(View.GONE);
		}
		if (originalTotalPrice != null && originalTotalPrice > 0) {
			oriPriceTV.setText("原价" + originalTotalPrice + "元");
			oriPriceTV.setVisibility(View.VISIBLE);
		} else {
			oriPriceTV.setText("");
			oriPriceTV.setVisibility(View.GONE);
		}
    }
    /**
     * 煎药费用情况
     */
    private void initProcessingCharges(){
		// Example: drug 35.5, charges 10, delivery 8 gives 53.5 when processing is 1 and 43.5
		// otherwise. A null processing value counts as not chosen.
		if(this.processing != null && this.processing == 1){
			this.totalPrice = drugPrice + processingCharges;
			chargesTV.setText(processingCharges + "元");
		}else{
			this.totalPrice = drugPrice;
			// Without processing, the label shows a fixed "0.0元" whatever processingCharges holds.
			chargesTV.setText("0.0" + "元");
		}
		if (this.deliveryFee != null) {
			this.totalPrice += this.deliveryFee;
		}
		// NumberUtils.numberFormat is called with 2, and both the stored field and the label use
		// the result.
		this.totalPrice = NumberUtils.numberFormat(totalPrice, 2);
    	totalPriceTV.setText(this.totalPrice + "元");
    }
    
    /**
     * Runs on the main thread after MSG_LOAD_FINISH. It redraws with the server values, then asks
     * for a delivery fee for the current address and processing choice.
     */
    private void afterLoadDetail(){
        this.initView();
        new calPreDeliveryFeeThread().start();
    }
    
    /**
     * Empty content or a body without errorCode returns silently. A non-ACK body shows its
     * errorMsg in a toast and changes nothing.
     */
    private void afterCalDeliveryFee(String content){
    	hideLoadingDialog();
    	if(TextUtils.isEmpty(content)){
    		return;
    	}
    	try {
			JSONObject jsonObj = new JSONObject(content);
			if(!jsonObj.has("errorCode")){
				return;
			}
			String errorCode = jsonObj.getString("errorCode");
			if(!"ACK".equals(errorCode)){
				Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			// All five keys read here are required: a missing one throws JSONException, which is
			// caught below. In that case the labels and total stay unchanged, although deliveryFee
			// may already hold the new value.
			Double oriDelFee = jsonObj.getDouble("originalDeliveryFee");
			this.deliveryFee = jsonObj.getDouble("deliveryFee");
			String deliveryTip = jsonObj.getString("deliveryTip");
			Double distance = jsonObj.getDouble("deliveryLimit");
			String estimatedServiceTime = jsonObj.getString("estimatedServiceTime");
			// 带配送方式
			if (jsonObj.has("deliveryOptions")) {
				// showDeliverFee then takes fee and level from the first option, overriding the
				// top-level deliveryFee just read.
				deliveryOptionsArr = jsonObj.getJSONArray("deliveryOptions");
				showDeliverFee();
			} else {
				deliveryFeeTV.setText(this.deliveryFee + "元");
			}
			// A blank estimatedServiceTime hides the service-time row. Otherwise it is written
			// into orderStatusTV.
			if (UtilString.isBlank(estimatedServiceTime)) {
				serviceTimeRL.setVisibility(View.GONE);
			} else {
				orderStatusTV.setText(estimatedServiceTime);
				serviceTimeRL.setVisibility(View.VISIBLE);
			}
			// Rebuilds the total so the new delivery fee is included.
			initProcessingCharges();
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 显示配送方式
     */
    private void showDeliverFee(){
    	// Applies the first option as the default selection. A missing or empty array leaves the
    	// fee and level unchanged.
    	if(deliveryOptionsArr == null || deliveryOptionsArr.length() == 0){
    		return;
    	}
    	try {
    		JSONObject deleveryOption = deliveryOptionsArr.getJSONObject(0);
    		this.deliveryFee = deleveryOption.getDouble("deliveryFee");
    		this.deliveryLevel = deleveryOption.getInt("deliveryLevel");
    		String name = deleveryOption.getString("name");
    		String content = name;
    		// The label shows the fee in whole yuan via intValue, so 8.5 displays as "8元" while
    		// the total still adds 8.5. A fee of 0 shows only the name.
    		if (deliveryFee > 0) {
    			content += " " + deliveryFee.intValue() + "元";
    		}
			this.deliveryFeeTV.setText(content);
			// getDouble throws when originalDeliveryFee is missing, and the catch below discards
			// it, leaving the struck-through label as it was.
			Double oriDeliveryFee = deleveryOption.getDouble("originalDeliveryFee");
			if(oriDeliveryFee != null && oriDeliveryFee > 0){
				oriDeliveryFeeTV.setVisibility(View.VISIBLE);
				oriDeliveryFeeTV.setText(oriDeliveryFee + "元");
				oriDeliveryFeeTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG ); //中划线
			}else{
				oriDeliveryFeeTV.setVisibility(View.GONE);
			}
    	} catch (Exception e) {
		}
    }
    
    /**
     * Lists every delivery option in the bottom selection sheet. Options that fail to parse are
     * skipped, and nothing opens when no options have loaded.
     */
    private void showDeliveryOptionSelect(){
    	if(deliveryOptionsArr == null || deliveryOptionsArr.length() <= 0){
    		return;
    	}
    	List<OptionVO> options = new ArrayList<OptionVO>();
    	for (int i = 0; i < deliveryOptionsArr.length(); i++) {
			try {
				JSONObject deleveryOption = deliveryOptionsArr.getJSONObject(i);
	    		Double fee = deleveryOption.getDouble("deliveryFee");
	    		Integer level = deleveryOption.getInt("deliveryLevel");
	    		String name = deleveryOption.getString("name");
	    		String content = name;
	    		if (fee > 0) {
	    			content += " " + fee.intValue() + "元";
	    		}
				// Level and fee are passed as strings. Request code 18 expects them back under
				// "voValue" and "displayName" and parses them as Integer and Double.
				options.add(new OptionVO(content, null, level + "", fee + "", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	Intent intent = new Intent();
    	intent.putExtra("title", "选择配送方式");
    	intent.putExtra("options", (Serializable)options);
    	intent.setClass(context, BottomSelectDialogActivity.class);
		// Request code 18 routes the choice to the matching case in onActivityResult.
		startActivityForResult(intent, 18);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }
    
    /**
     * On ACK it takes the order number, payment number, price, name and amount due from the
     * response, then opens payment. A missing key throws, is caught, and stops before navigation.
     */
    private void afterUpdatePrescription(String content){
    	hideLoadingDialog();
    	if(TextUtils.isEmpty(content)){
    		return;
    	}
    	try {
			JSONObject jsonObj = new JSONObject(content);
			if(!jsonObj.has("errorCode")){
				return;
			}
			String errorCode = jsonObj.getString("errorCode");
			if(!"ACK".equals(errorCode)){
				Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			// Replaces the orderNo received from the intent with the server's value, which
			// gotoToPay then forwards.
			orderNo = jsonObj.getString("orderNo");
			String paymentNo = jsonObj.getString("paymentNo");
			this.totalPrice = jsonObj.getDouble("price");
			String orderName = jsonObj.getString("name");
			needPayPrice = jsonObj.getDouble("needPayPrice");
			// pa is set only when an address was picked in this session. Otherwise the cached keys
			// already hold the submitted address, so they are left alone.
			if(pa!=null){
    			SharedPreferences.Editor editor =sharedata.edit();
    			editor.putString("payByDoctor_addressId_"+this.doctorAccountNo,  pa.getAddressId()+"");
    			editor.putString("payByDoctor_contactName_"+this.doctorAccountNo,  pa.getContactName());
    			editor.putString("payByDoctor_contactMobile_"+this.doctorAccountNo,  pa.getContactMobile());
    			editor.putString("payByDoctor_address_"+this.doctorAccountNo,  pa.getAddress());
    			editor.putString("payByDoctor_province_"+this.doctorAccountNo,  pa.getProvince());
    			editor.putString("payByDoctor_city_"+this.doctorAccountNo,  pa.getCity());
    			editor.putString("payByDoctor_county_"+this.doctorAccountNo,  pa.getCounty());
    			// commit writes synchronously before the payment screen opens.
    			editor.commit();
    		}
			this.gotoToPay(paymentNo, orderName);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Forwards the server-confirmed values. Request code 2 has no case in onActivityResult, so the
     * payment result is not handled here.
     */
    private void gotoToPay(String paymentNo, String orderName){
    	Intent intent = new Intent(this, PrescriptionOrderPayActivity.class);
		intent.putExtra("orderNo", this.orderNo);
		intent.putExtra("totalPrice", this.totalPrice);
		intent.putExtra("needPayPrice", needPayPrice);
		intent.putExtra("orderName", orderName);
		intent.putExtra("paymentNo", paymentNo);
		this.startActivityForResult(intent, 2);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or empty results return here, so backing out of a picker leaves the current
		// values unchanged.
		if (data == null || resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {

		case 1:
			this.pa=(PatientAddress)data.getSerializableExtra("patientAddress");
    		if(this.pa!=null){
    			this.fullname=this.pa.getContactName();
    			this.mobile=this.pa.getContactMobile();
    			this.address=this.pa.getAddress();
    			this.province=this.pa.getProvince();
    			this.city=this.pa.getCity();
    			this.county=this.pa.getCounty();
    			this.provinceId=this.pa.getProvinceId();
    			this.cityId=this.pa.getCityId();
    			this.countyId=this.pa.getCountyId();
    			// The numeric id is turned into a string so the blank check and request parameters
    			// treat it like the cached value.
    			this.addressId=""+this.pa.getAddressId();
    			this.initView();
    			// A new address can change the delivery fee, so it is requested again, and its
    			// response recomputes the total.
    			new calPreDeliveryFeeThread().start();
    		}
			break;
			
		case 4:// 订单备注
			this.orderMemo = data.getStringExtra("content");
			// A null result becomes "", so the label is cleared rather than set to null.
			if(this.orderMemo == null){
				this.orderMemo = "";
			}
			this.orderMemoTV.setText(this.orderMemo);
			break;
		// A blank content leaves level and fee untouched and only recomputes. The level is
		// assigned before the fee, so an unparsable fee leaves the new level with the old fee.
		case 18:
			try{
				String deliveryText = data.getStringExtra("content");
				// 显示配送方式
				if(!UtilString.isBlank(deliveryText)){
					deliveryFeeTV.setText(deliveryText);
					this.deliveryLevel = Integer.valueOf(data.getStringExtra("voValue"));
			    	this.deliveryFee = Double.valueOf(data.getStringExtra("displayName"));
				}
				initProcessingCharges();
			}catch(Exception e){
			}
			break;
		}
	}
    
    /**
     * Without an address, a dialog asks for one and no request is sent. Otherwise a loading dialog
     * covers the request until MyHandler hides it.
     */
    private void updatePrescriptionOrder() {
    	if(UtilString.isBlank(this.addressId)){
    		forceDialog = new DialogMsgOpt(this.context, "请选择邮寄地址", "确定",
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								break;
							}
						}
					});
    		forceDialog.show();
    		return;
    	}
    	this.showLoadingDialog();
    	new UpdatePrescriptionOrderThread().start();
	}
    
    /**
     * Receives every tap on views whose ViewInject annotation names "click".
     */
    public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.iv_default:
			this.initDefaultAddressBtn();
			break;
		case R.id.rl_address_info: {
			Intent intent = new Intent(this.context,AddressListActivity.class);
    		intent.putExtra("addressId", this.addressId);
    		intent.putExtra("fromPage","selectAddress");
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.rl_express:
			// 选择配送方式
			showDeliveryOptionSelect();
			break;
		case R.id.rl_bottom_menu:
			this.updatePrescriptionOrder();
			break;
		// Reuses the Intent that launched this activity, so its prescriptionId and orderNo extras
		// also go to EditActivity along with the memo settings.
		case R.id.tv_order_memo:// 输入订单备注
			this.intent.putExtra("number", false);
			this.intent.putExtra("title", "订单备注");
			this.intent.putExtra("isWide", true);
			this.intent.putExtra("content", this.remark);
			this.intent.setClass(this, EditActivity.class);
			startActivityForResult(this.intent, 4);
			break;
		// Choosing no processing redraws the boxes and total at once, then asks the server for a
		// delivery fee for this choice.
		case R.id.iv_processing_0:
			this.processing=0;
			this.initProcessingView();
			this.initProcessingCharges();
			new calPreDeliveryFeeThread().start();
			break;
		case R.id.iv_processing_1:
			this.processing=1;
			this.initProcessingView();
			this.initProcessingCharges();
			new calPreDeliveryFeeThread().start();
			break;
		}
	}
    
    /**
     * 煎药按钮初始化
     */
    private void initProcessingView(){
    	// The two boxes act as a pair: 0 ticks the first, any other non-null value ticks the
    	// second, and null clears both.
    	if(this.processing == null){
    		processingIV0.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
    		processingIV1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
    		return;
    	}
    	if(processing == 0){
    		processingIV0.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
    		processingIV1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
    	}else{
    		processingIV1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
    		processingIV0.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
    	}
    }
        
    /**
     * Dismisses the address-required dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
    	if (this.forceDialog != null) {
			this.forceDialog.dismiss();
		}
        super.onDestroy();
    }
    
    /**
     * Sends the chosen address, invoice flag, memo, processing choice and delivery level. It posts
     * the raw response as MSG_UPDATE_PRESCRIPTION, or MSG_ERROR with a network message if anything
     * throws.
     */
    private class UpdatePrescriptionOrderThread extends Thread {

        @Override
        public void run() {
            try {
                // 预订单
                Map<String, String> params = new HashMap<String, String>();
                params.put("orderNo",PrescriptionOrderDetailActivity.this.orderNo);
                params.put("addressId",""+PrescriptionOrderDetailActivity.this.addressId);
                params.put("needInvoice",""+PrescriptionOrderDetailActivity.this.needInvoice);
                params.put("orderMemo",PrescriptionOrderDetailActivity.this.orderMemo);
                // "jianyao" is "0" when processing is 1, and "1" for 0 or no choice.
                if(PrescriptionOrderDetailActivity.this.processing != null && PrescriptionOrderDetailActivity.this.processing == 1){
                	params.put("jianyao","0");
                }else{
                	params.put("jianyao","1");
                }
                if(PrescriptionOrderDetailActivity.this.deliveryLevel != null){
                	params.put("deliveryLevel", "" + String.valueOf(deliveryLevel));
                }
                String result = WebRequestUtils.getInstance(
                       PrescriptionOrderDetailActivity.this.getApplicationContext()).synPost(
                       "https://m.rxgateway.example/gateway/updatePrescriptionOrder.action", params);
                Log.e("请求返回",result);
                Message msg = handler.obtainMessage(MSG_UPDATE_PRESCRIPTION);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(MSG_ERROR);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            // No Runnable was passed to this Thread, so super.run() does nothing further.
            super.run();
        }
    }
    
    /**
     * Loads prices and processing settings for prescriptionId. Missing keys fall back to defaults,
     * and MSG_LOAD_FINISH is posted only for an ACK response.
     */
    private class GetPrescriptionDetailThread extends Thread {

        @Override
        public void run() {
            try {
                // 预订单
                Map<String, String> params = new HashMap<String, String>();
                params.put("prescriptionId",PrescriptionOrderDetailActivity.this.prescriptionId+"");             
                WebRequestUtils.getInstance(PrescriptionOrderDetailActivity.this.getApplicationContext()).setTimeout(15000);
                String result = WebRequestUtils.getInstance(
                        PrescriptionOrderDetailActivity.this.getApplicationContext()).synPost(
                        "https://m.rxgateway.example/gateway/getPatientPrescriptionDetail.action", params);
                // Sent before parsing. MyHandler has no case for it, but every message hides the
                // loading dialog first.
                handler.sendEmptyMessage(MSG_LOAD_COMPLETE);
                if (result != null && result.length() > 0) {
                    Log.e("获取处方价格返回值", result);
                    JSONObject jb = new JSONObject(result);
                    String errorCode = jb.getString("errorCode");
                    // A non-ACK response posts nothing more, so the screen keeps its cached and
                    // zero values.
                    if (errorCode != null && errorCode.equals("ACK")) {
                    	JSONObject prescriptionOrderJSON = jb.getJSONObject("prescriptionOrder");
                    	JSONObject prescriptionJson = prescriptionOrderJSON.getJSONObject("prescription");
                    	if(prescriptionJson.has("totalPrice")){
                    		PrescriptionOrderDetailActivity.this.drugPrice=prescriptionJson.getDouble("totalPrice");
                    	}else{
                    		PrescriptionOrderDetailActivity.this.drugPrice=0.0;
                    	}
                    	if(prescriptionJson.has("originalTotalPrice")){
                    		PrescriptionOrderDetailActivity.this.originalTotalPrice=prescriptionJson.getDouble("originalTotalPrice");
                    	}else{
                    		PrescriptionOrderDetailActivity.this.originalTotalPrice=0.0;
                    	}
                    	if (prescriptionOrderJSON.has("processing")) {
							PrescriptionOrderDetailActivity.this.processing = prescriptionOrderJSON.getInt("processing");
						} else {
							PrescriptionOrderDetailActivity.this.processing = null;
						}
                    	if (prescriptionJson.has("drugType")) {
							PrescriptionOrderDetailActivity.this.drugType = prescriptionJson.getString("drugType");
						} else {
							PrescriptionOrderDetailActivity.this.drugType = "";
						}
                    	if (prescriptionJson.has("processingWay")) {
                    		PrescriptionOrderDetailActivity.this.processingWay = prescriptionJson.getInt("processingWay");
						} else {
							PrescriptionOrderDetailActivity.this.processingWay = -1;
						}
                    	if (prescriptionOrderJSON.has("processingCharges")) {
                    		PrescriptionOrderDetailActivity.this.processingCharges = prescriptionOrderJSON.getDouble("processingCharges");
						} else {
							PrescriptionOrderDetailActivity.this.processingCharges = 0.0;
						}
                    	if (prescriptionOrderJSON.has("deliveryFee")) {
                    		PrescriptionOrderDetailActivity.this.deliveryFee = prescriptionOrderJSON.getDouble("deliveryFee");
						} else {
							PrescriptionOrderDetailActivity.this.deliveryFee = 0.0;
						}
                    	// All fields above are written on this worker thread. The main thread
                    	// reads them only after handling this message.
                    	PrescriptionOrderDetailActivity.this.handler.sendEmptyMessage(MSG_LOAD_FINISH);
                    }
                }
            } catch (Exception e) {
            	// Any failure, including JSON parsing, still posts a message so the loading dialog
            	// is hidden.
            	PrescriptionOrderDetailActivity.this.handler.sendEmptyMessage(MSG_LOAD_COMPLETE);
                e.printStackTrace();
            }
            super.run();
        }
    }
    
    /**
     * Asks the server for the delivery fee of the current address and processing choice. A cached
     * empty addressId is still sent, and processing is left out while null.
     */
    private class calPreDeliveryFeeThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("prescriptionId", PrescriptionOrderDetailActivity.this.prescriptionId + "");
				if (PrescriptionOrderDetailActivity.this.addressId != null) {
					params.put("addressId", PrescriptionOrderDetailActivity.this.addressId + "");
				}
				if (PrescriptionOrderDetailActivity.this.processing != null) {
					params.put("processing", "" + PrescriptionOrderDetailActivity.this.processing);
				}
				WebRequestUtils.getInstance(
						PrescriptionOrderDetailActivity.this.getApplicationContext()).setTimeout(
						15000);
				String result = WebRequestUtils.getInstance(
						PrescriptionOrderDetailActivity.this.getApplicationContext())
						.synPost("https://m.rxgateway.example/gateway/calPreDeliveryFee.action", params);
				// An empty response or an exception posts nothing, so the previous fee and total
				// stay on screen and no error is shown.
				if (result != null && result.length() > 0) {
					Message msg = handler.obtainMessage(MSG_CALPREDELIVERYFEE);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
    
    /**
     * MyHandler dispatches on these codes, while MSG_LOAD_COMPLETE only triggers the dialog hiding
     * that every message gets.
     */
    private static final int MSG_UPDATE_PRESCRIPTION = 4;
    private static final int MSG_ERROR = 3;
    private static final int MSG_LOAD_FINISH = 1;
    private static final int MSG_CALPREDELIVERYFEE = 5;
    private final static int MSG_LOAD_COMPLETE = 8;
    
    private MyHandler handler;
    
    /**
     * Static and holding only a WeakReference, so pending messages do not keep a destroyed
     * activity reachable. A message that arrives after the activity is collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionOrderDetailActivity> mActivity;

        MyHandler(PrescriptionOrderDetailActivity activity) {
            mActivity = new WeakReference<PrescriptionOrderDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescriptionOrderDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message hides the loading dialog before dispatch, whatever its code.
            if(theActivity != null){
            	theActivity.hideLoadingDialog();
            }
            switch (msg.what) {
            case MSG_LOAD_FINISH:
                theActivity.afterLoadDetail();
                break;
            case MSG_ERROR:
            	theActivity.hideLoadingDialog();
                Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                break;
            case MSG_CALPREDELIVERYFEE:
            	theActivity.afterCalDeliveryFee(msg.getData().getString("resultJsonStr"));
            	break;
            case MSG_UPDATE_PRESCRIPTION:
            	theActivity.afterUpdatePrescription(msg.getData().getString("resultJsonStr"));
            	break;
            default:
                break;
            }
        }
    }
}
