/*
 * Shows the full detail of one pharmacy order: status, prescription, price breakdown, delivery and
 * drug list. onCreate reads the login name from preferences and the order keys from the launching
 * Intent, then starts LoadDetailThread, which posts the keys to the order-detail endpoint off the
 * main thread. The raw JSON comes back to the main thread through MyHandler as message 5.
 * afterLoadDataSuccess parses its "order" object with Gson into the shared order field, and
 * initView fills and shows or hides the sections from it. Button clicks then use that same order
 * field to open chat, payment or the tracking page.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.model.Order;
import com.cyvonor.model.OrderPackage;
import com.cyvonor.model.Prescription;
import com.cyvonor.supplier.adapter.OrderDrugAdapter;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 订单详情
 * 
 */
public class PrescribeHistoryDetailActivity extends BaseActivity {
	/**
	 * Preferences file "data", read once in onCreate to get the stored login name.
	 */
	private SharedPreferences sharedata;
	@ViewInject(id = R.id.rl_delivery_fee)
	private RelativeLayout deliverFeeRL;
	/**
	 * Built in onCreate before the load thread starts, because the thread posts its result to it.
	 */
	private MyHandler handler;
	private Context context;
	private Intent intent;
	private String prescriptionId;

	@ViewInject(id = R.id.ll_patient_info)
	private LinearLayout patientInfoLL;
	@ViewInject(id = R.id.ll_price_detail)
	private LinearLayout priceInfoLL;
	@ViewInject(id = R.id.ll_address_info)
	private LinearLayout addressLL;
	@ViewInject(id = R.id.tv_price_line1)
	private View priceLine1;
	@ViewInject(id = R.id.tv_price_line2)
	private View priceLine2;
	@ViewInject(id = R.id.tv_price_line3)
	private View priceLine3;
	@ViewInject(id = R.id.tv_price_line4)
	private View priceLine4;
	@ViewInject(id = R.id.view_line5)
	private View priceLine5;
	@ViewInject(id = R.id.tv_price_1)
	private TextView priceTitleTV;
	@ViewInject(id = R.id.rl_process_charges)
	private RelativeLayout chargesRL;
	@ViewInject(id = R.id.tv_process_charges)
	private TextView chagesTV;

	@ViewInject(id = R.id.ll_pre_info_zy)
	private LinearLayout zyInfoLL;
	@ViewInject(click = "click", id = R.id.rl_express)
	private RelativeLayout expressRL;
	@ViewInject(click = "click", id = R.id.rl_package2)
	private RelativeLayout package2RL;
	@ViewInject(click = "click", id = R.id.tv_submit)
	private TextView subtmitTV;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView pageTitleTV;

	// 订单信息1
	@ViewInject(id = R.id.rl_order_status)
	private RelativeLayout orderStatusRL;
	@ViewInject(id = R.id.tv_order_status)
	private TextView orderStatusTV;
	@ViewInject(id = R.id.tv_order_date)
	private TextView createdonTV;

	@ViewInject(id = R.id.tv_drug_price)
	private TextView drugPriceTV;

	// 物流信息
	@ViewInject(id = R.id.tv_delivery_name)
	private TextView deliveryNameTV;
	@ViewInject(id = R.id.tv_express_info)
	private TextView expressInfoTV;
	@ViewInject(id = R.id.tv_express_info2)
	private TextView expressInfo2TV;


	// 处方信息

	@ViewInject(id = R.id.ll_prescription_info)
	private LinearLayout preInfoLL;
	@ViewInject(click = "click", id = R.id.tv_fullname)
	private TextView fullnameTV;
	@ViewInject(id = R.id.tv_qty)
	private TextView qtyET;
	// 标记：详情类型,西药，中药
	private String drugType;
	// 处方种类
	@ViewInject(id = R.id.tv_drug_type)
	private TextView drugTypeTV;
	// 诊断
	@ViewInject(id = R.id.tv_diagnosis)
	private TextView diagnosisTV;
	// 剂量
	@ViewInject(id = R.id.tv_dosage)
	private TextView dosageTV;
	// 用法
	@ViewInject(id = R.id.tv_usage)
	private TextView usageTV;
	// 取药要求
	@ViewInject(id = R.id.tv_memo)
	private TextView memoTV;

