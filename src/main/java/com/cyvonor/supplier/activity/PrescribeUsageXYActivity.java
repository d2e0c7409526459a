/*
 * Shows a western-medicine prescription passed in through the launching intent, lets the doctor
 * edit the consultation fee and a remark through EditActivity, and then asks the server to price
 * it. onCreate reads the extras and serialises the medicine list once, initView fills the views,
 * and click routes taps. The buy button starts a background thread whose JSON reply reaches the UI
 * through the handler. On success the handler opens the final confirmation screen with request
 * code 27, and a RESULT_OK from that screen is forwarded to this activity's caller before it
 * closes. The launching intent object is reused both for the back result and for the confirmation
 * launch, so its original extras travel along.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Medicine;
import com.cyvonor.supplier.adapter.PrescribeDoneMedicineAdapter;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/** 开处方界面(西药) **/
public class PrescribeUsageXYActivity extends BaseActivity
{

	@ViewInject(id = R.id.bottom_ll)
	private LinearLayout mBottomLL;

	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;

	@ViewInject(id = R.id.diagnosis_fee_rl, click = "click")
	private RelativeLayout mDiagnosisFeeRL;

	@ViewInject(id = R.id.diagnosis_fee_tv, click = "click")
	private TextView mDiagnosisFeeTV;

	@ViewInject(id = R.id.remarks_rl, click = "click")
	private RelativeLayout mRemarkRL;

	@ViewInject(id = R.id.remarks_tv, click = "click")
	private TextView mRemarkTV;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView goBackIV;

	@ViewInject(id = R.id.buy_btn, click = "click")
	private Button buyBtn;

	private PrescribeDoneMedicineAdapter mPrescribeAdapter;

	private Intent intent;

	private List<Medicine> mPrescribeList;

	private int inquiryFee;

	private String remark;

	private String totalPrice;

	private String doctorAccountNo;

	private String patientAccountNo;

	private String usage;

	private String dosage;

	private String diagnosis;
	
	private String recordContent;

	private String inquiryFee2;

	private boolean addToCommon;

	private boolean addCommon;

	private String drugType;

	/**
	 * Serialised once in onCreate; usage or dosage edits applied later in onActivityResult change
	 * mPrescribeList but not this string, which is what the price request and the confirmation
	 * screen receive.
	 */
	private String dataJson;;

