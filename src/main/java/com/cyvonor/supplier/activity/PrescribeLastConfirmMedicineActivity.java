/*
 * Submits a newly composed prescription to the server as soon as the screen opens, and shows its
 * summary for final confirmation. onCreate copies the prescription from the launching intent's
 * extras and starts AddPrescriptionThread. On success the thread stores the returned prescription
 * id and total price, and the handler shows the total. The confirm button needs that id: it passes
 * the original intent, now carrying the id, to SignatureActivity, and a RESULT_OK from there is
 * handed back to this screen's caller before the screen closes.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Medicine;
import com.cyvonor.supplier.adapter.PrescribeDoneMedicineAdapter;
import com.cyvonor.util.WebRequestUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class PrescribeLastConfirmMedicineActivity extends BaseActivity{

	private Intent intent;
	
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	
	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	
	@ViewInject(id = R.id.total_fee_tv)
	private TextView mTotalFeeTV;
	
	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;

	@ViewInject(id = R.id.inquiry_fee_tv)
	private TextView mInquiryFeeTV;

	@ViewInject(id = R.id.buy_btn,click = "click")
	private Button saveBtn;
	
	@ViewInject(id = R.id.toback,click = "click")
	private ImageView goBackIv;
	
	/**
	 * 处方列表
	 */
	private List<Medicine> mPrescribeList;

	/**
	 * 患者账号
	 */
	private String patientAccountNo;
	
	/**
	 * 用药列表adapter
	 */
	private PrescribeDoneMedicineAdapter mDrugAdapter;
	
	/**
	 * 诊断
	 */
	private String diagnosis;
	
	/**
	 * 医生给患者建议
	 */
	private String remark;
	
	private String dosage;
	
	/**
	 * 处方ID
	 */
	private String patientPrescriptionId;
	
	/**
	 * 总价
	 */
	private String totalPrice;
	
	/**
	 * 用药请求json串
	 */
	private String dataJson;
	
	/**
	 * 总开药数量
	 */
	private int qty;
	
	/**
	 * 医生账号
	 */
	private String doctorAccountNo;
	
	private String drugType;
	
	private String usage;

	private String recordContent;

	private int inquiryFee;
	
	private boolean addToCommon = true;
	
	
	/**
	 * Shows the total once the submit succeeds. toPlainString avoids exponent notation, e.g. a
	 * total of "1.5E+2" shows as "总价: 150元".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case 1:
				mTotalFeeTV.setText("总价: " + new BigDecimal(totalPrice).toPlainString() + "元");
				break;
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_medicine_last_confirm);
		intent = getIntent();
		dataJson = intent.getStringExtra("dataJson");
		usage = intent.getStringExtra("usage");
		dosage = intent.getStringExtra("dosage");
		dosage = "dosage";
		diagnosis = intent.getStringExtra("diagnosis");
		recordContent = intent.getStringExtra("recordContent");
		inquiryFee = intent.getIntExtra("inquiryFee", 0);
		remark = intent.getStringExtra("remark");
		drugType = intent.getStringExtra("drugType");
		qty = intent.getIntExtra("qty", 0);
		// The "common" extra decides; when it is absent the flag becomes false, not the field's
		// initial true.
		addToCommon = intent.getBooleanExtra("common", false);
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
		// The submit starts before the views are filled, so the request runs while initView draws
		// the summary.
		new AddPrescriptionThread().start();
		initView();
	}
	
	private void initView() {
		if (mPrescribeList != null) {
			mDrugAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList ,false);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		mDiagnosisTV.setText(diagnosis);
		// The fee is a whole number, e.g. 20 shows as "20元"; it is 0 when no extra was passed.
		mInquiryFeeTV.setText(inquiryFee+"元");
		mRemarksTV.setText(remark);
	}
	
	public void click(View view) {
		int id = view.getId();
		if (id == R.id.buy_btn) {
			// A tap before the submit returns, or after it failed, finds no id and only shows the
			// retry toast.
			if (patientPrescriptionId != null && !patientPrescriptionId.equals("")) {
				// The incoming intent is reused, so every extra this screen received is forwarded
				// along with the new id.
				this.intent.putExtra("patientPrescriptionId", patientPrescriptionId);
				this.intent.setClass(this, SignatureActivity.class);
				startActivityForResult(this.intent, 27);
			} else {
				Toast.makeText(this,"提交失败，请重试",Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.toback) {
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful signing closes this screen; any other result leaves it open for
		// another try.
		if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Posts the prescription with fixed values for quantity, usage and dosage and empty
	 * doctor-prescription and hospital ids. It also sends the caller's fields, the drug data JSON
	 * and the common flag as "true" or "false".
	 */
	private class AddPrescriptionThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				Log.e("patientAccountNo", patientAccountNo);
				params.put("doctorPrescriptionId", "");
				Log.e("doctorPrescriptionId", "");
				params.put("hospitalId", "");
				Log.e("hospitalId", "");
				params.put("qty", "1");
				Log.e("qty", "1");
				params.put("usage", "详见说明书");
				params.put("dosage", "详见说明书");
				params.put("diagnosis", diagnosis);
				params.put("recordContent", recordContent);
				Log.e("diagnosis", diagnosis);
				params.put("inquiryFee", inquiryFee+"");
				Log.e("inquiryFee", inquiryFee+"");
				params.put("memo", remark);
				Log.e("memo", remark);
				params.put("drugType", drugType);
				Log.e("drugType", drugType);
				params.put("common", addToCommon+"");
				Log.e("common", addToCommon+"");
				params.put("dataJson", dataJson);
				Log.e("dataJson", dataJson);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.example/gateway/addPrescriptionV2.action", params);
				if (result != null && result.length() > 0) {
					Log.e("提交处方返回值", result);
					// A missing errorCode, result or totalPrice key throws; the catch only logs
					// it, and the id stays null.
					JSONObject data = new JSONObject(result);
					String errorCode = data.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						patientPrescriptionId = data.getString("result");
						totalPrice = data.getString("totalPrice");
						handler.sendEmptyMessage(1);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

}
