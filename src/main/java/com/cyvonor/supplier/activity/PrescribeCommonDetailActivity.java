/*
 * Shows the drug lines of one saved common prescription loaded from a gateway, and lets the user
 * open an editor for it or delete it. onCreate reads the intent extras, binds the adapter to the
 * shared mDrugList and starts the detail request. onSuccess sorts each response by URL into a
 * message (what 1 or 2) for MyHandler, which calls refreshListView or afterDeleteSuccess on the
 * handler's thread. A finished edit comes back through onActivityResult, which reloads the details
 * and sets isUpdated. A confirmed delete finishes the page and hands the row position back to the
 * caller.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.adapter.DrugAdapter;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;

import java.io.Serializable;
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
 * 常用方明细页
 *
 */
public class PrescribeCommonDetailActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {

	/**
	 * The activity itself, used as the dialog's context.
	 */
	private Context context;

	@ViewInject(id = R.id.chat_tv_tousername)
	private TitleTextView tvPrescribeName; // 常用方名称
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack; // 返回按钮
	@ViewInject(click = "click", id = R.id.detail_tv)
	private TextView tstDetail; // 编辑按钮
	@ViewInject(click = "click", id = R.id.ll_delete)
	private LinearLayout removeBtn; // 删除按钮

	@ViewInject(id = R.id.listView)
	private ListView mListView; // 药品明细列表
	private List<Drug> mDrugList; // 药品明细
	private DrugAdapter mAdapter; // 药品明细列表适配器
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout rlLoading; // 加载提示框

	private MyHandler handler; // 消息Handler
	private DialogSelect tipDialog; // 提示框
	private String drugType; // 药品类型
	private String prescriptionId; // 常用方ID
	private String doctorAccountNo; // 医生账号
	private String prescribeName; // 常用方名称
	/**
	 * Set only after an edit returns RESULT_OK; the back button then reports RESULT_OK so the
	 * caller can reload.
	 */
	private boolean isUpdated = false;
	/**
	 * Index from the intent, -1 when absent, sent back unchanged after a delete.
	 */
	private int position; // 列表中的位置
	/**
	 * Matched in onActivityResult to pick out results from the editor.
	 */
	private final static int REQUEST_CODE_EDIT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set after the no-title request, since Android requires window features to be requested
		// before content is set.
		setContentView(R.layout.activity_prescribecommon_detail);
		context = this;

		// 获取消息Handler
		handler = new MyHandler(this);

		// 获取参数
		drugType = getIntent().getStringExtra("drugType");
		prescriptionId = getIntent().getStringExtra("prescriptionId");
		doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
		position = getIntent().getIntExtra("position", -1);

		// Created before the adapter so both share this one list instance, which refreshListView
		// then changes in place.
		mDrugList = new ArrayList<Drug>();
		prescribeName = getIntent().getStringExtra("name");
		tvPrescribeName.setText(prescribeName);

		mAdapter = new DrugAdapter(this, mDrugList);
		mListView.setAdapter(mAdapter);

