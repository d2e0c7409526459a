/*
 * Binds a list of ActualPatient records to card views that show a name and a subtitle built from
 * relation, sex and age. A checked card is drawn in green. An entry whose full name is "添加" is
 * drawn as a dashed add-card with a plus icon. Rows are recycled through the ViewHolder tag, so
 * each branch resets the visibility, background and colors it changes.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

import java.util.List;

public class ActualPatientAdapter extends BaseAdapter {
    private List<ActualPatient> mData;
    private Context context;
    public ActualPatientAdapter(Context context,List<ActualPatient> data) {
        this.mData = data;
        this.context = context;
    }
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ActualPatient getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getFullName is called on every item without a null check, so each item needs a non-null full
     * name.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_actual_patient, null);
            holder.tvSubTitle = (TextView) convertView.findViewById(R.id.tv_sub_title);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.borderRL = (RelativeLayout) convertView.findViewById(R.id.rl_container);
            holder.plusIv = (ImageView) convertView.findViewById(R.id.iv_plus);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The item is read by position straight from the list passed to the constructor, so that
        // list must not shrink between getCount and getView.
        ActualPatient actualPatient = mData.get(position);
        holder.tvTitle.setText(actualPatient.getFullName());
        String subTitle = actualPatient.getRelationName();
        // The add-card hides the title with INVISIBLE, which keeps its space, and shows the
        // entry's own name as a gray subtitle.
        if (actualPatient.getFullName().equals("添加")) {
            holder.borderRL.setBackground(context.getResources().getDrawable(R.drawable.shape_dash_border));
            holder.tvTitle.setVisibility(View.INVISIBLE);
            holder.plusIv.setVisibility(View.VISIBLE);
            holder.tvSubTitle.setTextColor(context.getResources().getColor(R.color.colorGray9));
            holder.tvSubTitle.setText(actualPatient.getFullName());
        } else {
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.plusIv.setVisibility(View.GONE);
            // A blank sex and a null or non-positive age are skipped. For example, relation
            // "Self", sex "M" and age 30 give "Self | M | 30岁".
            if (!UtilString.isBlank(actualPatient.getSex())) {
                subTitle += " | " + actualPatient.getSex();
            }
            if (actualPatient.getAge() != null && actualPatient.getAge() > 0) {
                subTitle += " | " + actualPatient.getAge() + "岁";
            }
            holder.tvSubTitle.setText(subTitle);
            // A null checked flag counts as unchecked; only the value 1 selects the green border
            // and text.
            if (actualPatient.getChecked() != null && actualPatient.getChecked() == 1) {
                holder.borderRL.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner2));
                holder.tvTitle.setTextColor(context.getResources().getColor(R.color.green_default));
                holder.tvSubTitle.setTextColor(context.getResources().getColor(R.color.green_default));
            } else {
                holder.borderRL.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner2));
                holder.tvTitle.setTextColor(context.getResources().getColor(R.color.chat_input_text_gray));
                holder.tvSubTitle.setTextColor(context.getResources().getColor(R.color.colorGray9));
            }
        }

        return convertView;
    }

    /**
     * Holds the four child views, which are looked up once per inflated row.
     */
    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubTitle;
        RelativeLayout borderRL;
        ImageView plusIv;
    }

}
