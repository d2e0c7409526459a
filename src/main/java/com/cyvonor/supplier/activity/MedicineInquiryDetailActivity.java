package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.adapter.DrugSelectedGridAdapter;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one medicine inquiry order to the logged-in doctor and lets the doctor reject it. onCreate
 * starts a background fetch. That worker fills the String fields, filePaths and drugList, then
 * posts to MyHandler, which runs initView on the main thread to render them. Rejection follows the
 * same pattern: a confirm dialog starts a second worker, and its raw JSON reply comes back through
 * the handler to afterRejectSuccess.
 */
public class MedicineInquiryDetailActivity extends BaseActivity {

	private Context context;
	private Intent intent;
	private SharedPreferences sharedata;
	
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;

	private String doctorAccountNo;	// 当前登录的医生账号
	private String patientAccountNo;	// 患者账号 
	private String orderNo;
	private String medicalRecordId;
	private String fullname;
	private String sex;
	private String age;
	private String marriage;
	/**
	 * Raw JSON array text of the order's drugs; parseDrugList turns it into drugList.
	 */
	private String drugJson;
	private String chiefComplain;
	private String diagnosis;
	private String anamnesis;
	private String medicalHistory;
	/**
	 * The loader builds this from the liver, renal and pregnancy flags as three words joined by
	 * "、". For example, liverFunction 1 with the other two absent or 0 gives "异常、无、无".
	 */
	private String funcStatus;
	private String mobile;
	/**
	 * initView also handles "prepay" by hiding the status row. Any other value leaves the row as
	 * laid out.
	 */
	private String status;	// 问诊单状态：cancel-已拒绝开药，paid-待医生确认，consume-已开药
	
	/**
	 * Fixed to "ZCY" in onCreate. initGridView picks the column count and fallback row height from
	 * it, and it is passed to the adapter and to the prescription screen.
	 */
	private String drugType;
	
	


	@ViewInject(id=R.id.gv_drugs)
	private GridView drugsGV;
	
	@ViewInject(id=R.id.rl_status)
	private RelativeLayout statusRL;

	@ViewInject(id=R.id.tv_status)
	private TextView statusTV;

	@ViewInject(id=R.id.tv_patient_name)
	private TextView fullnameTV;
	
	@ViewInject(id=R.id.tv_chiefComplain)
	private TextView chiefComplainTV;

	@ViewInject(id=R.id.tv_anamnesis)
	private TextView anamnesisTV;

	
	@ViewInject(id=R.id.tv_medicalHistory)
	private TextView medicalHistoryTV;

	
	@ViewInject(id=R.id.tv_other)
	private TextView otherTV;


	@ViewInject(id=R.id.rl_pic)
	private LinearLayout picsRL;
	
	@ViewInject(id=R.id.tv_pics)
	private TextView picsTV;
	
	@ViewInject(click="click",id=R.id.toback)
	private ImageView backIV;
	
	private DrugSelectedGridAdapter drugSelectedAdapter;
	/**
	 * Created once in onCreate and refilled in place by parseDrugList. initGridView hands this
	 * same instance to the adapter, and gotoAgree sends it as an extra.
	 */
	private ArrayList<Drug> drugList = null;// 药品列表


	
	/**
	 * Holds at most five picture paths, taken from pic1 to pic5 by the loader thread and read by
	 * initView. It is cleared before each fill, so a reload does not duplicate entries.
	 */
	private List<String> filePaths = new ArrayList<>();
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled there. Worker threads
	 * use it to hand results back to the UI.
	 */
	private MyHandler handler;

	/**
	 * Holds the activity through a WeakReference so pending messages do not keep a finished
	 * activity alive; if the activity is gone, the message is dropped. Codes: 2 means the order
	 * loaded, 3 means a request failed, 4 carries the reject reply under "resultJsonStr", and 5
	 * opens the picture whose path is under "picPath".
	 */
	static class MyHandler extends Handler {
		WeakReference<MedicineInquiryDetailActivity> mActivity;

		MyHandler(MedicineInquiryDetailActivity activity) {
			mActivity = new WeakReference<MedicineInquiryDetailActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MedicineInquiryDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			
			// Every message, including unknown codes, first hides the loading dialog shown before
			// the worker started.
			if (theActivity != null)
				theActivity.hideLoadingDialog();

			switch (msg.what) {
			case 2:
				theActivity.initView();
				break;
			case 3:
				theActivity.loadError();
				break;
			case 4:
				String resultJsonStr =  msg.getData().getString("resultJsonStr");
				theActivity.afterRejectSuccess(resultJsonStr);
				break;
			case 5:
				theActivity.gotoViewPic(msg.getData().getString("picPath"));
				break;
			default:
				break;
			}
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_medicine_inquiry_detail);