		// init only delegates to initData.
		init();
	}

	private void init() {
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The overlay is hidden again in refreshListView, or in onFailure if the request fails.
		rlLoading.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = new HashMap<String, String>();
		// The response comes back through onSuccess or onFailure, matched by this request's URL.
		paramsMap.put("prescriptionId", prescriptionId);
		paramsMap.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"http://m.pharmacy.example/gateway/getPrescriptionDetail.action", paramsMap, this);
	}

	/**
	 * 点击事件响应
	 *
	 * @param view
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback: // 返回按钮
			// Without a finished edit, no result is set here before finishing.
			if (isUpdated) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		case R.id.detail_tv: // 编辑按钮
			// 跳转到编辑常用方页面
			toEditCommonPrescription();
			break;
		case R.id.ll_delete: // 删除按钮
			// 弹出选择提示框
			showDeleteOptTip();
			break;
		}
	}

	/**
	 * 跳转到编辑常用方页面
	 */
	private void toEditCommonPrescription() {
		Intent intent;
		// "ZY" and "KLJ" go to the adjust editor with the Drug list itself; any other type goes to
		// the other editor with the list converted by JsonUtil.getMedicineFromDrug.
		if (drugType.equals("ZY") || drugType.equals("KLJ")) { // 中药饮片、颗粒剂
			intent = new Intent(PrescribeCommonDetailActivity.this,
					PrescribeAdjustZYActivity.class);
			// mDrugList is always an ArrayList, which implements Serializable, so the cast holds.
			intent.putExtra("list", (Serializable) mDrugList);
		} else { // 西药
			intent = new Intent(PrescribeCommonDetailActivity.this,
					PrescribeXYActivity.class);
			intent.putExtra("list", (Serializable) JsonUtil
					.getMedicineFromDrug(mDrugList));
		}
		// The editor gets the current id, name and type plus fixed flags, so its result refers to
		// this same prescription.
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		intent.putExtra("isCommonPrescribe", true);
		intent.putExtra("drugType", drugType);
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", true);
		intent.putExtra("isUpdatePrescribe", true);
		intent.putExtra("name", prescribeName);
		intent.putExtra("prescriptionId", prescriptionId);
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	/**
	 * 删除操作弹出选择框
	 */
	private void showDeleteOptTip() {
		// One listener serves both dialog buttons and tells them apart by view id.
		tipDialog = new DialogSelect(context, "您确定删除该常用方吗", "",
				null, null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel: // 点击取消按钮
							tipDialog.dismiss();
							setResult(RESULT_OK);
							break;
						case R.id.rl_confirm: // 点击确定按钮
							tipDialog.dismiss();
							// The overlay stays up until afterDeleteSuccess or onFailure hides it.
							rlLoading.setVisibility(View.VISIBLE);
							removePrescribeCommon();
							break;
						}
					}
				});
		tipDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 编辑常用方完成后刷新列表
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EDIT) {
			// 若更改了名称则更新名称
			String updatedName = data.getStringExtra("name");
			// The shown name changes only when the editor returned a non-empty one.
			if (!TextUtils.isEmpty(updatedName)) {
				tvPrescribeName.setText(updatedName);
				prescribeName = updatedName;
			}
			// 刷新内容
			initData();
			// Set after the reload starts, so a later back press reports the change.
			isUpdated = true;
		}
	}

	/** 删除常用方 */
	protected void removePrescribeCommon() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("doctorAccountNo", doctorAccountNo);
		// Deletion sends the id under "doctorPrescriptionId", unlike the "prescriptionId" key the
		// detail request uses.
		paramsMap.put("doctorPrescriptionId", prescriptionId);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"http://m.pharmacy.example/gateway/deleteCommonPrescription.action", paramsMap, this);
	}

	/**
	 * 刷新明细列表
	 *
	 * @param jsonStr
	 */
	private void refreshListView(String jsonStr) {
		try {
			// Hidden first so the overlay goes away even if parsing throws below.
			rlLoading.setVisibility(View.GONE);

			Log.e("获取处方药品明细返回值", jsonStr);
			JSONObject jo = new JSONObject(jsonStr);
			String errorCode = jo.getString("errorCode"); // 返回编码
			// Only "ACK" replaces the list; any other code leaves the rows already shown.
			if (errorCode != null && errorCode.equals("ACK")) {
				JSONObject prescription = jo.getJSONObject("prescription");
				JSONArray ja = prescription.getJSONArray("items");// 处方药品列表

				// Rows are built in a separate list, so a JSONException partway through (for
				// example a missing "qty") ends up in the catch and leaves mDrugList untouched.
				List<Drug> drugs = new ArrayList<Drug>();

				if (ja != null) {
					int length = ja.length();
					if (length > 0) {
						// 遍历列表生成Drug对象
						for (int i = 0; i < length; i++) {
							JSONObject jObj = ja.getJSONObject(i);
							if (jObj != null) {
								Drug drug = new Drug();
								// itemId, drugId, drugName, unit and qty are read without a has()
								// check, so each is required on every item.
								drug.setItemId(jObj.getInt("itemId"));// 明细ID
								drug.setDrugId(jObj.getString("drugId"));// 药品ID
								drug.setDrugName(jObj.getString("drugName"));// 药品名称
								if (jObj.has("par")) {
									drug.setPar(jObj.getInt("par"));// 包装数量
								}
								// For "ZY", an empty or missing "opt" becomes "常规"; for example
								// {"opt":""} gives "常规", while {"opt":"先煎"} keeps "先煎".
								if (drugType.equals("ZY")) { // 中药
									// 规格（中药缺省时默认为常规）
									if (jObj.has("opt")
											&& !"".equals(jObj
													.getString("opt"))) {
										drug.setOpt(jObj.getString("opt"));
									} else {
										// 中药默认规格
										drug.setOpt("常规");
									}
								} else { // 非中药西药
									// Every other type, "KLJ" included, takes "spec" as the opt
									// value, or a blank string when it is absent.
									if (jObj.has("spec")
											&& jObj.has("spec")) {
										// 规格
										drug.setOpt(jObj.getString("spec"));
									} else {
										// 设置默认规格为空白，以免字段缺失导致程序崩溃
										drug.setOpt("");
									}
								}

								drug.setUnit(jObj.getString("unit"));// 单位
								drug.setQty(jObj.getInt("qty"));// 数量
								if (jObj.has("takeUnit")) { // 用法
									drug.setTakeUnit(jObj.getString("takeUnit"));
								}
								drugs.add(drug);
							}
						}
					}
				}

				// 设置新的药品列表
				if (mDrugList == null) {
					mDrugList = new ArrayList<Drug>();
				}
				// Cleared and refilled rather than replaced, so the adapter keeps showing the same
				// list object.
				mDrugList.clear();
				mDrugList.addAll(drugs);

				// 刷新适配器
				mAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除处方完成
	 *
	 * @param resultJson
	 */
	private void afterDeleteSuccess(String resultJson) {
		try {
			rlLoading.setVisibility(View.GONE);

			JSONObject jo = new JSONObject(resultJson);
			String errorCode = jo.getString("errorCode"); // 返回编码
			// TextUtils.equals also handles a null code, which simply counts as not ACK.
			if (TextUtils.equals("ACK", errorCode)) {
				// 显示提示消息
				Toast.makeText(PrescribeCommonDetailActivity.this,
						jo.getString("message"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// 传递位置
				intent.putExtra("position", position);
				// 设置返回结果
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected while messages are still queued;
		 * handleMessage drops them once it is cleared.
		 */
		WeakReference<PrescribeCommonDetailActivity> mActivity;

		MyHandler(PrescribeCommonDetailActivity activity) {
			mActivity = new WeakReference<PrescribeCommonDetailActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PrescribeCommonDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// These codes match the ones onSuccess sets for the detail and delete URLs.
			switch (msg.what) {
			case 1: // 刷新明细列表
				theActivity.refreshListView(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 2: // 删除结果
				theActivity.afterDeleteSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onSuccess(String url, String resultJsonStr) {
		if (TextUtils.equals(url, "http://m.pharmacy.example/gateway/getPrescriptionDetail.action")) { // 获取处方明细结果
			// The handler was created in onCreate, so the message runs on that thread's looper
			// whatever thread calls onSuccess.
			Message msg = handler.obtainMessage(1);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		} else if (TextUtils.equals(url, "http://m.pharmacy.example/gateway/deleteCommonPrescription.action")) {
			// 删除常用方结果
			Message msg = handler.obtainMessage(2);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String url) {
		// A failed request only logs and hides the overlay; the list and page stay as they were.
		if (TextUtils.equals(url, "http://m.pharmacy.example/gateway/getPrescriptionDetail.action")) { // 获取处方明细失败
			Log.e("获取处方药品明细返回值", "失败");
			rlLoading.setVisibility(View.GONE);
		} else if (TextUtils.equals(url, "http://m.pharmacy.example/gateway/deleteCommonPrescription.action")) {
			// 删除处方失败
			Log.e("删除常用方", "失败");
			rlLoading.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoading(long count, long current) {
	}
}
