/*
 * Backs a contact picker list whose first row is a search box and whose other rows show patients
 * under alphabet headers, each with a check state. The constructor copies the patients into a full
 * list and a displayed list, then records where each letter group starts. Typing in the search box
 * refilters the displayed list from the full list, rebuilds those records and redraws the list.
 * getView draws patient rows from the displayed list, offset by moveDown, and reads each row's
 * check state from the shared flagMap. It loads avatars from a memory cache, a local file or a
 * background download, and getPositionForSection answers a side letter bar from the same records.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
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

import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditGroupAdapter extends BaseAdapter implements  SectionIndexer{
    private LayoutInflater inflater;
    /**
     * Full set of patients, copied in the constructor; every search filters from this list and
     * never changes it.
     */
    private List<Patient> list;
    /**
     * Patients currently shown; it starts as a copy of list and is cleared and refilled, or
     * replaced, on each search, and every patient row position indexes into it.
     */
    private List<Patient> tempList;
    private PatientHolder viewHolder;
    private Handler handler;
    private Bitmap defaultIcon;
    private InputMethodManager imm;
    private EditText searchEditText;
    private LinearLayout mSearchLL;
    /**
     * Whether the soft keyboard should stay up: tapping the search area or typing sets it,
     * emptying the text clears it, and losing focus hides the keyboard only while it is false.
     */
    private boolean softInputShow;
    public HashMap<String, Integer> flagMap;// 存储勾选的人的信息   <String，Integer>(accountNo,勾选与否);
    /**
     * Keyed by pinyin order number, and holds only the first row found for each order number.
     */
    private HashMap<Integer, Integer> selectorMap;// 用于存放A-Z/#在的ListView的位置
    /**
     * Maps a tempList index to the letter header drawn above that row, e.g. {0:"A", 3:"B"} when
     * rows 0 and 3 open the A and B groups.
     */
    private HashMap<Integer, String> catalogMap;
    /**
     * Number of leading rows before the first patient row; getItem returns null for positions
     * below it.
     */
    private int moveDown;
    /**
     * Indexed by a patient's pinyin order number: 0 gives the up arrow, 1 to 26 give A to Z and 27
     * gives #, so order number 3 shows as C.
     */
    private String[] keys = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    public EditGroupAdapter(Context context, List<Patient> list,  int moveDown, Handler handler, HashMap<String, Integer> flagMap) {
        // Both lists are fresh copies, so clearing tempList during a search leaves the caller's
        // list and the full list intact.
        this.list = new ArrayList<Patient>(list);
        tempList= new ArrayList<Patient>(list);
        this.moveDown = moveDown;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        String sdcardpath = Environment.getExternalStorageDirectory() + "/.anansupplier/";
        this.selectorMap = new HashMap<Integer, Integer>();
        this.catalogMap = new HashMap<Integer, String>();
        this.flagMap = flagMap;


        int length = list.size();
        // With fewer than two patients, no letter header or section position is recorded.
        if(length > 1) {
            for (int i = 0; i < length; i++) {
                Patient patient = list.get(i);

                if(patient != null) {
                    // Only the first patient with each order number gets a header and a section
                    // position, so a letter forms one block only when the list is sorted by order
                    // number.
                    if (!selectorMap.containsKey(patient.getPingyinOrderNo())) {
                        catalogMap.put(i,keys[patient.getPingyinOrderNo()]);
                        // The stored section position is the list index plus one, e.g. a first B
                        // at index 4 maps B to 5.
                        selectorMap.put(list.get(i).getPingyinOrderNo(), i + 1);// 位置+1
                        Log.e("selectMap加入",list.get(i).getPingyinOrderNo()+"/"+i+"1");
                    }
                }
            }
        }

        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man);
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        softInputShow = false;

    }

    /**
     * Counts moveDown leading rows plus the displayed patients, e.g. moveDown 1 with 10 matches
     * gives 11.
     */
    public int getCount() {
        if(tempList == null){
            return moveDown;
        }
        else {
            return moveDown + tempList.size();
        }
    }

    /**
     * Positions at or past moveDown map to tempList at position minus moveDown.
     */
    public Object getItem(int position) {
        if(position < moveDown){
            return null;
        }
        else {
            return tempList.get(position - moveDown);
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Two view types keep the search header from being recycled as a patient row or the reverse;
     * only position 0 gets the header type.
     */
    public int getViewTypeCount() {//计算item类型个数
        return 2;
    }

    public int getItemViewType(int position) {//计算item类型
        if(position == 0){
            return  0;
        }else {
            return 1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //position == 0加搜索框头部的item
        if(position == 0){
            // The header view is reused when the list passes it back, so the lookups and listeners
            // below run again on each redraw.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.adaptor_group_member_search, null);
            }

            //对搜索框的操作
            searchEditText = (EditText) convertView.findViewById(R.id.search_edittext);

            mSearchLL = (LinearLayout) convertView.findViewById(R.id.search_ll);
            // Tapping the search area focuses the box and raises the keyboard, and marks the
            // keyboard as wanted so a later focus loss does not hide it.
            mSearchLL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.e("mSearchLL","onClick调用");
                    if(!searchEditText.isFocused()){
                        searchEditText.requestFocus();
                    }

                    softInputShow = true;
                    imm.showSoftInput(searchEditText, 0);
                }
            });

            // Each redraw after a search runs this again: a non-empty query keeps focus in the box
            // so typing can go on, while an empty query drops focus.
            if(searchEditText.getText().toString().trim() != null && !(searchEditText.getText().toString().trim()).equals("")){
                searchEditText.requestFocus();
            }
            else if(searchEditText.getText().toString().trim().equals("")){
                searchEditText.clearFocus();

            }

            // The tag marks that a text watcher is already attached, so redraws of the reused
            // header do not stack watchers that would each filter on every keystroke.
            if (searchEditText.getTag(R.id.search_edittext) == null) {
            searchEditText.setTag(R.id.search_edittext, Boolean.TRUE);
            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.e("onTextChage调用",s.toString() + "/"+ start + "/"+ before + "/" + count);
                    if(start == 0 && before == 0 && count == 0) {// 三者都为0时不处理
                        return;
                    }
                    // Non-empty text marks the keyboard as wanted, so it is not hidden when focus
                    // leaves the box.
                    if(s == null || s.toString().equals("")){
                        softInputShow = false;
                    }else{
                        softInputShow = true;
                    }

                    // Matching is a case-sensitive substring test on full name, then pinyin, then
                    // account number; the else-if chain adds a patient at most once even when
                    // several fields match.
                    if(s.toString() != null && !s.toString().equals("")){

                        Log.e("list.size()",list.size() + "");
                        String searchString = s.toString();
                        Log.e("String",searchString);

                        tempList.clear();
                        for(Patient mPatient : list){
                            if(mPatient.getFullName() != null && mPatient.getFullName().contains(searchString)){
                                tempList.add(mPatient);
                            }else if(mPatient.getPingyin() != null && mPatient.getPingyin().contains(searchString)){
                                tempList.add(mPatient);
                            }else if(mPatient.getAccountNo() != null && mPatient.getAccountNo().contains(searchString)){
                                tempList.add(mPatient);
                            }
                        }
                    }else if(s.toString().equals("")){
                        // Clearing the query restores a fresh copy of the full list.
                        tempList = new ArrayList<Patient>(list);
                    }

                    // The header and section maps are rebuilt for the filtered rows, and this time
                    // each section position is the plain tempList index.
                    selectorMap = new HashMap<Integer, Integer>();// 用于存放A-Z/#在的ListView的位置
                    catalogMap = new HashMap<Integer, String>();

                    int length = tempList.size();
                    Log.e("tempList.size()",tempList.size() + "");
                    // Fewer than two matches leave both maps empty, so a single result shows no
                    // letter header.
                    if(length > 1) {
                        for (int i = 0; i < length; i++) {
                            Patient patient = tempList.get(i);
                            // 用于存放A-Z/#在的ListView的位置
                            if(patient != null) {
                                if (!selectorMap.containsKey(patient.getPingyinOrderNo())) {
                                    selectorMap.put(tempList.get(i).getPingyinOrderNo(), i);
                                    catalogMap.put(i,keys[patient.getPingyinOrderNo()]);
                                    Log.e("selectMap加入",tempList.get(i).getPingyinOrderNo()+"/"+i);
                                }
                            }
                        }
                    }
                    // The redraw also re-runs getView for the header, where the focus check
                    // restores focus for a non-empty query.
                    notifyDataSetChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            }
            // Gaining focus clears the hint; losing it restores the hint and hides the keyboard
            // unless a tap or typed text marked it as wanted.
            searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.e("focusChange调用",hasFocus+"");
                    if(hasFocus){
                        searchEditText.setHint("");
                        if(!softInputShow){
                            softInputShow = true;
                        }
                    }else{
                        searchEditText.setHint("搜索");
                        if(!softInputShow){
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);//强制隐藏键盘
                        }
                    }
                }
            });

            return convertView;
        }else {
            //加头不加尾
            if (convertView == null) {
                // Patient rows keep a PatientHolder in the view tag, so recycled rows skip the
                // findViewById lookups.
                convertView = inflater.inflate(R.layout.adaptor_group_member, null);
            }

            viewHolder = (PatientHolder)convertView.getTag();
            if( viewHolder == null ){
                viewHolder = new PatientHolder();
                viewHolder.doctorIcon =  (ImageView) convertView.findViewById(R.id.chat_list_iv_icon);
                viewHolder.doctorName =  (TextView) convertView.findViewById(R.id.opencity_tv_cityname);

                viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
                viewHolder.divider = (ImageView) convertView.findViewById(R.id.divider_iv);
                viewHolder.checkBox = (ImageView)convertView.findViewById(R.id.check_icon_iv);
                convertView.setTag(viewHolder);
            }
            try {
                // Index into tempList, e.g. with moveDown 1, list position 3 is tempList index 2.
                int pos = position - moveDown;
                Patient patient = tempList.get(pos);
                Log.e("========" ,pos + "=="+ patient.getAccountNo());

                //对尾部分割线的操作
                if( (pos == tempList.size()-1) ||(catalogMap.containsKey(pos+1))){
                    viewHolder.divider.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.divider.setVisibility(View.GONE);
                }

                //对字母索引catalog部分的操作
                if(catalogMap.containsKey(pos)){
                    viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                    viewHolder.tvCatalog.setText(catalogMap.get(pos));
                }else{
                    viewHolder.tvCatalog.setVisibility(View.GONE);
                }

                if (patient != null) {

                    //对checkBox勾选的操作
                    String name = patient.getAccountNo();
                    // flagMap is keyed by account number: value 1 shows the grey selected icon, 2
                    // shows the check icon, and a missing key shows the unselected icon.
                    if(name != null && flagMap.containsKey(name)){
                        switch (flagMap.get(name)){
                            case 1:
                                viewHolder.checkBox.setImageResource(R.drawable.selected_gray);
                                break;
                            case 2:
                                viewHolder.checkBox.setImageResource(R.drawable.icon_gou3x);
                                break;
                        }
                    }else{
                        viewHolder.checkBox.setImageResource(R.drawable.unselected);
                    }

                    //对item的相关信息操作
                    if (patient != null && patient.getFullName() != null) {

                        // The label is the name followed by sex and marriage in parentheses; an
                        // age of zero or less is left out.
                        int age = UtilDate.getAge(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN));
                        String peopleInfo = patient.getSex() + " " + patient.getMarriage();
                        if (age > 0) {
                            peopleInfo = peopleInfo + " " + age + "岁";
                        }

                        viewHolder.doctorName.setText(patient.getFullName() + "(" + peopleInfo + ")");
                        if (patient.getPic() == null || patient.getPic().equals("")) {
                            viewHolder.doctorIcon.setImageBitmap(defaultIcon);
                        } else {
                            // The avatar is looked up in order: the memory cache by account
                            // number, then the local file, then the default icon while a download
                            // starts.
                            String iconFolder = Environment.getExternalStorageDirectory() + "/.anansupplier/account/icon/";
                            File iconFolderFile = new File(iconFolder);
                            if (!iconFolderFile.exists()) {
                                iconFolderFile.mkdirs();
                            }

                            // The local file name is the account number plus the remote picture's
                            // extension, e.g. a pic ending in .jpg for account 1001 becomes
                            // 1001.jpg in the icon folder.
                            String picName = patient.getPic().trim().substring(patient.getPic().trim().lastIndexOf("."));
                            final String localUrl = iconFolder + File.separator + patient.getAccountNo() + picName;
                            String iconUrl = patient.getPic();
                            // A value without a slash is taken as a bare file name under the
                            // account media path; a value with one is appended to the image host
                            // as a path.
                            if (iconUrl.indexOf("/") < 0) {
                                iconUrl = "http://img.provider.example/media/account/" + iconUrl;
                            } else {
                                iconUrl = "http://img.provider.example" + iconUrl;
                            }

                            final File iconFile = new File(localUrl);
                            if (ImageCache.getInstance().getBitmap(patient.getAccountNo()) != null) {
                                viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
                            } else {
                                if (iconFile.exists()) {
                                    Bitmap icon = BitmapUtil.getBitmap(localUrl);
                                    ImageCache.getInstance().save(patient.getAccountNo(), icon);
                                    viewHolder.doctorIcon.setImageBitmap(icon);
                                } else {
                                    viewHolder.doctorIcon.setImageBitmap(defaultIcon);

                                    // The downloading record keeps each URL to one thread even
                                    // while many redraws reach the same patient.
                                    if (!ImageCache.getInstance().isDownloading(iconUrl)) {
                                        ImageCache.getInstance().addDownloadingUrl(iconUrl);
                                        final String url = iconUrl;
                                        Thread thread = new Thread() {
                                            public void run() {
                                                try {

                                                    InputStream is = new URL(url).openStream();
                                                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                                                    is.close();

                                                    if (bitmap != null) {
                                                        // 网络拿到bitmap处理
                                                        Bitmap newBitmap = bitmap;
                                                        // Images larger than 300 pixels on either side are
                                                        // scaled to 144 by 144 and the original is recycled;
                                                        // smaller images are kept as decoded.
                                                        if (bitmap.getWidth() > 300 || bitmap.getHeight() > 300) {
                                                            newBitmap = Bitmap.createScaledBitmap(bitmap, 16 * 9, 16 * 9, true);
                                                            bitmap.recycle();
                                                        }
                                                        ImageCache.getInstance().save(patient.getAccountNo(), newBitmap);
                                                        // Message 1 is posted as soon as the bitmap is in
                                                        // the memory cache, before the slower file write, so
                                                        // a redraw can already find it there.
                                                        handler.sendEmptyMessage(1);
                                                        this.setPriority(Thread.MIN_PRIORITY);
                                                        this.yield();

                                                        try {
                                                            // The PNG copy lets the local-file branch load this
                                                            // avatar later without another download.
                                                            iconFile.createNewFile();

                                                            FileOutputStream localFileOutputStream = new FileOutputStream(iconFile);
                                                            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, localFileOutputStream);
                                                            localFileOutputStream.flush();
                                                            localFileOutputStream.close();
                                                        } catch (FileNotFoundException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    // A failed open or read is recorded against the URL
                                                    // in the image cache.
                                                    ImageCache.getInstance().recordDownloadFailure(url);
                                                    e.printStackTrace();
                                                }
                                                super.run();
                                            }
                                        };
                                        thread.start();
                                    }
                                }
                            }
                        }
                    }
                }

            }catch (Exception e) {
                e.printStackTrace();
        }
        }
        return convertView;
    }


    @Override
    public int getPositionForSection(int section) {
        if(section == 0){
            return 0;
        }
        if (selectorMap.containsKey(section)) {
            return selectorMap.get(section);
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }


    /**
     * Holds a patient row's view references; getView fills the icon, name, letter header, divider
     * and check icon.
     */
    public class PatientHolder{
        ImageView doctorIcon = null;
        TextView doctorName = null;
        TextView departmentName = null;
        TextView doctorDetail = null;
        ProgressBar progress = null;
        ImageView divider = null;
        TextView tvCatalog = null;
        ImageView checkBox = null;

    }

    /**
     * Returns the same flagMap object the constructor received, so changes made through it reach
     * the caller and the next redraw.
     */
    public HashMap<String, Integer> getMap(){
        return flagMap;
    }

}
