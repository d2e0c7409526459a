/*
 * Shows a paged list of withdrawal records for the logged-in account in a pull-to-refresh list.
 * onCreate reads the account number from the "data" preferences, binds an adapter to the shared
 * detailList, and starts the first load if the network is available. Each load runs on a
 * GetWithdrawListThread, which posts the gateway reply to MyHandler tagged with the page it
 * requested. The handler drops replies whose page no longer matches pageNumber;
 * afterGetDataSuccess then parses the JSON and appends rows. Pulling down restarts from page 1,
 * and pulling up asks for the next page while pageNumber stays within totalPages.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.WithdrawDetail;
import com.cyvonor.model.WithdrawDetailList;
import com.cyvonor.supplier.R;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class WithdrawDetailActivity extends BaseActivity implements View.OnClickListener {

    private SharedPreferences sharedata;
    /**
     * Read once in onCreate from the "loginname" preference and sent as fromAccountNo on every
     * request.
     */
    private String accountNo;

    private Context context;
    private MyHandler handler;

    /**
     * Set true before each load; only the initial load in onCreate checks it.
     */
    private boolean isLoading;

    private ImageView backIV;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;

    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;

    private DetailAdapter mAdapter;
    /**
     * The adapter holds this same list instance, so rows change only through in-place clear and
     * addAll on the main thread, each followed by notifyDataSetChanged.
     */
    private List<WithdrawDetail> detailList = new ArrayList<>();

    private int pageSize;
    private int pageNumber;
    /**
     * Starts at 1, so a pull-up before any reply moves pageNumber to 2, finds it beyond
     * totalPages, and only closes the indicator.
     */
    private int totalPages = 1;
    private int totalCount;
    /**
     * 1 marks a pull-down and 2 a pull-up; the failure branch in MyHandler reads it to decide
     * whether to roll pageNumber back.
     */
    private int refreshMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_withdraw_detail);

        context = this;
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        isLoading = false;

        handler = new MyHandler(this);

        pageSize = 10;
        pageNumber = 1;

        mListView = (PullToRefreshListView) findViewById(R.id.listview);

        backIV = (ImageView) findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        // BOTH enables the pull-down and pull-up gestures, which reach the two OnRefreshListener2
        // callbacks below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                // The list is emptied before the request, so the page-1 reply appended in
                // afterGetDataSuccess rebuilds it from scratch.
                detailList.clear();
                mAdapter.notifyDataSetChanged();

                loadWithdrawDetail();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With totalPages 3 after page 1, this makes pageNumber 2, and 2 <= 3 loads it; a
                // pull-up on page 3 makes it 4, so only the indicator is closed.
                pageNumber++;
                refreshMode = 2;

                if (pageNumber <= totalPages) {
                    isLoading = true;
                    loadWithdrawDetail();
                } else {
                    Log.d("总大小", "" + detailList.size());
                    // no more pages: just close the refresh indicator
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Message 4 closes the indicator through the handler on the main
                            // thread after the one-second delay.
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()) && !isLoading) {// 有网络
            isLoading = true;
            loadWithdrawDetail();
        }
    }

    private void loadWithdrawDetail() {
        // Each call starts a new thread, so requests can overlap; MyHandler filters out stale
        // replies by page.
        GetWithdrawListThread thread = new GetWithdrawListThread();
        thread.start();
    }

    private void afterGetDataSuccess(String resultJsonStr) {
        // The indicator is closed before the reply is checked, so an empty or unparsable reply
        // still stops the refresh animation.
        closeLoadingRL();
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        Log.e("===", resultJsonStr);

        Gson gson = new Gson();
        WithdrawDetailList detailListObj = null;
        try {
            // A JsonSyntaxException leaves detailListObj null, and the method then returns without
            // a message.
            detailListObj = gson.fromJson(resultJsonStr, WithdrawDetailList.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (detailListObj == null) {
            return;
        }
        if ("ACK".equals(detailListObj.getErrorCode())) {// 成功

            // totalPages is refreshed from every successful reply, so the pull-up bound follows
            // the server's count.
            totalPages = detailListObj.getTotalPages();
            List<WithdrawDetail> detailListTmp = detailListObj.getWithdraws();
            if (detailListTmp != null && detailListTmp.size() > 0) {
                detailList.addAll(detailListTmp);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, detailListObj.getErrorMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    /**
     * Static with a WeakReference so queued messages do not keep a finished activity reachable;
     * messages arriving after collection are ignored.
     */
    static class MyHandler extends Handler {

        WeakReference<WithdrawDetailActivity> mActivity;

        MyHandler(WithdrawDetailActivity activity) {
            mActivity = new WeakReference<WithdrawDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WithdrawDetailActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 10:
                    // arg1 carries the page the thread requested. For example, a pull-up requests
                    // page 2, then a pull-down resets pageNumber to 1 before the reply arrives;
                    // that reply has arg1 2, which differs from 1, so it is dropped.
                    if (msg.arg1 != activity.pageNumber) {
                        break;
                    }
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterGetDataSuccess(resultJsonStr);
                    break;
                case 2:
                    activity.showEmptyRL();
                    break;
                case 11:
                    String errorMsg = msg.getData().getString("errorMsg");
                    // The toast appears for every failure, but only a failure for the current page
                    // closes the indicator and touches pageNumber.
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    if (msg.arg1 == activity.pageNumber) {
                        activity.closeLoadingRL();
                        // A failed pull-up steps back so the next pull-up retries the same page:
                        // pageNumber 3 fails, drops to 2, and the next pull-up requests 3 again.
                        if (activity.refreshMode == 2) {
                            activity.pageNumber--;
                        }
                    }
                    break;
                case 4:
                    activity.closeLoadingRL();
                    break;
            }
        }
    }

    private class GetWithdrawListThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Snapshots pageNumber at thread start, because the main thread can change it while
            // the blocking request runs.
            final int requestPage = pageNumber;
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", accountNo);
                map.put("pageSize", pageSize + "");
                map.put("pageNumber", requestPage + "");

                // synPost blocks, so it runs on this worker thread; any exception thrown in this
                // block becomes message 11 with the same requested page.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.supplier-gateway.example/gateway/getWithdrawList.action", map);
                Log.d("请求返回", resultJsonStr);

                // The handler was created on the main thread in onCreate, so handleMessage runs
                // there and can touch the views and list.
                Message m = handler.obtainMessage(10);
                m.arg1 = requestPage;
                m.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(m);

            } catch (Exception e) {
                e.printStackTrace();
                Message m = handler.obtainMessage(11);
                m.arg1 = requestPage;
                m.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(m);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when a row layout is first inflated.
     */
    class ViewHolder {
        TextView bankNameTV;
        TextView priceTV;
        TextView timeTV;
        TextView statusTV;
    }

    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<WithdrawDetail> balanceList;

        DetailAdapter(Context context, List<WithdrawDetail> gJsonList) {
            this.inflater = LayoutInflater.from(context);
            // Stores the reference passed in, so changes to the activity's detailList show up
            // after notifyDataSetChanged.
            this.balanceList = gJsonList;
        }

        @Override
        public int getCount() {
            if (balanceList != null)
                return balanceList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A recycled convertView reuses the ViewHolder stored in its tag; a new row is
            // inflated only when there is nothing to recycle.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_withdraw_detail, null);
                viewHolder = new ViewHolder();
                viewHolder.bankNameTV = (TextView) convertView.findViewById(R.id.tv_bankname);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_date);
                viewHolder.priceTV = (TextView) convertView.findViewById(R.id.tv_price);
                viewHolder.statusTV = (TextView) convertView.findViewById(R.id.tv_status);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            WithdrawDetail item = balanceList.get(position);

            if (item != null) {
                String bankName = item.getBankName();
                // The bank number is appended in parentheses only when it is not blank: name "X"
                // with number "1234" becomes "X(1234)" after the prefix.
                if (!UtilString.isBlank(item.getBankNo())) {
                    bankName = bankName + "(" + item.getBankNo() + ")";
                }
                viewHolder.bankNameTV.setText("提现到" + bankName);
                viewHolder.timeTV.setText(item.getCreatedOn());
                viewHolder.priceTV.setText("¥" + item.getPrice());
                Integer status = item.getStatus();
                // A null status is replaced with 0 before the comparison below, so only status 1
                // gets green and every other value gets orange.
                if (status == null) {
                    status = 0;
                }
                if (status == 1) {
                    // context is the activity field, reachable because this adapter is a
                    // non-static inner class.
                    viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                } else {
                    viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
                }
                viewHolder.statusTV.setText(item.getStatusName());
            }
            return convertView;
        }
    }
}
