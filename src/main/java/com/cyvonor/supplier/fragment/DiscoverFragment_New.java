/*
 * Shows a paged, pull-to-refresh list of quoted orders for the logged-in account, split into three
 * menu tabs that each send a different status filter to the server. On each resume a worker thread
 * fetches the per-tab counts. That result picks the starting tab and then starts the list load
 * through loadByPage. Both network calls run on plain threads that post their results to
 * MyHandler, which calls back into the fragment on the main thread, so detailList, pageNumber,
 * quotedStatus and the adapter are shared between the workers and the UI. A push broadcast,
 * registered in the Context constructor and unregistered in onDestroy, asks the handler to repeat
 * the count-then-list sequence.
 */
package com.cyvonor.supplier.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.QuotedOrder;
import com.cyvonor.supplier.activity.QuotedOrderDetailActivity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment_New extends Fragment {

	private Context context;
	private View view;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	private DetailAdapter mAdapter;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	/**
	 * The adapter is given this same list instance, so clearing or adding here changes what the
	 * list shows once notifyDataSetChanged is called.
	 */
	private List<QuotedOrder> detailList;
	private boolean isLoading;
	/**
	 * Taken from the last list response and starts at 0. If no response has arrived yet, a pull-up
	 * moves pageNumber to 2, which is above 0, so no request is made.
	 */
	private int totalPages = 0;
	/**
	 * One-based page number sent to the server; pull-down and loadByPage reset it to 1.
	 */
	private int pageNumber = 1;
	private int pageSize;
	private Intent intent;
	private String actualPatientId;
	private String doctorAccountNo;

	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.tv_menu_text3)
	private TextView menuText3;
	private List<TextView> menuTextList;

	@ViewInject(id = R.id.tv_menu_count1)
	private TextView menuCount1;
	@ViewInject(id = R.id.tv_menu_count2)
	private TextView menuCount2;

	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(click = "click", id = R.id.rl_menu3)
	private RelativeLayout radio3;
	private List<RelativeLayout> radioList;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	private List<View> radioLineList;

	private MyHandler handler;
	/**
	 * Index 0 to 2 of the selected tab, matching positions in menuTextList and radioLineList.
	 */
	private int currentPage = 0;
	/**
	 * Status filter sent with the list request: "-1" for the first tab, "3" for the second, "4"
	 * for the third. afterGetSuccess also uses it to pick which count label to update.
	 */
	private String quotedStatus = "-1";

	private SharedPreferences sharedata;
	protected Activity mainActivity;
	private String accountNo;

	/**
	 * The framework needs a no-argument constructor to recreate a fragment. Instances built this
	 * way leave sharedata and accountNo unset and register no push receiver.
	 */
	public DiscoverFragment_New() {
	}

	/**
	 * Reads the login name from the "data" preferences as the account number for both requests.
	 * Registers the push receiver on the application context, which outlives this view.
	 */
	@SuppressLint("ValidFragment")
	public DiscoverFragment_New(Context context) {
		this.context = context;
		sharedata = SupplierApplication.getContext().getSharedPreferences(
				"data", Context.MODE_PRIVATE);
		mainActivity = getActivity();
		accountNo = sharedata.getString("loginname", "");
		xgReceiver = new XgPushReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.qq.xg.activity.UPDATE_LISTVIEW");
		context.getApplicationContext().registerReceiver(xgReceiver,
				intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Replaces any constructor context with the host activity. The handler is created here on
		// the main thread, so its messages are handled there.
		context = getActivity();
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
	}

	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached across onCreateView calls. A view can have only one parent,
		// so if the cached view is still attached, its old parent is emptied before the view is
		// returned again.
		if (view != null) {
			if (view.getParent() != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeAllViews();
			}
		}
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_discover_new, container,
					false);
			// View injection and click binding are done only when the view is first inflated.
			FinalActivity.initInjectedView(this, view);
		}

		// Runs on every onCreateView, building a new detailList and adapter and resetting paging,
		// even when the view is reused.
		initView();

		return view;
	}

	private void initView() {

		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);

		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		menuTextList.add(menuText3);

		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		radioLineList.add(selectIV3);

		pageNumber = 1;
		pageSize = 10;
		isLoading = false;
		detailList = new ArrayList<QuotedOrder>();
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (null != detailList && detailList.size() > 0) {
					Intent intent = new Intent(getContext(),
							QuotedOrderDetailActivity.class);
					// The list reports positions one higher than detailList indices because its
					// refresh header takes position 0, so position 1 maps to index 0.
					intent.putExtra("quotedOrder",
							(Serializable) detailList.get(position - 1));
					startActivity(intent);
				}
			}
		});
		// BOTH enables pull-down to reload and pull-up to load the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase refreshView) {
						// 在最顶部则需要刷新
						pageNumber = 1;
						isLoading = true;
						detailList.clear();
						mAdapter.notifyDataSetChanged();
						new GetQuotedOrdersThread().start();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						// 在最底部则需要加载更多
						Log.e("上拉加载", "上拉加载");
						// The page is incremented before the check. With totalPages 3 after page 3
						// has loaded, pageNumber becomes 4, no request is made, and the indicator
						// is closed a second later through message 4.
						pageNumber++;
						if (pageNumber <= totalPages) {
							isLoading = true;
							new GetQuotedOrdersThread().start();
						} else {
							Log.e("总大小", detailList.size() + "");
							mListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									handler.sendEmptyMessage(4);
								}
							}, 1000);
						}
					}
				});

	}

	@Override
	public void onResume() {
		// Every resume refetches the counts, which reselects a tab and reloads its list from page
		// 1.
		new GetQuotedOrdersNumThread().start();
		super.onResume();
	}

	/**
	 * Caches a row's subviews in the row's tag so a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView dateTv;
		TextView descTv;
		TextView priceTv;
		TextView statusTv;
		RelativeLayout contactRL;
		TextView contactTv;
	}

	/**
	 * Reads the shared list directly. getItem and getItemId return null and 0, so the click
	 * listener indexes detailList itself.
	 */
	@SuppressLint("InflateParams") private class DetailAdapter extends BaseAdapter {

		private List<QuotedOrder> orderList;
		private LayoutInflater inflater;

		DetailAdapter(Context mContext, List<QuotedOrder> orderList) {
			inflater = LayoutInflater.from(mContext);
			this.orderList = orderList;
		}

		@Override
		public int getCount() {
			if (orderList != null)
				return orderList.size();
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_quoted_list, null);
				holder = new ViewHolder();
				holder.dateTv = (TextView) convertView.findViewById(R.id.date_tv);
				holder.descTv = (TextView) convertView.findViewById(R.id.tv_desc);
				holder.priceTv = (TextView) convertView
						.findViewById(R.id.tv_price);
				holder.statusTv = (TextView) convertView
						.findViewById(R.id.order_status_tv);
				holder.contactTv = (TextView) convertView
						.findViewById(R.id.tv_contact_info);
				holder.contactRL = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			QuotedOrder quotedOrder = orderList.get(position);
			if (quotedOrder != null) {
				holder.dateTv.setText(quotedOrder.getCreatedOn());
				holder.descTv.setText(quotedOrder.getDrugInfo());

				// The price is rounded to two decimals. A null or non-positive price shows an
				// empty label; 12.5 shows as "12.5元".
				double quotedPrice = 0.0;
				if (quotedOrder.getQuotedPrice() != null) {
					quotedPrice = NumberUtils.numberFormat(
							quotedOrder.getQuotedPrice().doubleValue(), 2);
				}
				if (quotedPrice <= 0.0) {
					holder.priceTv.setText("");
				} else {
					holder.priceTv.setText(quotedPrice + "元");
				}

				holder.statusTv.setText(quotedOrder.getStatusName());
				// Rows are recycled, so visibility is reset on every bind. Otherwise a row last
				// used for a status 3 order would keep its contact line visible.
				holder.contactRL.setVisibility(View.GONE);
				holder.statusTv.setVisibility(View.VISIBLE);
				// Status 0 hides the price and shows red status text. Other statuses show the
				// price in green, and statuses 3 and 4 replace the status text with the contact
				// name and mobile number.
				if (quotedOrder.getStatus() == 0) {
					holder.priceTv.setVisibility(View.GONE);
					holder.statusTv.setTextColor(context.getResources()
							.getColor(R.color.news_lucky_red));
					holder.contactRL.setVisibility(View.GONE);
				} else {
					holder.priceTv.setVisibility(View.VISIBLE);
					holder.statusTv.setTextColor(context.getResources()
							.getColor(R.color.green_default));

					if (quotedOrder.getStatus() == 3
							|| quotedOrder.getStatus() == 4) {
						holder.statusTv.setVisibility(View.GONE);
						holder.contactRL.setVisibility(View.VISIBLE);
						holder.contactTv.setText(quotedOrder.getContactName()
								+ " " + quotedOrder.getContactMobile());
					}
				}
			}

			return convertView;
		}

	}

	/**
	 * Bound by the click attribute of the three menu layouts. Each case sets the tab index and its
	 * matching status filter, then reloads from page 1.
	 */
	public void click(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.rl_menu1:
			currentPage = 0;
			quotedStatus = "-1";
			loadByPage();
			break;
		case R.id.rl_menu2:
			currentPage = 1;
			quotedStatus = "3";
			loadByPage();
			break;
		case R.id.rl_menu3:
			currentPage = 2;
			quotedStatus = "4";
			loadByPage();
			break;
		default:
			break;
		}
	}

	/**
	 * Clearing and notifying before the fetch removes the old tab's rows at once instead of
	 * leaving them until the response arrives.
	 */
	private void loadByPage() {
		detailList.clear();
		mAdapter.notifyDataSetChanged();
		changeMenu();
		pageNumber = 1;
		new GetQuotedOrdersThread().start();
	}

	/**
	 * Relies on menuTextList and radioLineList being built in initView in tab order, so index i
	 * matches currentPage.
	 */
	private void changeMenu() {

		// 菜单字体颜色修改
		int selectColor = getResources().getColor(R.color.green_default);
		int normalColor = getResources()
				.getColor(R.color.news_title_color);

		for (int i = 0; i < menuTextList.size(); i++) {
			TextView textView = menuTextList.get(i);
			if (i == currentPage) {
				textView.setTextColor(selectColor);
			} else {
				textView.setTextColor(normalColor);
			}
		}

		// 菜单底部横线修改
		for (int i = 0; i < radioLineList.size(); i++) {
			View view = radioLineList.get(i);
			if (i == currentPage) {
				view.setBackgroundColor(selectColor);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Holds the fragment through a weak reference, so queued messages do not keep a destroyed
	 * fragment alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<DiscoverFragment_New> mActivity;

		MyHandler(DiscoverFragment_New activity) {
			mActivity = new WeakReference<DiscoverFragment_New>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DiscoverFragment_New theActivity = mActivity.get();
			// Message codes: 1 list loaded, 2 list failed, 3 counts loaded, 4 close the refresh
			// indicator, 5 a push asks for the list again (with the counts, as on resume).
			switch (msg.what) {
			case 1:
				theActivity
						.afterGetSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 2:
				theActivity.afterGetFailure();
				break;
			case 3:
				theActivity.afterGetOrderNumSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 4:
				theActivity.closeLoadingRL();
				break;
			case 5:
				theActivity.new GetQuotedOrdersNumThread().start();
				break;
			}
		}
	}

	/**
	 * Posts message 3 even when the request throws, passing an empty string.
	 * afterGetOrderNumSuccess then skips parsing but still selects the first tab and loads its
	 * list.
	 */
	private class GetQuotedOrdersNumThread extends Thread {

		@Override
		public void run() {
			Message msg;
			String resultJsonStr = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);

				// A blocking call, which is why it runs on this worker thread and not the main
				// thread.
				resultJsonStr = WebRequestUtils.getInstance(
						getActivity().getApplicationContext()).synPost(
						"https://m.quoteportal.example/gateway/getQuotedOrderNum.action", params);
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}

			msg = handler.obtainMessage(3);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);

			super.run();
		}
	}

	/**
	 * Reads pageNumber, pageSize and quotedStatus when the thread runs. A non-null result posts 1
	 * and returns; a null result or an exception posts 2.
	 */
	private class GetQuotedOrdersThread extends Thread {

		@Override
		public void run() {
			String resultJsonStr;
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);
				params.put("pageNumber", "" + pageNumber);
				params.put("pageSize", "" + pageSize);
				params.put("quotedStatus", quotedStatus);

				resultJsonStr = WebRequestUtils.getInstance(
						getActivity().getApplicationContext()).synPost(
						"https://m.quoteportal.example/gateway/getQuotedOrderList.action", params);
				isLoading = false;
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
			super.run();
		}
	}

	/**
	 * Defaults to the first tab and switches to the second only when there is nothing to quote but
	 * something to ship. For example, quoteNum 0 and expressNum 2 select the second tab labelled
	 * "(2)", while quoteNum 5 keeps the first tab. A missing key makes getInt throw, and the catch
	 * then skips loadByPage.
	 */
	private void afterGetOrderNumSuccess(String resultJsonStr) {
		Log.e("收到明细列表", resultJsonStr);
		try {
			currentPage = 0;
			quotedStatus = "-1";
			if (!UtilString.isBlank(resultJsonStr)) {
				JSONObject jb = new JSONObject(resultJsonStr);
				int toQuoteNum = jb.getInt("quoteNum");
				int toExpressNum = jb.getInt("expressNum");

				if (toQuoteNum <= 0 && toExpressNum > 0) {
					currentPage = 1;
					quotedStatus = "3";
				}

				if (toQuoteNum > 0) {
					menuCount1.setText("(" + toQuoteNum + ")");
				} else {
					menuCount1.setText("");
				}
				if (toExpressNum > 0) {
					menuCount2.setText("(" + toExpressNum + ")");
				} else {
					menuCount2.setText("");
				}
			}

			loadByPage();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void afterGetFailure() {
		closeLoadingRL();
		Toast.makeText(context, "数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Closes the refresh indicator first. Page 1 replaces the list, and later pages append to it.
	 * If parsing fails partway through, the rows already added stay in detailList, but
	 * notifyDataSetChanged is skipped.
	 */
	private void afterGetSuccess(String resultJsonStr) {
		Log.e("收到明细列表", resultJsonStr);
		try {
			closeLoadingRL();
			JSONObject jb;
			if (pageNumber == 1) {
				detailList.clear();
			}
			jb = new JSONObject(resultJsonStr);
			totalPages = jb.getInt("totalPages");
			int totalCount = jb.getInt("totalCount");

			// Only the first two tabs have count labels, so a response for status "4" updates
			// neither.
			if (quotedStatus.equals("-1")) {
				if (totalCount <= 0) {
					menuCount1.setText("");
					menuCount1.setVisibility(View.GONE);
				} else {
					menuCount1.setText("(" + totalCount + ")");
					menuCount1.setVisibility(View.VISIBLE);
				}
			} else if (quotedStatus.equals("3")) {
				if (totalCount <= 0) {
					menuCount2.setText("");
					menuCount2.setVisibility(View.GONE);
				} else {
					menuCount2.setText("(" + totalCount + ")");
					menuCount2.setVisibility(View.VISIBLE);
				}
			}

			JSONArray msgList = jb.getJSONArray("orders");
			for (int i = 0; i < msgList.length(); i++) {
				JSONObject object = msgList.getJSONObject(i);

				Gson gson = new Gson();
				QuotedOrder quotedOrder = gson.fromJson(object.toString(),
						QuotedOrder.class);
				detailList.add(quotedOrder);
			}
			mAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so onDestroy can reach the application context to unregister the receiver.
		mainActivity = activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Any broadcast with the registered action posts message 5, which reruns the count fetch and,
	 * after it, the list load.
	 */
	private class XgPushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.sendEmptyMessage(5);
		}
	}

	private XgPushReceiver xgReceiver;

	@Override
	public void onDestroy() {
		if (xgReceiver != null) {
			// The receiver is nulled after unregistering so a second onDestroy does not unregister
			// it again.
			mainActivity.getApplicationContext().unregisterReceiver(xgReceiver);
			xgReceiver = null;
		}
		super.onDestroy();
	}
}
