/*
 * Shows the signed-in user's coupons in a pull-to-refresh list, fetched page by page and filtered
 * by three status tabs: "avail", "used" and "expired". Each load runs on a GetHistoryThread that
 * posts a form request built from pageNumber, pageSize, couponStatus and the stored login name.
 * The raw JSON comes back through MyHandler as message 5, so parsing and the list updates happen
 * on the main thread in afterLoadDataSuccess. The activity and its background threads share
 * pageNumber, couponStatus, isLoading and totalPages as plain fields, and detailList is the same
 * list object the adapter draws from.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.cyvonor.model.Coupon;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab clicks arrive through click(View), which the ViewInject click attribute names. The back
 * arrow goes through onClick.
 */
public class CouponListActivity extends BaseActivity implements View.OnClickListener {
	
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	private boolean isLoading;// 是否正在加载
	private boolean allLoaded;//是否已全部加载完毕
	
	
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	
	private Context context;
	private Intent intent;
	private ImageView backIV;

	/**
	 * Set from each response's "totalPages". It stays 0 until the first page has been parsed, or
	 * if the key is missing.
	 */
	private int totalPages = 0;

	private SharedPreferences sharedata;

	/**
	 * The 1-based page the next GetHistoryThread asks for. A pull-down or a tab change resets it
	 * to 1.
	 */
	private int pageNumber=1;
	private int pageSize;

	/**
	 * Sent as the request's status filter and stamped onto every parsed coupon, so the adapter
	 * colours rows by the tab that fetched them.
	 */
	private String couponStatus;

	

	private String accountNo;

	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView pageTitleTV;
	
	/**
	 * Built around detailList itself, so clearing or adding to detailList changes what it shows
	 * once notifyDataSetChanged is called.
	 */
	private DetailAdapter mAdapter;
	private List<Coupon> detailList;

	private MyHandler handler;

	/**
	 * Index of the selected tab, matching the add order of radioList, menuTextList and
	 * radioLineList below.
	 */
	private int currentPage=0;

