/*
 * Builds an article chat bubble with a message, a title, a summary cut to 25 characters and an
 * optional picture, and hides the content block when there is neither summary nor picture. The
 * picture is looked up in three tiers: the in-memory ImageCache, then a file in a hidden folder on
 * external storage, then a network download on a background thread. That thread puts the bitmap
 * into ImageCache, posts message 30 to the handler so refreshPic runs on the thread that created
 * the view, and then writes the bitmap to the file as a PNG.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * 微教育消息view
 *
 */
public class EducationMsg extends RelativeLayout {
    private final static String TAG = "EducationMsg";
    private TextView msgTV;
    private TextView titleTV;
    private TextView summaryTV;
    private ImageView picIV;
    private RelativeLayout contentRL;
    /**
     * Picture path or URL, kept so that refreshPic can run the lookup again after a download
     * finishes.
     */
    private String pic;
    /**
     * Created with the default Handler constructor in the view's constructor, so messages are
     * delivered on the Looper of the thread that builds the view.
     */
    private Handler handler;

    public EducationMsg(Context context, String msg, String title, String summary, String pic) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_education_msg, this);
        handler = new MyHandler(this);
        this.pic = pic;
        msgTV = (TextView) findViewById(R.id.tv_msg);
        summaryTV = (TextView) findViewById(R.id.tv_summary);
        picIV = (ImageView) findViewById(R.id.iv_pic);
        contentRL = (RelativeLayout) findViewById(R.id.rl_content);
        // Any exception while the views are filled is printed and swallowed, which can leave the
        // bubble partly filled.
        try {
            titleTV = (TextView) findViewById(R.id.tv_title);
            if (!TextUtils.isEmpty(msg)) {
                msgTV.setText(msg);
            }
            if (!TextUtils.isEmpty(title)) {
                titleTV.setText(title);
            }
            if (!TextUtils.isEmpty(summary)) {
                // A summary longer than 25 characters keeps its first 25 plus '...', so a
                // 40-character summary shows 25 characters and then '...'.
                if (summary.length()>25) {
                    summary = summary.substring(0, 25) + "...";
                }
                summaryTV.setText(summary);
                summaryTV.setVisibility(View.VISIBLE);
            } else {
                summaryTV.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(pic)) {
                // INVISIBLE keeps the picture's space reserved while the bitmap loads; GONE is
                // used only when there is no picture.
                picIV.setVisibility(View.INVISIBLE);
                downloadPic(picIV,pic);
            } else {
                picIV.setVisibility(View.GONE);
            }

            // The content block collapses only when both the summary and the picture are empty.
            if (TextUtils.isEmpty(summary) && TextUtils.isEmpty(pic)) {
                contentRL.setVisibility(View.GONE);
            } else {
                contentRL.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on message 30 from MyHandler. It shows the picture view and repeats the lookup, so a
     * bitmap that a download stored can now be applied.
     */
    private void refreshPic() {
        if (!TextUtils.isEmpty(pic)) {
            picIV.setVisibility(View.VISIBLE);
            downloadPic(picIV,pic);
        }
    }

    private void downloadPic(ImageView ico, String url){
        try {
            if (!Util.isEmpty(url)) {
                // mkdirs creates the folder and any missing parents the first time a picture is
                // handled.
                String picDir = Environment.getExternalStorageDirectory() + "/.medapp/article/";
                File picDirFile = new File(picDir);
                if (!picDirFile.exists()) {
                    picDirFile.mkdirs();
                }
                // The file name is the last path segment including its slash, so '/img/b.png'
                // gives picDir plus '/b.png'. A URL with no slash makes substring(-1) throw, and
                // the outer catch swallows that.
                String picFilePath = picDir + url.substring(url.lastIndexOf("/"));
                String picUrl = url;
                // Any value that does not contain 'http' is treated as a server-relative path and
                // prefixed with the image host.
                if (url.indexOf("http") < 0) {
                    picUrl = "http://image.medapp.example"+url;
                }
                File picFile = new File(picFilePath);
                String cacheKey = UtilString.md5(url);
                // First tier: a bitmap already in ImageCache is shown at once, without touching
                // storage or the network.
                if (ImageCache.getInstance().getBitmap(cacheKey)!=null) {
                    ico.setImageBitmap(ImageCache.getInstance().getBitmap(cacheKey));
                    ico.setVisibility(View.VISIBLE);
                } else {
                    // Second tier: a file written by an earlier download is decoded, put into
                    // ImageCache under its path and shown.
                    if (picFile.exists()) {
                        ImageCache.getInstance().save(picFilePath, BitmapUtil.getBitmap(picFilePath));
                        ico.setImageBitmap(ImageCache.getInstance().getBitmap(picFilePath));
                        ico.setVisibility(View.VISIBLE);
                    } else {
                        // Last tier: the network fetch runs on its own thread, so the thread that
                        // builds the view is not blocked.
                        new DownloadPicThread(picFilePath,picUrl,picFilePath).start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one picture, stores it in ImageCache under cacheKey, asks the view to refresh, and
     * then saves it to filePath.
     */
    private class DownloadPicThread extends Thread {
        private String cacheKey;
        private String url;
        private String filePath;

        public DownloadPicThread(String cacheKey, String url, String filePath) {
            this.cacheKey = cacheKey;
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        public void run() {
            Bitmap b = null;
            try {
                InputStream in = new URL(url).openStream();
                b = BitmapFactory.decodeStream(in);
                in.close();
                // A picture wider or taller than 250 pixels is replaced by a filtered 144 by 144
                // copy, so 800x600 becomes 144x144 without keeping the aspect ratio. The original
                // is then recycled. Smaller pictures keep their size.
                if (b.getWidth()>250 || b.getHeight()>250) {
                    Bitmap newBitmap = Bitmap.createScaledBitmap(b, 144, 144, true);
                    b.recycle();
                    b = newBitmap;
                }
                ImageCache.getInstance().save(cacheKey, b);
            } catch (Exception e) {
                // A null result from decodeStream fails at getWidth and lands here too, so it is
                // also recorded as a download failure.
                ImageCache.getInstance().recordDownloadFailure(url);
                e.printStackTrace();
            }
            // Message 30 is sent only when a bitmap was obtained; after a failure no refresh is
            // requested, so no further download is started.
            if (b != null) {
                handler.sendEmptyMessage(30);
            }
            // The refresh is posted first; after that the thread lowers its priority and yields
            // before the slower PNG write.
            setPriority(Thread.MIN_PRIORITY);
            Thread.yield();

            if (b != null) {
                File f = new File(filePath);
                try {
                    f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(f);
                    // PNG is lossless, so the quality value 100 has no effect. This file is what
                    // the second tier in downloadPic reads on a later lookup.
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.run();
        }
    }

    /**
     * A static class that holds the view only through a weak reference, so a queued message does
     * not keep the view alive.
     */
    static class MyHandler extends Handler {
        WeakReference<EducationMsg> mActivity;

        MyHandler(EducationMsg activity) {
            mActivity = new WeakReference<EducationMsg>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EducationMsg theActivity = mActivity.get();
            // Only message 30, sent by DownloadPicThread after a successful fetch, triggers any
            // work; all other codes are ignored.
            switch (msg.what) {
                case 30:
                    theActivity.refreshPic();
                    break;
                default:
                    break;
            }
        }
    }
}
