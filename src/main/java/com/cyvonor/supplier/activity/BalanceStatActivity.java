/*
 * Shows a doctor's prescription drug commission statistics for one period (this month, last month
 * or this year) as a sectioned list. A background thread posts the account number and period to a
 * gateway endpoint. MyHandler hands the JSON reply to refreshListView on the UI thread, which
 * flattens it into Stat rows. Each group in the reply becomes a separator row (statType 0), a
 * title row (statType 1) and then its item rows, and StatAdapter picks a layout for each row by
 * statType. The radio buttons change the period and reload, and onStart reloads the current period
 * each time the screen becomes visible.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.BalanceStat;
import com.cyvonor.model.Stat;
import com.cyvonor.model.StatList;
import com.cyvonor.supplier.R;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class BalanceStatActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Context context;
    private ListView rewardsLV;
    /**
     * The adapter holds this same list by reference, so it is cleared and refilled in place and
     * then followed by notifyDataSetChanged. Only UI-thread code (refreshListView and
     * onCheckedChanged) touches it.
     */
    private List<Stat> expressList = new ArrayList<>();
    private StatAdapter adapter;
    private MyHandler handler;
    private SharedPreferences sp;
    private String accountNo;
    /**
     * Stays empty until the first load. The worker thread reads this field when it runs, not a
     * copy, so it sees whatever period was assigned last.
     */
    private String dateType = "";

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    @ViewInject(id = R.id.radio_1)
    private RadioButton radio1;
    @ViewInject(id = R.id.radio_2)
    private RadioButton radio2;
    @ViewInject(id = R.id.radio_3)
    private RadioButton radio3;
    /**
     * radioList and radioLineList are parallel. Index i in both belongs to the same tab and
     * matches the currentPage value for that tab.
     */
    private List<RadioButton> radioList;
    private List<View> radioLineList;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;

    /**
     * Ranges from 0 to 2. The default of 0 matches radio1 and the "thisMonth" fallback used in
     * onStart.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_balance_stat);
        context = this;
        handler = new MyHandler(this);
        adapter = new StatAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        sp = getSharedPreferences("data", MODE_PRIVATE);
        // getString returns the default "" when no login name is stored, so accountNo is not null
        // after this line.
        accountNo = sp.getString("loginname", "");

        radioList = new ArrayList<>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);
        radioLineList = new ArrayList<>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);
        // Only the first tab's underline keeps its layout color at startup, matching currentPage
        // 0.
        selectIV2.setBackgroundColor(Color.TRANSPARENT);
        selectIV3.setBackgroundColor(Color.TRANSPARENT);

        radio1.setOnCheckedChangeListener(this);
        radio2.setOnCheckedChangeListener(this);
        radio3.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(accountNo!=null){
            // The first start falls back to "thisMonth". Later starts, such as returning from
            // another screen, reload whichever period was chosen last.
            loadBalanceStat(TextUtils.isEmpty(dateType) ? "thisMonth" : dateType);
        }
    }

    /**
     * 加载列表
     * @param dateType
     */

    private void loadBalanceStat(String dateType) {
        // The period is stored in the field before the thread starts, because GetBalanceStatThread
        // reads the field and not this parameter.
        this.dateType = dateType;
        new GetBalanceStatThread().start();
    }

    /**
     * 获取列表
     */
    private class GetBalanceStatThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("doctorAccountNo", accountNo);
                param.put("dateType", dateType);

                // synPost is a blocking call, which is why this runs on a separate thread and not
                // on the UI thread.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.app-gateway.example/gateway/getDoctorPrescriptionDrugStat.action", param);
                Log.d("请求返回", resultJsonStr);

                // Message what 1 carries the raw reply under "resultJsonStr". Any exception
                // instead sends what 2 with a fixed message for a toast.
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);


            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The handler is static and holds the activity only through a WeakReference, so queued
     * messages do not keep a finished activity in memory.
     */
    static class MyHandler extends Handler {
        WeakReference<BalanceStatActivity> mActivity;

        MyHandler(BalanceStatActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            BalanceStatActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.refreshListView(resultJsonStr);
                    break;
                case 2:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 刷新列表
     */
    private void refreshListView(String resultJsonStr) {
        // An empty or null reply is ignored, and the list keeps whatever it showed before.
        if(TextUtils.isEmpty(resultJsonStr)){
            return;
        }

        Log.e("===",resultJsonStr);
        StatList list = null;
        Gson gson = new Gson();
        try {
            list = gson.fromJson(resultJsonStr, StatList.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        // Malformed JSON leaves list null after the caught exception, so nothing changes on
        // screen.
        if (list == null) {
            return;
        }

        // The reply is accepted only when errorCode equals "ACK". Otherwise the server's errorMsg
        // is shown as a toast and the list is left as it was.
        if(!"ACK".equals(list.getErrorCode())){
            Toast.makeText(this, list.getErrorMsg(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Each group adds two header rows plus its items. For example, groups with 3 and 2 items
        // yield (2+3)+(2+2) = 9 rows.
        expressList.clear();
        for (BalanceStat stat : list.getStat()) {
            Stat s = new Stat();
            s.setStatType(0);
            expressList.add(s);

            s = new Stat();
            s.setStatType(1);
            s.setName(stat.getItemName());
            s.setItemType(stat.getItemType());
            s.setTotalCommission(stat.getTotalCommission());
            expressList.add(s);

            // Items are added as received. The adapter treats a row as an item row only when its
            // statType is null.
            expressList.addAll(stat.getItems());
        }
        adapter.notifyDataSetChanged();
    }

    private class StatAdapter  extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Stat> mList;
        private Context context;

        StatAdapter(Context context, List<Stat> mList) {
            inflater = LayoutInflater.from(context);
            this.mList = mList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Stat getItem(int i) {
            return mList.get(i);
        }

        /**
         * The adapter reports one view type, and getView inflates a new view for every row without
         * reusing convertView, so rows of different layouts never share a recycled view.
         */
        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Stat item = mList.get(position);
            Integer statType = item.getStatType();

            TextView name, totalQty, unitTV, totalPriceTV,priceTitleTV;
            ImageView iconIV;
            // A null statType marks an item row, which is the only layout that shows quantity,
            // unit and total price.
            if (statType == null) {
                convertView = inflater.inflate(R.layout.adapter_stat_item, null);
                totalQty = convertView.findViewById(R.id.tv_qty);
                totalPriceTV = convertView.findViewById(R.id.tv_totalprice);
                unitTV = convertView.findViewById(R.id.tv_unit);
                iconIV = null;
                priceTitleTV = null;
            } else if (item.getStatType() == 0) {
                convertView = inflater.inflate(R.layout.adapter_stat_split, null);
                return convertView;
            } else if (item.getStatType() == 1) {
                convertView = inflater.inflate(R.layout.adapter_stat_title, null);
                iconIV = convertView.findViewById(R.id.iv_itemtype);
                priceTitleTV = convertView.findViewById(R.id.tv_pricetitle);
                totalPriceTV = null;
                unitTV = null;
                totalQty = null;
            } else {
                unitTV = null;
                totalQty = null;
                totalPriceTV = null;
                iconIV = null;
                priceTitleTV = null;
            }

            // The name view is looked up in whichever layout was inflated. The null check covers
            // layouts that have no view with this id.
            name = convertView.findViewById(R.id.name);
            if (name != null) {
                name.setText(item.getName());
            }
            String itemType = item.getItemType();
            if (totalQty != null) {
                // A missing quantity shows as 0, and a fractional value is cut to its integer part
                // by intValue.
                totalQty.setText((item.getTotalQty() == null ? 0 : item.getTotalQty().intValue()) + "");
            }

            if (unitTV != null) {
                unitTV.setText(item.getUnit() == null ? "" : item.getUnit());
            }

            if (totalPriceTV != null) {
                Double price = item.getTotalCommission();

                // A null commission is shown as 0, and the value is passed through
                // NumberUtils.numberFormat with 2 as its second argument before display.
                price = price == null ? 0 : price;
                price = NumberUtils.numberFormat(price, 2);

                String priceDesc = "¥" + price;
                // For "CY" items whose commission is zero or negative, a fixed label replaces the
                // currency amount. Other item types show the amount even when it is 0.
                if (itemType != null && itemType.equals("CY") && price <= 0) {
                    priceDesc = "线下返";
                }

                totalPriceTV.setText(priceDesc);
            }

            // Only title rows have an icon. Each known itemType sets its own icon and name color,
            // and unknown types keep the layout defaults.
            if (iconIV != null && itemType != null) {
                if(itemType.equals("CY")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_cy));
                    name.setTextColor(context.getResources().getColor(R.color.green_light2));
                }else if(itemType.equals("YX")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_yx));
                    name.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
                }else if(itemType.equals("ZY")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_zy));
                    name.setTextColor(context.getResources().getColor(R.color.purple_light));
                }else if(itemType.equals("KLJ")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_klj));
                    name.setTextColor(context.getResources().getColor(R.color.orange_light));
                }else if(itemType.equals("OTHERS")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_others));
                    name.setTextColor(context.getResources().getColor(R.color.blue_light));
                }else if(itemType.equals("HJ")){
                    iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_hj));
                    name.setTextColor(context.getResources().getColor(R.color.blue_light));
                    // Only the "HJ" title row writes the total commission into the price title
                    // view, and the value is not passed through numberFormat.
                    priceTitleTV.setText("¥"+item.getTotalCommission());
                }
            }

            return convertView;
        }
    }


    /**
     * 返回
     *
     * @param v
     */
    public void click(View v) {
        // Only the back arrow is wired to this handler, and it closes the screen.
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int selectColor = getResources().getColor(R.color.green_default);
        int colorNormal = getResources().getColor(R.color.news_title_color);

        // Switching tabs fires this listener for both the button being unchecked and the one being
        // checked. Only the checked one changes currentPage and dateType, but the clear, the
        // reload and the recoloring below run on every call using the current values.
        if (buttonView == radio1) {
            if (isChecked == true) {
                currentPage = 0;
                dateType = "thisMonth";

            }
        } else if (buttonView == radio2) {
            if (isChecked == true) {
                currentPage = 1;
                dateType = "lastMonth";
            }
        } else if (buttonView == radio3) {
            if (isChecked == true) {
                currentPage = 2;
                dateType = "thisYear";
            }
        }

        // The old rows are cleared before the request starts, so the previous period's figures are
        // not shown while the new data loads.
        expressList.clear();
        adapter.notifyDataSetChanged();
        loadBalanceStat(dateType);

        // Only the selected tab's text gets the highlight color, and the others are reset to the
        // normal color.
        for (int i = 0; i < radioList.size(); i++) {
            RadioButton rb = radioList.get(i);
            if (i == currentPage) {
                rb.setTextColor(selectColor);
            } else {
                rb.setTextColor(colorNormal);
            }
        }

        // The selected tab's underline is filled with the highlight color, and the others become
        // transparent, mirroring the setup in onCreate.
        for (int i = 0; i < radioLineList.size(); i++) {
            View rb = radioLineList.get(i);
            if (i == currentPage) {
                rb.setBackgroundColor(selectColor);
            } else {
                rb.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
