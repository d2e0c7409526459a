/*
 * Binds a list of Drug rows whose amount, unit, unit price and usage are shown read-only, with a
 * delete icon per row and, when isOptEditable is set, a tappable usage label. The usage label
 * opens a bottom picker activity for result, and a delete that empties the list notifies an
 * optional emptyDrugListener.
 */
package com.cyvonor.supplier.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.activity.BottomSelectDialogActivity;
import com.cyvonor.supplier.activity.R;

import java.util.ArrayList;
import java.util.List;

public class PrescribeAdapterZY extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater inflater;
	private List<Drug> list;
	private Activity activity;
	private boolean isOptEditable;
	/**
	 * Optional; when null, emptying the list by delete triggers no callback.
	 */
	private emptyDrugListener listener;

	public void setListener(emptyDrugListener listener) {
		this.listener = listener;
	}

	public PrescribeAdapterZY(Activity activity, List<Drug> list, boolean isOptEditable) {
		this.inflater = LayoutInflater.from(activity);
		this.list = list;
		this.activity = activity;
		this.isOptEditable = isOptEditable;

	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int arg0) {
		if (list != null) {
			return list.get(arg0);
		}else {
			return null;
		}
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	private class ViewHolder {
		ImageView deleteIcon;
		TextView nameTV;
		TextView usageTV;
		TextView amountTV;
		TextView unitTV;
		TextView unitPriceTV;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_precribe_adjust_zy, null);
			holder = new ViewHolder();

			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon_iv);
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			holder.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);
			holder.unitTV = (TextView) convertView.findViewById(R.id.drug_unit_tv);
			holder.unitPriceTV = (TextView) convertView.findViewById(R.id.tv_unit_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(list != null){
			final Drug drug = list.get(position);


			holder.amountTV.setHint("?" + drug.getUnit());
			holder.deleteIcon.setTag(drug);
			holder.deleteIcon.setOnClickListener(this);

			if (drug.getDrugName() != null) {
				holder.nameTV.setText(drug.getDrugName());
			}

			String usage = drug.getOpt();

			// A null or empty usage is shown as the default label, and only non-default labels are
			// drawn in green_default; the default label is drawn in gray2.
			if(TextUtils.isEmpty(usage)){
				usage = "常规";
			}

			holder.usageTV.setText(usage);

			if(!usage.equals("常规")){
				holder.usageTV.setTextColor(activity.getResources().getColor(R.color.green_default));
			}else{
				holder.usageTV.setTextColor(activity.getResources().getColor(R.color.gray2));
			}

			// The price line is shown only for a positive unit price, e.g. price 0.5 with unit "g"
			// gives "0.5元/g"; otherwise it is cleared so a recycled row shows nothing.
			if(drug.getUnitPrice() != null && drug.getUnitPrice() >0){
				holder.unitPriceTV.setText(drug.getUnitPrice()+"元/"+drug.getUnit());
			}else{
				holder.unitPriceTV.setText("");
			}

			holder.usageTV.setTag(drug);
			holder.usageTV.setOnClickListener(this);

			// Without editing rights the usage label is hidden entirely, so its click handler
			// cannot be reached.
			if (isOptEditable) {
				holder.usageTV.setVisibility(View.VISIBLE);
			} else {
				holder.usageTV.setVisibility(View.GONE);
			}


			// The amount shows the bare quantity, and a quantity of 0 or less is shown as empty
			// with the "?"-plus-unit hint.
			if (drug.getQty() > 0) {
				holder.amountTV.setText("" + drug.getQty());
			} else {
				holder.amountTV.setText("");
			}
			if(drug.getUnit() != null){

				holder.unitTV.setText(drug.getUnit());
			}
		}
		            
		return convertView;
	}


	@Override
	public void onClick(View v) {
		Drug d = (Drug) v.getTag();
		switch (v.getId()) {
			case R.id.delete_icon_iv:
				// The empty check runs after the removal and before the rebind, so the listener
				// sees the list already emptied.
				list.remove(d);
				if(listener!=null){
					if(list.size()==0){
						listener.emptyDrug();
					}
				}

				notifyDataSetChanged();

				break;
			case R.id.drug_usage:
				if (isOptEditable) {
					Intent intent = new Intent();
					intent.putExtra("drugId", d.getDrugId());
					// This local list holds the nine picker labels and hides the drug list field
					// inside this case; it is passed under the "list" extra with request code 1.
					ArrayList<String> list = new ArrayList<>();
					list.add("常规");
					list.add("先煎");
					list.add("后下");
					list.add("包煎");
					list.add("另煎");
					list.add("烊化");
					list.add("冲服");
					list.add("另包");
					list.add("打粉");
					intent.putStringArrayListExtra("list",list);
					intent.setClass(activity, BottomSelectDialogActivity.class);
					activity.startActivityForResult(intent, 1);
				}
				break;

			default:
				break;
		}
	}

	public interface emptyDrugListener {
		void emptyDrug();
	}
}
