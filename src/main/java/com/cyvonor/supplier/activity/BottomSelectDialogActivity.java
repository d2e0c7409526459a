/*
 * Shows a full-screen picker that lists options passed in the launching intent and returns the
 * user's choice through setResult. Options come either from a string list under "list", with each
 * string wrapped as an OptionVO with an empty value, or from serialized OptionVO objects under
 * "options". Choosing a row, pressing cancel, or touching above the bottom panel all finish with
 * RESULT_OK and a slide animation. Dismissals put an empty "content" in the result, so callers
 * tell cancel from a choice by that extra, not by the result code.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.R;
import com.tencent.mid.util.Util;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomSelectDialogActivity extends BaseActivity implements View.OnClickListener{
    private ArrayList<OptionVO> list;
    @ViewInject(id = R.id.listview)
    private ListView mListView;
    @ViewInject(id = R.id.tv_title)
    private TextView titleTV;
    @ViewInject(id = R.id.bottom_ll)
    private LinearLayout bottomLL;
    private OptionVO latestVO = null;
    private MyArrayAdater mAdapter;
    @ViewInject(click = "click",id = R.id.cancel_btn)
    private Button cancelBtn;//取消
    @ViewInject(click = "click",id = R.id.bottom_btn)
    private Button bottomBtn;//底部按钮
    private Context context;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_select_dialog);

        // The window fills the screen, so touches above the visible bottom panel reach this
        // activity and onTouchEvent can treat them as a dismissal.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The adapter's getView uses this inflater, so it is set before the adapter is created.
        inflater = LayoutInflater.from(this);
        intent = getIntent();
        if(intent != null){
          // When "list" is present it wins and "options" is not read.
          ArrayList<String> options = intent.getStringArrayListExtra("list");
          if(options != null){
            list = new ArrayList<OptionVO>();
            for(String s : options) {
              list.add(new OptionVO(s, ""));
            }
          }else{
            list = (ArrayList<OptionVO>) intent.getSerializableExtra("options");
          }
          String title = intent.getStringExtra("title");
          if(!Util.isEmpty(title)){
            titleTV.setText(title);
          }
          // With neither extra present, list stays null, no adapter is attached and the list view
          // stays empty.
          if(list != null){
            mAdapter = new MyArrayAdater();
            mListView.setAdapter(mAdapter);
            //listview点击
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OptionVO choosedVO = list.get(position);
                if (choosedVO != null) {
                    // The launching intent is reused as the result, so the caller's own extras
                    // come back alongside the chosen option.
                    intent.putExtra("content", choosedVO.getName());
                    // Null fields become empty strings, so these three extras are never null in
                    // the result.
                    intent.putExtra("voValue", choosedVO.getVal()!=null?choosedVO.getVal():"");
                    intent.putExtra("displayName", choosedVO.getDisplayName()!=null?choosedVO.getDisplayName():"");
                    intent.putExtra("displayName2", choosedVO.getDisplayName2()!=null?choosedVO.getDisplayName2():"");
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
                }
              }
            });
          }
        }
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float mx = event.getX();
        float my = event.getY();
        // For example, with the panel's top at y=900, a touch at y=300 dismisses the picker, while
        // a touch at y=950 does not.
        float bottomY= bottomLL.getY();
        if (my < bottomY) {
            // A fresh intent is used here, so a touch dismissal returns only the empty "content",
            // unlike cancel, which returns the caller's extras too.
            intent = new Intent();
            intent.putExtra("content", "");
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel_btn:
                // Cancel reuses the launching intent, so the caller's extras come back with an
                // empty "content".
                intent.putExtra("content", "");
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
                break;
        }
    }

    private class MyArrayAdater extends BaseAdapter {

        public MyArrayAdater() {
        }

        @Override
        public int getCount() {
            if (list != null)
                return list.size();
            return 0;
        }

        @Override
        public OptionVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a new row is inflated on every call; a non-empty pic
            // selects the layout that has an icon.
            OptionVO vo = list.get(position);
            String iconStr = vo.getPic();
            View row = null;
            if (Util.isEmpty(iconStr)) {
                row = inflater.inflate(R.layout.adapter_bottom_dialog, null);
            } else {
                row = inflater.inflate(R.layout.adapter_bottom_dialog_with_img, null);
                // iconIV is an activity field that keeps the last image row's view, so the check
                // below also tests iconStr so that plain rows leave it alone.
                iconIV = (ImageView) row.findViewById(R.id.iv_option_icon);
            }
            itemTV = (TextView) row.findViewById(R.id.outpatient_name);
            itemTV.setText(vo.getName());
            if(iconIV!=null&&!Util.isEmpty(iconStr)) {
                // Only the keys "weixin", "app" and "payByDoctor" map to drawables; any other
                // non-empty key hides the icon.
                if (iconStr.equals("weixin")) {
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_wechat3x));
                }else if(iconStr.equals("app")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_app3x));
                }else if(iconStr.equals("payByDoctor")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.doctor_pay));
                }else{
                    iconIV.setVisibility(View.GONE);
                }
            }
            // Only the first row gets the top-shaped white background; every other row is plain
            // white.
            if(position == 0){
                row.setBackgroundResource(R.drawable.btn_shape_white_top);
            }else{
                row.setBackgroundResource(R.color.white);
            }
            return row;
        }
    }

    /**
     * These views are shared by all getView calls and hold whichever row was built last.
     */
    private ImageView iconIV;
    private TextView itemTV;
    private LayoutInflater inflater;

    @Override
    public void finish() {
        super.finish();
    }
}
