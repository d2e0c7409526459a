/*
 * Shows the patients a doctor has put on a blacklist. onCreate reads the doctor's login name from
 * the "data" preferences, builds the adapter over the shared `lists`, then posts an asynchronous
 * request. onSuccess forwards the response body to MyHandler as message 1. On the main thread, the
 * handler hides the loading dialog and calls afterLoadPatientList, which refills `lists` in place
 * and notifies the adapter. `lists` is only cleared and refilled, never replaced, because the
 * adapter keeps the same instance.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.adapter.BlackListAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 黑名单
 *
 */
public class BlackListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	private Context context;
	@ViewInject(id = R.id.patient_list)
	private ListView patientlistView;
	private BlackListAdapter patientListAdapter = null;
	private Patient patient;
	private FinalDb finalDb;

	private int mStart;
	private int mEnd;
	private boolean mFirstIn;

	/**
	 * Main-thread handler that turns network callbacks into list updates; the adapter also
	 * receives it at construction.
	 */
	private MyHandler handler;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;

	private String patientAccountNo;
	private List<String> picUrls;// 图片地址集合
	private String doctorAccountNo = "";
	private SharedPreferences sharedata;
	private String patientInfo;
	/**
	 * The same instance is held by the adapter, so it must be mutated in place; assigning a new
	 * list would leave the adapter showing the old one.
	 */
	private List<Patient> lists;
	private LruCacheImageLoader lruCacheImageLoader;

	private String actualPatientId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_black_list);
		this.context = this;
		lruCacheImageLoader = LruCacheImageLoader.getInstance(context);
		mFirstIn = true;
		picUrls = new ArrayList<String>();

		// Created before initView because the adapter is constructed with this handler.
		handler = new MyHandler(this);
		finalDb = FinalDb.create(SupplierApplication.getInstance(),
				"ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Sent as fromAccountNo; it is an empty string when no login name was ever stored.
		doctorAccountNo = sharedata.getString("loginname", "");

		lists = new ArrayList<Patient>();

		// initView runs first so the adapter exists before any response can reach
		// notifyDataSetChanged.
		initView();
		loadDoctorPatients(context);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onActivityResult(int requestcode, int resultCode, Intent data) {
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

	@Override
	public void onSuccess(String uri, String t) {

		// Blank responses are dropped, so the list keeps whatever it showed before.
		if (UtilString.isBlank(t)) {
			return;
		}
		// Only responses for the same URL that loadDoctorPatients posts to are handled; any other
		// uri is ignored.
		if (TextUtils.equals(uri, "http://m.health-portal.example/gateway/getDoctorPatientsInBlackList.action")) {

			if (t != null) {
				// The handler was created on the main thread, so parsing and the adapter update
				// run there rather than on the callback's thread.
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", t);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onFailure(String uri) {
	}

	@Override
	public void onLoading(long count, long current) {
	}

	/**
	 * 静态Handler内部类，防止内存泄漏
	 *
	 */
	static class MyHandler extends Handler {

		/**
		 * A weak reference lets a finished activity be collected while messages are still queued;
		 * a cleared reference makes handleMessage drop the message.
		 */
		WeakReference<BlackListActivity> mActivity;

		MyHandler(BlackListActivity activity) {
			mActivity = new WeakReference<BlackListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BlackListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Called for every message before dispatch, whatever its what value.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				Log.e("页面刷新", "页面刷新");
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterLoadPatientList(resultJsonStr);
				break;
			}
		}
	}

	/**
	 * 处理获取患者资料结果
	 *
	 * @param jsonStr
	 */
	private void afterLoadPatientList(String jsonStr) {
		try {
			Log.e("获取患者列表", jsonStr);
			// Expects {"patients":[...]}; without a "patients" key the list is left unchanged, and
			// any parse error ends in the catch below.
			JSONObject jsonObj = new JSONObject(jsonStr);
			if (jsonObj.has("patients")) {
				JSONArray patients = jsonObj.getJSONArray("patients");
				// Cleared before refilling, so a repeated response replaces the rows rather than
				// appending duplicates.
				lists.clear();
				for (int i = 0; i < patients.length(); i++) {
					JSONObject jo = patients.getJSONObject(i);

					Patient patient = new Patient();

					// Every field is optional; a missing key leaves that Patient property at
					// whatever value the Patient constructor gives it.
					if (jo.has("pic")) {
						String pic = jo.getString("pic");
						patient.setPic(pic);
					}
					if (jo.has("fullName")) {
						patient.setFullName(jo.getString("fullName"));
					}
					if (jo.has("sex")) {
						patient.setSex(jo.getString("sex"));
					}
					if (jo.has("age")) {
						patient.setAge(jo.getInt("age"));
					}
					if (jo.has("guest")) {
						patient.setGuest(jo.getInt("guest"));
					}
					if (jo.has("marriage")) {
						patient.setMarriage(jo.getString("marriage"));
					}
					if (jo.has("accountNo")) {
						patient.setAccountNo(jo.getString("accountNo"));
					}
					if (jo.has("memo")) {
						patient.setMemo(jo.getString("memo"));
					}
					this.lists.add(patient);
				}
				// Called once after the whole array is read, so the list redraws a single time.
				patientListAdapter.notifyDataSetChanged();

			}

		} catch (Exception e) {
		}
	}

	private void initView() {
		try {

			patientListAdapter = new BlackListAdapter(this, this.lists, handler);

			patientlistView.setAdapter(patientListAdapter);
			patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
										long arg3) {
					Intent intent = new Intent();

				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 从服务器获取黑名单中的患者列表
	 *
	 * @param context
	 */
	private void loadDoctorPatients(Context context) {

		// 无网络
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			// With no network no request is made and no callback follows, so the list stays empty.
			return;
		}

		Map<String, String> post_params = new HashMap<String, String>();
		// The server identifies the doctor by this fromAccountNo parameter.
		post_params.put("fromAccountNo", doctorAccountNo);

		String url = "http://m.health-portal.example/gateway/getDoctorPatientsInBlackList.action";

		// The reply comes back through this activity's CallBack methods, with onSuccess receiving
		// the URL and the body.
		WebRequestUtils.getInstance(this.getApplicationContext()).asynPost(url,
				post_params, this);
	}

}
