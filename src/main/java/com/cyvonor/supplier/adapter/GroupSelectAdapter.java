/*
 * Lists patient groups with their member counts and a check icon whose state comes from the shared
 * flagMap, keyed by group name. Rows are recycled with a PatientHolder kept in the view tag.
 * getMap returns the same map object, so the caller reads and changes the same selection the list
 * draws.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.PatientGroup;
import com.cyvonor.supplier.activity.R;

import java.util.HashMap;
import java.util.List;

public class GroupSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PatientGroup> list;
	private PatientHolder viewHolder;
	public HashMap<String, Integer> flagMap;// 存储勾选的群组信息 <String，Integer>(groupName,勾选状态)


	public GroupSelectAdapter(Context context, List<PatientGroup> list, HashMap<String, Integer> flagMap) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.flagMap = flagMap;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}


	@Override
	public long getItemId(int i) {
		return 0;
	}


	public int getItemViewType(int position) {
		return 1;
	}

	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_group_select, null);
		}

		viewHolder = (PatientHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new PatientHolder();
			viewHolder.doctorName = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
			viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_icon_iv);
			convertView.setTag(viewHolder);
		}
		try {
			PatientGroup patientGroup = list.get(position);
			// Each row reads as the group name followed by its member count in parentheses.
			viewHolder.doctorName.setText(patientGroup.getGroupName()+ "(" + patientGroup.getNumber() + ")");

			// 对checkBox勾选的操作
			if (flagMap.containsKey(patientGroup.getGroupName())) {

				// Value 1 shows the grey selected icon and 2 shows the check icon; a group missing
				// from the map shows the unselected icon.
				switch (flagMap.get(patientGroup.getGroupName())) {
					case 1:
						viewHolder.checkBox.setImageResource(R.drawable.selected_gray);
						break;
					case 2:
						viewHolder.checkBox.setImageResource(R.drawable.icon_gou3x);
						break;
				}
			} else {
				viewHolder.checkBox.setImageResource(R.drawable.unselected);
			}

		} catch (Exception e) {
			// Errors while binding are printed, and the row is returned as far as it was filled.
			e.printStackTrace();
		}
		return convertView;
	}


	public class PatientHolder {
		TextView doctorName = null;
		ImageView checkBox = null;
	}

	public HashMap<String, Integer> getMap() {
		return flagMap;
	}

}
