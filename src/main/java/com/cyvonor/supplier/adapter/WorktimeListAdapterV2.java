/*
 * Builds the schedule list, one row per hospital entry, where each row shows the hospital name
 * above a 32-cell grid. For each row, initGridView lays out a fixed skeleton of header and label
 * cells and indexes the entry's schedule details by day and period. genWorktime then marks each
 * matching cell as expert or normal before the cells go to a WorktimeGridAdapter. The adapter
 * keeps the caller's list reference, so addItem and removeAll change that same list.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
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
import com.cyvonor.supplier.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 排班列表界面适配类
 *
 */
public class WorktimeListAdapterV2 extends BaseAdapter{
	
	private LayoutInflater inflater;
	private WorktimeHolder viewHolder = null;
	private DoctorWorktime worktime=null;
	private Context context;
	private List<DoctorWorktime> list = null;
	
	public WorktimeListAdapterV2(Context context, List<DoctorWorktime> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		if(list != null){
			return list.size();
		}
		return 0;
	}
	
	/**
	 * 移除所有
	 */
	public void removeAll(){
		list.clear();
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 增加一项
	 * @param worktime
	 */
	public void addItem(DoctorWorktime worktime){
		list.add(worktime);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and the passed convertView is not reused; if
		// fetching the item or inflating fails, the incoming convertView is returned unchanged.
		try{
			worktime = list.get(position);
			viewHolder = new WorktimeHolder();
			convertView = inflater.inflate(R.layout.adaptor_worktime_list_v2, null);
		}catch(Exception e){
			e.printStackTrace();
			return convertView;
		}
		try{
			viewHolder.gridView = (GridView)convertView.findViewById(R.id.gv_worktime);
			viewHolder.nameTV = (TextView)convertView.findViewById(R.id.tv_hospital_name);
			// The tag holds the row position, not the holder.
			convertView.setTag(position);
			if(worktime != null){
				WorktimeGridAdapter adapter = initGridView(worktime);
				viewHolder.gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				viewHolder.nameTV.setText(worktime.getHospitalName());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * 初始化gridview
	 * @param worktime
	 */
	private WorktimeGridAdapter initGridView(DoctorWorktime worktime) {
		// The 32 cells read as four rows of eight: index 0 is the corner label, 1-7 are the day
		// headers, and 8, 16 and 24 start the three period rows, whose other seven cells begin
		// blank.
		List<WeektimeBean> list = new ArrayList<WeektimeBean>();
		for(int i = 0;i < 32;i++){
			if(i==0){
				list.add(new WeektimeBean("ampm","\u6392\u73ed"));
			}
			else if(i>=1 && i<=7){
				String text="";
				switch (i){
					case 1:text="\u4e00";break;
					case 2:text="\u4e8c";break;
					case 3:text="\u4e09";break;
					case 4:text="\u56db";break;
					case 5:text="\u4e94";break;
					case 6:text="\u516d";break;
					case 7:text="\u65e5";break;
				}
				list.add(new WeektimeBean("week","\u5468"+text));
			}
			else if(i==8){
				list.add(new WeektimeBean("ampm","\u4e0a\u5348"));
			}
			else if(i==16){
				list.add(new WeektimeBean("ampm","\u4e0b\u5348"));
			}
			else if(i==24){
				list.add(new WeektimeBean("ampm","\u665a\u4e0a"));
			}
			else{
				list.add(new WeektimeBean("",""));
			}
		}

		List<WorktimeDetail> worktimes = worktime.getWorktimes();
		Map<String,WorktimeDetail> timeMap = new HashMap<String,WorktimeDetail>();
		for(WorktimeDetail d : worktimes){
			// Day numbers shift down by one and anything at or below zero wraps to 7, e.g. week 1
			// gives 0 and becomes 7, week 2 gives 1; keys look like "7_2", and a later detail with
			// the same day and period replaces an earlier one.
			Integer week = d.getWeek()-1;
			if(week.intValue() <= 0){
				week = 7;
			}
			timeMap.put(week.intValue()+"_"+d.getAmpm(), d);
		}
		
		//设置每天的医生排班状态
		for(int i=1;i<=7;i++){
			genWorktime(i,list,timeMap);
		}
		return new WorktimeGridAdapter(context, list);
	}

	/**
	 * 根据排班数据设置某一天各时段的班次类型
	 * @param dow
	 * @param list
	 * @param workTimeMap
	 */
	private void genWorktime(int dow, List<WeektimeBean> list,Map<String,WorktimeDetail> workTimeMap) {
		for(int ampm = 1;ampm <= 3;ampm++){//ampm为1是上午，为2是下午，为3是晚上
			WorktimeDetail workTimeBean = workTimeMap.get(dow+"_"+ampm);//某一天的上午、下午或者晚上是否有班次
			int index = ampm*8+dow;//每个班次在工作时间列表中的顺序号
			// Each period row starts at a multiple of 8 and the day columns sit at offsets 1-7, so
			// ampm 2 with dow 3 gives index 19, the cell under day header 3 in the row labelled at
			// 16.
			WeektimeBean worktimeItem = list.get(index);
			if(worktimeItem != null && workTimeBean != null ){//在该日期时间段有班次
				if(workTimeBean.getExport().intValue() == 1){
					//专家门诊班次与普通门诊班次分别标记
					worktimeItem.setWorkTimeType("expert");
				}else{
					// Any export value other than 1 counts as normal; cells with no matching
					// detail keep the type the bean starts with.
					worktimeItem.setWorkTimeType("normal");
				}
			}
		}
	}
	
	/**
	 * Only gridView and nameTV are filled in getView.
	 */
	class WorktimeHolder{
		GridView gridView = null;
		LinearLayout llWorktimeEdit = null;
		RelativeLayout llAppointment = null;
		TextView nameTV = null;
	}
	
}
