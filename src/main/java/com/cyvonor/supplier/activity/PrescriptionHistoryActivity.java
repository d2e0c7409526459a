/*
 * Shows the logged-in account's orders as a paged list fetched from a server, with pull-down to
 * reload and pull-up for the next page. GetHistoryThread sends the request off the main thread and
 * passes the response text to MyHandler as message 5. MyHandler parses it on the main thread in
 * afterLoadDataSuccess, adding Order objects to detailList, the same list DetailAdapter draws.
 * pageNumber, totalPages and isLoading are shared by the refresh listeners, the worker thread and
 * the handler. Tapping a row opens a detail screen, and a RESULT_OK from that screen is passed
 * back and closes this one.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Order;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionHistoryActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(id = R.id.chat_tv_tousername)
    private TextView pageTitleTV;

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;	
	
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;

	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;

	/**
	 * Recomputed after each parsed page and compared with pageNumber on pull-up; until the first
	 * response arrives it is 0, so a pull-up fetches nothing.
	 */
	private int totalPages = 0;
	/**
	 * pageNumber is 1-based and sent as the request's page index; pageSize is set to 10 in
	 * onCreate.
	 */
	private int pageNumber = 1, pageSize;
	/**
	 * Set true before a fetch starts and cleared by the worker thread once the request returns;
	 * firstLoading skips the fetch while it is true.
	 */
	private boolean isLoading;
	private boolean allLoaded;
	private int currentPage = 0;

	private ImageView  backIV;

	private Context context;
	private MyHandler handler;
	
	private DetailAdapter mAdapter;
    private ImageDownLoader mImageDownLoader;
	private List<Order> detailList;

	private Intent intent;

	private String accountNo;
	private SharedPreferences sharedata;
	/**
	 * When this extra is "chat", every onResume reloads page 1.
	 */
	private String fromPage; // chat - 聊天
	private String orderType;
	/**
	 * A missing extra is turned into an empty string, so the equals checks in onCreate and the
	 * request parameter never see null.
	 */
	private String subType = "";
	private String drugType;
	private String searchStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_history);
		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
		// The account name stored under "loginname" is sent as fromAccountNo, or an empty string
		// if it was never stored.
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		fromPage = intent.getStringExtra("fromPage");
		orderType = intent.getStringExtra("orderType");
		searchStatus = intent.getStringExtra("searchStatus");
		subType = intent.getStringExtra("subType");
		if(subType==null){
			subType = "";
		}
		// The title depends on orderType and subType. orderType must be present in the launch
		// intent, or the equals call throws.
		String title = "我的订单";
		if(orderType.equals("prescription")){
			if(subType.equals("0")){
				title = "处方订单";
			}else if(subType.equals("1")){
				title = "优选订单";
			}else if(subType.equals("4")){
				title = "服务订单";
			}
		}
		pageTitleTV.setText(title);
		
		pageNumber = 1;
		pageSize = 10;
		isLoading = false;

		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);

        //初始化list
        detailList = new ArrayList<>();
        // The adapter holds the same list object as detailList, so clearing or adding to
        // detailList changes the rows once notifyDataSetChanged runs.
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        //每个item点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the pull-to-refresh header row, so one is subtracted: tapping
                // the first order gives position 1 and index 0.
                int index=0;
                if (detailList != null && detailList.size() > 0) {
                    index = position - 1;
                } else {
                    index = position;
                }
                Order order = detailList.get(index);
                // The extras go on the intent that started this screen and it is reused, so its
                // own extras, such as orderType, also reach the detail screen.
                intent.putExtra("orderId", order.getOrderId());
                intent.putExtra("prescriptionId", order.getPrescription().getPrescriptionId());
                intent.putExtra("prescription", order.getPrescription());
                intent.putExtra("isFromAll", true);
                //处方
                Integer addByPatient=order.getPrescription().getAddByPatient();
                if(addByPatient!=null){
                	intent.putExtra("addByPatient", addByPatient);
                }
                // addByPatient 4 opens the service detail with the order number; 1, null and any
                // other value open the prescription detail.
                if(addByPatient!=null && addByPatient==1){
                    intent.setClass(PrescriptionHistoryActivity.this, PrescribeHistoryDetailActivity.class);
                    // Request code 27 is the one onActivityResult checks.
                    startActivityForResult(intent, 27);
                }else if(addByPatient!=null && addByPatient==4){
                	intent.setClass(PrescriptionHistoryActivity.this, MedicalServiceDetailActivity.class);
                	intent.putExtra("orderNo", order.getOrderNo()!=null ? order.getOrderNo() : "");
                    startActivityForResult(intent, 27);
                } else {
                	intent.setClass(PrescriptionHistoryActivity.this, PrescribeHistoryDetailActivity.class);
                    startActivityForResult(intent, 27);
                }
            }
        });
        // BOTH turns on pull-down refresh and pull-up paging together.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Pull-down starts again from page 1 with an empty list, so the fetched page
				// replaces the old rows.
				pageNumber = 1;
				isLoading = true;
				detailList.clear();
				new GetHistoryThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载", "上拉加载");
				// pageNumber is raised before the check. Example: page 1 returns 10 rows, so
				// totalPages is 2, and a pull-up fetches page 2. If page 2 returns 4 rows,
				// totalPages stays 2, and the next pull-up makes pageNumber 3, which is more than
				// 2, so nothing is fetched.
				pageNumber++;

				if (pageNumber <= totalPages) {
					isLoading = true;

					new GetHistoryThread().start();
				} else {
					Log.e("总大小", detailList.size()+"");
					// With no page left, message 4 is sent after one second to close the pull-up
					// indicator.
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});
		firstLoading();
	}
	
	//首次加载
	private void firstLoading() {
		// The first load runs only with a network connection and no fetch running. It shows the
		// loading dialog, which MyHandler hides on any message.
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()) && !isLoading) {
			isLoading = true;
			showLoadingDialog();
			new GetHistoryThread().start();
		}
	}
	
	@Override
	public void onResume(){
		// This reload bypasses the isLoading guard and the dialog, so a screen opened from chat
		// fetches page 1 in onCreate and again in its first onResume.
		if(fromPage!=null&&fromPage.equals("chat")){
			pageNumber = 1;
			new GetHistoryThread().start();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only an OK result from the detail screen is passed up before closing; any other result
		// leaves the list as it is.
		if (requestCode == 27) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Static, with a weak reference to the activity, so queued messages do not keep a closed
	 * activity in memory; once it is gone, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescriptionHistoryActivity> mActivity;

		MyHandler(PrescriptionHistoryActivity activity) {
			mActivity = new WeakReference<PrescriptionHistoryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PrescriptionHistoryActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// The dialog is hidden whatever the message code.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				// 首次加载完成
				activity.showListView();
				break;
			case 2:
				// 首次加载失败,无消息
				activity.showEmptyRL();
				break;
			case 4:
				// 结束刷新
				activity.closeLoadingRL();
				break;
			case 5:
				// 获取明细列表返回
				String content = msg.getData().getString("resultJsonStr");
				activity.afterLoadDataSuccess(content);
				break;
			}
		}
	}
	
	private void showEmptyRL() {
		mListView.onRefreshComplete();
		this.hideLoadingDialog();
		
		emptyTV.setText("暂无订单");
		emptyRL.setVisibility(View.VISIBLE);
	}

	private void showListView() {
		hideLoadingDialog();
		// Locks on detailList while the adapter is notified and the refresh header is closed.
		synchronized (detailList) {
			emptyRL.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}
	
	// 加载明细列表完成
	private void afterLoadDataSuccess(String jsonStr) {
		Log.e("收到明细列表", jsonStr);
		try {
			// 关闭页面级刷新
			closeLoadingRL();

			// Page 1 replaces the list. Pull-down has already cleared it, but the onResume reload
			// has not.
			if (pageNumber == 1) {
				detailList.clear();
			}
			JSONObject obj = new JSONObject(jsonStr);
			// A missing "orders" array or bad JSON throws into the empty catch, so rows parsed
			// before the failure stay in the list without a notify.
			JSONArray orderArray = obj.getJSONArray("orders");
			
			for (int i = 0; i < orderArray.length(); i++) {
				JSONObject orderJson = orderArray.getJSONObject(i);
				
				Order order = new Gson().fromJson(orderJson.toString(), Order.class);

				detailList.add(order);
			}
			// A full page means another may exist. With pageSize 10, 10 rows on page 3 give
			// totalPages 4, and 7 rows give 3.
			totalPages = orderArray.length() < pageSize ? pageNumber : pageNumber + 1;

			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	// 结束列表的刷新状态
	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}
	
	@Override
	public void onClick(View arg0) {
		if(arg0.getId() == R.id.toback){
			finish();
		}
	}
	
	public void click(View v) {
		switch (v.getId()) {
		
		}
	}

	private void loadByPage() {
		// 从第一页重新加载
		detailList.clear();
		mAdapter.notifyDataSetChanged();
		pageNumber = 1;
		new GetHistoryThread().start();
	}

	// 加载我的处方单列表
	private class GetHistoryThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", PrescriptionHistoryActivity.this.accountNo);
				params.put("pageNumber", "" + pageNumber);
				params.put("pageSize", "" + pageSize);
				params.put("status", ""+searchStatus);
				params.put("orderType", ""+orderType);
		        params.put("subType", subType!=null ? subType : "");
		        params.put("drugType", drugType!=null ? drugType : "");
				
				WebRequestUtils request = WebRequestUtils.getInstance(getApplicationContext());
				// The request blocks this worker thread, not the main thread. A null result or any
				// exception falls through to message 4, which only ends the refresh.
				String resultStr = request.synPost("https://m.pharmacy-app.example/gateway/getPatientOrders.action", params);

				// Cleared on the worker thread before the handler has parsed the response.
				isLoading = false;
				if (resultStr != null) {
					// The message targets MyHandler, so parsing and list changes run on the main
					// thread.
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			handler.sendEmptyMessage(4);
			super.run();
		}
	}

	// 列表视图
    class ViewHolder{
        TextView date;
        TextView fullName;
        TextView type;
        TextView result;
        TextView amount;
        TextView orderStatusTV;
        MyRoundImageView2 doctorIV; 
    }

    // 适配器
	@SuppressLint("InflateParams") 
	private class DetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Order> orderList;

		DetailAdapter(Context context, List<Order> itemsList) {
			this.inflater = LayoutInflater.from(context);
			this.orderList = itemsList;
		}

		public int getCount() {
			if (orderList != null) {
				return orderList.size();
			}
			return 0;
		}

		/**
		 * getItem and getItemId return placeholders; the item click handler reads detailList
		 * directly.
		 */
		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_order_list, null);
                holder = new ViewHolder();
                holder.date = (TextView)convertView.findViewById(R.id.date_tv);
                holder.fullName = (TextView)convertView.findViewById(R.id.result_tv);
                holder.type = (TextView)convertView.findViewById(R.id.type_tv);
                holder.amount = (TextView)convertView.findViewById(R.id.amount_tv);
                holder.orderStatusTV = (TextView)convertView.findViewById(R.id.order_status_tv);
                holder.doctorIV = (MyRoundImageView2)convertView.findViewById(R.id.iv_doctor_icon);
                convertView.setTag(holder);
                
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Order item = orderList.get(position);
            
            if (item != null) {
            	String orderDate = item.getOrderDate();
            	// Only the text before the first space is kept, so "X Y" shows as "X".
            	if(orderDate.contains(" ")){
            		orderDate = orderDate.substring(0,orderDate.indexOf(" "));
            	}
                holder.date.setText(orderDate);
                holder.fullName.setText(item.getName());
                
                holder.type.setText("");
                
                holder.amount.setText("¥"+item.getPrice());
                String status = item.getStatus();
                if(status==null){
                	status = "";
                }
                // Grey for cancel or unpay, green for paid or consume, and orange for any other
                // status, including an empty one.
                if(status.equals("cancel")||status.equals("unpay")){
                	holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.gray2));
                }else if(status.equals("paid")||status.equals("consume")){
                	holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                }else{
                	holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
                }
                holder.orderStatusTV.setText(item.getStatusName()!=null ? item.getStatusName() : "");
                
                String doctorPic = item.getDoctorPic();
                if(doctorPic!=null && !doctorPic.equals("")){
                	// A path without "http" gets the image host prepended.
                	if(doctorPic.indexOf("http") < 0){
            			doctorPic = "http://image.pharmacy-app.example" + doctorPic;
            		}
            		// The cache key is the URL with every non-word character removed.
            		String picKey = doctorPic.replaceAll("[^\\w]", "");
            		Bitmap bitmap= mImageDownLoader.showCacheBitmap(picKey);
            		if(bitmap==null){
            			final ImageView imageView = holder.doctorIV;
            			// The tag records the latest URL requested for this view. The callback
            			// sets the bitmap only if the tag still matches, so a reused row does not
            			// show the picture of an earlier order.
            			imageView.setTag(doctorPic);
                    	mImageDownLoader.downloadImage(doctorPic, null, new ImageDownLoader.onImageLoaderListener() {
    						@Override
    						public void onImageLoader(Bitmap bitmap, String url) {
    							if(imageView != null && bitmap != null){
    								String mUrl =(String)imageView.getTag();
    								if(mUrl.equals(url)){
    									imageView.setImageBitmap(bitmap);
    								}
    							}
    						}
    					});
            		} else {
            			holder.doctorIV.setImageBitmap(bitmap);
            		}
                }
            }
            return convertView;
        }
    }
}
