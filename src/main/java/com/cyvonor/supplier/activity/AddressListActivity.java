/*
 * Shows the logged-in account's patient addresses and lets the user return one to the caller, add
 * a new one, or delete one from a long-press menu. The fetch and delete run on background threads,
 * which post the raw JSON response to MyHandler by message code. The handler runs on the main
 * thread and calls the parse-and-refresh methods, so detailList is cleared, refilled and redrawn
 * there. A reload starts in onCreate, after a successful add (request code 1) and after the user
 * confirms a successful deletion.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.PatientAddress;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.rl_add_address)
	private RelativeLayout rlAddAddress;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private DetailAdapter mAdapter;
	private List<PatientAddress> detailList;
	/**
	 * Stops a second fetch from starting while one is in flight: loadAddress sets it, and the
	 * fetch thread clears it just before posting its result.
	 */
	private boolean isLoading = false;
	private boolean allLoaded = false;


	private Intent intent;
	private Context context;
	private SharedPreferences sharedata;
	private String accountNo;
	private String fullName;
	/**
	 * Holds the long-pressed entry's ID between the context-menu selection and the moment
	 * DelAddressListThread reads it, after the user confirms.
	 */
	private String addressId;
	private MyHandler handler;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private String fromPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_list);
		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
		// The account number comes from the "data" preferences under "loginname", or is an empty
		// string if it is absent, and is sent as patientAccountNo.
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		fromPage = intent.getStringExtra("fromPage");
		if(fromPage == null){fromPage="";}
		isLoading = false;
		detailList = new ArrayList<>();
		// The adapter holds this same list instance, so the screen updates by clearing and
		// refilling detailList and then calling notifyDataSetChanged; assigning a new list to the
		// field would leave the adapter on the old one.
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		//点击条目
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The tapped address goes back to the caller under "patientAddress" in the launch
				// intent, which is reused as the result, and the screen closes with RESULT_OK.
				PatientAddress address = detailList.get(position);
				if(address != null){
					intent.putExtra("patientAddress",address);
					setResult(RESULT_OK, intent);
					finish();
				}

			}
		});
		// A long press opens the menu built in onCreateContextMenu, which is the only way to start
		// a deletion.
		registerForContextMenu(mListView);
		loadAddress();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing when the network is unavailable or a fetch is already running, and shows no
	 * message in either case. The loading dialog shown here is hidden once the handler receives
	 * message 5 or 4.
	 */
	private void loadAddress() {
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			if (!isLoading) {
				isLoading = true;
				showLoadingDialog();
				new GetAddressListThread().start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCodeIn, int resultCodeIn, Intent dataIn) {
		// Request code 1 is the add-address screen started from click, and RESULT_OK there means a
		// new address was saved.
		if (resultCodeIn == RESULT_OK && requestCodeIn == 1) {
			loadAddress();//地址有变化，重新加载地址列表
		}
	}

	/**
	 * Sends the stored addressId and posts message 6 with the response. On a null response or an
	 * exception it posts nothing, so the user sees no feedback. No loading dialog is shown for a
	 * deletion.
	 */
	private class DelAddressListThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("addressId", addressId);

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.example/gateway/delPatientAddresses.action", params);
				if (resultJsonStr != null) {
					isLoading = false;
					Log.e("收到明细列表", resultJsonStr);
					Message msg = handler.obtainMessage(6);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Only hides the loading dialog; any entries already in the list stay on screen.
	 */
	private void showEmptyRL() {
		hideLoadingDialog();

	}

	private void showListView() {
		hideLoadingDialog();
		synchronized (detailList) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches the list for accountNo. A non-null response goes to message 5; a null response or an
	 * exception sends message 4, which hides the loading dialog.
	 */
	private class GetAddressListThread extends Thread {

		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("patientAccountNo", accountNo);

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.example/gateway/getPatientAddresses.action", params);

				if (resultJsonStr != null) {
					// Cleared before the message is posted, so a reload started from handling that
					// message is not blocked.
					isLoading = false;
					Log.e("收到明细列表", resultJsonStr);
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			isLoading = false;
			handler.sendEmptyMessage(4);
			super.run();
		}
	}

	/**
	 * Static, and holds the activity through a weak reference so that queued messages do not keep
	 * a finished screen alive. Messages that arrive after the activity is gone are dropped.
	 * Messages 5 and 6 carry the JSON under "resultJsonStr"; 1 refreshes the list; 2 and 4 only
	 * hide the loading dialog.
	 */
	static class MyHandler extends Handler {
		WeakReference<AddressListActivity> mActivity;

		MyHandler(AddressListActivity activity) {
			mActivity = new WeakReference<AddressListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddressListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {

				case 1:
					theActivity.showListView();
					break;
				case 2:
					theActivity.showEmptyRL();
					break;

				case 4:
					theActivity.showEmptyRL();
					break;
				case 5:
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterLoadingAddressSuccess(resultJsonStr);
					break;
				case 6:
					String resultJsonStr2 = msg.getData().getString("resultJsonStr");
					theActivity.afterDelAddressSuccess(resultJsonStr2);
					break;
			}
		}

	}

	/**
	 * Only an errorCode of "ACK" gives feedback: a dialog whose confirm button reloads the list.
	 * Any other code, or unparseable JSON, leaves the list unchanged and shows nothing.
	 */
	private void afterDelAddressSuccess(String resultJsonStr) {
		try {
			JSONObject j = new JSONObject(resultJsonStr);
			String errorCode = j.getString("errorCode");
			if (errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, "删除成功", "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								loadAddress();
								break;
						}
					}
				});
				forceDialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The "addresses" array replaces the entries, so a deleted last address leaves the list empty.
	 * A parse error still hides the loading dialog and shows whatever entries were read.
	 */
	private void afterLoadingAddressSuccess(String resultJsonStr) {
		try {
			JSONObject j = new JSONObject(resultJsonStr);
			JSONArray jsonArray = j.getJSONArray("addresses");

			// The clear comes after the array lookup, so a response without "addresses" throws
			// before this point and the old entries stay.
			detailList.clear();
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					String eachOrder = jsonArray.getJSONObject(i).toString();
					// Each element is turned back into a string and mapped by Gson onto
					// PatientAddress by field name.
					Gson gson = new Gson();
					PatientAddress address = gson.fromJson(eachOrder, PatientAddress.class);
					detailList.add(address);
				}
			}
			showListView();
		} catch (JSONException e) {
			e.printStackTrace();
			showListView();
		}

	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.rl_add_address:
				//保存完后返回列表
				Intent newAddressIntent = new Intent(context, AddressNewActivity.class);
				// Request code 1 is what makes onActivityResult reload the list once this screen
				// returns RESULT_OK.
				startActivityForResult(newAddressIntent, 1);
				break;
			case R.id.toback:
				finish();
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Item ID 1 is the case that onContextItemSelected matches to start a deletion.
		menu.add(0, 1, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position indexes detailList directly, just as the tap handler does.
		PatientAddress address = detailList.get(info.position);
		switch (item.getItemId()) {
			case 1:
				if (address != null) {
					// The address ID is turned into a string by concatenation, and a null ID
					// becomes "null".
					this.addressId = address.getAddressId() + "";
					deleteAddress();
				}
				break;
		}

		return super.onContextItemSelected(item);
	}

	private void deleteAddress() {

		// Confirm dismisses the dialog and starts the delete thread; cancel only dismisses it.
		existDialog = new DialogSelect(context, "确定删除吗？", "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						new DelAddressListThread().start();

						break;
				}

			}
		});
		existDialog.show();
	}

	class ViewHolder {

		TextView cityTV;

		TextView defaultTV;

		TextView addressTV;

		TextView infoTV;
	}

	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<PatientAddress> addressList;

		DetailAdapter(Context context, List<PatientAddress> list) {
			this.inflater = LayoutInflater.from(context);
			this.addressList = list;
		}

		@Override
		public int getCount() {
			if (this.addressList != null) {
				return this.addressList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, which avoids repeating the
			// findViewById lookups.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.adapter_address_list, null);
				holder = new ViewHolder();

				holder.infoTV = (TextView) convertView.findViewById(R.id.info_tv);
				holder.addressTV = (TextView) convertView.findViewById(R.id.address_tv);
				holder.cityTV = (TextView) convertView.findViewById(R.id.city_tv);
				holder.defaultTV = (TextView) convertView.findViewById(R.id.default_tv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PatientAddress data = this.addressList.get(position);
			if (data != null) {

				String infoStr = "";
				// Concatenation prints "null" for a missing field; for example, name "A" with a
				// null mobile shows "A null".
				infoStr = data.getContactName() + " " + data.getContactMobile();
				holder.infoTV.setText(infoStr);

				String cityStr = "";
				cityStr = data.getProvince() + " " + data.getCity() + " " + data.getCounty();
				holder.cityTV.setText(cityStr);

				holder.addressTV.setText(data.getAddress());

				// A null flag counts as not default, and GONE is set explicitly so a recycled row
				// does not keep the badge from an earlier address.
				if (data.getDefaultAddress() != null && data.getDefaultAddress() == true) {
					holder.defaultTV.setVisibility(View.VISIBLE);
				} else {
					holder.defaultTV.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog that is still open so it is not left attached to a destroyed window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
}
