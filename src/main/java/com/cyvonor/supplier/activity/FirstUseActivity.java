/*
 * Shows a five-page welcome pager. The button on the last page clears the "newfirstuse" flag in
 * the "data" preferences, starts the login screen by its action and closes this one. On Android M
 * and above it calls requestAllPermission when either camera or external-storage write permission
 * is not granted.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 第一次使用APP的界面
 * 
 */
public class FirstUseActivity extends BaseActivity{
	
	@ViewInject(id = R.id.viewpager)
	private ViewPager viewpager;
	private View view1,view2,view3,view4,view5;
	private ArrayList<View> viewList;
	private MyViewPagerAdapter myViewPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_firstuse);
		initView();

		// Runtime permission checks only apply from API 23, so older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestAllPermission();
			}
		}
	}
	
	private void initView() {
		
		LayoutInflater lf = getLayoutInflater();
		// Inflated without a parent because the pager adapter adds and removes these views itself.
		view1 = lf.inflate(R.layout.viewpager_firstuse1, null);
		view2 = lf.inflate(R.layout.viewpager_firstuse2, null);
		view3 = lf.inflate(R.layout.viewpager_firstuse3, null);
		view4 = lf.inflate(R.layout.viewpager_firstuse4, null);
		view5 = lf.inflate(R.layout.viewpager_firstuse5, null);
		TextView gotouse = (TextView) view5.findViewById(R.id.gotouse);
		
		gotouse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor sharedata = getSharedPreferences(
						"data", MODE_PRIVATE).edit();
				// commit writes synchronously, so the flag is stored before the login screen is
				// started.
				sharedata.putBoolean("newfirstuse", false);
				sharedata.commit();
				Intent intent = new Intent();
				intent.setAction("com.cyvonor.supplier.activity.login");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				FirstUseActivity.this.finish();
			}
		});
		
		viewList = new ArrayList<View>();
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);
		viewList.add(view5);
		
		myViewPagerAdapter = new MyViewPagerAdapter(viewList); 
		viewpager.setAdapter(myViewPagerAdapter);
	}
	
	/**
	 * Uses each page view itself as the page key, so isViewFromObject is an identity check. Views
	 * are added on instantiate and removed on destroy, and the same five objects are reused,
	 * keeping their state across swipes.
	 */
	public class MyViewPagerAdapter extends PagerAdapter { 
        private List<View> mListViews; 
        public MyViewPagerAdapter(List<View> mListViews) { 
            this.mListViews = mListViews; 
        } 
        @Override 
        public void destroyItem(ViewGroup container, int position, Object object) { 
            container.removeView(mListViews.get(position)); 
        } 

        @Override 
        public Object instantiateItem(ViewGroup container, int position) { 
            container.addView(mListViews.get(position), 0); 
            return mListViews.get(position); 
        } 

        @Override 
        public int getCount() { 
            return  mListViews.size(); 
        } 

        @Override 
        public boolean isViewFromObject(View arg0, Object arg1) { 
            return arg0==arg1; 
        } 

    }
}
