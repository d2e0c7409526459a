/*
 * Draws a schedule grid of WeektimeBean cells, switching between a marker image and a text label
 * according to each cell's work time type. "expert" and "normal" cells show the marker and hide
 * the label. "week" and "ampm" cells show the label and hide the marker. An empty type hides the
 * marker and leaves the label's visibility as the recycled view had it. Every cell gets its title,
 * black text and the bordered background, whatever its type.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.WeektimeBean;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class WorktimeGridAdapter extends BaseAdapter {
    private Context context;

    private List<WeektimeBean> mData;

    public WorktimeGridAdapter(Context context, List<WeektimeBean> data) {
        this.mData = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WeektimeBean getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        int viewPos = position;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(parent.getContext(), R.layout.adapter_worktime_grid_item, null);

            holder.tvWorktimeType = (TextView) view.findViewById(R.id.tv_worktime_type);
            holder.rlWorktimeBg = (RelativeLayout) view.findViewById(R.id.rl_worktime_bg);
            holder.ivSelected = (ImageView) view.findViewById(R.id.iv_selected);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        WeektimeBean weektimeBean = mData.get(viewPos);
        String workTimeType = weektimeBean.getWorkTimeType();
        // The colour and border drawable are looked up from resources on every bind, then applied
        // below to the text and the cell background.
        int colorBlack = context.getResources().getColor(R.color.black);
        Drawable drawable = context.getResources().getDrawable(R.drawable.shape_item_border);
        // An empty type hides the marker, so a recycled view does not keep the previous cell's
        // marker.
        if (workTimeType.equals("")) {
            holder.ivSelected.setVisibility(View.INVISIBLE);
        } else {
            // "expert" and "normal" get the same visibility here; WorktimeListAdapter's
            // genWorktime sets which one a cell holds. A type outside the five handled values
            // changes no visibility.
            if (workTimeType.equals("expert")) {
                holder.ivSelected.setVisibility(View.VISIBLE);
                holder.tvWorktimeType.setVisibility(View.INVISIBLE);
            } else if (workTimeType.equals("normal")) {
                holder.ivSelected.setVisibility(View.VISIBLE);
                holder.tvWorktimeType.setVisibility(View.INVISIBLE);
            } else if (workTimeType.equals("week")) {
                holder.ivSelected.setVisibility(View.INVISIBLE);
                holder.tvWorktimeType.setVisibility(View.VISIBLE);
            } else if (workTimeType.equals("ampm")) {
                holder.ivSelected.setVisibility(View.INVISIBLE);
                holder.tvWorktimeType.setVisibility(View.VISIBLE);
            }
        }

        // The title is set even on marker cells. There the label is INVISIBLE rather than GONE, so
        // it still takes its space in the cell.
        holder.tvWorktimeType.setText(weektimeBean.getTitle());
        holder.tvWorktimeType.setTextColor(colorBlack);
        holder.rlWorktimeBg.setBackground(drawable);

        return view;
    }

    static class ViewHolder {
        TextView tvWorktimeType;
        RelativeLayout rlWorktimeBg;
        ImageView ivSelected;
    }
}
