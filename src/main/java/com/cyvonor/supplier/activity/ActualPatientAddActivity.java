/*
 * Adds a new patient profile under the logged-in account, or edits or deletes an existing one.
 * onCreate reads the account number from the "data" preferences. When an ActualPatient extra with
 * an id arrives, onCreate fills the form from it; otherwise the form starts empty and the id stays
 * null. Sex, marriage and relation are picked in BottomSelectDialogActivity and come back through
 * onActivityResult under request codes 11, 12 and 13. Submit and delete each ask for confirmation,
 * then call WebRequestUtils.synPost on a worker thread and hand the response to MyHandler on the
 * main thread, which parses the JSON and closes the screen with RESULT_OK on an ACK.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ActualPatientAddActivity extends BaseActivity{

	@ViewInject(click="click",id=R.id.toback)
	private TitleImageView toBack;
	@ViewInject(click="click",id=R.id.tv_next)
	private TextView sendTV;//提交
	@ViewInject(click="click",id=R.id.tv_del_actual_patient)
	private TextView delActualPatientTV;//删除
	@ViewInject(id=R.id.et_mobile)
	private EditText mobileET;//手机号
	@ViewInject(id=R.id.et_idnumber)
	private EditText idnumberET;//身份证号
	@ViewInject(id=R.id.et_content)
	private EditText memoET;//备注
	@ViewInject(id = R.id.tv_sex)
	private TextView sexTV;//性别
	@ViewInject(click="click",id=R.id.rl_sex)
	private RelativeLayout sexRL;
	@ViewInject(id = R.id.tv_marriage)
	private TextView marriageTV;//婚姻状况
	@ViewInject(click="click",id=R.id.rl_marriage)
	private RelativeLayout marriageRL;//婚姻状况
	@ViewInject(id = R.id.tv_relation)
	private TextView relationTV;//关系
	@ViewInject(click="click",id=R.id.rl_relation)
	private RelativeLayout relationRL;//关系
	@ViewInject(id=R.id.et_fullname)
	private EditText nameET;//真实姓名
	@ViewInject(id=R.id.et_age)
	private EditText ageET;//年龄
	
	/**
	 * Kept so the anonymous dialog listeners and the system service lookups can reach the
	 * activity.
	 */
	private Context context;
	/**
	 * Created in onCreate before any worker thread can start, because both threads post their
	 * results through it.
	 */
	private MyHandler handler;
	private String accountNo;
	private String actualPatientId;//就诊人编号
	/**
	 * Form values shared between the UI thread and the worker threads. sendMsg copies the edit
	 * boxes into them before the request starts. sex, marriage and familyRelation are set only
	 * from the loaded profile or by onActivityResult.
	 */
	private String fullName,sex,age,familyRelation,marriage,mobile,idnumber,medicalHistory;
	private SharedPreferences sharedata;
	/**
	 * Reused for both the submit and delete confirmations, so onDestroy dismisses only the one
	 * created last.
	 */
	private DialogSelect existDialog;//用来提交/删除
	private DialogMsgOpt forceDialog;//提示类型的框
	private ActualPatient actualPatient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_actual_patient_add);
		this.context = this;
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		// Null when the screen is opened to add a new patient; a null or blank actualPatientId
		// below keeps the form empty.
		actualPatient = (ActualPatient)getIntent().getSerializableExtra("actualPatient");
		if(actualPatient!=null && actualPatient.getActualPatientId()!=null){
			actualPatientId = actualPatient.getActualPatientId()+"";
		}
		
		//老数据
		if(!UtilString.isBlank(actualPatientId)){
			fullName = actualPatient.getFullName();
			sex = actualPatient.getSex();
			// Kept as the numeric relation code in text form, so an unchanged relation is sent
			// back with the same code on submit.
			familyRelation = actualPatient.getFamilyRelation()+"";
			marriage = actualPatient.getMarriage();
			mobile = actualPatient.getMobile();
			idnumber = actualPatient.getIdNumber();
			medicalHistory = actualPatient.getMedicalHistory();
			
			sexTV.setText(sex);
			marriageTV.setText(marriage);
			nameET.setText(fullName);
			relationTV.setText(actualPatient.getRelationName());
			// A null mobile or id number is shown as empty text instead.
			mobileET.setText(mobile!=null?mobile:"");
			idnumberET.setText(idnumber!=null?idnumber:"");
			memoET.setText(medicalHistory);
			// Age is filled only when present; otherwise the box stays empty and sendMsg asks for
			// it before submitting.
			if(actualPatient.getAge()!=null){
				age = actualPatient.getAge()+"";
				ageET.setText(age);
			}
			
			// Relation code 0 marks the account holder's own profile, which hides the delete
			// button. Any other code, including null, shows it.
			if(actualPatient.getFamilyRelation()!=null && actualPatient.getFamilyRelation()==0){
				//自己：不能删除
				delActualPatientTV.setVisibility(View.GONE);
			}else{
				delActualPatientTV.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Each call builds a new single-button dialog and replaces forceDialog, so onDestroy can
	 * dismiss only the latest one.
	 */
	private void showTipsDialog(String content) {
		forceDialog = new DialogMsgOpt(context,content,"确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.rl_confirm_btn:
					forceDialog.dismiss();
					break;
				}
			}
		});
		forceDialog.show();
	}
	
	/**
	 * Checks name, sex, marriage and age in that order and stops at the first blank one with a
	 * tip. For example, with a name typed but no sex picked, only the sex tip appears and no
	 * request is made. Id number, mobile and medical history are read without checks. The request
	 * starts only from the confirm button.
	 */
	private void sendMsg() {
		fullName = nameET.getText().toString();
		if(UtilString.isBlank(fullName)){
			showTipsDialog("请输入真实姓名"); 
			return;
		}
		if(UtilString.isBlank(sex)){
			showTipsDialog("请选择性别"); 
			return;
		}
		if(UtilString.isBlank(marriage)){
			showTipsDialog("请选择婚姻状况"); 
			return;
		}
		
		// Age is kept as typed text and sent without being parsed.
		age = ageET.getText().toString();//年龄
		if(UtilString.isBlank(age)){
			showTipsDialog("请输入年龄"); 
			return;
		}
		idnumber = idnumberET.getText().toString();
		mobile = mobileET.getText().toString();
		medicalHistory = memoET.getText().toString();
		existDialog = new DialogSelect(context,"确定提交吗？", "","确定","取消", new OnClickListener() {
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
				default:
					break;
				}
			}
		});
		existDialog.show();
	}
	
	/**
	 * The loading dialog is shown first; MyHandler hides it when the result message arrives.
	 */
	private void startSendMsg() {
		showLoadingDialog();
		new sendMsgThread().start();
	}

	/**
	 * Sends only the account and the id. Unlike the submit path, no loading dialog is shown here.
	 */
	private void delActualPatient() {
		existDialog = new DialogSelect(context,"确定删除吗？", "","确定","取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					new delActualPatientThread().start();
					break;
				default:
					break;
				}
			}
		});
		existDialog.show();
	}
	
	/**
	 * 删除实际就诊人的返回处理
	 */
	private void afterDelActualPatientSuccess(String result) {
		// Runs on the main thread for message 6, and a null or empty response is ignored. An
		// errorCode of ACK counts as success: confirming the dialog sets RESULT_OK and finishes so
		// the caller can react. Any other code shows errorMsg in a toast. A missing key or
		// malformed JSON raises a JSONException that is only printed.
		if (TextUtils.isEmpty(result))
			return;
		Log.e("===", result);
		try {
			JSONObject jsonResult = new JSONObject(result);
			String errorCode = jsonResult.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, "删除成功", "确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch(v.getId()){
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					}
				});
				forceDialog.show();
			} else {
				Toast.makeText(ActualPatientAddActivity.this, jsonResult.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加实际就诊人的返回处理
	 */
	private void afterAddActualPatientSuccess(String result) {
		// Same handling as for delete, but reached through message 2 after a submit. On ACK the
		// confirm button returns RESULT_OK and closes the screen.
		if (TextUtils.isEmpty(result))
			return;
		Log.e("===", result);
		try {
			JSONObject jsonResult = new JSONObject(result);
			String errorCode = jsonResult.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, "提交成功", "确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch(v.getId()){
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					}
				});
				forceDialog.show();
			} else {
				Toast.makeText(ActualPatientAddActivity.this, jsonResult.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Dismissed here so a dialog that is still open does not outlive the destroyed window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	//点击事件
	public void click(View view) {
		Intent intent = new Intent();
		// Called through the ViewInject click attribute on each clickable field, then routed by
		// view id.
		switch (view.getId()) {
			case R.id.rl_marriage://婚姻状况
				showMarriageSelect();
				break;
				
			case R.id.rl_sex://性别
				showSexSelect();
				break;
				
			case R.id.tv_next://提交
				sendMsg();
				break;

			case R.id.rl_relation://关系
				showFamilyRelationSelect();
				break;

			case R.id.tv_del_actual_patient://删除
				delActualPatient();
				break;
				
			case R.id.toback:
				finish();
				break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick does not return RESULT_OK, so the earlier values stay as they are.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				// The field is overwritten even when the returned text is blank, in which case
				// sendMsg will ask for the sex again; the label changes only for non-blank text.
				sex = data.getStringExtra("content");
				if(!UtilString.isBlank(sex)){
					sexTV.setText(sex);
				}
				break;
			case 12:
				marriage = data.getStringExtra("content");
				if(!UtilString.isBlank(marriage)){
					marriageTV.setText(marriage);
				}
				break;
				
			case 13:
				String content = data.getStringExtra("content");//文本内容
				if(!UtilString.isBlank(content)){
					relationTV.setText(content);
					// Turns the chosen label into the code that is sent as familyRelation, e.g.
					// "儿子" becomes "2" and "其他" becomes "10". A label that matches none of the
					// cases updates the text but keeps the earlier code.
					if(content.equals("夫妻")){
						familyRelation = "1";
					}else if(content.equals("儿子")){
						familyRelation = "2";
					}else if(content.equals("女儿")){
						familyRelation = "3";
					}else if(content.equals("爸爸")){
						familyRelation = "4";
					}else if(content.equals("妈妈")){
						familyRelation = "5";
					}else if(content.equals("姐妹")){
						familyRelation = "6";
					}else if(content.equals("兄弟")){
						familyRelation = "7";
					}else if(content.equals("其他")){
						familyRelation = "10";
					}else if(content.equals("自己")){
						familyRelation = "0";
					}
				}
				break;
			}
		}
	}
	
	/**
	 * 性别选择
	 */
	private void showSexSelect() {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).
		hideSoftInputFromWindow(sexRL.getWindowToken(), 0); // 隐藏输入法
		// The picker gets its options under "list" and returns the chosen text as "content".
		// Request code 11 sends it to the sex case of onActivityResult.
		Intent intent = new Intent();
		ArrayList<String> items = new ArrayList<>();
		items.add("男");
		items.add("女");
		intent.putStringArrayListExtra("list", items);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	/**
	 * 婚姻状况
	 */
	private void showMarriageSelect() {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).
		hideSoftInputFromWindow(marriageRL.getWindowToken(), 0); // 隐藏输入法
		// Request code 12 sends the answer to the marriage case of onActivityResult.
		Intent intent = new Intent();
		ArrayList<String> items = new ArrayList<>();
		items.add("未婚");
		items.add("已婚");
		intent.putStringArrayListExtra("list", items);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 12);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	
	/**
	 * 家庭关系
	 */
	private void showFamilyRelationSelect() {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).
		hideSoftInputFromWindow(marriageRL.getWindowToken(), 0); // 隐藏输入法
		// These labels must match the strings compared in the request code 13 case of
		// onActivityResult, or no relation code is set.
		Intent intent = new Intent();
		ArrayList<String> items = new ArrayList<>();
		items.add("夫妻");
		items.add("儿子");
		items.add("女儿");
		items.add("爸爸");
		items.add("妈妈");
		items.add("姐妹");
		items.add("兄弟");
		items.add("其他");
		intent.putStringArrayListExtra("list", items);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 13);
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	}
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a closed activity
	 * alive. Messages that arrive after the activity is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<ActualPatientAddActivity> mActivity;

		MyHandler(ActualPatientAddActivity activity) {
			mActivity = new WeakReference<ActualPatientAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActualPatientAddActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Runs for every message type, before any case is handled.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				case 1:
					Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
					break;
				case 2://添加
					theActivity.afterAddActualPatientSuccess(msg.getData().getString("resultJsonStr"));
					break;
				
				case 3://错误提示
					theActivity.showTipsDialog(msg.getData().getString("errorMsg"));
					break;

				case 6://删除
					theActivity.afterDelActualPatientSuccess(msg.getData().getString("resultJsonStr"));
					break;
			}
		}
	}
	
	private class sendMsgThread extends Thread {
		public void run() {
			try {
				// A blank actualPatientId is sent when the form was opened without a loaded id. A
				// null familyRelation is sent as an empty string.
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "patient");//暂时只有病人
				param.put("fromAccountNo", accountNo);//当前用户账号
				param.put("fullName", fullName);//真实姓名
				param.put("sex", sex);
				param.put("marriage", marriage);
				param.put("age", age+"");
				if(familyRelation!=null){
					param.put("familyRelation", familyRelation);//关系:配偶,子,女,父,母,兄弟姐妹,其他
				}else{
					param.put("familyRelation", "");
				}
				param.put("mobile", mobile);
				param.put("actualPatientId", actualPatientId!=null?actualPatientId:"");
				param.put("idNumber", idnumber);
				param.put("medicalHistory", medicalHistory);

				WebRequestUtils webUtils = WebRequestUtils.getInstance(
						getApplicationContext());
				// synPost is called here on the worker thread rather than on the main thread; its
				// response text is logged and then passed on.
				String resultJsonStr = webUtils.synPost("http://m.health-app.example/gateway/addActualPatient.action", param);
				Log.e("请求返回", resultJsonStr);
				// Message 2 is routed by MyHandler to afterAddActualPatientSuccess on the main
				// thread.
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}
	
	/**
	 * Posts only the account and the patient id. The result comes back as message 6, and any
	 * failure becomes the same message 3 as for submit.
	 */
	private class delActualPatientThread extends Thread {
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "patient");//暂时只有病人
				param.put("fromAccountNo", accountNo);//当前用户账号
				param.put("actualPatientId", actualPatientId!=null?actualPatientId:"");
				WebRequestUtils webUtils = WebRequestUtils.getInstance(
						getApplicationContext());
				String resultJsonStr = webUtils.synPost("http://m.health-app.example/gateway/delActualPatient.action", param);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(6);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}
}
