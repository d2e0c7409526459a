/*
 * Shows a doctor's medical service items as a list. The list starts from the optional "drugs"
 * extra and is replaced by the server's answer. onCreate builds the list and starts a background
 * thread that posts the login account and doctor account. The thread passes the response text, or
 * an error text, to MyHandler on the main thread, which parses it into the shared detailList and
 * stores pageUrl and tips. Tapping an item reuses the launching intent to open
 * MedicalServiceAddActivity with request code 2, and an OK reply closes this screen with OK as
 * well.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicalServiceItemsActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private ItemAdapter mAdapter;

	private Context context;
	private Intent intent;
	private SharedPreferences sharedata;
	private String accountNo;
	private ImageView backIV;
	private MyHandler handler;
	/**
	 * The adapter holds this same list object, so updates change its contents in place rather than
	 * assigning a new list.
	 */
	private List<Drug> detailList;
	/**
	 * pageUrl and tips stay null until a response sets them, so a tap before then forwards null
	 * extras.
	 */
	private String pageUrl;
	private String tips;
	private String doctorAccountNo;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_medical_service_items);
		context = this;
		handler = new MyHandler(this);
		intent = this.getIntent();
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name is stored; the value is sent as
		// fromAccountNo.
		accountNo = sharedata.getString("loginname", "");
		doctorAccountNo = this.getIntent().getStringExtra("doctorAccountNo");
		
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		// listview
		detailList = (List<Drug>) intent.getSerializableExtra("drugs");
		if (detailList == null) {
			detailList = new ArrayList<Drug>();
		}
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new ItemAdapter(context, detailList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Drug one = detailList.get(position);
				if (one != null) {
					// The intent that launched this activity is changed and reused, so its
					// original extras, such as drugs, travel along with the new ones.
					intent.putExtra("pageUrl",pageUrl);
					intent.putExtra("tips",tips);
					intent.putExtra("drug",one);
					intent.putExtra("doctorAccountNo",doctorAccountNo);
					intent.setClass(context, MedicalServiceAddActivity.class);
					MedicalServiceItemsActivity.this.startActivityForResult(
							intent, 2);
				}
			}
		});

		// Started after the adapter is attached, so the handler's update finds mAdapter ready.
		new GetZLDrugListThread().start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request code 2 closes this screen; a cancel leaves it open.
		if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}
	
	/**
	 * Runs on the main thread through MyHandler. Entries are parsed into a separate list first, so
	 * detailList changes only after every entry parses. For example, drugId 5 becomes the string
	 * "5". An exception ends the method, and tips and pageUrl then keep their earlier values.
	 */
	private void afterGetDataSuccess(String result) {
		if (TextUtils.isEmpty(result)) {
			return;
		}
		try {
			JSONObject resultJson = new JSONObject(result);
			if (resultJson.has("drugs")) {
				List<Drug> parsed = new ArrayList<Drug>();
				JSONArray array = resultJson.getJSONArray("drugs");
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Drug one = new Drug();
					one.setDrugId("" + json.getLong("drugId"));
					one.setDrugName(json.getString("name"));
					one.setDescription(json.getString("content"));
					one.setUnitPrice(json.getDouble("unitPrice"));
					parsed.add(one);
				}
				detailList.clear();
				detailList.addAll(parsed);
				mAdapter.notifyDataSetChanged();
			}
			if(resultJson.has("tips")) {
				// Stored as the raw JSON array text rather than parsed values.
				tips = resultJson.getJSONArray("tips").toString();
			}
			if (resultJson.has("pageUrl")) {
				pageUrl = resultJson.getString("pageUrl");
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.toback) {
			finish();
		}
	}
	/**
	 * Caches a row's text views on the row view through its tag, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		TextView nameTV, descTV, unitPriceTV;
	}


	@SuppressLint("InflateParams")
	private class ItemAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Drug> drugList;

		ItemAdapter(Context context, List<Drug> drugList) {
			inflater = LayoutInflater.from(context);
			this.drugList = drugList;
		}

		@Override
		public int getCount() {
			if (drugList != null) {
				return drugList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_medical_service_item, null);
				viewHolder = new ViewHolder();
				viewHolder.nameTV = (TextView) convertView
						.findViewById(R.id.tv_item_name);
				viewHolder.descTV = (TextView) convertView
						.findViewById(R.id.tv_item_desc);
				viewHolder.unitPriceTV = (TextView) convertView.findViewById(R.id.tv_unit_price);
				 
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A null entry returns the view unchanged, so a recycled row keeps the text it showed
			// before.
			Drug one = drugList.get(position);
			if (one == null) {
				return convertView;
			}
			String name = one.getDrugName();
			viewHolder.nameTV.setText(name);
			viewHolder.descTV.setText(one.getDescription() != null ? one.getDescription(): "");
			// The double is joined to the text as is, so 30 shows as "30.0" before the suffix.
			viewHolder.unitPriceTV.setText(one.getUnitPrice()+"元/次");
			return convertView;
		}
	}

	/**
	 * The weak reference lets a finished activity be collected while messages are pending; such
	 * messages are then dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<MedicalServiceItemsActivity> mActivity;

		MyHandler(MedicalServiceItemsActivity activity) {
			mActivity = new WeakReference<MedicalServiceItemsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MedicalServiceItemsActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null)
				theActivity.hideLoadingDialog();
			switch (msg.what) {
			// what 1 carries the response text, and what 2 carries an error text shown as a toast.
			case 1:
				String jsonResult = msg.getData().getString("resultJsonStr");
				theActivity.afterGetDataSuccess(jsonResult);
				break;
			case 2:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private class GetZLDrugListThread extends Thread {
		@Override
		public void run() {
			// Runs off the main thread, because synPost blocks until the server answers.
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);
				params.put("doctorAccountNo", doctorAccountNo);
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/getDoctorMedicalServiceItemsForPatient.action",
						params);

				// The handler was created in onCreate, so this message is handled on the main
				// thread, where the views may be touched.
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", resultStr);
				// 发送结果消息
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one thrown by synPost, becomes message 2 with a fixed
				// user-facing text.
				Message msg = handler.obtainMessage(2);
				String errmsg = "网络异常，请稍后重试。";
				msg.getData().putString("errorMsg", errmsg);
				// 发送结果消息
				handler.sendMessage(msg);
			}
		}
	}
}
