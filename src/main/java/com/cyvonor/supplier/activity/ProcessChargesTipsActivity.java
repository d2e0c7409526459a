/*
 * Lets the user pick items from a grouped list fetched from the server and returns the picks as
 * one comma-joined string under the "fuliao" extra. onCreate turns the incoming "fuliao" string
 * into selectedMap, then starts GetInviteDoctorListThread, which posts the account number and
 * hands the reply to MyHandler as message 10, or an error as message 11. On the main thread,
 * afterGetDataSuccess fills detailList with one entry per group for the list and allList with
 * every item in server order, marking preselected items. Grid taps flip an item's flag and keep
 * selectedMap in step, and save rebuilds the output string by walking allList.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.supplier.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyGridView;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessChargesTipsActivity extends BaseActivity {
	
	@ViewInject(id=R.id.listView1)
	private ListView mListView;
	@ViewInject(click="click",id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click="click",id = R.id.tv_save)
	private TextView sendTV;
	
	private DetailAdapter mAdapter;
	private Context context;
	/**
	 * The adapter holds this same list object, so groups appended in afterGetDataSuccess appear
	 * once notifyDataSetChanged runs.
	 */
	private List<AdviceVOList> detailList = new ArrayList<AdviceVOList>();

	private SharedPreferences sharedata;
	private String accountNo;//用户账号
	private MyHandler handler;
	
	private String selectedItems = "";//已选取的费用项。
	/**
	 * Used as a set of selected titles, with key and value equal; it can hold titles the server
	 * list does not contain.
	 */
	private Map<String, String> selectedMap = new HashMap<String, String>();
	
	/**
	 * Every item from every group, in server order; save walks this list rather than the map, so
	 * output order follows the server.
	 */
	private List<AdviceVO> allList = new ArrayList<AdviceVO>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gaofang_fuliao);
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname",
				"");
		// Created on the main thread before the loader thread starts, so handleMessage, and with
		// it every view update, runs on the main thread.
		handler = new MyHandler(this);
		
		// Preselection is matched by exact title, so "A,B" marks only items titled exactly "A" or
		// "B".
		selectedItems = getIntent().getStringExtra("fuliao");
		if(!UtilString.isBlank(selectedItems)){
			String[] items = selectedItems.split(",");
			if(items != null && items.length > 0){
				for(int i = 0; i < items.length; i++){
					selectedMap.put(items[i], items[i]);
				}
			}
		}
		
		mAdapter = new DetailAdapter(context, detailList);
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		
		// Without a network the list simply stays empty and no message is shown.
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()))
			loadInviteDoctorList();
	}
	
	private void loadInviteDoctorList(){
		GetInviteDoctorListThread getThread = new GetInviteDoctorListThread();
		getThread.start();
	}
	
	/**
	 * Expects errorCode "ACK" and a "materials" array whose entries each carry a "name" and an
	 * "items" array of title strings.
	 */
	private void afterGetDataSuccess(String resultJsonStr){
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(resultJsonStr);
			String status = jsonObj.getString("errorCode");
			if (!Util.isEmpty(status) && status.equals("ACK")) {
				allList.clear();
				JSONArray jsonArray = jsonObj.getJSONArray("materials");
				if(jsonArray != null && jsonArray.length()>0){
					for (int i = 0; i < jsonArray.length(); i++) {
						// Only JsonSyntaxException is caught per group; a JSONException, such as a
						// group lacking "items", goes to the outer catch, which drops the
						// remaining groups and skips notifyDataSetChanged.
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							List<AdviceVO> adviceVOList = new ArrayList<AdviceVO>();
							JSONArray jsonArray2 = jsonObject.getJSONArray("items");
							if(jsonArray2 != null && jsonArray2.length()>0){
								for (int j = 0; j < jsonArray2.length(); j++) {
									AdviceVO adviceVO = new AdviceVO(jsonArray2.getString(j));
									// The same AdviceVO object sits in both the group list and
									// allList, so a later toggle in the grid is seen by save.
									if(selectedMap.containsKey(jsonArray2.getString(j))){
										adviceVO.setSelected("Y");
									}
									adviceVOList.add(adviceVO);
									allList.add(adviceVO);
								}
							}
							// A group is added even when it has no items, giving a row with a
							// title and an empty grid.
							AdviceVOList adviceVOList2 = new AdviceVOList(jsonObject.getString("name"), adviceVOList);
							detailList.add(adviceVOList2);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// Any errorCode other than "ACK" shows the server's errorMsg and leaves the lists
				// untouched.
				Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	class ViewHolder {
        TextView nameTV;
        MyGridView itemGV;
    }
	
	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        private List<AdviceVOList> adviceList;
 
        DetailAdapter(Context context, List<AdviceVOList> list) {
            inflater = LayoutInflater.from(context);
            adviceList = list;
        }
 
        @Override
        public int getCount() {
            if (adviceList != null) {
                return adviceList.size();
            }else{
            	return 0;
            } 
        }
 
        @Override
        public Object getItem(int position) {
        	return null;
        }
 
        @Override
        public long getItemId(int position) {
            return 0;
        }
 
        /**
         * Each bind builds a fresh grid adapter for the row's group; the listener captures that
         * group's itemList and adapter, so a tap changes only that group's objects.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if(null == convertView){
                 convertView = inflater.inflate(R.layout.adapter_advicevo_list, null);
                 vh = new ViewHolder();
                 vh.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
                 vh.itemGV = (MyGridView) convertView.findViewById(R.id.gridView1);
                 convertView.setTag(vh);
            }else{
                 vh = (ViewHolder) convertView.getTag(); 
            }
            
            AdviceVOList adviceInfo = adviceList.get(position);
            
            if(adviceInfo != null){
            	vh.nameTV.setText(adviceInfo.getName());
            	
            	final List<AdviceVO> itemList = adviceInfo.getVoList();
            	final DoctorAdviceGridAdapter adapter = new DoctorAdviceGridAdapter(context, itemList);
            	vh.itemGV.setAdapter(adapter);
            	vh.itemGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        			@Override
        			public void onItemClick(AdapterView<?> gridView, View itemView,
        					int position, long id) {
        				// An empty selected value means unselected and any other value means
        				// selected; a tap flips it and adds or removes the title in selectedMap to
        				// match.
        				AdviceVO vo = itemList.get(position);
        				if(vo.getSelected().equals("")){
        					vo.setSelected("Y");
        					if(!selectedMap.containsKey(vo.getTitle()))
        						selectedMap.put(vo.getTitle(), vo.getTitle());
        				}else{
        					vo.setSelected("");
        					if(selectedMap.containsKey(vo.getTitle()))
        						selectedMap.remove(vo.getTitle());
        				}
        				// Only this row's grid is refreshed; the outer list is not redrawn.
        				adapter.notifyDataSetChanged();
        			}
        		});
            }
            
            return convertView;
        }
    }
	
	
	/**
	 * Loads the material list in the background and passes the result to the handler.
	 */
	private class GetInviteDoctorListThread extends Thread{

		@Override
		public void run() {
			super.run();
			try {
				// The request identifies the caller as a doctor account, using the login name read
				// in onCreate, which is empty if none was stored.
				Map<String, String> args = new HashMap<String, String>();
				args.put("fromAccountType", "doctor");
				args.put("fromAccountNo", accountNo);
				
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway-host.example/gateway/getGaoFangFuLiao.action", args);
				
				// Code 10 carries the raw reply in the message bundle; MyHandler passes it on to
				// afterGetDataSuccess.
				Message msg = handler.obtainMessage(10);
				Bundle b = msg.getData();
				b.putString("resultJsonStr", resultJsonStr);
				
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				Bundle b = msg.getData();
				b.putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
				return ;
			}
		}
	}
	
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_save:
			//返回
			selectedItems = "";
			if(allList != null && allList.size() > 0){
				for(AdviceVO s : allList){
					if(selectedMap.containsKey(s.getTitle())){
						if(UtilString.isBlank(selectedItems)){
							selectedItems = s.getTitle();
						}else{
							selectedItems = selectedItems + "," + s.getTitle();
						}
					}
				}
			}

			Intent resultIntent = new Intent();
			// Written under the same "fuliao" key that onCreate reads, so reopening the screen
			// with this value restores the picks.
			resultIntent.putExtra("fuliao", selectedItems);
			setResult(RESULT_OK, resultIntent);
			finish();
			
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Static with a weak reference, so a pending message does not keep a closed activity alive; if
	 * it is gone, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<ProcessChargesTipsActivity> mActivity;

		MyHandler(ProcessChargesTipsActivity activity) {
			mActivity = new WeakReference<ProcessChargesTipsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ProcessChargesTipsActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			
			switch (msg.what) {
			case 10:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterGetDataSuccess(resultJsonStr);
				break;
			case 11:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
