/*
 * Lets a doctor view and set a custom unit price for one drug, identified by the "drugId" intent
 * extra and the "loginname" saved in shared preferences. onCreate starts a background thread that
 * posts the drug's price-info request. The reply comes back through MyHandler as message 2 and
 * fills the name, spec, current price, allowed range and tips list. The save button checks the
 * typed price against the loaded bounds, then a second thread posts it and returns message 1. An
 * ACK reply to that message closes the screen with RESULT_OK, while a null reply or exception from
 * either thread arrives as message 4 and is shown as a toast.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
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
 * 医生自定义药品价格
 * 
 */
public class DoctorDrugCustomPriceActivity extends BaseActivity {

	/**
	 * Views are bound from the layout by the ViewInject annotation; those declared with click =
	 * "click" send their taps to click(View).
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;

	@ViewInject(id = R.id.tv_drug_name)
	private TextView drugNameTV;
	@ViewInject(id = R.id.tv_drug_spec)
	private TextView drugSpecTV;
	@ViewInject(id = R.id.ll_consult_set)
	private LinearLayout llConsultSet;
	@ViewInject(id = R.id.ll_consult_first)
	private LinearLayout cfLL;
	@ViewInject(click = "click", id = R.id.tv_edit_bank)
	private TextView tvUpdateBtn;
	
	@ViewInject(id = R.id.et_firstvisit_price)
	private EditText etFirstPrice;
	@ViewInject(id = R.id.tv_firstvisit_tip)
	private TextView tvFirstTip;
	@ViewInject(id = R.id.ll_split1)
	private View split1;
	private String fromPage = "";
	private String doctorAccountNo;
	private String drugId;
	private String firstVisitPrice = "";
	private String returnVisitPrice = "";

	private ListView rewardsLV;

	private TipsAdapter adapter;
	private DialogSelect existDialog;
	/** 表单弹出框 */
	private DialogMsgOpt forceDialog;
	private Context context;
	private SharedPreferences sharedata;

	/**
	 * Bounds come from the info reply and stay null until it arrives; while null, updatePrice only
	 * checks that the price is above zero.
	 */
	private Double maxPrice = null;
	private Double minPrice = null;
	/**
	 * Handed to TipsAdapter at creation; initConsultTipsView refills this same list instance and
	 * then notifies the adapter.
	 */
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();

	/** 是否需要重新加载数据的标识 */
	private boolean reload = false;

