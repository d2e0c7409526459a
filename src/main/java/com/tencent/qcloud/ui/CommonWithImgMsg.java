/*
 * A message view that inflates view_common_with_img_msg, fills three texts and loads a remote
 * image into its icon. refreshImageView draws the image straight from the ImageDownLoader cache
 * when the cache has it. Otherwise it tags the view with the URL and starts a download whose
 * callback sets the bitmap only if the tag still matches.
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

/**
 * 基础文本消息对应的View
 */
public class CommonWithImgMsg extends RelativeLayout {
    private static final String TAG = "CommonWithImgMsg";
    private ImageDownLoader mImageDownLoader;
    private Context context;
    private TextView msgTV;
    private TextView contentTV;
    private TextView confirmTV;
    private ImageView iconIv;
    /**
     * 构造方法
     * @param context 视图
     * @param msg 消息内容
     */
    public CommonWithImgMsg(Context context,String icon, String msg,String title1,String title2) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_common_with_img_msg, this);
        // Each instance creates its own ImageDownLoader from the context, and refreshImageView
        // uses it for both the cache lookup and the download.
        mImageDownLoader = new ImageDownLoader(context);
        this.context = context;
        msgTV = (TextView) findViewById(R.id.tv_title);
        contentTV = (TextView) findViewById(R.id.tv_content);
        confirmTV = (TextView) findViewById(R.id.tv_confrim);
        iconIv = (ImageView) findViewById(R.id.imageView14);
        //设置内容到View上
        msgTV.setText(msg);
        contentTV.setText(title1);
        confirmTV.setText(title2);
        // Any exception while building the URL or loading the image is caught and printed, leaving
        // the view without the remote image.
        try {
            if (!TextUtils.isEmpty(icon)) {
                // An icon with no "http" anywhere in it is treated as a relative path and prefixed
                // with a fixed image host. For example, "/a.png" becomes the host followed by
                // "/a.png".
                if(icon.indexOf("http") < 0) {
                    icon = "http://image.media-host.example"+ icon;
                }
                refreshImageView(iconIv, icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshImageView(final ImageView avatarView, String imgUrl) {
        String imgUrlKey = imgUrl.replaceAll("[^\\w]", "");
        Bitmap bitmap = mImageDownLoader.showCacheBitmap(imgUrlKey);

        if (bitmap == null) {
            // The tag records which URL this view is waiting for, so the callback below can check
            // it.
            avatarView.setTag(imgUrl);
            Bitmap defaultBitmap = BitmapUtil.ReadBitmapById(context, R.drawable.index_news_default);
            // A default bitmap is read from resources and passed along with the URL and the
            // listener.
            mImageDownLoader.downloadImage(imgUrl, defaultBitmap, new ImageDownLoader.onImageLoaderListener() {
                @Override
                public void onImageLoader(Bitmap bitmap, String imagePath) {
                    // The image is set only when the view's tag still equals the path the listener
                    // reports. A view that has since been retagged for another URL keeps its newer
                    // request.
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