		// Must exist before loadInquiryOrder starts the worker, which posts its result through it.
		handler = new MyHandler(this);
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty string if no login name is stored. It is sent as fromAccountNo in both requests.
		doctorAccountNo = sharedata.getString("loginname", "");// 当前登录的医生账号

		intent = getIntent();
		medicalRecordId = intent.getStringExtra("medicalRecordId");
		orderNo = intent.getStringExtra("orderNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		// Initial diagnosis. The loader overwrites it only when the medical record has a diagnosis
		// key.
		diagnosis = intent.getStringExtra("diagnosis");
		
		drugType = "ZCY";
		
		if(drugList == null){
			drugList = new ArrayList<Drug>();
		}
		
		// With an empty orderNo this shows a toast and loads nothing. Otherwise the screen is
		// filled later, via handler message 2.
		loadInquiryOrder();
		
	}
	
	/**
	 * 初始化列表
	 */
	private void initGridView(){
		
		drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList, drugType, true, true, handler);
		drugsGV.setAdapter(drugSelectedAdapter);
		
		// ZY and KLJ lay drugs out two per row; other types use one per row. With the fixed "ZCY"
		// this is 1.
		int columnCount = drugType.equals("ZY")||drugType.equals("KLJ")?2:1;
		drugsGV.setNumColumns(columnCount);
		
		// The grid height is the sum of one item height per row, so the grid shows every row
		// without scrolling itself. Example: 5 drugs in 2 columns visits i = 0, 2, 4, which is
		// three rows; with one column every item is measured.
		int height = 0;
		for(int i=0;i < drugSelectedAdapter.getCount();i+=columnCount){
			// On API 19 and up, each row's first item view is built and measured with unspecified
			// specs. Below that, a fixed height is added per row: 50 for two-column types, 425
			// otherwise.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {// API管用 19
				View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
				if(listItem != null){
					listItem.measure(0, 0);   //计算子项View 的宽高
					height += listItem.getMeasuredHeight();
				}
			}else{
				height += (drugType.equals("ZY")||drugType.equals("KLJ")?50:425);
			}
		}
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = height;
		
