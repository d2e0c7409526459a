/*
 * Shows a read-only list of Drug rows, each with name, usage and quantity joined to unit, in the
 * unmodifiable prescription layout. A null list yields zero rows, and getItem and getItemId return
 * fixed placeholders.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class PrescribeDoneAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Drug> list;
	public PrescribeDoneAdapter(Context context, List<Drug> list){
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
		TextView amountTV;
	}
	
	@Override
	public View getView(int arg0, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// Each new row view gets its three TextViews looked up once and stored as its tag, so
			// recycled rows skip findViewById.
			convertView = inflater.inflate(R.layout.adaptor_precribe_drug_unmodifiable, null);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			holder.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Drug drug = list.get(arg0);
		if(drug.getDrugName()!=null){
			holder.nameTV.setText(drug.getDrugName());
		}else{
			holder.nameTV.setText("");
		}
		// Name and usage are cleared when null, so a recycled row does not keep the previous
		// drug's text.
		if(drug.getOpt()!=null){
			holder.usageTV.setText(drug.getOpt());
		}else{
			holder.usageTV.setText("");
		}
		// Quantity and unit are joined with no separator, e.g. qty 3 and unit "g" give "3g".
		holder.amountTV.setText(drug.getQty() + drug.getUnit());
		
		return convertView;
	}

}
