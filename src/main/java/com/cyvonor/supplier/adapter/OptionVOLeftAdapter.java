/*
 * Renders the left-column rows and picks the highlighted one by comparing each OptionVO against
 * the stored name or value. The caller changes the choice through setSelectedItem and then
 * triggers a redraw, after which getView recomputes every visible row.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.activity.R;

import java.util.ArrayList;

/**
 * 左右两栏选择中的左栏（如省份）：选中的一项白底绿字，其余透明底深色字（显出列表的灰底）。
 * 选中项按名称匹配，或按 val（不为空时）匹配。
 */
public class OptionVOLeftAdapter extends BaseAdapter {

	private final ArrayList<OptionVO> list;
	private final LayoutInflater inflater;
	private final Context context;
	private String selectedName;
	private String selectedVal;

	public OptionVOLeftAdapter(Context context, ArrayList<OptionVO> list, String selectedName, String selectedVal) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.selectedName = selectedName;
		this.selectedVal = selectedVal;
	}

	/**
	 * 按名称选中一项（调用方再 notifyDataSetChanged）
	 */
	public void setSelectedItem(String name) {
		this.selectedName = name;
		// Clearing the value means only the new name selects a row; otherwise the value from the
		// constructor could still highlight the old item as well.
		this.selectedVal = null;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_option_vo, null);
		}
		TextView nameTV = (TextView) convertView.findViewById(R.id.tv_name);
		OptionVO item = list.get(position);
		nameTV.setText(item.getName());
		boolean selected = isSelected(item);
		// Background and text colour are set in both states because a recycled row may still carry
		// the previous highlight.
		convertView.setBackgroundColor(context.getResources().getColor(selected ? R.color.white : R.color.transparent));
		nameTV.setTextColor(context.getResources().getColor(selected ? R.color.green_default : R.color.text_dark));
		return convertView;
	}

	private boolean isSelected(OptionVO item) {
		if (selectedName != null && selectedName.equals(item.getName())) {
			return true;
		}
		// A null or empty value never matches, so when only a name is given, rows are chosen by
		// name alone.
		return selectedVal != null && selectedVal.length() > 0 && selectedVal.equals(item.getVal());
	}
}
