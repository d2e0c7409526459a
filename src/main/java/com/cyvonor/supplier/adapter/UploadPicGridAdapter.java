/*
 * Shows a grid of picture slots backed by a list of path strings. An empty string hides a slot,
 * "add" shows a plus icon that opens the camera screen, and any other value is an image. A path
 * containing "http" is loaded through the hosting BaseActivity; any other path is decoded from a
 * local file. The plus slot and previews start activities on the context, which therefore has to
 * be an Activity. Deletes and a missing camera permission are posted to the handler as messages 6
 * and 301. createBitmap decodes a file downsampled toward a third of the stored screen width,
 * while getView calls BitmapFactory.decodeFile directly.
 */
package com.cyvonor.supplier.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonor.supplier.activity.BaseActivity;
import com.cyvonor.supplier.activity.CameraActivity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;

import java.util.List;

public class UploadPicGridAdapter extends BaseAdapter {
    private Context context;

    private List<String> mData;
    private Handler handler;
    /**
     * Width in pixels, read only by createBitmap to pick a sample size.
     */
    private int screenWidth;

    public UploadPicGridAdapter(Context context, Handler handler, List<String> data, int screenWidth) {
        this.mData = data;
        this.context = context;
        this.handler = handler;
        this.screenWidth = screenWidth;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int currentPosition, View view, ViewGroup parent) {
        ViewHolder holder = null;
        int viewPos = currentPosition;
        // The three child views are looked up once per new row and reused from the tag on later
        // binds.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(parent.getContext(), R.layout.adapter_upload_pic_item, null);

            holder.rlUploadPic = (RelativeLayout) view.findViewById(R.id.rl_upload_pic);
            holder.ivUploadPic = (ImageView) view.findViewById(R.id.iv_icon);
            holder.ivDel = (ImageView) view.findViewById(R.id.iv_del);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        String path = mData.get(viewPos);
        // The list uses two sentinel values, "" for an empty slot and "add" for the add button.
        // Both are compared with equals on the entry, so a null entry throws here.
        if (path.equals("")) {
            holder.rlUploadPic.setVisibility(View.GONE);
            holder.ivDel.setVisibility(View.GONE);
        } else {
            // The plus icon is set, but ivUploadPic's own visibility is not touched here. The
            // delete icon is hidden because there is no picture to remove.
            if (path.equals("add")) {
                holder.rlUploadPic.setVisibility(View.VISIBLE);
                holder.ivDel.setVisibility(View.GONE);
                holder.ivUploadPic.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_jia3x));
            } else {
                holder.rlUploadPic.setVisibility(View.VISIBLE);
                holder.ivDel.setVisibility(View.VISIBLE);

                holder.ivUploadPic.setVisibility(View.VISIBLE);
                // Any path containing "http" anywhere, not only as a prefix, is treated as remote
                // and handed to the activity's image loader.
                if (path.indexOf("http") >= 0) {
                    ((BaseActivity) context).refreshImageView(holder.ivUploadPic, path);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    holder.ivUploadPic.setImageBitmap(bitmap);
                }
            }
        }

        // Final copy of the path for the click listeners below; currentPosition is final for the
        // same reason.
        final String currentPath = path;
        holder.ivUploadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(currentPath, currentPosition + "");
                // On Android 6.0 and later, a missing camera permission turns every picture click
                // into message 301 for the handler and nothing else happens. This includes
                // previews of existing pictures.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0才用动态权限
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        handler.sendEmptyMessage(301);
                        return;
                    }
                }
                // Request code 1 is what the hosting activity receives in onActivityResult when
                // the camera screen returns.
                if (currentPath.equals("add")) {
                    Intent intent = new Intent();
                    intent.setClass((Activity) context, CameraActivity.class);
                    intent.putExtra("isFirst", false);
                    ((Activity) context).startActivityForResult(intent, 1);
                } else if (!currentPath.equals("")) {//非默认图片预览
                    // The same path is sent as both the full-size and the small image, with isDemo
                    // set to "N".
                    Intent intent = new Intent(((Activity) context), PicturePreviewActivity.class);
                    intent.putExtra("url", currentPath);
                    intent.putExtra("smallPath", currentPath);
                    intent.putExtra("isDemo", "N");
                    ((Activity) context).startActivity(intent);
                }
            }
        });

        holder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(currentPath, currentPosition + "" + "del");
                // Only real pictures send a delete request: message 6 carries the path under
                // "delPic". The list itself is not changed here.
                if (!currentPath.equals("")) {
                    if (!currentPath.equals("add")) {
                        Message msg = handler.obtainMessage(6);
                        msg.getData().putString("delPic", currentPath);
                        handler.sendMessage(msg);
                    }
                }
            }
        });

        return view;
    }

    static class ViewHolder {
        RelativeLayout rlUploadPic;
        ImageView ivUploadPic;
        ImageView ivDel;
    }

    /**
     * 生成经过压缩的Bitmap
     */
    public Bitmap createBitmap(String filePath) {

        BitmapFactory.Options opts = null;
        Bitmap bmp = null;
        try {
            opts = new BitmapFactory.Options();
            // 避免获取图片bitmap时报内存溢出，设置位true，当不去获取图片的高宽和byte字节数
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
            // no bitmap. For an undecodable file both are -1, so the loop below never runs and the
            // sample size stays 1.
            BitmapFactory.decodeFile(filePath, opts);

            int width = opts.outWidth;
            int height = opts.outHeight;
            //设置压缩图片的大小
            int inSampleSize = 1;
            // Doubles the sample size while both dimensions still exceed a third of the screen
            // width. Example: a 4000x3000 image with screenWidth 1080 has a target of 360. At 8
            // the size is 500x375, still too big; at 16 it is 250x187, so the loop stops at 16.
            while (width / inSampleSize > screenWidth / 3 && height / inSampleSize > screenWidth / 3) {
                inSampleSize *= 2;
            }
            // A fresh Options object drops the bounds-only flag; the explicit resets repeat its
            // defaults.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            opts.inJustDecodeBounds = false;
            opts.outWidth = 0;
            opts.outHeight = 0;
            bmp = BitmapFactory.decodeFile(filePath, opts);
        } catch (Exception e) {
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }
}
