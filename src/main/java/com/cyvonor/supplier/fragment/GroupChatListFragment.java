/*
 * Shows a list of QueryRecord rows in a ListView that FinalActivity injects. Each onResume
 * rebuilds the adapter through initView, resets paging to page 1 and calls getData for the first
 * page with a page size of 10. onScroll records the last visible row, and onScrollStateChanged
 * uses it to ask for the next page once scrolling stops at the end. Tapping a record whose request
 * status is 1 starts the activity registered for the login action with its request id.
 */
package com.cyvonor.supplier.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvonor.model.QueryRecord;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.supplier.adapter.GroupChatListAdapter;
import com.cyvonor.view.DialogLoading;

import java.util.ArrayList;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class GroupChatListFragment extends Fragment implements AbsListView.OnScrollListener{
	private Context context;
	private LayoutInflater inflater;
	private DialogLoading dialog_load;
	@ViewInject(id = R.id.groupchat_list)
	private ListView recordslist;
	private GroupChatListAdapter groupCListAdapter;
	private ArrayList list;
	/**
	 * Index of the last row on screen; onScroll updates it and onScrollStateChanged reads it to
	 * tell that the bottom of the list is showing.
	 */
	private int visibleLastIndex = 0;
	private int pageNumber = 1;
	private String userId = "";
	private String supplierId = "";
	private int totalPage = 1; // 总页数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_groupchatlist, container,
				false);
		FinalActivity.initInjectedView(this, view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		context = getActivity();
		dialog_load = new DialogLoading(context);
		initView();
		dialog_load.show();
		// Makes sure the list starts empty before page 1 is requested.
		groupCListAdapter.removeAll();
		groupCListAdapter.notifyDataSetChanged();
		getData(context, "0", "3", "4", 10, 1, userId);
	}

	private void initView() {
		pageNumber = 1;
		SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		userId = sharedata.getString("userid", "");
		supplierId = "";
		list = new ArrayList();
		groupCListAdapter = new GroupChatListAdapter(getActivity().getApplicationContext(),list);
		recordslist.setAdapter(groupCListAdapter);
		recordslist.setOnScrollListener(this);
		recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				QueryRecord record = (QueryRecord)parent.getItemAtPosition(position);
				int requestStatus = record.getRequestStatus();
				// Only records with request status 1 react to a tap. When the ensure status is not
				// 1, the request status is sent as an extra as well.
				if(requestStatus==1){
					int ensureStatus = record.getEnsureStatus();
					if(ensureStatus==1){
						Intent intent = new Intent();
						intent.putExtra("request_id", record.getRequestId());
						intent.setAction("com.cyvonor.supplier.activity.login");
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						intent.putExtra("request_id", record.getRequestId());
						intent.putExtra("request_status", record.getRequestStatus());
						intent.setAction("com.cyvonor.supplier.activity.login");
						startActivity(intent);
					}
				}
			}
		});
	}

	private void getData(final Context context,String requestStatus,String requestType,String ensureStatus,int pageSize,int pageIndex,String userId){

    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// With 10 rows itemsLastIndex is 9; if onScroll saw first row 4 and 6 visible rows,
		// visibleLastIndex is 4+6-1 = 9, so stopping here asks for the next page. An empty list
		// gives -1 on both sides.
		int itemsLastIndex = groupCListAdapter.getCount() - 1;
		if (scrollState == SCROLL_STATE_IDLE&& visibleLastIndex == itemsLastIndex) {
			// The page number is raised before the bound check, so each stop at the bottom past
			// totalPage keeps raising it without sending a request.
			pageNumber ++;
			System.err.println(pageNumber);
			if(pageNumber <= totalPage){
				getData(getActivity(),"0","3","4",10,pageNumber,userId);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onPause() {
		// Stops the adapter's progress loader while the fragment is not in the foreground.
		groupCListAdapter.getAsyncProgressLoader().exitProgress();
		super.onPause();
	}

	@Override
	public void onDestroyView() {

		// dialog_load is only assigned in onResume, so if the view is torn down before any resume
		// it is null and the exception is caught here.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroyView();
	}

}
