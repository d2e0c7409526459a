/*
 * Shows one video-consultation order, loads its details from a server in the background and lets
 * the user cancel the order or go on to add a prescription. onCreate reads the login name and the
 * order number, then loadInquiryOrder starts a worker thread that posts the request, parses the
 * JSON into the activity's fields and sends a message to MyHandler. The handler runs on the main
 * thread and hands each message code to a method: initView, loadError, afterRejectSuccess,
 * gotoViewPic or gotoToPay. Worker threads only write fields and send messages, and view work
 * happens after the handler receives the message.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.supplier.R;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class VeidoOrderDetailActivity extends BaseActivity{
	
	/**
	 * The annotation binds each field to the view with the given id; where a click attribute is
	 * present, taps on that view go to click(View).
	 */
	@ViewInject(id=R.id.tv_time)
    private TextView timesTV;
	@ViewInject(id=R.id.tv_patient_name)
    private TextView fullnameTV;
	@ViewInject(id=R.id.tv_anamnesis)
    private TextView anamnesisTV;
	@ViewInject(id=R.id.tv_medicalHistory)
    private TextView medicalHistoryTV;
	@ViewInject(id=R.id.tv_other)
    private TextView otherTV;
	@ViewInject(id=R.id.tv_chiefComplain)
    private TextView chiefComplainTV;
	@ViewInject(id=R.id.tv_price)
    private TextView priceTV;
	@ViewInject(id=R.id.tv_status)
    private TextView statusTV;
	
	@ViewInject(id=R.id.rl_pic)
	private LinearLayout picsRL;
	@ViewInject(id=R.id.tv_pics)
	private TextView picsTV;  
	
    @ViewInject(click="click", id=R.id.rl_reject)
    private RelativeLayout rejectRL;
    @ViewInject(id=R.id.tv_reject)
    private TextView rejectTV;

    @ViewInject(click="click", id=R.id.rl_agree)
    private RelativeLayout agreeRL;
    
    @ViewInject(id=R.id.ll_bottom_menu)
    private LinearLayout bottomRL;

    @ViewInject(id=R.id.rl_status)
    private RelativeLayout statusRL;
    
    @ViewInject(id = R.id.toback,click="click")
    private ImageView backIV;
	/**
	 * Created in onCreate before any worker thread starts, because every thread and image listener
	 * posts its results through it.
	 */
	private MyHandler handler;
	private Context context;
	private Intent intent;
	
	private SharedPreferences sharedata;
	private String accountNo;
	private String orderNo;
	private String detailId;
	/**
	 * Server flag read by the load thread; in the "paid" state a value of 0 hides the bottom menu,
	 * and any other value leaves only a green cancel button.
	 */
	private int canBeCancelled = 0;
	/**
	 * price feeds the price line in initView; totalPrice and needPayPrice are set only by
	 * GetPaymentDetailThread and passed on by gotoToPay.
	 */
	private Double totalPrice,needPayPrice,price;
	private String orderName,paymentNo;
	/**
	 * All filled by loadInquiryOrderThread from the order JSON and read by initView after message
	 * 2; funcStatus is built locally rather than copied from one key.
	 */
	private String workDate, weekName,vedioStartTime, vedioEndTime, fullname, sex, age, marriage, anamnesis, medicalHistory, chiefComplain, funcStatus,status,statusName;
	private Integer minutes;
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	/**
	 * Cleared and refilled by the load thread with up to five non-blank picture paths, in pic1 to
	 * pic5 order.
	 */
	private List<String> filePaths = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, so this call has to stay above
	    // the next line.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_vedio_order_detail);

		handler = new VeidoOrderDetailActivity.MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// An empty string is used when nothing is stored under "loginname", and it is sent as
		// fromAccountNo.
		accountNo = sharedata.getString("loginname", "");
		
		intent = getIntent();
		orderNo = intent.getStringExtra("orderNo");
		loadInquiryOrder();
	}
	
	private void initView() {
		hideLoadingDialog();
		String values = "";
        if (!TextUtils.isEmpty(sex))
        {
            values += "," + sex;
        }
        if (!TextUtils.isEmpty(age))
        {
            values += "," + age + "岁";
        }
        if (!TextUtils.isEmpty(marriage))
        {
            values += "," + marriage;
        }
        // Characters 11 to 15 of each timestamp are used, which is the HH:mm part of a "yyyy-MM-dd
        // HH:mm:ss" string; both times must be at least 16 characters long or substring throws.
        String bookTime = workDate + " " + weekName + " " + vedioStartTime.substring(11, 16) + "~" + vedioEndTime.substring(11, 16);
        timesTV.setText("预约时间："+bookTime);
        // Empty or null text fields are replaced with "无" so the views never show blank text; this
        // also overwrites the fields themselves.
        if (TextUtils.isEmpty(anamnesis)){
        	anamnesis = "无";
        }
        if (TextUtils.isEmpty(medicalHistory)){
        	medicalHistory = "无";
        }
        if (TextUtils.isEmpty(chiefComplain)){
        	chiefComplain = "无";
        }
        // intValue truncates the price, so 29.9 with 15 minutes shows "29元/15分钟".
        priceTV.setText(price.intValue()+"元/"+minutes+"分钟");
        fullnameTV.setText(fullname + values);
        anamnesisTV.setText(anamnesis);
        medicalHistoryTV.setText(medicalHistory);
        chiefComplainTV.setText(chiefComplain);
        otherTV.setText(funcStatus!=null ? funcStatus : "无");
        // "prepay" shows both action buttons and hides the status row. "paid" depends on
        // canBeCancelled, and "consume" or "cancel" show only the status. Any other status leaves
        // the layout's default visibility.
        if(status.equals("prepay")){
        	bottomRL.setVisibility(View.VISIBLE);
        	statusRL.setVisibility(View.GONE);
        }else if(status.equals("paid")){
            if (canBeCancelled == 0){
            	bottomRL.setVisibility(View.GONE);
            }else{
            	bottomRL.setVisibility(View.VISIBLE);
                agreeRL.setVisibility(View.GONE);
                rejectRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
                rejectTV.setTextColor(context.getResources().getColor(R.color.white));
            }
	            statusRL.setVisibility(View.VISIBLE);
	            statusTV.setText(statusName);
        }else if(this.status.equals("consume")||this.status.equals("cancel")){
        	bottomRL.setVisibility(View.GONE);
        	statusRL.setVisibility(View.VISIBLE);
            statusTV.setText(statusName);
        }
        // Existing thumbnails are removed first so the container holds only the current picture
        // list.
        picsRL.removeAllViews();
		if (filePaths!=null&&filePaths.size()>0) {
			for (String path : filePaths) {
				ImageView iv = ScreenUtil.createImageView(context,path);
				// The path is stored in the tag so that one listener type can recover which
				// picture was tapped.
				iv.setTag(path);
				iv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tap is routed through the handler as code 5, which ends in
						// gotoViewPic with the tagged path.
						Message msg = handler.obtainMessage(5);
						msg.getData().putString("picPath", v.getTag().toString());
						handler.sendMessage(msg);
					}
				});
				picsRL.addView(iv);
			}
			picsRL.setVisibility(View.VISIBLE);
			picsTV.setVisibility(View.GONE);
		}else{
			picsRL.setVisibility(View.GONE);
			picsTV.setVisibility(View.VISIBLE);
		}
    }
	
	private void loadError(){
    	hideLoadingDialog();
    	Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Forwards the values collected by GetPaymentDetailThread and starts the pay screen with
	 * request code 2.
	 */
	private void gotoToPay(){
		Intent intent = new Intent(VeidoOrderDetailActivity.this,PrescriptionOrderPayActivity.class);
		intent.putExtra("orderNo", orderNo);
        intent.putExtra("totalPrice", totalPrice);
        intent.putExtra("needPayPrice", needPayPrice);
        intent.putExtra("orderName", orderName);
		intent.putExtra("paymentNo", paymentNo);
		startActivityForResult(intent, 2);
	}
	
    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * reachable; once it is collected, messages are dropped at the null check.
     */
    static class MyHandler extends Handler{
        WeakReference <VeidoOrderDetailActivity> mActivity;

        MyHandler(VeidoOrderDetailActivity activity) {
            mActivity =new WeakReference<VeidoOrderDetailActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
        	VeidoOrderDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
        	if(theActivity!=null){
        		// The loading dialog is hidden for every message code before dispatch, so each
        		// branch starts with it closed.
        		theActivity.hideLoadingDialog();
        	}
            // Codes: 2 loaded, 3 failure, 4 cancel reply with "resultJsonStr", 5 picture tap with
            // "picPath", 6 payment info ready; other codes only close the loading dialog.
            switch(msg.what){
            case 2://加载信息完成
            	theActivity.initView();
                break;
            case 3://加载信息失败
            	theActivity.loadError();
                break;
            case 4://拒绝后
            	theActivity.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
                break;
            case 5://显示大图
                theActivity.gotoViewPic(msg.getData().getString("picPath"));
                break;
            case 6://获取支付信息成功，到支付页面
                theActivity.gotoToPay();
                break;
            }
        }
    }
    
    /**
     * The same path is passed as both the full and the small image, with "isDemo" set to "N".
     */
    private void gotoViewPic(String url) {
		Intent intent = new Intent(this, PicturePreviewActivity.class);
		intent.putExtra("url",url);
		intent.putExtra("smallPath",url);
		intent.putExtra("isDemo", "N");
		startActivity(intent);
    }
    
	/**
	 * A blank reply does nothing. With "errorCode" equal to "ACK", the server message is shown and
	 * confirming sets RESULT_OK and closes the activity. With another code it is shown and
	 * confirming only closes the dialog. Without an "errorCode" key nothing is shown, and parse
	 * errors are only logged.
	 */
	private void afterRejectSuccess(String resultJsonStr){
    	if (UtilString.isBlank(resultJsonStr)){
    		return;
    	}
    	
    	try {
			JSONObject resultJson = new JSONObject(resultJsonStr);
			if (resultJson.has("errorCode")){
				String errorCode = resultJson.getString("errorCode");
				String message = resultJson.getString("message");
				if ("ACK".equals(errorCode)) {
					forceDialog = new DialogMsgOpt(this, message, "确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.rl_confirm_btn){
								forceDialog.dismiss();
								setResult(Activity.RESULT_OK);
								VeidoOrderDetailActivity.this.finish();
							}
						}
					});
					forceDialog.show();
				}else{
					forceDialog = new DialogMsgOpt(this, message, "确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.rl_confirm_btn){
								forceDialog.dismiss();
							}
						}
					});
					forceDialog.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Named by the click attribute of the injected views, so its name and View parameter must
	 * match that attribute.
	 */
	public void click (View v) {
        switch(v.getId()) {
	        case R.id.toback:
	            finish();
	            break;
	        case R.id.rl_reject:
	            gotoReject();
	            break;
	        case R.id.rl_agree:
	            gotoAgree();
            break;
        }
    }
	/**
	 * Opens the prescription screen for this order with request code 50.
	 */
	private void gotoAgree (){
	    Intent intent = new Intent();
	    intent.putExtra("orderNo", orderNo);
	    intent.setClass(VeidoOrderDetailActivity.this, PrescriptionAddActivity.class);
	    startActivityForResult(intent, 50);
	}
	
	/**
	 * Asks for confirmation first. Only the confirm button shows the "处理中" loading dialog and
	 * starts cancelOrderThread, and the cancel button just closes the dialog.
	 */
	private void gotoReject (){
		existDialog = new DialogSelect(this, "确定取消订单吗？", "", "确定", "取消", new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
				case R.id.rl_cancel:
				    existDialog.dismiss();
				    break;
				case R.id.rl_confirm:
				    existDialog.dismiss();
				    showLoadingDialog("处理中");
				    new VeidoOrderDetailActivity.cancelOrderThread().start();
				    break;
				}
		    }
		});
		existDialog.show();
	}
	
	/**
	 * With no order number a toast is shown and nothing is loaded, so initView never runs and the
	 * screen keeps its layout defaults.
	 */
	private void loadInquiryOrder(){
		if (Util.isEmpty(orderNo)) {
			Toast.makeText(context, "开药问诊单不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog();
		new VeidoOrderDetailActivity.loadInquiryOrderThread().start();
	}
		
    /**
     * Runs the detail request off the main thread. Either message 2 is sent after all fields are
     * set, or message 3 is sent on a null reply, a non-ACK code or any exception.
     */
    private class loadInquiryOrderThread extends Thread {
        public void run() {
            try{
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("orderNo", orderNo);
                
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.gateway-host.example/gateway/getOrderDetail.action", params);
                if (resultJsonStr!=null){
                	Log.e("收到明细列表", resultJsonStr);
                    JSONObject resultJson = new JSONObject(resultJsonStr);
                    String errorCode = resultJson.getString("errorCode");
                    if (errorCode!=null&&errorCode.equals("ACK")){
                        JSONObject order = resultJson.getJSONObject("order");
                        // Each getXxx throws JSONException when its key is missing, which skips to
                        // the catch and sends message 3, so the order must carry every key read
                        // here.
                        canBeCancelled = order.getInt("canBeCancelled");
                        vedioStartTime = order.getString("vedioStartTime");
                        vedioEndTime = order.getString("vedioEndTime");
                        workDate = order.getString("workDate");
                        weekName = order.getString("weekName");
                        detailId = order.getString("vedioDetailId");
                        price = order.getDouble("price");
                        minutes = order.getInt("minutes");
                        fullname = order.getString("fullName");
                        sex = order.getString("sex");
                        age = order.getString("age");
                        marriage = order.getString("marriage");
                        status = order.getString("status");
                        statusName = order.getString("statusName");
                        
                        JSONObject medicalRecord = order.getJSONObject("medicalRecord");
                        chiefComplain = medicalRecord.getString("chiefComplain");
                        // The list is cleared before adding so a repeated load does not duplicate
                        // pictures; blank pic entries are skipped, so the list keeps the order of
                        // the pictures that exist.
                        filePaths.clear();
                        if(!UtilString.isBlank(medicalRecord.getString("pic1"))){
                        	filePaths.add(medicalRecord.getString("pic1"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic2"))){
                        	filePaths.add(medicalRecord.getString("pic2"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic3"))){
                        	filePaths.add(medicalRecord.getString("pic3"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic4"))){
                        	filePaths.add(medicalRecord.getString("pic4"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic5"))){
                        	filePaths.add(medicalRecord.getString("pic5"));
                        }
                           
                        JSONObject actualPatient = order.getJSONObject("actualPatient");
                        anamnesis = actualPatient.getString("anamnesis");
                        medicalHistory = actualPatient.getString("medicalHistory");

                        //添加肝功能等信息
                        funcStatus = "";
                        if (actualPatient.has("liverFunction")) {
                        	 if (actualPatient.getInt("liverFunction") == 1){
                        		 funcStatus = "异常";
                        	 }else{
                        		 funcStatus = "无";
                        	 }
                        }else{
                        	funcStatus = "无";
                        }

                        if (actualPatient.has("renalFunction")) {
                        	 if (actualPatient.getInt("renalFunction") == 1){
                        		 funcStatus += "、异常";
                        	 }else{
                        		 funcStatus += "、无";
                        	 }
                        }else{
                        	funcStatus += "、无";
                        }
                        if (actualPatient.has("inPregnancy")) {
                       	 	if (actualPatient.getInt("inPregnancy") == 1){
                       	 		funcStatus += "、备孕中";
                       	 	}else{
                       	 		funcStatus += "、无";
                       	 	}
                       }else{
                    	   funcStatus += "、无";
                       }
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
            }catch(Exception ex){ex.printStackTrace();}
            handler.sendEmptyMessage(3);
            super.run();
        }
     }
    
	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed before the activity's window goes away, since a dialog still
		// showing at that point leaks its window.
		if (existDialog != null){
			existDialog.dismiss();
		}
		if (forceDialog != null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
    /**
     * Posts the cancel request and forwards the raw reply as message 4 for afterRejectSuccess; an
     * exception sends message 3, whose handler shows loadError's fixed toast.
     */
    private class cancelOrderThread extends Thread {
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("orderNo", orderNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway-host.example/gateway/cancelOrder.action", params);
            	Log.e("请求返回", result);
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
                return;
            }catch(Exception ex){
                ex.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }
    /**
     * Fetches payment details with a 15-second timeout set on the request helper, then sends
     * message 6 so gotoToPay can start the pay screen. A blank reply, a non-ACK code or an
     * exception sends message 3 instead.
     */
    private class GetPaymentDetailThread extends Thread{
        public void run(){
            try{
            	Map<String, String> params = new HashMap<String, String>();
            	params.put("orderNo",orderNo);
            	String url = null;
            	url = "http://m.gateway-host.example/gateway/getPaymentDetail.action";
            	WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
				if (resultStr != null && resultStr.length() > 0) {
                    Log.e("获取处方价格返回值",resultStr);
                    JSONObject root = new JSONObject(resultStr);
                    String errorCode = root.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")){
                    	// Missing "price" or "needPayPrice" keys default to 0, but "name" and
                    	// "paymentNo" are required and throw if absent, which leads to message 3.
                    	if (root.has("price")) {
                    		totalPrice = root.getDouble("price");
                    	}else{
                    		totalPrice = 0d;
                    	}
                    	
                    	if (root.has("needPayPrice")) {
                    		needPayPrice  = root.getDouble("needPayPrice");
                    	}else{
                    		needPayPrice = 0d;
                    	}
                    	orderName = root.getString("name");
                    	paymentNo = root.getString("paymentNo");
                    	handler.sendEmptyMessage(6);
                        return;
                    }
                }
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "订单支付信息获取失败，请稍后重试");
            handler.sendMessage(msg);
            super.run();
        }
    }

}
