/*
 * Builds a row of article-catalog tabs inside a horizontal scroll view, plus a ViewPager that
 * holds one NewsListFragment per catalog. The catalog JSON comes from the "article_catalogs" entry
 * in SharedPreferences. When that entry is empty, it comes from a background POST whose reply
 * reaches the main thread as message 1 on MyHandler. setChangelView parses the JSON into
 * userChannelList, and initMenuAndViewPager then builds the tabs and pages. Tapping a tab moves
 * the pager; selecting a page stores columnSelectIndex, scrolls the tab toward the centre and
 * rebuilds the tab row so the highlight follows.
 */
package com.cyvonor.supplier.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.scrollhuadong.BaseTools;
import com.cyvonor.scrollhuadong.ChannelItem;
import com.cyvonor.scrollhuadong.ColumnHorizontalScrollView;
import com.cyvonor.scrollhuadong.NewsFragmentPagerAdapter;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	
	private Context context;
	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	LinearLayout mRadioGroup_content;
	private ViewPager mViewPager;
	private ArrayList<ChannelItem> userChannelList = new ArrayList<ChannelItem>();
	/**
	 * Index of the highlighted tab; initTabColumn colours only the tab with this index, and
	 * selectTab updates it when a page is selected.
	 */
	private int columnSelectIndex = 0;
	private int mScreenWidth = 0;
	private int mItemWidth = 0;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Root view kept across onCreateView calls, so the tabs, pager and fetched catalogs survive
	 * the view being recreated.
	 */
	private View viewRoot = null;
	private LayoutInflater mInflater;
	View view;
	TextView tv;
	TextView line;
	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private ImageView doctorIconIV;
	private MyHandler handler;
	private SharedPreferences sharedata;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		context = getActivity();
		super.onCreate(savedInstanceState);
		mScreenWidth = BaseTools.getWindowsWidth(getActivity());
		// Each tab is a fifth of the screen width, so a 1080 px screen gives 216 px tabs and about
		// five fit on screen before the row scrolls.
		mItemWidth = mScreenWidth / 5;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent. A cached root still attached from an earlier show is
		// therefore detached, by clearing its old parent, before it is returned again.
		if (viewRoot != null) {
			ViewGroup parent = (ViewGroup) viewRoot.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
		}
		if (viewRoot == null) {
			viewRoot = inflater.inflate(R.layout.fragment_news, container, false);
			FinalActivity.initInjectedView(this, viewRoot);
			handler = new MyHandler(this);
			sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			mInflater = LayoutInflater.from(getActivity());
			mColumnHorizontalScrollView = (ColumnHorizontalScrollView) viewRoot.findViewById(R.id.mColumnHorizontalScrollView);
			mRadioGroup_content = (LinearLayout) viewRoot.findViewById(R.id.mRadioGroup_content);
			mViewPager = (ViewPager) viewRoot.findViewById(R.id.mViewPager);
			
			// Only the first inflation decides how to fill the menu: reuse an already parsed list,
			// otherwise the cached JSON, otherwise fetch from the server.
			if(userChannelList!=null && userChannelList.size()>0){
				initMenuAndViewPager();
			}else{
				String catalogs_str = sharedata.getString("article_catalogs", "");
				if(!TextUtils.isEmpty(catalogs_str)){
					setChangelView(catalogs_str);
				}else{
					new GetArticleCatalogsThread().start();
				}
			}
		}
		
		return viewRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries loading while the list is still empty, for instance after a failed fetch or a
		// reply that was not ACK.
		if(userChannelList==null || userChannelList.size()<=0){
			String catalogs_str = sharedata.getString("article_catalogs", "");
			if(!TextUtils.isEmpty(catalogs_str)){
				setChangelView(catalogs_str);
			}else{
				new GetArticleCatalogsThread().start();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Expects {"errorCode":"ACK","catalogs":[...]}; anything else, or an empty array, leaves the
	 * menu unbuilt. A reply replaces the items, since onCreateView and onResume both fetch on first show.
	 */
	private void setChangelView(String jsonStr) {
		boolean getCatalogsSuccess = false;
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				String errorCode = jsonObj.getString("errorCode");
				if(errorCode!=null&&errorCode.equals("ACK")){
					JSONArray jsonArray = jsonObj.getJSONArray("catalogs");
					userChannelList.clear();
					Gson gson = new Gson();
				 	for(int i=0;i<jsonArray.length();i++){
						// Each array element is taken as a JSON string and mapped onto ChannelItem
						// by Gson.
						ChannelItem catalogItem = gson.fromJson(jsonArray.getString(i), ChannelItem.class);
	            		userChannelList.add(catalogItem);
	            	}
	            	if(userChannelList.size()>0)
	            		getCatalogsSuccess = true;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(getCatalogsSuccess)
			initMenuAndViewPager();
	}

	private void initMenuAndViewPager() {
		initTabColumn();
		initFragment();
	}

	/**
	 * @Description: 初始化ColumnHorizontalScrollView中的title
	 */
	private void initTabColumn() {
		try {
			// Clears the existing tabs first, because this runs again on every page selection and
			// would otherwise append duplicates.
			mRadioGroup_content.removeAllViews();
			int count = userChannelList.size();
			
			mColumnHorizontalScrollView.setParam(getActivity(), mScreenWidth, mRadioGroup_content);
			for (int i = 0; i < count; i++) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mItemWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 5;
				params.rightMargin = 5;

				view = mInflater.inflate(R.layout.scroll_menu_item, null);
				tv = (TextView) view.findViewById(R.id.tv);
				line = (TextView) view.findViewById(R.id.line);
				// The text view's id becomes its tab index.
				tv.setId(i);
				tv.setText(userChannelList.get(i).getCatalogName());
				// Only the tab at columnSelectIndex gets the selected state and green colouring;
				// the others keep the layout's own style.
				if (columnSelectIndex == i) {
					tv.setSelected(true);
					line.setSelected(true);
					line.setBackgroundColor(context.getResources().getColor(R.color.green_default));
					tv.setTextColor(context.getResources().getColorStateList(R.color.green_default));
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finds the tapped item among the row's children and moves the pager to
						// that child's index. That index matches the catalog index because each
						// tab is added at position i.
						for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
							View localView = mRadioGroup_content.getChildAt(i);
							if (localView != v)
								localView.setSelected(false);
							else {
								localView.setSelected(true);
								mViewPager.setCurrentItem(i);
							}
						}
					}
				});
				mRadioGroup_content.addView(view, i, params);
			}
		} catch (Resources.NotFoundException e) {
			Log.e("==initTabColumn==", "出错了");
			e.printStackTrace();
		}
	}

	/**
	 * @Description: 初始化Fragment
	 */
	private void initFragment() {
		// Fragments are created only when the list is empty, so later calls reuse the existing
		// pages even if the catalog count has changed. A new adapter is still set on each call.
		if(fragments.size()<=0){
			fragments.clear();// 清空
			int count = userChannelList.size();
			for (int i = 0; i < count; i++) {
				NewsListFragment newfragment = new NewsListFragment(context);
				fragments.add(newfragment);
			}
		}
		NewsFragmentPagerAdapter mAdapetr = new NewsFragmentPagerAdapter(getFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapetr);
		mViewPager.setOnPageChangeListener(pageListener);
	}

	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			Log.e("position==", "" + position);
			try {
				mViewPager.setCurrentItem(position);
				selectTab(position);
				// Rebuilding the tab row moves the green highlight to the index that selectTab has
				// just stored.
				initTabColumn();
			} catch (Exception e) {
				Log.e("====OnPageChangeListener==", "出错了");
				e.printStackTrace();
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * @Description: 选择的Column里面的Tab
	 */
	private void selectTab(int tab_postion) {
		columnSelectIndex = tab_postion;
		for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
			
			View checkView = mRadioGroup_content.getChildAt(tab_postion);
			int width = checkView.getMeasuredWidth();
			int left = checkView.getLeft();
			// Scroll offset that puts the tab's centre at the screen centre: a tab with left 864
			// and width 216 on a 1080 px screen gives 864 + 108 - 540 = 432.
			int scrollX = left + width / 2 - mScreenWidth / 2;
			mColumnHorizontalScrollView.smoothScrollTo(scrollX, 0);
		}
		//判断是否选中
		for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
			mRadioGroup_content.getChildAt(j).setSelected(j == tab_postion);
		}
	}
	
	private class GetArticleCatalogsThread extends Thread{
        @Override
        public void run() {
            try {
            	Map<String, String> pairs = new HashMap<String, String>();
            	pairs.put("fromAccountType", "doctor");
    			String getCatalogsJsonStr = WebRequestUtils
    					.getInstance(context)
    					.synPost(
    							"http://m.portal.example/gateway/getArticleCatalogs.action",
    							pairs);
    			// A null reply or an exception sends nothing, so the menu stays empty until
    			// onResume tries again.
    			if(getCatalogsJsonStr!=null){
    				Message msg = handler.obtainMessage(1);
    				msg.getData().putString("catalogsJsonStr", getCatalogsJsonStr);
    				handler.sendMessage(msg);
    			}
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
	
	/**
	 * Holds the fragment only through a WeakReference, so a pending message does not keep it in
	 * memory. It is created on the main thread in onCreateView, so handleMessage runs there and
	 * can touch views.
	 */
	static class MyHandler extends Handler {
	    WeakReference<NewsFragment> mActivity;
	    MyHandler(NewsFragment activity) {
	      mActivity = new WeakReference<NewsFragment>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	NewsFragment theActivity =  mActivity.get();
	        switch (msg.what) {
		        case 1:
		        	theActivity.setChangelView(msg.getData().getString("catalogsJsonStr"));
		        	break;
	            default:
	            	break;
	        }
	    }
	}
	
}
