/*
 * Shows a grid of WeektimeBean cells. Cells with a non-empty work time type become tappable
 * selection marks; the rest show their title as a label. A tap does not change the bean; it posts
 * message 1 to the handler with the cell position under "selectedIndex". The mark therefore
 * changes only after a bean's selected value changes and the grid is redrawn.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.WeektimeBean;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class WorktimeAddGridAdapter extends BaseAdapter {
    private Context context;

    private List<WeektimeBean> mData;
    private Handler handler;

    public WorktimeAddGridAdapter(Context context, Handler handler, List<WeektimeBean> data) {
        this.mData = data;
        this.context = context;
        this.handler = handler;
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
    public View getView(final int currentPosition, View view, ViewGroup parent) {
        ViewHolder holder = null;
        int viewPos = currentPosition;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(parent.getContext(), R.layout.adapter_worktime_add_grid_item, null);

            holder.tvWorktimeType = (TextView) view.findViewById(R.id.tv_worktime_type);
            holder.ivSelect = (ImageView) view.findViewById(R.id.iv_check);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        WeektimeBean weektimeBean = mData.get(viewPos);
        // getWorkTimeType and getSelected are compared with equals on the returned value, so both
        // must be non-null.
        if (!weektimeBean.getWorkTimeType().equals("")) {
            holder.tvWorktimeType.setVisibility(View.GONE);
            holder.ivSelect.setVisibility(View.VISIBLE);
            // An empty selected string shows the circle; any other value, not one particular flag,
            // shows the tick.
            if (weektimeBean.getSelected().equals("")) {
                holder.ivSelect.setImageResource(R.drawable.icon_yuan);
            } else {
                holder.ivSelect.setImageResource(R.drawable.icon_gou3x);
            }
            // A new listener is set on every bind, so the posted index always matches the row a
            // recycled view is currently showing.
            holder.ivSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putInt("selectedIndex", currentPosition);
                    handler.sendMessage(msg);
                }
            });
        } else {
            // A label cell leaves the earlier listener on ivSelect, but a GONE view receives no
            // taps.
            holder.tvWorktimeType.setVisibility(View.VISIBLE);
            holder.ivSelect.setVisibility(View.GONE);
            holder.tvWorktimeType.setText(weektimeBean.getTitle());
        }

        return view;
    }

    static class ViewHolder {
        TextView tvWorktimeType;
        ImageView ivSelect;
    }
}
