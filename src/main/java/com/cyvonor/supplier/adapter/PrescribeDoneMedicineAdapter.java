/*
 * Shows a read-only list of Medicine rows, each with the medicine name and quantity joined to
 * unit. A null list yields zero rows, and getItem and getItemId return fixed placeholders.
 */
package com.cyvonor.supplier.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.Medicine;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class PrescribeDoneMedicineAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater inflater;
	private List<Medicine> list;
	private boolean isEditable;
	private Activity activity;
	public PrescribeDoneMedicineAdapter(Activity activity, List<Medicine> list, boolean isEditable){
		this.inflater = LayoutInflater.from(activity);
		this.list = list;
		this.activity = activity;
		this.isEditable = isEditable;
	}
	@Override
	public int getCount() {
		if(list!=null){
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	private class ViewHolder {
		TextView nameTV;
		TextView usageTV;
		TextView dosageTV;
		TextView amountTV;
	}
	
	@Override
	public View getView(int arg0, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// Only the name and amount views are looked up, so these two are the only ViewHolder
			// fields that getView sets.
			convertView = inflater.inflate(R.layout.adaptor_precribe_medicine_unmodifiable, null);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Medicine medicine = list.get(arg0);
		// A null name leaves whatever text the recycled row already had.
		if(medicine.getName()!=null){
			holder.nameTV.setText(medicine.getName());
		}

		
		// Quantity and unit are joined with no separator, e.g. qty 2 and unit "盒" give "2盒".
		holder.amountTV.setText(medicine.getQty() + medicine.getUnit());
		
		return convertView;
	}
	@Override
	public void onClick(View v) {
		
	}

}
