/*
 * Binds each JoinedPatientGroup in the caller's list to one row by position. The adapter keeps the
 * list reference rather than a copy, so after an item's joined state changes, the caller must call
 * notifyDataSetChanged for the tick to update.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.JoinedPatientGroup;
import com.cyvonor.supplier.activity.R;

import java.util.List;

/**
 * 患者可加入的分组列表：每行为分组名和勾选标记（已加入为绿色勾），点击切换由调用方处理
 */
public class JoinPatientGroupAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<JoinedPatientGroup> list;

	public JoinPatientGroupAdapter(Context context, List<JoinedPatientGroup> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so the name and the icon are both set on every call. Inflating against
		// parent with attachToRoot false keeps the row's layout params.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_group_select, parent, false);
		}
		JoinedPatientGroup group = list.get(position);
		((TextView) convertView.findViewById(R.id.opencity_tv_cityname)).setText(group.getGroupName());
		((ImageView) convertView.findViewById(R.id.check_icon_iv))
				.setImageResource(group.isJoined() ? R.drawable.selected_green : R.drawable.unselected);
		return convertView;
	}
}
