/*
 * A consultation comment card that inflates view_consult_comment_msg and shows a name, a
 * professional title, the consultation time behind a fixed label, and a round avatar.
 * refreshImageView fills the avatar from the ImageDownLoader cache when it can. Otherwise it tags
 * the view with the URL and downloads the image, applying the result only if the tag still
 * matches.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.view.MyRoundImageView2;

/**
 * 基础文本消息对应的View
 */
public class ConsultCommentMsg extends RelativeLayout {
    private static final String TAG = "ConsultRewardMsg";
    private TextView nameTV;
    private TextView professionalTV;
    private TextView timeTV;
    private MyRoundImageView2 imageViewIV;
    private RelativeLayout rlBg;
    private ImageDownLoader mImageDownLoader;
    private Context context;
    /**
     * 构造方法
     * @param context view
     * @param name 名字
     * @param professional 职称
     */
    public ConsultCommentMsg(Context context, String name, String professional, String time, String path) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_consult_comment_msg, this);
        // Each instance creates its own ImageDownLoader, which refreshImageView uses for the cache
        // and the download.
        mImageDownLoader = new ImageDownLoader(context);

        nameTV = (TextView) findViewById(R.id.tv_news_title);
        professionalTV = (TextView) findViewById(R.id.tv_professional);
        timeTV = (TextView) findViewById(R.id.tv_news_time);
        imageViewIV = (MyRoundImageView2)findViewById(R.id.iv_news_pic);
        rlBg = (RelativeLayout) findViewById(R.id.rl_reward);
        //设置内容到View上
        nameTV.setText(name);
        professionalTV.setText(professional);
        // time is appended as given to a fixed label, with no formatting.
        timeTV.setText("本次咨询用时 "+time);
        // Any exception while loading the avatar is caught and printed, so the card still shows
        // its texts.
        try {
            if (!TextUtils.isEmpty(path)) {
                // path is always prefixed with a fixed image host, even if it already holds a full
                // URL. An empty or null path skips the avatar.
                path = "http://image.media-host.example" + path;

                refreshImageView(imageViewIV, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshImageView(final MyRoundImageView2 avatarView, String imgUrl) {
        String imgUrlKey = imgUrl.replaceAll("[^\\w]", "");
        Bitmap bitmap = mImageDownLoader.showCacheBitmap(imgUrlKey);

        if (bitmap == null) {
            // The tag records which URL this view is waiting for, so the callback can reject a
            // stale result.
            avatarView.setTag(imgUrl);
            Bitmap defaultBitmap = BitmapUtil.ReadBitmapById(context, R.drawable.index_news_default);
            mImageDownLoader.downloadImage(imgUrl, defaultBitmap, new ImageDownLoader.onImageLoaderListener() {
                @Override
                public void onImageLoader(Bitmap bitmap, String imagePath) {
                    // Only a non-null bitmap whose path equals the view's current tag is applied.
                    if (avatarView != null && bitmap != null && ((String)avatarView.getTag()).equals(imagePath)) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }
            });
        } else {
            avatarView.setImageBitmap(bitmap);

        }
    }
}