		// The cast needs the grid's parent to supply MarginLayoutParams. The margins of 10 are raw
		// pixels.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(10, 10, 10, 10);
        drugsGV.setLayoutParams(params);
	}
	
	private void initView(){

		hideLoadingDialog();
		
		// Builds the suffix after the name, with a comma before each present part. For example,
		// sex 男, age 30 and empty marriage give name + ",男,30岁".
		String str = "";
		if(!TextUtils.isEmpty(sex)){
			str = ","+sex;
		}
		if(!TextUtils.isEmpty(age)){
			str += ","+age+"岁";
		}
		if(!TextUtils.isEmpty(marriage)){
			str += ","+marriage;
		}
		
		// Empty fields are replaced with "无" in the fields themselves, so later readers see "无"
		// too.
		if(TextUtils.isEmpty(anamnesis)){
			anamnesis = "无";
		}
		if(TextUtils.isEmpty(medicalHistory)){
			medicalHistory = "无";
		}
		if(TextUtils.isEmpty(chiefComplain)){
			chiefComplain = "无";
		}
		
		fullnameTV.setText(fullname+str);
		anamnesisTV.setText(anamnesis);
		medicalHistoryTV.setText(medicalHistory);
		chiefComplainTV.setText(chiefComplain);
		
		otherTV.setText(funcStatus!=null?funcStatus:"无");

		// The loader sets status before posting message 2, so it is non-null when this runs after
		// a successful load.
		if(status.equals("prepay")){
			statusRL.setVisibility(View.GONE);
		}else if(status.equals("cancel")){
			statusRL.setVisibility(View.VISIBLE);
			statusTV.setText("已拒绝开药");
		}else if(status.equals("consume")){
			statusRL.setVisibility(View.VISIBLE);
			statusTV.setText("已开药");
		}else if(status.equals("paid")){
			statusRL.setVisibility(View.VISIBLE);
			statusTV.setText("待医生确认");
		}

		// Clears earlier thumbnails so re-running initView does not stack them.
		picsRL.removeAllViews();
		
		if(filePaths != null && filePaths.size()>0){
			for(String path : filePaths){
				
				ImageView iv = ScreenUtil.createImageView(context, path);
				// The path is kept as the view's tag so the click can tell which picture was
				// tapped. The click goes through the handler as message 5 instead of calling
				// gotoViewPic directly.
				iv.setTag(path);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Message msg = handler.obtainMessage(5);
						msg.getData().putString("picPath", v.getTag().toString());
						handler.sendMessage(msg);
						
					}
				});
				
				picsRL.addView(iv);
			}
			picsRL.setVisibility(View.VISIBLE);
			picsTV.setVisibility(View.GONE);
		}else{
			picsRL.setVisibility(View.GONE);
			picsTV.setVisibility(View.VISIBLE);
		}
		
		
		// Built last, after parseDrugList has filled drugList on the worker thread.
		initGridView();
		
	}

	private void loadError(){
		hideLoadingDialog();
		Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Passes the same path as both the full and the small image, and marks it as not a demo.
	 */
	private void gotoViewPic(String picPath){
		Intent intent = new Intent(this,PicturePreviewActivity.class);
		intent.putExtra("url", picPath);
		intent.putExtra("smallPath", picPath);
		intent.putExtra("isDemo", "N");
		startActivity(intent);
	}

	/**
	 * Does nothing for a blank reply or one without errorCode. On "ACK" it shows the server
	 * message, and confirming closes this screen. Any other code shows the message, and confirming
	 * only closes the dialog. JSON errors are only printed.
	 */
	private void afterRejectSuccess(String result){
		if(UtilString.isBlank(result)){
			return ;
		}
		try {
			JSONObject jo = new JSONObject(result);
			if(jo.has("errorCode")){
				String errorCode = jo.getString("errorCode");
				String message = jo.getString("message");
				
				if("ACK".equals(errorCode)){
					// 操作成功
					forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (view.getId() == R.id.rl_confirm_btn) {
								forceDialog.dismiss();
								finish();
							}
						}
					});
					forceDialog.show();
					
				}else{
					// 操作失败
					forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (view.getId() == R.id.rl_confirm_btn) {
								forceDialog.dismiss();
							}
						}
					});
					forceDialog.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bound through the ViewInject click attribute of the back button. tv_reject opens the reject
	 * confirmation.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_reject:
			gotoReject();
			break;
		default:
			break;
		}
	}
	

	/**
	 * 同意
	 */
	@SuppressWarnings("unused")
	private void gotoAgree(){
		
		// Opens the prescription screen with this order's patient data and parsed drugs, using
		// request code 50. relatedOrderNo ties the new prescription to this order, and diagnosis
		// falls back to "".
		Intent intent = new Intent();
		intent.putExtra("drugType", drugType);
		intent.putExtra("processingWay", -1);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("fullname", fullname);
		intent.putExtra("mobile", mobile);
		intent.putExtra("sex", sex);
		intent.putExtra("age", age);
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", false);// 是否显示添加常用方
		intent.putExtra("selectDrugFrist", true);
		intent.putExtra("drugList", drugList);
		intent.putExtra("relatedOrderNo", orderNo);
		intent.putExtra("diagnosis", diagnosis!=null?diagnosis:"");// 诊断

		intent.setClass(this, PrescriptionAddActivity.class);
		startActivityForResult(intent, 50);
	}
	
	
	/**
	 * 拒绝
	 */
	private void gotoReject(){
		// 弹出对话框
		existDialog = new DialogSelect(context, "确定拒绝开药吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				// Hides the dialog, shows the loading dialog and starts the reject worker. The
				// handler hides the loading dialog when the reply or error arrives.
				case R.id.rl_confirm:
					existDialog.dismiss();
					showLoadingDialog("处理中");
					new submitRejectThread().start();
					break;
				}
			}
		});
		existDialog.show();
		
	}
	
	
	
	/**
	 * 
	 * 获取开药问诊单 getOrderDetail
	 *
	 */
	private void loadInquiryOrder() {
		
		// Without an order number, no request is made and no loading dialog is shown.
		if (Util.isEmpty(orderNo)) {
			Toast.makeText(context, "开药问诊单不存在", Toast.LENGTH_SHORT).show();
			return;
		}

		showLoadingDialog();
		new loadInquiryOrderThread().start();
	}
	
	/**
	 * Runs off the main thread and posts 2 only after every required field has parsed. getString
	 * and getJSONObject throw on a missing key, so a null reply, a non-ACK code, a missing
	 * fullName, status, medicalRecord, pic1 to pic5, actualPatient or similar key, or any other
	 * exception all fall through to message 3.
	 */
	private class loadInquiryOrderThread extends Thread {

		@Override
		public void run() {

			try {

				Map<String, String> args = new HashMap<String, String>();
				args.put("fromAccountNo", doctorAccountNo);
				args.put("orderNo", orderNo);
				
				WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = requestUtils.synPost("https://m.clinic.example/gateway/getOrderDetail.action", args);
				
				if (result != null) {
					Log.e("收到明细列表", "length=" + result.length());
					JSONObject jo = new JSONObject(result);
					String errorCode = jo.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject order = jo.getJSONObject("order");
						fullname = order.getString("fullName");
						sex = order.getString("sex");
						age = order.getString("age");
						marriage = order.getString("marriage");
						status = order.getString("status");
						
						// drugJson is optional; without it, drugList stays empty.
						if(order.has("drugJson")){
							drugJson = order.getString("drugJson");
							parseDrugList();
						}
						
						JSONObject medicalRecord = order.getJSONObject("medicalRecord");
						chiefComplain = medicalRecord.getString("chiefComplain");
						if(medicalRecord.has("diagnosis")){
							diagnosis = medicalRecord.getString("diagnosis");
						}
						
						filePaths.clear();
						
						// Each of pic1 to pic5 must be present, but only non-blank ones are kept,
						// in order.
						if(!UtilString.isBlank(medicalRecord.getString("pic1"))){
							filePaths.add(medicalRecord.getString("pic1"));
						}
						if(!UtilString.isBlank(medicalRecord.getString("pic2"))){
							filePaths.add(medicalRecord.getString("pic2"));
						}
						if(!UtilString.isBlank(medicalRecord.getString("pic3"))){
							filePaths.add(medicalRecord.getString("pic3"));
						}
						if(!UtilString.isBlank(medicalRecord.getString("pic4"))){
							filePaths.add(medicalRecord.getString("pic4"));
						}
						if(!UtilString.isBlank(medicalRecord.getString("pic5"))){
							filePaths.add(medicalRecord.getString("pic5"));
						}
						
						JSONObject actualPatient = order.getJSONObject("actualPatient");
						anamnesis = actualPatient.getString("anamnesis");
						medicalHistory = actualPatient.getString("medicalHistory");
						
						
						funcStatus = "";
						if(actualPatient.has("liverFunction")){
							// Only the value 1 counts as abnormal; any other number gives "无".
							if(actualPatient.getInt("liverFunction") == 1){
								funcStatus += "异常";
							}else{
								funcStatus += "无";
							}
						}else{
							funcStatus += "无";
						}
						
						if(actualPatient.has("renalFunction")){
							if(actualPatient.getInt("renalFunction") == 1){
								funcStatus += "、异常";
							}else{
								funcStatus += "、无";
							}
						}else{
							funcStatus += "、无";
						}
						
						if(actualPatient.has("inPregnancy")){
							if(actualPatient.getInt("inPregnancy") == 1){
								funcStatus += "、备孕中";
							}else{
								funcStatus += "、无";
							}
						}else{
							funcStatus += "、无";
						}
						
						handler.sendEmptyMessage(2);
						// Returning here skips the failure message below.
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			handler.sendEmptyMessage(3);
			super.run();
		}

	}
	
	
	/**
	 *	 拒绝
	 */
	private class submitRejectThread extends Thread {
		/**
		 * Posts message 4 with the raw reply and leaves its meaning to afterRejectSuccess. Only an
		 * exception, such as a network failure, posts message 3 instead.
		 */
		public void run() {

			try {

				
				Map<String, String> args = new HashMap<String, String>();
				args.put("fromAccountType", "doctor");
				args.put("fromAccountNo", doctorAccountNo);
				args.put("orderNo", orderNo);

				WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = requestUtils.synPost("https://m.clinic.example/gateway/doctorRejectMedicineInquiry.action", args);
				Log.e("请求返回", resultJsonStr);
				
				Message msg = handler.obtainMessage(4);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Dismisses any dialog still open so none outlives the activity's window.
		if(existDialog != null)
			existDialog.dismiss();
		
		if(forceDialog != null)
			forceDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * 解析药品录入列表
	 */
	private void parseDrugList() {
		try {
			// Clears first so a reload does not append to earlier drugs.
			drugList.clear();

			JSONArray ja = new JSONArray(drugJson);
			if (ja.length() > 0) {

				for (int i = 0; i < ja.length(); i++) {
					JSONObject drugJo = ja.getJSONObject(i);

					Drug drug = new Drug();
					// drugName, drugId, spec and qty are required. A missing one throws, which
					// ends parsing and leaves the drugs parsed so far in the list.
					drug.setDrugName(drugJo.getString("drugName"));
					drug.setDrugId(drugJo.getString("drugId"));
					drug.setSpec(drugJo.getString("spec"));// 规格
					
					if(drugJo.has("manufacturer")){
						drug.setSupplier(drugJo.getString("manufacturer"));// 供应商
					}else{
						drug.setSupplier("");// 供应商
					}
					
					
					// Usage and dosage are always blank here. Manufacturer and unit default to ""
					// when absent, while unitPrice and specialUsage stay unset.
					drug.setUsage("");// 用法
					drug.setDosage("");
					
					if(drugJo.has("unit")){
						drug.setUnit(drugJo.getString("unit"));// 使用单位
					}else{
						drug.setUnit("");// 使用单位
					}
					
					drug.setQty(drugJo.getInt("qty"));// 数量
					if(drugJo.has("unitPrice"))
						drug.setUnitPrice(drugJo.getDouble("unitPrice"));// 单价
					if(drugJo.has("specialUsage")){
						drug.setSpecialUsage(drugJo.getString("specialUsage"));// 特殊用法
					}

					drugList.add(drug);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
