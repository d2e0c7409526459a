/*
 * Shows, full screen, a cached image named by the intent extra "filename", with the path resolved
 * through FileUtil.getCacheFilePath. Tapping the root layout closes the screen. getImage
 * downsamples the image by a power of two toward about half the screen size and applies the EXIF
 * rotation. It returns null, leaving the view empty, when decoding or reading EXIF fails.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.qcloud.timchat.utils.FileUtil;

import java.io.IOException;

/**
 * 全屏查看图片的activity
 */

public class ImageViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.root);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewActivity.this.finish();
            }
        });
        String fileName = getIntent().getStringExtra("filename");
        ImageView img = (ImageView) findViewById(R.id.image);

        Bitmap bmp = getImage(FileUtil.getCacheFilePath(fileName));
        if (bmp != null) {
            img.setImageBitmap(bmp);
        }
    }

    //根据图片路径获取bitmap
    private Bitmap getImage(String path) {
        Bitmap bm = null;
        ExifInterface exif = null;
        int degree = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight for choosing the sample size.
        bm = BitmapFactory.decodeFile(path, options);//此时返回bm为空

        int width = options.outWidth;
        int height = options.outHeight;
        // 计算缩放比
        int maxWidth = 0;
        int maxHeight = 0;
        // The target is half the screen: landscape images fit half the width and portrait images
        // half the height. For example, a 3000x4000 image on a screen 1920 tall gives a target of
        // 720x960.
        if (width > height) {
            maxWidth = this.getWindowManager().getDefaultDisplay().getWidth() / 2;
            maxHeight = maxWidth * height / width;
        } else {
            maxHeight = this.getWindowManager().getDefaultDisplay().getHeight() / 2;
            // The guard avoids dividing by zero when the bounds could not be read.
            maxWidth = height == 0 ? 0 : width * maxHeight / height;
        }
        int be = 1;
        // Continuing the example: the halves are 1500x2000, so be goes 1→2 (2000>960, 1500>720)
        // and then 2→4 (1000>960, 750>720). At be=4, 500>960 fails, so the decode is about
        // 750x1000.
        if (height > maxHeight || width > maxWidth) {
            int nowHeight = height / 2;
            int nowWidth = width / 2;
            while ((nowHeight / be > maxHeight) && (nowWidth / be > maxWidth)) {
                be *= 2;
            }
        }

        try {
            options.inSampleSize = be;
            options.inJustDecodeBounds = false;
            // The matrix only rotates; unlike in the preview screen, no scaling is applied after
            // sampling.
            Matrix matrix = new Matrix();
            bm = BitmapFactory.decodeFile(path, options);
            // A failed full decode shows file_not_found and returns null.
            if (bm == null) {
                Toast.makeText(this, this.getString(R.string.file_not_found),
                        Toast.LENGTH_SHORT).show();
                return null;
            }
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // The EXIF rotations of 90°, 180° and 270° are applied.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    matrix.postRotate(degree);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    matrix.postRotate(degree);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    matrix.postRotate(degree);
                    break;
            }

            // A new bitmap is made with the rotation applied; for ORIENTATION_NORMAL the matrix is
            // identity.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            return bm;
        } catch (IOException err) {
            return null;
        }
    }
}
