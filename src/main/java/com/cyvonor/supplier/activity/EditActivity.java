/*
 * Lets the user edit one text value passed in through the intent, then either returns it to the
 * caller or, in memo mode, posts the patient's whole record with the new memo to a remote service.
 * The "number" and "isWide" extras pick the layout. When neither is set, the default layout is
 * used and memo mode turns on. In memo mode, confirm starts an asynchronous post. onSuccess passes
 * the memo to MyHandler, which calls afterUpdatePatientInfo to save it locally, broadcast the
 * change and finish. In the other modes the trimmed text, and a positive position, come back as
 * the activity result.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleSideTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class EditActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {

	private TitleSideTextView tvCancel;
	private EditText mEditText;
	private TitleSideTextView tvSubmit;
	private String content;
	private TextView mtitleTV;
	private int position;
	private Button mConfirmBtn;
	private ImageView mBackIV;
	private Patient patient;
	/**
	 * True only when the default layout was chosen; it decides whether confirm posts to the server
	 * or just hands the text back.
	 */
	private Boolean isUpdateMemo = false;
	private EditActivity.MyHandler handler;
	/**
	 * Holds the trimmed text captured when the post starts; onSuccess forwards this field, not
	 * whatever is in the edit box by then.
	 */
	private String memo;//update patient memo

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		boolean isNumber = getIntent().getBooleanExtra("number", false);
		boolean isWide = getIntent().getBooleanExtra("isWide", false);
		if (isNumber) {
			setContentView(R.layout.activity_edit_number);
		} else if (isWide) {
			setContentView(R.layout.activity_edit_wide);
		} else {
			setContentView(R.layout.activity_edit);
			isUpdateMemo = true;
		}
		mtitleTV = (TextView) findViewById(R.id.title_tv);
		mEditText = (EditText) findViewById(R.id.register_et_validate_code);
		
		mConfirmBtn = (Button) findViewById(R.id.register_btn_code_submit);
		mBackIV = (ImageView) findViewById(R.id.toback);
		String title = getIntent().getStringExtra("title");
		mtitleTV.setText(title);
		content = getIntent().getStringExtra("content");
		patient = (Patient) getIntent().getSerializableExtra("patient");
		// -1 means no index was passed; it also controls the length filter below and whether a
		// position is returned.
		position = getIntent().getIntExtra("position", -1);
		
		if (title!= null && title.equals("处方备注")) {
			mEditText.setHint("如：中药加工注意事项，患者邮寄地址等");
		}
		
		if (position > -1) {//带位置编辑时，最多输入3个字符
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		}
		
		// Both branches wire the same two listeners; memo mode also makes back and confirm
		// visible, retitles the screen and calls openKeyboard with the handler and 500.
		if (isUpdateMemo) {
			mtitleTV.setText("修改备注");
			mBackIV.setVisibility(View.VISIBLE);
			mConfirmBtn.setVisibility(View.VISIBLE);
			mConfirmBtn.setOnClickListener(this);
			mBackIV.setOnClickListener(this);
			openKeyboard(handler, 500);
		} else {
			mConfirmBtn.setOnClickListener(this);
			mBackIV.setOnClickListener(this);
		}
		
		if (content != null) {
			mEditText.setText(content);
			// Puts the cursor after the last character, e.g. content "abc" gives selection 3.
			mEditText.setSelection(content.length());
		}
	}
	
	
	/**
	 * Holds the activity only through a WeakReference, so a late message after the activity is
	 * collected finds null and is dropped.
	 */
	static class MyHandler extends Handler {  
		WeakReference<EditActivity> mActivity;

	    MyHandler(EditActivity activity) {  
	        mActivity = new WeakReference<EditActivity>(activity);  
	    }  
	  
	    @Override  
	    public void handleMessage(Message msg) {  
	    	EditActivity activity = mActivity.get();
	        if (activity == null) {  
	            return;  
	        }  
	        switch (msg.what) { 
	        // What 1 is posted only by onSuccess, with the memo as obj.
	        case 1:
	        	String memo = (String)msg.obj;
	        	activity.afterUpdatePatientInfo(memo);
	        	break;
	        default:  
	            break;  
	        }  
	    }  
	}
	
	/**
	 * Runs on the handler's thread once the server accepted the memo: updates the cached patient,
	 * writes it to the local database, broadcasts the account number and returns the memo as
	 * RESULT_OK.
	 */
	private void afterUpdatePatientInfo(String memo) {
		patient.setMemo(memo);
		FinalDb mFinalDb = FinalDb.create(
				SupplierApplication.getInstance(),
				"ananjiayouhaoyi_for_supplier.db",
				true,
				4, 
				new FinalDbUpdateListener());
		// Doubling single quotes keeps the account number inside the SQL literal, e.g. O'B becomes
		// 'O''B'.
		mFinalDb.update(patient, "accountNo='"+String.valueOf(patient.getAccountNo()).replace("'", "''")+"'");
		
		Intent intent = new Intent();
		intent.putExtra("patient", patient.getAccountNo());
		intent.setAction("action.updatePatient");
		this.sendBroadcast(intent);
		
		intent = new Intent(EditActivity.this,PatientActivity.class);
		intent.putExtra("memo", memo);
		EditActivity.this.setResult(RESULT_OK, intent);
		finish();
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_tv:
			finish();
			break;
		case R.id.submit_tv:
			
			break;
		case R.id.register_btn_code_submit:
			if(isUpdateMemo){
				updatePatientMemo();
			} else {
				String strTemp = mEditText.getText().toString().trim();
				Intent intent = new Intent();
				// Both sides are compared after trimming only the typed text. Unchanged text
				// finishes without setting a result. If content is null, equals is false, so the
				// text is always returned.
				if (strTemp.equals(content)) {
					finish();
				} else {
					// Only indexes above zero are put in the result, so an index of 0 is not sent
					// back.
					if(position > 0)
						intent.putExtra("position", position);
					intent.putExtra("content", strTemp);
					EditActivity.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		case R.id.toback:
			// Any exception while hiding the keyboard is printed so that finish still runs.
			try {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		default:
			break;
		}
	}
	
	/**
	 * Returns without a request when there is no network or no patient. Otherwise it sends every
	 * patient field with only the memo replaced, and the reply arrives in onSuccess or onFailure.
	 */
	private void updatePatientMemo() {
		memo = mEditText.getText().toString().trim();
		
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
			return;
		}
		if (patient == null) {
			Toast.makeText(this, "出现异常,请重试", Toast.LENGTH_SHORT).show();
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
			return;
		}
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("patientAccountNo", patient.getAccountNo());
		map.put("fullName", patient.getFullName());
		map.put("mobile", patient.getMobile());
		map.put("sex", patient.getSex());
		map.put("marriage", patient.getMarriage());
		map.put("birthday", patient.getBirthday());
		map.put("memo", memo);
		map.put("cityName", patient.getCityName());
		map.put("doctorAccountNo", patient.getDoctorAccountNo());
		map.put("pic", patient.getPic());
		
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-service.example/gateway/updatePatientInfo.action",
				map, this);
	}
	
	@Override
	public void onLoading(long total, long current) {

	}

	@Override
	public void onSuccess(String u, String result) {
		// Matching the URL limits the reaction to this request's callback.
		if (TextUtils.equals(u, "https://m.clinic-service.example/gateway/updatePatientInfo.action")) {
			handler.obtainMessage(1, memo).sendToTarget();
		} 
	}

	@Override
	public void onFailure(String u) {
		// The activity stays open after a failure, and tvSubmit is re-enabled only if it is set.
		if (TextUtils.equals(u, "https://m.clinic-service.example/gateway/updatePatientInfo.action")) {
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
		} 
	}

}
