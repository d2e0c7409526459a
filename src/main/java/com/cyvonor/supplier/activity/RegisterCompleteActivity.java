/*
 * Lets a logged-in patient confirm a mobile number with an SMS code and fill in name, age, sex and
 * marriage status, then submit them. On create, a background thread fetches the patient record by
 * the saved login name, and MyHandler redraws the avatar and nickname on the UI thread. Both
 * user-triggered requests go through asynPost with this activity as the callback, and onSuccess
 * tells the replies apart by URL. The sended flag and mCountdown stop repeated code requests:
 * sended is set to "Y" when a request starts and cleared on a failure, an error reply, the end of
 * the countdown or onResume. After an acknowledged update, a dialog leads to
 * PatientReportActivity, and when that returns RESULT_OK this screen also finishes with RESULT_OK.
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 手机号注册页面
 */
public class RegisterCompleteActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;//返回键

	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(id = R.id.et_mobile)
	private EditText mobileET;
	@ViewInject(id = R.id.et_validate_code)
	private EditText mValidateCodeET;
	
	/**
	 * Holds "Y" while a code request is pending or its countdown runs, and empty otherwise;
	 * getValidateCode calls equals on it, so it relies on onResume having set it first.
	 */
	private String sended;//发送状态
    private String code;
    private String mobile;
    
    @ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button submitBtn;
	
	@ViewInject(id = R.id.iv_pic)
	private MyRoundImageView2 iconIV;
	@ViewInject(id = R.id.tv_nickname)
	private TextView nicknameTV;
	
	/**
	 * Seconds left before another code may be requested; it is set to 60 on an acknowledged send
	 * and lowered by one on each handler message 2.
	 */
	private int mCountdown;//发送验证码
	
	private DialogSelect existDialog;  //更新提示框
    private String fullname;//姓名
    private String age;//年龄
    
    @ViewInject(click = "click", id = R.id.rl_sex)
    private RelativeLayout sexRL;//性别
    @ViewInject(click = "click", id = R.id.tv_sex)
    private TextView sexTV;//性别
    private String sex;//性别
    
    @ViewInject(click = "click", id = R.id.rl_marriage)
    private RelativeLayout marriageRL;//婚姻
    @ViewInject(click = "click", id = R.id.tv_marriage)
    private TextView marriageTV;//婚姻
    private String marriage;//婚姻
    
    @ViewInject(id = R.id.et_fullname)
	private EditText fullnameET;//姓名
    @ViewInject(id = R.id.et_age)
	private EditText ageET;//年龄
    
    private String picUrl;//头像地址
    private String nickname;//昵称
    private ImageDownLoader mImageDownLoader;// 下载图片的类
    
    @ViewInject(click = "click", id = R.id.tv_next)
	private TextView nextTV;
   
    private Context context;//上下文
	
    private Patient patient;// 病人
	private SharedPreferences sharedata;// 共享数据
    private String accountNo;//账户
	/**
	 * Fixed in onCreate and sent as the opt parameter with both the code request and the update.
	 */
	private String opt;//操作码
	private String doctorAccountNo;//医生账户
	private MyHandler handler;// 异步处理
	private DialogMsgOpt forceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
		setContentView(R.layout.activity_register_complete);
		context = this;
		mImageDownLoader = new ImageDownLoader(context);//初始化图片下载器,缓存在本地
		// When no login name is stored, accountNo is the empty string, and that value is still
		// sent as fromAccountNo.
		sharedata = SupplierApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
		opt = "registerComplete";
		
		handler = new MyHandler(this);// 初始化异步处理
		// Must run after handler is created, because the loader thread posts message 10 to it.
		loadPatientThread();//获取病人信息
	}
	
	/**
	 * The next link and the submit button both lead to the same validation and confirm dialog.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback://返回键
			finish();
			break;
		case R.id.get_validate_btn://获取验证码
			getValidateCode();
			break;
		case R.id.tv_next://下一步
			updatePatientInfo();
			break;
        case R.id.login_btn_submit://提交
			updatePatientInfo();
			break;
		case R.id.tv_sex://选择性别
			showSexSelect();
			break;
		case R.id.tv_marriage://选择婚姻
			showMarriageSelect();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Request code 1 lets onActivityResult close this screen too once the report screen returns
	 * RESULT_OK.
	 */
	private void step2(){
		Intent intent = new Intent();
		intent.setClass(context, PatientReportActivity.class);
		intent.putExtra("patient", patient);
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		startActivityForResult(intent, 1);
	}
	/**
	 * 获取手机验证码
	 */
	public void getValidateCode(){
		// Blocks a second SMS while one is pending or the countdown runs; the toast is queued and
		// then message 1 is sent again explicitly.
		if(sended.equals("Y")){//该短信验证码还没失效
			sendToast(handler, 1, Toast.LENGTH_SHORT, "验证码已发送，请耐心等待");
    		handler.sendEmptyMessage(1);
			return;
		}
		mobile = mobileET.getText().toString();
        if(mobile == null || "".equals(mobile.trim())){
        	sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入手机号");
        	return ;
        }else if(mobile.length() != 11){
        	sendToast(handler, 1, Toast.LENGTH_SHORT, "手机号输入不正确");
        	return ;
        }
        // Without a network the request is skipped silently and sended stays unchanged.
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
    		// Set before the request goes out, so taps during the call are rejected; an error
    		// reply or a failure clears it again.
    		sended = "Y";
    		Map<String, String> params = new HashMap<String, String>();
            params.put("mobile",mobile);
            params.put("opt",opt);	
			params.put("requestFrom","fromDoctor");
    		String url ="http://m.health-portal.example/gateway/sendMobileValidateCode.action";
            WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    	}
	}
	@Override 
	protected void onResume(){
		// Clears the pending flag each time the screen comes back to the front, which also gives
		// sended a non-null value before the first click.
		sended = "";//重置发送状态
		super.onResume();
	}
	
    /**
     * Runs on the UI thread through message 10 once the loader thread has set patient.
     */
    private void initView(){
    	if(patient==null){
    		return;
    	}
    	//1.头像
    	refreshDoctorIcon();
    	//2.昵称
    	nicknameTV.setText(patient.getNickName()!=null?patient.getNickName():"");
    }
	/**
	 * Holds the activity only weakly, so queued messages such as the one-second countdown ticks do
	 * not keep a finished activity alive; messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<RegisterCompleteActivity> mActivity;

		MyHandler(RegisterCompleteActivity activity) {
			mActivity = new WeakReference<RegisterCompleteActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegisterCompleteActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// Code 1 shows the toast queued by sendToast.
			case 1://提示语
				activity.showToast();
				break;
			// Code 2 is one countdown tick, and countDown reposts it every second.
			case 2:
				if (activity != null) {
					activity.countDown();
				}
				break;
			// Code 3 follows an acknowledged update reply.
			case 3://更新手机号成功
				activity.updteMobileSuccess();
				break;
			case 10://刷新UI
				activity.initView();
				break;
			default:
				break;	
			}
		}
	}

	@Override
	public void onLoading(long total, long current) {
	}

    /**
     * Only the confirm button dismisses the dialog and moves on to step2.
     */
    private void updteMobileSuccess(){
		forceDialog = new DialogMsgOpt(context, "信息更新成功", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm_btn:
					forceDialog.dismiss();
	    			step2();
					break;
				default:
					break;
				}
			}
		});
		forceDialog.show();
    }
    /**
     * Ticks once per second. With mCountdown at 60 the button shows 60, then 59, and so on down to
     * 1; the call after that resets the label and clears sended, about 60 seconds after the ACK.
     */
    private void countDown(){
    	try{
    		if (mCountdown > 0) {
        		registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
        		--mCountdown;
        		Message countDownMessage = handler.obtainMessage(2);//构造消息
        		handler.sendMessageDelayed(countDownMessage, 1000);//发送
        	} else {
        		sended = "";
        		registerBtn.setText("获取验证码");
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    private void afterBindMobileSuccess(){
    	mCountdown = 0;//清除倒计时
    }
    /**
     * Only the mobile number and the code are checked here. Name and age are read as typed, and
     * sex and marriage stay null unless chosen. A confirm dialog then gates the request.
     */
    private void updatePatientInfo() {
        // The text is trimmed here, so a number typed with surrounding spaces is accepted and sent
        // trimmed.
        mobile = mobileET.getText().toString().trim();
        if(mobile == null || "".equals(mobile.trim())){
        	sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入手机号");
        	return ;
        }
        if(mobile.length() != 11){
        	sendToast(handler, 1, Toast.LENGTH_SHORT, "手机号输入不正确");
        	return ;
        }
        
        code = mValidateCodeET.getText().toString();
    	// The code is only checked for blankness and is sent untrimmed.
    	if(code == null || "".equals(code.trim())){
        	sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入验证码");
        	return ;
        }
        fullname = fullnameET.getText().toString();
        age = ageET.getText().toString();
        
        existDialog = new DialogSelect(
				context,
				"确定更新吗？",
				"",
				"确定",
				"取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:
							existDialog.dismiss();
							submitInfo();//提交接口
							break;
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						}
					}
				});
		existDialog.show();

    }
    /**
     * Sends mobile, code, fullname and age as updatePatientInfo stored them, so it must only run
     * after that method; onSuccess or onFailure hides the loading dialog.
     */
    private void submitInfo(){
    	 if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
         	sendToast(handler, 1, Toast.LENGTH_SHORT, "请检查网络");
             return;
         }
    	 Map<String, String> params = new HashMap<String, String>();
         params.put("fromAccountType", "patient");
         params.put("fromAccountNo", accountNo);
         params.put("mobile",mobile);//手机号
         params.put("validateCode", code);//验证码
         params.put("opt",opt);
         params.put("fullName", fullname);
         params.put("sex", sex);
         params.put("marriage", marriage);
         params.put("age", age);
         
         showLoadingDialog("更新中");
         String url ="https://m.health-portal.example/gateway/updatePatientForPartner.action";
         WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    }
    @Override
	public void onSuccess(String url, String result) {// 返回信息
		hideLoadingDialog();
		Gson gson = new Gson();
		// Gson returns null for an empty body, and a null Result falls back to the generic
		// network-error message with an empty errorCode.
		Result resultObject = gson.fromJson(result, Result.class);
		String errorCode = resultObject!=null ? resultObject.getErrorCode() : null;
		errorCode = errorCode!=null ? errorCode : "";
		String message = resultObject!=null ? resultObject.getMessage() : "网络异常,请稍后重试";
		// Replies are routed by the exact URL string given to asynPost, so each comparison must
		// match its request URL character for character.
		if(TextUtils.equals(url, "http://m.health-portal.example/gateway/sendMobileValidateCode.action")){//发送验证码后调用
			if (resultObject != null && "ACK".equals(errorCode)) {
				// Starts the 60-second lockout; sended stays "Y" until countDown reaches zero.
				mCountdown = 60;
				handler.sendEmptyMessage(2);//开始倒计时
			} else {
				sended = "";
				sendToast(handler, 1, Toast.LENGTH_SHORT, message);
			}
		}else if(TextUtils.equals(url, "https://m.health-portal.example/gateway/updatePatientForPartner.action")){
			if (resultObject != null && "ACK".equals(errorCode)){
					handler.sendEmptyMessage(3);
			}else{
				Log.d("手机号更新失败", message);
				sendToast(handler, 1, Toast.LENGTH_SHORT, message);
			}
		}
	}
	@Override
	public void onFailure(String url) {
		// Every failed request ends with the generic network toast; only a failed code request
		// also clears sended, so the user can try again.
		hideLoadingDialog();
		if(TextUtils.equals(url, "http://m.health-portal.example/gateway/sendMobileValidateCode.action")){//发送验证码后调用
			sended = "";
		}else if(TextUtils.equals(url, "http://m.health-portal.example/gateway/updatePatientByField.action")){//更新手机号
			
		}
		sendToast(handler, 1, Toast.LENGTH_SHORT, "网络异常,请稍后重试");
	}
