/*
 * Shows the logged-in doctor's invitation offer, the price and description of the first invite
 * option, with buttons to go back, open a share board for inviting, or open the invite list. On
 * create it reads the login name from the "data" preferences and fills the views from a cached
 * doctor JSON if one exists. It then requests fresh doctor info whenever the network is available.
 * The reply arrives in onSuccess, which parses it, posts message 2 so the handler calls initView,
 * and writes the response back to the cache.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Implementing the callback lets the post in loadDoctor report its result through onSuccess and
 * onFailure.
 */
public class InviteDoctorActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	
	/**
	 * Login name from preferences, empty if none is stored; it suffixes every cache key and is
	 * sent as the request parameter.
	 */
	private String doctorAccountNo;
	
	private Context context;
	@ViewInject(id = R.id.tv_doctor_name)
	private TextView inviteTipTV;
	@ViewInject(id = R.id.tv_price_level_1)
	private TextView priceLevel1TV;
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backTV;
	
	@ViewInject(id = R.id.btn_invite_doctor, click = "click")
	private Button inviteBtn;
	
	@ViewInject(id = R.id.tv_invite_list, click = "click")
	private TextView inviteListTV;
	
	/**
	 * Set in initDoctor before the request goes out, so onSuccess can store it as the cache date.
	 */
	private String today;
	
	private SharedPreferences sharedata;
	
	private Doctor doctor;
	private MyHandler handler;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite_doctor);
		context = this;
		handler = new MyHandler(this);
		// Must be assigned before initDoctor, which reads both the login name and the cached
		// doctor from it.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		initDoctor();
	}
	/**
	 * 初始化医生
	 */
	private void initDoctor() {
		// The key joins the prefix and the account, so account "abc" gives "doctorabc".
		String jsonStr = sharedata.getString("doctor"+doctorAccountNo, "");
		if(!jsonStr.equals("")){
			Gson gson = new Gson();
			try{
				// On malformed JSON the stack trace is printed and doctor stays null, so initView
				// is skipped.
				doctor = gson.fromJson(jsonStr, Doctor.class);
			}catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if(doctor != null)
				initView();
		}
		String doctorupdatedate = sharedata.getString("doctorupdatedate"+doctorAccountNo, "");
		today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
		// 无论缓存是否为当天的，都重新加载医生信息
		loadDoctor(doctorAccountNo);
	}
	
	@Override
	public void onLoading(long count, long current) {
		
	}
	
	private void loadDoctor(String doctorAccountNo){
		// Without network it returns quietly and the screen keeps whatever the cache supplied.
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("doctorAccountNo", doctorAccountNo); 
		WebRequestUtils.getInstance(InviteDoctorActivity.this).asynPost("https://m.invite-service.example/gateway/getDoctorInfo.action", map, InviteDoctorActivity.this);
	}
	
	private void initView() {
		// Only the first entry is displayed; intValue drops any fraction, so a price of 99.5 shows
		// as "￥99".
		List<Doctor.InviteDoctor> list = doctor.getInviteDoctor();
		if(list != null){
			if(list.size()>0){
				priceLevel1TV.setText("￥" + list.get(0).getPrice().intValue());
				inviteTipTV.setText(list.get(0).getDescription());
			}else{
				// An empty list clears the price but leaves the description text unchanged.
				priceLevel1TV.setText("");
			} 
			if(list.size()>1){
			}else{
			}
		}
	}
	/**
	 * 处理点击事件
	 * 
	 * @param v
	 */
	public void click(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.btn_invite_doctor:
			it = new Intent();
			it.setClass(context,
					CustomShareBoard.class);
			it.putExtra("inviteOption", 2);
			it.putExtra("inviteDoctor", 1);
			it.putExtra("doctor", doctor);
			startActivity(it);
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			break;
		case R.id.tv_invite_list:
			it = new Intent();
			it.setClass(context,
					InviteDoctorListActivity.class);
			startActivity(it);
			break;
		}
	}
	@Override
	public void onSuccess(String url, String response) {
		// Compares against the requested URL so only the doctor-info reply is handled here.
		if(TextUtils.equals(url, "https://m.invite-service.example/gateway/getDoctorInfo.action")){
			Gson gson = new Gson();
			Log.e("获得医生信息", response);
			doctor = gson.fromJson(response, Doctor.class);
			// The view refresh goes through the handler, and 2 is the only code MyHandler acts on.
			handler.sendEmptyMessage(2);
			// Caching the raw response lets the next launch show it before the network reply
			// arrives.
			sharedata.edit().putString("doctor"+doctorAccountNo, response).putString("doctorupdatedate"+doctorAccountNo, today).putInt("isWenxinBinded", doctor.getWenxinBinded()).commit();
		}
		
	}


	@Override
	public void onFailure(String error) {
		
	}

	/**
	 * Holding the activity weakly lets it be collected while messages are pending; handleMessage
	 * then drops the message.
	 */
	static class MyHandler extends Handler {
		WeakReference<InviteDoctorActivity> mActivity;

		MyHandler(InviteDoctorActivity activity) {
			mActivity = new WeakReference<InviteDoctorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			InviteDoctorActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			switch (msg.what) {
			case 2:
				theActivity.initView();
				break;
			default:
				break;
			}
		}
	}
	
	
}
