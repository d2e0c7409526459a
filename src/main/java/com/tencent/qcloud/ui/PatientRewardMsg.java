/*
 * Inflates a patient reward bubble that shows an amount, a message and a reward-type icon loaded
 * from the image server. The amount, the message and the icon are filled only when the message is
 * not blank. The icon is loaded through ImageDownLoader.downloadImageV2 with a bundled red-packet
 * bitmap as the default.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;

/**
 * 患者打赏消息view
 */
public class PatientRewardMsg extends RelativeLayout {
	private final static String TAG = "PatientRewardMsg";
	private TextView msgTV;
	private TextView priceTV;
	private ImageDownLoader mImageDownLoader;
	private ImageView rewardTypeIV;
	private Context context;
	
	public PatientRewardMsg(Context context, String price, String msg, String imageUrl) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_patient_reward_right, this);
		// 添加自定义布局(逻辑代码)
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
		priceTV = (TextView)findViewById(R.id.tv_price);
		msgTV = (TextView) findViewById(R.id.tv_msg);
		rewardTypeIV = (ImageView)findViewById(R.id.imageView1);

		if (!UtilString.isBlank(msg)) {
			msgTV.setText(msg);
			priceTV.setText(price);
			try {
				if (!TextUtils.isEmpty(imageUrl)) {
					// A URL that does not already contain the image host is treated as a relative
					// path and prefixed with the host.
					if (imageUrl.indexOf("http://image.medapp.example") < 0) {
						imageUrl = "http://image.medapp.example"+imageUrl;
					}
					refreshImageView(rewardTypeIV, imageUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public void refreshImageView(final ImageView avatarView, String url) {
		final String imageKey =url;
		imageKey.replaceAll("[^\\w]", "");
		// The view is tagged with the URL so the callback below can drop a bitmap that arrives
		// after the view was tagged with a different URL.
		avatarView.setTag(url);
		Bitmap bitmap = BitmapUtil.ReadBitmapById(context, R.drawable.ico_chat_hongbao3x);
		mImageDownLoader.downloadImageV2(url, bitmap, new ImageDownLoader.onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				if (avatarView!=null&&bitmap != null&&((String)avatarView.getTag()).equals(url)) {
					avatarView.setImageBitmap(bitmap);
				}
			}
		});
	}
}
