/*
 * Shows the confirmation screen after a prescription is sent, with a list of delivery notes and
 * two buttons for what to do next. onCreate reads the incoming intent's extras into fields and
 * flattens the JSON groups in "expressInfo" into one list of header and detail rows for
 * ExpressAdapter. onClick either restarts the photo flow, opens a drug-type picker, or returns to
 * the entry screen named in the extras. onActivityResult turns the picked drug type into codes and
 * forwards the same incoming intent, re-targeted, to the next prescribing screen, so every
 * original extra travels along.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.UtilString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both buttons, which are told apart in onClick by view id.
 */
public class PrescriptionFinishedActivity extends Activity implements View.OnClickListener{
	
	private Button sendWXBtn;
	private Button SendSCBtn;
	private Context context;
	private Intent intent;
	
	private TextView handleTimeTV;
	/**
	 * Flat list in which each group header is followed directly by its detail rows; the adapter
	 * holds this same list, so it is filled before the adapter is built.
	 */
	private List<ExpressInfo> expressList = new ArrayList<>();
	private JSONArray expressInfo;
	private ExpressAdapter adapter;
	private ListView expressLV;
	private TextView viewTitleTV;
	/**
	 * Taken from the extras and only passed on again when a new online prescription is started in
	 * onActivityResult.
	 */
	private boolean unSelectPatient;
	/**
	 * Source of the submit time shown here and of the patient details copied forward in
	 * onActivityResult.
	 */
	private Prescription pp;
	private SharedPreferences sharedata;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_prescription_finished);
		context = this;
		intent = getIntent();
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		pp = (Prescription) intent.getSerializableExtra("latestPrescription");
		patient = (Patient) intent.getSerializableExtra("patient");
		unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);
		try {
			String exInfo = intent.getStringExtra("expressInfo");
			// A missing or empty extra skips parsing and leaves the list empty, so the adapter
			// reports a count of 0.
			if(exInfo != null && !exInfo.equals("")){
				expressInfo = new JSONArray(exInfo);
				// For example, [{"expressTitle":"A","expressDescs":["x","y"]}] adds three entries:
				// header A, then rows x and y.
				for(int i = 0 ; i < expressInfo.length(); i++){
					JSONObject groupJson = expressInfo.getJSONObject(i);
					ExpressInfo expressInfo = new ExpressInfo();
					expressInfo.setContent(groupJson.getString("expressTitle"));
					expressInfo.setGroup(true);
					expressList.add(expressInfo);
					JSONArray groupDesc = groupJson.getJSONArray("expressDescs");
					for(int j = 0; j < groupDesc.length();j++){
						ExpressInfo expressInfoItem = new ExpressInfo();
						expressInfoItem.setContent(groupDesc.getString(j));
						expressInfoItem.setGroup(false);
						expressList.add(expressInfoItem);
					}
				}
			}
		} catch (JSONException e) {
			// malformed express info is ignored; the list shows what was parsed
		}
		
		sendWXBtn = (Button) findViewById(R.id.btn_send_wx);
		SendSCBtn = (Button)findViewById(R.id.btn_send_kf);
		handleTimeTV = (TextView) findViewById(R.id.tv_handle_time);
		viewTitleTV = (TextView) findViewById(R.id.chat_tv_tousername);
		adapter = new ExpressAdapter(context, expressList);
		expressLV = (ListView) findViewById(R.id.lv_delivery_desc);
		expressLV.setAdapter(adapter);
		
		sendWXBtn.setOnClickListener(this);
		SendSCBtn.setOnClickListener(this);
		
		//设置提交时间显示
		fromActivity = intent.getStringExtra("fromActivity");
		// Defaulting to an empty string lets the later equals checks in onClick and
		// onActivityResult run without a null check.
		if(fromActivity == null){
			fromActivity = "";
		}
		if(fromActivity.equals("picture")){
			handleTimeTV.setText("门诊将在30分钟内完成转方");
			viewTitleTV.setText("拍照传方");
		}else{
			// Every page but the picture one hands on the prescription it sent as "latestPrescription".
			String timeString = "提交时间：" + pp.getCreatedOn();
			handleTimeTV.setText(timeString);
			viewTitleTV.setText("在线开方");
		}
	}
	 private void showDrugTypeSelect() {
		 	Intent mIntent = new Intent();
			ArrayList<String> list = new ArrayList<String>();
			list.add("西药及中成药");
			list.add("中药饮片");
			// The granule option is listed when "klj_avail" is 1 or has never been stored, since 1
			// is the default.
			if(sharedata.getInt("klj_avail", 1) ==  1){
				list.add("颗粒剂");
			}
			list.add("丸散膏丹");
			mIntent.putStringArrayListExtra("list", list);
			mIntent.setClass(context, BottomSelectDialogActivity.class);
			// Request code 11 is the case that onActivityResult handles.
			startActivityForResult(mIntent, 11);
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
	    }
	
	private String drugType;
	private Integer processingWay;
	private String fromActivity;
	private Patient patient = null;
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_send_wx:
			if(fromActivity.equals( "picture")){
				// Reuses the received intent, so its original extras go along with the three added
				// flags.
				intent.setClass(this, SimplePicturePrescriptionActivity.class);
				intent.putExtra("isFirst", true);	
				intent.putExtra("isPic", true);
				intent.putExtra("again", true);
				
				if(patient != null ){
					intent.putExtra("patient",patient);
				}
				startActivity(intent);
				finish();
			}
			else{
				showDrugTypeSelect();
			}
			break;
		case R.id.btn_send_kf:
			// From the photo flow this button just closes the screen; otherwise it opens the
			// screen named by the "entryClass" extra.
			if(fromActivity.equals( "picture")){
				finish();
			}
			else{
				String entryClass = getIntent().getStringExtra("entryClass");
				Intent in = new Intent();
				// A missing or empty entryClass falls back to the index screen.
				if(TextUtils.isEmpty(entryClass)){
					in.setClass(this, IndexActivity.class);
				}else if(TextUtils.equals(entryClass, "PatientListActivity")){
					in.setClass(this, PatientListActivity.class);
					in.putExtra("pickPatient", true);
				}else if(TextUtils.equals(entryClass, "Chat")){
					in.putExtra("userId", getIntent().getStringExtra("userId"));
					// The chat screen is reached through an action string, not an explicit class,
					// and carries the userId it was given.
					in.setAction("com.cyvonor.supplier.activity.chat");
				}else if(TextUtils.equals(entryClass, "PrescribeHistoryDetailActivity")){
					in.setClass(this, PrescribeHistoryDetailActivity.class);
				}else if(TextUtils.equals(entryClass, "PrescribeHistoryMedicineDetailActivity")){
					in.setClass(this, PrescribeHistoryMedicineDetailActivity.class);
				}
				startActivity(in);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK leaves the screen as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				String content = data.getStringExtra("content");
				// A blank choice returns before finish, so this screen stays open.
				if(UtilString.isBlank(content)){
					return;
				}
				// Each picker label maps to a drug type and processing code: 中药饮片 gives ZY/0, 丸散膏丹
				// gives ZY/3, 颗粒剂 gives KLJ/-1, and 西药及中成药 gives ZCY/-1.
				if(content.equals("中药饮片")){
					drugType = "ZY";
					processingWay = 0;
				}else if(content.equals("丸散膏丹")){
					drugType = "ZY";
					processingWay = 3;
				}else if (content.equals("颗粒剂")) {
					drugType = "KLJ";
					processingWay = -1;
				}else if(content.equals("西药及中成药")){
					drugType = "ZCY";
					processingWay = -1;
				}
				if(fromActivity.equals( "simplePicture")){
					intent.setClass(this, SimplePicturePrescriptionActivity.class);
					Log.e("PrescriptionFinishedActivity", "in");
					startActivity(intent);
				}else if(fromActivity.equals("picture")){
					intent.setClass(this, PicPrescriptionActivity.class);
					Log.e("PrescriptionFinishedActivity", "in");
					startActivity(intent);
				}
				else{
					// Patient fields are copied from the submitted prescription, with empty
					// strings in place of nulls; age is turned into a string.
					intent.putExtra("selectDrugFrist", true);
					intent.putExtra("unSelectPatient", unSelectPatient);
					intent.putExtra("isNew", true);
					intent.putExtra("addCommon", false);
					intent.putExtra("selectDrugFrist", true);
					intent.putExtra("drugType", drugType);
					intent.putExtra("processingWay", processingWay);
					intent.putExtra("patientAccountNo", pp.getPatientAccountNo());
					intent.putExtra("fullname", pp.getFullname()!=null?pp.getFullname():"");
					intent.putExtra("mobile", pp.getMobile()!=null?pp.getMobile():"");
					intent.putExtra("sex", pp.getSex()!=null?pp.getSex():"");
					intent.putExtra("age", pp.getAge()!=null?pp.getAge()+"":"");
					// Both herbal types, ZY and KLJ, go to the herbal adjust screen, while ZCY
					// goes to the western-drug screen.
					if(drugType.equals("ZY")||drugType.equals("KLJ")){
						intent.setClass(this, PrescribeAdjustZYActivity.class);
					}else{
						intent.setClass(this, PrescribeXYActivity.class);
					}
					startActivity(intent);
				}
				// Closing after forwarding removes this confirmation page from the back stack.
				finish();
				break;
			}
		}
	}
	/**
	 * Renders the flattened express list, picking a header or detail layout per row; both layouts
	 * must contain a TextView with id name.
	 */
	private class ExpressAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<ExpressInfo> mList;
		private Context context;

		ExpressAdapter(Context context, List<ExpressInfo> pList) {
			inflater = LayoutInflater.from(context);
			mList = pList;
			this.context = context;
		}
		@Override
		public int getCount() {
			if(mList != null)
				return mList.size();
			else
				return 0;
		}

		@Override
		public ExpressInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ExpressInfo expressInfo = mList.get(position);
			if(expressInfo.isGroup()){
				view = inflater.inflate(R.layout.adapter_express_title, null);
			}else{
				view = inflater.inflate(R.layout.adapter_express_desc, null);
			}
			System.out.println(expressInfo.isGroup() + "===" + expressInfo.getContent());
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(expressInfo.getContent());
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

	}
}
