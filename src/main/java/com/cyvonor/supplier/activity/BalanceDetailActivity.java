/*
 * Shows the current account's balance log as a paged list that supports both pull-down reload and
 * pull-up load-more. The first page is fetched by GetDetailThread and handed to the UI thread
 * through MyHandler message 5, which afterLoadDataSuccess parses and appends. Later pulls go
 * through GetDetailTask, which reads the shared fields refreshMode, pageNumber and totalCount to
 * decide whether to replace, append or skip. Tapping detail_tv runs a second flow: push info is
 * fetched (message 6) and shown in a confirm dialog. On confirm an update request runs (message
 * 7), and on ACK the button is hidden and the list reloads from page one.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.BalanceDetail;
import com.cyvonor.model.BalanceDetailList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class BalanceDetailActivity extends BaseActivity implements
		OnClickListener, OnScrollListener {

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;

	/**
	 * Read in onPostExecute to decide between clearing and appending, and in doInBackground to
	 * decide whether the totalCount check applies.
	 */
	private int refreshMode = 1; // 刷新模式,1重新加载, 2加载更多

	private ImageView backIV;
	private TextView detailTV;

	private SharedPreferences sharedata;
	private Context context;
	/**
	 * Overwritten by every ACK response; onPullUpToRefresh compares the already incremented
	 * pageNumber against it.
	 */
	private int totalPages;// 总页数

	private int pageSize; // 每页显示条数
	/**
	 * In load-more mode doInBackground skips the request once the list holds this many rows; for
	 * example, 30 rows loaded with totalCount 30 returns null.
	 */
	private int totalCount; // 总条数
	/**
	 * The page sent to the server. Pull-up increments it before requesting, and onPostExecute
	 * decrements it when nothing came back, so the next pull-up asks for the same page again.
	 */
	private int pageNumber; // 当前页

	private BalanceDetailList balanceListEntity;
	/**
	 * The single list the adapter reads directly; every change must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private List<BalanceDetail> detailList = new ArrayList<BalanceDetail>();

	private DetailAdapter mAdapter;

	private MyHandler handler;
	/**
	 * Set true before a request starts and cleared by the worker threads once synPost returns;
	 * onCreate starts the first load only while it is false.
	 */
	private boolean isLoading; // 线程同步标志
	private String accountNo; // 当前用户accountNo

	private DialogSelect existDialog;

	/**
	 * Holds the activity weakly, so messages still queued after the activity is collected are
	 * dropped. Codes 1 refresh the list, 2 show the empty layout and 4 stop the refresh indicator;
	 * 5, 6 and 7 carry the response under "resultJsonStr".
	 */
	static class MyHandler extends Handler {
		WeakReference<BalanceDetailActivity> mActivity;

		MyHandler(BalanceDetailActivity activity) {
			mActivity = new WeakReference<BalanceDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BalanceDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 4:
				theActivity.closeLoadingRL();
				break;
			case 5:
				theActivity.afterLoadDataSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 6:
				theActivity.getCloseCommissionPushInfo(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 7:
				theActivity.afterCloseCommissionPushSuccess(msg.getData()
						.getString("resultJsonStr"));
				break;
			case 1:
				theActivity.refreshListView();
				break;

			case 2:
				theActivity.showEmptyRL();
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_balance_detail);
		context = BalanceDetailActivity.this;

		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name is stored; sent as fromAccountNo in
		// every request.
		accountNo = sharedata.getString("loginname", ""); // 获取当前用户accountNo
		isLoading = false;

		handler = new MyHandler(this);

		// With pageNumber 1, the first request asks for rows 1 to 10.
		pageSize = 10; // 默认每页显示10条
		pageNumber = 1; // 默认第一页

		mListView = (PullToRefreshListView) findViewById(R.id.listview);

		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);

		detailTV = (TextView) findViewById(R.id.detail_tv);
		detailTV.setOnClickListener(this);

		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this); // 设置下拉刷新时滑动列表
		// Pull-down triggers a reload of page one and pull-up triggers the next page.
		mListView.setMode(Mode.BOTH); // 设置下拉刷新模式,both表示可上下拉刷新
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});

		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() { // 设置下拉刷新,加载更多 操作
							@Override
							public void onPullDownToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// Mode 1 makes onPostExecute replace the list with the fresh first
								// page instead of appending to it.
								pageNumber = 1;
								isLoading = true;
								refreshMode = 1;
								loadBalanceDetail();
							}

							@Override
							public void onPullUpToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// The increment comes before the check: with pageNumber 3 and
								// totalPages 3 it becomes 4, fails the check, and no request runs.
								pageNumber = pageNumber + 1;
								refreshMode = 2;
								if (pageNumber <= totalPages) { // 当前页小于或等于总页数,可继续加载
									isLoading = true;
									loadBalanceDetail();
								} else { // 不可继续加载,提醒已到最底部
									Log.d("总大小", "" + detailList.size());

									// Because no request runs, the pull-up indicator is stopped
									// through handler message 4 one second later.
									mListView.postDelayed(new Runnable() {
										@Override
										public void run() {
											handler.sendEmptyMessage(4);
										}
									}, 1000);
								}
							}
						});

		// 检查网络是否可用,进行首次请求
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()) && !isLoading) {
			isLoading = true;
			new GetDetailThread(pageSize, pageNumber).start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 处理PullToRefresh加载更多
	 */
	private void loadBalanceDetail() {
		// Passes the current row count so doInBackground can compare it with totalCount.
		new GetDetailTask().execute(detailList.size()); // 需要在线程中进行网络请求
	}

	/**
	 * Truncates rather than rounds to at most two decimals. For example, "12.3456" becomes
	 * "12.34", while "12.3" and "12" are unchanged. A null argument throws at contains.
	 */
	public String sub(String str) {
		if(str.contains(".")){
			int index = str.indexOf(".");//获取.的位置
			// The difference exceeds 2 only when at least two characters follow the dot; substring
			// then keeps exactly two of them.
			if(str.length() - index > 2){//保留至多两位小数
				str = str.substring(0, index + 3);
			}
		}
		return str;
	}

	/**
	 * 获取截佣推送信息
	 */
	private void getCloseCommissionPushInfo(String resultJsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			// The server's "result" text becomes the dialog message. A missing key throws
			// JSONException, which is caught and shown as the network toast.
			String resultStr = jsonObject.getString("result");
			existDialog = new DialogSelect(context, resultStr, "", "确定",
					"取消", new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;

							case R.id.rl_confirm:
								existDialog.dismiss();
								// Only confirm sends the update request; cancel just closes the
								// dialog.
								new closeCommissionPushInfoThread().start();
								break;

							default:
								break;
							}

						}
					});
			existDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 关闭推送信息成功后
	 */
	private void afterCloseCommissionPushSuccess(String resultJsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			// On ACK the list is emptied and page one is fetched by GetDetailThread. Its message 5
			// result is then appended to the now-empty list.
			if (errorCode.equals("ACK")) { // 关闭成功后
				detailTV.setVisibility(View.GONE);

				detailList.clear(); // 移除列表,重新请求
				// Notifying right after clear keeps the adapter from drawing rows that are no
				// longer in detailList.
				mAdapter.notifyDataSetChanged(); // 刷新数据
				pageNumber = 1; // 默认第一页
				new GetDetailThread(pageSize, pageNumber).start();
			} else {
				Toast.makeText(context, "网络异常，请稍候重试", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			Toast.makeText(context, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 数据加载成功后，在handler中调用
	 */
	private void afterLoadDataSuccess(String response) {
		try {
			// Runs on the UI thread through message 5. It always appends, so the caller must clear
			// detailList first when a reload is intended.
			if (response != null) {
				Log.d("收到明细列表", response);
				Gson gson = new Gson();
				balanceListEntity = gson.fromJson(response,
						BalanceDetailList.class);

				if (balanceListEntity != null
						&& balanceListEntity.getErrorCode() != null
						&& balanceListEntity.getErrorCode().equals("ACK")) {
					ArrayList<BalanceDetail> tempList = balanceListEntity
							.getBalanceLogs();
					// An empty page shows the empty layout through message 2 and leaves totalCount
					// and totalPages at their previous values.
					if (tempList.size() > 0) {
						totalCount = balanceListEntity.getTotalCount(); // 获取总数
						totalPages = balanceListEntity.getTotalPages();
						synchronized (detailList) { // 异步加载时进行同步保护操作
							detailList.addAll(tempList);
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(2);
					}

					// A value of 0 makes detailTV visible; any other value leaves its visibility
					// as it was.
					if(balanceListEntity.getCloseCommisionPush()==0){ //是否开启「截佣推送」,  0表示开启该推送信息
						detailTV.setVisibility(View.VISIBLE);
					}

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * PullToRefresh动画取消
	 */
	private void closeLoadingRL() {
		// Stops the pull-to-refresh indicator.
		mListView.onRefreshComplete();
	}

	/**
	 * 按下拉刷新动作处理对应的列表
	 */
	private void refreshListView() {
		synchronized (detailList) { // 使用同步块进行保护
			// Any refresh that has rows hides the empty layout shown earlier by message 2.
			emptyRL.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * 未加载出内容时,显示空白页面
	 */
	private void showEmptyRL() {
		emptyRL.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.detail_tv:
			// Starts the push-info flow, which continues in handler message 6.
			new GetCloseCommissionPushInfoThread().start();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the activity's detailList by reference, so getCount follows every change to that list.
	 * getItem returns null and getItemId returns 0 for every position.
	 */
	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {
		private List<BalanceDetail> balanceList;
		private LayoutInflater inflater;

		DetailAdapter(Context context, List<BalanceDetail> balanceList) {
			this.inflater = LayoutInflater.from(context);
			this.balanceList = balanceList;
		}

		@Override
		public int getCount() {
			if (balanceList != null) {
				return balanceList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered, and caches its four TextViews
			// in the tag for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_balance_detail, null);
				
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.balance_detail_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.balance_detail_time);
				holder.price = (TextView) convertView
						.findViewById(R.id.balance_detail_amount);
				holder.balance = (TextView) convertView
						.findViewById(R.id.balance_detail_balance);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BalanceDetail bdEntity = balanceList.get(position);
			if (bdEntity != null) {
				holder.name.setText(bdEntity.getName());
				
				String time = bdEntity.getOptDate();
				if (!UtilString.isBlank(time)) {
					// Shows the first ten characters of optDate, so a non-blank date must have at
					// least ten characters.
					holder.time.setText(time.substring(0, 10));
				} else {
					holder.time.setText("");
				}
				String flag = "";
				// "add" prefixes "+ ", "minus" prefixes "- ", and any other type shows no sign; a
				// null optType throws here.
				if (bdEntity.getOptType().equals("add")) {
					flag = "+ ";
				} else if (bdEntity.getOptType().equals("minus")) {
					flag = "- ";
				}
				String price = bdEntity.getPrice();
				String banlance = bdEntity.getAccountBalance();
				// For example, a minus entry with price "50.125" is shown as "- 50.12".
				price = sub(price);
				banlance = sub(banlance);

				holder.price.setText(flag + price); // 金额
				holder.balance.setText(banlance); // 余额
				
				// 在url为"" 的情况下，将其布局视图置为不可用
				if (TextUtils.isEmpty(bdEntity.getDetailUrl())) {
					// Rows whose detailUrl is null or empty are disabled.
					convertView.setEnabled(false);
				}
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView name; // 名称
			TextView time; // 时间
			TextView price; // 金额
			TextView balance; // 余额
		}

	}

	/**
	 * 下拉刷新及加载更多时的异步加载task
	 */
	private class GetDetailTask extends
			AsyncTask<Integer, Void, ArrayList<BalanceDetail>> {
		@Override
		protected void onPreExecute() {
			Log.d("重新加载", "重新加载");
			Log.d("pageNumber", pageNumber + "");
			super.onPreExecute();
		}

		@Override
		protected ArrayList<BalanceDetail> doInBackground(Integer... params) {
			// This is detailList.size() as captured when loadBalanceDetail called execute.
			int size = params[0]; // 当前列表的大小
			// When every row is already loaded, the network call is skipped and null is returned;
			// onPostExecute then rolls pageNumber back.
			if (refreshMode == 2 && size >= totalCount) {
				return null;
			}
			try {
				Map<String, String> paramMap = new HashMap<>();
				paramMap.put("fromAccountNo", accountNo);
				paramMap.put("pageSize", pageSize + "");
				paramMap.put("pageNumber", pageNumber + "");

				String url = "https://m.supplier-portal.example/gateway/getDoctorBalanceLogs.action";
				// synPost blocks, which is acceptable here because doInBackground runs off the UI
				// thread.
				String response = WebRequestUtils.getInstance(getApplicationContext()).synPost(url,
						paramMap);
				if (response != null) {
					Log.d("收到明细列表", response);
					Gson gson = new Gson();
					balanceListEntity = gson.fromJson(response,
							BalanceDetailList.class);

					if (balanceListEntity != null
							&& balanceListEntity.getErrorCode() != null
							&& balanceListEntity.getErrorCode().equals("ACK")) {
						// Both totals are updated from the background thread before the page is
						// returned.
						totalCount = balanceListEntity.getTotalCount();
						totalPages = balanceListEntity.getTotalPages();
						ArrayList<BalanceDetail> tempList = balanceListEntity
								.getBalanceLogs();
						if (tempList.size() > 0) {
							return tempList;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BalanceDetail> result) {
			// A null or empty result leaves detailList unchanged.
			if (result != null && result.size() > 0) {
				// 若是重新加载列表,则remove之前的数据
				if (refreshMode == 1) {
					detailList.clear();
				}
				detailList.addAll(result);
				handler.sendEmptyMessage(1);
			} else if (refreshMode == 2) {
				// Undoes the increment from onPullUpToRefresh so a failed or empty page can be
				// requested again.
				pageNumber = pageNumber - 1;
			}
			// Runs whether or not data arrived, so the indicator always stops.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取当前用户账户余额详情
	 */
	private class GetDetailThread extends Thread {
		/**
		 * The thread keeps its own copies of pageSize and pageNumber, taken at construction; they
		 * hide the activity fields of the same names.
		 */
		private int pageSize;
		private int pageNumber;

		GetDetailThread(int pageSize, int pageNumber) {
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}

		@Override
		public void run() {
			try {
				Map<String, String> p = new HashMap<>();
				p.put("fromAccountNo", accountNo);
				p.put("pageSize", pageSize + "");
				p.put("pageNumber", pageNumber + "");

				String url = "https://m.supplier-portal.example/gateway/getDoctorBalanceLogs.action";
				WebRequestUtils webRequest = WebRequestUtils
						.getInstance(getApplicationContext());
				String resultJsonStr = webRequest.synPost(url, p);
				// Cleared as soon as the request returns. A null response sends no message, so the
				// list stays as it was.
				isLoading = false;
				if (resultJsonStr != null) {
					// Hands the raw JSON to afterLoadDataSuccess, which parses it on the UI
					// thread.
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	/**
	 * Posts the account number and hands the reply to getCloseCommissionPushInfo through message
	 * 6.
	 */
	private class GetCloseCommissionPushInfoThread extends Thread {
		@Override
		public void run() {
			try {

				Map<String, String> p = new HashMap<>();
				p.put("fromAccountNo", accountNo);

				String url = "http://m.supplier-portal.example/gateway/getCloseCommissionPushInfo.action";
				WebRequestUtils webRequest = WebRequestUtils
						.getInstance(getApplicationContext());
				String resultJsonStr = webRequest.synPost(url, p);
				isLoading = false;
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(6);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	/**
	 * Started only from the dialog's confirm button; hands the reply to
	 * afterCloseCommissionPushSuccess through message 7.
	 */
	private class closeCommissionPushInfoThread extends Thread {
		@Override
		public void run() {
			try {

				Map<String, String> p = new HashMap<>();
				p.put("fromAccountNo", accountNo);

				String url = "http://m.supplier-portal.example/gateway/updateCloseCommissionPush.action";
				WebRequestUtils webRequest = WebRequestUtils
						.getInstance(getApplicationContext());
				String resultJsonStr = webRequest.synPost(url, p);
				isLoading = false;
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(7);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}
}
