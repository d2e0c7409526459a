/*
 * Entry screen with two ways to add colleagues: one row opens DoctorFriendSendTypeActivity and the
 * other opens DoctorListActivity. On creation it reads the login name from the "data" preferences
 * and starts a thread that asks the gateway for invitation tips. A non-null reply reaches the main
 * thread through MyHandler as what 5 and is parsed there. On "ACK" its "summary" is shown below
 * the options; otherwise the server's errorMsg is shown as a toast.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorFriendInviteWayActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;
	
	@ViewInject(click = "click", id = R.id.rl_system_doctor)
	private RelativeLayout systemDoctorRL;
	
	@ViewInject(click = "click", id = R.id.rl_doctor_invite)
	private RelativeLayout doctorInviteRL;
	
	@ViewInject(id = R.id.tv_invite_summary)
	private TextView summaryTV;
	
	private Context context;
	private MyHandler handler;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private Doctor doctor;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_doctor_friend_invite_way);
    	
    	context = this;
    	// Created before the tips thread starts, because that thread posts through this field.
    	handler = new MyHandler(DoctorFriendInviteWayActivity.this);
    	sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
    	// Falls back to "" when no login name is stored, and the tips request is sent anyway.
    	doctorAccountNo = sharedata.getString("loginname", "");
    	new GetDoctorInviteTipsThread().start();
	}
	
	/**
	 * The back button finishes the screen, and each row starts its own activity without waiting
	 * for a result.
	 */
	public void click(View v){
        switch (v.getId()) {
        case R.id.toback:
            finish();
            break;
        case R.id.rl_doctor_invite:
        	Intent intent = new Intent();
	        intent.setClass(this, DoctorFriendSendTypeActivity.class);
	        startActivity(intent);
            break;
        case R.id.rl_system_doctor:
        	Intent intent2 = new Intent();
	        intent2.setClass(context, DoctorListActivity.class);
	        startActivity(intent2);
            break;
        }
    } 
	
	/**
	 * Runs on the main thread for what 5. For example, {"errorCode":"ACK","summary":"Tip"} shows
	 * Tip, an ACK reply without "summary" clears the text, and
	 * {"errorCode":"E1","errorMsg":"Busy"} shows Busy as a toast. Missing errorCode, or errorMsg
	 * on a non-ACK reply, throws JSONException, which is logged.
	 */
	private void afterGetItemsSuccess(String json) {
    	if (TextUtils.isEmpty(json)) {
			return;
		} else {
			Log.e("===", json);
			JSONObject jo;
	        try {
	            jo = new JSONObject(json);
	            String code  = jo.getString("errorCode");
	            if (!Util.isEmpty(code) && code.equals("ACK")){
	            	if (jo.has("summary")) {
	            		summaryTV.setText(jo.getString("summary"));
					} else {
						summaryTV.setText("");
					}

	            } else {
	            	Toast.makeText(DoctorFriendInviteWayActivity.this,
							jo.getString("errorMsg"), Toast.LENGTH_SHORT).show();
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }   
		}
    	

    }
	
	/**
	 * A non-null response is posted as what 5 and the thread returns. A null response or an
	 * exception falls through and posts what 3 with a failure text instead.
	 */
	private class GetDoctorInviteTipsThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "http://api.clinic.example/gateway/getDoctorInviteFriendTips.action";
                Map<String, String> jsonParamMap = new HashMap<String, String>();
                jsonParamMap.put("fromAccountNo", doctorAccountNo);
                String jsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(url, jsonParamMap);
                if (jsonStr != null) {
                	Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", jsonStr);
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
	
	// what: 5 = invite tips loaded
	static class MyHandler extends Handler{
		/**
		 * A weak reference lets the activity be collected after it is destroyed; messages that
		 * arrive after that are ignored.
		 */
		WeakReference<DoctorFriendInviteWayActivity> mActivity;
		 
        MyHandler(DoctorFriendInviteWayActivity activity) {
            mActivity = new WeakReference<DoctorFriendInviteWayActivity>(activity);
        }
        
		@Override
		public void handleMessage(Message msg) {
			DoctorFriendInviteWayActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Only code 5 is acted on here; every other code reaches the default branch.
			switch (msg.what) {
			case 5:	
				theActivity.afterGetItemsSuccess(msg.getData().getString( "resultJsonStr"));
	            break;
			default:
				break;
			}
		}
	}
}
