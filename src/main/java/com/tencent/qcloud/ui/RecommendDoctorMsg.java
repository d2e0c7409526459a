/*
 * Builds a chat bubble that shows a recommended doctor's name, hospital, title and department, and
 * can load the doctor's photo. The constructor inflates the layout and then fills the text views.
 * When a picture path is given, it prefixes a fixed host and passes the result to
 * refreshImageView. That method shows a cached bitmap if there is one. Otherwise it downloads the
 * image and shows it only if the view's tag still matches the downloaded URL.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.view.MyRoundImageView2;

public class RecommendDoctorMsg extends RelativeLayout {
    private static final String TAG = "PushNewsMsg";
    private TextView doctorNameTV;
    private TextView hospitalNameTV;
    private TextView professionalTV;
    private TextView deptNameTV;
    private MyRoundImageView2 picIV;
    private View lineV;
    private Context context;
    private ImageDownLoader mImageDownLoader;

    public RecommendDoctorMsg(Context context, String doctorName, String professional, String deptName, String hospitalName, String picPath) {
        super(context);
        this.context = context;
        mImageDownLoader = new ImageDownLoader(context);
        LayoutInflater.from(context).inflate(R.layout.view_recommend_doctor_msg, this);
        deptNameTV = (TextView) findViewById(R.id.tv_dept_name);
        doctorNameTV = (TextView) findViewById(R.id.tv_doctor_name);
        hospitalNameTV = (TextView) findViewById(R.id.tv_hospital_name);
        professionalTV = (TextView) findViewById(R.id.tv_professional);
        picIV = (MyRoundImageView2) findViewById(R.id.iv_news_pic);
        lineV = findViewById(R.id.tv_line);


        doctorNameTV.setText(doctorName);
        hospitalNameTV.setText(hospitalName);
        professionalTV.setText(professional);
        deptNameTV.setText(deptName);

        try {
            // A null or empty path skips loading and keeps the layout's own image; any exception
            // from loading is printed, and the rest of the bubble is still built.
            if(!TextUtils.isEmpty(picPath)){
                refreshImageView(picIV, "http://img.example" + picPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 刷新头像
    public void refreshImageView(final MyRoundImageView2 mImage, String mUrl) {
        final MyRoundImageView2 avatarView = mImage;

        // Cache key is the URL with every non-word character removed, so "/p/1.jpg" becomes
        // "p1jpg".
        String imageKey = mUrl.replaceAll("[^\\w]", "");
        Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageKey);

        if (bitmap == null) {

            // Set before the download so the callback can tell whether this view still wants this
            // URL.
            avatarView.setTag(mUrl);

            Bitmap defaultIcon = BitmapUtil.ReadBitmapById(context, R.drawable.index_news_default);
            mImageDownLoader.downloadImage(mUrl, defaultIcon, new ImageDownLoader.onImageLoaderListener() {
                @Override
                public void onImageLoader(Bitmap bitmap, String url) {
                    if (avatarView != null && bitmap != null) {
                        String tag = (String) avatarView.getTag();
                        // If the view was refreshed with another URL before this download
                        // finished, the late result is dropped instead of overwriting the newer
                        // image.
                        if (tag.equals(url)) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    }
                }
            });
        } else {
            avatarView.setImageBitmap(bitmap);
        }
    }
}