	@ViewInject(id = R.id.rl_menu1,click="click")
	private RelativeLayout radio1;
	@ViewInject(id = R.id.rl_menu2,click="click")
	private RelativeLayout radio2;
	@ViewInject(id = R.id.rl_menu3,click="click")
	private RelativeLayout radio3;
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.tv_menu_text3)
	private TextView menuText3;
	private List<View> radioLineList;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupon_list);

		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		// If no login name is stored, an empty string is sent as fromAccountNo.
		accountNo = sharedata.getString("loginname", "");
		
		radioList=new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);
		
		menuTextList=new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		menuTextList.add(menuText3);
		
		radioLineList=new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		radioLineList.add(selectIV3);
		
		pageNumber = 1;
		pageSize=10;
		isLoading = false;
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		backIV=(ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		
		detailList = new ArrayList<Coupon>();

		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				if (detailList != null && detailList.size() > 0) {

				}
			}
		});
		// BOTH allows the pull-down (reload from page 1) and pull-up (next page) gestures handled
		// below.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				pageNumber = 1;
				isLoading = true;
				// The list is cleared before the thread starts, so the rows stay empty until page
				// 1 arrives.
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				new GetHistoryThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载", "上拉加载");
				// pageNumber is advanced before the check and is never moved back, so once it
				// passes totalPages every later pull-up keeps it past the end. totalPages comes
				// with each page.
				pageNumber++;
				// For example, with totalPages 3 and pages 1 to 3 loaded, a pull-up makes
				// pageNumber 4, which skips the request.
				if (pageNumber <= totalPages) {
					isLoading = true;
					new GetHistoryThread().start();
				} else {
					Log.e("总大小", "" + detailList.size());
					// With nothing left to load, the refresh indicator is still ended, one second
					// later, through message 4.
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}

			}
		});
		// Selects the first tab's status before the first load. Its tab colours come from the
		// layout, since changeMenu runs only on clicks.
		couponStatus="avail";
		firstLoading();
	}

	private void firstLoading() {
		// Without a network, the list stays empty until the user pulls or taps a tab.
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			return;
		}
		// Only this path checks isLoading. Pull-down, pull-up and tab clicks start a thread
		// regardless.
		if (!isLoading) {
			isLoading = true;
			new GetHistoryThread().start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 27:
			// For request code 27, an OK result is passed up unchanged to this activity's caller
			// and the activity closes. Any other result is ignored.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK,data);
				finish();
			}
			break;
		}
	}

	private void showEmptyRL() {
		mListView.onRefreshComplete();
		hideLoadingDialog();
	}

	private void showListView() {
		hideLoadingDialog();
		synchronized (detailList) {
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}

	
	

	private void afterLoadDataSuccess(String jsonStr) {
		Log.e("收到明细列表", jsonStr);
		try {
			closeLoadingRL();
			// Page 1 replaces the list. Later pages append to it.
			if (pageNumber == 1) {
				detailList.clear();
			}
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (jsonObject != null) {
				// optInt gives 0 when the key is absent. In that case every later pull-up takes
				// the no-more-pages branch.
				totalPages = jsonObject.optInt("totalPages");
				// getJSONArray throws if "coupons" is missing. That jumps to the catch, after the
				// list may already have been cleared for page 1.
				JSONArray dataJsonArry = jsonObject.getJSONArray("coupons");
				for (int i = 0; i < dataJsonArry.length(); i++) {
					JSONObject dataJson = dataJsonArry.getJSONObject(i);
					Coupon detailBean = new Gson().fromJson(dataJson.toString(), Coupon.class);
					// Replaces whatever status the server row carried with the tab's status, which
					// the adapter's "used" and "avail" checks depend on.
					detailBean.setStatus(couponStatus);
					detailList.add(detailBean);
				}
				mAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			
		}

	}

	/**
	 * Static, and holding only a weak reference, so queued messages do not keep a closed activity
	 * alive. Messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<CouponListActivity> mActivity;

		MyHandler(CouponListActivity activity) {
			mActivity = new WeakReference<CouponListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CouponListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			// Message 5 carries the response body under "resultJsonStr". Message 4 only ends the
			// refresh indicator.
			case 1:
				theActivity.showListView();
				break;
			case 2:
				theActivity.showEmptyRL();
				break;
			case 4:
				theActivity.closeLoadingRL();
				break;
			case 5:
				theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			}
		}
	}

	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Each load is a new thread. The request uses pageNumber and couponStatus as they are when run
	 * reaches the params, not when the thread was started.
	 */
	private class GetHistoryThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);
				params.put("pageNumber", pageNumber + "");
				params.put("pageSize", pageSize + "");
				params.put("couponStatus", couponStatus);
				// A synchronous call, so it must stay off the main thread. Its result is handed
				// back through handler.
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.coupons-host.example/gateway/getMyCoupons.action", params);
				// Cleared before the result is parsed, so another load may start while the main
				// thread is still handling this one.
				isLoading = false;
				// A null response or an exception falls through to message 4. The refresh
				// indicator then ends, and the list keeps whatever it showed before.
				if (null != resultJsonStr) {
					Message message = handler.obtainMessage(5);
					Bundle bundle = message.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			handler.sendEmptyMessage(4);
			super.run();
		}

	};

	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Coupon> couponList;

		/**
		 * Keeps the caller's list reference rather than a copy.
		 */
		DetailAdapter(Context c, List<Coupon> couponList) {
			this.inflater = LayoutInflater.from(c);
			this.couponList = couponList;
		}

		@Override
		public int getCount() {
			if (couponList != null) {
				return couponList.size();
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
			ViewHolder holder = null;
			// Rows are inflated once and then recycled, with their views cached in a ViewHolder
			// stored as the row's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_coupon_list, null);
				holder = new ViewHolder();
				holder.nameTv = (TextView) convertView.findViewById(R.id.tv_coupon_name);
				holder.descTv = (TextView) convertView.findViewById(R.id.tv_coupon_desc);
				holder.priceTv = (TextView) convertView.findViewById(R.id.tv_price);
				holder.priceFlagTv = (TextView) convertView.findViewById(R.id.tv_price_flag);
				holder.expiredTv = (TextView) convertView.findViewById(R.id.tv_expired);
				holder.gotoUseTv = (TextView) convertView.findViewById(R.id.tv_gotouse);
				holder.usedIV = (ImageView) convertView.findViewById(R.id.iv_used_flag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Coupon bean = couponList.get(position);
			if (bean != null) {
				holder.nameTv.setText(bean.getName());
				holder.descTv.setText(bean.getTitle());
				// Only the integer part of the price is shown, so 9.9 becomes "9".
				holder.priceTv.setText(bean.getPrice().intValue() + "");
				holder.expiredTv.setText(bean.getExpiredTitle());
				// Both branches set visibility and colour, because a recycled row keeps the state
				// left by the coupon it last showed.
				if (bean.getStatus().equals("used")) {
					holder.usedIV.setVisibility(View.VISIBLE);
				} else {
					holder.usedIV.setVisibility(View.GONE);
				}
				// Available coupons show the use label and red name and price. "used" and
				// "expired" rows get gray text and no label.
				if (bean.getStatus().equals("avail")) {
					holder.gotoUseTv.setVisibility(View.VISIBLE);
					holder.nameTv.setTextColor(context.getResources().getColor(R.color.red));
					holder.priceTv.setTextColor(context.getResources().getColor(R.color.red));
					holder.priceFlagTv.setTextColor(context.getResources().getColor(R.color.red));
					
				} else {
					holder.gotoUseTv.setVisibility(View.GONE);
					holder.nameTv.setTextColor(context.getResources().getColor(R.color.text_gray1));
					holder.priceTv.setTextColor(context.getResources().getColor(R.color.text_gray1));
					holder.priceFlagTv.setTextColor(context.getResources().getColor(R.color.text_gray1));
				}
			}
			return convertView;
		}

	}

	class ViewHolder {
		TextView nameTv;
		TextView descTv;
		TextView priceTv;
		TextView priceFlagTv;
		TextView expiredTv;
		TextView gotoUseTv;
		ImageView usedIV;
	}
	/**
	 * Sets the tab index and status filter for the tapped tab, then reloads from page 1.
	 */
	public void click(View v) {

		switch (v.getId()) {
		case R.id.rl_menu1:
			currentPage = 0;
			couponStatus="avail";
			loadByPage();

			break;
		case R.id.rl_menu2:
			currentPage = 1;
			couponStatus="used";
			loadByPage();

			break;
		case R.id.rl_menu3:
			currentPage = 2;
			couponStatus="expired";
			loadByPage();
			break;
		}

	}
	/**
	 * Clears the list first so rows from the previous tab are not shown under the new one. It
	 * starts a thread even if a load is in progress.
	 */
	private void loadByPage() {
		detailList.clear();
		mAdapter.notifyDataSetChanged();
		changeMenu();
		pageNumber = 1;
		new GetHistoryThread().start();

	}
	/**
	 * Highlights the text and underline whose index equals currentPage. The other underlines
	 * become transparent rather than gray.
	 */
	private void changeMenu() {
		int selectColor = getResources().getColor(R.color.green_default);
		int defaultColor = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView textView = menuTextList.get(i);
			if (i == currentPage) {
				textView.setTextColor(selectColor);
			} else {
				textView.setTextColor(defaultColor);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View lineView = radioLineList.get(i);
			if (i == currentPage) {
				lineView.setBackgroundColor(selectColor);
			} else {
				lineView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
}
