/*
 * Loads the doctor's patient-education catalogs from the gateway and lists each catalog by name.
 * Tapping a row opens PatientEducationArticleActivity with that catalog. The request is keyed by
 * the login name stored in the "data" preferences. Its reply arrives in onSuccess, which rebuilds
 * articleList, the same list instance the adapter reads. onSuccess then posts message 2 to
 * MyHandler to refresh the list, or message 3 carrying an error text to show as a toast.
 */
package com.cyvonor.supplier.activity;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ArticleCatalog;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationCatalogActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView toBack;

	@ViewInject(id = R.id.rl_sys_education)
	private RelativeLayout rlSysEducation; // 系统教文

	private PatientEducationCatalogActivity.MyHandler handler;

	private Context context;
	private int totalPages = 0;

	private DialogSelect existDialog;
	private ListView rewardsLV;
	private RewardAdapter adapter;
	private boolean isLoading;
	private int totalCount;
	private int pageNumber;
	private int pageSize;
	private List<ArticleCatalog> articleList = new ArrayList<ArticleCatalog>();

	private int myPageNumber = 1;
	private int refreshMode = 1; // 刷新模式
	private SharedPreferences sharedata;
	private String doctorAccountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patient_education_catalog);

		context = this;
		// Created before loadCatalogs runs, because onSuccess posts every outcome through this
		// handler.
		handler = new PatientEducationCatalogActivity.MyHandler(this);
		sharedata = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name is stored, and that empty value is then
		// sent as fromAccountNo.
		doctorAccountNo = sharedata.getString("loginname", "");
		// The adapter keeps a reference to articleList itself, so clearing or adding to the list
		// changes what it shows once notifyDataSetChanged is called.
		adapter = new RewardAdapter(articleList);
		rewardsLV = (ListView) findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);

		rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				try {
					Intent intent = new Intent();
					// pos is used directly as an index into articleList, matching the adapter's
					// positions. Any exception while starting the article screen is only logged.
					ArticleCatalog articleCatalog = articleList.get(pos);
					intent.setClass(context, PatientEducationArticleActivity.class);
					// Sent as an object extra, which requires ArticleCatalog to be Serializable or
					// Parcelable.
					intent.putExtra("catalog", articleCatalog);
					startActivity(intent);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loadCatalogs();
	}


	private void loadCatalogs() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("fromAccountNo", doctorAccountNo);
		paramsMap.put("fromAccountType", "doctor");
		// The reply comes back through onSuccess with this same URL, which onSuccess compares
		// before parsing.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.service.example/gateway/getPatientEducationCatalogs.action", paramsMap,
				PatientEducationCatalogActivity.this);

	}

	/**
	 * Bound to the back button through the click attribute of its ViewInject annotation.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

	@Override
	public void onFailure(String strMsg) {
	}

	@Override
	public void onSuccess(String url, String response) {
		// Stays false unless an ACK reply for the catalog URL is handled, and every false outcome
		// ends in an error toast.
		boolean requestResult = false;
		String errorMsg = "";
		try {
			JSONObject jsonObject = new JSONObject(response);
			// getString throws JSONException when errorCode is absent, which leads to the catch
			// and its network-error text.
			String errorCode = jsonObject.getString("errorCode");
			// A reply for any other URL leaves requestResult false, so it shows the generic
			// failure toast.
			if (TextUtils.equals(url, "https://m.service.example/gateway/getPatientEducationCatalogs.action")) {
				if (errorCode != null && errorCode.equals("ACK")) {
					// The list is cleared before parsing, so each successful load replaces the
					// previous catalogs rather than appending to them.
					articleList.clear();
					JSONArray catalogs = jsonObject
							.getJSONArray("catalogs");
					// An empty array still counts as success, but only a non-empty one posts the
					// refresh message.
					if (catalogs != null && catalogs.length() > 0) {
						for (int i = 0; i < catalogs.length(); i++) {
							JSONObject catalogJson = catalogs
									.getJSONObject(i);
							// Each item has its own catch, so a catalog Gson cannot map is skipped
							// and the remaining catalogs still load.
							try {
								Gson gson = new Gson();
								ArticleCatalog catalog = gson.fromJson(
										catalogJson.toString(),
										ArticleCatalog.class);
								articleList.add(catalog);
							} catch (JsonSyntaxException e1) {
								e1.printStackTrace();
							}
						}
						handler.sendEmptyMessage(2);
					}
					requestResult = true;
				} else {
					// If the reply has no "message" key, the JSONException path replaces this with
					// the network-error text.
					errorMsg = jsonObject.getString("message");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}

		if (!requestResult) {
			// Example: errorCode "FAIL" with message "x" toasts "x", while an empty message falls
			// back to the generic retry text.
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = "请求失败，请稍后重试";
			}
			Message errorMessage = handler.obtainMessage(3);
			errorMessage.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(errorMessage);
		}
	}

	@Override
	public void onLoading(long count, long current) {
	}

	private void refeshListView() {
		adapter.notifyDataSetChanged();
	}

	private class RewardAdapter extends BaseAdapter {
		private List<ArticleCatalog> mList;
		private LayoutInflater inflater = LayoutInflater.from(context);

		RewardAdapter(List<ArticleCatalog> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
		}

		@Override
		public int getItemViewType(int pos) {
			// All rows use one layout, so a single view type is reported here and in
			// getViewTypeCount.
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public ArticleCatalog getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {

			ArticleCatalog catalog = mList.get(pos);
			if (v == null) {
				// A recycled row is reused as it is; only its title text is rebound below.
				v = inflater.inflate(R.layout.adapter_article_catalog, null);
			}
			TextView titleTV = (TextView) v.findViewById(R.id.tv_title);
			titleTV.setText(catalog.getCatalogName());
			return v;
		}

	}

	/**
	 * Holds the activity weakly, so a queued message does not keep a finished activity alive.
	 * Every message first hides the loading dialog, even an unknown code; 1 toasts an update, 2
	 * refreshes the list, and 3 toasts the "errorMsg" bundle string.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientEducationCatalogActivity> mActivity;

		MyHandler(PatientEducationCatalogActivity activity) {
			mActivity = new WeakReference<PatientEducationCatalogActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PatientEducationCatalogActivity theActivity = mActivity.get();
			if (theActivity != null) {
				theActivity.hideLoadingDialog();
				switch (msg.what) {
				case 1:
					Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT)
							.show();
					break;
				case 2:
					theActivity.refeshListView();
					break;
				case 3:
					Toast.makeText(theActivity,
							msg.getData().getString("errorMsg"),
							Toast.LENGTH_SHORT).show();
					break;
				
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog only when one has been assigned.
		if (existDialog != null)
			existDialog.dismiss();
		super.onDestroy();
	}
}
