/*
 * Shows patient groups as rows with a name-and-count label, a left area filling the row and a
 * right area of fixed width. Clicks on the right area go to an optional onRightItemClickListener
 * with the row's position, set through setRightItemClickListener. Rows are recycled through a
 * holder kept as the view tag.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.PatientGroup;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class PatientGroupAdapter extends BaseAdapter {

	private List<PatientGroup> list;
	private LayoutInflater inflater;

	public PatientGroupAdapter(Context context, List<PatientGroup> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_patient_group, null);
			holder = new ViewHolder();
			// The group label is looked up under the id opencity_tv_cityname in
			// adaptor_patient_group.
			holder.groupName = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
			holder.leftView = (RelativeLayout) convertView.findViewById(R.id.item_left);
			holder.rightView = (RelativeLayout) convertView.findViewById(R.id.item_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Layout params are rebuilt on every bind: the left view fills the row and the right view
		// is 150 pixels wide, since LayoutParams sizes are in pixels.
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.leftView.setLayoutParams(leftParams);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.rightView.setLayoutParams(rightParams);

		if (list.size() > 0) {
			// The label is the name followed by the count in parentheses, e.g. "Family(3)".
			holder.groupName.setText(list.get(position).getGroupName() + "(" + list.get(position).getNumber() + ")");
		}
		
		// A new listener is set on each bind so a recycled row reports its current position, not
		// the one it was first built for.
		holder.rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, right-area clicks do nothing.
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});

		return convertView;
	}


	private class ViewHolder {
		TextView groupName;
		RelativeLayout leftView;
		RelativeLayout rightView;
	}

	public void setRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	private onRightItemClickListener mListener;

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

}
