/*
 * Binds Patient records to blacklist rows showing the name with an optional memo, sex and age for
 * registered users, and an avatar. The avatar comes from the patient's picture path, or from a
 * default path chosen by sex when that path is empty. Relative paths get an image host prefix; a
 * cached bitmap is used when present, and otherwise ImageDownLoader fetches the image
 * asynchronously. The list is shared with callers through addItem, getList and setList, so changes
 * show only after notifyDataSetChanged.
 */
package com.cyvonor.supplier.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;

import java.util.List;

/**
 * 黑名单列表
 *
 */
public class BlackListAdapter extends BaseAdapter implements
        View.OnClickListener {

    private Activity context;
    private LayoutInflater inflater;
    private ImageDownLoader mImageDownLoader;
    protected List<Patient> list;
    private Handler handler;

    public BlackListAdapter(Activity context, List<Patient> list, Handler handler) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        mImageDownLoader = new ImageDownLoader(context);
        this.list = list;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    public void addItem(Patient patient) {
        list.add(patient);
    }

    /**
     * With one view type and type 0 for every row, any recycled row can be reused for any
     * position.
     */
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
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

    /**
     * The holder lives in a field rather than a local and is overwritten on each getView call.
     */
    private DoctorListHolder viewHolder;

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        if (v == null) {

            v = inflater.inflate(R.layout.adaptor_blacklist, null);

        }

        // The holder is created whenever the tag is null, not only after inflating, so a passed-in
        // view that was never tagged is also covered.
        viewHolder = (DoctorListHolder) v.getTag();
        if (viewHolder == null) {
            viewHolder = new DoctorListHolder();
            viewHolder.doctorIcon = (ImageView) v
                    .findViewById(R.id.chat_list_iv_icon);
            viewHolder.patientInfoTV = (TextView) v
                    .findViewById(R.id.tv_patient_info);

            viewHolder.otherInfoTV = (TextView) v
                    .findViewById(R.id.patientlist_tv_patient_info);

            viewHolder.divider = (ImageView) v.findViewById(R.id.divider_iv);

            v.setTag(viewHolder);
        }
        // Any exception while binding is printed and the view is still returned, so that row keeps
        // whatever it showed before.
        try {
            Patient patient = list.get(position);
            if (patient != null) {

                //设置患者信息
                if (patient.getFullName() != null) {
                    String tempPatient = patient.getFullName();
                    // A memo is appended in parentheses, so name X with memo Y shows "X(Y)".
                    if (!TextUtils.isEmpty(patient.getMemo())) {
                        tempPatient = tempPatient + "(" + patient.getMemo() + ")";
                    }
                    viewHolder.patientInfoTV.setText(tempPatient);
                }
                //用户类型（0=用户，1=游客）
                if (patient.getGuest() == 0) {
                    String birthDate = patient.getBirthday();
                    // Age is computed from the birthday string parsed in the DATE_EN format and is
                    // appended only when positive, so a row may show just the sex.
                    int age = UtilDate.getAge(UtilDate.stringToDate(birthDate, UtilDate.DATE_EN));
                    String sex = patient.getSex();
                    String otherInfo = sex;
                    if (age > 0) {
                        otherInfo += " | " + age + "岁";
                    }

                    viewHolder.otherInfoTV.setText(otherInfo);
                    viewHolder.otherInfoTV.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.otherInfoTV.setVisibility(View.GONE);
                }

                //显示患者头像
                String faceImagePath = patient.getPic();
                if (TextUtils.isEmpty(faceImagePath)) {
                    String sex = patient.getSex();
                    // An empty sex falls back to "男", so it gets the same default avatar as "男".
                    if (TextUtils.isEmpty(sex)) {
                        sex = "男";
                    }
                    if (sex.equals("男")) {
                        faceImagePath = "/media/account/icon_man.png";
                    } else if (sex.equals("女")) {
                        faceImagePath = "/media/account/icon_women.png";
                    }
                    // The account number is added as a query string, giving each patient's default
                    // avatar its own URL and so its own cache key.
                    faceImagePath += "?" + patient.getAccountNo();
                }
                if (faceImagePath != null && !faceImagePath.equals("")) {
                    // Only paths that contain no "http" are treated as relative and prefixed with
                    // the image host.
                    if (faceImagePath.indexOf("http") < 0) {
                        faceImagePath = "http://image.example" + faceImagePath;
                    }
                    // The target URL is stored as the ImageView's tag so the download callback can
                    // tell whether the view still belongs to this row.
                    viewHolder.doctorIcon.setTag(faceImagePath);
                    // Returns a cache image
                    String nameUrl = faceImagePath.replaceAll("[^\\w]", "");
                    Bitmap cacheIcon = mImageDownLoader.showCacheBitmap(nameUrl);
                    if (cacheIcon == null) {
                        final ImageView v1 = viewHolder.doctorIcon;
                        v1.setTag(faceImagePath);

                        mImageDownLoader.downloadImage(faceImagePath, null,
                                new ImageDownLoader.onImageLoaderListener() {
                                    @Override
                                    public void onImageLoader(Bitmap icon,
                                                              String url) {
                                        // A recycled ImageView may be rebound to another URL
                                        // before the download ends, so the bitmap is set only when
                                        // the tag still equals the downloaded URL.
                                        if (v1 != null && icon != null) {
                                            String tag = (String) v1.getTag();
                                            if (tag.equals(url)) {
                                                v1.setImageBitmap(icon);
                                            }
                                        }
                                    }
                                });
                    } else {
                        viewHolder.doctorIcon.setImageBitmap(cacheIcon);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        Patient patient = (Patient) v.getTag();
    }

    class DoctorListHolder {
        ImageView doctorIcon = null;
        TextView patientInfoTV = null;
        TextView otherInfoTV = null;
        ImageView divider = null;
    }

    class DoctorListGroupHolder {
        TextView departmentName = null;
    }

    public List<Patient> getList() {
        return list;
    }

    public void setList(List<Patient> list) {
        this.list = list;
    }

    class MyCallBack implements AsyncProgressLoader.Callback {

        @Override
        public void loaded(Integer position, Integer schedule, ProgressBar progressBar, TextView textView) {
            if (progressBar != null && textView != null) {
                progressBar.setProgress(schedule);
                // Progress treats 150 as full and converts it to a percentage: schedule 75 gives
                // 75 * 100 / 150 = 50%, and integer division drops any fraction.
                int value = schedule * 100 / 150;
                textView.setText(value + "%");
            }
        }

    }

}
