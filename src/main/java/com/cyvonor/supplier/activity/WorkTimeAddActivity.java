/*
 * Lets a doctor pick clinic working slots on a grid of seven weekdays by three day periods and
 * submits them for one clinic. onCreate builds the 32-cell list, marks cells from any
 * DoctorWorktime passed in the intent, and hands the list and MyHandler to the grid adapter;
 * toggled cells come back as handler message 1. Tapping the add row checks the input, turns all 21
 * slots into worktimeJson and starts a background thread whose reply returns to the handler as
 * message 2 or 3. The fields hospitalName, hospitalId and worktimeJson are shared with that thread
 * and are written before it starts.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.model.WorktimeDetail;
import com.cyvonor.supplier.adapter.WorktimeAddGridAdapter;
import com.cyvonor.util.WebRequestUtils;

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
 * 工作时间设置
 */

public class WorkTimeAddActivity extends BaseActivity {
	@ViewInject(id=R.id.lv_worktime) private GridView gridView;
	@ViewInject(id=R.id.et_hospital_name) private EditText hospitalNameET;
	@ViewInject(click="click", id=R.id.rl_add_worktime) private RelativeLayout submitTV;
	@ViewInject(click = "click", id = R.id.toback) private ImageView backIV;

	/**
	 * Grid cells in groups of four: indices 0-3 are the header (blank, morning, afternoon,
	 * evening), and each later group starts with a weekday label at weekIndex*4. The slot for
	 * weekIndex 1..7 (Monday..Sunday) and kindIndex 1..3 therefore sits at weekIndex*4+kindIndex;
	 * for example, Wednesday evening is 3*4+3 = 15.
	 */
	private List<WeektimeBean> clist = null;
	private WorktimeAddGridAdapter gridAdapter;
	private Context context;
	private SharedPreferences sharedata;
	private MyHandler handler;
	private String doctorAccountNo;
	private String worktimeJson; 
	private String hospitalName; 
	/**
	 * Set only from an existing DoctorWorktime; when it is non-null, the clinic name may be empty
	 * and the id is sent with the request.
	 */
	private Long hospitalId; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.activity_worktime_add);
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		
		clist = new ArrayList<>();
		clist.add(new WeektimeBean("","")); 
		clist.add(new WeektimeBean("","上午")); 
		clist.add(new WeektimeBean("","下午")); 
		clist.add(new WeektimeBean("","晚上")); 
		// Indices 4..31 give seven rows; cells that are not labels carry their own index as text,
		// so index 9 gets "9".
		for (int i = 4; i < 32; i++) {
			if (i == 4) {
				clist.add(new WeektimeBean("","周一"));
			} else if (i == 8) {
				clist.add(new WeektimeBean("","周二"));
			} else if (i == 12) {
				clist.add(new WeektimeBean("","周三"));
			} else if (i == 16) {
				clist.add(new WeektimeBean("","周四"));
			} else if (i == 20) {
				clist.add(new WeektimeBean("","周五"));
			} else if (i == 24) {
				clist.add(new WeektimeBean("","周六"));
			} else if (i == 28) {
				clist.add(new WeektimeBean("","周日"));
			} else {
				clist.add(new WeektimeBean(i+"",""));
			}
		}
		
		DoctorWorktime dwt = (DoctorWorktime) getIntent().getSerializableExtra("worktime");
		if(dwt != null) {
			hospitalNameET.setText(dwt.getHospitalName()); 
			hospitalId = dwt.getHospitalId(); 
			List<WorktimeDetail> details = dwt.getWorktimes();
			Map<String, WorktimeDetail> dMap = new HashMap<String, WorktimeDetail>();
			for (WorktimeDetail detail : details) {
				// Server week numbers start with Sunday as 1: week 2 (Monday) maps to row 1, and
				// week 1 gives 0, which wraps to row 7 (Sunday).
				Integer weekIndex = detail.getWeek() - 1;
				if(weekIndex <= 0) {
					weekIndex = 7;
				}
				String key = weekIndex + "_" + detail.getAmpm();
				// Any detail present for a slot marks it selected; a repeated week and period pair
				// just overwrites the earlier entry.
				dMap.put(key, detail); 
			}
			for (int weekIndex = 1; weekIndex <= 7; weekIndex++) {
				for (int kindIndex = 1; kindIndex <= 3;kindIndex++) {
					String key = weekIndex + "_" + kindIndex;
					WorktimeDetail detail = dMap.get(key);
					Integer listIndex = weekIndex * 4 + kindIndex;
					WeektimeBean wTimeBean = clist.get(listIndex);
					if(wTimeBean != null && detail != null) {
						wTimeBean.setSelected("Y");
					}
				}
			}
		}
		
		gridAdapter = new WorktimeAddGridAdapter(this, handler, clist);
		gridView.setAdapter(gridAdapter);
		// This listener does nothing; cell toggles reach selectWorktime through handler message 1
		// instead.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

	}
	
	public void click(View view) {
		switch (view.getId()) {
		case R.id.rl_add_worktime:
			updateWorktimeSetting();
			break;
		case R.id.toback:
			finish();
			break;
		}
	}
	
	private void updateWorktimeSetting() {
		hospitalName = hospitalNameET.getText().toString();
		// A name is required only when there is no hospitalId, i.e. for a new entry.
		if(hospitalId == null && TextUtils.isEmpty(hospitalName)) {
			Toast.makeText(this, "请输入门诊名称", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		try{
			JSONArray worktimeJsonArray = new JSONArray();
			for (int weekIndex = 1; weekIndex <= 7; weekIndex++) {
				for (int kindIndex = 1; kindIndex <= 3;kindIndex++) {
					Integer listIndex = weekIndex * 4 + kindIndex;
					WeektimeBean wTimeBean = clist.get(listIndex);
					
					// This local shadows the field of the same name; the field is set only after
					// the whole array is built.
					JSONObject worktimeJson = new JSONObject();
					// Inverse of the mapping in onCreate: row 1 (Monday) becomes week 2, and row 7
					// gives 8, which wraps to 1. For example, Sunday afternoon is listIndex 30 and
					// is sent as week 1, ampm 2.
					int week = weekIndex+1;
					if(week == 8) {
						week = 1;
					}
					worktimeJson.put("week", week);
					worktimeJson.put("ampm", kindIndex);
					// Every slot is sent, with work 1 if selected and 0 otherwise, so the array
					// always holds 21 entries.
					worktimeJson.put("work", (wTimeBean.getSelected().equals("Y")? 1: 0));
					worktimeJsonArray.put(worktimeJson);
				}
			}
			
			worktimeJson = worktimeJsonArray.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The built array is never empty, so this fires only if building failed and no earlier
		// attempt left a value in the field.
		if(TextUtils.isEmpty(worktimeJson)) {
			Toast.makeText(this, "请选择坐诊时间", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		
		showLoadingDialog();
		updateWorktimeSettingThread updateWorktimeSettingThread = new updateWorktimeSettingThread();
		updateWorktimeSettingThread.start(); 
	}
	
	private class updateWorktimeSettingThread extends Thread {
		@Override
		public void run(){
			super.run();
			// Runs off the main thread using fields set before start; it reports back only through
			// handler messages.
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				if(hospitalId != null) {
					params.put("hospitalId", "" + hospitalId);
					params.put("hospitalName", hospitalName);
				}else {
					params.put("hospitalName", hospitalName);
				}
				params.put("worktimeJson", worktimeJson);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic.example/gateway/updateDoctorWorktimeSetting.action", params);
				
				// 2: request succeeded
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
				// 3: request failed
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(msg);
			}
			
		}
	}
	/**
	 * Always dismisses the dialog first. An empty reply or one without errorCode ends silently,
	 * and "ACK" shows success and closes the screen. Any other code shows the server message,
	 * falling back to a generic failure text when that message is empty or the JSON cannot be
	 * parsed.
	 */
	private void processRequestSuccess(String resultJsonStr) {
		hideLoadingDialog();
		if(TextUtils.isEmpty(resultJsonStr)) {
			return ;
		}
		String errorCode = "";
		String message = "";
		try {
			JSONObject sourceJson = new JSONObject(resultJsonStr);
			if (sourceJson.has("errorCode")) {
				errorCode = sourceJson.getString("errorCode");
				if ("ACK".equals(errorCode)) {
					Toast.makeText(this, "更新成功", Toast.LENGTH_SHORT).show();
					finish(); 
					return ;
				}else {
					message = sourceJson.getString("message");
				}
			} else {
				return ;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(TextUtils.isEmpty(message)) {
			message  = "更新失败";
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Toggles a cell: an empty selection becomes "Y", and any other value is cleared to empty. The
	 * grid is then redrawn.
	 */
	private void selectWorktime(int selectedIndex) {
		WeektimeBean bean = clist.get(selectedIndex);
		if(bean != null) {
			if(bean.getSelected().equals("")) {
				bean.setSelected("Y");
			}else {
				bean.setSelected("");
			}
		}
		gridAdapter.notifyDataSetChanged();
	}
	
	static class MyHandler extends Handler {
		/**
		 * Held weakly so that pending messages do not keep a finished activity alive; messages
		 * that arrive after it is gone are dropped.
		 */
		WeakReference<WorkTimeAddActivity> mActivity;

		MyHandler(WorkTimeAddActivity activity) {
			mActivity = new WeakReference<WorkTimeAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final WorkTimeAddActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 2: {
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				activity.processRequestSuccess(resultJsonStr); 
			}
				break;
			case 3: {
				activity.hideLoadingDialog();
				Toast.makeText(activity, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			}
				break;
				
			// The adapter is given this handler; message 1 carries the tapped cell's list index
			// under "selectedIndex".
			case 1: {
				// a grid cell was tapped
				int selectedIndex = msg.getData().getInt("selectedIndex"); 
				activity.selectWorktime(selectedIndex); 
			}
				break; 
			}
		}
	}
	
	
}
