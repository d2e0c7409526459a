/*
 * Shows the supplier account's balance and total income, fetched again on every resume. onCreate
 * makes the handler, and onCreateView injects the annotated views and reads the account name, hide
 * flag and binding state from the "data" preferences. onResume starts a background thread that
 * posts the account name to the gateway and hands the raw reply, or an error text, to MyHandler on
 * the main thread. MyHandler then calls updateBalanceInfo or shows a toast. The binding state and
 * nickname refreshed from the reply are later passed to the settings screen from click.
 */
package com.cyvonor.supplier.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.supplier.activity.AppSettingActivity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {
	/**
	 * Fields marked with ViewInject are bound by FinalActivity.initInjectedView in onCreateView,
	 * and the click attribute routes taps to the click method.
	 */
	@ViewInject(id=R.id.balance_tv)
	private TextView balanceTV;//账户余额控件

	@ViewInject(id=R.id.tv_tixian)
	private TextView tiXianTv;//提现控件

	@ViewInject(id=R.id.tv_total_income)
	private TextView totalIncomeTV;
	private String bankAccountsString = "";//绑定的银行卡列表
	private String withdrawDaysTip = "";//提现规则说明
	private String withdrawTip;//提现规则说明
	private boolean availWithdraw = false;
	private String accountNo;
	private String orderNum;//账户余额
	private String totalIncome;//总收入
	private Context context;
	private SharedPreferences sharedata;
	private MyHandler handler;
	/**
	 * Starts at 0 until the preferences or a server reply supply a value.
	 */
	private int weixinBinded = 0;
	private String wxNickname = "";
	private String withdrawWay = "";//提现方式

	@ViewInject(id=R.id.rl_hidebalance,click="click")
	private ImageView hideBalanceRL;//隐藏余额图标

	@ViewInject(id=R.id.rl_weixin,click="click")
	private RelativeLayout settingRL;//设置按钮布局

	@ViewInject(id=R.id.btn_ll,click="click")
	private RelativeLayout expressRL;

	@ViewInject(id=R.id.toback,click="click")
	private ImageView backIV;

	private boolean hideBalance = true;//是否隐藏余额

	protected Activity mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The context is captured here because onCreateView reads preferences through it.
		this.context = getActivity();
		super.onCreate(savedInstanceState);
		// The handler must exist before onResume starts the balance thread that posts to it.
		handler = new MyHandler(AccountFragment.this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		FinalActivity.initInjectedView(this, view);
		sharedata = SupplierApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		hideBalance = sharedata.getBoolean("hideBalance", true);//设置默认隐藏余额
		weixinBinded = sharedata.getInt("isWenxinBinded", 0);
		return view;
	}

	@Override
	public void onResume() {
		// Reloading on every resume refreshes the figures after returning from other screens.
		loadBalanceInfo();
		super.onResume();
	}

	private void initView() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	private void loadBalanceInfo() {
		// Each call starts a new thread, so overlapping resumes each deliver their own message.
		GetBalanceThread getBalanceThread = new GetBalanceThread();
		getBalanceThread.start();
	}

	private class GetBalanceThread extends Thread{
		@Override
		public void run() {
			super.run();
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				// synPost blocks this worker thread until the reply arrives, which is why it runs
				// off the main thread; any exception here is turned into the error message below.
				String resultJsonStr = WebRequestUtils.getInstance(getActivity()).synPost("https://gateway-host.example/gateway/getSupplierAccountBalance.action", params);
				Log.d("\u8bf7\u6c42\u8fd4\u56de",resultJsonStr);
				// Views may only be touched on the main thread, so the reply travels in the
				// message's Bundle under resultJsonStr.
				Message msgSuc = handler.obtainMessage(MyHandler.MSG_SUCCESS_GET_BALANCE_INFO);
				msgSuc.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msgSuc);
			}catch(Exception e){
				e.printStackTrace();
				Message msgError = handler.obtainMessage(MyHandler.MSG_ERROR);
				msgError.getData().putString("errorMsg", "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u518d\u8bd5");
				handler.sendMessage(msgError);
			}
		}
	}

	private void showErrorMsg(String msgError) {
		Toast.makeText(getActivity(), msgError, Toast.LENGTH_SHORT).show();
	}

	//更新余额信息等
	private void updateBalanceInfo(String retJsonString){
		// An empty reply leaves the previous figures on screen.
		if(TextUtils.isEmpty(retJsonString)){
			return;
		}
		try {
			JSONObject retJsonObj = new JSONObject(retJsonString);
			if(!retJsonObj.has("errorCode"))
				return;//如果没有错误代码，则返回
			// Only errorCode ACK counts as success; any other code shows the server's message
			// while the fragment still has a context.
			if(!"ACK".equals(retJsonObj.getString("errorCode"))){
				String msg = retJsonObj.getString("message");
				if(getContext() != null)
					Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
				return;
			}
			// Both values are re-formatted by number parsing, e.g. orderNum "0042" shows as 42 and
			// totalIncome "15" shows as 15.0.
			orderNum = ""+Long.valueOf(retJsonObj.getString("orderNum"));
			totalIncome = ""+Double.valueOf(retJsonObj.getString("totalIncome"));
			totalIncomeTV.setText(totalIncome);
			balanceTV.setText(orderNum);
			// Optional fields keep their previous values when absent from the reply.
			if(retJsonObj.has("weixinBinded"))
				weixinBinded = retJsonObj.getInt("weixinBinded");
			if(retJsonObj.has("withdrawWay"))
				withdrawWay = retJsonObj.getString("withdrawWay");
			if(retJsonObj.has("wxNickname"))
				wxNickname = retJsonObj.getString("wxNickname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only rl_weixin acts; btn_ll and toback do nothing, and rl_hidebalance reaches no case.
	 */
	public void click(View view){
		Intent intent=new Intent();
		switch(view.getId()){
			case R.id.btn_ll:
				break;
			case R.id.toback:

				break;
			case R.id.rl_weixin:
				// mainActivity is set in onAttach, which runs before any tap can arrive.
				intent.setClass(mainActivity, AppSettingActivity.class);
				intent.putExtra("weixinBinded", weixinBinded);
				intent.putExtra("wxNickname", wxNickname);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = activity;
	}

	/**
	 * Static with a WeakReference so a pending message does not keep a destroyed fragment alive;
	 * messages that arrive after it has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		public final static int MSG_SUCCESS_GET_BALANCE_INFO = 0x01;//成功获取余额信息
		public final static int MSG_ERROR = 0x02;
		WeakReference<AccountFragment> mActivity;
		MyHandler(AccountFragment activity) {
			mActivity = new WeakReference<AccountFragment>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			AccountFragment theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case MSG_SUCCESS_GET_BALANCE_INFO:
					theActivity.updateBalanceInfo(msg.getData().getString("resultJsonStr"));
					break;
				case MSG_ERROR:
					theActivity.showErrorMsg(msg.getData().getString("errorMsg"));
					break;
				default:
					break;
			}
		}
	}


}
