/*
 * Lets the user build or edit a prescription's drug list. Typing at least two characters in the
 * search box starts a background search whose results fill the horizontal list, and tapping a
 * result appends it to the prescription list unless an entry with the same drug id is already
 * there. For an existing prescription, onCreate starts one of two loader threads that replace the
 * prescription list with server data. Worker threads hand their results to the shared handler,
 * which refreshes adapters, shows toasts or finishes. Saving either returns the list to the
 * caller, or, for a new common prescription, asks for a name, posts the list to the server and
 * returns the new id.
 */
package com.cyvonor.supplier.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.adapter.PrescribeAdapter;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.HorizontalListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处方调整
 */
public class PrescribeAdjustActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Fields marked with ViewInject are bound to layout views by the annotation framework; for
	 * save and back, the click attribute names click(View) as the tap handler.
	 */
	@ViewInject(id = R.id.title)
	private TextView titleTV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView mListViewDrug;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe; 
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;

	/**
	 * Search results shown in the horizontal list. DrugAdapter holds this same object, so the list
	 * is only cleared and refilled, never reassigned.
	 */
	private List<Drug> mDrugList;
	/**
	 * The prescription being edited. PrescribeAdapter and the loader threads share this instance,
	 * so loaders clear and refill it instead of replacing it.
	 */
	private List<Drug> mPrescribeList;
	private DrugAdapter mDrugAdapter;
	private PrescribeAdapter mPrescribeAdapter;

	/**
	 * Read from extras in onCreate. drugType also picks the adapter mode, the opt-field rule and
	 * the type sent with search and save requests.
	 */
	private String prescriptionId;
	private String drugType;
	private String patientAccountNo, doctorAccountNo, prescriptionName;
	/**
	 * Kept so click and onActivityResult can add extras to the launching intent and hand it back
	 * through setResult.
	 */
	private Intent intent;
	private boolean isNew;//是否新开处方
	private boolean addCommon;//是否常用处方
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_adjust);
		
		intent = getIntent();
		prescriptionId = intent.getStringExtra("prescriptionId");
		drugType = intent.getStringExtra("drugType");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		isNew = intent.getBooleanExtra("isNew", false);
		addCommon = intent.getBooleanExtra("addCommon", false);
		
		// The caller may pass a prepared list; null becomes an empty list, so the duplicate loop,
		// the save checks and the adapter always have a list to work on.
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
		if(mPrescribeList == null){
			mPrescribeList = new ArrayList<Drug>();
		}
		
		// 新开处方，或者处方id为空，不需要调取服务端的方法
		if (!isNew && prescriptionId != null && prescriptionId.length() > 0) {
			// Reached only for an existing prescription with a non-empty id; isHistory decides
			// which detail endpoint is queried, and both loaders overwrite mPrescribeList on
			// success.
			boolean isHistory = intent.getBooleanExtra("isHistory", false);
			if(isHistory){
				new GetDoctorPatientPrescriptionThread().start(); // 获取处方明细
			}else{
				new GetPrescriptionDetailThread().start();// 获取处方明细
			}
		}

		// Created before initView because DrugAdapter keeps this reference. The handler runs on
		// the main thread after onCreate returns, so mPrescribeAdapter exists before any loader's
		// message 1 is handled.
		mDrugList = new ArrayList<Drug>();
		initView();
	}

	/**
	 * Wires both lists and the search box to the shared lists; it needs mDrugList and
	 * mPrescribeList to exist first.
	 */
	private void initView() {
		// 搜索结果药品列表
		mDrugAdapter = new DrugAdapter(this, mDrugList);
		mListViewDrug.setAdapter(mDrugAdapter);
		mListViewDrug.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Duplicate check by drug id: a drug already in the prescription is
						// ignored, so tapping it twice adds one row.
						Drug drug = mDrugList.get(position);
						
						//判断是否已选择过相同的药品
						boolean contains = false;
						for (Drug drug2 : mPrescribeList) {
							if(drug.getDrugId() == drug2.getDrugId()){
								contains = true;
								break;
							}
						}
						
						if(!contains){
							mSearchET.clearFocus();
							mPrescribeList.add(drug);
							mPrescribeAdapter.notifyDataSetChanged();
							
							// Scrolls only when the new last row is off screen: with 8 rows now
							// and last visible position 5, 5 < 7, so setSelection(7).
							if (mListViewPrescribe.getLastVisiblePosition() < mPrescribeList.size() - 1) {
								mListViewPrescribe.setSelection(mPrescribeList.size() - 1);
							}
						}
					}
				});

		// 开处方列表
		if (drugType != null && drugType.equals("ZY")) {
			// Type "ZY" passes true to the adapter; any other type, or null, passes false.
			mPrescribeAdapter = new PrescribeAdapter(this, mPrescribeList, true);
		} else {
			mPrescribeAdapter = new PrescribeAdapter(this, mPrescribeList, false);
		}
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
		mListViewPrescribe.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger lift over the prescription list, the adapter's focus flag is cleared
				// and rows redrawn; returning false leaves scrolling and clicks to the list.
				if(event.getAction() == MotionEvent.ACTION_UP){
					mPrescribeAdapter.setFocused(false);
					mPrescribeAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});

		// 搜索框获得焦点时清空内容
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Clearing the text here fires afterTextChanged with an empty string,
						// which also empties the search results.
						if (hasFocus) {
							mSearchET.setText("");
							
							mPrescribeAdapter.setFocused(false);
		                    mPrescribeAdapter.notifyDataSetChanged();
						}
					}
				});

		// 搜索框
		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Searches only when the trimmed text has at least two characters: "a" clears the
				// results, "ab" starts a query. Each change starts its own thread, and results are
				// shown in the order their replies arrive.
				String search = s.toString().trim();
				if (search.length() > 1) {
					SearchDrugThread mSearchDrugThread = new SearchDrugThread(search);
					mSearchDrugThread.start();
				}else {
					mDrugList.clear();
					mDrugAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Tap handler for save and back, registered through ViewInject.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.save:
			// Any drug with quantity 0 blocks saving, on both the return path and the
			// common-prescription path.
			for (Drug drug : mPrescribeList) {
				if(drug.getQty() == 0){
					Toast.makeText(this, "请输入每一味药的数量", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Only a new prescription flagged addCommon asks for a name and saves to the server;
			// the activity then closes when message 3 arrives.
			if (isNew && addCommon) {// 开新处方,加入新处方库
				final EditText text = new EditText(this);
				text.setBackgroundResource(R.drawable.shape_gray_stroke);
				new AlertDialog.Builder(this).setTitle("请输入处方名称").setView(text)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										prescriptionName = text.getText().toString().trim();
										// A blank name shows a toast and the dialog still closes,
										// so the user must tap save again.
										if (prescriptionName == null || prescriptionName.length() <= 0) {
											Toast.makeText(PrescribeAdjustActivity.this, "处方名称不能为空", Toast.LENGTH_SHORT).show();
										}else {
											// 保存此处方信息到服务器
											AddPrescriptionThread addPrescriptionThread = new AddPrescriptionThread();
											addPrescriptionThread.start();
										}
										dialog.dismiss();
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create().show();
			} else {// 不是新开处方,不加入新处方库,直接返回处方数据

				// The empty-list check applies only to this direct-return path.
				if (mPrescribeList.size() == 0) {
					Toast.makeText(this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				}
				Log.e("当前Json", JsonUtil.getDrugJson(mPrescribeList));
				// The list goes back twice: as the JSON string from JsonUtil and as the serialized
				// list itself, so the caller can reopen this screen with it.
				intent.putExtra("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				intent.putExtra("list", (Serializable)mPrescribeList);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;

		case R.id.toback:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request 1 returns opt text for a single drug; each drug id is parsed as an integer
			// to compare with the returned drugId, and the first match is updated.
			if (requestCode == 1) {
				if (data != null) {
					int selectId = data.getIntExtra("drugId", 0);
					String content = data.getStringExtra("content");
					// A result without content changes nothing and skips the redraw.
					if (content == null) {
						return;
					}
					for (Drug drug : mPrescribeList) {
						int drugId = Integer.valueOf(drug.getDrugId());
						if (drugId == selectId) {
							drug.setOpt(content);
							break;
						}
					}
					mPrescribeAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 27) {
				// Request 27 passes the child's result straight back to this activity's caller and
				// closes.
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (resultCode == 51) {
			// These extras are only stored on the kept intent; they reach the caller if save later
			// returns that intent through setResult.
			intent.putExtra("diagnosis", data.getStringExtra("diagnosis"));
			intent.putExtra("remark", data.getStringExtra("remark"));
			intent.putExtra("usage", data.getStringExtra("usage"));
			intent.putExtra("dosage", data.getStringExtra("dosage"));
			intent.putExtra("qty", data.getIntExtra("qty", 0));
			intent.putExtra("prescriptionName", data.getStringExtra("prescriptionName"));
		}
	}

	private Handler handler = new Handler() {
		// Runs on the main thread. Code 1 redraws the prescription list after a detail load, 2
		// replaces search results, 3 returns the saved id and name and finishes, 5 toasts a server
		// error text.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mPrescribeAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (msg.obj != null) {
					// Only SearchDrugThread sends code 2, always with a LinkedList of drugs.
					LinkedList<Drug> drugs = (LinkedList<Drug>) msg.obj;
					mDrugList.clear();
					mDrugList.addAll(drugs);
					mDrugAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				Intent data = new Intent();
				data.putExtra("id", (String) (msg.obj));
				data.putExtra("name", prescriptionName);
				setResult(RESULT_OK, data);
				finish();
				break;
			case 5:
				if (msg.obj instanceof String) {
					String message = (String) msg.obj;
					if (message != null && message.length() > 0) {
						Toast.makeText(PrescribeAdjustActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};

	/**
	 * Shows each search result's name. It holds the same list as mDrugList, so the handler's clear
	 * and addAll followed by notifyDataSetChanged are enough to update it.
	 */
	private class DrugAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Drug> drugList;
		@SuppressWarnings("unused")
		private Context context;

		DrugAdapter(Context mContext, List<Drug> mDrugList) {
			this.drugList = mDrugList;
			inflater = LayoutInflater.from(mContext);
			this.context = mContext;
		}

		@Override
		public int getCount() {
			if (drugList != null) {
				return drugList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// A position past the end yields null instead of throwing.
			if (position < drugList.size()) {
				return drugList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used by this screen; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.adapter_drug, null);
			TextView textTV = (TextView) view.findViewById(R.id.text);
			textTV.setText(drugList.get(position).getDrugName());
			return view;
		}
	}

	// 获取处方明细
	private class GetPrescriptionDetailThread extends Thread {
		/**
		 * Posts doctor account and prescription id. On errorCode "ACK" it maps each element of
		 * prescription.items to a Drug, replaces mPrescribeList and posts message 1. Any other
		 * code, an empty reply or a parse error leaves the list unchanged, and exceptions are only
		 * printed.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> post = new HashMap<String, String>();
				post.put("doctorAccountNo", doctorAccountNo);
				post.put("prescriptionId", prescriptionId);

				String url = "http://api.example/gateway/getPrescriptionDetail.action";
				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = webRequestUtils.synPost(url, post);
				if (result != null && result.length() > 0) {
					Log.e("获取处方药品明细返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					if ("ACK".equals(errorCode)) {
						JSONObject jsonObj = jsonObject.getJSONObject("prescription");
						JSONArray items = jsonObj.getJSONArray("items");
						List<Drug> list = new ArrayList<Drug>();
						int lengh = items.length();
						if (lengh > 0) {
							for (int i = 0; i < lengh; i++) {
								JSONObject obj = items.getJSONObject(i);
								if (obj != null) {
									Drug drug = new Drug();
									drug.setItemId(obj.getInt("itemId"));
									drug.setDrugId(obj.getString("drugId"));
									drug.setDrugName(obj.getString("drugName"));
									//KLJ类型有spec时取spec，否则取opt
									if(drugType.equals("KLJ") && obj.has("spec")){
										drug.setOpt(obj.getString("spec"));
									}else if (obj.has("opt") && !"".equals(obj.getString("opt"))) {
										drug.setOpt(obj.getString("opt"));
									}else{
										drug.setOpt("常规");
									}
									drug.setUnit(obj.getString("unit"));
									drug.setQty(obj.getInt("qty"));
									// par and takeUnit are optional keys; when absent the Drug
									// keeps whatever it was constructed with.
									if (obj.has("par")) {
										drug.setPar(obj.getInt("par"));
									}
									if (obj.has("takeUnit")) {
										drug.setTakeUnit(obj.getString("takeUnit"));
									}
									list.add(drug);
								}
							}
						}
						// The shared list is replaced on this worker thread; the adapter learns of
						// it only through message 1.
						mPrescribeList.clear();
						mPrescribeList.addAll(list);
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 获取处方明细
	private class GetDoctorPatientPrescriptionThread extends Thread {
		/**
		 * Same item parsing as GetPrescriptionDetailThread, but reads the patientPrescription
		 * object from the doctor-patient detail endpoint; onCreate uses it when isHistory is true.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> post = new HashMap<String, String>();
				post.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				post.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);

				String url = "https://api.example/gateway/getDoctorPatientPrescriptionDetail.action";
				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = webRequestUtils.synPost(url, post);
				if (result != null && result.length() > 0) {
					Log.e("获取处方药品明细返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					if ("ACK".equals(errorCode)) {
						JSONObject jsonObj = jsonObject.getJSONObject("patientPrescription");
						JSONArray items = jsonObj.getJSONArray("items");
						List<Drug> list = new ArrayList<Drug>();
						int lengh = items.length();
						if (lengh > 0) {
							for (int i = 0; i < lengh; i++) {
								JSONObject obj = items.getJSONObject(i);
								if (obj != null) {
									Drug drug = new Drug();
									drug.setItemId(obj.getInt("itemId"));
									drug.setDrugId(obj.getString("drugId"));
									drug.setDrugName(obj.getString("drugName"));
									//KLJ类型有spec时取spec，否则取opt
									if(drugType.equals("KLJ") && obj.has("spec")){
										drug.setOpt(obj.getString("spec"));
									}else if (obj.has("opt") && !"".equals(obj.getString("opt"))) {
										drug.setOpt(obj.getString("opt"));
									}else{
										drug.setOpt("常规");
									}
									drug.setUnit(obj.getString("unit"));
									drug.setQty(obj.getInt("qty"));
									if (obj.has("par")) {
										drug.setPar(obj.getInt("par"));
									}
									if (obj.has("takeUnit")) {
										drug.setTakeUnit(obj.getString("takeUnit"));
									}
									
									list.add(drug);
								}
							}
						}
						mPrescribeList.clear();
						mPrescribeList.addAll(list);
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 保存常用处方
	private class AddPrescriptionThread extends Thread {
		/**
		 * Sends drug type, both account numbers, the entered name and the list's JSON. On "ACK"
		 * the result string is the new id, posted as message 3. Otherwise a non-empty errorMsg is
		 * posted as message 5, while an empty reply or an exception produces no message.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> post = new HashMap<String, String>();
				post.put("drugType", drugType);
				Log.e("drugType", drugType);
				post.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				post.put("patientAccountNo", patientAccountNo);
				Log.e("patientAccountNo", patientAccountNo);
				post.put("prescriptionName", prescriptionName);
				Log.e("prescriptionName", prescriptionName);
				post.put("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				Log.e("dataJson", JsonUtil.getDrugJson(mPrescribeList));

				String url = "http://api.example/gateway/addCommonPrescription.action";
				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = webRequestUtils.synPost(url, post);
				if (result != null && result.length() > 0) {
					Log.e("添加常用处方返回值", result);
					JSONObject jsonObject = new JSONObject(result);

					String errorCode = jsonObject.getString("errorCode");
					if ("ACK".equals(errorCode)) {
						String id = jsonObject.getString("result");
						Message message = handler.obtainMessage(3);
						message.obj = id;
						message.sendToTarget();
					} else {
						if (jsonObject.has("errorMsg")) {
							String msg = jsonObject.getString("errorMsg");
							if (msg != null && msg.length() > 0) {
								Message message = handler.obtainMessage(5);
								message.obj = msg;
								message.sendToTarget();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 搜索药品
	private class SearchDrugThread extends Thread {
		/**
		 * Captured at construction, so later edits to the search box do not change this query.
		 */
		private String searchStr;

		SearchDrugThread(String search) {
			searchStr = search;
		}

		/**
		 * On "ACK", builds a LinkedList from the drugs array and posts it as message 2. Names come
		 * from the "name" key rather than "drugName", and no qty or itemId is set, so quantities
		 * are entered in the prescription list before saving.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> post = new HashMap<String, String>();
				post.put("drugType", drugType);
				Log.e("drugType", drugType);
				post.put("drugName", searchStr);
				Log.e("drugName", searchStr);
				post.put("doctorAccountNo", doctorAccountNo);

				String url = "http://api.example/gateway/searchDrug.action";
				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = webRequestUtils.synPost(url, post);
				if (result != null && result.length() > 0) {
					Log.e("获取药品搜索返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					if ("ACK".equals(errorCode)) {
						JSONArray jsonArray = jsonObject.getJSONArray("drugs");
						LinkedList<Drug> list = new LinkedList<Drug>();
						int length = jsonArray.length();
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								if (obj != null) {
									Drug drug = new Drug();
									//KLJ类型有spec时取spec，否则取opt
									if(drugType.equals("KLJ") && obj.has("spec")){
										drug.setOpt(obj.getString("spec"));
									}else if (obj.has("opt") && !"".equals(obj.getString("opt"))) {
										drug.setOpt(obj.getString("opt"));
									}else{
										drug.setOpt("常规");
									}
									drug.setDrugId(obj.getString("drugId"));
									drug.setDrugName(obj.getString("name"));
									drug.setUnit(obj.getString("unit"));;//剂量单位
									
									if(obj.has("par")){
										drug.setPar(obj.getInt("par"));
									}	
									if(obj.has("takeUnit")){
										drug.setTakeUnit(obj.getString("takeUnit"));//服用单位
									}
									list.add(drug);
								}
							}
						}
						// An "ACK" with an empty array still sends message 2, which clears the old
						// results.
						Message message = handler.obtainMessage(2);
						message.obj = list;
						message.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	public void onClick(View view) {
		mPrescribeAdapter.notifyDataSetChanged();
	}
}
