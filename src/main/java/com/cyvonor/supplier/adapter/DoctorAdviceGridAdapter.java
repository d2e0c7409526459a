/*
 * Lays out advice options in a grid, one cell per AdviceVO showing its title. Selected cells are
 * marked by swapping the cell background and text colour. Cells are recycled through a ViewHolder
 * stored in the view's tag.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.AdviceVO;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class DoctorAdviceGridAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView tvAdvice;
		RelativeLayout rlAdvice;
	}

	private List<AdviceVO> mData;
	private Context context;

	public DoctorAdviceGridAdapter(Context context, List<AdviceVO> mData) {
		this.mData = mData;
		this.context = context;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public AdviceVO getItem(int position) {
		return mData.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Defers to BaseAdapter, so all cells share one view type and any recycled cell can serve
		// any position.
		return super.getItemViewType(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.adapter_advice_grid_item, null);
			holder.rlAdvice = (RelativeLayout) convertView
					.findViewById(R.id.rl_advice_bg);
			holder.tvAdvice = (TextView) convertView
					.findViewById(R.id.tv_advice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AdviceVO advice = mData.get(position);
		holder.tvAdvice.setText(advice.getTitle());
		// An empty selected value draws the plain border with c7 text; any other value draws the
		// blue border with green_default text. Both branches set the background and the colour, so
		// a recycled cell never keeps the other state.
		if (advice.getSelected().equals("")) {
			holder.rlAdvice.setBackgroundResource(R.drawable.shape_item_border);
			holder.tvAdvice.setTextColor(context.getResources().getColor(
					R.color.c7));
		} else {
			holder.rlAdvice
					.setBackgroundResource(R.drawable.shape_item_border_blue);
			holder.tvAdvice.setTextColor(context.getResources().getColor(
					R.color.green_default));
		}

		return convertView;
	}

}
