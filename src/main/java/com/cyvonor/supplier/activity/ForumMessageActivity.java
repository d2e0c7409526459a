/*
 * Shows the logged-in account's forum topics, loaded from a gateway on background threads and
 * applied to the list on the main thread through a Handler. onCreate starts the first fetch, and
 * onScroll starts another when the last row becomes visible. Each fetch asks for page one with a
 * pageSize that grows after every full page, so each reply replaces the whole list. Tapping an
 * unread topic marks it read locally, reports this on another thread, then opens the detail
 * screen. The isLoading and allLoaded flags are shared between the UI thread and the workers, and
 * gate new fetches.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Topic;
import com.cyvonor.model.TopicList;
import com.cyvonor.supplier.R;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextViewHeight75;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ForumMessageActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	private List<Topic> topicList;
	private ListView mListView;
	private ImageView backIV;
	private TopicAdapter mAdapter;

	/**
	 * Read from the "data" preferences in onCreate; if no login name is stored it is an empty
	 * string and is sent to the gateway as is.
	 */
	private String mAccountNo;
	private SharedPreferences sharedata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 没有标题
		setContentView(R.layout.activity_forum_message_list);

		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");

		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		topicList = new ArrayList<Topic>();
		mAdapter = new TopicAdapter(this, topicList);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// topicList changes only inside the handler on the main thread, so position
				// indexes the same list the adapter is drawing.
				Topic mTopic = topicList.get(position);
				if (mTopic == null)
					return;

				// Only "N" counts as unread. The flag is flipped before the network call, so the
				// row redraws as read at once even if the server update later fails.
				if (mTopic.getRead() != null && mTopic.getRead().equals("N")) {
					mTopic.setRead("Y");
					if (mTopic.getTopicId() != null && !mTopic.getTopicId().equals("")) {
						new UpdateReadedThread(mTopic.getTopicId()).start();
					}
					mAdapter.notifyDataSetChanged();
				}

				Intent intent = new Intent();
				intent.setClass(ForumMessageActivity.this, ForumDetailActivity.class);
				intent.putExtra("topic", mTopic);
				startActivity(intent);
			}
		});
		// Set before the thread starts, so a scroll callback during the first layout cannot start
		// a second fetch.
		isLoading = true;
		new GetPushMessageThread().start();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any notification posted under this id, since its messages are now on screen.
		manager.cancel(9527);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Starts at 20 and grows by 20 after each full page, e.g. a reply of 20 topics makes the next
	 * request ask for 40.
	 */
	private int pageSize = 20;
	private boolean allLoaded = false;
	private boolean isLoading = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 当到达最后一条信息的时候
		if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0 && !allLoaded && !isLoading) {
			// 判断网络是否可用
			if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
				// With no network nothing starts and isLoading stays false, so the next scroll
				// event tries again.
				isLoading = true;
				new GetPushMessageThread().start();
			}
			return;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private class GetPushMessageThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("pageSize", "" + pageSize);
				// Always page 1: paging is done by enlarging pageSize, so each reply holds every
				// topic loaded so far.
				params.put("pageNumber", "1");

				String postData = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.gateway.example/gateway/getMyTopics.action", params);
				if (postData != null) {
					Log.e("收到推送消息返回值", postData);
					Gson gson = new Gson();
					TopicList mTopicList = gson.fromJson(postData, TopicList.class);
					if (mTopicList != null && mTopicList.getErrorCode() != null) {
						if (mTopicList.getErrorCode().equals("ACK")) {
							List<Topic> list = mTopicList.getTopics();
							if (list != null && list.size() > 0) {
								// A short page means the server has no more topics, e.g. 35 topics
								// returned for a pageSize of 40 sets allLoaded, and onScroll
								// starts no further fetches.
								if (list.size() < pageSize) {
									allLoaded = true;
								} else {
									pageSize += 20;
								}
								Log.e("topicList", "size>0");
								// The list is handed to the main thread; this worker never writes
								// topicList itself.
								handler.obtainMessage(1, list).sendToTarget();
							}
						}
					}
				}
				// Cleared whether or not the reply was usable. An empty list leaves allLoaded
				// false, so the next scroll to the bottom fetches again.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	private class UpdateReadedThread extends Thread {
		private String topicId;

		UpdateReadedThread(String topicId) {
			this.topicId = topicId;
		}

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("topicId", topicId);
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", mAccountNo);
				String postData = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/readTopic.action", params);
				if (postData != null) {
					Log.e("更新推送消息为已读返回值", postData);
					JSONObject jsonObject = new JSONObject(postData);
					// Any reply that has an errorCode key, whatever its value, sends message 0,
					// which only redraws the list.
					if (jsonObject.has("errorCode")) {
						handler.sendEmptyMessage(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (topicList) {
				// Message 1 replaces the whole list with the fetched page; other messages skip
				// this and just refresh the rows.
				if (msg.what == 1 && msg.obj != null) {
					topicList.clear();
					topicList.addAll((List<Topic>) msg.obj);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private class TopicAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Topic> noteList;

		TopicAdapter(Context context, List<Topic> fileList) {
			this.inflater = LayoutInflater.from(context);
			this.noteList = fileList;
		}

		@Override
		public int getCount() {
			if (noteList != null) {
				return noteList.size();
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
		public View getView(int position, View convertView, ViewGroup paramViewGroup) {
			Topic mTopic = noteList.get(position);
			ViewHolder holder = null;
			// Rows are inflated once and then reused, with their child views cached in a
			// ViewHolder tag to avoid repeated lookups.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.adapter_forum_message, null);
				holder = new ViewHolder();
				holder.title = (MyTextViewHeight75) convertView.findViewById(R.id.topic_tv);
				holder.title.setTextScale(24);
				holder.image = (ImageView) convertView.findViewById(R.id.read_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mTopic != null) {
				if (mTopic.getContent() != null) {
					holder.title.setText(mTopic.getContent());
				}
				// Unread topics get the red icon and black text; read ones, including a null read
				// flag, get the gray icon and gray text.
				if (mTopic.getRead() != null && mTopic.getRead().equals("N")) {
					holder.image.setImageResource(R.drawable.unread_bg_red);
					holder.title.setTextColor(getResources().getColor(R.color.black));
				} else {
					holder.image.setImageResource(R.drawable.read_bg_gray);
					holder.title.setTextColor(getResources().getColor(R.color.gray2));
				}
			}
			return convertView;
		}
	}

	class ViewHolder {
		MyTextViewHeight75 title;
		ImageView image;
	}
}
