/*
 * Inflates a picture bubble and fills its image through ImageDownLoader. A cached bitmap is shown
 * at once; otherwise a download starts with a bundled news placeholder as the default, and a
 * callback applies the result.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;

public class PushImageMsg extends RelativeLayout{
	private final static String TAG = "PushImageMsg";

	private ImageDownLoader mImageDownLoader;
	private ImageView picIV;


	public PushImageMsg(Context context, String picUrl) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_push_image_msg, this);
		mImageDownLoader = new ImageDownLoader(context);
		picIV = (ImageView) findViewById(R.id.iv_news_pic);
		refreshImageView(context, picIV, picUrl);
	}




	public void refreshImageView(final Context context, final ImageView avatarView, String url) {
		try {
			String imageKey = url.replaceAll("[^\\w]", "");
			Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageKey);
			if (bitmap == null) {
				// The tag is set only on the download path, so the callback can reject a bitmap
				// for a URL this view no longer shows.
				avatarView.setTag(url);
				Bitmap defaultIcon = BitmapUtil.ReadBitmapById(context, R.drawable.index_news_default);
				mImageDownLoader.downloadImage(url, defaultIcon, new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if (avatarView!=null&&bitmap != null&&((String)avatarView.getTag()).equals(url)) {
							avatarView.setImageBitmap(bitmap);
						}
					}
				});
			} else {
				avatarView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {

		}
	}

}
