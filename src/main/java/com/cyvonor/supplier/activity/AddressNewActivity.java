/*
 * Collects a new patient address and submits it to the server. The location button fetches the
 * whole province, city and county tree asynchronously; onSuccess fills parallel name and ID lists
 * and posts message 5, and the handler then opens the picker. The picker returns province and city
 * indices plus a county name, which onActivityResult turns into IDs. Saving checks the fields,
 * posts the data on SaveAddressThread, and hands the response to afterSubmitSuccess, which builds
 * a PatientAddress and returns it with RESULT_OK. The location lists must be filled before a pick
 * result arrives, because onActivityResult indexes into them directly.
 */
package com.cyvonor.supplier.activity;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.model.PatientAddress;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressNewActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	/**
	 * Parallel with provinceIdList: index i in each describes the same province. cityLists.get(i)
	 * and cityIdLists.get(i) hold that province's cities in matching order.
	 */
	public ArrayList<String> provinceList;
	public ArrayList<ArrayList<String>> cityLists;

	private ArrayList<String> provinceIdList;
	private ArrayList<ArrayList<String>> cityIdLists;
	/**
	 * Keyed by city name alone, so if two provinces have a city with the same name, the one parsed
	 * last replaces the other's counties. cityCountyIdMap follows the same keys and order.
	 */
	private HashMap<String, ArrayList<String>> cityCountyMap;
	private HashMap<String, ArrayList<String>> cityCountyIdMap;

	@ViewInject(click = "click", id = R.id.rl_bottom_menu)
	private RelativeLayout submitRL;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.location_btn)
	private Button locBtn;
	@ViewInject(id = R.id.name_et)
	private EditText fullNameET;
	@ViewInject(id = R.id.mobile_et)
	private EditText mobileEt;
	@ViewInject(id = R.id.et_address)
	private EditText addressET;
	@ViewInject(click = "click", id = R.id.iv_default)
	private ImageView defaultIV;

	private String address;
	private String fullName;
	private String mobile;
	/**
	 * Kept as the string "true" or "false" because it is sent to the server as a request parameter
	 * unchanged.
	 */
	private String defaultAddress = "false";


	/**
	 * Request code that links the picker's result back to onActivityResult.
	 */
	private static final int FLAG_PICK_LOCATION = 8;


	private Context context;
	private String accountNo;
	private SharedPreferences sharedata;
	private MyHandler handler;
	private String province;
	private String city;
	private String county;
	private String countyId;
	private String cityId;
	private String provinceId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_new);
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

		initData();
	}

	private void initData() {
		provinceList = new ArrayList<String>();
		cityLists = new ArrayList<ArrayList<String>>();

		provinceIdList = new ArrayList<String>();
		cityIdLists = new ArrayList<ArrayList<String>>();
		cityCountyMap = new HashMap<String, ArrayList<String>>();
		cityCountyIdMap = new HashMap<String, ArrayList<String>>();

		// city starts as the button's label, while cityId stays null until a location is picked,
		// so saveAddress refuses to save before a pick.
		city = locBtn.getText().toString();
		accountNo = sharedata.getString("loginname", "");
	}


	/**
	 * Switches between the two states and shows the "on" image when the value becomes "true"; the
	 * value starts as "false".
	 */
	private void initDefaultAddressBtn() {
		if (defaultAddress.equals("false")) {
			defaultIV.setImageDrawable(getResources().getDrawable(R.drawable.ios7_switch_on));
			defaultAddress = "true";
		} else {
			defaultIV.setImageDrawable(getResources().getDrawable(R.drawable.ios7_switch_off));
			defaultAddress = "false";
		}
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.rl_bottom_menu:
				saveAddress();
				break;
			case R.id.toback:
				finish();
				break;
			case R.id.iv_default:
				initDefaultAddressBtn();
				break;
			case R.id.location_btn:
				getCityList();
				break;
		}
	}

	/**
	 * The form values are stored in fields because the save thread and afterSubmitSuccess read
	 * them later. The checks run in order and stop at the first failure with a toast.
	 */
	private void saveAddress() {
		fullName = fullNameET.getText().toString();
		mobile = mobileEt.getText().toString();
		address = addressET.getText().toString();

		// Only cityId is checked; provinceId and countyId can still be null, and a null countyId
		// is left unset on the address in afterSubmitSuccess.
		if (UtilString.isBlank(cityId)) {
			Toast.makeText(context, "请选择城市", Toast.LENGTH_SHORT).show();
			return;
		}
		if (UtilString.isBlank(address)) {
			Toast.makeText(context, "请输入邮寄地址", Toast.LENGTH_SHORT).show();
			return;
		}
		if (UtilString.isBlank(fullName)) {
			Toast.makeText(context, "请输入联系人", Toast.LENGTH_SHORT).show();
			return;
		}
		if (UtilString.isBlank(mobile)) {
			Toast.makeText(context, "请输入联系电话", Toast.LENGTH_SHORT).show();
			return;
		}

		showLoadingDialog();
		new SaveAddressThread().start();

	}

	private class SaveAddressThread extends Thread {

		public void run() {
			try {
				Map params = new HashMap<String, String>();
				params.put("patientAccountNo", accountNo);
				params.put("provinceId",provinceId);
				params.put("cityId",cityId);
				params.put("countyId",countyId);
				params.put("contactName", fullName + "");
				params.put("contactMobile", mobile + "");
				params.put("address", address + "");
				params.put("defaultAddress", defaultAddress);

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.example/gateway/addPatientAddress.action", params);
				if (resultJsonStr != null) {
					Log.e("收到明细列表", resultJsonStr);
					// Message 2 carries the response; a null response or an exception falls
					// through to message 3.
					Message msg = handler.obtainMessage(2);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}

	/**
	 * Hides the loading dialog for every message before dispatching it. Message 3 shows a network
	 * toast and still opens the picker with whatever location lists are loaded. Message 5 opens
	 * the picker, and any other code shows a network toast.
	 */
	static class MyHandler extends Handler {
		WeakReference<AddressNewActivity> mActivity;

		MyHandler(AddressNewActivity activity) {
			mActivity = new WeakReference<AddressNewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddressNewActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null) {
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
				case 2:
					String result = msg.getData().getString("resultJsonStr");
					theActivity.afterSubmitSuccess(result);
					break;
				case 3:

					Toast.makeText(theActivity, "网络异常，请稍后重试。", Toast.LENGTH_SHORT).show();
					theActivity.showLocation();
					break;
				case 5:
					theActivity.showLocation();

					break;
				default:
					Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The "province" and "city" extras are list indices that default to 0, while the county
		// comes back as a name.
		if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK && data != null) {

			//province
			int posp = data.getIntExtra("province", 0);
			this.province = provinceList.get(posp);
			this.provinceId = provinceIdList.get(posp);
			//city
			int pos = data.getIntExtra("city", 0);
			// The city index is relative to the chosen province; for example, province 2 and city
			// 3 read cityIdLists.get(2).get(3).
			this.cityId = cityIdLists.get(posp).get(pos);
			this.city = cityLists.get(posp).get(pos);
			//county
			this.county = data.getStringExtra("county");
			// Looks up counties by city name, because the picker returns the county as a name
			// rather than a position. If the name is not found, countyId is left null.
			countyId = null;
			ArrayList<String> counties = cityCountyMap.get(city);
			ArrayList<String> countiesIds = cityCountyIdMap.get(city);
			for(int i = 0;i<counties.size();i++){
				if(this.county.equals(counties.get(i))){
					countyId =  countiesIds.get(i);
					break;
				}
			}
			// The button shows the chosen location so the user can see what will be saved.
			locBtn.setText(province + " , " + city + "," + county);


		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The response arrives in onSuccess through this activity's CallBack, identified by the
	 * request URL.
	 */
	private void getCityList() {
		showLoadingDialog();
		Map<String, String> p = new HashMap<String, String>();
		p.put("fromAccountType", "doctor");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.example/gateway/getAllLocs.action", p, this);
	}

	@Override
	public void onSuccess(String result, String responseInfo) {
		hideLoadingDialog();
		// The first argument is compared with the request URL to tell which request is answering;
		// only the location list is handled here.
		if (TextUtils.equals(result, "https://m.example/gateway/getAllLocs.action")) {
			Log.e("省", responseInfo);

			try {//解析并填充数据
				JSONObject j = new JSONObject(responseInfo);

				JSONArray provinceJsonArry = j.getJSONArray("provinces");

				// Rebuild the location lists so repeated loads don't duplicate entries
				provinceIdList.clear();
				provinceList.clear();
				cityIdLists.clear();
				cityLists.clear();
				cityCountyMap.clear();
				cityCountyIdMap.clear();

				// For each province, the city names and IDs go into new lists in the same order,
				// and each city's counties are stored in the maps under the city's name.
				for (int k = 0; k < provinceJsonArry.length(); k++) {
					JSONObject province = provinceJsonArry.getJSONObject(k);

					provinceIdList.add(province.getString("locId"));
					provinceList.add(province.getString("name"));

					JSONArray citiesJsonArray = province.getJSONArray("cities");
					ArrayList<String> thisCities = new ArrayList<String>();
					ArrayList<String> thisCitiesIds = new ArrayList<String>();
					for (int i = 0; i < citiesJsonArray.length(); i++) {
						JSONObject city = citiesJsonArray.getJSONObject(i);
						String cityId = city.getString("locId");


						thisCitiesIds.add(cityId);
						String cityName = city.getString("name");
						thisCities.add(cityName);


						JSONArray countiesJsonArray = city.getJSONArray("counties");
						ArrayList<String> thisCounties = new ArrayList<String>();
						ArrayList<String> thisCountiesIds = new ArrayList<String>();
						for (int n = 0; n < countiesJsonArray.length(); n++) {
							JSONObject county = countiesJsonArray.getJSONObject(n);

							String countyName = county.getString("name");
							String countyId = county.getString("locId");
							thisCounties.add(countyName);
							thisCountiesIds.add(countyId);
						}
						cityCountyMap.put(cityName, thisCounties);
						cityCountyIdMap.put(cityName, thisCountiesIds);

					}

					cityIdLists.add(thisCitiesIds);
					cityLists.add(thisCities);
				}
				// Message 5 makes the handler open the picker only after every list has been
				// rebuilt.
				handler.sendEmptyMessage(5);
			} catch (JSONException e) {
				handler.sendEmptyMessage(3);
				e.printStackTrace();
			}
		}
	}

	private void afterSubmitSuccess(String result) {
		// A blank response does nothing; the handler has already hidden the loading dialog, so the
		// user stays on the form.
		if(UtilString.isBlank(result)){return;}
		JSONObject j = null;
		try {
			j = new JSONObject(result);
			// Only "ACK" builds the result, and any other error code is ignored without a message.
			if (j.has("errorCode") && "ACK".equals(j.getString("errorCode"))) {
				String message = j.getString("message");

				// "result" holds the new address's ID, which is parsed into addressId below.
				String resultId = j.getString("result");

				PatientAddress address = new PatientAddress();
				address.setProvince(this.province);
				address.setCity(this.city);
				address.setCounty(this.county);

				// Long.valueOf throws NumberFormatException for null or non-numeric IDs, and that
				// exception is not caught here. A blank countyId is skipped.
				address.setProvinceId(Long.valueOf(this.provinceId));
				address.setCityId(Long.valueOf(this.cityId));
				if (!UtilString.isBlank(this.countyId)) {
					address.setCountyId(Long.valueOf(this.countyId));
				}

				address.setContactMobile(mobile);
				address.setContactName(fullName);
				address.setAddress(this.address);
				address.setAddressId(Long.valueOf(resultId));



				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

				// The class set here does not start anything; setResult delivers this intent to
				// the caller's onActivityResult. There, AddressListActivity reloads its list for
				// request code 1.
				Intent intent = new Intent();
				intent.setClass(context, AddressListActivity.class);
				intent.putExtra("patientAddress",address);
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the name lists and the county map but not the IDs; the picker answers with indices and
	 * a county name, which onActivityResult maps back to IDs.
	 */
	private void showLocation() {
		Intent intent = new Intent();
		intent.setClass(this, CityCountyPickActivity.class);
		intent.putExtra("isUpdate", true);
		intent.putExtra("provinceList", provinceList);
		intent.putExtra("cityLists", cityLists);
		intent.putExtra("cityCountyMap", cityCountyMap);
		startActivityForResult(intent, FLAG_PICK_LOCATION);
	}

	@Override
	public void onFailure(String error) {
	}

	@Override
	public void onLoading(long count, long current) {

	}
}
