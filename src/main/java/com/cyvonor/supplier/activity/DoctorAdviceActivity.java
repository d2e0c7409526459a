/*
 * Lets the user toggle dietary advice items and choose one medicine-taking time from fixed lists,
 * add free text, and save all three back to the caller. onCreate restores earlier choices from the
 * "advices", "otherAdvices" and "takeTime" extras, marks the matching items, and binds each list
 * to a DoctorAdviceGridAdapter. Each advice item toggles independently, while the timing grid
 * keeps a single choice. Saving calls adviceConfirm, which returns RESULT_OK with the choices.
 * Back finishes without a result. An item's selection lives in its AdviceVO selected string, which
 * the grids set to "Y" or "".
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.AdviceVO;
import com.cyvonor.supplier.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.view.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 功能：添加医嘱、忌口
 *
 */
public class DoctorAdviceActivity extends BaseActivity {

    @ViewInject(id = R.id.gv_advice)
    private MyGridView advicesGV;
    @ViewInject(id = R.id.gv_taketime)
    private MyGridView taketimeGV;
    @ViewInject(id = R.id.et_other_advice)
    private EditText otherAdviceET;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;
    @ViewInject(id = R.id.tv_save, click = "click")
    private TextView saveTV;

    private Context context;
    private List<AdviceVO> adviceList;
    private String takeTime;
    private List<AdviceVO> taketimeList;
    private DoctorAdviceGridAdapter adapter;
    private DoctorAdviceGridAdapter taketimeAdapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is only read later, when the adapters are built, so assigning it before
        // super.onCreate is harmless.
        context = this;

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_doctor_advice);

        Intent intent = getIntent();
        String advices = intent.getStringExtra("advices");
        String otherAdvices = intent.getStringExtra("otherAdvices");
        if (otherAdvices == null) {
            otherAdvices = "";
        }
        // A missing otherAdvices extra becomes an empty field instead of a null text.
        otherAdviceET.setText(otherAdvices);

        // The list must be built before the adapter, which receives this same list instance.
        initAdviceList(advices);
        adapter = new DoctorAdviceGridAdapter(context, adviceList);
        advicesGV.setAdapter(adapter);
        advicesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdviceVO vo = adviceList.get(position);
                // An empty string counts as unselected, and any other value counts as selected, so
                // a tap flips between "" and "Y".
                if (vo.getSelected().equals("")) {
                    vo.setSelected("Y");
                } else {
                    vo.setSelected("");
                }

                adapter.notifyDataSetChanged();
            }
        });

        takeTime = intent.getStringExtra("takeTime");
        initTakeTimeList(takeTime);
        taketimeAdapter = new DoctorAdviceGridAdapter(context, taketimeList);
        taketimeGV.setAdapter(taketimeAdapter);
        taketimeGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdviceVO taketimeVO = taketimeList.get(position);
                // Selection is matched by title rather than position. Because the four titles
                // differ, exactly one item ends up "Y" and the rest are cleared.
                for (AdviceVO vo : taketimeList) {
                    if (vo.getTitle().equals(taketimeVO.getTitle())) {
                        vo.setSelected("Y");
                    } else {
                        vo.setSelected("");
                    }
                }

                taketimeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the 15 fixed advice titles in display order, then marks as selected those named in
     * the comma-separated advices string. For example, "忌辛辣,忌烟酒" selects the first and fourth
     * items. Pieces that match no title exactly, including ones with surrounding spaces, are
     * ignored.
     */
    private void initAdviceList(String advices) {
        adviceList = new ArrayList<AdviceVO>();
        AdviceVO vo = new AdviceVO("忌辛辣");
        adviceList.add(vo);
        vo = new AdviceVO("忌油腻");
        adviceList.add(vo);
        vo = new AdviceVO("忌生冷");
        adviceList.add(vo);
        vo = new AdviceVO("忌烟酒");
        adviceList.add(vo);
        vo = new AdviceVO("忌发物");
        adviceList.add(vo);
        vo = new AdviceVO("忌荤腥");
        adviceList.add(vo);
        vo = new AdviceVO("忌酸涩");
        adviceList.add(vo);
        vo = new AdviceVO("忌刺激性食物");
        adviceList.add(vo);
        vo = new AdviceVO("忌光敏性食物");
        adviceList.add(vo);
        vo = new AdviceVO("忌难消化食物");
        adviceList.add(vo);
        vo = new AdviceVO("备孕禁服");
        adviceList.add(vo);
        vo = new AdviceVO("怀孕禁服");
        adviceList.add(vo);
        vo = new AdviceVO("经期停服");
        adviceList.add(vo);
        vo = new AdviceVO("感冒停服");
        adviceList.add(vo);
        vo = new AdviceVO("忌与西药同服");
        adviceList.add(vo);

        // The map holds the same objects that are in adviceList, so setting selected through a map
        // lookup changes what the grid shows.
        Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
        for (AdviceVO vo2 : adviceList) {
            adviceMap.put(vo2.getTitle(), vo2);
        }

        if (advices != null) {
            // For a non-null string, split always returns at least one piece. An empty advices
            // string yields a single "" piece, which matches no title.
            String tempStr[] = advices.split(",");

            if (tempStr != null && tempStr.length > 0) {
                for (String str : tempStr) {
                    AdviceVO tempVO = adviceMap.get(str);
                    if (tempVO != null) {
                        tempVO.setSelected("Y");
                    }
                }
            }
        }
    }

    /**
     * A null time becomes "", which matches none of the four titles, so every timing item starts
     * unselected.
     */
    private void initTakeTimeList(String time) {
        if (time == null) {
            time = "";
        }
        taketimeList = new ArrayList<AdviceVO>();
        AdviceVO vo = new AdviceVO("饭前一小时");
        taketimeList.add(vo);
        vo = new AdviceVO("饭后一小时");
        taketimeList.add(vo);
        vo = new AdviceVO("空腹服");
        taketimeList.add(vo);
        vo = new AdviceVO("晨起服");
        taketimeList.add(vo);

        Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
        for (AdviceVO vo2 : taketimeList) {
            adviceMap.put(vo2.getTitle(), vo2);
            // This is an exact title comparison, so at most one timing item is marked, and all the
            // others are explicitly set to "".
            if (vo2.getTitle().equals(time)) {
                vo2.setSelected("Y");
            } else {
                vo2.setSelected("");
            }
        }
    }

    public void click(View source) {
        int id = source.getId();

        // Back sets no result, so the caller receives RESULT_CANCELED and no extras.
        if (id == R.id.toback) {
            finish();
        } else if (id == R.id.tv_save) {
            adviceConfirm();
        }
    }

    /**
     * Joins the selected advice titles in list order, not in the order they were tapped. Selecting
     * the fourth item and then the first gives "忌辛辣,忌烟酒", the same format that initAdviceList
     * splits when the screen reopens.
     */
    private void adviceConfirm() {
        String advices = "";
        for (AdviceVO vo : adviceList) {
            // Advice items count as selected when their value is non-empty, while timing items
            // below must equal "Y".
            if (!vo.getSelected().equals("")) {
                if (advices.equals("")) {
                    advices = vo.getTitle();
                } else {
                    advices = advices + "," + vo.getTitle();
                }
            }
        }

        // takeTime is reset, so saving with no timing chosen returns an empty string. If more than
        // one item were "Y", the last one would win.
        takeTime = "";
        for (AdviceVO vo : taketimeList) {
            if (vo.getSelected().equals("Y")) {
                takeTime = vo.getTitle();
            }
        }

        String otherAdvices = otherAdviceET.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("advices", advices);
        // The free text is returned trimmed, though it was shown untrimmed when the screen opened.
        intent.putExtra("otherAdvices", otherAdvices.trim());
        intent.putExtra("takeTime", takeTime);
        setResult(RESULT_OK, intent);
        finish();

    }

}
