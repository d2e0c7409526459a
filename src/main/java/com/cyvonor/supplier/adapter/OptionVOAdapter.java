/*
 * Lists OptionVO names in single-TextView rows, recycling rows through a holder kept as the view
 * tag, with removeAll and addItem editing the backing ArrayList in place.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.activity.R;

import java.util.ArrayList;

public class OptionVOAdapter extends BaseAdapter{

	private ArrayList<OptionVO> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * A shared holder field, overwritten for each row being bound.
	 */
	private CityListHolder viewHolder;

	public OptionVOAdapter(Context context, ArrayList<OptionVO> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		if(list!=null){
			return list.size();
		}
		return 0;
	}
	
	//删除所有子项
	public void removeAll()
	{
		// Only the list changes; the view refreshes after notifyDataSetChanged.
		this.list.clear();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	//添加一个子项
	public void addItem(OptionVO item)
	{
		this.list.add(item);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		try {
			OptionVO item = list.get(position);

			// Recycled rows reuse the holder from their tag; new rows inflate adaptor_option_vo
			// and store a fresh holder.
			if (convertView != null) {
				viewHolder = (CityListHolder) convertView.getTag();
			}else{
				viewHolder = new CityListHolder();
				convertView = inflater.inflate(R.layout.adaptor_option_vo, null);
				viewHolder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			
				convertView.setTag(viewHolder);
			}
			// A null entry leaves a recycled row showing whatever name it last had.
			if(item!=null){
				viewHolder.nameTV.setText(item.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	class CityListHolder {
		TextView nameTV = null;
		
	}
}
