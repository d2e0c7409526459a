/*
 * Caches the child views of one inflated list row. getInstance either inflates the layout and
 * stores a new holder as the row's tag, or reads the holder back from a recycled row. getView then
 * finds each child by id once and serves it from a SparseArray afterwards.
 */
package com.cyvonor.supplier.activity.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

public class ViewHolder2 {
    private View mViewItem;
    private static ViewHolder2 mViewHolder;
    private SparseArray mSparseArray = new SparseArray();


    private ViewHolder2(View viewItem) {
        mViewItem = viewItem;
    }

    /**
     * 获得ViewHolder的实例化对象
     */
    public static ViewHolder2 getInstance(View convertView, Context mContext, int layoutId) {
        if (convertView == null) {
            convertView = View.inflate(mContext, layoutId, null);
            // The new holder is kept in the static field as well as in the row tag.
            mViewHolder = new ViewHolder2(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder2) convertView.getTag();
        }
        return mViewHolder;
    }

    /**
     * 获得控件
     */
    public View getView(int ViewId) {
        View rootView = (View) mSparseArray.get(ViewId);
        if (rootView == null) {
            rootView = mViewItem.findViewById(ViewId);
            mSparseArray.put(ViewId, rootView);
        }
        return rootView;
    }


    public View getRootView() {
        return mViewItem;
    }


}
