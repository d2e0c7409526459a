/*
 * Shows a contact list with a search box in row 0, and filters it as the user types. `list` keeps
 * every contact, and `tempList` holds the rows currently shown. Each filter pass rebuilds two
 * maps. `catalogMap` maps a row to the letter header shown above it, and `selectorMap` maps a
 * letter order number to the row that `getPositionForSection` jumps to. `getView` draws each
 * contact with its header, its divider and a check icon; the icon's state comes from `flagMap`,
 * keyed by phone number. `flagMap` is the caller's own map object, and `getMap` returns it.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.model.ContactBean;
import com.cyvonor.supplier.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImportContactAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Indexed directly by `getPingyinOrderNo()`: index 0 is "↑", 1 to 26 are letters and 27 is
     * "#". Every order number must therefore fall in 0..27.
     */
    private String[] keys = new String[]{"↑", "A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "#"};
    /**
     * Full contact set. The search reads it on every change and never changes it, so clearing the
     * search can restore every contact.
     */
    private List<ContactBean> list;
    /**
     * Rows currently shown. The search clears it and refills it with matches, or replaces it with
     * a fresh copy of `list` when the text becomes empty.
     */
    private List<ContactBean> tempList;
    private LayoutInflater inflater;
    /**
     * Keyed by letter order number. Only the first contact of each order number gets an entry, so
     * a jump lands on the top of that letter's group.
     */
    private HashMap<Integer, Integer> selectorMap;
    /**
     * Rows missing from this map get no letter header, which is how the header appears only once
     * per group.
     */
    private HashMap<Integer, String> catalogMap;//Map<位置POSTION,字母>

    /**
     * Phone number to state: 1 draws a gray check, 2 a green check, and an absent number draws the
     * unselected icon. Changes the caller makes show on the next redraw.
     */
    public HashMap<String, Integer> flagMap;

    private PatientHolder viewHolder;
    private Bitmap defaultIcon;
    /**
     * Number of rows placed before the first contact. `getCount` adds it, and `getItem` and
     * contact rows subtract it.
     */
    private int moveDown = 0;
    private Handler handler;

    public ImportContactAdapter(Context context, List<ContactBean> list, int moveDown, Handler handler, HashMap<String, Integer> flagMap) {
        super();
        // Both lists are copies, so clearing and refilling `tempList` never touches the caller's
        // list or `list`.
        this.list = new ArrayList<ContactBean>(list);
        this.tempList = new ArrayList<ContactBean>(list);
        this.moveDown = moveDown;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
        String catche = Environment.getExternalStorageDirectory()
                + "/.anansupplier/";
        selectorMap = new HashMap<Integer, Integer>();//Map<字母key,位置POSTION>
        catalogMap = new HashMap<Integer, String>();//Map<位置POSTION,字母>
        this.flagMap = flagMap;
        int size = list.size();
        // With one contact or none, no maps are built and no header is drawn.
        if (size > 1) {
            for (int j = 0; j < size; j++) {//j=位置POSTION
                ContactBean contactBean = list.get(j);
                if (contactBean != null) {
                    // Order numbers are recorded at their first occurrence. Example: order numbers
                    // [1,1,2] give `catalogMap` {0:"A", 2:"B"} and `selectorMap` {1:1, 2:3}.
                    // Headers mark group starts only if the list arrives grouped by order number.
                    if (!selectorMap.containsKey(contactBean.getPingyinOrderNo())) {
                        catalogMap.put(j, keys[contactBean.getPingyinOrderNo()]);//Map<位置POSTION,字母>
                        selectorMap.put(list.get(j).getPingyinOrderNo(), j + 1);//Map<字母key,位置POSTION>
                        Log.e("selectMap加入", list.get(j).getPingyinOrderNo() + "/" + j + "" + 1);
                    }
                }
            }
        }

        // Decoded once here, then shared by every contact row.
        defaultIcon = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon_man);

        // Used to show the keyboard for the search field and to hide it again.
        imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // `softInputShow` is the flag the focus listener checks: losing focus hides the keyboard
        // only while it is false.
        softInputShow = false;//初始默认键盘未显示
    }

    @Override
    public int getCount() {
        // Even with no contact list, the header rows are still counted.
        if (tempList == null) {
            return moveDown;
        }
        return tempList.size() + moveDown;
    }

    @Override
    public Object getItem(int position) {
        // Header rows have no data item.
        if (position < moveDown) {
            return null;
        }
        return tempList.get(position - moveDown);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list view recycle the search row only into position 0 and contact rows
        // only into contact positions. This has to agree with the `position == 0` test in
        // `getView`.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the search row and type 1 is a contact row.
        if (position == 0)
            return 0;
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (position == 0) {

            if (convertView == null)
                convertView = inflater.inflate(
                        R.layout.adaptor_group_member_search, null);

            // Re-read on every call because the row may be a new inflation. The listeners below
            // use these fields rather than the local view.
            searchEditText = (EditText) convertView
                    .findViewById(R.id.search_edittext);
            mSearchLL = (LinearLayout) convertView.findViewById(R.id.search_ll);

            mSearchLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("mSearchLL", "onClick调用");
                    if (!searchEditText.isFocused()) {
                        searchEditText.requestFocus();
                    }
                    softInputShow = true;
                    imm.showSoftInput(searchEditText, 0);//显示键盘
                }
            });
            // Keeps focus while text is present, so typing continues after `notifyDataSetChanged`
            // redraws this row. With empty text, focus is dropped.
            String text = searchEditText.getText().toString().trim();
            if (text != null && !text.equals("")) {
                searchEditText.requestFocus();
            } else if (text.equals("")) {
                searchEditText.clearFocus();
            }
            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    Log.e("onTextChage调用", s.toString() + "/" + start + "/" + before + "/" + count);
                    // A zero-length change at position 0 leaves the list untouched.
                    if (start == 0 && before == 0 && count == 0) {
                        //不做操作
                    } else {
                        // A contact matches if its name contains the text; otherwise its pinyin is
                        // checked, then its number. The branches exclude each other, so each
                        // contact is added at most once. Example: "li" matches pinyin "lisi".
                        // Matching is a case-sensitive substring test.
                        if (s != null && !s.toString().equals("")) {
                            softInputShow = true;
                            Log.e("list.size()", list.size() + "");
                            String searchString = s.toString();
                            Log.e("String", searchString);
                            tempList.clear();
                            for (ContactBean contactBean : list) {
                                String name = contactBean.getName();
                                if (name != null && name.contains(searchString)) {
                                    tempList.add(contactBean);
                                } else {
                                    // Pinyin and number are read without a null check, so every
                                    // contact reaching this point needs both.
                                    String pingyin = contactBean.getPingyin();
                                    if (pingyin.contains(searchString)) {
                                        tempList.add(contactBean);
                                    } else {
                                        String number = contactBean.getNumber();
                                        if (number.contains(searchString)) {
                                            tempList.add(contactBean);
                                        }
                                    }
                                }
                            }
                        } else if (s.toString().equals("")) {//去掉搜索表达式的时候调用
                            softInputShow = false;//此处只赋值，不打开键盘
                            tempList = new ArrayList<ContactBean>(list);
                        }
                        // Rebuilt from scratch so headers and jump targets follow the filtered
                        // rows. Positions stored here are `j` itself, and the size > 1 rule still
                        // applies.
                        selectorMap = new HashMap<Integer, Integer>();//Map<字母key,位置POSTION>
                        catalogMap = new HashMap<Integer, String>();//Map<位置POSTION,字母>
                        int size = tempList.size();
                        Log.e("tempList.size()", size + "");
                        if (size > 1) {
                            for (int j = 0; j < size; j++) {//j=位置POSTION
                                ContactBean contactBean = tempList.get(j);
                                if (contactBean != null) {
                                    if (!selectorMap.containsKey(contactBean.getPingyinOrderNo())) {
                                        selectorMap.put(tempList.get(j).getPingyinOrderNo(), j);//selectorMap.put(字母key,位置POSTION)
                                        catalogMap.put(j, keys[contactBean.getPingyinOrderNo()]);//catalogMap.put(位置POSTION,字母)
                                        Log.e("selectMap加入", tempList.get(j).getPingyinOrderNo() + "/" + j);
                                    }
                                }
                            }
                        }
                        // Redraws every visible row, the search row included, which re-runs the
                        // focus handling above.
                        notifyDataSetChanged();//通知数据变更
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }
            });

            // Gaining focus clears the hint and sets the keyboard flag. Losing focus restores the
            // hint, and hides the keyboard only while the flag is false, that is, after the search
            // text was cleared.
            searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.e("focusChange调用", hasFocus + "");
                    if (hasFocus) {
                        searchEditText.setHint("");
                        if (softInputShow == false) {
                            softInputShow = true;
                        }
                    } else {
                        searchEditText.setHint("搜索");
                        if (softInputShow == false) {
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);//隐藏键盘
                        }
                    }
                }
            });

            return convertView;

        } else {
            // Contact row. Its view holder lives in the view's tag and is built only for a newly
            // inflated view.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.adapter_import_contact,
                        null);
            viewHolder = (PatientHolder) convertView
                    .getTag();
            if (viewHolder == null) {
                viewHolder = new PatientHolder();

                viewHolder.doctorIcon = (ImageView) convertView
                        .findViewById(R.id.chat_list_iv_icon);
                viewHolder.doctorName = (TextView) convertView
                        .findViewById(R.id.opencity_tv_cityname);
                viewHolder.doctorDetail = (TextView) convertView
                        .findViewById(R.id.patientlist_tv_patient_info);

                viewHolder.tvCatalog = (TextView) convertView
                        .findViewById(R.id.contactitem_catalog);
                viewHolder.divider = (ImageView) convertView
                        .findViewById(R.id.divider_iv);
                viewHolder.checkBox = (ImageView) convertView
                        .findViewById(R.id.check_icon_iv);//三种状态：未选、灰色选中、绿色选中

                convertView.setTag(viewHolder);
            }
            try {
                // A position outside `tempList` throws here. The catch below prints it and returns
                // the view unchanged.
                int tempPosition = position - moveDown;//减去顶部搜索栏占用的位置
                ContactBean contactBean = tempList.get(tempPosition);

                // A divider is drawn under the last row and under the last row of each group, the
                // row whose next row starts a new header.
                if (tempPosition == tempList.size() - 1) {
                    viewHolder.divider.setVisibility(View.VISIBLE);
                } else if (catalogMap.containsKey(tempPosition + 1)) {
                    viewHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.divider.setVisibility(View.GONE);
                }

                // Only the first row of a letter group shows its letter.
                if (catalogMap.containsKey(tempPosition)) {
                    viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                    String s = catalogMap.get(tempPosition);
                    viewHolder.tvCatalog.setText(s);
                } else {
                    viewHolder.tvCatalog.setVisibility(View.GONE);
                }
                if (contactBean != null) {
                    String number = contactBean.getNumber();
                    // Lookup is by number, so contacts with a null number always get the
                    // unselected icon.
                    if (number != null && flagMap.containsKey(number)) {
                        switch (flagMap.get(number)) {//状态数字
                            case 1:
                                viewHolder.checkBox.setImageResource(R.drawable.selected_gray);
                                break;
                            case 2:
                                viewHolder.checkBox.setImageResource(R.drawable.selected_green);
                                break;
                        }
                    } else {
                        viewHolder.checkBox.setImageResource(R.drawable.unselected);
                    }
                    // Name, number and icon are filled only when the contact has a name. An empty
                    // number shows as blank text.
                    if (contactBean != null && contactBean.getName() != null) {
                        viewHolder.doctorName.setText(contactBean.getName());
                        if (!TextUtils.isEmpty(number))
                            viewHolder.doctorDetail.setText(number);
                        else
                            viewHolder.doctorDetail.setText("");
                        viewHolder.doctorIcon.setImageBitmap(defaultIcon);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Returns the same map object the constructor received, including any changes made to it.
     */
    public HashMap<String, Integer> getMap() {
        return flagMap;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Section 0 ("↑") goes to row 0, the search row. Any other section is looked up in
        // `selectorMap`, and a letter with no contacts gives -1.
        if (sectionIndex == 0) {
            return 0;
        } else {
            if (selectorMap.containsKey(sectionIndex)) {
                return selectorMap.get(sectionIndex);
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    /**
     * Caches the views found in one inflated contact row, so they are looked up only once per row.
     */
    public class PatientHolder {
        ImageView doctorIcon = null;
        TextView doctorName = null;
        TextView departmentName = null;
        TextView doctorDetail = null;

        ProgressBar progress = null;
        ImageView divider = null;
        TextView tvCatalog = null;
        ImageView checkBox = null;

    }

    private EditText searchEditText;
    private LinearLayout mSearchLL;
    private InputMethodManager imm;
    private boolean softInputShow = false;

}
