/*
 * Lists DiscoverFragmentItemBean entries as an icon plus a title with its price, and loads each
 * icon asynchronously through ImageDownLoader. getView picks the selected or the normal image URL
 * and hands it to refreshImageView. That method tags the ImageView with the URL, so a late
 * download is applied only to a view still showing the same item.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;

import java.util.List;

public class ConsultRewardAdapter extends BaseAdapter {

    private List<DiscoverFragmentItemBean> mData;
    private Context context;
    private ImageDownLoader mImageDownLoader;	//图片异步加载

    public ConsultRewardAdapter(Context context, List<DiscoverFragmentItemBean> list) {
        this.mData = list;
        this.context = context;
        mImageDownLoader = new ImageDownLoader(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DiscoverFragmentItemBean getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_consult_reward, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DiscoverFragmentItemBean item = mData.get(position);
        // intValue drops any fraction, so a price of 19.9 is shown as 19.
        holder.tvTitle.setText(item.getTitle() + " " + item.getPrice().intValue() + "元");

        // 	加载图片
        String imageUrl = item.getImageUrl();
        // An item whose selected value is 1 shows its selected-state image instead of the normal
        // one.
        if (item.getSelected() != null && item.getSelected().intValue() == 1) {
            imageUrl = item.getSelectedImageUrl();
        }
        // A URL that contains no http anywhere is treated as a path and prefixed with the image
        // host.
        if (imageUrl.indexOf("http") < 0) {
            imageUrl = "http://images.example" + imageUrl;
        }
        refreshImageView(holder.ivIcon, imageUrl);

        return convertView;
    }

    public void refreshImageView(final ImageView avatarView, String avatarUrl) {
        avatarView.setTag(avatarUrl);
        // The default drawable is decoded on every call and passed to the downloader together with
        // the URL.
        Bitmap fourceBit = BitmapUtil.ReadBitmapById(context, R.drawable.index_news_default);
        mImageDownLoader.downloadImageV3(avatarUrl, fourceBit, new ImageDownLoader.onImageLoaderListener() {
            @Override
            public void onImageLoader(Bitmap bitmap, String url) {
                // The tag check drops bitmaps for a URL the view no longer shows, for example a
                // download for row 2 that finishes after the recycled view was rebound to row 9.
                if (avatarView != null && bitmap != null && ((String)avatarView.getTag()).equals(url)){
                    avatarView.setImageBitmap(bitmap);
                }
            }
        });
    }

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
    }
}
