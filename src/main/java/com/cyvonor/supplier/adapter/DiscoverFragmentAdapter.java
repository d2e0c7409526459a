/*
 * Binds a list of discover entries to rows inflated from adapter_discover_item, showing each
 * bean's title, icon resource and unread flag. Rows are recycled through a ViewHolder kept as the
 * view's tag, so the child lookups run only when a new row is inflated.
 */
package com.cyvonor.supplier.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class DiscoverFragmentAdapter extends BaseAdapter {

	/**
	 * Caches the three child views of one row so that a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView tvTitle;
		ImageView ivIcon;
		ImageView ivUnRead;
	}

	private List<DiscoverFragmentItemBean> mData;

	public DiscoverFragmentAdapter(List<DiscoverFragmentItemBean> mData) {
		this.mData = mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public DiscoverFragmentItemBean getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available; otherwise the holder tagged onto
		// the row at its first inflation is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.adapter_discover_item, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.ivUnRead = (ImageView) convertView
					.findViewById(R.id.iv_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DiscoverFragmentItemBean bean = mData.get(position);

		holder.tvTitle.setText(bean.getTitle());
		holder.ivIcon.setBackgroundResource(bean.getIconID());
		// The unread marker is set in both branches because a recycled row may still show the
		// previous item's state.
		if (bean.isHasUnRead()) {
			holder.ivUnRead.setVisibility(View.VISIBLE);
		} else {
			holder.ivUnRead.setVisibility(View.GONE);
		}

		return convertView;
	}

}
