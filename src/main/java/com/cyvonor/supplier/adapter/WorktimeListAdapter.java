/*
 * Lists a doctor's work times per hospital. Each row holds the hospital name, an embedded weekly
 * grid, and two optional buttons, one for editing the schedule and one for viewing appointments.
 * For each row, initGridView builds a 32-cell list laid out as 4 rows of 8 columns and keys the
 * row's WorktimeDetail entries by weekday and period. genWorktime then marks the matching cells
 * "expert" or "normal", and a new WorktimeGridAdapter is attached. Rows are inflated afresh on
 * every getView call. Any exception during binding is printed, and the row is returned as far as
 * it was built.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.model.WorktimeDetail;
import com.cyvonor.supplier.activity.AppointmentActivity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.supplier.activity.WorkTimeAddActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorktimeListAdapter extends BaseAdapter{
	private List<DoctorWorktime> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Fields shared across calls: getView overwrites both on every bind, so they only ever hold
	 * the last row bound.
	 */
	private WorktimeHolder viewHolder = null;
	private DoctorWorktime worktime = null;

	public WorktimeListAdapter(Context context, List<DoctorWorktime> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public int getCount() {
		if (null != list) {
			return list.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Clears the caller's list in place; the list view shows the change only after
	 * notifyDataSetChanged.
	 */
	public void removeAll(){
		list.clear();
	}

	public Object getItem(int position) {
		return list.get(position);
	}
	
	public void addItem(DoctorWorktime worktime) {
		list.add(worktime);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			worktime = list.get(position);
			// Final copy for the click listeners, so each row's buttons act on their own entry and
			// not on the field that the next bind overwrites.
			final DoctorWorktime item = worktime;
			viewHolder = new WorktimeHolder();

			convertView = this.inflater.inflate(R.layout.adaptor_worktime_list, null);
			viewHolder.gridView = (GridView)convertView.findViewById(R.id.gv_worktime);
			viewHolder.nameTV = (TextView)convertView.findViewById(R.id.tv_hospital_name);
			viewHolder.llWorktimeEdit = (LinearLayout)convertView.findViewById(R.id.ll_worktime_edit);
			viewHolder.llWorktimeEdit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, WorkTimeAddActivity.class);
					intent.putExtra("worktime", item);
					context.startActivity(intent);
				}				
			});
			viewHolder.llAppointment = (RelativeLayout)convertView.findViewById(R.id.rl_appointment);
			viewHolder.llAppointment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, AppointmentActivity.class);
					intent.putExtra("hospitalId", item.getHospitalId() + "");
					context.startActivity(intent);
				}
			});
			// The row view is tagged with its position, not with the holder.
			convertView.setTag(position);
			
			if (null != worktime) {
				WorktimeGridAdapter adapter = initGridView(worktime);
				viewHolder.gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				viewHolder.nameTV.setText(worktime.getHospitalName());

				Integer editWorktime = worktime.getEditWorktime();
				// The edit button shows only when editWorktime is exactly 1. Null or any other
				// value makes it INVISIBLE, so its space is kept.
				if (null == editWorktime || editWorktime != 1){
					viewHolder.llWorktimeEdit.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.llWorktimeEdit.setVisibility(View.VISIBLE);
				}

				Integer showPatientOrders = worktime.getShowPatientOrders();
				if (null != showPatientOrders && showPatientOrders == 1){
					viewHolder.llAppointment.setVisibility(View.VISIBLE);
				} else {
					viewHolder.llAppointment.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private WorktimeGridAdapter initGridView(DoctorWorktime worktime){
		List<WeektimeBean> list = new ArrayList<WeektimeBean>();
		// Index i maps to row i/8 and column i%8. Row 0 is the header, holding a label cell and
		// then the seven week-day cells. Rows 1 to 3 start with their period label, followed by
		// seven empty cells. Example: i=17 is row 2 (second period), column 1 (first weekday).
		for (int i = 0; i < 8*4; i++){
			if (i == 0){
				list.add(new WeektimeBean("ampm", "排班"));
			} else if (i >= 1 &&  i <= 7){
				String weekName = "";
				switch (i){
					case 1:
						weekName = "一";
						break;
					case 2:
						weekName = "二";
						break;
					case 3:
						weekName = "三";
						break;
					case 4:
						weekName = "四";
						break;
					case 5:
						weekName = "五";
						break;
					case 6:
						weekName = "六";
						break;
					case 7:
						weekName = "日";
						break;
				}
				list.add(new WeektimeBean("week", "周" + weekName));
			} else if (i == 8){
				list.add(new WeektimeBean("ampm", "上午"));
			} else if (i == 16){
				list.add(new WeektimeBean("ampm", "下午"));
			} else if (i == 24){
				list.add(new WeektimeBean("ampm", "晚上"));
			} else {
				list.add(new WeektimeBean("", ""));
			}
		}

		List<WorktimeDetail> worktimes = worktime.getWorktimes();
		Map<String, WorktimeDetail> worktimeMap = new HashMap<String, WorktimeDetail>();
		Integer week;
		// getWorktimes must return a non-null list; otherwise the loop throws and getView's catch
		// ends the bind.
		for (WorktimeDetail detail : worktimes){
			// Shifts the week number down by one and maps 0 or less to 7. So 2 becomes column 1
			// and 1 becomes column 7; week 1 with ampm 2 gives the key "7_2".
			week = detail.getWeek() - 1;
			if (week <= 0){
				week = 7;
			}
			// A later detail with the same week and period key replaces an earlier one.
			worktimeMap.put(week + "_" + detail.getAmpm(), detail);
		}

		for (int i = 1; i <= 7; i++){// 监测周x
			genWorktime(i, list, worktimeMap);
		}

		return new WorktimeGridAdapter(context, list);
	}

	private void genWorktime(int oldWeek, List<WeektimeBean> list, Map<String, WorktimeDetail> map){
		WorktimeDetail pm;
		WeektimeBean pmBean;
		for (int i = 1; i <= 3; i++) {// 1 上午，2 下午，3 晚上
			pm = map.get(oldWeek + "_" + i);
			// The cell index is the column plus 8 per period row: oldWeek 3 with i 2 gives
			// 3+16=19, column 3 of the second period row.
			pmBean = list.get(oldWeek + i * 8);
			if (null != pmBean) {
				if (null != pm) {
					// getExport of 1 marks the cell expert and any other value marks it normal.
					// Cells with no matching detail keep the empty type set in initGridView.
					if (pm.getExport() == 1) {
						pmBean.setWorkTimeType("expert");
					} else {
						pmBean.setWorkTimeType("normal");
					}
				}
			}
		}
	}

	class WorktimeHolder {
		GridView gridView = null;
		TextView nameTV = null;
		LinearLayout llWorktimeEdit = null;
		RelativeLayout llAppointment = null;
	}
}
