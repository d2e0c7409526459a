/*
 * Shows one past prescription read-only and lets the doctor start a new prescription from it.
 * onCreate fills the fields from a server call when a prescription id extra is present, and
 * otherwise straight from the launching intent's extras. initView then copies those fields onto
 * the views. Background threads fetch the detail and the doctor's signature image and pass their
 * results to the main thread through the handler, which redraws or closes the screen. The save
 * button forwards the loaded fields to an adjust screen chosen by drug type.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailEntity;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class PrescribeHistoryMedicineDetailActivity extends BaseActivity{
	
	@ViewInject(id=R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	
	@ViewInject(id=R.id.total_fee_tv)
	private TextView mTotalFeeTV;
	
	@ViewInject(id=R.id.remarks_tv)
	private TextView mRemarksTV;
	
	@ViewInject(id=R.id.time_tv)
	private TextView timeTV;
	
	@ViewInject(id=R.id.recordContent_tv)
	private TextView tvRecordContent;
	
	@ViewInject(id=R.id.remarks_rl)
	private RelativeLayout remarksRl;
	
	@ViewInject(id=R.id.buy_btn)
	private ImageView signIV;
	
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	
	@ViewInject(id = R.id.diagnosis_rl,click = "click")
	private RelativeLayout diagnosisRL;
	
	@ViewInject(id = R.id.recordContent_rl,click = "click")
	private RelativeLayout recordContentRL;
	
	@ViewInject(id = R.id.toback,click = "click")
	private ImageView goBackIv;
	
	@ViewInject(id = R.id.save,click = "click")
	private TextView saveTV;
	
	
	private String patientPrescriptionId;
	
	/**
	 * Relative path of the doctor's signature image; LoadPicThread appends it to a fixed host, and
	 * initView starts that thread only when the path is non-empty.
	 */
	private String url;
	
	/**
	 * 处方列表
	 */
	private List<Drug> mPrescribeList;
	
	/**
	 * 用药列表adapter
	 */
	private MedicineAdapter mDrugAdapter;
	
	private Intent intent;
	
	/**
	 * 处方Id
	 */
	private String prescriptionId;
	
	/**
	 * Decoded signature, written by LoadPicThread and read by the handler on the main thread after
	 * message 1.
	 */
	private Bitmap bitmap;
	
	/**
	 * 医生账号
	 */
	private String accountNo;
	
	/**
	 * 患者账号
	 */
	private String patientAccountNo;
	
	/**
	 * Forwarded as the string extra "processWay"; 0 when the launching intent has no such extra.
	 */
	private int processingWay;
	
	/**
	 * 诊断
	 */
	private String diagnosis;
	
	private String patientName;
	
	/**
	 * 医生给患者建议
	 */
	private String remark;
	
	private String recordContent;
	
	private String totalPrice;
	
	private double inquiryFee;
	
	/**
	 * 创建处方时间
	 */
	private String createOn;
	
	private int qty;
	
	private String drugType;
	
	private String usage;
	
	private String dosage;
	
	/**
	 * Runs on the main thread and is the only way background results reach the views: 1 shows the
	 * signature bitmap, 2 re-runs initView with freshly loaded fields, and 3 shows a server error
	 * and closes the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case 1:
				signIV.setImageBitmap(bitmap);
				break;
			case 2:
				initView();
				break;
			case 3:
				String errorMsg = (String) msg.obj;
				// A null or empty error text shows nothing and leaves the screen open.
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(PrescribeHistoryMedicineDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_history_medicine_detail);
		
		intent = getIntent();
		mPrescribeList = new ArrayList<Drug>();
		// The id arrives under the key "patientPrescriptionId" but is kept in prescriptionId,
		// which is also what the save button forwards.
		prescriptionId = intent.getStringExtra("patientPrescriptionId");
		accountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		// With an id, the detail comes from the server and the fields stay empty until
		// LoadDetailThread posts message 2. Without one, every field is read from extras, and
		// absent numeric extras default to 0.
		if (prescriptionId != null && prescriptionId.length() > 0) {
			new LoadDetailThread().start();
		} else {
			diagnosis = intent.getStringExtra("diagnosis");
			remark = intent.getStringExtra("remark");
			drugType = intent.getStringExtra("drugType");
			totalPrice = intent.getStringExtra("totalPrice");
			mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
			url = intent.getStringExtra("url");
			createOn = intent.getStringExtra("createOn");
			processingWay = intent.getIntExtra("processingWay", 0);
			inquiryFee = intent.getDoubleExtra("inquiryFee", 0);
			usage = intent.getStringExtra("usage");
			qty = intent.getIntExtra("qty", 0);
			dosage = intent.getStringExtra("dosage");
		}
		// Runs at once on both paths. On the server path the views are therefore first drawn with
		// empty values and the adapter is bound to the empty list, then drawn again when message 2
		// arrives.
		initView();
	}
	
	/**
	 * Also called again after a server load; each call builds a new adapter over the current list
	 * and may start another image download.
	 */
	private void initView() {
		if (url != null && url.length() > 0) {
			new LoadPicThread().start();
		}
		if (mPrescribeList != null) {
			mDrugAdapter = new MedicineAdapter(this, mPrescribeList);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		if (!TextUtils.isEmpty(createOn)) {
			
			timeTV.setText(createOn);
		}
		
		tvRecordContent.setText(recordContent);
		mDiagnosisTV.setText(diagnosis);
		// Hides the whole remarks row rather than showing an empty one.
		if (!TextUtils.isEmpty(remark)) {
			mRemarksTV.setText(remark);
		}
		else {
			remarksRl.setVisibility(View.GONE);
		}
		// For example, a totalPrice of "36.50" shows as "总计：36.50元"; a null price leaves the
		// view's current text unchanged.
		if (totalPrice != null) {
			mTotalFeeTV.setText("总计：" + totalPrice + "元");
		}
	}
	
	public void click(View view) {
		Intent intent = null;
		int id = view.getId();
		// The diagnosis row and the record row open the same edit screen with the same extras.
		if (id == R.id.diagnosis_rl) {
			intent = new Intent(this, NameEditActivity.class);
			intent.putExtra("isDiagnosis", true);
			intent.putExtra("diagnosis", diagnosis);
			intent.putExtra("recordContent", recordContent);
			startActivity(intent);
		} else if (id == R.id.recordContent_rl) {
			intent = new Intent(PrescribeHistoryMedicineDetailActivity.this, NameEditActivity.class);
			intent.putExtra("isDiagnosis", true);
			intent.putExtra("diagnosis", diagnosis);
			intent.putExtra("recordContent", recordContent);
			startActivity(intent);
		} else if (id == R.id.toback) {
			finish();
		} else if (id == R.id.save) {
			intent = new Intent();
			// Drug types "ZY" and "KLJ" go to PrescribeAdjustZYActivity; any other value,
			// including null, goes to PrescribeXYActivity.
			if (TextUtils.equals("ZY", drugType) || TextUtils.equals("KLJ", drugType)) {
				intent.setClass(this, PrescribeAdjustZYActivity.class);
			} else {
				intent.setClass(this, PrescribeXYActivity.class);
			}
			// A guest value passed in by the caller is forwarded unchanged; otherwise it is read
			// from the locally stored Patient row for this patient account.
			String guest = getIntent().getStringExtra("guest");
			if (!TextUtils.isEmpty(guest)) {
				intent.putExtra("guest", guest);
			} else {
				FinalDb db = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true,
						4, new FinalDbUpdateListener());
				try {
					// Single quotes are doubled so the account fits inside the quoted literal of
					// the where clause, e.g. O'Neil becomes O''Neil; a null account becomes the
					// text null inside the quotes.
					String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
					List<Patient> patientList = db.findAllByWhere(Patient.class, "accountNo='" + accountNo + "'");
					Log.e("patientList", ""+patientList.size());
					// Only the first matching row is used. With no match, get(0) throws, the catch
					// returns, and the tap does nothing.
					intent.putExtra("guest", "" + patientList.get(0).getGuest());
				} catch (Exception e) {
					return;
				}
			}
			
			// Tells the next screen where the flow started; this activity names itself when the
			// caller gave no value.
			String entryClass = getIntent().getStringExtra("entryClass");
			
			if (TextUtils.isEmpty(entryClass)) {
				entryClass = "PrescribeHistoryMedicineDetailActivity";
			}
			
			intent.putExtra("entryClass", entryClass);
			intent.putExtra("prescriptionId", prescriptionId);
			intent.putExtra("drugType", drugType);
			intent.putExtra("patientAccountNo", patientAccountNo);
			intent.putExtra("doctorAccountNo", accountNo);
			intent.putExtra("isNew", false);
			// Sent as a string under the key "processWay", e.g. 2 becomes "2".
			intent.putExtra("processWay", processingWay+"");
			intent.putExtra("isHistory", true);
			intent.putExtra("diagnosis", diagnosis);
			intent.putExtra("recordContent", recordContent);
			intent.putExtra("usage", usage);
			intent.putExtra("dosage", dosage);
			intent.putExtra("qty", qty);
			intent.putExtra("remark", remark);
			intent.putExtra("inquiryFee", inquiryFee);
			intent.putExtra("patitentName", patientName);
			startActivity(intent);
		}
	}
	
	/**
	 * Fetches the prescription detail by doctor account and prescription id and copies the result
	 * into the activity's fields from this background thread; the main thread reads those fields
	 * only after message 2.
	 */
	private class LoadDetailThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", accountNo);
				Log.e("doctorAccountNo", accountNo);
				params.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.example/gateway/getDoctorPatientPrescriptionDetail.action", params);
				if (result != null) {
					Log.e("收到明细列表", result);
					Gson gson = new Gson();
					PrescribeDetailEntity prescribeDetail = gson.fromJson(result, PrescribeDetailEntity.class);
					// Only the code "ACK" counts as success. A success with no prescription body
					// posts nothing, so the screen keeps its empty first drawing.
					if (prescribeDetail != null && prescribeDetail.getErrorCode() != null
							&& prescribeDetail.getErrorCode().equals("ACK")) {
						PrescribeDetail prescribe = prescribeDetail.getPatientPrescription();
						if (prescribe != null) {
							mPrescribeList = prescribe.getItems();
							usage = prescribe.getUsage();
							dosage = prescribe.getDosage();
							diagnosis = prescribe.getDiagnosis();
							inquiryFee = prescribe.getInquiryFee();
							processingWay = prescribe.getProcessingWay();
							remark = prescribe.getMemo();
							drugType = prescribe.getDrugType();
							qty = prescribe.getQty();
							totalPrice = prescribe.getTotalPrice();
							url = prescribe.getDoctorSignPic();
							recordContent = prescribe.getRecordContent();
							patientName = prescribe.getPatientName();
							createOn = prescribe.getCreatedOn();
							totalPrice = prescribe.getTotalPrice();
							handler.sendEmptyMessage(2);
						}
					} else if (prescribeDetail != null && prescribeDetail.getErrorMsg() != null
							&& prescribeDetail.getErrorMsg().length() > 0) {
						Message msg = handler.obtainMessage(3);
						msg.obj = prescribeDetail.getErrorMsg();
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Read-only drug list showing each drug's name and amount. getItem and getItemId return
	 * placeholders, so rows are addressed only by position.
	 */
	public class MedicineAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<Drug> list;
		
		public MedicineAdapter(Context cxt,List<Drug> list) {
			this.inflater = LayoutInflater.from(cxt);
			this.list = list;
		}
		
		public int getCount() {
			// A null list yields zero rows.
			if (list != null) {
				return list.size();
			} else {
				return 0;
			}
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the list view offers none to reuse; a reused row has both
			// text fields overwritten.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_precribe_medicine_unmodifiable, null);
			}
			TextView drugName = (TextView) convertView.findViewById(R.id.drug_name);
			TextView drugAmount = (TextView) convertView.findViewById(R.id.drug_amount);
			
			Drug drug = list.get(position);
			
			drugName.setText(drug.getDrugName());
			// Quantity and unit are shown together with no separator.
			drugAmount.setText(drug.getQty() + drug.getUnit());
			
			return convertView;
		}
	}
	
	/**
	 * Downloads the signature from a fixed host plus the relative url and decodes it. Message 1 is
	 * sent only when decoding produced a bitmap, and URL or network errors are only logged.
	 */
	private class LoadPicThread extends Thread {
		public void run() {
			try {
				URL imageUrl = new URL("http://images.example"+url);
				InputStream is = imageUrl.openStream();
				bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null) {
					handler.sendEmptyMessage(1);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
