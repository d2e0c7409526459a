/*
 * Pages through a caller-supplied list of Fragments, one per news column, keeping a reference to
 * that list rather than a copy.
 */
package com.cyvonor.scrollhuadong;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 资讯栏目的 ViewPager 适配器：每个栏目一页，页面为传入的 Fragment 列表
 */
public class NewsFragmentPagerAdapter extends FragmentPagerAdapter {

	private final ArrayList<Fragment> fragments;

	public NewsFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages instead of throwing.
		return fragments == null ? 0 : fragments.size();
	}
}