	private SharedPreferences sharedata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_usage_xy);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		intent = getIntent();
		remark = intent.getStringExtra("remark");
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		// Falls back to the stored login name when the caller passed no doctor account.
		if (TextUtils.isEmpty(doctorAccountNo))
		{
			doctorAccountNo = sharedata.getString("loginname", "");
		}
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		diagnosis = intent.getStringExtra("diagnosis");
		recordContent = intent.getStringExtra("recordContent");
		drugType = intent.getStringExtra("drugType");
		addToCommon = intent.getBooleanExtra("common", false);
		usage = intent.getStringExtra("usage");
		dosage = intent.getStringExtra("dosage");
		inquiryFee2 = intent.getStringExtra("inquiryFee");
		dosage = "dosage";

		// The adapter, the JSON conversion and the later per-drug edits all work on this one list
		// reference.
		mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
		dataJson = JsonUtil.getMedicineJson(mPrescribeList);
		initView();
	}

	private void initView() {
		// A label such as "30元" has the 元 suffix stripped and parses to 30; if parsing fails,
		// inquiryFee stays 0 while the view still shows the raw text.
		if (!TextUtils.isEmpty(inquiryFee2))
		{
			mDiagnosisFeeTV.setText(inquiryFee2);
			try {
				inquiryFee = Integer.parseInt(inquiryFee2.replace("元", "").trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(remark))
		{
			mRemarkTV.setText(remark);
		}
		mPrescribeAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList, true);
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
	}



	/**
	 * Target of the ViewInject click bindings; editor launches get a fresh intent, while back
	 * writes into the launching intent held in the field.
	 */
	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.toback:
				// Back hands the current remark and fee labels to the caller under result code 51.
				this.intent.putExtra("remark", mRemarkTV.getText().toString());
				this.intent.putExtra("inquiryFee", mDiagnosisFeeTV.getText().toString());
				setResult(51, this.intent);
				finish();
				break;
			case R.id.diagnosis_fee_rl:
			case R.id.diagnosis_fee_tv:
				// The fee editor opens empty and answers under request code 7; the remark editor
				// below opens prefilled with the current remark and answers under request code 3.
				intent.putExtra("number", true);
				intent.putExtra("title", "请输入咨询费");
				intent.putExtra("content", "");
				intent.setClass(this, EditActivity.class);
				startActivityForResult(intent, 7);
				break;
			case R.id.remarks_rl:
			case R.id.remarks_tv:
				intent.putExtra("number", false);
				intent.putExtra("title", "请输入备注内容");
				intent.putExtra("isWide", true);
				intent.putExtra("content", remark);
				intent.setClass(this, EditActivity.class);
				startActivityForResult(intent, 3);
				break;
			case R.id.buy_btn:
				new GetPrescriptionPriceThread().start();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled editors or results without data leave all state unchanged.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
				case 3:
					remark = data.getStringExtra("content");
					// An answer with no content clears the remark to an empty string rather than
					// null.
					if (remark == null) {
						remark = "";
					}
					mRemarkTV.setText(remark);

					break;
				case 5:
					String drugId = data.getStringExtra("drugId");
					String content = data.getStringExtra("content");
					// If either extra is missing the method returns without refreshing the list.
					if (content == null || drugId == null)
						return;
					// Only the first medicine whose drug id matches is updated; the adapter
					// refresh then redraws its row.
					for (Medicine medicine : mPrescribeList) {
						if (medicine.getDrugId().equals(drugId)) {
							medicine.setUsage(content);
							break;
						}
					}
					mPrescribeAdapter.notifyDataSetChanged();
					break;
				case 6:
					String drugId1 = data.getStringExtra("drugId");
					String content1 = data.getStringExtra("content");
					if (content1 == null || drugId1 == null)
						return;
					for (Medicine medicine : mPrescribeList) {
						if (medicine.getDrugId().equals(drugId1)) {
							medicine.setDosage(content1);
							break;
						}
					}
					mPrescribeAdapter.notifyDataSetChanged();
					break;
				case 7:
					String feeString = data.getStringExtra("content");
					// An answer of "45" sets inquiryFee to 45 and the label to "45元"; a
					// non-numeric answer keeps the previous fee and rewrites the label from it.
					if (feeString != null && feeString.length() > 0) {
						try {
							inquiryFee = Integer.parseInt(feeString);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mDiagnosisFeeTV.setText(inquiryFee + "元");
					}
					break;
				case 27:
					// Passes the confirmation screen's result up to this activity's caller and
					// closes, ending the flow.
					setResult(RESULT_OK, data);
					finish();
					break;
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages from the worker
	 * thread are handled there. Code 1 carries the price string, code 2 a server message, and code
	 * 3 or any other code shows a network error toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					String price = (String) msg.obj;
					intent.putExtra("dataJson", dataJson);
					intent.putExtra("remark", remark);
					// The fee goes out here as an int, whereas the back result sends the label
					// text.
					intent.putExtra("inquiryFee", inquiryFee);
					intent.putExtra("usage", usage);
					intent.putExtra("list", (Serializable) mPrescribeList);
					intent.putExtra("totalPrice", price);
					intent.setClass(PrescribeUsageXYActivity.this,
							PrescribeLastConfirmXYActivity.class);
					startActivityForResult(intent, 27);
					break;
				case 2:
					String perscribe = (String) msg.obj;
					Toast.makeText(PrescribeUsageXYActivity.this, perscribe, Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(PrescribeUsageXYActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(PrescribeUsageXYActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Each buy tap starts a new thread that posts the form fields and expects a JSON reply with an
	 * errorCode. "ACK" yields totalPrice, and anything else yields the server's message. A null or
	 * empty reply sends no message, so nothing is shown.
	 */
	private class GetPrescriptionPriceThread extends Thread
	{


		@Override
		public void run() {
			try
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				// No prescription id or hospital is sent, and the quantity is fixed at 1.
				params.put("doctorPrescriptionId", "");
				params.put("hospitalId", "");
				params.put("qty", "1");
				params.put("usage", usage);
				params.put("dosage", dosage);
				params.put("diagnosis", diagnosis);
				params.put("recordContent",recordContent);
				params.put("inquiryFee", inquiryFee + "");
				params.put("memo", remark);
				params.put("drugType", drugType);
				// The boolean is sent as the text "true" or "false".
				params.put("common", addToCommon + "");
				params.put("dataJson", dataJson);
				WebRequestUtils instance = WebRequestUtils
						.getInstance(getApplicationContext());
				String result = instance.synPost("https://m.prescribe-host.example/gateway/calPrescription.action", params);
				if (result != null && result.length() > 0) {
					Log.e("提交处方返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when a key is absent, and that lands in the catch below, so
					// a malformed reply shows the network error toast.
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						totalPrice = jsonObject.getString("totalPrice");
						handler.obtainMessage(1, totalPrice).sendToTarget();
					} else {
						String message = jsonObject.getString("message");
						handler.obtainMessage(2, message).sendToTarget();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
			super.run();
		}

	}

}
