/*
 * Holds a conversation list and a patient lookup map for a list view. On construction it seeds the
 * shared ImageCache with two icons decoded from app drawables, stored under the keys "defaultIcon"
 * and "patientreport". Each key is decoded only when the cache returns null for it, so several
 * adapters reuse one bitmap per key. A right-item click listener can be registered and is kept in
 * mListener. ViewHolder groups the row widgets for a left part and a right part.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ImageCache;

import java.util.HashMap;
import java.util.List;

public class SwipeAdapter extends BaseAdapter {
    private Context context;
    private Handler handler;
    private List<Object> conversationList;
    HashMap<String, Patient> patientMap;
    private onRightItemClickListener mListener = null;

    public SwipeAdapter(Context context, Handler handler, List<Object> conversationList,
                        HashMap<String, Patient> patientMap) {
        this.context = context;
        this.handler = handler;
        this.conversationList = conversationList;
        this.patientMap = patientMap;
        // Decoding is skipped when the key already has a bitmap, so the BitmapFactory cost is paid
        // once per key across every instance that shares the singleton cache.
        if (ImageCache.getInstance().getBitmap("defaultIcon") == null) {
            ImageCache.getInstance().save("defaultIcon", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man));
        }
        if (ImageCache.getInstance().getBitmap("patientreport") == null) {
            ImageCache.getInstance().save("patientreport", BitmapFactory.decodeResource(context.getResources(), R.drawable.patient_report_icon));
        }
    }

    /**
     * Returns the same list reference passed to the constructor, so a caller that changes it
     * changes this adapter's data.
     */
    public List<Object> getAllData() {
        return conversationList;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    /**
     * Only the last listener set is kept; passing null clears it.
     */
    public void setOnRightItemClickListener(onRightItemClickListener listener) {
        mListener = listener;
    }

    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    static class ViewHolder {
        RelativeLayout item_left;
        RelativeLayout item_right;
        ImageView doctorIcon;
        TextView doctorNameTV;
        TextView userInfoTV;
        TextView lastMessageTV;
        TextView lastTimeTV;
        TextView newMessageIcon;
        ImageView divider;
    }

}
