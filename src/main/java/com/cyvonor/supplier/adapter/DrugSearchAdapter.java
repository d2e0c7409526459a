/*
 * Shows Drug search results, one row each with the drug name and, when a price is known, the unit
 * price.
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

//搜索药品列表适配器
public class DrugSearchAdapter extends BaseAdapter {

    private List<Drug> drugList;
    private LayoutInflater inflater;

    public DrugSearchAdapter(Context context,List<Drug> drugList) {

        inflater = LayoutInflater.from(context);
        this.drugList = drugList;
    }

    @Override
    public int getCount() {

        // A null list counts as empty.
        if (drugList != null) {

            return drugList.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {

        // Positions past the end return null instead of throwing.
        if (position < drugList.size()) {

            return drugList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are inflated once and reused through the ViewHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_drug, null);

            holder = new ViewHolder();

            holder.nameTV = (TextView)convertView.findViewById(android.support.v4.R.id.text);
            holder.unitPriceTV = (TextView)convertView.findViewById(R.id.tv_unit_price);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        Drug drug = drugList.get(position);
        holder.nameTV.setText(drug.getDrugName());

        // Only a positive price is shown, e.g. 12.5 with unit g as 12.5元/g; otherwise the text is
        // cleared, so a reused row does not keep an old price.
        if (drug.getUnitPrice() != null && drug.getUnitPrice() > 0) {
            holder.unitPriceTV.setText(drug.getUnitPrice() + "元/" + drug.getUnit());
        }else {
            holder.unitPriceTV.setText("");
        }
        
        return convertView;
    }

    private class ViewHolder {

        TextView nameTV;
        TextView unitPriceTV;
    }
}
