/*
 * Lets the logged-in doctor send either an SMS invitation to a colleague or an in-app friend
 * request, chosen by the "sendType" intent extra ("sms" or "im"). On creation it reads the login
 * name from the "data" preferences, fills the title and target fields from the intent, and starts
 * a background thread that asks the gateway for default invitation text. Tapping submit shows a
 * confirmation dialog, and confirming shows a loading dialog and starts the send thread for that
 * mode. Every worker thread reports back through MyHandler on the main thread: what 3 fills the
 * text box, what 1 opens a success dialog that finishes with RESULT_OK, and what 2 shows a toast.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorFriendInviteActivity extends BaseActivity {

	/**
	 * The click = "click" attribute routes taps on this view to the public click(View) method by
	 * name, so renaming that method breaks the binding.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	
	@ViewInject(click = "click", id = R.id.btn_submit)
	private Button btnSubmit;
	
	@ViewInject(id = com.cyvonor.supplier.R.id.title_tv)
	private TitleTextView tvTitle;
	
	@ViewInject(id = R.id.et_content)
	private EditText etContent;
	
	private Context context;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	/**
	 * Holds the trimmed text box contents captured when submit is tapped; only the IM request
	 * sends it, as "content".
	 */
	private String newContent = "";
	private String oriContent = "";
	/**
	 * Kept as a field so the confirm listener can dismiss it and onDestroy can close it if it is
	 * still showing.
	 */
	private DialogMsgOpt forceDialog;
	private MyHandler handler;
	/**
	 * Replaced on each submit; the listeners dismiss whatever this field holds when they run.
	 */
	private DialogSelect existDialog;
	private String mobile;
	private String fullName;
	private String sendType;
	private boolean submitUpdate = true;
	/**
	 * Set only in SMS mode, and put into a request only when it is not blank.
	 */
	private String initDoctorId;
	/**
	 * Set only in IM mode; the content request sends "" in its place when it is null.
	 */
	private String toAccountNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_doctor_friend_invite);
    	
    	context = this;
    	sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
    	// Falls back to "" when no login name is stored, and that value is then sent as
    	// fromAccountNo.
    	doctorAccountNo = sharedata.getString("loginname", "");
    	sharedata.getString("doctor" + doctorAccountNo, "");
    	sendType = getIntent().getStringExtra("sendType");
    	// A missing extra becomes "" so the equals calls here and in click cannot throw; any value
    	// other than "sms" or "im" leaves the title unchanged and makes submit do nothing.
    	if(sendType == null) {
    		sendType = "";
    	}
    	if(sendType.equals("sms")) {
    		tvTitle.setText("邀请同行");
    		mobile = getIntent().getStringExtra("mobile");
    		fullName = getIntent().getStringExtra("fullName");
    		initDoctorId = getIntent().getStringExtra("initDoctorId");
    		// The box starts empty and is filled only if the content request returns ACK.
    		etContent.setText("");
    	} else if (sendType.equals("im")) {
    		toAccountNo = getIntent().getStringExtra("toAccountNo");
    		etContent.setText("");
    		tvTitle.setText("好友验证");
    	}
    	// Created before the loading thread starts, because that thread posts its result through
    	// this field.
    	handler = new MyHandler(DoctorFriendInviteActivity.this);
    	new loadSendContentThread().start();
	}
	
	public void click(View v){
        switch (v.getId()) {
        case R.id.toback:
            finish();
            break;
        case R.id.btn_submit:
        	if(sendType.equals("sms")) {
        		selectSMSInvite();
        	} else if(sendType.equals("im")) {
        		selectIMInvite();
        	}
            break;
        }
    }
	
	/**
	 * Reads the text before the dialog opens, so the request carries what the box held when submit
	 * was tapped.
	 */
	private void selectIMInvite() {
		newContent = etContent.getText().toString().trim();

		existDialog = new DialogSelect(context, "确定发送加好友邀请吗？",
				"", "确定", "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// rl_cancel and rl_confirm are the button ids inside the DialogSelect
						// layout; only confirm goes on to send.
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							sendIMInvite();
							break;
						}
					}
				});
		existDialog.show();
		
	}
	
	private void sendIMInvite() {
		// MyHandler hides this loading dialog when the send thread posts what 1 or what 2.
		showLoadingDialog("发送中...");
		new sendIMInviteThread().start();
	}
	
	private void selectSMSInvite() {
		newContent = etContent.getText().toString().trim();

		existDialog = new DialogSelect(context, "确定发送邀请同行短信吗？",
				"", "确定", "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							sendSMSInvite();
							break;
						}
					}
				});
		existDialog.show();
		
	}
	
	private void sendSMSInvite() {
		showLoadingDialog("发送中...");
		new sendSmsInviteThread().start();
	}
	
	@Override
	protected void onDestroy() {
		// Dialogs still showing when the activity is destroyed are dismissed first so their
		// windows are not leaked.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread for what 3 and replaces the text only when errorCode is "ACK". A
	 * missing errorCode or message field throws JSONException, which is logged, and the box keeps
	 * its current text.
	 */
	private void afterGetItemsSuccess(String json) {
    	if (TextUtils.isEmpty(json)) {
			return;
		} else {
			JSONObject jo;
	        try {
	            jo = new JSONObject(json);
	            String code  = jo.getString("errorCode");
	            // For example, {"errorCode":"ACK","message":"Hello"} puts Hello in the box, while
	            // {"errorCode":"FAIL"} leaves the box unchanged.
	            if (!Util.isEmpty(code) && code.equals("ACK")){
	            	String msg = jo.getString("message");
	            	etContent.setText(msg);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }   
		}
    	

    }
	
	/**
	 * Posts the account, mode, target and optional initDoctorId to get the default text. Only a
	 * non-null response is forwarded, as what 3; on a null response or an exception nothing is
	 * posted and the box stays empty.
	 */
	private class loadSendContentThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                String url = "http://api.clinic.example/gateway/getInviteMsgContent.action";
                Map<String, String> jsonParamMap = new HashMap<String, String>();
                jsonParamMap.put("fromAccountNo", doctorAccountNo);
                jsonParamMap.put("sendType", sendType);
                jsonParamMap.put("toAccountNo", toAccountNo == null ? "" : toAccountNo);
                if (!UtilString.isBlank(initDoctorId)) {
                	jsonParamMap.put("initDoctorId", initDoctorId);
                }
                String jsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(url, jsonParamMap);
                if (jsonStr != null) {
                	Message msg = handler.obtainMessage(3);
					msg.getData().putString("resultJsonStr", jsonStr);
					handler.sendMessage(msg);
					return;
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Posts the sender account, the invitee's mobile and full name, plus initDoctorId if present.
	 * The reply is parsed with Gson into Result, where errorCode "ACK" means success.
	 */
	private class sendSmsInviteThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Starts as the default failure text. It is replaced by a non-empty server message, or
            // by the network-error text if an exception is caught, and it stays the default when
            // the response is null.
            String errorMsg = "更新失败";
    		boolean mIsSucc = false;
            try {
                String url = "http://api.clinic.example/gateway/doctorSendInviteSms.action";

                Map<String, String> jsonParamMap = new HashMap<String, String>();
               	jsonParamMap.put("fromAccountNo", doctorAccountNo);
               	jsonParamMap.put("mobile", mobile);
                jsonParamMap.put("fullName", fullName);
                if (!UtilString.isBlank(initDoctorId)) {
                	jsonParamMap.put("initDoctorId", initDoctorId);
                }
                
                String jsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(url, jsonParamMap);
                if (jsonStr != null) {
                	Gson gson = new Gson();
    				Result result = gson.fromJson(jsonStr, Result.class);
    				if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
    					handler.sendEmptyMessage(1);
    					mIsSucc = true;
    				} else {
    					errorMsg = result.getMessage();
                        if (TextUtils.isEmpty(errorMsg)) {
                        	errorMsg = "更新失败";
						}
    				}
				}
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            // Every run that does not reach success posts what 2, so the loading dialog is hidden
            // on failure as well.
            if (!mIsSucc) {
            	Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(msg);
			}
        }
    }
	
	/**
	 * Shows the success dialog, and its confirm button sets RESULT_OK before finishing, so a
	 * caller that started this screen for a result can tell the invite was sent.
	 */
	private void processAfterUpdateSuccess() {
        forceDialog = new DialogMsgOpt(context, "发送成功", "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        forceDialog.show();
    }
	
	// what: 1 = send succeeded, 2 = send failed, 3 = invite content loaded
	static class MyHandler extends Handler{
		/**
		 * A weak reference lets a destroyed activity be collected while worker messages are still
		 * queued; such messages are dropped once it is gone.
		 */
		WeakReference<DoctorFriendInviteActivity> mActivity;
		 
        MyHandler(DoctorFriendInviteActivity activity) {
            mActivity = new WeakReference<DoctorFriendInviteActivity>(activity);
        }
        
		@Override
		public void handleMessage(Message msg) {
			DoctorFriendInviteActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if(theActivity != null) {
				// Runs for every message code, including 3, before the switch.
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
			case 1:
				theActivity.processAfterUpdateSuccess();
		        break;
			case 2:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 3:	
				theActivity.afterGetItemsSuccess(msg.getData().getString( "resultJsonStr"));
	            break;
			default:
				break;
			}
		}
	}

	/**
	 * Same flow as the SMS thread, but it posts the target account and the captured text to the
	 * add-friend endpoint and uses the same failure-message rules.
	 */
	private class sendIMInviteThread extends Thread {
	        @Override
	        public void run() {
	            super.run();
	            String errorMsg = "更新失败";
	    		boolean mIsSucc = false;
	            try {
	                String url = "http://api.clinic.example/gateway/doctorAddFriend.action";

	                Map<String, String> jsonParamMap = new HashMap<String, String>();
	                jsonParamMap.put("fromAccountNo", doctorAccountNo);
	                jsonParamMap.put("toAccountNo", toAccountNo);
	                jsonParamMap.put("content", newContent);
	                
	                String jsonStr = WebRequestUtils.getInstance(
	                        getApplicationContext()).synPost(url, jsonParamMap);
	                if (jsonStr != null) {
	                	Gson gson = new Gson();
	    				Result result = gson.fromJson(jsonStr, Result.class);
	    				if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
	    					handler.sendEmptyMessage(1);
	    					mIsSucc = true;
	    				} else {
	    					errorMsg = result.getMessage();
	                        if (TextUtils.isEmpty(errorMsg)) {
	                        	errorMsg = "更新失败";
							}
	    				}
					}
	            } catch (Exception e) {
	                e.printStackTrace();
	                errorMsg = "网络异常，请稍后重试";
	            }
	            if (!mIsSucc) {
	            	Message msg = handler.obtainMessage(2);
					msg.getData().putString("errorMsg", errorMsg);
					handler.sendMessage(msg);
				}
	        }
	    }
}
