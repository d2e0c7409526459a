/*
 * Shows a list of City names, one TextView per row, reusing recycled rows through a CityListHolder
 * stored as the view tag. The list can be cleared or appended to through removeAll and addItem,
 * which change the shared ArrayList directly. An AsyncProgressLoader is created with the adapter
 * and exposed through a getter, and MyCallBack turns loader progress into a bar position and a
 * percentage label.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.model.City;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.AsyncProgressLoader;

import java.util.ArrayList;

public class OpenCityAdapter extends BaseAdapter{

	private ArrayList<City> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * A single holder field reassigned on every getView call; it only refers to the row currently
	 * being bound.
	 */
	private CityListHolder viewHolder;
	AsyncProgressLoader asyncProgressLoader;

	public OpenCityAdapter(Context context, ArrayList<City> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		asyncProgressLoader = new AsyncProgressLoader();
	}
	public AsyncProgressLoader getAsyncProgressLoader() {
		return asyncProgressLoader;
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
		// Changes the list only; the ListView redraws after notifyDataSetChanged is called.
		this.list.clear();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	//添加一个子项
	public void addItem(City item)
	{
		this.list.add(item);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		try {
			City item = list.get(position);

			// A recycled row already carries its holder as a tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView != null) {
				viewHolder = (CityListHolder) convertView.getTag();
			}else{
				viewHolder = new CityListHolder();
				convertView = inflater.inflate(R.layout.adaptor_opencity, null);
				viewHolder.cityNameTV = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
			
				convertView.setTag(viewHolder);
			}
			if(item!=null){
				viewHolder.cityNameTV.setText(item.getCityName());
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
		TextView cityNameTV = null;
		
	}
	
	class MyCallBack implements AsyncProgressLoader.Callback {

		@Override
		public void loaded(final Integer total, final Integer i, final ProgressBar pb, final TextView tv) {
			if(pb!=null && tv!=null){
				pb.setProgress(i);
				// Integer arithmetic over a fixed 150: i = 75 gives 7500/150, shown as "50%", and
				// i = 149 gives "99%"; total is not used.
				tv.setText(i*100/150+"%");
			}
		}

	}
}
