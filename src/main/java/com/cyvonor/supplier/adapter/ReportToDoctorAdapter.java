/*
 * Lists reports sent to a doctor, one row per report, showing the patient's name, diagnosis, visit
 * date, mobile number and avatar, with a confirm button. The confirm button passes the report id
 * and row position to an optional ReportListener. Avatars are found in three steps: the in-memory
 * ImageCache keyed by account number, then a file in external storage, then a download on a
 * background thread. A finished download is scaled to a square of at most 180 pixels, put in the
 * cache, announced by sending message 1 on the given Handler so the owner can refresh, and then
 * written to disk. ImageCache's downloading-URL set keeps the same URL from being fetched twice at
 * once.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.model.ReportToDoctorBean;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ReportToDoctorAdapter extends BaseAdapter {


    private List<ReportToDoctorBean.Reports> mData;
    private Bitmap defaultIcon;
    private Context mContext;
    private ReportListener mListener;
    private Handler handler;

    public ReportToDoctorAdapter(List<ReportToDoctorBean.Reports> mData, Context mContext,Handler handler) {
        this.mData = mData;
        this.mContext = mContext;
        this.handler = handler;
        // Decoded once and shown whenever a patient has no picture or the avatar is still
        // downloading.
        defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_man);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ReportToDoctorBean.Reports getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when items before a row are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.adapter_report_doctor, null);
            holder = new ViewHolder();
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.patient_fullName = (TextView) convertView.findViewById(R.id.patient_fullName);
            holder.content = (TextView) convertView.findViewById(R.id.hospital);
            holder.confirm_btn = (TextView) convertView.findViewById(R.id.pay_btn);
            holder.time_type = (TextView) convertView.findViewById(R.id.time);
            holder.mobile = (TextView) convertView.findViewById(R.id.patient_mobile);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ReportToDoctorBean.Reports reports = mData.get(position);
        final Patient patient = reports.getPatient();
        final ReportToDoctorBean.ReportToDoctor report = reports.getReportToDoctor();
        // Every bound report is read through its patient and report objects, so both need to be
        // present for each item.
        holder.patient_fullName.setText(patient.getFullName());
        //设置病理简介
        if(!TextUtils.isEmpty(report.getDiagnosis())){

            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(report.getDiagnosis());
        }
        else{
            holder.content.setVisibility(View.GONE);
        }

        //设置就诊日期
        holder.time_type.setText(report.getVisitDate());
        //设置手机号码
        holder.mobile.setText(patient.getMobile());

        // The click listener is replaced on each bind, so a recycled row sends its current report
        // id and position; mListener is read at click time, so setListener can come after binding.
        holder.confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.confirm(report.getReportId(),position);
                }
            }
        });

        // Cache hits skip all file and network work.
        if (ImageCache.getInstance().getBitmap(patient.getAccountNo()) != null) {

            holder.icon_iv.setImageBitmap(ImageCache.getInstance().getBitmap(patient
                    .getAccountNo()));

        } else {

            // An empty or blank picture path falls through to the default icon.
            if (!TextUtils.isEmpty(patient.getPic()) && !"".equals(patient.getPic().trim())) {


                String iconDir = Environment.getExternalStorageDirectory() + "/.anansupplier/account/icon/";

                File file = new File(iconDir);

                if (!file.exists()) {
                    file.mkdirs();
                }

                String backPic = patient.getPic().trim();
                // The file extension is taken from the last '.' in the picture path; a path
                // without '.' gets no extension.
                final int dotIndex = backPic.lastIndexOf(".");
                final String type = dotIndex >= 0 ? backPic.substring(dotIndex) : "";
                // The local file is named by account number plus the picture's extension, e.g.
                // account "A1" with a ".png" picture gives "A1.png" in the icon directory.
                final String iconPath = iconDir + File.separator + patient.getAccountNo() + type;

                String accountPic = patient.getPic();
                final String url;

                // A bare file name without '/' is placed under the account media path of the host,
                // while a path containing '/' is appended to the host as it stands.
                if (accountPic.indexOf("/") < 0) {
                    url = "http://cdn.example/media/account/" + accountPic;
                } else {
                    url = "http://cdn.example" + accountPic;
                }

                // 先检查本地icon是否存在，存在则显示，不存在则下载，下载完成后显示
                final File iconFile = new File(iconPath);

                // A saved file is decoded on the calling thread and put in the cache, so later
                // binds of this patient hit the cache.
                if (iconFile.exists()) {
                    Bitmap icon = BitmapUtil.getBitmap(iconPath);
                    ImageCache.getInstance().save(patient.getAccountNo(), icon);
                    holder.icon_iv.setImageBitmap(icon);

                } else {
                    holder.icon_iv.setImageBitmap(defaultIcon);

                    // Marking the URL as downloading before the thread starts means later binds of
                    // the same row, made while this download runs, only show the default icon.
                    if (!ImageCache.getInstance().isDownloading(url)) {

                        ImageCache.getInstance().addDownloadingUrl(url);

                        new Thread() {

                            @Override
                            public void run() {
                                try {

                                    Bitmap icon;
                                    InputStream in = new URL(url).openStream();
                                    icon = BitmapFactory.decodeStream(in);//icon即为所下载图片
                                    in.close();

                                    if (icon != null) {
                                        // Any image larger than 180 or not square is cut to a
                                        // centred square, e.g. 400x300 gives 180x180 and 120x100
                                        // gives 100x100, while 150x150 is kept as is.
                                        if (icon.getHeight() > 180 || icon.getWidth() > 180 || icon.getHeight() !=
                                                icon.getWidth()) {
                                            int scaleWidth = Math.min(180,
                                                    Math.min(icon.getHeight(), icon.getWidth()));
                                            icon = ThumbnailUtils.extractThumbnail(icon, scaleWidth, scaleWidth);
                                        }
                                        // The cache is filled and the Handler notified before the
                                        // disk write, so the list can refresh without waiting for
                                        // the file.
                                        ImageCache.getInstance().save(patient.getAccountNo(), icon);
                                        handler.sendEmptyMessage(1);

                                        setPriority(Thread.MIN_PRIORITY);
                                        Thread.yield();

                                        try {
                                            // 创建新文件
                                            iconFile.createNewFile();
                                            FileOutputStream fileOutputStream = null;
                                            fileOutputStream = new FileOutputStream(iconFile);
                                            // Only a ".png" extension is saved as PNG; every other
                                            // extension, or none, is written as JPEG at quality
                                            // 100.
                                            if (type.equals(".png")) {
                                                icon.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                            } else {
                                                icon.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                            }
                                            fileOutputStream.flush();
                                            fileOutputStream.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                } catch (IOException e) {
                                    // A failed open or read is recorded against the URL in
                                    // ImageCache, and nothing is saved or sent to the Handler.
                                    ImageCache.getInstance().recordDownloadFailure(url);
                                    e.printStackTrace();
                                }
                                super.run();
                            }
                        }.start();
                    }
                }
            } else {
                holder.icon_iv.setImageBitmap(defaultIcon);
            }
        }
        return convertView;
    }

    class ViewHolder {
        ImageView icon_iv;
        TextView patient_fullName;
        TextView content;
        LinearLayout ll_result;
        TextView confirm_btn;
        TextView reject_btn;
        TextView time;
        TextView time_type;
        TextView mobile;
    }


    public void setListener(ReportListener listener) {
        this.mListener = listener;
    }

    /**
     * confirm is called with the report id and the position of the row whose button was tapped.
     */
    public interface ReportListener {
        void confirm(int reportId,int position);

        void reject(int reportId,int position);
    }
}
