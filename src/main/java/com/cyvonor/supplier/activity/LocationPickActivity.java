/*
 * Dialog-sized picker with two wheels, one for provinces and one for cities, filled from the
 * "provinceList" and "cityLists" extras. cityLists.get(i) holds the cities of province i. Turning
 * the province wheel rebuilds the city wheel and resets it to its first entry. Confirm returns the
 * two selected indexes, not names, with RESULT_OK.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

/**
 * 地址选择
 *
 */
public class LocationPickActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {
    private WheelView mViewProvince;
    private WheelView mViewCity;
    private Button mBtnConfirm;

    /**
     * Parallel lists: cityLists must have an entry for every index of provinceList.
     */
    ArrayList<String> provinceList ;
    ArrayList<ArrayList<String>> cityLists ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_pick);
        // Full width with content height, so the window sits like a sheet over the caller.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        boolean isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        provinceList = (ArrayList<String>) getIntent().getSerializableExtra("provinceList");
        cityLists = (ArrayList<ArrayList<String>>) getIntent().getSerializableExtra("cityLists");

        setUpViews();
        setUpListener();
        // The order matters: the views must be found before listeners attach, and setUpData reads
        // both wheels.
        setUpData();
    }

    private void setUpViews() {
        mViewProvince = (WheelView) findViewById(R.id.id_province);
        mViewCity = (WheelView) findViewById(R.id.id_city);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);//确定按钮
    }

    /***
     * 设置地址监听
     */
    private void setUpListener() {
        // 添加省份监听
        mViewProvince.addChangingListener(this);
        // 添加城市监听
        mViewCity.addChangingListener(this);
        // 添加按钮监听
        mBtnConfirm.setOnClickListener(this);
    }

    private void setUpData() {
        mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, provinceList));
        // 设置可见条目数量
        mViewProvince.setVisibleItems(5);
        mViewCity.setVisibleItems(5);
        // Fills the city wheel for the initially selected province, index 0 on a fresh wheel.
        updateCities();
    }


    /**
     * 滚轮 变换改变时的操作
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Changes on the city wheel also arrive here but need no work.
        if (wheel == mViewProvince) {
            updateCities();
        }
    }

    /**
     * 根据省份更新市[区]
     */
    private void updateCities() {

        //选中的省份index
        int pCurrent = mViewProvince.getCurrentItem();
        // 选中省份的城市列表
        ArrayList<String> selectedCity = cityLists.get(pCurrent);
        mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, selectedCity));
        // Resetting to 0 keeps the city index valid: with city 7 selected, switching to a province
        // with 3 cities would otherwise point past the end.
        mViewCity.setCurrentItem(0);
    }

    /**
     * 监听确定选择按钮
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_confirm: {

                Intent intent = new Intent();
                // Indexes only; the caller maps them back through the same lists it passed in.
                intent.putExtra("province",mViewProvince.getCurrentItem());
                intent.putExtra("city",mViewCity.getCurrentItem());
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }
    }
    
}
