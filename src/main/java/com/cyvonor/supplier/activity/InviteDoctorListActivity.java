/*
 * Paged list of the doctor applications linked to the current account's invitations, with
 * pull-to-refresh at both ends and a share button. onCreate reads the login name, restores a
 * cached Doctor from preferences, and binds the adapter to detailList. It starts the first load
 * only when the network is available. Each load runs GetInviteDoctorListThread, which posts the
 * page request and hands the raw reply to MyHandler as message 10, or message 11 when an exception
 * is thrown. The handler then calls afterGetDataSuccess or undoes the page step on the main
 * thread. pageNumber, totalPages and refreshMode are shared by the pull callbacks, the worker
 * thread and the handler.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class InviteDoctorListActivity extends BaseActivity {

	private DetailAdapter mAdapter;
	private Context context;
	private SharedPreferences sharedata;

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;

	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	
	private String accountNo;
	/**
	 * Shared by reference with DetailAdapter, so any change here followed by notifyDataSetChanged
	 * redraws the list.
	 */
	private List<Doctor> detailList = new ArrayList<Doctor>();
	private int totalCount;
	/**
	 * Starts at 1 and is replaced on each "ACK" reply, with 1 when the reply has no totalPages;
	 * pull-up compares pageNumber against it.
	 */
	private int totalPages = 1;
	private int pageSize;
	private int pageNumber;
	private String doctorAccountNo;

	private boolean isLoading;
	/**
	 * 1 for the initial load or a pull-down, 2 for a pull-up; the handler reads it after a failure
	 * to decide whether to undo the page increment.
	 */
	private int refreshMode = 1;
	private MyHandler handler;
	
	private Doctor doctor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite_doctor_list);
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		isLoading = false;
		handler = new MyHandler(this);
		doctorAccountNo = sharedata.getString("loginname", "");
		// The cached profile is stored under "doctor" plus the login name; missing or malformed
		// JSON leaves doctor null, which disables the share button.
		String jsonStr = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!jsonStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(jsonStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		pageSize = 10;
		pageNumber = 1;
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// The list is emptied before the request starts, so it stays blank until page 1
				// arrives.
				pageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				loadInviteDoctorList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// The page is advanced before the check. For example, with totalPages 3 a pull-up
				// on page 3 makes pageNumber 4, so no request is made, and message 4 only ends the
				// refresh spinner after one second.
				pageNumber++;
				refreshMode = 2;
				if (pageNumber <= totalPages) {
					isLoading = true;
					loadInviteDoctorList();
				} else {
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 没有更多数据，结束刷新状态
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});
		// Without a network no request is made, and the list stays empty.
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			if (!isLoading) {
				isLoading = true;
				loadInviteDoctorList();
			}
		}

	}

	/**
	 * 获取邀请医生列表的线程
	 * 
	 */
	private class GetInviteDoctorListThread extends Thread {
		/**
		 * Reads pageNumber and pageSize when the thread runs, so the UI thread must set them
		 * before starting it. Any returned string, even null or empty, goes out as message 10;
		 * only a thrown exception becomes message 11.
		 */
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor"); 
				params.put("fromAccountNo", accountNo); 
				params.put("pageSize", pageSize + ""); 
				params.put("pageNumber", pageNumber + ""); 
				String resultjson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
								"http://m.invite-service.example/gateway/getDoctorApplicationByInvite.action", params);
				Message msg = handler
						.obtainMessage(10);
				msg.getData().putString("resultJsonStr", resultjson);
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
	 * 加载邀请流水
	 */
	private void loadInviteDoctorList() {
		GetInviteDoctorListThread thread = new GetInviteDoctorListThread();
		thread.start();
	}

	/**
	 * Always ends the refresh indicator first; a null or empty reply then leaves the list
	 * untouched. On "ACK", page 1 replaces the list and later pages append to it. Other codes show
	 * the server's errorMsg. A missing errorCode or errorMsg throws JSONException, which the outer
	 * catch swallows.
	 */
	private void afterGetDataSuccess(String resultjson) {
		closeLoadingRL();
		if (TextUtils.isEmpty(resultjson))
			return;
		Log.e("===", resultjson);
		try {
			JSONObject jsonObject = new JSONObject(resultjson);
			String errorCode = jsonObject.getString("errorCode");
					if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
						if (pageNumber == 1) {
							detailList.clear();
							mAdapter.notifyDataSetChanged();
						}
						if (jsonObject.has("totalPages")) {
							totalPages = jsonObject.getInt("totalPages");
						} else {
							totalPages = 1;
						}
						// Throws when "doctors" is absent, skipping the rest, so the empty view
						// keeps its previous state.
						JSONArray jsonArray = jsonObject.getJSONArray("doctors");

						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								// The per-item catch drops only the failing entry. getString
								// throws on a missing key, so a doctor lacking any one of these
								// seven fields, such as rejectReason, is skipped while the others
								// are still added.
								try {
									JSONObject json = jsonArray.getJSONObject(i);
									Doctor detail = new Doctor();
									detail.setName(json.getString("name"));
									detail.setDepartmentName(json.getString("departmentName"));
									detail.setHospitalName(json.getString("hospitalName"));
									detail.setStatus(json.getString("status"));
									detail.setStatusName(json.getString("statusName"));
									detail.setProfessional(json.getString("professional"));
									detail.setRejectReason(json.getString("rejectReason"));
									detailList.add(detail);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// Checks the whole accumulated list, not just this page.
						if (detailList.size() > 0) {
							emptyRL.setVisibility(View.GONE);
						} else {
							emptyRL.setVisibility(View.VISIBLE);
						}

						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(InviteDoctorListActivity.this,
								jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						return;
					}

				

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	private void showEmptyRL() {
		emptyRL.setVisibility(View.VISIBLE);
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView nameTV;
		TextView professionalTV;
		TextView hospitalTV;
		TextView statusTV;
		TextView reasonTV;
	}

	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {
		private List<Doctor> doctorList;
		private LayoutInflater inflater;

		DetailAdapter(Context context, List<Doctor> doctorList) {
			this.inflater = LayoutInflater.from(context);
			this.doctorList = doctorList;
		}

		@Override
		public int getCount() {
			if (doctorList != null) {
				return doctorList.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			if (view == null) {
				view = inflater.inflate(R.layout.adapter_invite_doctor_list,
						null);
				holder = new ViewHolder();
				holder.nameTV = (TextView) view
						.findViewById(R.id.tv_doctor_name);
				holder.professionalTV = (TextView) view
						.findViewById(R.id.tv_professional);
				holder.statusTV = (TextView) view
						.findViewById(R.id.tv_status);
				holder.hospitalTV = (TextView) view.findViewById(R.id.tv_hospital_info);
				holder.reasonTV = (TextView) view.findViewById(R.id.tv_reason);
				view.setTag(holder);
			} else {
				// A recycled row keeps its earlier visibility and colour settings, which is why
				// reasonTV and statusTV are set on every path below.
				holder = (ViewHolder) view.getTag();
			}
			Doctor doctor = doctorList.get(position);
			if (null != doctor) {
				holder.nameTV.setText(doctor.getName());
				String professional = doctor.getProfessional();
				holder.professionalTV.setText(professional != null ? professional : "");
				// String concatenation prints a null department or hospital as "null".
				holder.hospitalTV.setText(doctor.getDepartmentName() + " " + doctor.getHospitalName());
				String rejectReason = doctor.getRejectReason();
				if(UtilString.isBlank(rejectReason)){
					holder.reasonTV.setVisibility(View.GONE);
				}else{
					holder.reasonTV.setVisibility(View.VISIBLE);
					holder.reasonTV.setText(rejectReason);
				}
				String status = doctor.getStatus();
				// A missing status counts as "0": "0" is grey, "1" is green and any other value is
				// red, while the text comes from statusName.
				if (status == null) {
					status = "0";
				}
						if (status.equals("0")) {
							holder.statusTV.setTextColor(context.getResources()
									.getColor(R.color.gray2));
						} else if (status.equals("1")) {
							holder.statusTV.setTextColor(context.getResources()
									.getColor(R.color.green_default));
						} else {
							holder.statusTV.setTextColor(context.getResources()
									.getColor(R.color.news_lucky_red));
						}
				 holder.statusTV.setText(doctor.getStatusName());
			}
			return view;
		}

	}

	/**
	 * Static with a weak reference, so queued messages do not keep a closed activity reachable;
	 * once the activity is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<InviteDoctorListActivity> mActivity;

		MyHandler(InviteDoctorListActivity activity) {
			mActivity = new WeakReference<InviteDoctorListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			InviteDoctorListActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			switch (msg.what) {
			case 10:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterGetDataSuccess(resultJsonStr);
				break;
			// Undoes a pull-up's increment, so the same page is asked for again. For example, if
			// page 2 fails, pageNumber goes back to 1 and the next pull-up requests 2.
			case 11:
				theActivity.closeLoadingRL();
				if (theActivity.refreshMode == 2) {
					theActivity.pageNumber--;
				}
				Toast.makeText(theActivity,
						msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				theActivity.showEmptyRL();
				break;
			// Posted by a pull-up past the last page; it only stops the spinner.
			case 4:
				theActivity.closeLoadingRL();
				break;
			}

		}
	}
	
	/**
	 * 
	 * 处理控件点击事件
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_startchat:
			// The share screen opens only when onCreate parsed a cached doctor; passing it as an
			// extra requires Doctor to be Serializable or Parcelable.
			if(doctor != null){
			 Intent it = new Intent();
				it.setClass(context,
						CustomShareBoard.class);
				it.putExtra("inviteOption", 2);
				it.putExtra("inviteDoctor", 1);
				it.putExtra("doctor", doctor);
				startActivity(it);
				overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			}
			
			break;
		default:
			break;
		}
	}
}
