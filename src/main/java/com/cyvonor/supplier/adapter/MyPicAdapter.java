/*
 * Shows a grid of images from a list of path strings. Each path is appended to a fixed image host
 * prefix and loaded through the hosting `BaseActivity`'s `refreshImageView`. Recycled cells keep
 * their image view in a tagged `ViewHolder`.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonor.supplier.activity.BaseActivity;
import com.cyvonor.supplier.activity.R;

import java.util.List;

public class MyPicAdapter extends BaseAdapter {
    private List<String> list;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The context must be a `BaseActivity`, since `getView` casts it to one to load images.
     */
    public MyPicAdapter(Context context, List<String> list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        if(list != null)
            return list.size();
        return 0;
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The holder is built only for a newly inflated cell and is read back from the tag
        // otherwise.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_pic_grid_item, null);
            viewHolder.picIV = (ImageView) convertView.findViewById(R.id.imageView1);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A failed cast or a bad index is printed here, and the cell is returned without a new
        // image.
        try {
            final String path = list.get(position);
            BaseActivity baseActivity = (BaseActivity)this.context;
            // The path is appended as it stands, with no separator added, so it must carry its own
            // leading slash if one is needed.
            String imgUrl = "http://image.shop.example" + path;
            baseActivity.refreshImageView(viewHolder.picIV, imgUrl);
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
    static class ViewHolder {
        //对象表达item_pic
        ImageView picIV;
        RelativeLayout gridBg;
    }

}
