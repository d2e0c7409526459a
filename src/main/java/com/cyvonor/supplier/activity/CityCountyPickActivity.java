/*
 * Lets the user choose a province, city and county on three linked wheels and returns the choice
 * to the caller. All data comes in the intent: a province list, a list of city lists indexed like
 * the provinces, and a map from city name to its counties. Moving the province wheel rebuilds the
 * city wheel, which in turn rebuilds the county wheel. Moving the city wheel rebuilds only the
 * county wheel. Confirming returns the province and city positions plus the county name.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class CityCountyPickActivity extends BaseActivity implements
        View.OnClickListener, OnWheelChangedListener {
    private WheelView mViewProvince;
    private WheelView mViewCity;
    private WheelView mViewCounty;
    private Button mBtnConfirm;

    /**
     * Keyed by city name, so cities with the same name in different provinces share one county
     * list.
     */
    HashMap<String, ArrayList<String>> cityCountyMap;
    /**
     * cityLists.get(i) holds the cities of provinceList.get(i), so the two lists must have
     * matching indices and lengths.
     */
    ArrayList<ArrayList<String>> cityLists;
    ArrayList<String> citylist;
    ArrayList<String> countylist;
    ArrayList<String> provinceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_county_pick);
        Window dialogWindow = getWindow();
        // The window spans the full width but is only as tall as its content.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        getIntent().getBooleanExtra("isUpdate", false);
        
        provinceList =(ArrayList<String>) getIntent().getSerializableExtra("provinceList");
        cityLists =(ArrayList<ArrayList<String>>) getIntent().getSerializableExtra("cityLists");
        cityCountyMap=(HashMap<String, ArrayList<String>>)getIntent().getSerializableExtra("cityCountyMap");
        // The views must be found before listeners and data are attached, because both steps use
        // the wheel fields.
        setUpViews();
        setUpListener();
        setUpData();
    }

    /**
     * 初始化控件
     */
    private void setUpViews() {
        mViewProvince = (WheelView) findViewById(R.id.id_province);
        mViewCity = (WheelView) findViewById(R.id.id_city);
        mViewCounty = (WheelView) findViewById(R.id.id_county);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void setUpListener() {
        // 添加滚轮变化和点击事件
        mViewProvince.addChangingListener(this);
        mViewCity.addChangingListener(this);
        mViewCounty.addChangingListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    /**
     * 初始化省市区数据
     */
    private void setUpData() {
        mViewProvince.setViewAdapter(new ArrayWheelAdapter(this, provinceList));
        mViewProvince.setVisibleItems(5);
        mViewCity.setVisibleItems(5);
        mViewCounty.setVisibleItems(5);
        updateCities();
        updateCityCounty();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The county wheel needs no handling here because its position is read only when the user
        // confirms.
        if (wheel == mViewProvince) {
            updateCities();
        } else if (wheel == mViewCity) {
            updateCityCounty();
        }
    }

	private void updateCities() {
		int pCurrent = mViewProvince.getCurrentItem();
		citylist = cityLists.get(pCurrent);
		// Resets the city position when the new province's list cannot hold it. For example,
		// position 4 against 3 cities becomes 0. It is also reset when the list has one city or
		// none; otherwise the old position is kept.
		if(citylist.size()<=1 || mViewCity.getCurrentItem() >= citylist.size()){
			mViewCity.setCurrentItem(0);
		}
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, citylist);
		mViewCity.setViewAdapter(adapter);
		updateCityCounty();
	}
    
    /**
	 * 设置县信息
	 */
	private void updateCityCounty() {
		int pCurrent = mViewCity.getCurrentItem();
		// Requires a non-empty city list. If the city name is missing from the map, countylist
		// becomes null.
		String currentCity = citylist.get(pCurrent);
		countylist = cityCountyMap.get(currentCity);
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, countylist);
		mViewCounty.setViewAdapter(adapter);
	}

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            Intent data = new Intent();
            // Province and city are returned as positions, while county is returned as a name, so
            // the caller maps the positions back through its own lists.
            data.putExtra("province",  mViewProvince.getCurrentItem());
            data.putExtra("city", mViewCity.getCurrentItem());
            data.putExtra("county", countylist.get(mViewCounty.getCurrentItem()));
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
