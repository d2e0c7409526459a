/*
 * Lets the user pick items from a grouped list fetched from the server. It starts from a
 * comma-separated selection passed in the intent extra "fuliao" and returns the new selection,
 * also comma-separated, as the result under the same key. onCreate loads the incoming titles into
 * selectedMap and starts a background thread that posts to the server. The thread passes the JSON
 * reply to MyHandler on the main thread, and the handler calls afterGetDataSuccess. That method
 * fills detailList with groups, which DetailAdapter shows one row each, and fills allList with
 * every item in server order. Taps in a group's grid toggle both the item's flag and selectedMap.
 * Saving walks allList and joins the titles still in selectedMap.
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

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.supplier.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyGridView;
import com.google.gson.JsonSyntaxException;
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

public class GaoFangFuLiaoActivity extends BaseActivity {
	@ViewInject(id = R.id.listView1)
	private ListView mListView;
	private DetailAdapter mAdapter;
	private String accountNo;
	private List<AdviceVOList> detailList = new ArrayList<AdviceVOList>();
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.tv_save)
	private TextView sendTV;
	private SharedPreferences sharedata;
	private MyHandler handler;
	/**
	 * Holds the intent extra at first and is rebuilt from scratch when the user saves.
	 */
	private String selectedItems = "";// 已选,分隔的高放辅料
	/**
	 * Used as a set of titles, with each key mapped to itself, so a duplicated title collapses to
	 * one entry.
	 */
	private Map<String, String> selectedMap = new HashMap<String, String>();// 已选map
	/**
	 * Flat list of every item across all groups; the order of the saved string follows this list.
	 */
	private List<AdviceVO> allList = new ArrayList<AdviceVO>();
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gaofang_fuliao);
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		handler = new MyHandler(this);

		// 对于已选的
		selectedItems = getIntent().getStringExtra("fuliao");
		// For example, an extra of "a,b" gives selectedMap {a=a, b=b}, which is later used to
		// pre-mark the matching items.
		if (!UtilString.isBlank(selectedItems)) {
			String[] splitStrs = selectedItems.split(",");
			if (splitStrs != null && splitStrs.length > 0) {
				for (int i = 0; i < splitStrs.length; i++) {
					selectedMap.put(splitStrs[i], splitStrs[i]);
				}
			}
		}

		mAdapter = new DetailAdapter(context, detailList);
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);

		// 加载数据
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			this.loadInviteDoctorList();
		}
	}

	private void loadInviteDoctorList() {
		GetInviteDoctorListThread getListThread = new GetInviteDoctorListThread();
		getListThread.start();
	}

	/**
	 * Static, and holding only a weak reference, so a pending message does not keep a finished
	 * activity alive; messages that arrive after the activity is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<GaoFangFuLiaoActivity> mActivity;

		MyHandler(GaoFangFuLiaoActivity activity) {
			mActivity = new WeakReference<GaoFangFuLiaoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GaoFangFuLiaoActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			// Message 10 carries the raw reply under "resultJsonStr"; message 11 carries the text
			// to toast under "errorMsg".
			switch (msg.what) {
			case 10:
				theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 11:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Runs the blocking synPost off the main thread; the result only reaches the UI through the
	 * handler, and any exception becomes message 11.
	 */
	private class GetInviteDoctorListThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountType", "doctor");
				paramMap.put("fromAccountNo", accountNo);

				String httpUrl = "http://m.service.example/gateway/getGaoFangFuLiao.action";
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(httpUrl,
						paramMap);

				Message msg = handler.obtainMessage(10);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Runs on the main thread. It expects "errorCode" equal to "ACK" and a "materials" array whose
	 * objects each have a "name" and a string array "items". For example, a reply with one
	 * material named G whose items are x and y gives one group G holding x and y, and adds x and y
	 * to allList.
	 */
	private void afterGetDataSuccess(String object) {
		if (TextUtils.isEmpty(object)) {
			return;
		}

		try {
			JSONObject resultJson = new JSONObject(object);
			String errorCode = resultJson.getString("errorCode");
			// A reply other than "ACK" shows the server's errorMsg and leaves both lists
			// unchanged.
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				Toast.makeText(this, resultJson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}

			// Only allList is cleared here; detailList is appended to.
			allList.clear();
			// 如ACK，则解析数据，更新UI
			JSONArray jsonArray = resultJson.getJSONArray("materials");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject aJsonObj = jsonArray.getJSONObject(i);
						List<AdviceVO> itemsList = new ArrayList<AdviceVO>();
						JSONArray itemsJsonArray = aJsonObj.getJSONArray("items");
						if (itemsJsonArray != null && itemsJsonArray.length() > 0) {
							for (int j = 0; j < itemsJsonArray.length(); j++) {
								AdviceVO aAdviceVO = new AdviceVO(itemsJsonArray.getString(j));
								// Items whose title came in with the intent start out selected.
								if (selectedMap.containsKey(itemsJsonArray.getString(j))) {
									aAdviceVO.setSelected("Y");
								}
								itemsList.add(aAdviceVO);
								allList.add(aAdviceVO);
							}
						}

						AdviceVOList aAdviceVOList = new AdviceVOList(aJsonObj.getString("name"), itemsList);
						detailList.add(aAdviceVOList);
					} catch (JsonSyntaxException e1) {
						e1.printStackTrace();
					}
				}
			}

			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Binds one row per group, and each row shows that group's items in a grid.
	 */
	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<AdviceVOList> groupList;

		DetailAdapter(Context context, List<AdviceVOList> detailList) {
			this.inflater = LayoutInflater.from(context);
			this.groupList = detailList;
		}

		@Override
		public int getCount() {
			if (this.groupList != null) {
				return this.groupList.size();
			} else {
				return 0;
			}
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
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_advicevo_list, null);

				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
				holder.itemGV = (MyGridView) convertView.findViewById(R.id.gridView1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AdviceVOList aDetailBO = this.groupList.get(position);
			if (aDetailBO != null) {
				holder.nameTV.setText(aDetailBO.getName());
				final List<AdviceVO> itemList = aDetailBO.getVoList();
				// A fresh grid adapter and click listener are made on every bind because a
				// recycled row may now show another group.
				final DoctorAdviceGridAdapter gridAdapter = new DoctorAdviceGridAdapter(context, itemList);
				holder.itemGV.setAdapter(gridAdapter);
				holder.itemGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Toggles the item: an empty flag becomes "Y" and the title is added to
						// selectedMap; any other flag is cleared and the title removed. Because
						// selectedMap is keyed by title, it is shared across all groups.
						AdviceVO selectedItem = itemList.get(position);
						if (selectedItem.getSelected().equals("")) {
							selectedItem.setSelected("Y");
							if (!selectedMap.containsKey(selectedItem.getTitle())) {
								selectedMap.put(selectedItem.getTitle(), selectedItem.getTitle());
							}
						} else {
							selectedItem.setSelected("");
							if (selectedMap.containsKey(selectedItem.getTitle())) {
								selectedMap.remove(selectedItem.getTitle());
							}
						}
						gridAdapter.notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView nameTV;
		MyGridView itemGV;
	}

	public void click(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.toback:// 退出当前页面
			this.finish();
			break;
		case R.id.tv_save:
			// For example, with allList [x, y, z] and selectedMap {z, x}, the result is "x,z".
			// Titles that came in with the intent but are not in the server list are dropped.
			selectedItems = "";
			if (allList != null && allList.size() > 0) {
				for (AdviceVO adviceVO : allList) {
					if (selectedMap.containsKey(adviceVO.getTitle())) {
						if (UtilString.isBlank(selectedItems)) {
							selectedItems = adviceVO.getTitle();
						} else {
							selectedItems += "," + adviceVO.getTitle();
						}
					}
				}
			}

			Intent intent = new Intent();
			intent.putExtra("fuliao", selectedItems);
			// The caller reads the new selection from the "fuliao" extra of this RESULT_OK intent.
			setResult(Activity.RESULT_OK, intent);
			this.finish();
			break;
		}
	}
}
