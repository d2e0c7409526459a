/*
 * Loads the doctors linked to the logged-in account from a server on a background thread, then
 * parses them on the main thread, caches each one in a local FinalDb database and shows them in a
 * list. GetDoctorsThread sends message 1 with the response text, or message 3 on failure, to
 * MyHandler. MyHandler hides the loading dialog and then either calls afterGetDataSuccess or shows
 * a toast. detailList is the same list the adapter draws from, so it is refilled in place and
 * followed by notifyDataSetChanged. Tapping a row opens a detail screen for that doctor.
 */
package com.cyvonor.supplier.activity;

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
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.DoctorFriendAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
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

public class DoctorListActivity extends BaseActivity {

	private List<String> picUrls = new ArrayList<>();
	private LruCacheImageLoaderPullView lruCacheImageLoader;

	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView pageTitleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;

	/**
	 * Created in onCreate on the UI thread, so messages posted by the worker thread run
	 * handleMessage on the UI thread.
	 */
	private DoctorListActivity.MyHandler handler;
	private ImageView backIV;
	private DoctorFriendAdapter mAdapter;
	private List<Doctor> detailList;

	private SharedPreferences sharedata;

	private String accountNo;
	private Intent intent;

	private int mStart, mEnd;
	private boolean mFirstIn;

	private Context context;
	private FinalDb finalDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_list);
		intent = getIntent();

		context = DoctorListActivity.this;
		handler = new DoctorListActivity.MyHandler(this);

		// Opens the local database as version 4 with debug on; the listener is handed upgrade
		// events for that version.
		finalDb = FinalDb.create(SupplierApplication.getInstance(),
				"ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name is stored; this value is sent as
		// fromAccountNo and stamped on each cached doctor.
		accountNo = sharedata.getString("loginname", "");
		lruCacheImageLoader = LruCacheImageLoaderPullView
				.getInstance(DoctorListActivity.this);
		mFirstIn = true;
		detailList = new ArrayList<Doctor>();
		// The adapter holds this exact list instance, so later clear/add calls become visible
		// after notifyDataSetChanged.
		mAdapter = new DoctorFriendAdapter(context, detailList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The row position indexes detailList directly because the adapter shows the same
				// list.
				Doctor doctor = detailList.get(position);
				if (doctor != null) {
					Intent intent = new Intent();
					intent.setClass(context, DoctorIndexDetailActivity.class);
					intent.putExtra("doctor", doctor);
					intent.putExtra("doctorAccountNo", doctor.getAccountNo());
					intent.putExtra("doctorId", "" + doctor.getDoctorId());
					// Request code 27 routes the detail screen's result back to onActivityResult.
					startActivityForResult(intent, 27);
				}
			}
		});

		GetDoctorsThread thread = new GetDoctorsThread();
		thread.start();
	}

	private void showListView() {
		mAdapter.notifyDataSetChanged();
	}

	private class GetDoctorsThread extends Thread {
		@Override
		public void run() {
			// Stays false on a null response or any exception before sending, so message 3 goes
			// out without errorMsg and the handler uses its default text.
			boolean result = false;
			try {
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", accountNo);

				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext())
						.synPost(
								"http://m.mediplatform.example/gateway/getPatientDoctors.action",
								params);
				if (resultJsonStr != null) {
					result = true;

					// The response text travels in the message bundle because the what code alone
					// only marks success.
					Message msg = handler.obtainMessage(1);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!result) {
				handler.sendEmptyMessage(3);
			}
			super.run();
		}

	}

	private void afterGetDataSuccess(String resultJsonStr) {
		// An empty response returns quietly, with no toast and the list unchanged.
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		try {
			JSONObject resultJsonObject = new JSONObject(resultJsonStr);
			String errorCode = resultJsonObject.getString("errorCode");
			// Any code other than "ACK" counts as failure; a missing key makes getString throw,
			// which the outer catch turns into message 3.
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				Message msg = handler.obtainMessage(3);
				Bundle data = msg.getData();
				data.putString("errorMsg", "获取数据失败");
				handler.sendMessage(msg);
				return;
			}
			// Cleared only after an ACK, so a failed fetch leaves the previous list on screen.
			detailList.clear();
			JSONArray doctorsArr = resultJsonObject.getJSONArray("doctors");
			Doctor doctor;

			if (doctorsArr != null && doctorsArr.length() > 0) {
				for (int i = 0; i < doctorsArr.length(); i++) {
					try {
						doctor = new Gson().fromJson(doctorsArr
								.getJSONObject(i).toString(), Doctor.class);
						// Database errors are swallowed so the doctor is still listed even if
						// caching fails.
						try {
							doctor.setPatientAccountNo(accountNo);
							// 转义单引号，避免拼接的条件语句被篡改
							finalDb.deleteByWhere(Doctor.class, "accountNo='"
									+ String.valueOf(doctor.getAccountNo()).replace("'", "''") + "'");
							// Deleting first replaces any earlier row for the same accountNo, so
							// repeated fetches do not pile up duplicates.
							finalDb.save(doctor);
						} catch (Exception e) {
						}

						detailList.add(doctor);
						String head = "";
						String paths = doctor.getPic();
						// A relative path such as "/a.jpg" gets the image host prepended; a path
						// containing "http" anywhere is kept, and null stays null.
						if (paths != null && paths.indexOf("http") < 0) {
							paths = "http://image.mediplatform.example" + paths;
						}
						head = paths;
						picUrls.add(head);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Also runs when the array is empty, which shows the cleared list.
			showListView();
		} catch (JSONException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(3);
			Bundle data = msg.getData();
			data.putString("errorMsg", "获取数据失败");
			handler.sendMessage(msg);
			return;
		}
	}

	private void loadDoctors() {
		GetDoctorsThread getDoctorsThread = new GetDoctorsThread();
		getDoctorsThread.start();
	}

	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps pending messages from holding a finished activity; when it is
		 * gone, the message is dropped.
		 */
		WeakReference<DoctorListActivity> mActivity;

		MyHandler(DoctorListActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorListActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (activity != null) {
				// Runs for both outcomes, so the dialog closes on success and on failure.
				activity.hideLoadingDialog();
			}
			Bundle data;
			switch (msg.what) {
			case 1:
				data = msg.getData();
				String resultJsonStr = data.getString("resultJsonStr");
				activity.afterGetDataSuccess(resultJsonStr);
				break;
			case 3:
				data = msg.getData();
				String errorMsg = data.getString("errorMsg");
				// A blank or missing errorMsg, as from the worker's empty message 3, is replaced
				// by the default text.
				errorMsg = UtilString.isBlank(errorMsg) ? "获取数据失败" : errorMsg;
				Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}
