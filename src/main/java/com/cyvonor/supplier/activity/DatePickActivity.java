/*
 * Lets the user pick a date on three wheels (years from 100 years back to the current year, months
 * and days) and returns it as year-MM-dd in the birthday extra of the result. An incoming birthday
 * extra preselects the wheels. Every change of year or month rebuilds the month and day lists in
 * updateDates, which trims them so no day after today can be chosen. setTime, the first year in
 * the list, maps wheel indexes to real years in both updateDates and onClick.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvonor.util.UtilDate;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DatePickActivity extends BaseActivity  implements View.OnClickListener, OnWheelChangedListener{
    private WheelView mViewYear;
    private WheelView mViewMonth;
    private WheelView mViewDate;
    private Button mBtnConfirm;

    private ArrayList<String> mYearList;
    private ArrayList<String> mMonthList;
    /**
     * Holds all twelve months, used to restore mMonthList after the current year has trimmed it.
     */
    private ArrayList<String> mTempMonthList = new ArrayList<>();
    private ArrayList<String> mDateList;
    /**
     * Rebuilt on each updateDates call, and setUpData reads its size to check the preset day.
     */
    private ArrayList<String> tempDateList;
    private Calendar calendar;
    /**
     * The first listed year; year-wheel index i stands for year setTime + i.
     */
    private int setTime;

    private Integer year;
    private Integer month;
    private Integer day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_pick);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Intent intent = getIntent();
        String birthdy = intent.getStringExtra("birthday");
        Date nowDate = new Date();
        // Date.getYear counts from 1900, so 1900 is added before subtracting 100.
        setTime= (nowDate.getYear()+1900)-100;
        // Only a string containing a hyphen is parsed; if the parse fails, year, month and day
        // stay null and the defaults apply.
        if (null!=birthdy&&birthdy.contains("-"))
        {
            Date date= UtilDate.stringToDate(birthdy,UtilDate.DATE_EN);
            if (null!=date)
            {
                // Kept in the Date style (years since 1900, month 0 to 11, day 1 to 31), which
                // setUpData converts to wheel indexes.
                year=date.getYear();
                if (null!=year)
                {
                    Log.e("year=",year+"");
                }
                month=date.getMonth();
                if (null!=month)
                {
                    Log.e("month=",month+"");
                }
                day=date.getDate();
                if (null!=day)
                {
                    Log.e("day=",day+"");
                }
            }
        }
        // Order matters: views must be found before listeners are attached and the data is loaded.
        setUpViews();
        setUpListener();
        setUpData();

    }


    // 设置监听器
    private void setUpListener() {
        // 添加changing事件
        mViewYear.addChangingListener(this);
        // 添加changing事件
        mViewMonth.addChangingListener(this);
        // 添加changing事件
        mViewDate.addChangingListener(this);
        // 添加onclick事件
        mBtnConfirm.setOnClickListener(this);
    }

    // 设置数据
    private void setUpData() {
        // Must run first, because the year check below reads the calendar that it creates.
        initDatas();
        mViewYear.setViewAdapter(new ArrayWheelAdapter<String>(this, mYearList));
        mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));

        // 设置可见条数
        mViewYear.setVisibleItems(5);
        mViewMonth.setVisibleItems(5);
        mViewDate.setVisibleItems(5);
        // year为距1900年的年数，列表从setTime年开始
        if (null!=year&&year+1900>=setTime&&(year<=calendar.get(Calendar.YEAR)-1900))
        {
            mViewYear.setCurrentItem(year + 1900 - setTime);
        }
        else
        {
            // A missing or out-of-range birthday falls back to index 30, that is year setTime +
            // 30.
            mViewYear.setCurrentItem(30);
        }
        // 设置全部控件Adapter
        updateDates();
        //如果本地设置的月份在可选范围内就应用
        if(null!=month&&month>=0&&month<=mMonthList.size()-1)
        {
            // The check uses mMonthList after updateDates, which holds only the months up to now
            // when the current year is selected.
            mViewMonth.setCurrentItem(month);
        }
        if(null!=day&&day>0&&day<=tempDateList.size())
        {
            // day starts at 1 while wheel indexes start at 0.
            mViewDate.setCurrentItem(day-1);
        }
    }

    private void setUpViews() {
        mViewYear = (WheelView) findViewById(R.id.id_year);
        mViewMonth = (WheelView) findViewById(R.id.id_month);
        mViewDate = (WheelView) findViewById(R.id.id_date);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void initDatas() {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        mYearList = new ArrayList<>();
        // One label per year from setTime through the current year, inclusive.
        for (int i = setTime; i<=(calendar.get(Calendar.YEAR)); i++) {
            mYearList.add((i)+"年");
        }

        mMonthList = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            mMonthList.add(i + "月");
        }

        mTempMonthList.addAll(mMonthList);

        mDateList = new ArrayList<>();
        // A 30-day base list; updateDates adds 31, or removes 30 and possibly 29, depending on the
        // month.
        for (int i = 1; i <= 30; i++) {
            mDateList.add(i + "日");
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // A change on the day wheel needs no rebuild.
        if (wheel == mViewYear) {
            updateDates();
        } else if (wheel == mViewMonth) {
            updateDates();
        } else if (wheel == mViewDate) {}
    }

    // 设置date的Adapter
    private void updateDates() {
        // The current picks are read before any adapter is replaced, so they survive the rebuild.
        int yearSelect = mViewYear.getCurrentItem();
        int monthSelect = mViewMonth.getCurrentItem();
        int dateSelect = mViewDate.getCurrentItem();
        tempDateList = new ArrayList<>(mDateList);
        // Indexes 0, 2, 4, 6, 7, 9 and 11 are the 31-day months, January through December counted
        // from 0.
        boolean flagLongMonth = monthSelect == 0 | monthSelect == 2 | monthSelect == 4 | monthSelect == 6 | monthSelect == 7 | monthSelect == 9 | monthSelect == 11;

        // 判断大小月及是否闰年,用来确定"日"的数据
        if (flagLongMonth) {
            tempDateList.add("31" + "日");
        } else if ((monthSelect == 1)) {
            tempDateList.remove("30" + "日");
            // February keeps day 29 only when the real year setTime + yearSelect divides by 4.
            if ((setTime + yearSelect) % 4 != 0) {
                tempDateList.remove("29" + "日");
            }
        }
        //如果是当前年份
        if(yearSelect==calendar.get(Calendar.YEAR)-setTime)
        {
            // Calendar.MONTH is 0-based, so nowMonth + 1 labels cover January through the current
            // month.
            ArrayList<String> mMonthModelList=new ArrayList<>();
            int nowMonth=calendar.get(Calendar.MONTH);
            for (int i = 1; i <= nowMonth+1; i++) {
                mMonthModelList.add(i + "月");
            }
            mMonthList.clear();
            mMonthList.addAll(mMonthModelList);

            mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
            // A month later than today is pulled back to the current month.
            if (monthSelect > nowMonth) {
                monthSelect = nowMonth;
                mViewMonth.setCurrentItem(nowMonth);
            }

            // For the current month, the day list becomes 1 through today's date, replacing the
            // month-length rules above.
            if(monthSelect==calendar.get(Calendar.MONTH))
            {
                tempDateList.clear();
                for (int i = 1; i <= calendar.get(Calendar.DATE); i++) {
                    tempDateList.add(i + "日");
                }
            }
        }
        else//非当前年份时恢复完整的12个月
        {
            // All twelve months are restored only when a trimmed list is in place.
            if (mMonthList.size()<12) {
                mMonthList.clear();
                mMonthList.addAll(mTempMonthList);
            }
            mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
        }
        mViewDate.setViewAdapter(new ArrayWheelAdapter<String>(this, tempDateList));
        // Keeps the day index in range when the new list is shorter; for example, day 31 followed
        // by a switch to a 30-day month moves to day 30.
        if (dateSelect >= tempDateList.size()) {
            mViewDate.setCurrentItem(tempDateList.size() - 1);
        }
    }

    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.btn_confirm)
        {
            Intent intent = new Intent();
            // Converts indexes back: the year is setTime + index, and the month and day are index
            // + 1, each padded to two digits, so indexes 50, 2 and 4 give (setTime+50)-03-05.
            int yearNum=setTime+mViewYear.getCurrentItem();
            int monthNum=mViewMonth.getCurrentItem()+1;
            String month=monthNum<10?"0"+monthNum:""+monthNum;
            int dayNum=mViewDate.getCurrentItem()+1;
            String day=dayNum<10?"0"+dayNum:""+dayNum;
            String dateString=yearNum+"-"+month+"-"+day;
            intent.putExtra("birthday", dateString);
            // The caller gets the date in onActivityResult with RESULT_OK; closing the screen any
            // other way returns no data.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
