/*
 * Shows the logged-in patient's phone-consultation or video-consultation orders in a
 * pull-to-refresh list, and lets the user pay for or cancel an order from its row. Page loads,
 * payment lookups and cancellations each run on their own worker thread, which posts the server
 * response to MyHandler. MyHandler then runs the matching activity method on the main thread. The
 * activity's fields carry paging state, the selected order and its payment details between these
 * steps. The orderType extra decides the title, the row layout text and the cancel endpoint, and a
 * confirmed payment or cancel reloads page one.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Order;
import com.cyvonor.model.VoiceCommInfo;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VedioOrderListActivity extends BaseActivity implements OnClickListener {

    private Context context;
    private SharedPreferences sharedata;
    /**
     * pageNumber is the page the next request asks for. totalPages comes from the last response
     * and caps pull-up paging. pageSize stays at 10 once onCreate has run. currentPage is declared
     * here but not used by any code in this class.
     */
    private int pageNumber, pageSize, totalPages = 0, currentPage = 0;
    private List<Order> detailList;// 订单列表
    private DetailAdapter mAdapter;
    private ImageView backIV;
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    private boolean isLoading;// 是否正在加载中
    private Intent intent;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    private ImageDownLoader mImageDownLoader;
    @ViewInject(id = R.id.chat_tv_tousername)
    private TextView pageTitleTV;
    private String orderType;
    private String subType;
    private boolean allLoaded;
    private String accountNo;
    private String fromPage;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    private String drugType;
    /**
     * The only route from the worker threads back to the UI. Each message's what code picks the
     * activity method to run.
     */
    private MyHandler handler;

    private DialogSelect existDialog;
    /**
     * The selected order and its payment details. onClick and GetPaymentDetailThread write these
     * fields, and the cancel thread and gotoToPay read them later, so each action relies on the
     * last row tapped.
     */
    private String orderNo;
    private String paymentNo;
    private Double totalPrice;
    private DialogMsgOpt forceDialog;
    private Double needPayPrice;
    private String orderName;
    private String searchStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vedio_order_list);

        // The activity's own intent is kept and reused when opening order details, so the
        // fromPage, orderType and searchStatus extras go along to the detail screen.
        this.intent = getIntent();
        context = this;
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        fromPage = intent.getStringExtra("fromPage");
        orderType = intent.getStringExtra("orderType");
        searchStatus = intent.getStringExtra("searchStatus");

        // The orderType extra must be present, because equals is called on it. The value
        // "voiceComm" selects the phone-consultation wording here and in the rows, empty text and
        // cancel endpoint. Any other value selects the video variants.
        if (orderType.equals("voiceComm")) {
            this.pageTitleTV.setText("电话问诊");
        } else {
            this.pageTitleTV.setText("视频门诊");
        }

        pageNumber = 1;
        pageSize = 10;
        isLoading = false;
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        backIV = (ImageView) findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        detailList = new ArrayList<Order>();
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the list holds data, the click position is one higher than the list index,
                // so one is subtracted. For example, tapping the first order gives position 1,
                // which maps to index 0.
                int posi = position;
                if (detailList != null && detailList.size() > 0) {
                    posi = position - 1;
                }
                Order orderInfo = detailList.get(posi);
                intent.putExtra("orderNo", orderInfo.getOrderNo());
                if (orderType.equals("voiceComm")) {
                    intent.setClass(VedioOrderListActivity.this, VoiceOrderDetailActivity.class);
                } else {
                    intent.setClass(VedioOrderListActivity.this, VeidoOrderDetailActivity.class);
                }
                // Request code 27 is not checked later. onActivityResult reloads page one for any
                // request that returns RESULT_OK.
                VedioOrderListActivity.this.startActivityForResult(intent, 27);
            }
        });
        // Mode.BOTH turns on both pull-down (refresh from page one) and pull-up (load the next
        // page).
        mListView.setMode(Mode.BOTH);
        mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // 下拉刷新,不记录页码
                pageNumber = 1;
                isLoading = true;
                // The list is cleared before the request starts, so the rows disappear while page
                // one is loading. afterLoadDataSuccess then refills the list.
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                new GetHistoryThread().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page is advanced first and then checked against totalPages. For example,
                // with totalPages 3 and pageNumber 3, the value becomes 4, fails the check and is
                // set back to 3. Message 4 is then sent after a one-second delay to stop the
                // pull-up indicator.
                pageNumber += 1;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    new GetHistoryThread().start();
                } else {
                    pageNumber -= 1;
                    Log.e("总大小", detailList.size() + "");
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VedioOrderListActivity.this.handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });
        firstLoading();
    }

    private void firstLoading() {
        // Runs only when the network is available and no load is already in flight. The loading
        // dialog shown here is closed by MyHandler, which hides it before handling any message.
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()) && !isLoading) {
            // 加载数据
            isLoading = true;
            this.pageNumber = 1;
            showLoadingDialog();// 显示等待框
            new GetHistoryThread().start();
        }
    }

    @Override
    public void onResume() {
        // The reload runs on every resume while fromPage is "chat", including the resume that
        // follows onCreate. It resets the page to one but does not clear the list first.
        // afterLoadDataSuccess does that when the response arrives.
        if (fromPage != null && fromPage.equals("chat")) {
            // 从聊天返回，重新加载列表
            this.pageNumber = 1;
            new GetHistoryThread().start();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the pay screen (request code 2) and the detail screens (27) lead here. Any
        // RESULT_OK reloads page one, and other results leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            this.firstLoading();
        }
    }

    /**
     * 展示空数据提示
     */
    private void showEmptyRL() {
        // Stops the refresh indicator and the dialog before showing the empty view, which
        // MyHandler reaches through message 2.
        this.mListView.onRefreshComplete();
        this.hideLoadingDialog();
        if (this.orderType.equals("voiceComm")) {
            this.emptyTV.setText("暂无电话问诊预约");
        } else {
            this.emptyTV.setText("暂无视频门诊预约");
        }
        this.emptyRL.setVisibility(View.VISIBLE);
    }

    /**
     * 展示数据列表
     */
    private void showListView() {
        this.hideLoadingDialog();
        // Locks on the list while the adapter is notified and the refresh indicator is stopped.
        synchronized (detailList) {
            this.emptyRL.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
        }
    }

    private void gotoCanceOrder() {
        // The dialog's own buttons come back through this listener. Only the confirm button starts
        // the cancel request, which works on the orderNo saved by onClick.
        existDialog = new DialogSelect(context, "确定取消订单吗？", "", "确定", "取消", new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");
                        new cancelOrderThread().start();
                        break;
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    private void afterRejectSuccess(String info) {
        // A blank response is ignored with no dialog. A response without errorCode is also
        // ignored, and a parse failure is only printed.
        if (UtilString.isBlank(info)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(info);
            if (obj.has("errorCode")) {
                String errorCode = obj.getString("errorCode");
                final String errorMsg = obj.getString("message");
                // Either way the server's message text is shown. Only "ACK" reloads page one, and
                // only after the user confirms the dialog, so the cancelled order's new status is
                // fetched from the server.
                if ("ACK".equals(errorCode)) {
                    //成功
                    forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.rl_confirm_btn) {
                                forceDialog.dismiss();
                                firstLoading();
                            }
                        }
                    });
                    forceDialog.show();
                } else {
                    forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.rl_confirm_btn) {
                                forceDialog.dismiss();
                            }
                        }
                    });
                    forceDialog.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载失败
     */
    private void loadError() {
        this.hideLoadingDialog();
        // Shows a fixed message for any failure routed through message 3: a failed payment lookup
        // or a cancel request that threw.
        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }

    private void gotoToPay() {
        // The values passed here were filled in by GetPaymentDetailThread just before it sent
        // message 6. A RESULT_OK from the pay screen reloads the list.
        Intent intent = new Intent(VedioOrderListActivity.this, PrescriptionOrderPayActivity.class);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("totalPrice", totalPrice);
        intent.putExtra("needPayPrice", needPayPrice);
        intent.putExtra("orderName", orderName);
        intent.putExtra("paymentNo", paymentNo);
        startActivityForResult(intent, 2);
    }

    private void afterLoadDataSuccess(String resultJsonStr) {
        Log.e("收到明细列表", resultJsonStr);
        try {
            this.closeLoadingRL();
            // Page one replaces the list, and later pages are appended. For example, with pageSize
            // 10, loading page 2 adds up to ten more orders after the first ten.
            if (this.pageNumber == 1) {
                this.detailList.clear();
            }
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("orders");
            Order orderInfo;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Each order object is turned back into JSON text and mapped onto Order by Gson,
                // field by field.
                orderInfo = new Gson().fromJson(obj.toString(), Order.class);
                this.detailList.add(orderInfo);
            }
            // optInt gives 0 when totalPages is missing, which blocks any further pull-up paging.
            this.totalPages = jsonObject.optInt("totalPages");
            //数据整理后更新UI
            this.mAdapter.notifyDataSetChanged();
            // An empty list after the merge sends message 2, which shows the empty view. Any
            // exception in this method is swallowed, so a bad response leaves the list as it was
            // before the response.
            if (this.detailList.size() == 0) {
                this.handler.sendEmptyMessage(2);
            } else {
                this.emptyRL.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_order_status:
                // The tag was set to the row's Order in getView. This button only has a listener
                // when the status is "prepay", or "paid" with cancellation allowed, so the two
                // branches below cover every click that can reach here.
                Order orderInfo = (Order) v.getTag();
                orderNo = orderInfo.getOrderNo();
                if (orderInfo.getStatus().equals("prepay")) {
                    //去支付
                    new GetPaymentDetailThread().start();
                } else if (orderInfo.getStatus().equals("paid")) {
                    //取消订单
                    gotoCanceOrder();
                }
                break;
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * 按不同tab重新加载列表
     */
    private void loadByPage() {
        // Same reset as pull-down, but without the loading dialog or the isLoading flag.
        this.detailList.clear();
        this.mAdapter.notifyDataSetChanged();
        this.pageNumber = 1;
        //按分类加载数据
        new GetHistoryThread().start();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still open, so none outlives the activity's window.
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    class ViewHolder {
        TextView fullNameTV;
        TextView hospitalInfoTV;
        TextView dateTV;
        TextView professionalTV;
        TextView doctorNameTV;
        TextView orderStatusTV;
        TextView priceTV;
    }

    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Order> orderList;

        DetailAdapter(Context context, List<Order> orderList) {
            this.inflater = LayoutInflater.from(context);
            this.orderList = orderList;
        }

        @Override
        public int getCount() {
            if (this.orderList != null) {
                return this.orderList.size();
            }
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
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. The holder stored in the
            // tag saves the findViewById lookups on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_vedio_worktime_order_list, null);
                holder = new ViewHolder();
                holder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
                holder.fullNameTV = (TextView) convertView.findViewById(R.id.tv_fullname);
                holder.professionalTV = (TextView) convertView.findViewById(R.id.tv_professional);
                holder.hospitalInfoTV = (TextView) convertView.findViewById(R.id.tv_hospital_info);
                holder.orderStatusTV = (TextView) convertView.findViewById(R.id.tv_order_status);
                holder.doctorNameTV = (TextView) convertView.findViewById(R.id.tv_doctor_name);
                holder.priceTV = (TextView) convertView.findViewById(R.id.tv_detail_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Order orderInfo = this.orderList.get(position);
            if (orderInfo != null) {
                try {
                    String formatDate = "";
                    if (orderType.equals("voiceComm")) {
                        VoiceCommInfo voiceCommInfo = orderInfo.getVoiceInfo();
                        // voiceCommStatus 0 means no callback time is set yet. Otherwise times of
                        // the form "yyyy-MM-dd HH:mm:ss" are cut to "yyyy-MM-dd HH:mm" for the
                        // start and "HH:mm" for the end, so the text reads like "yyyy-MM-dd
                        // HH:mm-HH:mm".
                        if (voiceCommInfo.getVoiceCommStatus().intValue() == 0) {
                            formatDate = "预计回拨时间：待医生确认";
                        } else {
                            String voiceStart = voiceCommInfo.getVoiceEstimatedStartTime();
                            String voiceEnd = voiceCommInfo.getVoiceEstimatedEndTime();
                            formatDate = "预计回拨时间：" + voiceStart.substring(0, 16) + "-" + voiceEnd.substring(11, 16);
                        }
                        holder.priceTV.setText(voiceCommInfo.getVoicePrice().intValue() + "元/" + voiceCommInfo.getVoiceMinute() + "分钟");
                    } else {
                        String startDate = orderInfo.getVedioStartTime();
                        String endDate = orderInfo.getVedioEndTime();
                        // From start text "yyyy-MM-dd HH:mm:ss" this takes the date part, and the
                        // next two lines take "HH:mm" from the start and end. The week name sits
                        // between the date and the time range.
                        String date = startDate.substring(0, 10);//2016-05-10
                        String start = startDate.substring(11, 16);//11:10
                        String end = endDate.substring(11, 16);//12:10
                        String month = date;
                        formatDate = "预约时间：" + month + " " + orderInfo.getWeekName() + " " + start + "-" + end;
                        holder.priceTV.setText(orderInfo.getPrice() + "元/" + orderInfo.getMinutes() + "分钟");
                    }
                    holder.dateTV.setText(formatDate);
                    holder.fullNameTV.setText("就诊人：" + orderInfo.getFullName());
                    String doctorHosp = orderInfo.getDoctorHospName() + " " + orderInfo.getDoctorDeptName();
                    holder.hospitalInfoTV.setText(doctorHosp);
                    holder.professionalTV.setText(orderInfo.getDoctorProfessional());
                    holder.doctorNameTV.setText(orderInfo.getDoctorName());

                    boolean canClick = false;
                    String status = orderInfo.getStatus();
                    if (status == null) {
                        status = "";
                    }
                    // The Order is attached to the button so the activity's onClick can recover
                    // the row it belongs to.
                    holder.orderStatusTV.setTag(orderInfo);
                    // A "prepay" order shows a pay button, and a "paid" order with canBeCancelled
                    // "1" shows a cancel button. Every other state shows the server's status name,
                    // with no background and no click.
                    if (status.equals("prepay")) {
                        holder.orderStatusTV.setText("去支付");
                        holder.orderStatusTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_corner50));
                        holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                        canClick = true;
                    } else if (status.equals("paid")) {
                        String canBeCancelled = orderInfo.getCanBeCancelled();
                        if (canBeCancelled != null && canBeCancelled.equals("1")) {
                            //可点击-取消
                            holder.orderStatusTV.setText("取消");
                            holder.orderStatusTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_corner50));
                            holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                            canClick = true;
                        } else {
                            //不可点击
                            holder.orderStatusTV.setText(orderInfo.getStatusName());
                            holder.orderStatusTV.setBackground(null);
                            holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.orange_balance));
                            canClick = false;
                        }
                    } else {
                        holder.orderStatusTV.setText(orderInfo.getStatusName());
                        holder.orderStatusTV.setBackground(null);
                        holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.orange_balance));
                    }

                    // Views are recycled, so the listener is set or cleared every time. Otherwise
                    // a row could keep a click handler from an order it showed earlier.
                    if (canClick) {
                        holder.orderStatusTV.setOnClickListener(VedioOrderListActivity.this);
                    } else {
                        // 复用的行可能残留点击监听
                        holder.orderStatusTV.setOnClickListener(null);
                    }
                } catch (Exception e) {
                    // A failure while formatting, such as a time string shorter than the substring
                    // bounds, is only printed. Fields that were set before the failure keep their
                    // values.
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }

    private class GetPaymentDetailThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("orderNo", orderNo);
                // The 15-second timeout is set on the shared WebRequestUtils instance, not only
                // for this request.
                WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15 * 1000);
                String requestURL = "http://m.service.example/gateway/getPaymentDetail.action";
                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(requestURL, params);
                if (jsonStr != null && jsonStr.length() > 0) {
                    Log.e("获取处方价格返回值", jsonStr);
                    JSONObject obj = new JSONObject(jsonStr);
                    String errorCode = obj.getString("errorCode");
                    // Only an "ACK" response goes on to the pay screen. A missing price or
                    // needPayPrice becomes 0.0, but a missing name or paymentNo throws and ends in
                    // the error message.
                    if (errorCode != null && errorCode.equals("ACK")) {
                        if (obj.has("price")) {
                            totalPrice = obj.getDouble("price");
                        } else {
                            totalPrice = 0.0;
                        }
                        if (obj.has("needPayPrice")) {
                            needPayPrice = obj.getDouble("needPayPrice");
                        } else {
                            needPayPrice = 0.0;
                        }
                        orderName = obj.getString("name");
                        paymentNo = obj.getString("paymentNo");
                        VedioOrderListActivity.this.handler.sendEmptyMessage(6);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a non-ACK reply, an empty reply or any exception. Message 3 shows the
            // failure toast.
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "订单支付信息获取失败，请稍后重试");
            handler.sendMessage(msg);

            super.run();
        }
    }

    /**
     * 加载订单
     */
    private class GetHistoryThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", accountNo);
                // pageNumber is read when the thread runs, so the value set by the caller before
                // start() is the page requested. The status and orderType values are joined with
                // an empty string, so a missing extra is sent as the text "null".
                params.put("pageNumber", pageNumber + "");
                params.put("pageSize", pageSize + "");
                params.put("status", searchStatus + "");
                params.put("orderType", orderType + "");

                String requestURL = "https://m.service.example/gateway/getPatientOrders.action";
                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(requestURL, params);
                // The flag is cleared when the request returns, before the response is handed to
                // the main thread.
                isLoading = false;
                // A non-null response, even an empty one, goes to afterLoadDataSuccess through
                // message 5. A null response or an exception sends message 4 instead, which only
                // stops the refresh indicator.
                if (jsonStr != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", jsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            VedioOrderListActivity.this.handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * 取消订单
     */
    private class cancelOrderThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("orderNo", orderNo);
                String requestURL;
                // The cancel endpoint follows orderType, in the same way as the list's wording.
                // Both requests send the patient account and the orderNo chosen in onClick.
                if (orderType.equals("voiceComm")) {
                    requestURL = "http://m.service.example/gateway/patientCancelVoiceCommOrder.action";
                } else {
                    requestURL = "http://m.service.example/gateway/cancelOrder.action";
                }
                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(requestURL, params);
                Log.e("请求返回", jsonStr);
                // Whatever the server returns goes to afterRejectSuccess through message 7. That
                // method decides from errorCode whether to reload.
                Message msg = handler.obtainMessage(7);
                msg.getData().putString("resultJsonStr", jsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }


    /**
     * Holds the activity through a WeakReference, so a message that arrives after the activity has
     * been collected is dropped instead of keeping it alive.
     */
    static class MyHandler extends Handler {
        WeakReference<VedioOrderListActivity> mActivity;

        MyHandler(VedioOrderListActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VedioOrderListActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // The loading dialog is hidden for every message code, so each thread's single reply
            // message ends the dialog that firstLoading or an action opened.
            activity.hideLoadingDialog();
            // The codes are 1 show list, 2 empty view, 3 load error, 4 stop refreshing, 5 page
            // data, 6 open payment, and 7 cancel result.
            switch (msg.what) {
                case 1:
                    activity.showListView();
                    break;
                case 2:
                    activity.showEmptyRL();
                    break;
                case 3:
                    activity.loadError();
                    break;
                case 4:
                    activity.closeLoadingRL();
                    break;
                case 5:
                    activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 6:
                    activity.gotoToPay();
                    break;
                case 7:
                    activity.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                default:
                    break;
            }
        }
    }
}
