/*
 * Shows `OptionVO` options as grid cells labelled with their names. A cell is drawn as bordered
 * with c7 text when `getSelected()` is the empty string, and filled with `green_default` and white
 * text otherwise. Recycled cells keep their views in a tagged `ViewHolder`.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class MyArrayAdapter extends BaseAdapter{
    private List<OptionVO> list;
    private LayoutInflater inflater;
    private Context context;

    public MyArrayAdapter(Context context, List<OptionVO> list) {
        this.list = list;
        // Used only to load colors and drawables. Views are inflated from the parent's context.
        this.context = context;
    }

    @Override
    public int getCount() {
        if(list != null)
            return list.size();
        return 0;
    }

    @Override
    public OptionVO getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder viewHolder;
        // The holder is built only for a newly inflated cell. A recycled cell gets its holder back
        // from the tag.
        if(convertView == null){
             viewHolder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_advice_grid_item, null);
             viewHolder.gridBg = (RelativeLayout) convertView.findViewById(R.id.rl_advice_bg);
             viewHolder.itemTV = (TextView) convertView.findViewById(R.id.tv_advice);
             convertView.setTag(viewHolder);
        }else{
             viewHolder = (ViewHolder) convertView.getTag();
         }
         OptionVO advice = list.get(position);
         //设置数据给UI对象
         viewHolder.itemTV.setText(advice.getName());
         // `getSelected()` must not be null. Both branches set background and text color, so a
         // recycled cell never keeps the other state's look.
         if(advice.getSelected().equals("")){
            viewHolder.gridBg.setBackground(context.getResources().getDrawable(R.drawable.shape_item_border));
            viewHolder.itemTV.setTextColor(context.getResources().getColor(R.color.c7));
         }else{
             viewHolder.itemTV.setTextColor(context.getResources().getColor(R.color.white));
             viewHolder.gridBg.setBackgroundColor(context.getResources().getColor(R.color.green_default));
         }
        return convertView;
    }
    static class ViewHolder {
         //对象表达item_text
         TextView itemTV;
        //对象表达item背景
        RelativeLayout gridBg;
     }

}
