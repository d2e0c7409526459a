/*
 * Renders a list of doctors for invitation, one row per entry of the list given to the constructor
 * or to setList. getView reuses each row's holder from the view's tag and fills in the doctor's
 * name, title, hospital and department, and a reward label. It also sets an avatar, taken from the
 * downloader's cache or fetched asynchronously. Each async fetch writes its bitmap into the row
 * only if the ImageView's tag still names the fetched URL, because rows get recycled while a
 * download is running.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ImageDownLoader;

import java.util.List;

public class DoctorInviteIndexAdapter extends BaseAdapter {
    /**
     * Rows are read straight from this list; after setList swaps it, the ListView shows the change
     * only once the adapter is notified.
     */
    protected List<Doctor> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the holder of the row getView is binding right now. It is reassigned on every call, so
     * it means nothing outside a single getView run.
     */
    private DoctorListHolder viewHolder;
    private ImageDownLoader mImageDownLoader;
    private Handler handler;

    public DoctorInviteIndexAdapter(Context context, List<Doctor> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // One downloader per adapter serves both the cache lookup and the async fetch in getView.
        mImageDownLoader = new ImageDownLoader(context);
        this.list = list;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder in the tag, so only a freshly inflated row
        // needs its child views looked up.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_doctor_invite_index, null);
        }
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new DoctorListHolder();
            viewHolder.doctorIcon = (ImageView) convertView.findViewById(R.id.chat_list_iv_icon);
            viewHolder.doctorName = (TextView) convertView.findViewById(R.id.tv_doctor_name);
            viewHolder.hospitalNameTV = (TextView) convertView.findViewById(R.id.tv_hospital_info);
            viewHolder.divider = (ImageView) convertView.findViewById(R.id.divider_iv);
            viewHolder.profesionalTV = (TextView) convertView.findViewById(R.id.tv_professional);
            viewHolder.invitePriceTV = (TextView) convertView.findViewById(R.id.tv_invite_price);
            convertView.setTag(viewHolder);
        }

        // Any exception while binding is printed and swallowed, and the row is returned with
        // whatever was set before the failure.
        try {
            Doctor doctor = list.get(position);
            if (doctor != null) {
                //doctor's name
                viewHolder.doctorName.setText(doctor.getName());
                // A missing title is shown as blank so a recycled row does not keep the previous
                // doctor's title.
                viewHolder.profesionalTV.setText(doctor.getProfessional() != null ? doctor.getProfessional() : "");
                viewHolder.hospitalNameTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
                String headPic = doctor.getPic();
                // A relative picture path gets the image host as a prefix. A null pic is left as is,
                // so the row still gets the default icon below.
                if (headPic != null && headPic.indexOf("http") < 0) {
                    headPic = "http://image.clinic.example" + headPic;
                }
                // The label shows only when the show flag is exactly 1 and the price is above
                // zero. intValue drops the fraction, so a price of 12.8 shows as 12.
                if (doctor.getShowRewardPrice() != null && doctor.getShowRewardPrice().intValue() == 1
                        && doctor.getInviteRewardPrice() != null && doctor.getInviteRewardPrice() > 0.0) {
                    viewHolder.invitePriceTV.setText("邀请奖励" + doctor.getInviteRewardPrice().intValue() + "元");
                    viewHolder.invitePriceTV.setVisibility(View.VISIBLE);
                } else {
                    // Clearing and hiding are needed because the row may be a recycled one that
                    // showed another doctor's reward.
                    viewHolder.invitePriceTV.setText("");
                    viewHolder.invitePriceTV.setVisibility(View.GONE);
                }

                // The default icon goes in first, so a recycled row does not keep the last
                // doctor's photo while the cached or downloaded picture is pending.
                viewHolder.doctorIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_doctor));
                viewHolder.doctorIcon.setTag(headPic);
                if(headPic!=null&&!headPic.equals("")&&headPic.indexOf("http")<0){
                    headPic = "http://image.clinic.example"+headPic;
                }

                if(headPic!=null&&!headPic.equals("")){
                    // The cache key is the URL with every non-word character removed, so
                    // /media/a.png becomes mediaapng.
                    final String headUrl = headPic.replaceAll("[^\\w]", "");
                    Bitmap bitmap = mImageDownLoader.showCacheBitmap(headUrl);
                    if (bitmap == null) {
                        final ImageView imageView =viewHolder.doctorIcon;
                        // The tag records which URL this ImageView currently wants, and the
                        // download callback compares against it.
                        imageView.setTag(headPic);
                        mImageDownLoader.downloadImage(headPic, null, new ImageDownLoader.onImageLoaderListener() {
                            @Override
                            public void onImageLoader(Bitmap bitmap, String url) {
                                // When a download finishes, the row may have been rebound to
                                // another doctor whose URL is now in the tag. The bitmap is
                                // applied only if the tag still equals the URL that was fetched.
                                if (imageView != null && bitmap != null) {
                                    String selectedUrl = (String) imageView.getTag();
                                    if (selectedUrl != null && selectedUrl.equals(url)) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });

                    } else {
                        viewHolder.doctorIcon.setImageBitmap(bitmap);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Child views of one row, kept in the row's tag so findViewById runs only once per inflated
     * view.
     */
    class DoctorListHolder {
        ImageView doctorIcon = null;
        TextView doctorName = null;
        TextView departmentName = null;
        ImageView divider = null;
        TextView profesionalTV = null;
        TextView invitePriceTV = null;
        TextView hospitalNameTV = null;
    }

    public List<Doctor> getList() {
        return list;
    }

    public void setList(List<Doctor> list) {
        this.list = list;
    }
    /**
     * Return the value of the number of view types.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Return the view type index
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
