/*
 * Lists group members as rows split into a full-width left area holding the name and a 67 dp right
 * area, each row recycled through a ViewHolder kept in the view tag. A tap on the right area
 * passes the row position to the listener set through setRightItemClickListener. The listener is
 * looked up at click time, so it may be set after the rows are drawn.
 */
package com.cyvonor.supplier.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.DisplayUtil;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {

	private List<Patient> mData;
	private onRightItemClickListener mListener;

	public GroupMemberAdapter(List<Patient> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Patient getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),R.layout.adapter_item_group_member, null);
			holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_member_icon);
			holder.tvName = (TextView)convertView.findViewById(R.id.tv_member_name);
			holder.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
			holder.item_right = (RelativeLayout)convertView.findViewById(R.id.item_right);
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder) convertView.getTag();
		}
		// 重新给左边的Item布局
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// Layout params are reset on every bind, so each recycled row keeps a full-width left area
		// and a right area fixed at 67 dp converted to pixels.
		holder.item_left.setLayoutParams(lp1);
		// 重新给右边的Item布局
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(DisplayUtil.dip2px(parent.getContext(),67), LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_right.setLayoutParams(lp2);

		// A new click listener is set on each bind, so it captures this row's position and not the
		// one the recycled view last showed.
		Patient patient = mData.get(position);
		// 右侧布局点击事件
		holder.item_right.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});
		holder.tvName.setText(patient.getFullName());

		return convertView;
	}

	// 缓存item中的控件
	static class ViewHolder{
		ImageView ivIcon;
		TextView tvName;
		RelativeLayout item_left;
		RelativeLayout item_right;
	}

	/**
	 * Callback for taps on a row's right area; it receives the tapped view and the row position.
	 */
	public interface onRightItemClickListener { 
		void onRightItemClick(View v, int position);
	}

	public void setRightItemClickListener(onRightItemClickListener listener) { 
		mListener = listener;
	} 
}
