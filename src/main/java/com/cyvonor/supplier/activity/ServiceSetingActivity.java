/*
 * Shows the service settings screen, where two rows open further settings screens and a switch
 * controls whether the pharmacist accepts patient transfers. The switch value is cached in
 * SharedPreferences under a key built from the login name. onCreate shows the cached value, then a
 * background thread fetches the server's value. Toggling flips the value at once, and a second
 * thread sends it to the server. Both threads report through MyHandler on the main thread: message
 * 4 stores acceptPatientTransfer locally and redraws the switch, and message 3 shows an error
 * toast.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务设置
 *
 */
public class ServiceSetingActivity extends BaseActivity{

	private Context context;
	//返回按钮
	@ViewInject(id=R.id.toback,click="click")
	private TitleImageView toBack;
	//药品服务设置按钮
	@ViewInject(id=R.id.rl_medical_service,click="click")
	private RelativeLayout mecicalRl;
	//咨询设置按钮
	@ViewInject(id=R.id.rl_consult_setting,click="click")
	private RelativeLayout llConsultSet;
	@ViewInject(id=R.id.v_switch_1,click="click")
	private SwitchView vSwitch1;//接单开关
	private boolean switchOpened;//是否打开接单
	private MyHandler handler;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	/**
	 * 0 means transfers are off, and initSwitchView treats any other value as on. It is written by
	 * the UI and by both worker threads.
	 */
	private Integer acceptPatientTransfer = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_service_setting);
		context =ServiceSetingActivity.this;
		handler=new MyHandler(this);
		//获取本地药师的accountNo
		sharedata = this.getSharedPreferences("data",Context.MODE_PRIVATE);
		doctorAccountNo=sharedata.getString("loginname", "");

		//初始读取本地接单设置
		acceptPatientTransfer = sharedata.getInt("acceptTransferPatientOpen_"+doctorAccountNo,0);
		//初始化开关相关样式
		initSwitchView();
		//加载药师配置信息
		loadDoctorInfoThread t = new loadDoctorInfoThread();
		t.start();
	}
	//View按钮统一事件处理方法
	public void click(View v){
		switch(v.getId()){
			case R.id.toback:
				finish();
				break;
			case R.id.rl_medical_service://药品服务设置
				startActivity(new Intent(context, MedicalServiceSetingActivity.class));
				break;
			case R.id.rl_consult_setting://咨询设置
				startActivity(new Intent(context, ConsultSetingActivity.class));
				break;
			case R.id.v_switch_1:
				//取反
				switchOpened=!switchOpened;
				// The switch changes before the server answers. If the update fails, only a toast
				// appears, and the stored preference keeps the old value until a later successful
				// call.
				vSwitch1.setOpened(switchOpened);
				if(switchOpened){
					acceptPatientTransfer = 1;
					initSwitchView();
				}else{
					acceptPatientTransfer = 0;
					initSwitchView();
				}
				//同步服务器接单设置
				updateServiceSettingThread t = new updateServiceSettingThread();
				t.start();
				break;
			default:
				break;
		}
	}
	/**
	 * 读取药师接单设置
	 */
	private class loadDoctorInfoThread extends Thread{
		@Override
		public void run() {
			super.run();
			String errorMsg = "更新失败";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo",doctorAccountNo);
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				//获取药师信息
				String data = web.synPost("https://m.pharmacy.example/gateway/getDoctorInfo.action", params);
				if(data!=null){//请求成功
					try {
						JSONObject json = new JSONObject(data);
						String errorCode = json.getString("errorCode");
						// A parsed reply returns without any message unless it is ACK with the
						// field present, so a rejected query leaves the cached value on screen. A
						// missing errorCode throws JSONException and reports the network error
						// text.
						if(errorCode.equals("ACK") && json.has("acceptPatientTransfer")){
							acceptPatientTransfer = json.getInt("acceptPatientTransfer");
							handler.sendEmptyMessage(4);
						}
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			// Reached only for a null reply or an exception.
			Message msgResult = handler.obtainMessage(3);
			msgResult.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msgResult);
		}
	}

	/**
	 * 同步服务器接单设置
	 */
	private class updateServiceSettingThread extends Thread{
		@Override
		public void run() {
			super.run();
			String errorMsg = "更新失败";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo",doctorAccountNo);
				params.put("acceptPatientTransfer",acceptPatientTransfer+"");
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				//修改接单设置
				String data = web.synPost("http://m.pharmacy.example/gateway/updateAcceptPatientTransfer.action", params);
				if(data!=null){//请求成功
					try {
						JSONObject json = new JSONObject(data);
						String errorCode = json.getString("errorCode");
						// The server's errorMsg is read before the ACK check, so a rejected update
						// shows the server's text. If that field is missing, the JSONException
						// path reports a generic message instead.
						errorMsg = json.getString("errorMsg");
						if(errorCode.equals("ACK")){
							//更新界面
							handler.sendEmptyMessage(4);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msgResult = handler.obtainMessage(3);
			msgResult.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msgResult);
		}
	}

	//初始化订单接单开关相关样式
	private void initSwitchView() {
		// Derives switchOpened from acceptPatientTransfer so the two always agree after a refresh.
		if(acceptPatientTransfer==0){
			//关闭接单
			switchOpened=false;
		}else{
			//开启接单
			switchOpened=true;
		}
		vSwitch1.setOpened(switchOpened);
	}
	/**
	 * Holds the activity weakly so queued messages from the worker threads do not keep a closed
	 * screen alive; messages that arrive after it is collected are dropped. Every message first
	 * calls hideLoadingDialog.
	 */
	static class MyHandler extends Handler{
		WeakReference<ServiceSetingActivity> mActivity;
		MyHandler(ServiceSetingActivity activity){
			mActivity = new WeakReference<ServiceSetingActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final ServiceSetingActivity theActivity = mActivity.get();
			if(theActivity==null)
				return;
			theActivity.hideLoadingDialog();
			switch(msg.what){
				case 3:
					//请求数据异常，提示信息
					String errorMsg = msg.getData().getString("errorMsg");
					Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					//更新本地显示效果
					theActivity.updateLocalSetting();
					break;
			}
		}
	}
	/**
	 * commit writes synchronously on the main thread, so the cached value is stored before the
	 * switch is redrawn.
	 */
	private void updateLocalSetting() {
		// 保存本地存储
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putInt("acceptTransferPatientOpen_"+doctorAccountNo, acceptPatientTransfer);
		editor.commit();
		//重新初始化样式
		initSwitchView();
	}
}
