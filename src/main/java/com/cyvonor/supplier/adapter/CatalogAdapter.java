/*
 * Shows catalog names as a side menu. The name equal to selectedItem is drawn on white with green
 * text and its divider hidden; the rest are drawn on gray with a visible divider. setSelectedItem
 * changes the match used at the next binding. A bgColor of "white" paints every row's background
 * white after the selection styling.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> list;
	private String selectedItem;
	private String bgColor;
	private Context context;
	public CatalogAdapter(Context context, List<String> list, String selectedItem, String bgColor) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.selectedItem = selectedItem;
		this.bgColor = bgColor;
		this.context = context;
	}
	public void setSelectedItem(String selectedItem) {
		this.selectedItem = selectedItem;
	}

	@Override
	public int getCount() {
		if(list!=null) {
			return list.size();
		}
		else {
			return 0;
		}
	}

	/**
	 * getItem and getItemId return fixed values for every position, so a click handler must read
	 * the name from its own copy of the list.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_catalog_list, null);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView
					.findViewById(R.id.catalog_name_tv);
			holder.bgLL = (LinearLayout) convertView
					.findViewById(R.id.catalog_ll);
			holder.lineLL = (LinearLayout) convertView
					.findViewById(R.id.catalog_line_ll);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The comparison calls name.equals, so a null entry in the list would throw here, while a
		// null selectedItem simply matches nothing.
		String name = list.get(position);
			holder.nameTV.setText(name);
		if(name.equals(selectedItem)) {
			holder.lineLL.setVisibility(View.INVISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.green_default));
		}
		else {
			holder.lineLL.setVisibility(View.VISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.background_gray5));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.c7));
		}
		// This runs last, so with bgColor "white" selected and unselected rows differ only by text
		// color and divider.
		if(!UtilString.isBlank(bgColor)){
			if(bgColor.equals("white")){
				holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
		}
		return convertView;
	}

	private class ViewHolder {
		TextView nameTV;
		LinearLayout lineLL;
		LinearLayout bgLL;
	}
}
