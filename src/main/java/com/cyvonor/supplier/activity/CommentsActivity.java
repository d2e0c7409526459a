/*
 * Shows a doctor's comments in a list that loads more pages when the user pulls up from the
 * bottom. Each page is fetched by a worker thread with a blocking post. The raw JSON goes to the
 * main-thread handler as message 5. afterLoadDataSuccess reads totalCount to work out totalPages,
 * appends the page to detailList (shared with the adapter) and sends message 1 or 2 to refresh the
 * views. A pull-up advances myPageNumber and fetches again while it is within totalPages;
 * otherwise it only ends the refresh after one second. The isLoading flag guards the first fetch
 * started from onCreate.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.CommentBean;
import com.cyvonor.supplier.adapter.CommentAdapter;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class CommentsActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	private CommentAdapter mAdapter;
	private List<CommentBean> detailList;

	private ImageView backIV;

	private Context context;
	/**
	 * totalPages stays 0 until the first reply, so a pull-up before then only stops the spinner.
	 */
	private int totalPages = 0;
	/**
	 * One-based page number sent to the server, advanced before each pull-up fetch.
	 */
	private int myPageNumber = 1;
	private int pageNumbers = 1;
	private boolean allLoaded;// 是否已经全部加载了
	private int pageSize;
	/**
	 * Set just before a fetch starts and cleared by the worker once the request returns or throws.
	 */
	private boolean isLoading;
	private int totalCount = 0;// 总共多少条

	private SharedPreferences sharedata;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;


	private String doctorAccountNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comments);
		context=this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		
		doctorAccountNo=getIntent().getStringExtra("doctorAccountNo");
		
		pageSize = 20;
		isLoading = false;
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		detailList = new ArrayList<CommentBean>();
		mAdapter = new CommentAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (detailList != null) {
					detailList.size();
				}
			}
		});

		// Only pulling up from the end of the list is enabled, which is why the pull-down callback
		// is empty.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// 上拉加载
				Log.e("上拉加载", "上拉加载");
				// The page advances even past the last page. For example, with totalPages 3, a
				// pull at page 3 moves to 4, skips the fetch, and the next pull moves to 5.
				myPageNumber = myPageNumber + 1;

				// 判断是否已经为最后一页
				if (myPageNumber <= totalPages) {
					isLoading = true;
					new GetCommentsThread().start();
				} else {
					Log.e("总大小", "" + detailList.size());

					// 等待1秒后结束刷新状态
					mListView.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Message 4 matches no case, but handleMessage calls onRefreshComplete
							// before its switch, so this stops the spinner.
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

			}
		});

		// 有网络且未在加载时获取评论
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			if (!isLoading) {
				isLoading = true;
				new GetCommentsThread().start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the activity started with request code 27 returns OK, its data is passed straight
		// back to this screen's caller and this screen closes.
		if (requestCode == 27) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message ends the pull-to-refresh state before its own case runs.
			mListView.onRefreshComplete();
			Log.e("数据大小", "" + detailList.size());
			switch (msg.what) {
			case 1:// 加载完成为空或成功
				complete();
				break;
			case 2:
				emptyRL.setVisibility(View.VISIBLE);
				break;
			case 5:// 成功获取数据
				afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			}
		};
	};

	/**
	 * 加载完成为空或成功
	 */
	private void complete() {
		// Locks the shared list while the adapter is told to redraw from it.
		synchronized (detailList) {
			emptyRL.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
		}
	}

	
	private class GetCommentsThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				
				paramMap.put("doctorAccountNo", doctorAccountNo);
				paramMap.put("patientAccountNo", "");
				
				paramMap.put("pageNumber", "" + myPageNumber);
				paramMap.put("pageSize", "" + pageSize);

				// synPost blocks until the reply arrives, which is why it runs on this worker
				// thread rather than the main thread.
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"http://m.gateway.example/gateway/getDoctorComments.action", paramMap);
				isLoading = false;

				// A null reply posts no message, so nothing on screen changes.
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(5);
					// The JSON is carried as a string in the message bundle, so parsing and list
					// changes happen on the main thread.
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}
	private void afterLoadDataSuccess(String resultJsonStr) {
		if (resultJsonStr != null ) {
			Log.e("收到明细列表",resultJsonStr);
			try {
				JSONObject response = new JSONObject(resultJsonStr);
				if(response.has("errorCode")){
					String errorCode=response.getString("errorCode");
					if (TextUtils.equals("ACK", errorCode)) {
						if (response.has("totalCount")) {
							totalCount = response.getInt("totalCount");
							// Ceiling division, for example totalCount 45 with pageSize 20 gives
							// (45 + 19) / 20 = 3 pages, and totalCount 0 gives 0 pages.
							totalPages = (totalCount + pageSize - 1) / pageSize;
						}
						if (response.has("reports")) {
							String reports = response.getString("reports");
							Log.e("评论列表",reports);
							List<CommentBean> tempList = new Gson()
									.fromJson(reports,
											new TypeToken<List<CommentBean>>() {
											}.getType());
							
							// Appends rather than replaces, so pages accumulate in the order they
							// arrive.
							detailList.addAll(tempList);
							
							// pageNumbers starts at 1 and is not changed in this class, so each
							// successful page takes the message 1 branch, which hides the empty
							// view and refreshes the adapter.
							if (pageNumbers > 1) {
								mListView.onRefreshComplete();
								handler.sendEmptyMessage(2);
							} else {// 第一次加载
								handler.sendEmptyMessage(1);
							}
						}
					} else if (TextUtils.equals("FAI", errorCode)) {
						if (response.has("message")) {
							Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
						}
					}
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		} 
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}
	

}
