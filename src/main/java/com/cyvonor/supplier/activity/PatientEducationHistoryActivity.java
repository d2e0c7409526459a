/*
 * Shows the doctor's history of sent patient-education items, both articles and notices, in a
 * pull-to-refresh list loaded page by page. Pulling down resets to page 1 and empties the list.
 * Pulling up asks for the next page only while myPageNumber stays within the totalPages from the
 * last reply. Both network callbacks hand their result to MyHandler, and for a reply that is
 * message 5, so afterLoadDataSuccess parses on the handler's thread. Parsing appends items to
 * articleList, which the adapter shares, then posts 2 to refresh and end the pull or 4 to end the
 * pull only. Tapping "resend" on an item with status 2 returns that item to the calling screen and
 * finishes.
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

import com.cyvonor.model.PatientEducation;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationHistoryActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView toBack;

	private MyHandler handler;

	private Context context;
	/**
	 * Stays 0 until the first reply, so a pull-up before then turns page 2 into a comparison of 2
	 * > 0 and sends no request.
	 */
	private int totalPages = 0;

	private DialogSelect existDialog;
	private PullToRefreshListView rewardsLV;
	private RewardAdapter adapter;
	private boolean isLoading;
	private int totalCount;
	private int pageNumber;
	private int pageSize;
	private List<PatientEducation> articleList = new ArrayList<PatientEducation>();

	/**
	 * The page sent with each request; pull-up increments it before checking it against
	 * totalPages.
	 */
	private int myPageNumber = 1;
	private int refreshMode = 1; // 刷新模式
	private SharedPreferences sharedata;
	private String doctorAccountNo;

	// 发送对象
	private String objectType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patient_education_history);

		context = this;
		// Created in onCreate, so it runs on the main thread, where parsing and list changes
		// happen through message 5.
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		adapter = new RewardAdapter(articleList);
		rewardsLV = (PullToRefreshListView) findViewById(R.id.lv_my_education);
		rewardsLV.setAdapter(adapter);

		rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
			}
		});

		// BOTH enables pull-down to reload and pull-up to fetch the next page.
		rewardsLV.setMode(PullToRefreshBase.Mode.BOTH);

		// 有人刷新
		rewardsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				// The list is emptied and the adapter notified at once, so old rows disappear
				// before page 1 arrives and the new page is not appended after them.
				articleList.clear();
				adapter.notifyDataSetChanged();
				loadHistoryEducation();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				// Example: with totalPages 3 and myPageNumber 3, a pull-up makes it 4, so no
				// request is sent. The counter stays at 4, and later pull-ups keep raising it
				// until a pull-down resets it to 1.
				myPageNumber = myPageNumber + 1;
				refreshMode = 2;
				if (myPageNumber <= totalPages) {
					isLoading = true;
					loadHistoryEducation();
				} else {
					// With no further page, message 4 is posted after 1000 ms to call
					// onRefreshComplete and stop the pull indicator.
					rewardsLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});
		loadHistoryEducation();

	}

	private void loadHistoryEducation() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("fromAccountNo", doctorAccountNo);
		paramsMap.put("fromAccountType", "doctor");
		// Sent as a string because the parameter map holds only strings.
		paramsMap.put("pageNumber", myPageNumber + "");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.service.example/gateway/getDoctorPatientEducations.action", paramsMap,
				PatientEducationHistoryActivity.this);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;

		case R.id.rl_sys_education:
			// Opens the catalog screen for browsing the system articles.
			Intent sIntent = new Intent();
			sIntent.setClass(context, PatientEducationCatalogActivity.class);
			startActivity(sIntent);
			break;
		}
	}

	@Override
	public void onFailure(String strMsg) {
		// A failed request toasts the network-error text and ends the pull, leaving the list
		// unchanged.
		Message errorMessage = handler.obtainMessage(3);
		errorMessage.getData().putString("errorMsg", "网络异常，请稍后再试");
		handler.sendMessage(errorMessage);
		handler.sendEmptyMessage(4);
	}

	@Override
	public void onSuccess(String url, String response) {
		// The URL is not checked. The raw reply is carried in the message bundle, and parsing
		// happens when MyHandler handles message 5.
		Message message = handler.obtainMessage(5);
		message.getData().putString("resultJsonStr", response);
		handler.sendMessage(message);
	}

	/**
	 * The outer catch silently drops any exception not handled inside, such as a runtime error
	 * while building an item; in that case no message may be posted and the pull indicator stays
	 * active.
	 */
	private void afterLoadDataSuccess(String resultJsonStr) {
		try {
			boolean requestResult = false;
			String errorMsg = "";
			try {
				JSONObject jsonObject = new JSONObject(resultJsonStr);
				String errorCode = jsonObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					// Refreshed on every successful page; a missing key throws JSONException and
					// takes the network-error path.
					totalPages = jsonObject.getInt("totalPages");
					JSONArray articles = jsonObject.getJSONArray("educations");
					// Items are appended, not replaced, so page 2 follows page 1. Only pull-down
					// clears the list.
					if (articles != null && articles.length() > 0) {
						for (int i = 0; i < articles.length(); i++) {
							JSONObject articleJson = articles.getJSONObject(i);
							// Only JsonSyntaxException is caught per item, so a missing required
							// key (such as "status", "doctorId" or "userJson") makes JSONException
							// end the whole page. Items already added stay in the list, and the
							// list is still refreshed.
							try {
								PatientEducation article = new PatientEducation();
								article.setObjectType(articleJson
										.getString("objectType")); // 对象类型
								article.setRemind(articleJson
										.getString("remind")); // 提醒
								article.setArticleUrl(articleJson
										.getString("articleUrl")); // 文章链接
								article.setPic(articleJson.getString("pic")); // 图片
								// title, articleId and sendDate are optional and stay unset when
								// absent; getView shows "无" for a null title.
								if (articleJson.has("title"))
									article.setTitle(articleJson
											.getString("title")); // 文章title
								if (articleJson.has("articleId"))
									article.setArticleId(articleJson
											.getLong("articleId")); // 文章id
								if (articleJson.has("sendDate"))
									article.setSendDate(articleJson
											.getString("sendDate")); // 发送时间
								article.setStatus(articleJson.getInt("status")); // 状态
								article.setDoctorId(articleJson
										.getLong("doctorId")); // 医生的id
								article.setUserJson(articleJson.getJSONObject(
										"userJson").toString()); // 对象json
								articleList.add(article);
							} catch (JsonSyntaxException e1) {
								e1.printStackTrace();
							}
						}
						requestResult = true;
						handler.sendEmptyMessage(2);
					}else {
						// An empty page still counts as success, but it only ends the pull
						// (message 4) without refreshing the adapter.
						requestResult = true;
						handler.sendEmptyMessage(4);
					}
				} else {
					errorMsg = jsonObject.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后再试";
			}

			// On failure the error is toasted, then message 2 ends the pull and refreshes whatever
			// the list already holds.
			if (!requestResult) {
				if (TextUtils.isEmpty(errorMsg)) {
					errorMsg = "请求失败，请稍后重试";
				}
				Message errorMessage = handler.obtainMessage(3);
				errorMessage.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(errorMessage);
				handler.sendEmptyMessage(2);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onLoading(long count, long current) {
	}

	/**
	 * Holds the activity weakly and hides the loading dialog on every message. Codes 2 and 4 end
	 * the pull, with 2 also refreshing; 3 toasts "errorMsg"; 5 parses "resultJsonStr".
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientEducationHistoryActivity> mActivity;

		MyHandler(PatientEducationHistoryActivity activity) {
			mActivity = new WeakReference<PatientEducationHistoryActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PatientEducationHistoryActivity theActivity = mActivity.get();
			if (theActivity != null) {
				theActivity.hideLoadingDialog();
				switch (msg.what) {
				case 1:
					Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT)
							.show();
					break;
				case 2:
					theActivity.closeLoading();
					theActivity.refeshListView();
					break;
				case 3:
					Toast.makeText(theActivity,
							msg.getData().getString("errorMsg"),
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					theActivity.closeLoading();
					break;
				case 5:
					theActivity
							.afterLoadDataSuccess(msg.getData().getString(
									"resultJsonStr"));
					break;
				default:
					break;
				}
			}
		}
	}

	private void refeshListView() {
		adapter.notifyDataSetChanged();
	}

	private void closeLoading() {
		rewardsLV.onRefreshComplete();
	}

	/**
	 * Also serves as the click listener for each row's resend text, reading the row's item from
	 * the view tag.
	 */
	private class RewardAdapter extends BaseAdapter implements
			View.OnClickListener {
		private List<PatientEducation> mList;
		private LayoutInflater inflater = LayoutInflater.from(context);
		/**
		 * Reassigned on every getView call, so it is valid only while one row is being bound.
		 */
		private ViewHolder viewHolder;

		RewardAdapter(List<PatientEducation> list) {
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
		public PatientEducation getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {

			if (v == null) {
				v = inflater.inflate(R.layout.adapter_patient_education_history,
						null);
			}
			// The holder is stored in the row's tag on first inflate, so a recycled row skips the
			// findViewById calls.
			viewHolder = (ViewHolder) v.getTag(); // 取得ViewHolder对象，避免重复调用findViewById()
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.usertypeTV = (TextView) v.findViewById(R.id.tv_usertype); // 对象
				viewHolder.dateTV = (TextView) v.findViewById(R.id.tv_date); // 时间
				viewHolder.objectNameTV = (TextView) v.findViewById(R.id.tv_object_name); // 对象类型
				viewHolder.noticeTV = (TextView) v.findViewById(R.id.tv_notice_content); // 公告
				viewHolder.remindTV = (TextView) v.findViewById(R.id.tv_remind); // 提醒
				viewHolder.articleTV = (TextView) v.findViewById(R.id.tv_article_title);// 文章标题
				viewHolder.articleRL = (RelativeLayout) v.findViewById(R.id.tv_article);// 文章
				viewHolder.resendTV = (TextView) v.findViewById(R.id.tv_resend);// 重新发送
				v.setTag(viewHolder);
			}
			PatientEducation article = mList.get(pos);
			if (article != null) {
				try {
					// userType "all", "group" or "patient" picks the label; group and patient show
					// only the first entry's name followed by "等". Example: groups
					// [{"groupName":"A"},…] gives "指定分组（A等）". Any other type sets empty text,
					// while a blank userJson or a JSONException leaves the recycled text as it
					// was.
					if (!UtilString.isBlank(article.getUserJson())) {
						JSONObject object = new JSONObject(article.getUserJson());
						String temp = object.getString("userType");
						String usernameStr = "";
						if (temp.equals("all")) {
							usernameStr = "所有患者";
						} else if (temp.equals("group")) {
							JSONArray arrays = object.getJSONArray("groups");
							usernameStr = "指定分组（"
									+ arrays.getJSONObject(0).getString(
											"groupName") + "等）";
						} else if (temp.equals("patient")) {
							JSONArray arrays = object.getJSONArray("patients");
							usernameStr = "指定患者（"
									+ arrays.getJSONObject(0).getString(
											"patientName") + "等）";
						}
						viewHolder.usertypeTV.setText(usernameStr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//判断对象类型
				if(article.getObjectType().equals("notice")){
					// A notice shows its remind text as the notice body and hides the reminder and
					// article rows; any other objectType is shown as an article.
					viewHolder.objectNameTV.setText("医生公告");
					viewHolder.noticeTV.setVisibility(View.VISIBLE);
					viewHolder.noticeTV.setText(article.getRemind());
					viewHolder.remindTV.setVisibility(View.GONE);
					viewHolder.articleRL.setVisibility(View.GONE);
				}else{
					viewHolder.objectNameTV.setText("患教文章");
					viewHolder.noticeTV.setVisibility(View.GONE);
					String remindStr = article.getRemind();
					if (UtilString.isBlank(remindStr)) {
						// A blank reminder is shown as "无" after the "医嘱内容:" prefix.
						remindStr = "无";
					}
					viewHolder.remindTV.setVisibility(View.VISIBLE);
					viewHolder.remindTV.setText("医嘱内容:" + remindStr);
					viewHolder.articleRL.setVisibility(View.VISIBLE);
					String articleTitleStr="";
					if (article.getTitle() != null) {
						articleTitleStr = article.getTitle();
					} else {
						articleTitleStr = "无";
					}
					viewHolder.articleTV.setText(articleTitleStr);
				}
				// sendDate is parsed with the DATE_EN pattern, then reformatted as month and day
				// in the MONTH_DAY_CN form.
				String timeStr = UtilDate.formateDateToString(UtilDate.stringToDate(article.getSendDate(),UtilDate.DATE_EN),UtilDate.MONTH_DAY_CN);
				viewHolder.dateTV.setText(timeStr);
				// Status 1 shows "发送中"; other statuses show "重新发送".
				if(article.getStatus()==1){
					viewHolder.resendTV.setText("发送中");
				} else {
					viewHolder.resendTV.setText("重新发送");
				}
				// The tag carries the row's item to onClick. Recycled views get a fresh tag on
				// every bind, so a click always refers to the row currently shown.
				viewHolder.resendTV.setTag(article);
				viewHolder.resendTV.setOnClickListener(this);
			}

			return v;
		}

		/**
		 * Caches a row's child views so they are looked up only once per inflated row.
		 */
		public class ViewHolder {
			TextView usertypeTV = null; // 发送对象
			TextView objectNameTV = null;// 对象类型
			TextView dateTV = null; // 记录时间
			TextView noticeTV = null;// 公告
			TextView remindTV = null;// 提醒
			TextView articleTV = null;// 文章标题
			TextView resendTV = null;// 重新发送
			RelativeLayout articleRL = null;// 文章内容
		}

		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			if (tag != null) {
				if (tag instanceof PatientEducation) {
					PatientEducation patientEducation = (PatientEducation) tag;
					try {
						// Only status 2 acts: the item and its objectType go back with RESULT_OK
						// and this screen finishes. Any other status ignores the tap.
						if (patientEducation.getStatus() == 2) {
							Intent uintent = new Intent();
							uintent.setClass(PatientEducationHistoryActivity.this,
									PatientEducationNewActivity.class);
							uintent.putExtra("patientEducation", patientEducation);
							uintent.putExtra("objectType", patientEducation.getObjectType());
							setResult(RESULT_OK,uintent);
							PatientEducationHistoryActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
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
