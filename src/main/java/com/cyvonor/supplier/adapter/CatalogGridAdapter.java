/*
 * Binds DrugCatalog entries to grid cells labelled by catalog name. The cell whose name equals
 * selectedItem gets green text and border; the rest are gray. The data list and the selection can
 * be replaced through their setters, and cells show the change only when they are bound again.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.DrugCatalog;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class CatalogGridAdapter extends BaseAdapter {
	private List<DrugCatalog> mData;

	public String getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(String selectedItem) {
		this.selectedItem = selectedItem;
	}

	private String selectedItem;
	private Context context;

	public CatalogGridAdapter(Context context, List<DrugCatalog> data, String selectedItem) {
		this.mData = data;
		this.context = context;
		this.selectedItem = selectedItem;
	}

	public List<DrugCatalog> getmData() {
		return mData;
	}

	public void setmData(List<DrugCatalog> mData) {
		this.mData = mData;
	}

	@Override
	public int getCount() {
		if (mData != null) {
			return mData.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (mData != null) {
			return mData.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (mData != null) {
			// The item id is the catalog id passed through Long.valueOf, so getItemId returns
			// catalog ids rather than positions.
			return Long.valueOf(mData.get(position).getCatalogId());
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(), R.layout.adapter_catalog_grid_item, null);
			holder.tvAdvice = (TextView) convertView.findViewById(R.id.tv_advice);
			holder.rlAdvice = (RelativeLayout) convertView.findViewById(R.id.rl_advice_bg);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DrugCatalog drugCatalog = mData.get(position);
		holder.tvAdvice.setText(drugCatalog.getCatalogName());
		// A null selection is replaced with an empty string in the field itself. After any row is
		// bound, getSelectedItem returns "" instead of null, and no cell is highlighted unless a
		// catalog name is empty.
		if(selectedItem == null){
			selectedItem = "";
		}
		// Matching is by name, so several catalogs that share a name are all highlighted.
		if (selectedItem.equals(drugCatalog.getCatalogName())) {
			holder.tvAdvice.setTextColor(context.getResources().getColor(R.color.green_default));
			holder.rlAdvice.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_no_corner));
		} else {
			holder.tvAdvice.setTextColor(context.getResources().getColor(R.color.c7));
			holder.rlAdvice.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_no_corner));
		}
		return convertView;
	}

	static class ViewHolder {
		TextView tvAdvice;
		RelativeLayout rlAdvice;
	}

}
