/*
 * Renders a patient list grouped under pinyin letters, with header rows in front. The constructor
 * stores the list and the header count moveDown, and initCatalogMap then records the first list
 * index of each letter group. getView draws position 0 as a header entry and maps later positions
 * to list index position minus moveDown. For those rows it shows a letter heading and divider at
 * group starts, the name, sex and age, an avatar and tags. getPositionForSection uses the same map
 * to jump to a letter. onClick forwards a tapped patient to the handler as a message.
 */
package com.cyvonor.supplier.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DoctorListAdapter extends BaseAdapter implements View.OnClickListener, SectionIndexer {
    private LayoutInflater inflater;
    private DoctorListHolder viewHolder;
    protected List<Patient> list;
    private Activity context;
    private Handler handler;
    private ImageDownLoader mImageDownLoader;
    /**
     * Section labels indexed by a patient's pinyin order number: 0 is the arrow, 1 to 26 are A to
     * Z, and 27 is #. For example, order number 3 gives C.
     */
    private String[] keys = { "↑",
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "#" };
    /**
     * Number of header rows in front of the patients; list index i is drawn at position i +
     * moveDown.
     */
    private int moveDown;
    /**
     * selectorMap maps an order number to the list index of its first patient, and catalogMap maps
     * that index back to its letter. Both are built by initCatalogMap.
     */
    private HashMap<Integer, Integer> selectorMap;
    private HashMap<Integer, String> catalogMap;
    /**
     * 非0时首行为手动添加患者；0时首行为患者分组
     */
    private int pick;
    public DoctorListAdapter(Activity context, List<Patient> list, int _moveDown, Handler handler, String key, int pick) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        mImageDownLoader = new ImageDownLoader(context);
        this.list = list;
        this.moveDown = _moveDown;
        this.handler = handler;
        this.pick = pick;
    }

    @Override
    public int getCount() {
        // The header rows are added to the patient count. Without a list the count is moveDown +
        // 1.
        if (list != null) {
            return list.size() + moveDown;
        }
        return moveDown + 1;
    }

    /**
     * Scans the list in order and keeps only the first index seen for each order number, so a
     * letter heading lands on the first patient of its run. Groups stay together only if the list
     * is already ordered by that number. With one patient or none, both maps stay empty. getView
     * and getPositionForSection read these maps, so this must run after the list is set and again
     * after it changes.
     */
    public void initCatalogMap() {
        selectorMap = new HashMap<Integer, Integer>();
        catalogMap = new HashMap<Integer, String>();
        int size = list.size();
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                Patient user = list.get(i);
                if (user != null && !selectorMap.containsKey(user.getPingyinOrderNo())) {
                    selectorMap.put(list.get(i).getPingyinOrderNo(), i);
                    catalogMap.put(i, keys[user.getPingyinOrderNo()]);
                    Log.e("selectMap加入", list.get(i).getPingyinOrderNo() + "/" + i);
                }
            }
        }

    }

    @Override
    public Object getItem(int position) {
        // Header rows have no patient behind them and yield null.
        if (position < moveDown) {
            return null;
        } else {
            return list.get(position - moveDown);
        }
    }

    public void addItem(Patient item) {
        list.add(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets its own view type, so ListView recycles the header row only into
        // position 0 and patient rows only into patient positions.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_doctorlist, null);
        }
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new DoctorListHolder();
            viewHolder.doctorIcon = (ImageView) convertView.findViewById(R.id.chat_list_iv_icon);
            viewHolder.doctorName = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
            viewHolder.doctorDetail = (TextView) convertView.findViewById(R.id.patientlist_tv_patient_info);
            viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
            viewHolder.divider = (ImageView) convertView.findViewById(R.id.divider_iv);
            viewHolder.inviteTV = (TextView) convertView.findViewById(R.id.invite_tv);
            viewHolder.tagsLL = (LinearLayout) convertView.findViewById(R.id.ll_tags);
            convertView.setTag(viewHolder);
        }
        // Position 0 is the header: the manual-add entry when pick is nonzero, otherwise the
        // patient-group entry. Every other row starts from the plain man icon until its own
        // picture arrives.
        if (pick != 0) {
            if (position == 0) {
                viewHolder.doctorIcon.setImageResource(R.drawable.icon_shoudongtianjia);
                viewHolder.doctorName.setText("手动添加患者");
                viewHolder.tvCatalog.setVisibility(View.GONE);
                viewHolder.doctorDetail.setText("");
                viewHolder.divider.setVisibility(View.VISIBLE);
                viewHolder.inviteTV.setVisibility(View.GONE);
            } else {
                viewHolder.doctorIcon.setImageResource(R.drawable.icon_man);
            }
        } else {
            if (position == 0) {
                viewHolder.doctorIcon.setImageResource(R.drawable.icon_huanzhefenzu);
                viewHolder.doctorName.setText("患者分组");
                viewHolder.tvCatalog.setVisibility(View.GONE);
                viewHolder.doctorDetail.setText("");
                viewHolder.divider.setVisibility(View.VISIBLE);
                viewHolder.inviteTV.setVisibility(View.GONE);
            } else {
                viewHolder.doctorIcon.setImageResource(R.drawable.icon_man);
            }
        }
        // Header positions skip the patient binding. With moveDown 1, position 5 shows list index
        // 4.
        if (position >= moveDown) {
            int pos = position - moveDown;
            try {
                Patient patient = list.get(pos);
                /**
                 * Fill data
                 */
                if (pos == list.size() || catalogMap.containsKey(pos) || list.size() == 1) {
                    viewHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.divider.setVisibility(View.GONE);
                }

                // The letter heading appears only on the first patient of its group, as recorded
                // in catalogMap.
                if (catalogMap.containsKey(pos)) {
                    viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                    viewHolder.tvCatalog.setText(catalogMap.get(pos));
                } else {
                    viewHolder.tvCatalog.setVisibility(View.GONE);
                }

                if (patient != null) {
                    if (patient.getFullName() != null) {
                        // A non-empty memo is appended in parentheses, so full name X with memo Y
                        // shows as X(Y).
                        String showingName = !TextUtils.isEmpty(patient.getMemo()) ? patient.getFullName() + "(" + patient.getMemo() + ")" : patient.getFullName();
                        viewHolder.doctorName.setText(showingName);
                    }
                    // For a non-guest the detail reads sex, plus " | N岁" when the age is above 0.
                    // For a guest the detail view is hidden, and a non-guest row makes it visible
                    // again, so a recycled row shows it.
                    if (patient.getGuest() == 0) {
                        int age = UtilDate.getAge(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN));
                        String str = patient.getSex();
                        if (age > 0) {
                            str += " | " + age + "岁";
                        }
                        viewHolder.doctorDetail.setText(str);
                        viewHolder.doctorDetail.setVisibility(View.VISIBLE);
                        viewHolder.inviteTV.setVisibility(View.GONE);
                    } else {
                        viewHolder.doctorDetail.setVisibility(View.GONE);
                        viewHolder.inviteTV.setVisibility(View.GONE);
                    }

                    String headPic = patient.getPic();
                    // With no picture, a default avatar path is chosen by sex, and an empty sex
                    // counts as the first value. The account number is appended as a query, so the
                    // cache key built below differs for each patient.
                    if (TextUtils.isEmpty(headPic)) {
                        String sex = patient.getSex();
                        if (TextUtils.isEmpty(sex)) sex = "男";
                        if (sex.equals("男")) {
                            headPic = "/media/account/icon_man.png";
                        } else if (sex.equals("女")) {
                            headPic = "/media/account/icon_women.png";
                        }
                        headPic += "?" + patient.getAccountNo();
                    }
                    if (headPic != null && !headPic.equals("")) {
                        // A path without http gets the image host in front; a full URL is used
                        // unchanged.
                        if (headPic.indexOf("http") < 0) {
                            headPic = "http://image.clinic.example" + headPic;
                        }
                        final String finalHeadPic = headPic;
                        viewHolder.doctorIcon.setTag(finalHeadPic);
                        // Non-word characters are stripped to form the cache key, so
                        // /media/a.png?7 becomes mediaapng7.
                        final String headUrl = finalHeadPic.replaceAll("[^\\w]", "");
                        Bitmap bitmap = mImageDownLoader.showCacheBitmap(headUrl);
                        if (bitmap == null) {
                            final ImageView imageView =viewHolder.doctorIcon;
                            imageView.setTag(finalHeadPic);
                            mImageDownLoader.downloadImage(finalHeadPic, null, new ImageDownLoader.onImageLoaderListener() {
                                @Override
                                public void onImageLoader(Bitmap bitmap, String url) {
                                    // The bitmap is applied only if the ImageView's tag still
                                    // equals the fetched URL, since the row may have been rebound
                                    // to another patient meanwhile.
                                    if (imageView != null && bitmap != null) {
                                        String selectedUrl = (String) imageView.getTag();
                                        if (selectedUrl.equals(url)) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            });

                        } else {
                            viewHolder.doctorIcon.setImageBitmap(bitmap);
                        }
                    }
                    // Tags are drawn only when the inflated layout contains the tag container.
                    if (viewHolder.tagsLL != null) {
                        this.showPatientTag(patient);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Rebuilds the tag area of the holder that getView is binding, so it must be called from
     * there. Old tag views are removed first because the row may be recycled. Tags are added in
     * order while their combined length stays at 12 or less: lengths 2, 6 and 5 sum to 2, 8 and
     * 13, so only the first two show. All shown tags go into one inner layout created with the
     * first tag.
     */
    private void showPatientTag(Patient item) {
        viewHolder.tagsLL.removeAllViews();
        ArrayList<String> tagList = DBUtil.getPatientTagList(item.getTags());
        if (tagList.size() > 0) {
            viewHolder.tagsLL.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tagsLL.setVisibility(View.GONE);
        }
        if (tagList != null && tagList.size() > 0) {
            LinearLayout lst=null;
            int length = 0;
            for (String tag : tagList) {
                length+=tag.length();
                if (length > 12) break;
                if (lst == null) {
                    lst = ScreenUtil.createLinearLayout(context);
                    viewHolder.tagsLL.addView(lst);
                }
                lst.addView(ScreenUtil.createTextView(context, tag));
            }
            viewHolder.tagsLL.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tagsLL.setVisibility(View.GONE);
        }
        return;
    }

    class MyCallBack implements AsyncProgressLoader.Callback {

        @Override
        public void loaded(Integer requestId, Integer loadedId, ProgressBar bar, TextView tvText) {
            if (bar != null && tvText != null) {
                bar.setProgress(loadedId);
                // Integer arithmetic, so a loadedId of 75 shows 50%.
                tvText.setText(loadedId * 100 / 150 + "%");// 设置进度条百分比的显示
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {

        // Section 0, the arrow, jumps to the top, and a letter with no patients returns -1.
        // Otherwise the result is the first index of that letter plus the header offset: with the
        // first C patient at index 4 and moveDown 1, it returns 5.
        if (section == 0) {
            return 0;
        }
        if (selectorMap.containsKey(section)) {
            return selectorMap.get(section) + moveDown;
        } else {
            return -1;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    // ListView listener
    @Override
    public void onClick(final View v) {
        // Only a view whose tag holds a Patient sends anything: message 55, carrying the patient
        // under the key patient, goes to the handler given to the constructor.
        Patient data = (Patient) v.getTag();
        if (data != null) {
            Message msg = handler.obtainMessage(55);
            msg.getData().putSerializable("patient", data);
            msg.sendToTarget();
        }
    }

    /**
     * Child views of one row, kept in the row's tag so findViewById runs only once per inflated
     * view.
     */
    class DoctorListHolder {
        ImageView doctorIcon = null;
        TextView doctorName = null;
        TextView departmentName = null;
        TextView doctorDetail = null;
        ProgressBar progress = null;
        ImageView divider = null;
        TextView tvCatalog = null;
        TextView inviteTV = null;
        LinearLayout tagsLL = null;
    }

    class DoctorListGroupHolder {
        TextView departmentName = null;
    }

    public List<Patient> getList() {
        return list;
    }

    /**
     * Replacing the list keeps the catalog maps of the old list until initCatalogMap runs again.
     */
    public void setList(List<Patient> list) {
        this.list = list;
    }
}
