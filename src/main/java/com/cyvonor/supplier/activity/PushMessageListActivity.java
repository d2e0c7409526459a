/*
 * Shows the logged-in account's push messages as a paged, pull-to-refresh list and opens a screen
 * that depends on the message type when a row is tapped. onCreate starts a background fetch of
 * page 1 and a separate request that marks the messages read. Each fetch thread posts its raw
 * response to MyHandler, which runs afterGetDataSuccess on the main thread to parse rows into
 * detailList and refresh the adapter. pageNumber, totalPages, isLoading and detailList are shared
 * between the UI thread and the worker threads. Pulling down reloads from page 1, and pulling up
 * asks for the next page only while it is within totalPages.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.PushMessage;
import com.cyvonor.supplier.adapter.MsgAdapter;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.TIMConversationType;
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

/**
 * 推送消息
 */
public class PushMessageListActivity extends BaseActivity
 {
	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView pageTitleTV;

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	/**
	 * The adapter is built on detailList itself, so every change to that list must be followed by
	 * notifyDataSetChanged before the rows update.
	 */
	private MsgAdapter mAdapter;

	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;// 空列表
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;// 空列表容器

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;
	private ImageView backIV;
	/**
	 * Holds the rows on screen; it is emptied on pull-down and when page 1 is parsed, and later
	 * pages are appended.
	 */
	private List<PushMessage> detailList;
	/**
	 * Set true before a fetch thread starts and cleared by the worker threads once their request
	 * returns; only the onCreate guard reads it.
	 */
	private boolean isLoading;
	private SharedPreferences sharedata;

	private String accountNo;// 用户的账号

	/**
	 * Stays 0 until a successful response sets it, so a pull-up before that finds page 2 beyond
	 * the last page and sends no request.
	 */
	private int totalPages = 0;// 总页数
	private int pageSize;
	/**
	 * One-based page index, read by GetDoctorFriendsThread when it runs, so it must be set before
	 * the thread is started.
	 */
	private int pageNumber = 1;// 页数
	private boolean allLoaded;// 是否已全部加载
	private Context context;

	/**
	 * The launching Intent, reused for most tap targets; setClass and putExtra change it in place.
	 */
	private Intent intent;

	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedinstancestate) {
		super.onCreate(savedinstancestate);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_message_list);
		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
		// The login name stored under "loginname" is sent as fromAccountNo in both requests; when
		// it is missing an empty string is sent.
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");

		pageNumber = 1;
		pageSize = 20;
		isLoading = false;
		mListView = (PullToRefreshListView)findViewById(R.id.listview);
		detailList = new ArrayList<PushMessage>();
		mAdapter = new MsgAdapter(context, detailList, 1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When the list has rows, the tap position is moved down by one, e.g. position 1
				// maps to index 0 of detailList.
				int realPosition = position;
				if (detailList != null && detailList.size() > 0)
					realPosition = position - 1;
				PushMessage item = detailList.get(realPosition);
				if (item != null) {
					// Any exception, such as a JSONException when ext lacks doctorAccountNo, is
					// swallowed, so the tap does nothing.
					try {
						String messageType = item.getMessageType();
						// A null type becomes empty, so the equals checks cannot throw and no
						// branch matches.
						messageType = messageType == null ? "" : messageType;
						JSONObject ext = item.getExt();
						String objectId = item.getObjectId();
						if (messageType.equals("addFriendRequest")) {
							intent.setClass(PushMessageListActivity.this, DoctorInviteRecordDetailActivity.class);
							intent.putExtra("content", item.getContent());
							intent.putExtra("fromAccountNo", item.getExt().getString("doctorAccountNo"));
							intent.putExtra("inviteId", objectId);
							startActivity(intent);
						} else if (messageType.equals("comment")) {// 点评消息
							intent.setClass(context, CommentsActivity.class);
							startActivity(intent);
						} else if (messageType.equals("drugShortage")) {// 药品缺货
							intent.setClass(context, PartnerDrugListActivity.class);
							startActivity(intent);
						} else if (messageType.equals("express")) {// 快件
							intent.setClass(context, WebViewActivity.class);
							// The tracking page address is built by appending objectId to a fixed
							// base.
							intent.putExtra("pageUrl", "https://m.supplier.example/et/" + objectId);
							intent.putExtra("needShare", false);
							intent.putExtra("title", "快递查询");
							startActivity(intent);
						} else if (messageType.equals("withdraw")) {// 提现
							intent.setClass(context, WithdrawDetailActivity.class);
							startActivity(intent);
						} else if (messageType.equals("reward")) {// 打赏
							intent.setClass(context, BalanceDetailActivity.class);
							startActivity(intent);
						} else if (messageType.equals("consultation")) {// 咨询
							// Uses a new Intent instead of the shared one and opens a one-to-one
							// chat with objectId as the peer.
							Intent conversationIntent = new Intent(context, ChatActivity.class);
							conversationIntent.putExtra("identify", objectId);
							conversationIntent.putExtra("type", TIMConversationType.C2C);
							conversationIntent.putExtra("toAccountType", "");
							context.startActivity(conversationIntent);

						} else if (messageType.equals("medicalService")) {// 医疗
							// Navigates only when ext carries orderNo; otherwise the tap is
							// ignored.
							if (ext != null && ext.has("orderNo")) {
								intent.setClass(context, MedicalServiceDetailActivity.class);
								intent.putExtra("orderNo", ext.getString("orderNo"));
								startActivity(intent);
							}
						} else if (messageType.equals("prescription")) {// 处方
							intent.setClass(context, PrescribeHistoryDetailActivity.class);
							intent.putExtra("prescriptionId", objectId);
							startActivity(intent);
						}
					} catch (Exception e) {

					}
				}
			}
		});
		// BOTH turns on pull-down refresh and pull-up paging.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets to page 1 and clears the rows at once, so old rows are gone while the
				// first page loads.
				pageNumber = 1;
				isLoading = true;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				GetDoctorFriendsThread getLogisticsThread = new GetDoctorFriendsThread();
				getLogisticsThread.start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				// Example: with totalPages 3 and pageNumber 3, this gives 4, which is past 3, so
				// no request is sent and message 4 stops the refresh indicator after one second.
				pageNumber += 1;
				if (pageNumber <= totalPages) {
					isLoading = true;
					GetDoctorFriendsThread getLogisticsThread = new GetDoctorFriendsThread();
					getLogisticsThread.start();
				} else {
					Log.e("总大小", "" + detailList.size());
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}

			}
		});
		// 加载消息并更新消息的已读状态
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()) && !isLoading) {
			// isLoading is still false here, so the guard depends only on the network; with no
			// network nothing is requested until the user pulls.
			isLoading = true;
			GetDoctorFriendsThread getLogisticsThread = new GetDoctorFriendsThread();
			getLogisticsThread.start();
			UpdatePushMessageReadFlagThread updatePushMessageReadFlagThread = new UpdatePushMessageReadFlagThread();
			updatePushMessageReadFlagThread.start();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with request code 27 and RESULT_OK is passed back to the caller and this screen
		// closes.
		if (requestCode == 27 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			this.finish();
		}
	}

	private void showEmptyRL() {
		emptyRL.setVisibility(View.VISIBLE);
	}

	private void showListView() {
		// Locks detailList while the list is redrawn and the refresh indicator is finished.
		synchronized (detailList) {
			emptyRL.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();// 更新数据
			mListView.onRefreshComplete();
		}
	}

	/**
	 * 处理推送消息数据
	 * 
	 * @param returnJsonStr
	 *            服务端返回的数据
	 */
	private void afterGetDataSuccess(String returnJsonStr) {
		if (TextUtils.isEmpty(returnJsonStr))
			return;
		try {
			JSONObject returnJson = new JSONObject(returnJsonStr);
			// getString throws when errorCode is absent, which leads to the same error toast
			// through the outer catch.
			String errorCode = returnJson.getString("errorCode");
			// Only "ACK" counts as success; any other code shows the error toast through message
			// 3.
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {// 请求成功
				totalPages = returnJson.getInt("totalPages");
				// The first page rebuilds the list; later pages are added to the rows shown.
				if (pageNumber == 1)
					detailList.clear();
				JSONArray detailsArr = returnJson.getJSONArray("pushMessages");
				if (detailsArr != null && detailsArr.length() > 0) {
					for (int i = 0; i < detailsArr.length(); i++) {
						try {
							JSONObject json = detailsArr.getJSONObject(i);
							// Gson fills the plain fields, then ext is replaced with an org.json
							// object from the same row, which the tap handler reads with has and
							// getString.
							PushMessage pushMessage = new Gson().fromJson(json.toString(), PushMessage.class);
							if (json.has("ext")) {
								pushMessage.setExt(json.getJSONObject("ext"));
							}
							detailList.add(pushMessage);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Runs even when the page had no rows, hiding the empty view and ending the
				// refresh.
				showListView();
			} else {
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "获取数据失败");
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取数据失败");
			handler.sendMessage(msg);
		}

	}

	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	/**
	 * 绑定点击事件
	 * 
	 * @param view
	 *            被点击的View对象
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		// 医生邀请
		case R.id.rl_doctor_invite:
			Intent intent = new Intent();
			intent.setClass(context, DoctorFriendSendTypeActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a closed screen alive, and drops
	 * messages once it is gone. Codes: 1 parses a response, 2 shows the empty view, 3 shows the
	 * error text, 4 stops the refresh indicator.
	 */
	static class MyHandler extends Handler {
		WeakReference<PushMessageListActivity> mActivity;

		MyHandler(PushMessageListActivity activity) {
			mActivity = new WeakReference<PushMessageListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PushMessageListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null) {
				// Every message, whatever its code, first closes the loading dialog.
				theActivity.hideLoadingDialog();
			}
			Bundle bundle = null;
			String returnJsonStr = null;
			switch (msg.what) {
			case 1:// 获取数据成功
				bundle = msg.getData();
				returnJsonStr = bundle.getString("resultJsonStr");
				theActivity.afterGetDataSuccess(returnJsonStr);
				break;
			case 2:// 服务端返回的数据为空
				theActivity.showEmptyRL();
				break;
			case 3:
				bundle = msg.getData();
				Toast.makeText(theActivity, bundle.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 4:// 关闭加载中框框
				theActivity.closeLoadingRL();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Posts the account, page number and page size synchronously. A non-null response is sent to
	 * the handler as message 1, and a null response or an exception sends message 4, so the
	 * refresh indicator always stops.
	 */
	private class GetDoctorFriendsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("pageNumber", pageNumber + "");
				params.put("pageSize", pageSize + "");
				String receivedString = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.supplier.example/gateway/getPushMessages.action", params);
				// Cleared on the worker thread before the response is handed to the main thread.
				isLoading = false;
				if (receivedString != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", receivedString);
					handler.sendMessage(msg);
					return;
				} else {
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(4);
			}
			super.run();
		}
	}

	/**
	 * 更新消息的已读状态
	 */
	private class UpdatePushMessageReadFlagThread extends Thread {
		/**
		 * The response is not read and failures are only printed. It also clears isLoading,
		 * possibly before the list fetch finishes.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.supplier.example/gateway/readPushMessage.action", params);
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
