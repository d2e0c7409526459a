/*
 * Shows which groups the logged-in doctor has put a patient in, lets the user tick or untick
 * groups, and sends only the changed ones to the server. A background load posts the two account
 * numbers and hands the parsed group list to the main-thread handler, which merges it into mList
 * and records each group's server state in initialJoinMap. Row taps flip a group's joined flag and
 * show the save button while any group differs from that recorded state. Saving starts one add or
 * exit request per changed group; each answers through the handler, which closes the screen once
 * all have succeeded.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.JoinedPatientGroup;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.adapter.JoinPatientGroupAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientToGroupActivity extends BaseActivity {
	@ViewInject(id = R.id.divider_iv)
	private ImageView mDivider;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView mSaveTV;
	@ViewInject(click = "click", id = R.id.new_group_btn)
	private Button mNewGroupBtn;

	@ViewInject(id = R.id.listview)
	private ListView mGroupListView;

	private HttpClient httpClient;

	private List<JoinedPatientGroup> mList;

	private JoinPatientGroupAdapter mdapter;

	/**
	 * True while a group load is in flight; it blocks saving and a second reload, and is cleared
	 * by handler case 1 or by any failure path in the load thread.
	 */
	private Boolean isUpdating;

	/**
	 * Read from the "data" preferences under "loginname", empty if absent, and sent as
	 * doctorAccountNo in every request.
	 */
	private String mAccountNo;
	private String patientAccountNo;

	private Patient patient;

	// group name -> joined state as loaded from the server
	private HashMap<String, Boolean> initialJoinMap;

	/**
	 * messageCount counts replies in the current save round and threadCount the requests that
	 * round started; the round is over when they are equal.
	 */
	private int messageCount;
	private int threadCount;

	/**
	 * Set when a save round starts so a second tap cannot start another; it is reset only after a
	 * round that had a failure.
	 */
	private Boolean isSaveCalled;
	private boolean saveFailed;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				List<JoinedPatientGroup> loaded = (List<JoinedPatientGroup>) msg.obj;
				// Names already recorded are skipped, so a reload keeps the user's unsaved ticks
				// and the recorded state of known groups. For example, with A and B shown, a
				// reload returning A, B and C appends only C.
				for (JoinedPatientGroup g : loaded) {
					if (!initialJoinMap.containsKey(g.getGroupName())) {
						mList.add(g);
						initialJoinMap.put(g.getGroupName(), g.isJoined());
					}
				}
				isUpdating = false;
				if (mList.size() == 0) {
					mDivider.setBackgroundResource(R.color.bg_gray);
				} else {
					mDivider.setBackgroundResource(R.color.littlegray);
				}
				mdapter.notifyDataSetChanged();
				break;
			case 2:
				// close once every add/exit request has answered. A change that was saved carries its
				// group's name and now counts as the group's initial state; if one failed the screen
				// stays open, so that saving again sends only the changes still left
				messageCount++;
				if (msg.obj != null) {
					// A successful request means the server now holds the opposite of the recorded
					// state, so flipping it makes it match the row. For example, G recorded false
					// and then joined: after the add succeeds, G is recorded true and no longer
					// counts as changed.
					initialJoinMap.put((String) msg.obj, !initialJoinMap.get(msg.obj));
				} else {
					saveFailed = true;
				}
				// Replies are handled on the main thread, after the save click has finished
				// counting threadCount, so the count is already final here.
				if (messageCount == threadCount) {
					if (!saveFailed) {
						finish();
					} else {
						Toast.makeText(PatientToGroupActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
						saveFailed = false;
						isSaveCalled = false;
						messageCount = 0;
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_to_group);
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sp.getString("loginname", "");
		// The "account" extra wins; without it the account number comes from the Patient extra,
		// which must then be present.
		patientAccountNo = getIntent().getStringExtra("account");
		patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patientAccountNo == null) {
			patientAccountNo = patient.getAccountNo();
		}
		mList = new ArrayList<JoinedPatientGroup>();
		initialJoinMap = new HashMap<String, Boolean>();
		initView();
		httpClient = new DefaultHttpClient();
		// The load result reaches the list only through handler message 1.
		new getGroupThread().start();
		isSaveCalled = false;
		isUpdating = true;
		messageCount = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK triggers a reload, and only when no load is already running; the request
		// code is not checked.
		if (resultCode == RESULT_OK) {

			if (!isUpdating) {
				isUpdating = true;
				new getGroupThread().start();
			}
		}
	}

	private void initView() {
		if (mList.size() == 0) {
			mDivider.setBackgroundResource(R.color.bg_gray);
		} else {
			mDivider.setBackgroundResource(R.color.littlegray);
		}
		mdapter = new JoinPatientGroupAdapter(this, mList);
		mGroupListView.setAdapter(mdapter);
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both the model flag and the tapped row's icon are flipped here, so the list does
				// not need a refresh.
				if (mList.get(position) != null) {
					ImageView check_icon_iv = (ImageView) view.findViewById(R.id.check_icon_iv);
					if (mList.get(position).isJoined()) {
						mList.get(position).setJoined(false);
						check_icon_iv.setImageResource(R.drawable.unselected);
					} else {
						mList.get(position).setJoined(true);
						check_icon_iv.setImageResource(R.drawable.selected_green);
					}
					// show the save button only if some group differs from its initial state
					int len = mList.size();
					boolean needSave = false;
					for (int i = 0; i < len; i++) {
						String name = mList.get(i).getGroupName();
						boolean joined = mList.get(i).isJoined();
						if (initialJoinMap.containsKey(name)) {
							// XOR is true when the current flag differs from the recorded one;
							// groups with no recorded state are ignored.
							if ((joined ^ initialJoinMap.get(name))) {
								needSave = true;
								break;
							}
						}
					}
					if (needSave) {
						mSaveTV.setVisibility(View.VISIBLE);
					} else {
						mSaveTV.setVisibility(View.GONE);
					}
				}
			}
		};
		mGroupListView.setOnItemClickListener(onItemClickListener);
	}

	public void click(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.new_group_btn:
			intent = new Intent();
			intent.putExtra("patient", patient);
			intent.setClass(PatientToGroupActivity.this, PatientGroupMembersActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.save_tv:
			// Saving waits for any load to finish and for any earlier round to end, and needs a
			// non-empty list.
			if (!isUpdating) {
				if (!isSaveCalled) {
					if (mList.size() > 0) {
						isSaveCalled = true;
						int len = mList.size();
						threadCount = 0;
						for (int i = 0; i < len; i++) {
							String name = mList.get(i).getGroupName();
							boolean joined = mList.get(i).isJoined();
							if (initialJoinMap.containsKey(name)) {
								// Each changed group gets its own thread: currently joined means
								// an add request, otherwise an exit request.
								if ((joined ^ initialJoinMap.get(name))) {
									threadCount++;
									if (joined) {
										new AddToGroupThread(name).start();
									} else {
										new ExitGroupThread(name).start();
									}
								}
							}
						}
					}
				}
			}
			break;
		case R.id.toback:
			finish();
			break;
		}
	}

	private class getGroupThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", mAccountNo);
				map.put("fromAccountNo", patientAccountNo);
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("http://m.health-portal.example/gateway/getPatientToDoctorTags.action", map);
				Log.e("收到患者所加入分组列表", result);
				Result mResult = new Gson().fromJson(result, Result.class);
				if (mResult != null && mResult.getErrorCode() != null
						&& "ACK".equals(mResult.getErrorCode())) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONArray arr = jsonObject.getJSONArray("tags");
						JoinedPatientGroup mInfo;
						JSONObject jsonObject2;
						List<JoinedPatientGroup> loaded = new ArrayList<JoinedPatientGroup>();
						// Parsing fills a local list; mList itself is changed only on the main
						// thread in handler case 1.
						synchronized (mList) {
							for (int i = 0; i < arr.length(); i++) {
								jsonObject2 = arr.getJSONObject(i);
								mInfo = new JoinedPatientGroup();
								mInfo.setGroupName(jsonObject2.getString("tagName"));
								// Only an "exist" value of "Y" counts as joined, and any other
								// value means not joined; a missing key throws JSONException.
								mInfo.setJoined(jsonObject2.getString("exist").equals("Y") ? true
										: false);
								loaded.add(mInfo);

							}
						}
						handler.obtainMessage(1, loaded).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						// Each failure path clears isUpdating without sending a message, so the
						// shown list stays unchanged and saving or reloading is allowed again.
						isUpdating = false;
					}
				} else {
					isUpdating = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isUpdating = false;
			}
			super.run();
		}
	}

	private class AddToGroupThread extends Thread {
		private String groupName;

		public AddToGroupThread(String groupName) {
			this.groupName = groupName;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", mAccountNo);
				map.put("tagName", groupName);
				map.put("patientAccountNos", patientAccountNo);
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("http://m.health-portal.example/gateway/addDoctorPatientTag.action", map);
				Log.e("收到新增患者返回值", result);
				Result re = new Gson().fromJson(result, Result.class);
				// The reply carries the group name only when errorCode is "ACK"; otherwise, or
				// after an exception, it has a null obj and counts as a failure.
				handler.obtainMessage(2, re != null && "ACK".equals(re.getErrorCode()) ? groupName : null).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
			super.run();
		}
	}

	private class ExitGroupThread extends Thread {
		private String groupName;

		public ExitGroupThread(String groupName) {
			this.groupName = groupName;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", mAccountNo);
				map.put("tagName", groupName);
				map.put("patientAccountNos", patientAccountNo);
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("http://m.health-portal.example/gateway/batchDeleteDoctorPatientTag.action", map);
				Log.e("收到新增患者返回值", result);
				Result re = new Gson().fromJson(result, Result.class);
				// Same reply rule as the add thread, so the handler cannot tell an exit from an
				// add.
				handler.obtainMessage(2, re != null && "ACK".equals(re.getErrorCode()) ? groupName : null).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
			super.run();
		}

	}
}
