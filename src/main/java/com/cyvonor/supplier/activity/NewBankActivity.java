/*
 * Lets the user add a withdrawal bank card and hands it back to the calling screen. On creation,
 * if the network is up, getBankThread posts the login account number and fills bankList with bank
 * names. It then sends message 1 so the UI thread makes the bank row open a single-choice picker,
 * whose returned index sets bank. Submit checks bank, card number and holder name, then
 * AddBankCardThread posts them. Its reply goes back through the handler: on success message 6
 * returns a Bankcard as the activity result, and otherwise message 7 shows a failure toast.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Bankcard;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBankActivity extends BaseActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the picker results apart by
	 * these values.
	 */
	private final static int FLAG_PICK_LOCATION = 8;
	private final static int FLAG_PICK_BANK = 9;
	@ViewInject(id = R.id.bank_name_tv)
	private TextView bankNameTV;
	@ViewInject(id = R.id.account_et)
	private EditText accountET;
	@ViewInject(id = R.id.name_et)
	private EditText nameET;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.bank_name_rl)
	private RelativeLayout bankNameRL;
	/**
	 * Login name read from the "data" preferences, sent as fromAccountNo in both requests; it is
	 * an empty string if none was stored.
	 */
	private String accountNo;
	private String bank;
	private DialogLoading dialog_load;
	private String branchName;

	/**
	 * Filled by getBankThread in server order; the picker returns an index into this list, so its
	 * order must not change between opening the picker and reading the result.
	 */
	private ArrayList<String> bankList = new ArrayList<String>();
	private String province;
	private String city;
	private String cityId;
	private String bankAccount;
	private String fullName;
	private ArrayList<String> provinceIdList;
	public static ArrayList<String> provinceList;
	private ArrayList<ArrayList<String>> cityIdLists;
	public static ArrayList<ArrayList<String>> cityLists;
	@ViewInject(id = R.id.btn_submit, click = "click")
	private Button submitBtn;
	private int bankAccountId;

	/**
	 * Created during construction on the main thread, so it runs messages there: 1 means the bank
	 * list is ready, 6 means the card was added, and 7 means adding failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setBankAdapter();
				break;
			case 3:
				break;

			case 6:

				Intent data = new Intent();
				// Builds the card from the fields set in click and the id parsed by
				// AddBankCardThread; latest and status are fixed at 1, and the card goes back
				// under the "bankcard" extra with RESULT_OK.
				Bankcard bc = new Bankcard();
				bc.setBankAccountId(bankAccountId);
				bc.setBankName(bank);
				bc.setBankNo(bankAccount);
				bc.setFullName(fullName);
				bc.setLatest(1);
				bc.setStatus(1);
				data.putExtra("bankcard", bc);
				setResult(RESULT_OK, data);
				finish();
				break;
			case 7:
				Toast.makeText(NewBankActivity.this, "添加银行卡失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				dialog_load.dismiss();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_bank_card);
		dialog_load = new DialogLoading(this);
		// An empty bank makes submit reject the form until a bank has been picked.
		bank = "";
		province = "";
		city = "";
		// Default id, kept if the server reply has no usable integer "result".
		bankAccountId = 1;
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sp.getString("loginname", "");

		// Without a network the list never loads, the bank row never gets a listener, bank stays
		// empty and submit stays blocked.
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			getBankThread t = new getBankThread();
			t.start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK) {
		}
		if (requestCode == FLAG_PICK_BANK && resultCode == RESULT_OK) {

			if (data != null) {
				// choice defaults to 0 when the extra is missing; with bankList [A, B, C] and
				// choice 2, bank becomes "C".
				int choice = data.getIntExtra("choice", 0);
				bank = bankList.get(choice);
				bankNameTV.setText(bank);
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		case R.id.btn_submit:
			// Checks run in the order bank, card number, name; the first one that fails shows a
			// toast and returns before any thread starts.
			if (bank.length() == 0) {
				Toast.makeText(NewBankActivity.this, "请选择开户行", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The trimmed value is kept in a field so the worker thread and message 6 can read it.
			bankAccount = accountET.getText().toString().trim();
			if (bankAccount == null || bankAccount.length() == 0) {
				Toast.makeText(NewBankActivity.this, "请输入银行卡号",
						Toast.LENGTH_SHORT).show();
				return;
			}
			fullName = nameET.getText().toString().trim();
			if (fullName == null || fullName.length() == 0) {
				Toast.makeText(NewBankActivity.this, "请输入开户人姓名",
						Toast.LENGTH_SHORT).show();
				return;
			}
			AddBankCardThread t = new AddBankCardThread();
			t.start();
			break;
		}
	}

	/**
	 * Runs only after the list has loaded; the listener clears focus from both inputs and opens
	 * the picker only when there is at least one bank.
	 */
	private void setBankAdapter() {
		bankNameRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				accountET.clearFocus();
				nameET.clearFocus();
				Intent intent = new Intent();
				if (bankList.size() > 0) {
					intent.setClass(NewBankActivity.this,
							SinglePickActivity.class);
					intent.putStringArrayListExtra("list", bankList);
					intent.putExtra("title", "请选择开户行");
					startActivityForResult(intent, FLAG_PICK_BANK);
				}
			}
		});
	}

	/**
	 * Reads bank, bankAccount and fullName, which the UI thread sets before starting this thread.
	 */
	private class AddBankCardThread extends Thread {
		public void run() {
			try {

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountType", "doctor");
				paramsMap.put("fromAccountNo", accountNo);
				paramsMap.put("bankName", bank);
				paramsMap.put("bankNo", bankAccount);
				paramsMap.put("fullName", fullName);
				String result = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.vendor.example/gateway/addBankAccount.action", paramsMap);
				// A null reply sends no message, so the screen stays as it is.
				if (result != null) {
					Log.e("添加提现银行卡返回值", result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only an errorCode equal to "ACK" counts as success; a missing errorCode
						// leads to message 7.
						if (jsonObject.has("errorCode")
								&& jsonObject.getString("errorCode").equals(
										"ACK")) {
							if (jsonObject.has("result")) {
								try {
									// If the parse fails, the earlier id (1 by default) is kept
									// and success is still reported.
									bankAccountId = Integer
											.parseInt(jsonObject
													.getString("result"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							handler.sendEmptyMessage(6);
						} else {
							handler.sendEmptyMessage(7);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(7);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Reads the "banks" array and skips entries without a non-empty bankName; message 1 is sent
	 * only after the whole array is parsed, and any exception, such as a missing "banks" key,
	 * sends nothing.
	 */
	private class getBankThread extends Thread {
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountNo", accountNo);
				String result = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.vendor.example/gateway/getAvailBanks.action", paramsMap);
				if (result != null) {
					Log.e("可用银行", result);
					JSONObject object = new JSONObject(result);
					JSONArray bankArray = object.getJSONArray("banks");
					for (int i = 0; i < bankArray.length(); i++) {
						JSONObject bankObject = bankArray.getJSONObject(i);
						if (bankObject != null) {
							if (bankObject.has("bankName")) {
								String bankName = bankObject.getString("bankName");
								if (bankName != null && bankName.length() > 0)
									bankList.add(bankName);
							}
						}
					}
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads provinces with their cities and sends message 3, which the handler passes over.
	 */
	private class getCityListThread extends Thread {
		public void run() {
			try {
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.vendor.example/gateway/getProvincesWithCities.action", null);
				if (result != null) {
					Log.e("省", result);
					JSONObject object = new JSONObject(result);
					JSONArray provinceArray = object.getJSONArray("provinces");
					for (int i = 0; i < provinceArray.length(); i++) {
						// The four lists are appended together, so index i of the province id and
						// name lists matches index i of the city id and name lists.
						provinceIdList.add(provinceArray.getJSONObject(i).getString("locId"));
						provinceList.add(provinceArray.getJSONObject(i).getString("name"));
						JSONArray cityArray = provinceArray.getJSONObject(i).getJSONArray("cities");
						ArrayList<String> idList = new ArrayList<String>();
						ArrayList<String> nameList = new ArrayList<String>();
						for (int j = 0; j < cityArray.length(); j++) {
							idList.add(provinceArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("locId"));
							nameList.add(provinceArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("name"));
						}
						cityIdLists.add(idList);
						cityLists.add(nameList);
					}
					handler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
