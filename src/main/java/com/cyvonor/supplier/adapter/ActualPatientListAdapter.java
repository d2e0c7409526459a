/*
 * Binds ActualPatient records to round cells. A patient with a non-blank full name shows name and
 * relation over a background that rotates through blue, green and orange by position. A blank name
 * turns the cell into a gray add-cell labelled "添加" with a plus icon. Rows are reused through the
 * ViewHolder tag, so each branch sets every view it changes.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

import java.util.List;

public class ActualPatientListAdapter extends BaseAdapter {
    private List<ActualPatient> mData;
    private Context context;
    public ActualPatientListAdapter(Context context,List<ActualPatient> data) {
        this.mData = data;
        this.context = context;
    }
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ActualPatient getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_actual_patient_list, null);
            holder.tvSubTitle = (TextView) convertView.findViewById(R.id.tv_sub_title);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.borderRL = (RelativeLayout) convertView.findViewById(R.id.rl_cycle);
            holder.plusIv = (ImageView) convertView.findViewById(R.id.iv_plus);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Items are read from the list given to the constructor, which the adapter holds by
        // reference.
        ActualPatient actualPatient = mData.get(position);
        // The add-cell is chosen by a blank name, not by the text "添加" as in the card adapter.
        if (!UtilString.isBlank(actualPatient.getFullName())) {
            holder.tvTitle.setText(actualPatient.getFullName());
            String subTitle = actualPatient.getRelationName();
            holder.tvSubTitle.setText(subTitle);
            holder.tvSubTitle.setVisibility(View.VISIBLE);
            // Position is never negative, so mod is 0, 1 or 2 and exactly one color applies. For
            // example, position 4 gives 1 and a green circle, and position 6 gives 0 and blue.
            int mod = position % 3;
            if(mod==0) {
                holder.borderRL.setBackground(context.getResources().getDrawable(R.drawable.cycle_bg_blue));
            }
            else if(mod==1) {
                holder.borderRL.setBackground(context.getResources().getDrawable(R.drawable.cycle_bg_green));
            }
            else if(mod==2) {
                holder.borderRL.setBackground(context.getResources().getDrawable(R.drawable.cycle_bg_orange));
            }
            holder.plusIv.setVisibility(View.GONE);
        } else {
            holder.tvTitle.setText("添加");
            holder.tvSubTitle.setText("");
            // The subtitle is both cleared and set to GONE, so a recycled patient cell leaves
            // neither its relation text nor its spacing behind.
            holder.tvSubTitle.setVisibility(View.GONE);
            holder.plusIv.setVisibility(View.VISIBLE);
            holder.borderRL.setBackground(context.getResources().getDrawable(R.drawable.cycle_no_bg_gray));


        }

        return convertView;
    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubTitle;
        RelativeLayout borderRL;
        ImageView plusIv;
    }

}
