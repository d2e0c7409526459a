/*
 * Shows a confirmation screen for booking a doctor's consultation: a video slot by default, or a
 * phone consultation when the Intent's fromPage is "voiceComm". onCreate reads the booking details
 * from the Intent and the login name from shared preferences. It then starts two worker threads
 * that fetch the patient and the doctor/slot details, and each thread posts its JSON back through
 * MyHandler. MyHandler runs on the main thread and dispatches by message code to the after*
 * methods that fill the views. Submitting asks for confirmation, then sendMsgThread posts the
 * order, and a successful reply opens the payment screen with request code 101. When that screen
 * returns RESULT_OK, this screen also finishes with RESULT_OK.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.ui.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VedioWorktimeConfirmActivity extends BaseActivity {

	/**
	 * The activity itself, kept for building dialogs, the tips adapter and the image loader.
	 */
	private Context context;
	/**
	 * Read once in onCreate for "loginname". A missing key yields an empty account number rather
	 * than null.
	 */
	private SharedPreferences sharedata;
	
	/**
	 * Each injected field names its view id. The two clickable views also route taps to
	 * click(View) by method name.
	 */
	@ViewInject(click="click",id=R.id.toback)
	private TitleImageView toBack;
	@ViewInject(id=R.id.tv_consult_type)
	private TextView consultTypeTV;
	@ViewInject(id=R.id.rl_consult_time)
	private RelativeLayout consultTimeRL;
	@ViewInject(id=R.id.doctor_detail_iv_pic)
	private CircleImageView doctorIcon;
	@ViewInject(id=R.id.tv_doctor_name)
	private TextView nameTV;
	@ViewInject(id=R.id.tv_professional)
	private TextView professionalTV;
	@ViewInject(id=R.id.tv_hospital_info)
	private TextView hospitalTV;
	@ViewInject(id=R.id.tv_summary)
	private TextView summaryTV;
	
	@ViewInject(id=R.id.tv_price)
	private TextView priceTV;
	@ViewInject(id=R.id.tv_detail_info)
	private TextView detailTV;
	@ViewInject(id=R.id.tv_chiefComplain)
	private TextView chiefTV;	
	@ViewInject(id=R.id.tv_patient_info)
	private TextView patientInfoTV;
	@ViewInject(id=R.id.ll_tips)
	private LinearLayout tipsLL;
	
	@ViewInject(click="click",id=R.id.tv_submit)
	private TextView sendTV;
	
	/**
	 * Every worker thread reports back through this handler, so view updates happen on the main
	 * thread.
	 */
	private MyHandler handler;
	
	private TipsAdapter adapter;
	/**
	 * Backing list of TipsAdapter. afterGetDoctorSuccess appends to it and never clears it.
	 */
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	
	
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	
	private String accountNo;	
	private String doctorAccountNo;
	private String chief;
	
	/**
	 * Forwarded to the payment screen, sent as an empty string when the Intent lacks it.
	 */
	private String backToPage;
	/**
	 * Must be present in the Intent because it is dereferenced with equals in onCreate and in the
	 * worker threads. "voiceComm" switches labels, endpoints and the price source.
	 */
	private String fromPage;
	
	/**
	 * The three picture values are passed through unchanged to the order request and may be null.
	 */
	private String pic1;
	private String pic2;
	private String pic3;
	private String detailId;
	/**
	 * Taken from the Intent string, but replaced by the serialized patient's id when that object
	 * is also supplied.
	 */
	private String actualPatientId;
	
	private ActualPatient actualPatient;
	
	private String dataJson;
	
	private ListView rewardsLV;
	
	private Doctor doctor;
	/**
	 * Set from the slot detail price, then overwritten by voicePrice in voice mode.
	 */
	private Double price;
	
	private String tips;
	
	private ImageDownLoader mImageDownLoader;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vedio_worktime_confirm);
		
		context = this;
		
		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(context);
		
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);			
		accountNo = sharedata.getString("loginname", "");	
		
		Intent intent = this.getIntent();
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		chief = intent.getStringExtra("chief");		
		
		chiefTV.setText("病情主诉："+chief);
		
		backToPage = intent.getStringExtra("backToPage");		
		
		fromPage = intent.getStringExtra("fromPage");
		detailId = intent.getStringExtra("detailId");			
		
		pic1 = intent.getStringExtra("pic1");
		pic2 = intent.getStringExtra("pic2");
		pic3 = intent.getStringExtra("pic3");	
		actualPatientId = intent.getStringExtra("actualPatientId");     //就诊人ID
		
		// When a full patient object is passed, its id wins, so the fetch thread asks for the same
		// patient that is rendered immediately below.
		actualPatient = (ActualPatient)intent.getSerializableExtra("actualPatient");
		if(actualPatient!=null){
			actualPatientId = actualPatient.getActualPatientId()+"";
		}
		
		// Voice mode changes the heading to the phone-consultation label and hides the
		// consult-time row.
		if(fromPage.equals("voiceComm")){
			consultTypeTV.setText("预约电话问诊"); 
			consultTimeRL.setVisibility(View.GONE);
		}
		
		//获取就诊人信息
		new getActualPatientThread().start();		
		
		// Renders from the Intent's patient right away. The fetched copy can only re-render later
		// via code 10, because the thread's message is queued on the main looper and handled after
		// onCreate returns.
		initActualPatient();
		
		// The adapter starts over the empty list; rows appear once afterGetDoctorSuccess appends
		// tips and notifies.
		adapter = new TipsAdapter(context,expressList);
        rewardsLV = (ListView)findViewById(R.id.lv_reward); 
        rewardsLV.setAdapter(adapter);

		
		//获取医生信息
		new getDoctorInfoThread().start();
		
		
	}
	
	/**
	 * Used for message code 3. Only sendMsgThread's failure path puts an errorMsg in the bundle;
	 * the empty messages sent by the fetch threads give the dialog a null text.
	 */
	private void showTipsDialog(String errorMsg){
		 forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                switch (arg0.getId()) {
	                case R.id.rl_confirm_btn:
	                	forceDialog.dismiss();
	                	break;
                }
            }

        });
		 forceDialog.show();
	}
	
	
	 /**
	  * The booking starts only from the confirm button. Cancel just closes the prompt, whose
	  * wording depends on fromPage.
	  */
	 private void sendMsg() {
		 String msg = "确定预约视频门诊吗？";
		 if(fromPage.equals("voiceComm")){
			 msg = "确定预约电话问诊吗？";
		 }
	        existDialog = new DialogSelect(context, msg , "",
	                "确定", "取消", new View.OnClickListener() {

	                    @Override
	                    public void onClick(View v) {
	                        switch (v.getId()) {
	                            case R.id.rl_cancel:
	                            	existDialog.dismiss();
	                                break;
	                            case R.id.rl_confirm:
	                            	// The prompt is closed before the loading dialog and the
	                            	// request start.
	                            	existDialog.dismiss();
	                            	startSendMsg();
	                                break;

	                        }
	                    }
	                });
	        existDialog.show();

	    }
	 
	 private void startSendMsg(){
		 // The loading dialog stays until MyHandler handles the thread's message, since it hides
		 // the dialog for every code.
		 showLoadingDialog();
		 new sendMsgThread().start();
	 }
	
	/**
	 * 获取医生信息后
	 * @param resultJsonStr
	 */
	private void afterGetDoctorSuccess(String resultJsonStr){
		// Expects a "doctor" object and a "tips" array, with "detail" optional. A missing required
		// key throws into the catch below, keeping whatever views were already filled; the doctor
		// is filled first.
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		
		try {
			JSONObject object = new JSONObject(resultJsonStr);
			
			JSONObject doctorObj = object.getJSONObject("doctor");
			doctor = new Gson().fromJson(doctorObj.toString(), Doctor.class);
			initDoctorView();
			
			if(object.has("detail")){
				JSONObject detailObj = object.getJSONObject("detail");
				// The price is shown truncated by intValue. For example, price 99.5 with
				// internalMin 30 shows "99元/30分钟". A price of zero or less hides the field;
				// getDouble never returns null, so that check always passes.
				price = detailObj.getDouble("price");  //价格
				int internalMin = detailObj.getInt("internalMin"); //时长
				
				if(price!=null&&price>0){
					priceTV.setVisibility(View.VISIBLE);
					priceTV.setText(price.intValue()+"元/"+internalMin+"分钟");
				}else{
					priceTV.setVisibility(View.GONE);
				}				
				
				// Builds the slot line as workDate, weekName, then startTime~endTime.
				String detail = detailObj.getString("workDate")+" "+detailObj.getString("weekName")+" "+detailObj.getString("startTime")+"~"+detailObj.getString("endTime");
				detailTV.setText(detail);							
			}	
			
			// In voice mode the top-level voicePrice and voiceMinute replace any price shown from
			// the detail block.
			if(fromPage.equals("voiceComm")){
				price = object.getDouble("voicePrice");  //价格
				int internalMin = object.getInt("voiceMinute"); //时长
				
				if(price!=null&&price>0){
					priceTV.setVisibility(View.VISIBLE);
					priceTV.setText(price.intValue()+"元/"+internalMin+"分钟");
				}else{
					priceTV.setVisibility(View.GONE);
				}	
			}
			
			// getJSONArray throws rather than returning null when "tips" is absent. Each tip maps
			// title to content, plus keyword and keyword2 only when present.
			JSONArray tipsAry = object.getJSONArray("tips");
			if(tipsAry!=null&&tipsAry.length()>0){
				tipsLL.setVisibility(View.VISIBLE);
				for(int i=0;i<tipsAry.length();i++){
					JSONObject tipsObj = tipsAry.getJSONObject(i);
					
					ExpressInfo expressInfo = new ExpressInfo();
					expressInfo.setContent(tipsObj.getString("title"));
					
					if(tipsObj.has("keyword")){
						expressInfo.setKeyword(tipsObj.getString("keyword"));
					}
					if(tipsObj.has("keyword2")){
						expressInfo.setKeyword2(tipsObj.getString("keyword2"));
					}
					
					expressList.add(expressInfo);
				}
				
				adapter.notifyDataSetChanged();
				
				// Runs after the list is filled and notified, because the resize measures the
				// adapter's current rows.
				resetListViewLayout(adapter, rewardsLV);
			}else{
				tipsLL.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void initDoctorView(){
		if(doctor==null)
			return;
		
		nameTV.setText(doctor.getName());
		professionalTV.setText(doctor.getProfessional());
		hospitalTV.setText(doctor.getHospitalName()+" "+doctor.getDepartmentName());
		summaryTV.setText(doctor.getSummary());
		String imgUrl = doctor.getPic();
		// A path with no "http" anywhere in it gets the image host prefixed.
		if(imgUrl!=null&&!imgUrl.equals("")){
			if (imgUrl.indexOf("http") < 0) {
				imgUrl="http://image.clinic.example"+imgUrl;
			}
			// The cache key keeps only word characters. For example, "/img/a.png" becomes
			// "imgapng".
			final String url_key = imgUrl.replaceAll("[^\\w]", "");
			Bitmap bitmap = mImageDownLoader.showCacheBitmap(url_key);
			if (bitmap == null) {					
				final ImageView avatarView = doctorIcon;
				// The tag records which URL this view is waiting for. The callback applies the
				// bitmap only if the tag still equals the loaded URL.
				avatarView.setTag(imgUrl);
		        mImageDownLoader.downloadImage(imgUrl, null,new ImageDownLoader.onImageLoaderListener() {
		          
		            @Override
		            public void onImageLoader(Bitmap bitmap, String url) {
		            	if(avatarView != null&&bitmap!=null) {
		            		if (((String)avatarView.getTag()).equals(url)) {		    					
		    					avatarView.setImageBitmap(bitmap);
		    				}
		            		
		            	}
		            }

		        });
			}else{
				doctorIcon.setImageBitmap(bitmap);
			}
		}
	}
	
	
	
	/**
	 * 获取就诊人信息后回调
	 * @param resultJsonStr
	 */
	private void afterGetActualPatientSuccess(String resultJsonStr){
		// Re-renders only when errorCode is "ACK", a check the fetch thread has already made
		// before posting code 10.
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		try {
			JSONObject object = new JSONObject(resultJsonStr);
			String errorCode = object.getString("errorCode");
			if (!Util.isEmpty(errorCode)
					&& errorCode.equals("ACK")) {
				
				JSONObject actualPatientObj = object.getJSONObject("actualPatient");
				actualPatient = new Gson().fromJson(actualPatientObj.toString(), ActualPatient.class);
				
				initActualPatient();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	
	/**
	 * Joins the name with the optional parts in order, skipping a blank sex, a blank marriage, and
	 * an age that is null or not above zero. For example, name "A", blank sex, age 30 and marriage
	 * "M" give "A,30岁,M".
	 */
	private void initActualPatient(){
		if(actualPatient==null)
			return;
		String name = actualPatient.getFullName();
		if(!UtilString.isBlank(actualPatient.getSex())){
			name = name+","+actualPatient.getSex();
		}
		if(actualPatient.getAge()!=null&&actualPatient.getAge()>0){
			name = name+","+actualPatient.getAge()+"岁";
		}
		if(!UtilString.isBlank(actualPatient.getMarriage())){
			name = name+","+actualPatient.getMarriage();				
		}
		
		patientInfoTV.setText(name);
	}

	

	
	/**
	 * 提交订单后回调
	 * @param resultJsonStr
	 */
	private void afterAddOrderSuccess(String resultJsonStr){
		// sendMsgThread forwards the response even when it is null, and a null or empty body
		// returns here without any message.
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		Log.e("===",resultJsonStr);
		try {
			JSONObject object = new JSONObject(resultJsonStr);
			String errorCode = object.getString("errorCode");
			if (!Util.isEmpty(errorCode)
					&& errorCode.equals("ACK")) {
				// All six ACK fields are required. If any is missing, a JSONException is thrown
				// and the payment screen is not opened.
				String paymentNo = object.getString("paymentNo");
				double usedAccountBalance = object.getDouble("usedAccountBalance");
				String orderNo = object.getString("orderNo"); 
				double price = object.getDouble("price");
				double needPayPrice = object.getDouble("needPayPrice");
				String name = object.getString("name"); //订单名称
			
				Intent intent = new Intent(this, PrescriptionOrderPayActivity.class);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("totalPrice", price);
				intent.putExtra("needPayPrice", needPayPrice);
				intent.putExtra("orderName", name);
				intent.putExtra("paymentNo", paymentNo);				
				intent.putExtra("usedAccountBalance", usedAccountBalance);
				intent.putExtra("backToPage", backToPage!=null?backToPage:"");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 101 is the one onActivityResult checks before finishing this
				// screen.
				startActivityForResult(intent, 101);
				
			}else{
				// Any non-ACK reply shows the server's errorMsg as a toast and leaves the screen
				// open for another try.
				Toast.makeText(this, object.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps either dialog from outliving the activity's window.
		if(existDialog!=null){
			existDialog.dismiss();
		}
		if(forceDialog!=null){
			forceDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles taps from the two views injected with click="click": back finishes, submit opens the
	 * confirm prompt.
	 */
	public void click(View view){	
		Intent intent = new Intent();
		switch (view.getId() ) {
			case R.id.toback:
				finish();
				break;
			case R.id.tv_submit:
				sendMsg();
				break;						
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the payment screen propagates RESULT_OK to this screen's
		// caller and closes it. Other results keep it open.
		if(resultCode==RESULT_OK&&requestCode==101){
			setResult(RESULT_OK);
			finish();
		}
		
	}
	
	
	
	/**
	 * Posts code 11 with the body for any non-null response, including a non-ACK one. A null
	 * response or an exception falls through to code 3 with no text.
	 */
	private class getDoctorInfoThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo",accountNo );		     
				map.put("fromAccountType", "patient");				
				map.put("doctorAccountNo", doctorAccountNo);
				
				// The schedule id is sent only when non-blank. Voice mode asks a different
				// endpoint for the doctor's phone-consultation info.
				if(!UtilString.isBlank(detailId)){
					map.put("detailId", detailId);//排班ID
				}
				
				String path = "http://m.clinic.example/gateway/getVedioWorktimeInfo.action";
				if(fromPage.equals("voiceComm")){ //获取语音问诊
					path = "http://m.clinic.example/gateway/getDoctorVoiceCommInfo.action";
				}

				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(path, map);
				
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(11);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
		// Thread.run on a thread built without a Runnable does nothing, so this line has no
		// effect.
		super.run();
		}
	}
	
	
	
	/**
	 * Unlike the doctor fetch, this thread checks for "ACK" itself, so a non-ACK reply also ends
	 * in code 3.
	 */
	private class getActualPatientThread extends Thread{
		@Override
		public void run(){
			try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", accountNo);		     
				map.put("fromAccountType", "patient");
				// May be null when the Intent carried neither patient extra; HashMap accepts a
				// null value.
				map.put("actualPatientId", actualPatientId);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic.example/gateway/getActualPatientDetail.action", map);
				if (resultJsonStr != null) {
					Log.e("收到上传图片处方返回值",resultJsonStr);
					JSONObject object = new JSONObject(resultJsonStr);
					if(object.has("errorCode")&&object.getString("errorCode")!=null&&object.getString("errorCode").equals("ACK")){
						Message msg = handler.obtainMessage(10);
						msg.getData().putString("resultJsonStr", resultJsonStr);
						handler.sendMessage(msg);
						return;
					}					
					
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}
	
	
	private class addMedicineOrderThread extends Thread{
		@Override
		public void run(){
			try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", accountNo);		     
				map.put("fromAccountType", "patient");
				
				map.put("pic1", pic1);				
				map.put("pic2", pic2);
				map.put("pic3", pic3);
				
				map.put("chiefComplain", chief);
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("dataJson", dataJson);
				map.put("actualPatientId", actualPatientId);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/addMedicineInquiryOrder.action", map);
				if (resultJsonStr != null) {
					Log.e("收到上传图片处方返回值",resultJsonStr);
					JSONObject object = new JSONObject(resultJsonStr);
					if(object.has("errorCode")&&object.getString("errorCode")!=null&&object.getString("errorCode").equals("ACK")){
						Message msg = handler.obtainMessage(4);
						msg.getData().putString("resultJsonStr", resultJsonStr);
						handler.sendMessage(msg);
						return;
					}					
					
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}
	
	
	/**
	 * 提交问诊信息线程
	 */
	private class sendMsgThread extends Thread {
		/**
		 * Posts code 2 with the raw body whether or not it is ACK, leaving that decision to
		 * afterAddOrderSuccess. Only an exception produces code 3, and it carries the
		 * network-error text.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "patient");
				map.put("fromAccountNo", accountNo);
				
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("actualPatientId", actualPatientId);
				map.put("chiefComplain", chief);		
				
				map.put("pic1", pic1);		
				map.put("pic2", pic2);
				map.put("pic3", pic3);
				
				// As in the doctor fetch, the schedule id is included only when non-blank, and
				// voice mode posts to the phone-consultation order endpoint.
				if(!UtilString.isBlank(detailId)){
					map.put("detailId", detailId);//排班ID
				}
				
				String path = "http://m.clinic.example/gateway/addDoctorVedioWorkTimeOrder.action";
				
				if(fromPage.equals("voiceComm")){ //发送语音问诊消息
					path = "http://m.clinic.example/gateway/addDoctorVoiceCommOrder.action";
				}
				
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(path, map);
				
				Log.e("请求返回",resultJsonStr);
				
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				return;	
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	
	
	/**
	 * Static and holding the activity weakly, so queued messages do not keep a destroyed activity
	 * alive. Once the activity is collected, incoming messages are dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<VedioWorktimeConfirmActivity> mActivity;

		MyHandler(VedioWorktimeConfirmActivity activity) {
			mActivity = new WeakReference<VedioWorktimeConfirmActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			VedioWorktimeConfirmActivity handler = mActivity.get();
			if (handler == null) {
				return;
			}
			// Runs before dispatch for every code, so any reply ends the loading state. Codes: 2
			// order result, 3 error, 10 patient, 11 doctor.
			handler.hideLoadingDialog();
			switch (msg.what) {
				case 2:  //提交订单回调
					handler.afterAddOrderSuccess( msg.getData().getString("resultJsonStr"));
					break;
				case 3: //请求返回异常
					String errorMsg = msg.getData().getString("errorMsg");
					handler.showTipsDialog(errorMsg);
					break;
				case 10:  //获取就诊人信息接口回调
					handler.afterGetActualPatientSuccess(msg.getData().getString("resultJsonStr"));					
					break;
				case 11:  //获取指定医生信息
					handler.afterGetDoctorSuccess(msg.getData().getString("resultJsonStr"));	
					break;
				default:
					break;
			}
		}
	}

	/**
     * 重设listview高度
     */
    private void resetListViewLayout(Adapter adapter,ListView listView){
    	// Sets the list's height to the sum of its rows' heights so that every tip row is laid out
    	// at once.
    	int totalHeight = 0;
       	for (int i = 0; i < adapter.getCount(); i++) {
           	if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
		       	View listItem = adapter.getView(i,null, listView);
		       	if(listItem!=null){
		           	// A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its
		           	// natural height.
		           	listItem.measure(0, 0);
		           	totalHeight += listItem.getMeasuredHeight();
		       	}
           	}else{
       		//android4.4 以下版本处理
       		totalHeight +=430;
           	}
       	}
       	
       	ViewGroup.LayoutParams params = listView.getLayoutParams();
       	params.height = totalHeight;
       	// The top margin is 10dp converted to pixels, while the other three sides are raw 10 px.
       	int margin = ScreenUtil.dip2px(this,10);
       	// The cast requires the list's parent to supply margin-capable layout params; otherwise it
       	// throws ClassCastException.
       	ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
       	marginLayoutParams.setMargins(10, margin, 10, 10);
       	
       	// Reassigning the params applies the new height and margins and requests a new layout.
       	listView.setLayoutParams(params);
   }
	
}
