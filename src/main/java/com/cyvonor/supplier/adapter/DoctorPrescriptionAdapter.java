/*
 * Lists classic prescriptions by name, one line of text per row, using the open-city row layout
 * and its name view. Rows are recycled through a holder kept in each view's tag.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class DoctorPrescriptionAdapter extends BaseAdapter {

    private List<ClassicPrescription> list;
    private Context context;
    private LayoutInflater inflater;
    private CityListHolder viewHolder;

    /**
     * The list is kept by reference, so removeAll also empties the list the caller passed in.
     */
    public DoctorPrescriptionAdapter(Context context, List<ClassicPrescription> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * Empties the list in place; the ListView shows the change only after the adapter is notified.
     */
    public void removeAll() {
        list.clear();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassicPrescription prescription = null;
        // An exception, such as a position past the end, is printed and swallowed, and the view
        // passed in is returned unchanged.
        try {
            prescription = list.get(position);
            if (convertView == null) {
                viewHolder = new CityListHolder();
                convertView = inflater.inflate(R.layout.adaptor_opencity, null);
                viewHolder.cityNameTV = (TextView) convertView
                        .findViewById(R.id.opencity_tv_cityname);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CityListHolder) convertView.getTag();
            }
            if (prescription != null) {
                viewHolder.cityNameTV.setText(prescription.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class CityListHolder {
        TextView cityNameTV = null;
    }
}
