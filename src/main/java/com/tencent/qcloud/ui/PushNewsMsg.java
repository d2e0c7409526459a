/*
 * Inflates a news card with a title, a time, an optional description and an optional picture. The
 * text is shortened to fit the card: the title to 21 characters, the time to its first 10 and the
 * description to 60. The picture path is prefixed with the image host and loaded through
 * ImageDownLoader: a cached bitmap is shown at once, otherwise a download starts with a
 * placeholder.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;

/**
 * 医助心语
 */
public class PushNewsMsg extends RelativeLayout {
	private final static String TAG = "PushNewsMsg";
	private TextView titleTV;
	private TextView timeTV;
	private TextView contentTV;
	private ImageView picIV;
	private ImageDownLoader mImageDownLoader;
	private Context context;
	private View lineV;
	
	public PushNewsMsg(Context context, String title, String time, String newsDesc, String picUrl) {
		super(context);
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
		LayoutInflater.from(context).inflate(R.layout.view_push_news_msg, this);
		titleTV = (TextView) findViewById(R.id.tv_news_title);
		timeTV = (TextView) findViewById(R.id.tv_news_time);
		contentTV = (TextView) findViewById(R.id.tv_content);
		picIV = (ImageView) findViewById(R.id.iv_news_pic);
		lineV  = findViewById(R.id.tv_line);
		// title must be non-null. A title longer than 21 characters keeps its first 21 plus '...'.
		if(title.length()>21){
			title = title.substring(0, 21)+"...";
		}
		titleTV.setText(title);
		// time must be non-null and at least 10 characters long; otherwise substring throws and
		// the constructor fails.
		timeTV.setText(time.substring(0,10));
		if (newsDesc == null) {
			newsDesc = "";
		}
		// A null or empty description hides the text view. A description longer than 60 characters
		// keeps its first 60 plus '...', so a 100-character description shows 60 characters and
		// then '...'.
		if (TextUtils.isEmpty(newsDesc)) {
			contentTV.setVisibility(GONE);
		} else {
			if (newsDesc.length()>60) {
				newsDesc = newsDesc.substring(0, 60)+"...";
			} 
			contentTV.setText(newsDesc);
			contentTV.setVisibility(VISIBLE);
		}
		
		try {
			if (!TextUtils.isEmpty(picUrl)) {
				// The path is always prefixed here, with no check for whether it already contains
				// a host.
				picUrl = "http://image.medapp.example"+picUrl;
				refreshImageView(picIV, picUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	public void refreshImageView(final ImageView avatarView, String url) {
		String imageKey = url.replaceAll("[^\\w]", "");
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageKey);
		if (bitmap == null) {
			// The tag set before the download lets the callback drop a bitmap for a URL this view
			// is no longer showing.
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
			
		
	}
}
