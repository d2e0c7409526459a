/*
 * Runs a sign-in screen with two routes: mobile number plus SMS code, and Weixin authorization.
 * The code request and the audit check run asynchronously and answer through the WebRequestUtils
 * callbacks. Mobile login and the Weixin steps run on worker threads that post results to
 * MyHandler, which runs each follow-up on the main thread chosen by message number. The Weixin
 * route chains an auth request, a broadcast carrying a code, a server call that turns the code
 * into unionId, openId and nickname, and then a login call. Both routes end in afterGetUserInfo,
 * then afterLoginSuccess and GoToIndex. Fields such as mobile, validateCode, wxCode and the
 * sign-in results are written on one thread and read on another.
 */
package com.cyvonor.supplier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

	/**
	 * Holds this activity only weakly, so pending or delayed messages do not keep a finished
	 * screen alive.
	 */
	private MyHandler handler;
	/**
	 * Seconds left before another code may be requested; set back to 60 on each successful send
	 * and lowered by one per tick in counting.
	 */
	private int mCountdown = 60;
	private Context context;
	private SharedPreferences sharedata;
	
	@ViewInject(id=R.id.login_accountno)
	private EditText accountNoEt;
	
	

	@ViewInject(id=R.id.login_password)	
	private EditText password;	
	


	@ViewInject(id=R.id.ll_login_by_mobile)
	private LinearLayout mobileLoginLL;
	@ViewInject(click="click",id=R.id.agreement1)
	private LinearLayout agreementTV1;
	@ViewInject(click="click",id=R.id.get_validate_btn)
	private Button registerBtn;
	
	@ViewInject(click="click",id=R.id.btn_to_register)
	private Button wxLoginBtn;
	
	@ViewInject(click="click",id=R.id.login_btn_submit)
	private Button login;
	// 版本号
	private String appVersion;
	
	/**
	 * "Y" while a code request or its countdown is running; getValidateCode refuses while it is
	 * "Y", and failures or the end of the countdown set it to "".
	 */
	private String sended;
	/**
	 * Sent as the opt parameter with both the code request and the mobile login.
	 */
	private String opt;
	private String mobile;
	private String validateCode;
	
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	
	private String accountNo;
	private String passwordVal;
	private IWXAPI weixinAPI;
	private wxAuthFinishReceiver wxReceiver;
	
	/**
	 * Sign-in results filled by afterGetUserInfo and written to preferences by afterLoginSuccess.
	 */
	private Integer bindedMobile;
	private String userSig;
	private String expireTime;
	private String identifier;

	/**
	 * Weixin values are filled in stages: wxCode by the broadcast receiver, the other three by
	 * afterParseUserInfo; the worker threads read them.
	 */
	private String wxCode = "";
	private String unionId = "";
	private String openId = "";
	private String nickname = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Must exist before any request is sent or broadcast received, since every result is
        // posted through it.
        handler = new MyHandler(this);
        
        sharedata   = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        
       try {
			appVersion = context.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
        
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        IntentFilter filter = new IntentFilter();
        filter.addAction("weixin_auth_result");
        wxReceiver = new wxAuthFinishReceiver();
        // Waits for the "weixin_auth_result" broadcast that reports the authorization outcome;
        // only senders holding the given permission are delivered, and onDestroy unregisters it.
        this.registerReceiver(wxReceiver, filter, Manifest.permission.MIPUSH_RECEIVE, null);
        
        mCountdown = 60;
        sended = "N";
        opt = "loginFromPatient";
        
        // true shows the mobile form and hides the Weixin button; message 13 can later call this
        // again with the server's audit flag.
        handleMobileForm(true);
    }
	
	public void click(View view) {
		Intent intent;
		// Dispatches by view id; ids with no case do nothing.
		switch(view.getId()){
		case R.id.agreement1:	
			intent = new Intent();
			intent.setClass(this, WebViewActivity.class);		
			intent.putExtra("pageUrl", "http://m.service.example/user-agreement-supplier.jsp");		
			startActivity(intent);	
			break;		
		case R.id.get_validate_btn:			
			getValidateCode();			
			break;		
		case R.id.btn_to_register:
			gotoBindWeixin();
			break;
		case R.id.login_btn_submit:
			gotoLogin(this);	
			break;
		// Opens another instance of this screen with opt "forgetPassword" under request code 1;
		// onActivityResult handles what it returns.
		case R.id.login_tv_forget_password:
			intent = new Intent();
			intent.setClass(this, LoginActivity.class);	
			intent.putExtra("opt", "forgetPassword");
			startActivityForResult(intent, 1);
			break;
		
		}		
	}
	
	private void gotoBindWeixin(){

		// The result is not returned here; it arrives later as a broadcast handled by
		// wxAuthFinishReceiver.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wx_login_duzun";
		weixinAPI.sendReq(req);
		
		
		
	}
	
	public void getValidateCode(){
		
		if(sended.equals("Y")){			
			showErrorMsg("验证码已发送，请耐心等待");
			return;
		}
		
		mobile = accountNoEt.getText().toString();
		
		if(mobile==null || "".equals(mobile.trim())){
			showErrorMsg("请输入手机号");
			return ;
		}
		// Only the length is checked, so a 10-digit entry is rejected while any 11 characters
		// pass.
		if(mobile.length()!=11){
			showErrorMsg("手机号输入不正确");
			return;
		}
		// 手机网络可用
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {			
			// Set before the request goes out so a second tap during the network call is refused.
			sended = "Y";
			
			Map<String, String> params = new HashMap<String, String>();	
			params.put("mobile", mobile);
			params.put("opt", opt);
			params.put("requestFrom", "fromPatient");	
			params.put("fromAccountType", "patient");			
			WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.service.example/gateway/sendMobileValidateCode.action", params, this);
						
		} else {
			Toast.makeText(context, "当前网络不可用，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void checkAuditing(){
		
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {			
			Map<String, String> params = new HashMap<String, String>();			
			params.put("version", appVersion);		
			params.put("deviceType", "android");	
			params.put("fromAccountType", "patient");		
			
			// The answer is handled in onSuccess and reaches the UI as message 13.
			WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.service.example/im/checkAppAuditing.action", params, this);
			
		}else{
			Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
		}
	}
	

	
	
	
	@Override
	public void onSuccess(String api_url, String response) {
		
		// Starts as "FAI" so a response without an error code counts as failure.
		String errorCode = "FAI";
		Gson gson = new Gson();
		Result result = gson.fromJson(response, Result.class);
		
		if(result!=null && result.getErrorCode()!=null){
			errorCode = result.getErrorCode();
		}
		
		if (TextUtils.equals(api_url, "http://m.service.example/gateway/sendMobileValidateCode.action")) {
			if("ACK".equals(errorCode)){				
				sendToast(handler, 1, Toast.LENGTH_SHORT, "验证码已发送,请留意查收");				
				mCountdown = 60;
				// Message 2 starts counting on the main thread; each tick schedules the next.
				handler.sendEmptyMessage(2);
			}else{
				// Cleared so the user can ask for a code again at once.
				sended = "";
				Message msg = handler.obtainMessage(10);	
				msg.getData().putString("errorMsg", result.getMessage());
				handler.sendMessage(msg);	
			}
		}
		
		if (TextUtils.equals(api_url, "http://m.service.example/im/checkAppAuditing.action")) {
			
			// Stays false unless the server answered ACK and supplied a flag; false hides the
			// mobile form.
			boolean auditing = false;
			if("ACK".equals(errorCode)){
				if(result.getAuditing()!=null){
					auditing = result.getAuditing();
				}
			}
			
			Message message = handler.obtainMessage(13);
			message.getData().putBoolean("auditing", auditing);
			handler.sendMessage(message);
			
		}
		

	}
	
	@Override
	public void onFailure(String api_url) {
		if (TextUtils.equals(api_url, "http://m.service.example/gateway/sendMobileValidateCode.action")) {
			sended = "";
			
		}
	}
	
	@Override
	public void onLoading(long total, long current) {
		
	}
	
	/**
	 * Each call shows the remaining seconds, lowers the count and schedules itself one second
	 * later. Starting at 60 it shows 60, 59 … 1, then on the call that finds 0 it clears the flag
	 * and restores the button text.
	 */
	private void counting() {
		if (this.mCountdown > 0) {
			registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
			mCountdown--;
			Message message = this.handler.obtainMessage(2);
			handler.sendMessageDelayed(message, 1000);
		} else {
			sended = "";
			registerBtn.setText("获取验证码");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 matches the forgot-password launch; when both account and password come back, the
		// fields are filled and login starts at once.
		if(resultCode==RESULT_OK && requestCode==1){
			String accountNo = data.getStringExtra("accountNo");
			String password = data.getStringExtra("password");
			if(!TextUtils.isEmpty(accountNo) && !TextUtils.isEmpty(password) ){
				accountNoEt.setText(accountNo);
				this.password.setText(password);
				gotoLogin(this);				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void handleMobileForm(boolean auditing){
		if(auditing){
			mobileLoginLL.setVisibility(View.VISIBLE);			
			wxLoginBtn.setVisibility(View.GONE);
		}else{
			mobileLoginLL.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * 获取用户信息成功后
	 * @param resultStr
	 */
	private void afterGetUserInfo(String resultStr){
		// Only an ACK response stores the results and posts message 6; any other code posts
		// message 5 with the server message, and exceptions are ignored.
		try{
			Gson gson   = new Gson();			
			Result result = gson.fromJson(resultStr, Result.class);
			if(result!=null && result.getErrorCode()!=null
					&& result.getErrorCode().equals("ACK")){
				
				bindedMobile     = result.getBindedMobile();			
				userSig          = result.getUserSig();
				expireTime       = result.getExpireTime();
				identifier = result.getIdentifier();
				// accountNo is set only here; an empty identifier leaves its earlier value in
				// place.
				if(!TextUtils.isEmpty(identifier)){
					accountNo = identifier;
				}
				
				//保存患者信息
				JSONObject jsonObj = new JSONObject(resultStr);
				if(jsonObj.has("patientInfo")){					
					String patientInfo = jsonObj.getString("patientInfo");
					SharedPreferences.Editor editor = sharedata.edit();    
	                // Stored under a key that ends with the account, so each account keeps its own
	                // patient data.
	                editor.putString("patientInfo" + accountNo, patientInfo);	   				
	                editor.commit();
				}
				handler.sendEmptyMessage(6);
				
			}else{
				handler.obtainMessage(5, result.getMessage()).sendToTarget();
			}
		}catch(Exception e){
			
		}
	}	

	/**
	 * 微信code解析成功后
	 * @param resultStr
	 */
	private void afterParseUserInfo(String resultStr){
		
		// getString throws if a key is missing, and the catch only prints the trace, so no error
		// is shown in that case.
		try {
			JSONObject jsonObject = new JSONObject(resultStr);			
			String errorCode = jsonObject.getString("errorCode");
			String errorMsg = jsonObject.getString("errorMsg");
			if(errorCode.equals("ACK")){
				unionId = jsonObject.getString("unionId");
				openId = jsonObject.getString("openId");
				// The nickname is read from the "result" field.
				nickname = jsonObject.getString("result");
				
				loginByWinxin();
			}else{
				showErrorMsg(errorMsg);
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	
	
	private void afterLoginSuccess(){
		// Every key except "loginname" ends with the account, so several accounts keep separate
		// chat credentials.
		SharedPreferences.Editor editor = getSharedPreferences().edit();                						    
        editor.putString("loginname", accountNo);               	
        editor.putString("IMUserSig_"+accountNo, userSig);   			
        editor.putString("IMUserSigExpireTime_"+accountNo, expireTime);    			        
        if(bindedMobile==null){
        	// A missing bound-mobile flag is stored as "0".
        	bindedMobile = 0;
        }       
        editor.putString("IM_USER_BINDMOBILE_"+accountNo, ""+bindedMobile);
        editor.commit(); 
        
        // Sets the chat user singleton so later screens can sign in to chat with these values.
        UserInfo.getInstance().setId(accountNo);
        UserInfo.getInstance().setUserSig(userSig);
		 
        GoToIndex();
	}

    private void gotoLogin(Context context){
		
		
		mobile = accountNoEt.getText().toString().trim();
		// The password field holds the SMS code in this flow.
		validateCode = password.getText().toString().trim();
		
		// 用户名为空

		if ((mobile == null) || mobile.trim().equals("")) {
			showErrorMsg("请输入手机号");
			return;
		}

		
		if ((validateCode == null) || (validateCode.trim().equals(""))) {
			showErrorMsg("请输入短信验证码");
			return;
		}
		
		if (!NetworkUtil.isNetworkAvail(this)) {
			showErrorMsg("请检查网络连接是否正常");
			return;
		}
		
		// The loading dialog stays until the handler receives its next message, since
		// handleMessage hides it first.
		showLoadingDialog("登录中");
		// The login request is blocking, so it runs on its own thread rather than the main thread.
		new UserConfirmThread().start();
		
	}	
	
    @Override
    protected void onDestroy() {
    	// The dialog is dismissed and the receiver registered in onCreate is unregistered before
    	// the activity goes away.
    	if(forceDialog!=null){
    		forceDialog.dismiss();
    	}
        unregisterReceiver(wxReceiver);
        super.onDestroy();
    }
    
    private void GoToIndex() {	
    	
		// The key defaults to true, so an account with no stored flag goes to LoadingActivity, and
		// any other account goes to IndexActivity; both paths finish this screen.
		Boolean isFirstRun = Boolean.valueOf(sharedata.getBoolean("emchatfirstuse"+accountNo, true));	
		if (isFirstRun){ 
			Intent intent = new Intent(this, LoadingActivity.class); 	
            intent.putExtra("USERID", accountNo);
        	intent.putExtra("initChatListnerer", "Y");
            startActivity(intent); 			
			this.finish();	
		}else{
			Intent intent = new Intent(this, IndexActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("USERID", accountNo);
        	intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);		
			this.finish();
		}	 		
	}	
	

    
  //-------------------------------------------------子线程------------------------------------------------------------//
	// 提交用户数据
	private class UserConfirmThread extends Thread {
		@Override
		public void run() {		
			// A non-null response goes to the main thread as message 12; an exception posts
			// message 5 with a network error text.
			try {						
				Map<String, String> params = new HashMap<String, String>();							
				params.put("fromAccountType", "patient");					
				params.put("mobile", mobile);		
				params.put("validateCode", validateCode);	
				params.put("opt", opt);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/im/loginByMobile.action", params);

				if(resultStr!=null){
					Message msgToHandler = handler.obtainMessage(12);
					msgToHandler.getData().putString("resultStr", resultStr);		
					handler.sendMessage(msgToHandler);
					return;
					
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(5, "网络异常,请稍后重试").sendToTarget();
			}

			super.run();
		}

	}
	
	
	
	
	private void parseWeixinInfo(){
		new parseWeixinUserInfoThread().start();
	}
	
	private void loginByWinxin(){
		new loginbyweixinThread().start();
	}
	
	private class parseWeixinUserInfoThread extends Thread{
		@Override
		public void run() {
			super.run();
			
			String errorMsg = "更新失败";
			// A non-null response goes out as message 11; a null response or an exception falls
			// through to message 10, with the network text only when an exception occurred.
			try {
				Map<String, String> params = new HashMap<String, String>();	
				params.put("fromAccountType", "patient");
				
				params.put("code", wxCode);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.service.example/im/parseAppUserInfo.action", params);

				if(resultStr!=null){
					Message msgToHandler = handler.obtainMessage(11);
					msgToHandler.getData().putString("resultStr", resultStr);
					handler.sendMessage(msgToHandler);
					
					return;
				}			
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			
			Message msgToHandler = handler.obtainMessage(10);
			msgToHandler.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msgToHandler);
			
		}
	}
	
	private class loginbyweixinThread extends Thread{
		@Override
		public void run() {
			super.run();
			
			String errorMsg = "更新失败";
			// Same pattern as the parse thread, but a successful response goes out as message 12
			// and reuses the mobile-login handling in afterGetUserInfo.
			try {
				Map<String, String> params = new HashMap<String, String>();	
				params.put("fromAccountType", "patient");
				
				params.put("unionId", unionId);
				params.put("nickName", nickname);
				params.put("appOpenId", openId);
				
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.service.example/im/loginByWeixin.action", params);

				if(resultStr!=null){
					Message msgToHandler = handler.obtainMessage(12);
					msgToHandler.getData().putString("resultStr", resultStr);
					handler.sendMessage(msgToHandler);
					
					return;
				}			
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			
			Message msgToHandler = handler.obtainMessage(10);
			msgToHandler.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msgToHandler);
			
		}
	}
	
	
	
	class wxAuthFinishReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A missing extra becomes "", so it falls through to the failure toast.
			String resultCode = intent.getStringExtra("resultCode");
			
			if(resultCode==null)
				resultCode = "";
			
			
			if(resultCode.equals("success")){
				// Saves the code before starting the thread that sends it to the server.
				wxCode = intent.getStringExtra("wxCode");
				
				parseWeixinInfo();
				
			}
			else if(resultCode.equals("cancel")){
				Toast.makeText(context, "微信登录取消", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(context, "微信登录失败", Toast.LENGTH_SHORT).show();
			}
			
		}  
    }
	
	
	//----------------------------------handler区域-----------------------------//
	
	static class MyHandler extends Handler {		
        WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity activity) {
           mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	
        	// Messages that arrive after the activity has been collected are dropped.
        	LoginActivity activity = mActivity.get();
            if(activity==null){
            	return;
            }
            
            // Runs before every case, so any result, success or error, ends the loading dialog.
            activity.hideLoadingDialog();
            
            // 1 shows a toast, 2 ticks the countdown, 5 shows msg.obj as an error, 6 finishes
            // login, 10 shows the bundled errorMsg, 11 handles the parsed Weixin data, 12 handles
            // a login response and 13 applies the audit flag.
            switch (msg.what) {
            case 1:
            	activity.showToast();
                break;
            case 2:
            	if(activity!=null)
            		activity.counting();
            	else
            		Toast.makeText(activity, "倒计时错误", Toast.LENGTH_SHORT).show();
                break;
            case 5:	
            	activity.showErrorMsg((String) msg.obj);
	            break;
            case 6: //用户验证成功 
            	activity.afterLoginSuccess();
            	break;
            case 7:	
            	activity.GoToIndex();	            
                break;
            case 8:	
            	Toast.makeText(activity, "登陆聊天服务器失败", Toast.LENGTH_SHORT).show();              
                break;
            case 9:
            	activity.gotoLogin(activity);
            	break;
            case 10:
            	activity.showErrorMsg(msg.getData().getString("errorMsg"));
            	break;
            case 11:	
            	String resultStr11 = msg.getData().getString("resultStr");
            	activity.afterParseUserInfo(resultStr11);
            	break;
            case 12:	
            	String resultStr12 = msg.getData().getString("resultStr");  	
            	activity.afterGetUserInfo(resultStr12);
            	break;
            
            case 13:
            	boolean auditing = msg.getData().getBoolean("auditing");
            	activity.handleMobileForm(auditing);
            	break;
            }
        }
    }	
	
}
