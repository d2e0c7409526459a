/*
 * Shows a prescription or recharge payment screen and carries the payment through WeChat Pay or
 * Alipay. Amounts come from the launching Intent and, for non-recharge orders, are refreshed by a
 * background request to the payment-detail endpoint. Tapping the pay bar sends the order number
 * and pay way to the pay endpoint on a worker thread. The reply either reports the order already
 * paid or carries the data needed to start the WeChat or Alipay client. Worker threads, the Alipay
 * callback and the WeChat broadcast receiver all report back to MyHandler through message codes,
 * and MyHandler shows the toast or the success or failure dialog.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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

import com.alipay.sdk.app.PayTask;
import com.cyvonor.util.PayResult;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.TitleTextView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class PrescriptionOrderPayActivity extends BaseActivity {

	@ViewInject ( id = R.id.chat_tv_tousername)
	private TitleTextView pagetitleTV;
	@ViewInject ( click = "click" , id = R.id.toback)
	private ImageView backIV;

	private Context context;
	/**
	 * Message code for the raw Alipay result; MyHandler's case 11 matches this value and passes
	 * msg.obj to afterAlipay.
	 */
	private final static int SDK_PAY_FLAG = 11;
	private final static int SDK_AUTH_FLAG = 12;
	@ViewInject ( id = R.id.tv_order_name)
	private TextView orderNameTV;
	@ViewInject ( id = R.id.tv_total_price)
	private TextView totalPriceTV;
	@ViewInject ( id = R.id.tv_need_pay_price)
	private TextView needPayTV;
	@ViewInject ( id = R.id.tv_balance)
	private TextView balanceTV;
	@ViewInject ( click = "click" , id = R.id.iv_weixin_select)
	private ImageView weixinIV;
	@ViewInject ( click = "click" , id = R.id.iv_alipay_select)
	private ImageView alipayIV;
	@ViewInject ( click = "click" , id = R.id.rl_bottom_menu)
	private RelativeLayout payRL;
	@ViewInject ( id = R.id.rl_total_price)
	private RelativeLayout totalPriceRL;
	@ViewInject ( id = R.id.ll_pay)
	private LinearLayout payLL;
	@ViewInject ( id = R.id.tv_need_pay_title)
	private TextView needPayTitleTV;;

	private Intent intent;
	private SharedPreferences sharedata ;
	private String orderName;
	private Double totalPrice;
	private Double needPayPrice;
	private Double usedAccountBalance;
	private String paymentNo;
	private String orderNo ;
	private String orderType;	
	/**
	 * Payment channel sent to the server: "weixin" by default, "alipay" after tapping that icon,
	 * or "" when nothing is owed (see initPayWay).
	 */
	private String payWay = "weixin";	
	private MyHandler handler;
	private String accountNo;
	private String doctorAccountNo;
	private PrescriptionPayByWXSuccessReceiver wxReceiver;
	/**
	 * Keeps the last result dialog so its click listener can dismiss it and onDestroy can close it
	 * along with the activity.
	 */
	private DialogMsgOpt forceDialog;
	/**
	 * Intent extra naming where to go after success: "chatActivity", "indexActivity" or
	 * "doctorIndex"; null or any other value only finishes with RESULT_OK.
	 */
	private String backToPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_order_pay);	
		
		// Built before the receiver and the worker threads, which all post to it; it is created on
		// the main thread, so its messages are handled there.
		handler = new MyHandler(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("prescription_wx_pay_success");
		wxReceiver = new PrescriptionPayByWXSuccessReceiver();
		// From Android 13 the receiver is registered as not exported; older versions have no such
		// flag and use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(wxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(wxReceiver, filter);
		}

		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");

		intent = getIntent();
		// Missing extras default to 0.0, so a screen opened without amounts shows "0.0元" and hides
		// the pay-way panel until the detail request refreshes them.
		totalPrice = intent.getDoubleExtra("totalPrice", 0.0);
		needPayPrice = intent.getDoubleExtra("needPayPrice", 0.0);
		usedAccountBalance = intent.getDoubleExtra("usedAccountBalance", 0.0);
		orderName= intent.getStringExtra("orderName");
		paymentNo =intent.getStringExtra("paymentNo");
		orderNo =intent.getStringExtra("orderNo");
		orderType =intent.getStringExtra("orderType");
		backToPage= intent.getStringExtra("backToPage");
		
		initView();
		
		// Recharge orders keep the Intent amounts, hide the total row and fetch no payment detail.
		if(orderType!=null&&orderType.equals("recharge")){
			totalPriceRL.setVisibility(View.GONE);
			needPayTitleTV.setText("充值金额");
			pagetitleTV.setText("充值");
		}else{
			// The loading dialog stays up until MyHandler handles the thread's message 5 or 4.
			showLoadingDialog();
			GetPaymentDetailThread getPaymentDetailThread = new GetPaymentDetailThread();
			getPaymentDetailThread.start();	
		}
	}
	
	private void initView(){		
		orderNameTV.setText(orderName);
		// Concatenating a Double uses its default string form, e.g. 12.5 becomes "12.5元".
		totalPriceTV.setText(totalPrice+"元");
		needPayTV.setText(needPayPrice+"元");
		balanceTV.setText(usedAccountBalance+"元");
		initPayWay(payWay);
	}
	
	/**
	 * With needPayPrice above zero the panel is shown and the matching check icon is selected; an
	 * argument other than "weixin" or "alipay" is stored but changes no icon.
	 */
	private void initPayWay(String payWay){
		if(needPayPrice>0){
			payLL.setVisibility(View.VISIBLE);
			this.payWay = payWay;
			if(this.payWay.equals("weixin")){
				weixinIV.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.icon_check_selected));
				alipayIV.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.icon_check));
			}else if(this.payWay.equals("alipay")){
				weixinIV.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.icon_check));
				alipayIV.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.icon_check_selected));
			}
		}else{
			// Nothing left to pay: the empty pay way matches neither channel in OrderPayThread, so
			// only a "paid" reply from the server leads to success.
			this.payWay = "";
			payLL.setVisibility(View.GONE);
		}
	}
	
	private void paySuccess(){
		forceDialog = new DialogMsgOpt(context,
				"支付成功", "确定", new View.OnClickListener() {
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							// Null is treated as an empty target so the comparisons below cannot
							// throw.
							if(backToPage==null) backToPage="";
							Intent intent = null;
							if(backToPage.equals("chatActivity")){
								intent = new Intent(context,
										ChatActivity.class);
							}else if(backToPage.equals("indexActivity")){
								intent = new Intent(context,
										IndexActivity.class);
							}else if(backToPage.equals("doctorIndex")){
								intent = new Intent(context,
										DoctorIndexDetailActivity.class);
							}
							if(intent!=null){
								// CLEAR_TOP removes the activities stacked above the target if it
								// is already in the task, and this screen finishes afterwards.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
								startActivity(intent);
								finish();
							}else{
								// Empty or unknown target: hand RESULT_OK back to the caller of
								// this screen.
								PrescriptionOrderPayActivity.this.setResult(Activity.RESULT_OK);
								PrescriptionOrderPayActivity.this.finish();
							}
							
							break;
						default:
							break;
						}
					}
				});
		forceDialog.show();	
	}
	
	private void payFailure(){
		forceDialog = new DialogMsgOpt(context,
				"支付失败", "确定", new View.OnClickListener() {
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
	
	private void gotoWeixinPay(String prepayId,String appId,String partnerId,String nonceStr,String timeStamp,String packageValue,String sign,String extData){
		// The request fields come from the pay endpoint's reply; no result returns here, and the
		// outcome is expected through the "prescription_wx_pay_success" broadcast handled by the
		// receiver.
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(PrescriptionOrderPayActivity.this,"YOUR_WECHAT_APP_ID");
		PayReq request = new PayReq();
		request.appId = appId;
		request.partnerId = partnerId;
		request.prepayId = prepayId;
		request.nonceStr = nonceStr;
		request.timeStamp = timeStamp;
		request.packageValue =  packageValue;
		request.sign = sign;
		request.extData = "";
		msgApi.sendReq(request);		
	}
	
	private void gotoAlipayPay(final String orderInfo){
		// PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own thread and posts
		// the result map back as SDK_PAY_FLAG.
		Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PrescriptionOrderPayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());                
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	private void afterAlipay(Map<String,String> result){
		PayResult payResult = new PayResult(result);
        payResult.getResult();
        String resultStatus = payResult.getResultStatus();
        // Only status "9000" is treated as success (message 1); any other status, null included,
        // posts 10 for the failure dialog.
        if (TextUtils.equals(resultStatus, "9000")) {
        	handler.sendEmptyMessage(1);
        	
        } else {        	
        	handler.sendEmptyMessage(10);
        }
	}
	
	/**
	 * Bound through the ViewInject click attribute on the back button, both check icons and the
	 * pay bar.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_bottom_menu:
			pay();
			break;
		case R.id.toback:
			finish();
			break;
		case R.id.iv_weixin_select:
			initPayWay("weixin");
			break;
		case R.id.iv_alipay_select:
			initPayWay("alipay");
			break;
		default:
			break;
		}
	}
	
	private void pay(){
		// The dialog is hidden by whichever message OrderPayThread posts first, normally 8 right
		// after the response arrives.
		showLoadingDialog();
		OrderPayThread orderPayThread = new OrderPayThread();
		orderPayThread.start();		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; clearing the field stops a second unregister
		// call.
		if(wxReceiver!=null){
			unregisterReceiver(wxReceiver);
			wxReceiver = null;
		}
		if(forceDialog!=null)forceDialog.dismiss();
	}

	static class MyHandler extends Handler{
		/**
		 * The weak reference lets a finished activity be collected while messages are still
		 * queued; those messages are then dropped by the null check below.
		 */
		WeakReference<PrescriptionOrderPayActivity> mActivity;
		MyHandler(PrescriptionOrderPayActivity activity) {
			mActivity = new WeakReference<PrescriptionOrderPayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescriptionOrderPayActivity activity = mActivity.get();
			if (activity==null){
				return;
			}
			if (activity != null) {
				// Every message, whatever its code, first hides the loading dialog; message 8 from
				// OrderPayThread has no case below, so hiding the dialog is its only effect.
				activity.hideLoadingDialog();
			}
			switch (msg.what) {
			case 1://支付成功
				activity.paySuccess();
				break;
			case 2://微信支付动作
				// Bundle keys here must match the ones OrderPayThread writes into the message.
				String prepayId = msg.getData().getString(
						"prepayId");
				String appId = msg.getData().getString(
						"appId");
				String partnerId = msg.getData().getString(
						"partnerId");
				String nonceStr = msg.getData().getString(
						"nonceStr");
				String timeStamp = msg.getData().getString(
						"timeStamp");
				String sign = msg.getData().getString(
						"sign");
				String packageValue = msg.getData().getString(
						"packageValue");
				activity.gotoWeixinPay(prepayId, appId, partnerId, nonceStr, timeStamp, packageValue, sign, "");
				break;
			case 3://支付宝支付动作
				String payInfo = msg.getData().getString(
						"payInfo");
				activity.gotoAlipayPay(payInfo);
				break;	
			case 4://获取详情失败
				String errorMsg = msg.getData().getString(
						"errorMsg");
				Toast.makeText(activity, errorMsg,
						Toast.LENGTH_SHORT).show();
				break;	
			case 5://更新详情
				activity.initView();
				break;
			case 10:
				activity.payFailure();
				break;
			case 11:					
				// msg.obj is the Map set in gotoAlipayPay; afterAlipay then posts 1 or 10, which
				// this handler processes in turn.
				activity.afterAlipay((Map<String,String>)msg.obj);
				break;
			}
		}
	}
	
	/**
	 * Asks the server to pay orderNo with the current payWay and turns the reply into message 1, 2
	 * or 3, or else message 4 with a generic error.
	 */
	private class OrderPayThread extends Thread{
		@Override
		public void run() {
			try {				
				Map<String, String> params = new HashMap<String, String>();
				// 封装请求参数
				params.put("orderNo", orderNo);
				params.put("payWay", payWay);
				// The channel marker is added only for WeChat; Alipay and empty pay ways send just
				// orderNo and payWay.
				if(payWay!=null&&payWay.equals("weixin")){
					params.put("wxChannel", "patientApp");
				}
				WebRequestUtils
						.getInstance(PrescriptionOrderPayActivity.this.getApplicationContext())
						.setTimeout(15000);
				String jsonString = WebRequestUtils.getInstance(PrescriptionOrderPayActivity.this.getApplicationContext())
						.synPost("http://m.pharmacy.example/gateway/pay.action",
								params);
				// Posted before the reply is checked so the loading dialog closes as soon as the
				// network call returns.
				handler.sendEmptyMessage(8);
				if (jsonString == null || jsonString.length() <= 0)
					throw new Exception("支付返回值错误");
				Log.e("获取处方价格返回值", jsonString);
				JSONObject jsonObject = new JSONObject(jsonString);
				// org.json's getString throws when the key is absent, which lands in the catch
				// block and the error toast.
				String errorCode = jsonObject.getString("errorCode");
				if (errorCode == null || !errorCode.equals("ACK"))
					throw new Exception("支付返回值错误");
				String payStatus = jsonObject.getString("payStatus");
				// An order the server reports as already paid goes straight to the success dialog
				// without opening any payment client.
				if(payStatus.equals("paid")){
					handler.sendEmptyMessage(1);
					return;
				}else{
					if(payWay.equals("weixin")){
						// A weixin reply without prepayId falls through to the generic failure
						// toast below.
						if (jsonObject.has("prepayId")) {
							String prepayId = jsonObject.getString("prepayId");
							Message msg = handler.obtainMessage(2);
							msg.getData().putString("prepayId",
									prepayId);
							msg.getData().putString("appId",
									jsonObject.getString("appId"));
							msg.getData().putString("partnerId",
									jsonObject.getString("partnerId"));
							msg.getData().putString("nonceStr",
									jsonObject.getString("nonceStr"));
							msg.getData().putString("timeStamp",
									jsonObject.getString("timeStamp"));
							msg.getData().putString("sign",
									jsonObject.getString("sign"));
							msg.getData().putString("packageValue",
									jsonObject.getString("packageValue"));
							handler.sendMessage(msg);
							return;
						}
					}else if(payWay.equals("alipay")){						
						String payInfo = jsonObject.getString("payInfo");
						Message msg = handler.obtainMessage(3);
						msg.getData().putString("payInfo", payInfo);
						handler.sendMessage(msg);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after any exception and after any reply that neither reported paid nor
			// started a payment client.
			Message msg = handler.obtainMessage(4);
			msg.getData()
					.putString("errorMsg", "支付失败,请稍后再试");
			handler.sendMessage(msg);
			super.run();
		}
	}
	
	/**
	 * Fetches the current price, amount due and used balance for orderNo and stores them in the
	 * activity's fields.
	 */
	private class GetPaymentDetailThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				// 封装请求参数
				params.put("orderNo", orderNo);
				WebRequestUtils
						.getInstance(PrescriptionOrderPayActivity.this.getApplicationContext())
						.setTimeout(15000);
				String jsonString = WebRequestUtils.getInstance(PrescriptionOrderPayActivity.this.getApplicationContext())
						.synPost("http://m.pharmacy.example/gateway/getPaymentDetail.action",
								params);
				if (jsonString == null || jsonString.length() <= 0)
					throw new Exception("获取处方价格返回值错误");
				Log.e("获取处方价格返回值", jsonString);
				JSONObject jsonObject = new JSONObject(jsonString);

				String errorCode = jsonObject.getString("errorCode");
				if (errorCode == null || !errorCode.equals("ACK"))
					throw new Exception("获取处方价格返回值错误");	
				// Each missing amount falls back to 0.0; e.g. a reply with only "price" leaves
				// needPayPrice at 0.0, which hides the pay-way panel.
				if (jsonObject.has("price")) {
					totalPrice = jsonObject.getDouble("price");
				} else {
					totalPrice = 0.0;
				}
				if (jsonObject.has("needPayPrice")) {
					needPayPrice = jsonObject.getDouble("needPayPrice");
				} else {
					needPayPrice = 0.0;
				}
				if (jsonObject.has("usedAccountBalance")) {
					usedAccountBalance = jsonObject.getDouble("usedAccountBalance");
				} else {
					usedAccountBalance = 0.0;
				}										
				// The fields were written on this worker thread; message 5 has the main thread
				// redraw them through initView, which also decides again whether the pay-way panel
				// is needed.
				handler.sendEmptyMessage(5);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(4);
			msg.getData()
					.putString("errorMsg", "订单支付信息获取失败，请稍后重试");
			handler.sendMessage(msg);
			super.run();
		}
	}
	
	/**
	 * Turns the broadcast's "resultCode" extra into the same success (1) or failure (10) messages
	 * used by the other payment paths.
	 */
	class PrescriptionPayByWXSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
						
			String results = intent.getStringExtra("resultCode");			
			// A missing extra counts as failure, so only the exact value "success" shows the
			// success dialog.
			if(results==null){
				results="failure";
			}
			if(results.equals("success")){
				handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(10);
			}
		}
	}
}
