/*
 * Shows a doctor's list of treatment ("ZL") drug items from a gateway. Tapping an item sends it as
 * a prescription for the patient named in the launching intent, and a long press offers to delete
 * it. Each network call runs on its own worker thread and posts a result code to MyHandler, which
 * calls back into the activity on the thread that created it. The list, the drug picked for
 * deletion (drugId) and the drug being sent (submitDrugList) live in fields shared between the
 * threads and the UI. The patient record comes from the local FinalDb, and the doctor record comes
 * from SharedPreferences.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZLDrugListActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;

	/**
	 * Set to this activity in onCreate, so dialogs, toasts and the adapter all use the activity as
	 * their context.
	 */
	private Context context;
	private SharedPreferences sharedata;
	/**
	 * Set to true before the single list load in onCreate and never reset, so the load runs at
	 * most once per activity instance.
	 */
	private boolean isLoading;
	/**
	 * One field is shared by the send dialog and the delete dialog; each new dialog replaces the
	 * reference that the click handlers and onDestroy dismiss.
	 */
	private DialogSelect existDialog;
	private FinalDb finalDb;
	private String doctorAccountNo;
	private String accountNo;
	/**
	 * The adapter keeps this same list instance, so any change to it must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private List<Drug> detailList = new ArrayList<Drug>();
	private Doctor doctor = null;
	/**
	 * Written by onContextItemSelected, sent by delZLDrughread, then matched by refreshAfterDel to
	 * remove the deleted row.
	 */
	private String drugId = "";

	private Patient patient = null;
	/**
	 * Cleared and refilled with exactly one drug before each send; AddPrescriptionThread
	 * serializes it into dataJson.
	 */
	private List<Drug> submitDrugList = new ArrayList<Drug>();

	private MyHandler handler;
	/**
	 * Holds the activity weakly, so a queued message does not keep a finished activity alive; if
	 * the activity has been collected, the message is ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<ZLDrugListActivity> mActivity;

		MyHandler(ZLDrugListActivity activity) {
			mActivity = new WeakReference<ZLDrugListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Returns null once the activity has been garbage collected.
			ZLDrugListActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			switch (msg.what) {
			case 2:
				// 显示没有数据的空文案
				theActivity.showEmptyRL();
				break;
			case 4:
				// 关闭加载条目的RL
				theActivity.closeLoadingRL();
				break;
			case 10:
				// 成功获取数据，解析json数据
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterGetDataSuccess(resultJsonStr);
				break;
			case 11:
				// 网络异常，返回的参数错误信息
				String errorMsg = msg.getData().getString("errorMsg");
				theActivity.hideLoadingDialog();
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			case 20:
				// 提交电子开方后请求的返回
				String str = msg.getData().getString("resultJsonStr");
				theActivity.afterSubmitPrescription(str);
				break;
			case 41:
				// 删除治疗项目成功之后
				theActivity.refreshAfterDel();
				break;
			}
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zl_drug_list);
		
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		isLoading = false;
		handler = new MyHandler(this);
		//数据相关的初始化
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
		// Uses the same "loginname" preference as accountNo, so both hold the logged-in doctor's
		// account.
		doctorAccountNo = sharedata.getString("loginname", "");
		
		// Cached doctor JSON is stored under "doctor" plus the account. If it is missing or
		// unparsable, doctor stays null and the tv_startchat button does nothing.
		final String docStr = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!docStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(docStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		// Must run after patientAccountNo is read from the intent and finalDb is created, since
		// the lookup needs both.
		patient = getPatient();
		
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		// 注册事件监听
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Captured as final so the dialog's click handler sends the drug that was tapped,
				// even if detailList changes before confirmation.
				final Drug drug = detailList.get(position);
				//弹框提示之后提交
				existDialog = new DialogSelect(context, "确定发送治疗处方吗？", "", "确定", "取消",
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.rl_cancel:
									existDialog.dismiss();
									break;
								case R.id.rl_confirm:
									existDialog.dismiss();
									//发送选择的处方
									sendZLPrescription(drug);
									break;
								}
							}
						});
				existDialog.show();
			}
		});
		
		// Without a network connection nothing is requested, and the list stays empty with no
		// message shown.
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			if (!isLoading) {
				isLoading = true;
				loadZLDrugList();
			}
		}
	}

	/**
	 * Returns the first local Patient whose accountNo matches the intent extra, or null when the
	 * extra is blank or there is no match.
	 */
	private Patient getPatient() {
		if (UtilString.isBlank(patientAccountNo)) {
			return null;
		} else {
			// 转义单引号，避免拼接进查询条件时出错
			String patientAccountNo = this.patientAccountNo.replace("'", "''");
			List<Patient> pList = finalDb.findAllByWhere(Patient.class, "accountNo='" + patientAccountNo + "'");
			if (pList != null && pList.size() > 0) {
				return pList.get(0);
			}
		}
		return null;
	}

	/**
	 * 发送治疗电子处方
	 * @param drug
	 */
	private void sendZLPrescription(Drug drug) {
		// The list is cleared first, so a later send never carries a drug left over from an
		// earlier tap.
		submitDrugList.clear();
		submitDrugList.add(drug);
		showLoadingDialog();
		new AddPrescriptionThread().start();
	}

	/**
	 * 加载治疗方剂列表信息
	 */
	private void loadZLDrugList() {
		// 开启获取数据的线程
		new GetZLDrugListThread().start();
	}

	/**
	 * 获取医生治疗处方列表的线程
	 */
	private class GetZLDrugListThread extends Thread {

		@Override
		public void run() {
			super.run();
			// HttpPost
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				// synPost blocks until the server answers, which is why the call runs off the main
				// thread. The reply goes out as code 10; any exception goes out as code 11 with a
				// fixed network-error text.
				String resultJsonStr = webRequestUtils.synPost("http://m.pharmacy-portal.example/gateway/getDoctorZLDrugs.action", params);
				Message msg = handler.obtainMessage(10);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 发送处方之后返回的处理
	 * @param returnStr
	 */
	private void afterSubmitPrescription(String returnStr) {
		hideLoadingDialog();
		if (TextUtils.isEmpty(returnStr)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(returnStr);
			if (!jsonObject.has("errorCode")) {
				return;
			}
			String errorCode = jsonObject.getString("errorCode");
			if (!"ACK".equals(errorCode)) {
				String errorMsg = jsonObject.getString("message");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Reads drugId when it runs, so it deletes whichever drug was last chosen in the context menu.
	 * Only an "ACK" reply posts code 41; failures and exceptions leave the list unchanged and show
	 * nothing.
	 */
	private class delZLDrughread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", drugId);
				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = webRequestUtils.synPost("http://m.pharmacy-portal.example/gateway/delDoctorZLDrugs.action", params);
				if (resultJsonStr != null && resultJsonStr.length() > 0
						&& "ACK".equals(new JSONObject(resultJsonStr).optString("errorCode"))) {
					handler.sendEmptyMessage(41);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 刷新删除处方之后的UI
	 */
	private void refreshAfterDel() {
		Toast.makeText(context, "文章删除成功", Toast.LENGTH_SHORT).show();
		// Removes only the first drug whose id equals drugId.
		if (detailList != null && detailList.size() > 0) {
			for (Drug d : detailList) {
				if (drugId != null && drugId.equals(d.getDrugId())) {
					detailList.remove(d);
					// The break is required: continuing a for-each loop after remove would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 请求成功获取json数据的后续处理
	 * @param resultJsonStr
	 */
	private void afterGetDataSuccess(String resultJsonStr) {
		closeLoadingRL();
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		Log.e("===", resultJsonStr);
		try {
			JSONObject jsonBody = new JSONObject(resultJsonStr);
			String errorCode = jsonBody.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				// The drug entries are read from the array under the "doctors" key.
				JSONArray array = jsonBody.getJSONArray("doctors");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						// Each entry is parsed in its own try block, so an entry missing a field
						// (for example unitPrice) is skipped and the rest still load.
						try {
							JSONObject json = array.getJSONObject(i);
							Drug drug = new Drug();
							drug.setDrugName(json.getString("name"));
							drug.setDrugId(json.getString("drugId"));
							drug.setSpec(json.getString("spec"));
							drug.setUnitPrice(json.getDouble("unitPrice"));
							drug.setUnit(json.getString("unit"));
							detailList.add(drug);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (detailList.size() > 0) {
					emptyRL.setVisibility(View.GONE);
				} else {
					emptyRL.setVisibility(View.VISIBLE);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// Failure replies are expected to put their text under "errorMsg", whereas
				// afterSubmitPrescription reads "message".
				String errorMsg = jsonBody.getString("errorMsg");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Intentionally empty; it is called from message code 4 and at the start of
	 * afterGetDataSuccess.
	 */
	private void closeLoadingRL() {
		// 关闭加载条目的RL
	}

	private void showEmptyRL() {
		emptyRL.setVisibility(View.VISIBLE);
	}
	
	private DetailAdapter mAdapter;
	private String patientAccountNo;
	
	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Drug> drugList;

		DetailAdapter(Context context, List<Drug> list) {
			this.inflater = LayoutInflater.from(context);
			drugList = list;
		}

		@Override
		public int getCount() {
			if (drugList != null) {
				return drugList.size();
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered; otherwise the cached
			// ViewHolder avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_zl_drug_list, null);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.tv_drug_name);
				holder.specTV = (TextView) convertView.findViewById(R.id.tv_spec);
				holder.priceTV = (TextView) convertView.findViewById(R.id.tv_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Drug drug = drugList.get(position);
			// A null entry keeps whatever text the recycled row already showed.
			if (drug != null) {
				holder.nameTV.setText(drug.getDrugName());
				holder.specTV.setText(drug.getSpec() != null ? drug.getSpec() : "");
				// Double concatenation keeps the decimal, e.g. 12.0 shows as "12.0元" and 12.5 as
				// "12.5元".
				holder.priceTV.setText(drug.getUnitPrice() + "元");
			}
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}
	
	class ViewHolder {
		TextView nameTV;
		TextView specTV;
		TextView priceTV;
	}
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.tv_startchat:
			// Opens NewZLDrugActivity only when a doctor record was parsed in onCreate.
			if (doctor != null) {
				Intent intent = new Intent();
				intent.setClass(context, NewZLDrugActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	
	/**
	 * 长按弹出删除治疗项目的选项
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// instanceof is false only for a null element, so null rows get no delete entry.
		if (detailList.get(info.position) instanceof Drug) {
			// Item id 1 must match the case 1 branch in onContextItemSelected.
			menu.add(0, 1, 0, "删除治疗项目");
		}
		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Drug drug = detailList.get(info.position);
		switch (item.getItemId()) {
		case 1:
			if (drug != null) {
				// Stores the id in the shared field before the dialog opens, because the delete
				// thread and refreshAfterDel read it later.
				drugId = drug.getDrugId();
				confirmDelArticle();
			}
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void confirmDelArticle() {
		existDialog = new DialogSelect(context, "确定删除治疗项目吗？", "", "确定", "取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					// The thread starts only after confirmation; cancelling leaves drugId set but
					// triggers no request.
					new delZLDrughread().start();
					break;
				default:
					break;
				}
			}
		});
		existDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Closes a dialog that is still showing, so it does not outlive its activity window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * 添加处方数据的线程
	 */
	private class AddPrescriptionThread extends Thread {

		@Override
		public void run() {
			// HttpPost
			try {
				// If no local patient was found, patient is null and this throws; the catch then
				// posts code 11 with the network-error text.
				String mobile = patient.getMobile();
				String fullName = patient.getFullName();
				String sex = patient.getSex();
				String prescriptionDetailList = JsonUtil.getDrugJson(submitDrugList);
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
				params.put("mobile", mobile == null ? "" : mobile);
				params.put("fullName", fullName == null ? "" : fullName);
				params.put("sex", sex == null ? "" : sex);
				// Every treatment send is a single unit with empty usage and dosage and the fixed
				// text "治疗" as diagnosis and record.
				params.put("qty", 1 + "");// 开方剂数量
				params.put("usage", "");// 服药方法
				params.put("dosage", "");// 单次服药的剂量
				params.put("diagnosis", "治疗");// 病情诊断描述
				params.put("recordContent", "治疗");// 留言记录内容
				params.put("memo", "");// 备注
				
				params.put("drugType", "ZL");// 必填
				params.put("prescriptionName", "");// 自定义处方标题名称
				
				params.put("dataJson", prescriptionDetailList);// 必填,1到n个处方项详情的数组
				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				// The reply is posted as code 20 and handled by afterSubmitPrescription; any
				// exception is posted as code 11 instead.
				String resultJsonStr = webRequestUtils.synPost("https://m.pharmacy-portal.example/gateway/addPrescriptionV2.action", params);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(20);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
}
