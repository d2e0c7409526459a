/*
 * Shows a prescribed drug list in which each row gives the drug's name, its usage, and its
 * quantity with unit. Rows are recycled through a holder kept in the view's tag. Only getCount and
 * getView read the list: getItem returns null and getItemId returns 0 for every position, so
 * callers must reach a Drug through their own copy of the list.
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

public class DrugAdapter extends BaseAdapter {
    private List<Drug> list;
    private LayoutInflater inflater;

    private class ViewHolder {
        TextView nameTV;
        TextView usageTV;
        TextView amountTV;
    }

    public DrugAdapter(Context context, List<Drug> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }


    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row gets its three text views looked up once; a recycled row reuses the holder
        // from its tag.
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_precribe_drug_list, null);
            holder = new ViewHolder();
            holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
            holder.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
            holder.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        Drug drug = list.get(position);
        // A null name is shown as blank.
        if (drug.getDrugName() != null) {
            holder.nameTV.setText(drug.getDrugName());
        } else {
            holder.nameTV.setText("");
        }
        // Usage is blank when it is missing or equals the fixed default label, so only a
        // non-default usage is shown.
        String usage = drug.getOpt();
        if (usage == null || usage.equals("常规")) {
            usage = "";
        }
        // Quantity and unit are joined into one string with no separator.
        String amount = drug.getQty() + drug.getUnit();
        holder.usageTV.setText(usage);
        holder.amountTV.setText(amount);
        return convertView;
    }
}
