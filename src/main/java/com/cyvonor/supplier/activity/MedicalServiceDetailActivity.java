/*
 * Shows one medical-service order to the patient and drives its cancel, pay and confirm-complete
 * actions. onCreate reads the login name from the "data" preferences and the order number from the
 * intent, then starts a worker thread for the order detail. Every network call runs on its own
 * thread and hands its reply to MyHandler by message code, so parsing and all view and dialog work
 * happen on the main thread. The parsed order fields are the shared state: initView turns
 * orderStatus and medicalServiceStatus into the bottom menu, and click reads the same two fields
 * to choose which request or dialog to start.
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
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医疗服务订单详情
 */
public class MedicalServiceDetailActivity extends BaseActivity{

	/**
	 * Created in onCreate before the first worker starts; every thread below posts through it, so
	 * it must exist before any thread runs.
	 */
	private MedicalServiceDetailActivity.MyHandler handler;
	private Context context;
	private SharedPreferences sharedata;

	/**
	 * The click attribute binds taps to the public click method by name, so renaming click
	 * disconnects the back, cancel and complete buttons.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;
	@ViewInject(id = R.id.tv_fullName)
	private TextView tvPatientInfo;
	@ViewInject(id = R.id.tv_item_name)
	private TextView itemNameTV;
	@ViewInject(id = R.id.tv_price)
	private TextView priceTV;
	@ViewInject(id = R.id.tv_memo)
	private TextView memoTV;
	@ViewInject(id = R.id.tv_status_name)
	private TextView statusNameTV;

	/**
	 * Bottom bar holding the cancel and complete buttons; initView shows or hides it as a whole
	 * from the order status.
	 */
	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout menuLL;
	@ViewInject(id = R.id.tv_un_complete)
	private TextView uncompleteTV;
	@ViewInject(click = "click", id = R.id.rl_un_complete)
	private RelativeLayout uncompleteRL;
	@ViewInject(id = R.id.tv_complete)
	private TextView completeTV;
	@ViewInject(click = "click", id = R.id.rl_complete)
	private RelativeLayout completeRL;

	private DialogSelect existDialog;
	/**
	 * Holds whichever result dialog was shown last; each reply reassigns it, and onDestroy
	 * dismisses only this latest one.
	 */
	private DialogMsgOpt forceDialog;

