/*
 * Shows discover entries using either of two icon sources: an entry with a nonzero icon ID uses
 * that local resource, and every other entry loads a remote image. A remote image is first looked
 * up in the ImageDownLoader cache under a key built from its URL. If it is not cached, it is
 * downloaded with a default bitmap. The ImageView's tag holds the URL, so a late download result
 * only paints a row that still wants that image.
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

public class DiscoverFragmentWithoutBgAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView tvTitle;
		ImageView ivIcon;
		ImageView ivUnRead;
	}

	private List<DiscoverFragmentItemBean> mData;
	/**
	 * Created once per adapter from the given context and shared by every row's image load.
	 */
	private ImageDownLoader mImageDownLoader;
	private Context context;

	public DiscoverFragmentWithoutBgAdapter(Context context,
			List<DiscoverFragmentItemBean> mData) {
		this.mData = mData;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.adapter_discover_item_without_bg, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.ivUnRead = (ImageView) convertView
					.findViewById(R.id.iv_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DiscoverFragmentItemBean bean = mData.get(position);

		holder.tvTitle.setText(bean.getTitle());
		// A zero icon ID marks an entry with no local icon; clearing the image drawable removes
		// any bitmap that a remote-image row left on this recycled view.
		if (bean.getIconID() != 0) {
			holder.ivIcon.setBackgroundResource(bean.getIconID());
			holder.ivIcon.setImageDrawable(null);
			if (bean.isHasUnRead()) {
				holder.ivUnRead.setVisibility(View.VISIBLE);
			} else {
				holder.ivUnRead.setVisibility(View.GONE);
			}
		} else {
			holder.ivUnRead.setVisibility(View.GONE);

			String imageUrl = bean.getImageUrl();
			// A selected value of 1 switches to the selected-state URL; null or any other value
			// keeps the normal URL.
			if (bean.getSelected() != null && bean.getSelected() == 1) {
				imageUrl = bean.getSelectedImageUrl();
			}
			// A URL without "http" is treated as a relative path and gets the image host
			// prepended.
			if (imageUrl.indexOf("http") < 0) {
				imageUrl = "http://image.sample.example" + imageUrl;
			}
			// Clears any background resource left by a local-icon row before the remote bitmap is
			// drawn.
			holder.ivIcon.setBackgroundResource(0);
			refreshImageView(holder.ivIcon, imageUrl);
		}

		return convertView;
	}

	public void refreshImageView(final ImageView avatarView,
			final String avatarImageUrl) {
		// The cache key keeps only word characters; for example "/a/b.png" becomes "abpng".
		String path = avatarImageUrl.replaceAll("[^\\w]", "");
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(path);
		if (bitmap == null) {

			// Tagging before the download lets the callback compare its URL with the view's latest
			// tag, so a row rebound to another URL ignores the stale result.
			avatarView.setTag(avatarImageUrl);
			Bitmap bDefault = BitmapUtil.ReadBitmapById(context,
					R.drawable.index_news_default);

			mImageDownLoader.downloadImage(avatarImageUrl, bDefault,
					new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (avatarView != null && bitmap != null) {
								String imageUrl = (String) avatarView.getTag();
								if (imageUrl.equals(url)) {
									avatarView.setImageBitmap(bitmap);
								}
							}
						}
					});
		} else {

			// The tag is also set on a cache hit, so a download still pending for this view from
			// an earlier item no longer matches it.
			avatarView.setTag(avatarImageUrl);
			avatarView.setImageBitmap(bitmap);
		}
	}
}
