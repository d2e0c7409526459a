/*
 * Shows one prescription: patient info, creation time, total price, a grid of its drugs and its
 * delivery status. onCreate takes either a whole Prescription or only its id from the intent. When
 * the Prescription is present it fills the screen straight away. In both cases it starts
 * LoadDetailThread, which posts the id and the stored login name to a detail endpoint. On an "ACK"
 * reply the thread stores the items (and, if no Prescription was passed, builds one from the
 * reply) and sends WHAT_REFRESH, so MyHandler redraws on the main thread; an error message is sent
 * as WHAT_MESSAGE and shown as a toast.
 */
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailEntity;
import com.cyvonor.model.Prescription;
import com.cyvonor.supplier.adapter.DrugSelectedGridAdapter;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class PrescribeByPatientDetailActivity extends BaseActivity {

	private Context context;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView pageTitleTV; // 页面标题
	@ViewInject(id = R.id.tv_patient_info)
	private TextView patientInfoTV; // 患者信息
	@ViewInject(id = R.id.gv_drugs)
	private GridView drugsGV; // 药品列表
	@ViewInject(id = R.id.tv_createdon)
	private TextView createdonTV; // 开方时间
	@ViewInject(id = R.id.tv_totalprice)
	private TextView totalPriceTV; // 总金额

	@ViewInject(click = "click", id = R.id.rl_express)
	private RelativeLayout expressRL; // 物流信息区域
	@ViewInject(click = "click", id = R.id.tv_express_info)
	private TextView expressInfoTV; // 物流信息

	/**
	 * Created in onCreate on the main thread; LoadDetailThread uses it to hand results back to
	 * that thread.
	 */
	private MyHandler handler;

	@ViewInject(click = "click", id = R.id.rl_prescription_send)
	private RelativeLayout prescriptionSendRL; // 设置发货区域

	private List<Drug> drugList = null; // 药品列表

	private DrugSelectedGridAdapter drugSelectedAdapter; // 处方中药品列表的适配器

	/**
	 * The values 2 and 3 match the literal cases in MyHandler.handleMessage, so changing one side
	 * alone leaves that message unhandled.
	 */
	private final int WHAT_REFRESH = 2;
	private final int WHAT_MESSAGE = 3;

	/**
	 * Comes from the "prescription" extra, or is built by LoadDetailThread from the reply;
	 * initView and click read its express fields.
	 */
	private Prescription pp; // 处方

	/**
	 * Sent as doctorAccountNo with the detail request; it is an empty string when no "loginname"
	 * is stored.
	 */
	private String doctorAccountNo; // 医生账号
	private SharedPreferences sharedata;

	// 页面传送过来的参数
	private Intent intent;
	private String prescriptionId;
	private String fullname;
	private String mobile;
	private String sex;
	private String memo;
	private String drugType;
	private String totalPrice;
	private String createdOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_bypatient_detail);
		// 获取消息Handler
		handler = new MyHandler(this);

		// 从账户共享数据中获取数据

		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString(
				"loginname", "");

		intent = getIntent();
		pp = (Prescription) intent.getSerializableExtra("prescription");
		// Starting value before the real type arrives; "ZCY" is neither "ZY" nor "KLJ", so grid
		// code treats it as one column.
		drugType = "ZCY";
		totalPrice = intent.getStringExtra("totalPrice");

		if (drugList == null) {
			drugList = new ArrayList<Drug>();
		}
		// 设置药品listview的适配器
		drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList,
				drugType, true, false, handler);
		drugsGV.setAdapter(drugSelectedAdapter);

		// Without a Prescription only the id is known, so the views stay empty until the reply
		// triggers WHAT_REFRESH.
		if (pp != null) {
			initDataByPrescription();
			initView();
			initGridView();
		} else {
			prescriptionId = intent.getStringExtra("prescriptionId");
		}

		// 加载处方药品明细
		loadPrescriptionDetails();
	}

	/**
	 * 根据处方初始化数据
	 */
	private void initDataByPrescription() {
		// Copies the prescription into the plain fields that initView and the grid code read.
		drugList = pp.getItems();
		prescriptionId = pp.getPrescriptionId();
		fullname = pp.getFullname();
		mobile = pp.getMobile();
		sex = pp.getSex();
		memo = pp.getMemo();
		drugType = pp.getDrugType();
		createdOn = pp.getCreatedOn();
		totalPrice = pp.getTotalPrice();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		if (UtilString.isEmpty(memo)) {
			memo = "无";
		}

		// E.g. fullname "X" and mobile "123" give "X,123"; with no mobile only the name is shown.
		String patientInfo = fullname;
		if (!TextUtils.isEmpty(mobile)) {
			patientInfo = patientInfo + "," + mobile;
		}
		patientInfoTV.setText(patientInfo);
		createdonTV.setText(createdOn);
		totalPriceTV.setText(totalPrice + "元");

		if (drugType.equals("ZY")) { // 中药饮片
		} else if (drugType.equals("KLJ")) { // 颗粒剂
		} else { // 其他按西药处方
		}

		// 物流信息
		if (!UtilString.isBlank(pp.getExpressNo())) {
			if (pp.getExpressNo().equals("000000")) { // 当物流编号为000000时，表示为用户自取
				expressInfoTV.setText(pp.getExpressCompany());
			} else {
				expressInfoTV.setText(pp.getExpressCompany() + " "
						+ pp.getExpressNo());
			}
		} else {
			// 没有物流信息时显示待发货
			expressInfoTV.setText("待发货");
		}
	}

	/**
	 * 动态设置GridView高度，显示完全
	 */
	private void initGridView() {
		// 设置Gridview的列数
		// 中草药和颗粒剂为2列
		int num = 1;
		// "ZY" and "KLJ" use two columns, all other types one; the loop steps by this count so it
		// visits one item per row.
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			num = 2;
		}
		drugsGV.setNumColumns(num);

		// 调整GridView高度，显示完全
		int totalHeight = 0;
		// Sums one height per row: e.g. 5 "ZY" items measure items 0, 2 and 4, giving three rows.
		// From KitKat on, the row's first item view is measured with spec 0 (UNSPECIFIED, no size
		// limit); on older versions a fixed 50 or 375 pixels per row is added.
		for (int i = 0; i < drugSelectedAdapter.getCount(); i += num) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
				if (listItem == null) {
					continue;
				}
				listItem.measure(0, 0); // 计算子项View的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			} else {
				if (drugType.equals("ZY") || drugType.equals("KLJ")) {
					totalHeight += 50; // 一行的中药药品
				} else {
					totalHeight += 375; // 一行的非中药药品
				}

			}
		}
		// A fixed height lets the grid show every row without scrolling of its own; the cast
		// throws ClassCastException if the parent's layout params do not support margins.
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = totalHeight;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(10, 10, 10, 10);
		drugsGV.setLayoutParams(params);
	}

	/**
	 * 刷新药品列表显示
	 */
	private void refreshGridView() {
		// Called after the reply arrives, so it also closes the loading dialog.
		hideLoadingDialog();

		// 刷新列表各列样式
		drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList,
				drugType, true, false, handler);
		drugsGV.setAdapter(drugSelectedAdapter);

		// 设置Gridview的列数
		// 中草药和颗粒剂为2列
		int num = 1;
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			num = 2;
		}
		drugsGV.setNumColumns(num);

		// 调整GridView高度，显示完全
		int totalHeight = 0;
		for (int i = 0; i < drugSelectedAdapter.getCount(); i += num) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
				if (listItem == null) {
					continue;
				}
				listItem.measure(0, 0); // 计算子项View的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			} else {
				if (drugType.equals("ZY") || drugType.equals("KLJ")) {
					totalHeight += 50; // 一行的中药药品
				} else {
					totalHeight += 375; // 一行的非中药药品
				}
			}
		}
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = totalHeight;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(10, 10, 10, 10);
		drugsGV.setLayoutParams(params);
	}

	/**
	 * 点击响应事件
	 * 
	 * @param v
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback: // 返回按钮
			finish();
			break;
		// Nothing opens for a missing prescription, a blank express number or self-pickup;
		// otherwise the tracking page is built from the order id.
		case R.id.tv_express_info:
			// 区分自取和配送
			if (pp == null || UtilString.isBlank(pp.getExpressNo())
					|| pp.getExpressNo().equals("000000")) {
				// 自取
				return;
			} else {
				// 物流显示到快递页面上
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("pageUrl", "http://m.pharmacy.example/et/" + pp.getOrderId());
				intent.putExtra("needShare", false); // 不显示分享按钮
				context.startActivity(intent);
			}
			break;
		}
	}

	/**
	 * 加载处方药品明细
	 */
	private void loadPrescriptionDetails() {
		// synPost blocks until the reply arrives, so the request runs off the main thread.
		new LoadDetailThread().start();
	}

	/**
	 * 加载处方明细线程
	 *
	 */
	private class LoadDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("doctorAccountNo", doctorAccountNo);
				// Taken from the passed prescription or the "prescriptionId" extra.
				paramsMap.put("prescriptionId", prescriptionId);

				String response = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.pharmacy.example/gateway/getDoctorPatientPrescriptionDetail.action",
						paramsMap);

				// A null response ends the thread without any message.
				if (response != null) {
					Log.e("收到明细列表", response);
					Gson gson = new Gson();
					PrescribeDetailEntity entity = gson.fromJson(response,
							PrescribeDetailEntity.class);
					// Only errorCode "ACK" counts as success; other replies with a non-empty
					// errorMsg are toasted, and parse errors are caught below and only printed.
					if (entity != null && entity.getErrorCode() != null
							&& entity.getErrorCode().equals("ACK")) {
						PrescribeDetail detail = entity
								.getPatientPrescription();
						if (detail != null) {
							drugList = detail.getItems();
							// With no passed-in Prescription the reply supplies every field;
							// appending "" turns the id into a String whatever type the reply
							// gives.
							if (pp == null) {
								pp = new Prescription();
								prescriptionId = detail.getPrescriptionId()
										+ "";
								fullname = detail.getPatientName();
								mobile = detail.getMobile();
								sex = detail.getSex();
								memo = detail.getMemo();
								drugType = detail.getDrugType();
								totalPrice = detail.getTotalPrice();
								createdOn = detail.getCreatedOn();

								pp.setPrescriptionId(prescriptionId);
								pp.setPatientAccountNo(detail
										.getPatientAccountNo());
								pp.setFullname(fullname);
								pp.setMobile(mobile);
								pp.setSex(sex);
								pp.setMemo(memo);
								pp.setDrugType(drugType);
							}
							// The items are replaced in both cases before the refresh is queued.
							pp.setItems(drugList);
							handler.sendEmptyMessage(WHAT_REFRESH);
						}
					} else if (entity != null && entity.getErrorMsg() != null
							&& entity.getErrorMsg().length() > 0) {
						Message msg = handler.obtainMessage(WHAT_MESSAGE);
						msg.obj = entity.getErrorMsg();
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This thread was created without a Runnable, so Thread.run does nothing here.
			super.run();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a closed activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeByPatientDetailActivity> mActivity;

		MyHandler(PrescribeByPatientDetailActivity activity) {
			mActivity = new WeakReference<PrescribeByPatientDetailActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PrescribeByPatientDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			// initView runs before refreshGridView so the text fields and the grid both show the
			// reply's values.
			case 2: // 加载完明细数据后刷新布局
				theActivity.initView();
				theActivity.refreshGridView();
				break;
			case 3: // 显示提示消息
				Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