	/**
	 * Filled on the main thread by afterGetOrderSuccess from the detail reply; orderNo starts as
	 * the intent extra and is then replaced by the server's value.
	 */
	private String orderNo, accountNo, paymentNo, orderName, fullName, sex, age, mobile, orderStatus,
			orderStatusName, memo, drugName, unitPrice;
	/**
	 * Written by GetPaymentDetailThread on its worker thread before it posts code 6, and read by
	 * gotoToPay after that message arrives.
	 */
	private Double totalPrice, needPayPrice;
	/**
	 * Stays null unless the reply carries medicalServiceStatus; initView shows the menu for paid
	 * orders only when it is 0, 10 or 1.
	 */
	private Integer medicalServiceStatus;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_medical_service_detail);

		handler = new MedicalServiceDetailActivity.MyHandler(this);

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty string when no login name is stored; it is sent as fromAccountNo on the detail,
		// cancel and complete requests.
		accountNo = sharedata.getString("loginname", "");

		orderNo = getIntent().getStringExtra("orderNo");
		// The views stay unfilled until the reply comes back as code 5 and afterGetOrderSuccess
		// calls initView.
		new GetMedicalServiceOrderDetailThread().start();
	}


	private void initView(){

		// Example: fullName A, sex F, age 30 and an empty mobile give A, two spaces, F, two
		// spaces, then 30 with the age suffix; a blank or 0 age is left out.
		String strAgeSex = fullName;
		if (!UtilString.isBlank(sex)) {
			strAgeSex += "  "+sex;
		}
		if (!UtilString.isBlank(age) && !age.equals("0")) {
			strAgeSex += "  "+age+"岁";
		}
		if( !UtilString.isBlank(mobile)){
			strAgeSex += "  "+mobile;
		}
		tvPatientInfo.setText(strAgeSex);

		memoTV.setText(memo != null ? memo : "无");
		itemNameTV.setText(drugName != null ? drugName : "");
		priceTV.setText(unitPrice != null ? ("¥"+unitPrice) : "无");
		statusNameTV.setText(orderStatusName != null ? orderStatusName : "");

		// Null, consume, or paid with a status other than 0, 10 or 1 hides the bar; prepay offers
		// cancel and pay; paid 0 offers cancel with a grey waiting label; any other orderStatus
		// leaves the bar as the layout set it.
		if(orderStatus == null){
			menuLL.setVisibility(View.GONE);
		}else if(orderStatus.equals("prepay")){
			menuLL.setVisibility(View.VISIBLE);
			uncompleteTV.setText("取消服务");
			completeTV.setText("去支付");
			completeRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));

		}else if(orderStatus.equals("paid")){
			if(medicalServiceStatus != null){
				if(medicalServiceStatus==0) {
					uncompleteTV.setText("取消服务");
					completeTV.setText("待医生确认");
					menuLL.setVisibility(View.VISIBLE);
					completeTV.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
				}else if(medicalServiceStatus==10) {//待服务确认
					// With cancel hidden and click ignoring rl_complete for status 10, this grey
					// label is display only.
					uncompleteRL.setVisibility(View.GONE);
					completeTV.setText("待服务确认");
					completeRL.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
					menuLL.setVisibility(View.VISIBLE);
				}else if(medicalServiceStatus==1) {//服务完成，待患者确认
					uncompleteRL.setVisibility(View.GONE);
					completeTV.setText("确认完成");
					completeRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
					menuLL.setVisibility(View.VISIBLE);
				}else{
					menuLL.setVisibility(View.GONE);
				}
			}else {
				menuLL.setVisibility(View.GONE);
			}




		}else if(orderStatus.equals("consume")){
			menuLL.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		// Dismissing dialogs before the window goes avoids leaked-window errors; clearing the
		// handler drops replies still queued for this activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Handles code 5. errorCode, name, unitPrice, fullName, orderNo, orderStatusName and
	 * orderStatus are required: getString throws JSONException when any is absent, which is only
	 * logged, so the views are never filled. content, mobile, sex, age and medicalServiceStatus
	 * are read only when present and otherwise keep their previous value.
	 */
	private void afterGetOrderSuccess(String resultJsonStr){
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}

		try {

			JSONObject jsonObject = new JSONObject(resultJsonStr);

			String errorCode = jsonObject.getString("errorCode");
			if (!Util.isEmpty(errorCode)&& errorCode.equals("ACK")) {
				drugName = jsonObject.getString("name");
				unitPrice = jsonObject.getString("unitPrice");
				fullName = jsonObject.getString("fullName");
				if(jsonObject.has("content"))memo = jsonObject.getString("content");
				if(jsonObject.has("mobile"))mobile = jsonObject.getString("mobile");
				if(jsonObject.has("sex"))sex = jsonObject.getString("sex");
				if(jsonObject.has("age"))age = jsonObject.getString("age");
				orderNo = jsonObject.getString("orderNo");
				orderStatusName = jsonObject.getString("orderStatusName");
				orderStatus = jsonObject.getString("orderStatus");
				if(jsonObject.has("medicalServiceStatus") )medicalServiceStatus = jsonObject.getInt("medicalServiceStatus");

				initView();

			} else {
				// A non-ACK reply shows the server's errorMsg; a reply lacking errorMsg throws and
				// is only logged.
				Toast.makeText(this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles code 1, the reply to both the complete and the cancel requests. errorMsg is read
	 * before the ACK check, so a reply without it goes to the catch and the generic failure toast
	 * even when acknowledged.
	 */
	private void afterGetDataSuccess(String resultJsonStr){
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}

		try {

			JSONObject jsonObject = new JSONObject(resultJsonStr);

			String errorCode = jsonObject.getString("errorCode");
			String errorMsg = jsonObject.getString("errorMsg");
			if (!Util.isEmpty(errorCode)&& errorCode.equals("ACK")) {

				// On ACK the server's message is shown in a dialog whose confirm button closes
				// this screen.
				forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								finish();
								break;
							default:
								break;
						}
					}
				});
				forceDialog.show();

			} else {
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Code 3 makes MyHandler show the text as a toast after its finishing check.
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "操作失败");
			handler.sendMessage(msg);
		}
	}

	/**
	 * Handles code 2. Unlike afterGetDataSuccess, a non-ACK reply also gets a dialog, but its
	 * confirm only dismisses it and leaves the activity open.
	 */
	private void afterCancelOrderSuccess(String resultJsonStr){
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}

		try {

			JSONObject jsonObject = new JSONObject(resultJsonStr);

			String errorCode = jsonObject.getString("errorCode");
			String errorMsg = jsonObject.getString("errorMsg");
			if (!Util.isEmpty(errorCode)&& errorCode.equals("ACK")) {

				forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								finish();
								break;
							default:
								break;
						}
					}
				});
				forceDialog.show();

			} else {
				forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
					@Override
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
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "操作失败");
			handler.sendMessage(msg);
		}

	}


	public void click(View view) {
		getIntent();
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;
			// Cancel is offered for prepay orders and for paid orders with status 0, both with the
			// same confirmation text.
			case R.id.rl_un_complete:
				if(orderStatus.equals("prepay")){
					gotoCancel("您确定取消医疗服务订单吗？");
				}else if(medicalServiceStatus == 0){
					gotoCancel("您确定取消医疗服务订单吗？");
				}
				break;
			// For prepay the payment details are fetched first and gotoToPay runs only after code
			// 6; for status 1 the user confirms before the complete request starts. Other states
			// do nothing on tap.
			case R.id.rl_complete:
				if(orderStatus.equals("prepay")){
					new GetPaymentDetailThread().start();
				}else if(medicalServiceStatus == 1){
					gotoComplete();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Passes the fields GetPaymentDetailThread stored to the payment screen with request code 2;
	 * orderNo is the server value set by afterGetOrderSuccess.
	 */
	private void gotoToPay(){
		Intent itnt = new Intent(this, PrescriptionOrderPayActivity.class);
		itnt.putExtra("orderNo", orderNo);
		itnt.putExtra("totalPrice", totalPrice);
		itnt.putExtra("needPayPrice", needPayPrice);
		itnt.putExtra("orderName", orderName);
		itnt.putExtra("paymentNo", paymentNo);
		this.startActivityForResult(itnt, 2);
	}

	/**
	 * The cancel request starts only from the dialog's confirm button; rl_cancel just closes it.
	 * gotoComplete reuses existDialog, so only the latest dialog is referenced.
	 */
	private void gotoCancel(String msg){
		existDialog = new DialogSelect(context, msg, "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						new cancelMedicalServiceThread().start();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					default:
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * Same confirm-then-request pattern as gotoCancel; the completion reply arrives as code 1.
	 */
	private void gotoComplete(){
		existDialog = new DialogSelect(context, "您确认服务已完成吗？", "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						new completeMedicalServiceThread().start();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					default:
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * Routes worker replies by code: 1 complete or cancel result, 2 cancel result, 5 order detail,
	 * 3 toast of errorMsg, 6 open payment. Being static with a weak reference, queued messages
	 * don't keep the activity reachable.
	 */
	static class MyHandler extends Handler {

		WeakReference<MedicalServiceDetailActivity> mActivity;

		MyHandler(MedicalServiceDetailActivity activity) {
			mActivity = new WeakReference<MedicalServiceDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The handler holds the activity only weakly, so a reply that arrives after the
			// activity has been collected or is finishing is dropped here before any dialog or view is touched.
			MedicalServiceDetailActivity theActivity = mActivity.get();
			if (theActivity == null || theActivity.isFinishing()) return;
			if (theActivity != null) {
				// The loading dialog is hidden for every code before dispatch, errors included.
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
				case 1:
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterGetDataSuccess(resultJsonStr);
					break;
				case 2:
					String resultJsonStr2 = msg.getData().getString("resultJsonStr");
					theActivity.afterCancelOrderSuccess(resultJsonStr2);
					break;
				case 5:
					String resultJsonStr3 = msg.getData().getString("resultJsonStr");
					theActivity.afterGetOrderSuccess(resultJsonStr3);
					break;
				case 3:
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 6:
					theActivity.gotoToPay();
					break;
				default:
					break;
			}
		}
	}



	/**
	 * A non-null reply goes out as code 5; a null reply or an exception falls through to code 3
	 * with a load-failure text.
	 */
	private class GetMedicalServiceOrderDetailThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountNo", accountNo);
				param.put("orderNo", orderNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/getMedicalServiceOrderDetail.action", param);

				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取数据失败");
			handler.sendMessage(msg);

			super.run();
		}
	}

	/**
	 * The reply is posted as code 1 for afterGetDataSuccess, which ignores an empty one; an
	 * exception anywhere in the try posts code 3 with a network-error text.
	 */
	private class completeMedicalServiceThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "patient");
				param.put("fromAccountNo", accountNo);
				param.put("orderNo", orderNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/patientComplteMedicalService.action", param);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);

			super.run();
		}
	}

	/**
	 * Same request shape as the complete thread against the cancel endpoint; its reply also uses
	 * code 1, so success closes the screen through the dialog in afterGetDataSuccess.
	 */
	private class cancelMedicalServiceThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "patient");
				param.put("fromAccountNo", accountNo);
				param.put("orderNo", orderNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/patientCancelMedicalService.action", param);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);

			super.run();
		}
	}

	private class GetPaymentDetailThread extends Thread{
		@Override
		public void run() {
			Message msg;
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderNo", orderNo);
				// The 15 second timeout is set on the instance returned by getInstance before the
				// request.
				WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/getPaymentDetail.action", param);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Log.e("获取处方价格返回值", resultJsonStr);
					JSONObject jsonObject = new JSONObject(resultJsonStr);
					String errorCode = jsonObject.getString("errorCode");
					// Only an ACK reply that also has name and paymentNo reaches code 6; a missing
					// price or needPayPrice becomes 0.0, while an empty reply, another code or a
					// missing key falls through to the code 3 toast.
					if (errorCode != null && errorCode.equals("ACK")) {
						if(jsonObject.has("price"))totalPrice = jsonObject.getDouble("price");
						else totalPrice = 0.0;
						if(jsonObject.has("needPayPrice"))needPayPrice = jsonObject.getDouble("needPayPrice");
						else needPayPrice = 0.0;
						orderName = jsonObject.getString("name");
						paymentNo = jsonObject.getString("paymentNo");

						// The fields are assigned before the message is sent, so gotoToPay on the
						// main thread reads the values from this reply.
						handler.sendEmptyMessage(6);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "订单支付信息获取失败，请稍后重试");
			handler.sendMessage(msg);
			super.run();
		}
	}
}