	private DialogMsgOpt tipDialog;
	/**
	 * Created in onCreate on the main thread, so results posted by the worker threads are handled
	 * on that thread, where views may be updated.
	 */
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_drug_price_custom);
		context = this;

		handler = new MyHandler(this);

		// The "loginname" value is sent as fromAccountNo with both requests and falls back to an
		// empty string when absent.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		adapter = new TipsAdapter(context, expressList);
		rewardsLV = (ListView) findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);
		
		etFirstPrice.clearFocus();
		drugId = getIntent().getStringExtra("drugId");
		// MyHandler hides this dialog on whichever message the thread sends back, success or
		// failure.
		showLoadingDialog();
		new getDoctorDrugPriceInfoThread().start();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.tv_edit_bank:
			updatePrice();
			break;
		case R.id.toback:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Copies the text into firstVisitPrice before starting the thread, which reads that field to
	 * build the request. A blank entry skips every check and is saved without a unitPrice
	 * parameter. Example with bounds 8.0 and 12.0: 7.5 is rejected as below the lower limit, 12.5
	 * as above the upper one, and 10 is sent.
	 */
	private void updatePrice() {
		firstVisitPrice = etFirstPrice.getText().toString();
		try {
			if(!UtilString.isBlank(firstVisitPrice)) {
				Double price = Double.parseDouble(firstVisitPrice);
	
				if (price <= 0) {
					showPopUpDialog("药品价格不能小于0元");
					return ;
				}
				if (minPrice != null && price < minPrice) {
					showPopUpDialog("药品价格不能低于下限价格");
					return;
				}
				if (maxPrice != null && price > maxPrice) {
					showPopUpDialog("药品价格不能高于上限价格");
					return;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		new updateServiceSettingThread().start();
		
	}
	
	/**
	 * 价格保存成功之后的数据处理
	 */
	private void adterUpdateDataSuccess(String resultStr){
		
		// On errorCode ACK the server's errorMsg appears in a dialog whose confirm button sets
		// RESULT_OK and finishes; any other code shows errorMsg in a plain dialog and the screen
		// stays open. A reply lacking either key throws JSONException and shows nothing.
		try {
			JSONObject object = new JSONObject(resultStr);
			String errorCode = object.getString("errorCode");
			String errorMsg = object.getString("errorMsg");

			if (errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, errorMsg, "确定",
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (v.getId() == R.id.rl_confirm_btn) {
									forceDialog.dismiss();
									setResult(Activity.RESULT_OK);
									finish();
								}
							}
						});
				forceDialog.show();
			} else {
				showPopUpDialog(errorMsg);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Each call replaces forceDialog, so onDestroy can dismiss only the most recent dialog.
	 */
	private void showPopUpDialog(String content){
		forceDialog = new DialogMsgOpt(context, content, "确定",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.rl_confirm_btn) { 
							forceDialog.dismiss(); 
						}
					}
				});
		forceDialog.show();
	}

	/**
	 * Keys are read in order, and a missing required key (drugName, spec, minPrice, maxPrice,
	 * minRate, maxRate or tips) throws. When that happens, the views already set keep their values
	 * and everything after is skipped, including the bounds.
	 */
	private void adterGetDataSuccess(String resultStr) {
		if (UtilString.isBlank(resultStr)) {
			return;
		}
		try {
			JSONObject object = new JSONObject(resultStr);
			String errorCode = object.getString("errorCode");
			String errorMsg = object.getString("errorMsg");

			if (errorCode.equals("ACK")) {
				String drugName = object.getString("drugName");
				drugNameTV.setText(drugName);
				
				Double unitPrice = null;
				if(object.has("unitPrice")){
					unitPrice = object.getDouble("unitPrice");
				} 
				// A price of zero or below, or no unitPrice key at all, leaves the input box
				// empty.
				if(unitPrice != null && unitPrice > 0){
					etFirstPrice.setText(""+unitPrice);
				} else {
					etFirstPrice.setText("");
				}
				String spec = object.getString("spec");

				// Example: spec "10mg×12" with unit "盒" displays "10mg×12/盒"; without a unit key
				// the spec displays unchanged.
				if(object.has("unit")){
					String unit = object.getString("unit");
					spec = spec+"/"+unit;
				}
				drugSpecTV.setText(spec);
				
				minPrice = object.getDouble("minPrice");
				maxPrice = object.getDouble("maxPrice");
				String minRate=object.getString("minRate");
				String maxRate=object.getString("maxRate");
	
				// With minPrice 8.0 and maxPrice 12.0 the tip names 8.0元 and 12.0元, each followed
				// by its rate string in parentheses exactly as the server sent it.
				String fvTip = "调整的下限价格为"+minPrice+"元("+minRate+"),上限价格为"+maxPrice+"元("+maxRate+")";
				tvFirstTip.setText(fvTip);

				
				
				String tips = object.getString("tips");
				initConsultTipsView(tips);	
			} else {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 获取咨询配置的tips
	 */
	private void initConsultTipsView(String tips) {

		// An empty tips string returns before the list is cleared, so rows from an earlier load
		// remain.
		if(Util.isEmpty(tips)){
			return;
		}
		try {
			expressList.clear();
			JSONArray array = new JSONArray(tips);
			// The "说明：" group header is added only when there is at least one tip; an empty array
			// leaves the list empty after the clear. Each entry must have a title, while keyword
			// and keyword2 default to empty strings.
			if (array.length() > 0) {
				ExpressInfo groupInfo = new ExpressInfo();
				groupInfo.setContent("说明：");
				groupInfo.setGroup(true);
				expressList.add(groupInfo);
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					String title = jsonObject.getString("title");
					String keyword = "";
					if(jsonObject.has("keyword")){
						keyword = jsonObject.getString("keyword");
					}
					String keyword2 = "";
					if(jsonObject.has("keyword2")){
						keyword2 = jsonObject.getString("keyword2");
					}
					ExpressInfo item = new ExpressInfo();
					if (title == null) {
						title = "";
					}
					item.setContent(title);
					item.setGroup(false);
					item.setKeyword(keyword);
					item.setKeyword2(keyword2);
					expressList.add(item);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses dialogs that may still be showing so they are not left attached to the window
		// of a destroyed activity.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/** 保存药品价格 */
	private class updateServiceSettingThread extends Thread {

		/**
		 * Runs off the main thread and reports only through handler: message 1 carries the raw
		 * reply, while message 4 carries an error text when the post returns null or throws before
		 * returning.
		 */
		public void run() {
			super.run();
			int resultFlag = 1;

			String msg = "更新失败";

			String resultStr = null;
			try {
				Map<String, String> params = new HashMap<String, String>();

				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor"); 
				params.put("drugId", "" + drugId);
				if(!UtilString.isBlank(firstVisitPrice)) {
					params.put("unitPrice", firstVisitPrice);
				} 
				
				resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.gateway.example/gateway/saveDoctorDrugPrice.action", params);

				if (resultStr != null) {
					Message message = handler.obtainMessage(1);
					message.getData().putString("resultStr", resultStr);
					handler.sendMessage(message);
				} else {
					resultFlag = 0;
					msg = "价格更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 已拿到结果时不再提示失败
				if (resultStr == null) {
					resultFlag = 0;
				}
				msg = "网络异常，请稍后重试";
			}

			if (resultFlag == 0) {
				Message message = handler.obtainMessage(4);
				message.getData().putString("errorMsg", msg);
				handler.sendMessage(message);
			}
		}
	}
	
	/** 获取药品价格信息 */
	private class getDoctorDrugPriceInfoThread extends Thread {

		/**
		 * Same flow as the save thread, but the request carries no price and the reply is sent as
		 * message 2.
		 */
		public void run() {
			super.run();
			int resultFlag = 1;

			String msg = "更新失败";

			String resultStr = null;
			try {
				Map<String, String> params = new HashMap<String, String>();

				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", "" + drugId);
 
				resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.gateway.example/gateway/getDoctorDrugPriceInfo.action", params);

				if (resultStr != null) {
					Message message = handler.obtainMessage(2);
					message.getData().putString("resultStr", resultStr);
					handler.sendMessage(message);
				} else {
					resultFlag = 0;
					msg = "获取数据失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 已拿到结果时不再提示失败
				if (resultStr == null) {
					resultFlag = 0;
				}
				msg = "网络异常，请稍后重试";
			}

			if (resultFlag == 0) {
				Message message = handler.obtainMessage(4);
				message.getData().putString("errorMsg", msg);
				handler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Static and holding the activity only through a WeakReference, so a pending message does not
	 * keep a closed screen in memory; once the activity is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorDrugCustomPriceActivity> mActivity;
 
		MyHandler(DoctorDrugCustomPriceActivity activity) {
			mActivity = new WeakReference<DoctorDrugCustomPriceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorDrugCustomPriceActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			// Every message ends one request, so the loading dialog is hidden before dispatching
			// on what.
			theActivity.hideLoadingDialog();
			
			switch (msg.what) {
			case 1:
				String resultStr = msg.getData().getString("resultStr");
				theActivity.adterUpdateDataSuccess(resultStr);
				break;
			case 2:
				String infoStr = msg.getData().getString("resultStr");
				theActivity.adterGetDataSuccess(infoStr);
				break;
			case 4:
				String errorMsg = msg.getData().getString("errorMsg");
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			default:
			} 
		}
	}
}
