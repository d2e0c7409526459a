/*
 * Shows provinces in a left list and the cities of the chosen province in a right list, then
 * returns the user's pick to the caller as an activity result. onCreate reads the login name and
 * the incoming city name, builds both lists and starts a background request for the province and
 * city tree. The reply reaches afterGetDataSuccess on the main thread through MyHandler, which
 * fills leftList and provinceMap. Province taps then swap dataList in place from provinceMap.
 * provinceId and provinceName hold the current left-hand selection that a city tap sends back.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.adapter.OptionVOAdapter;
import com.cyvonor.supplier.adapter.OptionVOLeftAdapter;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开通区域
 */
public class OpenCityActivity extends BaseActivity {
	@ViewInject(id = R.id.lv_city)
	private ListView listView;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(id = R.id.lv_province)
	private ListView provinceLV;
	/**
	 * Login name from the "data" preferences, posted as fromAccountNo; empty when nobody is
	 * stored.
	 */
	private String accountNo;
	private Context context;
	private SharedPreferences sharedata;
	private ArrayList<OptionVO> dataList = new ArrayList<OptionVO>();
	private ArrayList<OptionVO> leftList = new ArrayList<OptionVO>();
	private OptionVOAdapter optionAdapter;
	private OptionVOLeftAdapter leftAdapter;
	private OpenCityActivity.MyHandler handler;
	/**
	 * Maps each province name to its city list, whose first entry is a name-only "all" option;
	 * provinces with equal names overwrite each other.
	 */
	private Map<String, ArrayList<OptionVO>> provinceMap;
	/**
	 * City name passed in by the caller, used only to preselect the province that contains it.
	 */
	private String city;
	private String provinceId = "";
	private String provinceName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_open_city);
		handler = new MyHandler(this);
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		provinceMap = new HashMap<String, ArrayList<OptionVO>>();
		city = getIntent().getStringExtra("city");

		// Must run before the thread starts, because afterGetDataSuccess notifies both adapters
		// and they must already exist.
		initView();
		new GetDepartmentsThread().start();
	}

	private void initView() {
		// The adapter keeps this instance, so later code must clear and refill dataList rather
		// than reassign it, or the list view would stop showing changes.
		dataList = new ArrayList<OptionVO>();
		optionAdapter = new OptionVOAdapter(this, dataList);
		listView.setAdapter(optionAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				OptionVO option = dataList.get(position);

				Intent intent = new Intent();
				// The leading entry of each city list is built with only a name, so picking it
				// returns the province name and an empty cityId.
				if(UtilString.isBlank(option.getVal())){
					intent.putExtra("name", provinceName);
				}else{
					intent.putExtra("name", option.getName());
				}
				intent.putExtra("cityId", option.getVal());
				intent.putExtra("provinceId", provinceId);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		leftAdapter = new OptionVOLeftAdapter(this, leftList, "", "");
		provinceLV.setAdapter(leftAdapter);

		provinceLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Cleared first so a province without a map entry shows an empty city list instead
				// of the previous province's cities.
				dataList.clear();

				OptionVO option = leftList.get(position);
				provinceId = option.getVal();
				provinceName = option.getName();

				if (provinceMap.get(provinceName) != null) {
					dataList.addAll(provinceMap.get(provinceName));
				}

				optionAdapter.notifyDataSetChanged();

				leftAdapter.setSelectedItem(provinceName);
				leftAdapter.notifyDataSetChanged();
			}
		});
	}

	public void click(View view) {
		switch (view.getId()) {
		// Back also reports RESULT_OK, but with an empty name and no ids, which is how the caller
		// can tell nothing was chosen.
		case R.id.toback:
			Intent intent = new Intent();
			intent.putExtra("name", "");
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	static class MyHandler extends Handler {
		/**
		 * Weak reference so a queued message cannot keep a finished activity alive; messages
		 * arriving after collection are dropped.
		 */
		WeakReference<OpenCityActivity> mActivity;

		MyHandler(OpenCityActivity activity) {
			mActivity = new WeakReference<OpenCityActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			OpenCityActivity theActivity = mActivity.get();
			if (theActivity ==null) {
				return;
			}
			if (theActivity != null) {
				// Runs for every message type, including ones no case below handles.
				theActivity.hideLoadingDialog();
			}
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 1:
				String jsonStr = bundle.getString("resultJsonStr");
				theActivity.afterGetDataSuccess(jsonStr);
				break;
			case 3:
				String errorMsg = bundle.getString("errorMsg");
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	private void afterGetDataSuccess(String jsonStr) {
		// An empty reply returns here without showing any error.
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			String error = obj.getString("errorCode");
			// Only errorCode "ACK" fills the lists; any other code, or a JSONException such as a
			// missing key, falls through to the failure toast at the end.
			if (!Util.isEmpty(error)) {
				if (error.equals("ACK")) {
					dataList.clear();
					leftList.clear();

					// These locals shadow the fields and record the province whose cities contain
					// the incoming city.
					String provinceName = "";
					String provinceId = "";

					JSONArray Jsonarray = obj.getJSONArray("provinces");
					// The nationwide entry is added only when at least one province arrives.
					if (Jsonarray != null && Jsonarray.length() > 0) {
						OptionVO allOption1 = new OptionVO("全国", "", "", "", "");
						leftList.add(allOption1);

						ArrayList<OptionVO> list = new ArrayList<OptionVO>();
						list.add(new OptionVO("所有", "", "", "", ""));
						provinceMap.put(allOption1.getName(), list);
					}
					// A province that fails to parse is logged and skipped; the rest are still
					// shown.
					for (int i = 0; i < Jsonarray.length(); ++i) {
						try {
							JSONObject object = Jsonarray.getJSONObject(i);
							String name = object.getString("name");
							String id = object.getString("locId");
							OptionVO option1 = new OptionVO(
									object.getString("name"), "",
									object.getString("locId"), "", "");
							leftList.add(option1);

							ArrayList<OptionVO> list = new ArrayList<OptionVO>();
							list.add(new OptionVO("全部", "", "", "", ""));

							if (object.has("cities")) {
								JSONArray cities = object
										.getJSONArray("cities");

								if (cities != null && cities.length() > 0) {
									for (int j = 0; j < cities.length(); ++j) {
										try {
											JSONObject obj1 = cities
													.getJSONObject(j);
											String name2 = obj1
													.getString("name");
											// If several provinces list the same city name, the
											// last match wins.
											if (city != null
													&& city.equals(name2)) {
												provinceName = name;
												provinceId = id;
											}
											OptionVO option = new OptionVO(
													obj1.getString("name"), "",
													obj1.getString("locId"), "",
													"");
											list.add(option);
										} catch (Exception e) {
										}
									}

								}
							}

							provinceMap.put(option1.getName(), list);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					leftAdapter.notifyDataSetChanged();
					// Example: if city names a city listed under province P, P is selected and its
					// cities shown; otherwise the first entry, the nationwide option, is selected.
					if (leftList != null && leftList.size() > 0) {
						if (UtilString.isBlank(provinceName)) {
							this.provinceId = leftList.get(0).getVal();
							this.provinceName = leftList.get(0).getName();
						} else {
							this.provinceId = provinceId;
							this.provinceName = provinceName;
						}
						dataList.addAll(provinceMap.get(this.provinceName));

						leftAdapter.setSelectedItem(this.provinceName);
						leftAdapter.notifyDataSetChanged();
					}
					optionAdapter.notifyDataSetChanged();
					// Returning here skips the failure message below.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent through the handler, so the toast appears on a later loop pass, after the loading
		// dialog has been hidden.
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", "获取数据失败");
		handler.sendMessage(msg);
	}

	private class GetDepartmentsThread extends Thread {
		@Override
		public void run() {
			try {
				String url = "http://m.supplier-app.example/gateway/getOnlineConsultCities.action";
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", accountNo);
				// Blocking POST, which is why it runs on this worker thread instead of the main
				// thread.
				String jsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, map);

				if (jsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", jsonStr);
					handler.sendMessage(msg);
				} else {
					// A null reply or an exception sends what 4, which matches no case in
					// handleMessage, so only the loading dialog is hidden.
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
			super.run();
		}
	}

}