/** =================== 加载病人信息 ===============**/
	//加载病人信息
	private void loadPatientThread() {
		// The synchronous post runs off the UI thread. patient is written here and read on the UI
		// thread only after message 10.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("fromAccountNo", accountNo);
					String url = "http://m.health-portal.example/gateway/getPatient.action";
					String resultString = WebRequestUtils.getInstance(SupplierApplication.getContext()).synPost(url, params);
					Gson gson = new Gson();
					Result result = gson.fromJson(resultString, Result.class);
					if (result != null && result.getErrorCode() != null) {
						if ("ACK".equals(result.getErrorCode())) {
							// The same JSON is parsed twice, first as Result for the status and
							// then as Patient for the data. On a non-ACK reply or an exception,
							// patient stays null and initView does nothing.
							patient = gson.fromJson(resultString,Patient.class);
							handler.sendEmptyMessage(10);//刷新UI
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}
	
	/**
	 * 刷新头像
	 */
	private void refreshDoctorIcon() {
		// An empty pic path is replaced by a default path written back into patient, so the intent
		// later passed to the report screen carries it too.
		if(TextUtils.isEmpty(patient.getPic())){
			patient.setPic("/media/account/icon_man.png");
		}
		final String url = "http://image.health-portal.example" + patient.getPic();
		// Strips every non-word character to form the cache key, so "/a/b.png" becomes "abpng".
		final String key = url.replaceAll("[^\\w]", "");//缓存键
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(key);
		if (bitmap == null) {
			Bitmap bmp = BitmapUtil.ReadBitmapById(context,R.drawable.icon_man3x);// 先用默认头像
			// The tag records which URL the view expects; the listener only sets a bitmap whose
			// imageUrl equals it, so a late reply for an older URL is ignored.
			iconIV.setTag(url);
			mImageDownLoader.downloadImage(url, bmp,new ImageDownLoader.onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String imageUrl) {
					if (iconIV == null) {
						return;
					}
					if (bitmap != null) {
						String tag = (String) iconIV.getTag();
						if (tag.equals(imageUrl)) {
							iconIV.setImageBitmap(bitmap);
						}
					}
				}
			});
		} else {
			iconIV.setImageBitmap(bitmap);
		}
	}
	
	/************性别/婚姻等信息选择区**********************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled selections and any other result codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The report screen finished with RESULT_OK, so this screen passes RESULT_OK on and
			// closes.
			case 1:
				setResult(RESULT_OK);
				finish();
				break;
			case 11://性别
				// data is used without a null check, so a RESULT_OK for codes 11 and 12 must come
				// with an intent.
				sex = data.getStringExtra("content");
				if(sex!=null){
					this.sexTV.setText(sex);
				}
				break;
			case 12://婚姻
				marriage = data.getStringExtra("content");
				if(marriage!=null){
					this.marriageTV.setText(marriage);
				}
			break;
			}
		}

	}
	//性别选项
	private void showSexSelect(){
        //隐藏键盘
    	InputMethodManager imm = (InputMethodManager) context
    	.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Hides the soft keyboard left over from the text fields before the bottom selector opens.
    	imm.hideSoftInputFromWindow(sexRL.getWindowToken(), 0);
    	Intent intent = new Intent();
		ArrayList<String> selectList = new ArrayList<String> ();
		selectList.add("男");
		selectList.add("女");
		// onActivityResult reads the chosen label from "content" under request code 11 and shows
		// it in sexTV.
		intent.putStringArrayListExtra("list", selectList);
		intent.setClass(RegisterCompleteActivity.this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
		overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);//动画
	}
	//婚姻选项
	private void showMarriageSelect(){
        //隐藏键盘
    	InputMethodManager imm = (InputMethodManager) context
    	.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Same flow as the sex selector, with request code 12 and the result shown in marriageTV.
    	imm.hideSoftInputFromWindow(marriageRL.getWindowToken(), 0);
    	Intent intent = new Intent();
		ArrayList<String> selectList = new ArrayList<String> ();
		selectList.add("未婚");
		selectList.add("已婚");
		intent.putStringArrayListExtra("list", selectList);
		intent.setClass(RegisterCompleteActivity.this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 12);
		overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);//动画
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a confirm dialog that is still open, so it does not outlive the window.
		if (existDialog != null)
			existDialog.dismiss();

		super.onDestroy();

	}

}
