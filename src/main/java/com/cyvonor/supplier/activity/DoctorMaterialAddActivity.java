/*
 * Lets a logged-in doctor request material to be mailed and sends that request to the server. The
 * province, city and address saved for this login name in the "data" preferences are restored, and
 * the doctor's name and mobile come from cached doctor JSON. Tapping the city row loads the
 * province and city lists once, using an async call to onSuccess, and then opens
 * LocationPickActivity. That picker returns indices into the four parallel lists. Submitting
 * validates the input, saves the location, and posts from a background thread. Every result
 * reaches the UI as a Message handled by MyHandler on the main thread.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorMaterialAddActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	@ViewInject(id = R.id.tv_doctor)
	private TextView doctorInfoTV;
	@ViewInject(id = R.id.tv_city)
	private TextView cityTV;
	@ViewInject(id = R.id.et_address)
	private EditText addressET;
	@ViewInject(id = R.id.et_content)
	private EditText memoET;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	@ViewInject(click = "click", id = R.id.rl_city)
	private RelativeLayout selectCityRL;
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	
	/**
	 * Request code that showLocation passes to startActivityForResult and that onActivityResult
	 * matches.
	 */
	private static final int FLAG_PICK_LOCATION=8;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private SharedPreferences sharedata;
	private String city, provinceId, province, cityId, address, doctorAccountNo,
	memo;
	/**
	 * Holds -1 when the starting intent has no "lookupId" extra, and startSendMsg refuses to
	 * submit in that case.
	 */
	private Long lookupId;
	private Context context;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_material_add);
		context=this;
		// The handler and lists are created before any click can start a load, because onSuccess
		// only appends to these lists and posts to this handler.
		handler = new MyHandler(this);
		provinceList = new ArrayList<String>();
		cityLists = new ArrayList<ArrayList<String>>();
		provinceIdList = new ArrayList<String>();
		cityIdLists = new ArrayList<ArrayList<String>>();
		
		// Keys are suffixed with the login name, so each account keeps its own saved location and
		// cached doctor.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        provinceId = sharedata.getString("provinceId"+doctorAccountNo,"");
        cityId = sharedata.getString("cityId"+doctorAccountNo,"");
        address = sharedata.getString("address"+doctorAccountNo,"");
        province = sharedata.getString("provinceName"+doctorAccountNo,"");
        city = sharedata.getString("cityName"+doctorAccountNo,"");
        // The label is filled only when a city name was saved; for example, province "A" and city
        // "B" show as "A , B".
        if(!UtilString.isBlank(city)){
        	cityTV.setText(province+" , "+city);
        }
        if(!UtilString.isBlank(address)){
        	addressET.setText(address);
        }
        lookupId = getIntent().getLongExtra("lookupId", -1l);
		String doctorJson = sharedata.getString("doctor"+doctorAccountNo,
				"");
		// A syntax error in the cached JSON is only logged, and the doctor label keeps its layout
		// text.
		if (!doctorJson.equals("")) {
			Gson gson = new Gson();
			try {

				Doctor doctor = gson.fromJson(doctorJson, Doctor.class);
				if (doctor != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(doctor.getName());
					sb.append(" ");
					sb.append(doctor.getMobile());
					doctorInfoTV.setText(sb.toString());
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onFailure(String strMsg) {
		// Posts message 3 instead of touching views here, so the handler hides the loading dialog
		// and shows the error toast on the main thread.
		isloadingCity = false;
		Message message = handler.obtainMessage(3);
		message.getData().putString("errorMsg", "网络异常,请稍后再试");
		handler.sendMessage(message);
		
	}

	@Override
	public void onLoading(long count, long current) {
		
	}
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.tv_startchat:
			sendMsg();
			break;
		case R.id.rl_city:
			// provinceList is filled only after a successful load, so the first tap fetches the
			// lists and the picker opens when message 5 arrives; later taps open it directly.
			if (provinceList != null&&provinceList.size()>0)
				showLocation();
			else {
				showLoadingDialog();
				getCityList();
			}
			break;
		}
	}
	
	private void sendMsg() {
		// Only the confirm button goes on to startSendMsg; cancel just closes the dialog.
		existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							startSendMsg();
							break;
						}
					}
				});
		existDialog.show();
	}
	
	private void startSendMsg(){
		 
		// Checks run in order (material id, then city, then address), and the first failure shows
		// a toast and returns before anything is saved or sent.
		if(lookupId==null||lookupId==-1){
			 Toast.makeText(context, "请选择申领物料", Toast.LENGTH_SHORT).show();
			 return;
		}
		memo = memoET.getText().toString();
		
		if(UtilString.isBlank(city)){
			 Toast.makeText(context, "请选择邮寄城市", Toast.LENGTH_SHORT).show();
			 return;
		}
		
		address = addressET.getText().toString();
		if(UtilString.isBlank(address)){
			 Toast.makeText(context, "请输入邮寄地址", Toast.LENGTH_SHORT).show();
			 return;
		}
		// Saves the address exactly as typed, before it is prefixed below, so the next visit shows
		// only the user's text; commit writes synchronously.
		sharedata.edit().putString("provinceId"+doctorAccountNo, provinceId)
		.putString("cityId"+doctorAccountNo, cityId)
		.putString("provinceName"+doctorAccountNo, province)
		.putString("cityName"+doctorAccountNo, city)
		.putString("address"+doctorAccountNo, addressET.getText().toString())
		.commit();
		// Builds the posted address, for example province "P", city "C" and text "Street 1" become
		// "P CStreet 1".
		address=province+" "+city+address;
		showLoadingDialog("发送中");
		new sendMsgThread().start();
	}
	
	/**
	 * Runs the blocking synPost off the main thread and only posts Messages to the handler, never
	 * touching views.
	 */
	private class sendMsgThread extends Thread{
		
		@Override
		public void run() {
		
			try{
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo",doctorAccountNo );
				params.put("memo", memo!=null?memo:"");
				params.put("address", address);
				params.put("lookupId", ""+String.valueOf(lookupId));
				String resultJsonStr=WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.supplier.example/gateway/saveDoctorMaterial.action", params);
				Log.e("请求返回", resultJsonStr);
				// Message 2 carries the raw response to afterGetDataSuccess; any exception instead
				// sends message 3 with an error text.
				Message message = handler.obtainMessage(2);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
				
			}catch(Exception e){
				e.printStackTrace();
				Message message = handler.obtainMessage(3);
				message.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(message);
				super.run();
			}
		}
	
	}
	private  MyHandler handler;
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished
	 * activity alive; a message arriving after collection is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorMaterialAddActivity> mActivity;

		MyHandler(DoctorMaterialAddActivity activity) {
			mActivity = new WeakReference<DoctorMaterialAddActivity>(activity);
		}

		public void handleMessage(Message msg) {
			final DoctorMaterialAddActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Runs for every message, so any reply, including an unmatched code such as 10, closes
			// the loading dialog.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Bundle bundle = msg.getData();
				activity.afterGetDataSuccess(bundle.getString("resultJsonStr"));
				break;
			case 3:
				Toast.makeText(activity, msg.getData().getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				activity.hideLoadingDialog();
				activity.showLocation();
				break;

			}

		}
	}
	
	/**
	 * Treats errorCode "ACK" as success and shows a dialog whose confirm button closes this
	 * activity; any other code shows the server's errorMsg. A missing key throws JSONException,
	 * which is only logged.
	 */
	private void afterGetDataSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		JSONObject obj;
		Log.e("===", resultJsonStr);
		try {
			obj = new JSONObject(resultJsonStr);
			String code = obj.getString("errorCode");
			if (!Util.isEmpty(code) && code.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, "物料申领成功",
						"确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									finish();
									break;
								}
							}
						});
				forceDialog.show();
			} else {
				Toast.makeText(this, obj.getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any open dialog so it does not outlive the activity's window.
		if(existDialog!=null)
			existDialog.dismiss();
		if(forceDialog!=null)
		forceDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * These four lists are parallel: index i in provinceList matches provinceIdList, cityLists and
	 * cityIdLists at i, and the inner city lists are aligned the same way by city index.
	 */
	private ArrayList<String> provinceIdList;
	private ArrayList<ArrayList<String>> cityIdLists;
	public ArrayList<String> provinceList;
	public ArrayList<ArrayList<String>> cityLists;
	public boolean isloadingCity = false;

	/**
	 * Returns at once; the reply comes back through onSuccess or onFailure on this activity.
	 */
	private void getCityList() {
		isloadingCity = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountType", "doctor");
		WebRequestUtils.getInstance(getApplicationContext())
				.asynPost("http://m.supplier.example/gateway/getProvincesWithCities.action", params, this);
	}

	@Override
	public void onSuccess(String url, String resultJsonStr) {
		JSONArray provinceJSONArray;
		if (TextUtils.equals(url, "http://m.supplier.example/gateway/getProvincesWithCities.action")) {
			Log.e("省", resultJsonStr);
			try {
				isloadingCity = false;
				JSONObject jsonObject = new JSONObject(resultJsonStr);
				provinceJSONArray = jsonObject.getJSONArray("provinces");
				for (int i = 0; i < provinceJSONArray.length(); i++) {
					provinceIdList.add(provinceJSONArray.getJSONObject(i)
							.getString("locId"));
					provinceList.add(provinceJSONArray.getJSONObject(i)
							.getString("name"));
					JSONArray cityJsonArray = provinceJSONArray
							.getJSONObject(i).getJSONArray("cities");
					ArrayList<String> cityIds = new ArrayList<String>();
					ArrayList<String> citys = new ArrayList<String>();
					for (int j = 0; j < cityJsonArray.length(); j++) {
						cityIds.add(provinceJSONArray.getJSONObject(i)
								.getJSONArray("cities").getJSONObject(j)
								.getString("locId"));
						citys.add(provinceJSONArray.getJSONObject(i)
								.getJSONArray("cities").getJSONObject(j)
								.getString("name"));
					}
					cityIdLists.add(cityIds);
					cityLists.add(citys);
				}
				handler.sendEmptyMessage(5);
			} catch (JSONException e) {
				handler.sendEmptyMessage(10);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only names are passed to the picker; it answers with indices that onActivityResult resolves
	 * against the id lists.
	 */
	private void showLocation(){
		Intent intent=new Intent();
		intent.setClass(this, LocationPickActivity.class);
		intent.putExtra("isUpdate", true);
		intent.putExtra("provinceList", provinceList);
		intent.putExtra("cityLists", cityLists);
		startActivityForResult(intent, FLAG_PICK_LOCATION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FLAG_PICK_LOCATION:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					try {
						// Indices default to 0. For example, province 2 and city 5 read
						// cityLists.get(2).get(5), and an out-of-range index throws inside the
						// try, leaving the previous selection unchanged.
						int provinceSelet = data.getIntExtra("province", 0);
						province = provinceList.get(provinceSelet);
						provinceId = provinceIdList.get(provinceSelet);
						int citySelet = data.getIntExtra("city", 0);
						cityId = cityIdLists.get(provinceSelet).get(citySelet);
						city = cityLists.get(provinceSelet).get(citySelet);
						cityTV.setText(province+" , "+city);
					} catch (Exception e) {
					}
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