	@ViewInject(id = R.id.rl_total_price)
	private RelativeLayout totalPriceRL;
	@ViewInject(id = R.id.tv_total_price)
	private TextView totalPriceTV;
	@ViewInject(id = R.id.tv_coupon_price)
	private TextView couponPriceTV;
	@ViewInject(id = R.id.rl_discount)
	private RelativeLayout discountRL;
	@ViewInject(id = R.id.rl_drug_price)
	private RelativeLayout drugPriceRL;

	@ViewInject(id = R.id.lv_drugs)
	private ListView drugsLV; // 用药列表
	private OrderDrugAdapter orderDrugAdapter;
	@ViewInject(id = R.id.tv_show_drugs_tips)
	private TextView showAllTipsTV;
	@ViewInject(id = R.id.tv_drug_tips)
	private TextView drugTipsTV;
	@ViewInject(id = R.id.tv_drugprice_tips)
	private TextView drugPriceTipsTV;

	private String accountNo;
	private List<Drug> drugList = null;
	private String fullname;
	private String sex;
	private String age;
	private String mobile;
	private String diagnosis;
	private String qty;
	private String dosage;
	private String usage;
	private String memo;
	private String unitPrice;
	private String totalPrice;// 药品总价钱
	private String processingWay;
	private String inquiryFee;// 会诊费
	private String takeMedicineTime;
	private String doctorAdvice;
	private String createdOn;
	private String orderNo;
	private Order order;
	private String orderId;
	private String fromPage = "";
	@ViewInject(id = R.id.tv_contact_name)
	private TextView contactNameTV;
	@ViewInject(id = R.id.tv_contact_mobile)
	private TextView contactMobileTV;
	@ViewInject(id = R.id.tv_address)
	private TextView addressTV;
	@ViewInject(id = R.id.tv_deliveryed_time)
	private TextView deliveryedTimeTV;
	@ViewInject(id = R.id.rl_estimated)
	private RelativeLayout estimatedRL;
	@ViewInject(click = "click", id = R.id.tv_chat)
	private TextView chatTV;
	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomMenuLL;
	/**
	 * Boxed from getIntExtra with default 0, so it is never null here; only the value 1 changes
	 * the layout in onCreate.
	 */
	private Integer addByPatient; // 标记是否是药店客户提交的用药明细 0:不是,1:是

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_prescribe_history_detail);
		handler = new MyHandler(PrescribeHistoryDetailActivity.this);

		// A missing "loginname" gives an empty accountNo, which is still sent as fromAccountNo.
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		orderNo = intent.getStringExtra("orderNo");

		addByPatient = intent.getIntExtra("addByPatient", 0); // 标记是否是药店客户提交的用药明细

		pageTitleTV.setText("订单详情");
		// The prescription extra is optional and sets only drugType; initView takes the drug type
		// from the loaded order's prescription instead.
		Prescription prescription = (Prescription) intent
				.getSerializableExtra("prescription");
		if (prescription != null) {
			this.drugType = prescription.getDrugType();
		}
		// Runs before any data loads. initView can later make chargesRL visible again if the order
		// has a positive processing charge.
		if (addByPatient != null && addByPatient == 1) {
			patientInfoLL.setVisibility(View.GONE);
			drugTipsTV.setText("产品明细");
			preInfoLL.setVisibility(View.GONE);
			drugPriceTipsTV.setText("产品金额");
			chargesRL.setVisibility(View.GONE);
		}
		// Starts empty; initView appends the loaded items, so the adapter reads this same list.
		drugList = new ArrayList<Drug>();
		loadPrescriptionDetails();
	}

	/**
	 * Runs on the main thread once the order is parsed. If the order or its prescription is null,
	 * it returns and leaves every view as laid out.
	 */
	private void initView() {
		if (order == null) {
			return;
		}
		Prescription prescription = order.getPrescription();
		if (prescription == null) {
			return;
		}

		orderStatusTV.setText(order.getStatusName());
		createdonTV.setText(order.getOrderDate());

		fullnameTV.setText(order.getFullName());
		diagnosisTV.setText(prescription.getDiagnosis());
		drugTypeTV.setText(prescription.getDrugTypeName());
		qtyET.setText(prescription.getQty() + "剂");
		dosageTV.setText(prescription.getDosage());
		usageTV.setText(prescription.getUsage());

		// Joins take-medicine time and doctor advice with a comma. For example, "A" and "B" give
		// "A,B", a single value is used alone, and neither gives "无".
		String memoStr = "";
		if (!UtilString.isBlank(prescription.getTakeMedicineTime())) {
			memoStr = prescription.getTakeMedicineTime();
		}

		if (!UtilString.isBlank(prescription.getDoctorAdvice())) {
			if (memoStr.equals("")) {
				memoStr = prescription.getDoctorAdvice();
			} else {
				memoStr += "," + prescription.getDoctorAdvice();
			}
		}

		if (UtilString.isBlank(memoStr)) {
			memoStr = "无";
		}
		memoTV.setText(memoStr);

		// Stays null when the prescription has no total. A non-numeric total makes Double.valueOf
		// throw, and afterLoadDataSuccess catches it, so the views after this point are not
		// filled.
		Double totalPriceD = null;
		if (prescription.getTotalPrice() != null) {
			String totalPriceStr = prescription.getTotalPrice();
			drugPriceTV.setText(totalPriceStr + "元");
			totalPriceD = Double.valueOf(totalPriceStr);
		}

		// The discount row shows only when the original price is above the paid total. For
		// example, an original of 120.0 and a total of "100" give 20, formatted to 2 digits and
		// shown with a leading minus.
		if (prescription.getOriginalTotalPrice() != null && totalPriceD != null
				&& prescription.getOriginalTotalPrice() > totalPriceD) {
			double couponD = prescription.getOriginalTotalPrice()
					- totalPriceD;

			String couponStr = NumberUtils.numberFormat(couponD, 2) + "";
			couponPriceTV.setText("-" + couponStr + "元");
			discountRL.setVisibility(View.VISIBLE); // 优惠券金额
		} else {
			discountRL.setVisibility(View.GONE); // 不显示优惠券金额
		}
		
		// 显示加工费
		Double processingChargesD = order.getProcessingCharges();
		// A null or zero processing charge clears and hides the row; only a positive value shows
		// it.
		if (processingChargesD != null && processingChargesD > 0) {
			chagesTV.setText(processingChargesD + "元");
			chargesRL.setVisibility(View.VISIBLE);
		} else {
			chagesTV.setText("");
			chargesRL.setVisibility(View.GONE);
		}

		// Shows the delivery level with its fee in brackets, for example name(8.0元); a null fee is
		// printed as "null".
		deliveryNameTV.setText(order.getDeliveryLevelName() + "("
				+ order.getDeliveryFee() + "元)");
		if (order.getPrice() != null) {
			totalPriceTV.setText(order.getPrice() + "元");
		}

		contactNameTV.setText(order.getContactName());
		contactMobileTV.setText(order.getContactMobile());
		addressTV.setText(order.getOrderAddress());

		// 预计送达时间
		if (order.getStatus().equals("consume")) {
			estimatedRL.setVisibility(View.GONE);
		} else {
			if (order.getStatus().equals("cancel") || UtilString.isBlank(order.getEstimatedServiceTime())) {
				deliveryedTimeTV.setText("");
				estimatedRL.setVisibility(View.GONE);
			} else {
				deliveryedTimeTV.setText(order.getEstimatedServiceTime());
				estimatedRL.setVisibility(View.VISIBLE);
			}
		}

		expressRL.setVisibility(View.VISIBLE);
		// 设置快递信息
		if (!UtilString.isBlank(order.getExpressNo())) {
			if (order.getExpressNo().equals("000000")) {
				// 自己配送，不显示快递单号
				expressInfoTV.setText(order.getExpressCompany());
			} else {
				expressInfoTV.setText(order.getExpressCompany() + " "
						+ order.getExpressNo());
			}
		} else {
			if (order.getStatus().equals("prepay")
					|| order.getStatus().equals("cancel")) { // 待支付或已取消订单不显示物流
				expressRL.setVisibility(View.GONE);
			} else {
				expressRL.setVisibility(View.VISIBLE);
				expressInfoTV.setText(order.getStatusName());
			}
		}

		// 第二个包裹
		List<OrderPackage> packages = order.getOrderPackages();
		if (packages != null && packages.size() > 1) {
			OrderPackage pack = packages.get(1);
			expressInfo2TV.setText(pack.getExpressCompany() + " "
					+ pack.getExpressNo());
			package2RL.setVisibility(View.VISIBLE);
		} else {
			package2RL.setVisibility(View.GONE);
		}

		// Drug type "ZCY" hides the zyInfoLL section; every other type shows it.
		if (prescription.getDrugType().equals("ZCY")) {
			zyInfoLL.setVisibility(View.GONE);
		} else {
			zyInfoLL.setVisibility(View.VISIBLE);
		}

		// 装入药品明细列表
		List<Drug> list = prescription.getItems();
		
		// 显示明细提示
		String showAllItems = order.getShowAllItems();
		// Only the exact value "N" limits the list to at most the first item and shows the tip.
		// Null or any other value adds every item and hides the tip.
		if(showAllItems != null && showAllItems.equals("N")) {
			// 只显示一条明细，以提示
			if(list.size() < 1) {
				drugList.addAll(list);	
			}else {
				drugList.addAll(list.subList(0, 1));
			}
			// 不显示明细，要显示提示
			String tipsStr = order.getShowAllItemsTips() != null ? order.getShowAllItemsTips() : "该处方暂不支持查看";
			showAllTipsTV.setText(tipsStr);
			showAllTipsTV.setVisibility(View.VISIBLE);
			priceLine5.setVisibility(View.VISIBLE);
		}else {
			drugList.addAll(list);
			showAllTipsTV.setVisibility(View.GONE);
			priceLine5.setVisibility(View.GONE);
		}


		// The adapter receives drugList, which may be cut to one item, together with the
		// prescription's drug type.
		orderDrugAdapter = new OrderDrugAdapter(context, drugList,
				prescription.getDrugType());
		drugsLV.setAdapter(orderDrugAdapter);
		orderDrugAdapter.notifyDataSetChanged();

		// 待支付和已取消时，隐藏操作图标
		if (order.getStatus().equals("prepay") || order.getStatus().equals("cancel")) {
			for (Drug drug : list) {
				drug.setHideOpt(1);
			}
		}

		// Prepay orders show the bottom menu holding the pay button and hide the address and price
		// sections. The else branch does not re-show deliverFeeRL or chargesRL, so those keep
		// their earlier visibility.
		if (order.getStatus().equals("prepay")) {
			bottomMenuLL.setVisibility(View.VISIBLE);
			addressLL.setVisibility(View.GONE);
			priceInfoLL.setVisibility(View.GONE);
			priceTitleTV.setVisibility(View.GONE);
			priceLine1.setVisibility(View.GONE);
			priceLine2.setVisibility(View.GONE);
			priceLine3.setVisibility(View.GONE);
			priceLine4.setVisibility(View.GONE);

			drugPriceRL.setVisibility(View.GONE);
			chargesRL.setVisibility(View.GONE);
			deliverFeeRL.setVisibility(View.GONE);
			totalPriceRL.setVisibility(View.GONE);
			priceInfoLL.setVisibility(View.GONE);
		} else {
			bottomMenuLL.setVisibility(View.GONE);
			addressLL.setVisibility(View.VISIBLE);
			priceTitleTV.setVisibility(View.VISIBLE);
			priceLine1.setVisibility(View.VISIBLE);
			priceLine2.setVisibility(View.VISIBLE);
			priceLine3.setVisibility(View.VISIBLE);
			priceLine4.setVisibility(View.VISIBLE);

			drugPriceRL.setVisibility(View.VISIBLE);

			totalPriceRL.setVisibility(View.VISIBLE);
			priceInfoLL.setVisibility(View.VISIBLE);
		}

		// Must come after the adapter is set, since it builds every row through orderDrugAdapter.
		resetListViewLayout();
	}

	/**
	 * Sets the ListView height to the sum of its rows so that every row is laid out. On KitKat and
	 * later each row is built and measured with unspecified size. Older versions count a fixed 430
	 * px per row, so 3 rows give 1290. The cast assumes the parent gives margin-capable layout
	 * params.
	 */
	private void resetListViewLayout() {
		// 设置ListView控件的高度
		int totalHeight = 0;
		for (int i = 0; i < orderDrugAdapter.getCount(); i++) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// 计算子项View的宽高
				View listItem = orderDrugAdapter.getView(i, null, drugsLV);
				if (listItem != null) {
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			} else {
				totalHeight += 430;
			}
		}

		ViewGroup.LayoutParams params = drugsLV.getLayoutParams();
		params.height = totalHeight;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(10, 0, 10, 10);
		drugsLV.setLayoutParams(params);

	}

	/**
	 * Only dismisses the loading dialog; it does not touch the list.
	 */
	private void refreshGridView() {
		hideLoadingDialog();
	}

	/**
	 * Hands the order number and prescription id to the payment screen. It is reached from
	 * tv_submit, which sits in the bottom menu shown only for prepay orders.
	 */
	private void gotoPrescriptionPay() {
		Intent intent = new Intent(context,
				PrescriptionOrderDetailActivity.class);
		intent.putExtra("orderNo", order.getOrderNo());

		intent.putExtra("prescriptionId", order.getPrescription()
				.getPrescriptionId());
		context.startActivity(intent);
	}

	// 进入聊天
	private void chatToDoctor() {
		// Opens a one-to-one (C2C) conversation with the order's doctor account as the peer
		// identity.
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("identify", order.getDoctorAccountNo());
		intent.putExtra("type", TIMConversationType.C2C);
		intent.putExtra("toAccountType", "");
		context.startActivity(intent);
	}

	/**
	 * Receives clicks for the views whose ViewInject click attribute names this method. Both
	 * express rows open the same tracking page.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_chat:
			chatToDoctor();
			break;
		case R.id.tv_submit:
			gotoPrescriptionPay();
			break;
		case R.id.rl_express:
			viewExpress();
			break;
		case R.id.rl_package2:
			viewExpress();
			break;
		default:
			break;
		}
	}

	private void viewExpress() {
		// The tracking page is a web page keyed by the order id, opened with sharing turned off.
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("pageUrl", "https://m.pharmacy.example/et/"
				+ order.getOrderId());
		intent.putExtra("needShare", false);
		context.startActivity(intent);
	}

	/***
	 * 加载处方详情
	 */
	private void loadPrescriptionDetails() {
		// A new thread is started on each call; nothing keeps or cancels it.
		LoadDetailThread loadDetailThread = new LoadDetailThread();
		loadDetailThread.start();
	}

	/**
	 * Null orderId and orderNo are sent as empty strings. A non-null response goes to the handler
	 * as message 5 under the bundle key "resultJsonStr". A null response or an exception sends no
	 * message, so the screen stays unfilled.
	 */
	private class LoadDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> postParameters = new HashMap<String, String>();
				postParameters.put("fromAccountNo", accountNo);
				postParameters.put("orderId", orderId != null ? orderId : "");
				postParameters.put("orderNo", orderNo != null ? orderNo : "");

				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext())
						.synPost(
								"https://m.pharmacy.example/gateway/getOrderDetail.action",
								postParameters);
				if (resultStr != null) {
					Message msg = handler.obtainMessage(5);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The thread was created without a Runnable, so Thread.run does nothing here.
			super.run();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Logs the raw response at error level, then expects a top-level "order" object. If the key is
	 * missing or the JSON is malformed, an exception is thrown and printed, order keeps its old
	 * value and initView is skipped.
	 */
	private void afterLoadDataSuccess(String result) {
		Log.e("收到明细列表", result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			Gson gson = new Gson();
			order = gson.fromJson(jsonObject.getJSONObject("order").toString(),
					Order.class);
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent mData) {

	}

	/**
	 * Created in onCreate with the no-argument Handler constructor, so it runs on the main
	 * thread's looper. The weak reference means a queued message does not keep the activity alive;
	 * once the activity has been collected, messages are dropped. Message 2 reruns initView, 3
	 * shows msg.obj as a toast, and 5 parses a loaded response.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeHistoryDetailActivity> mActivity;

		MyHandler(PrescribeHistoryDetailActivity activity) {
			mActivity = new WeakReference<PrescribeHistoryDetailActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribeHistoryDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 2:
				theActivity.initView();
				break;
			case 3:
				String errInfo = (String) msg.obj;
				Toast.makeText(theActivity, errInfo, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				theActivity.afterLoadDataSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			default:
				break;
			}
		}
	}
}
