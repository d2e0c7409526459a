/*
 * Shows the signed-in account's balance and total income, fetched from a gateway on a background
 * thread and applied on the main thread. GetBalanceThread posts the raw reply to MyHandler, which
 * passes it to updateBalanceInfo. That method parses the reply into fields, refreshes the two
 * amount views through toHideBalance, and rebuilds the reward list that RewardAdapter draws. Those
 * fields are later handed as extras to the withdraw screen from click. An OK result from that
 * screen under request code 1 triggers another fetch.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.R;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleSideTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {

    @ViewInject(id = R.id.balance_tv)
    private TextView balanceTV;
    @ViewInject(id = R.id.tv_tixian)
    private TextView tiXianTv;
    @ViewInject(click = "click", id = R.id.btn_ll)
    private RelativeLayout WithdrawLL;

    /**
     * Raw bankAccounts text from the last reply, passed on unparsed to the withdraw screen; it
     * stays empty until a reply carries that key.
     */
    private String bankAccountsString = "";
    private String accountNo;
    private String withdrawDaysTip = "";
    @ViewInject(click = "click", id = R.id.detail_rl)
    private RelativeLayout detailRL;
    private boolean availWithdraw = false;
    private String withdrawTip;
    /**
     * Seeded from the isWenxinBinded preference and replaced by the reply's weixinBinded value
     * whenever the reply has one.
     */
    private int weixinBinded = 0;
    private String wxNickname = "";
    private String withdrawWay = "";
    private BalanceActivity.MyHandler handler;
    /**
     * Shared by reference with the adapter, so updateBalanceInfo refills it in place and only has
     * to call notifyDataSetChanged.
     */
    private List<ExpressInfo> expressList = new ArrayList<>();
    private RewardAdapter adapter;
    private ListView rewardsLV;
    private Context context;
    @ViewInject(click = "click", id = R.id.rl_hidebalance)
    private ImageView hideBalanceRL;
    @ViewInject(id = R.id.tv_total_income)
    private TextView totalIncomeTV;
    @ViewInject(click = "click", id = R.id.detail_tv)
    private TitleSideTextView detailTv;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    private SharedPreferences sp;

    /**
     * True masks both amounts; read from the hideBalance preference in onCreate and flipped by the
     * eye icon in click.
     */
    private boolean hideBalance = true;
    /**
     * Holds the string form of a parsed double, so an accountBalance of "100" is stored as
     * "100.0"; null until the first successful reply.
     */
    private String balance;
    private String totalIncome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_balance);
        this.context = this;
        handler = new BalanceActivity.MyHandler(this);
        adapter = new BalanceActivity.RewardAdapter(this.context, expressList);
        rewardsLV = (ListView) findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        // Login name and both display flags come from the private "data" preferences, with an
        // empty name, masked amounts and 0 as the defaults.
        sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sp.getString("loginname", "");
        hideBalance = sp.getBoolean("hideBalance", true);
        weixinBinded = sp.getInt("isWenxinBinded", 0);
        if (accountNo != null) {
            GetBalanceThread gt = new GetBalanceThread();
            gt.start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume too, so each return to this screen starts a fresh balance request.
        if (accountNo != null) {
            GetBalanceThread gt = new GetBalanceThread();
            gt.start();
        }
    }

    /**
     * Runs on the main thread via MyHandler. An empty reply, or one without errorCode, changes
     * nothing; any errorCode other than ACK only toasts the reply's message. Optional keys keep
     * their previous field values when absent, except the two tips, which are reset to empty
     * first. A JSON or number format error is only printed, and whatever was applied before it
     * stays.
     */
    private void updateBalanceInfo(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) return;
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonStr);
            if (!obj.has("errorCode")) return;
            final String errorCode = obj.getString("errorCode");
            if (!"ACK".equals(errorCode)) {
                Toast.makeText(BalanceActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            // A non-numeric amount throws NumberFormatException here, caught below, before any
            // view or list is touched.
            balance = Double.valueOf(obj.getString("accountBalance")) + "";
            totalIncome = Double.valueOf(obj.getString("totalIncome")) + "";

            // The amounts are assigned first so that the display shows the new values in whichever
            // masked state is current.
            toHideBalance();
            if (obj.has("bankAccounts")) bankAccountsString = obj.getString("bankAccounts");
            if (obj.has("availWithdraw")) availWithdraw = obj.getBoolean("availWithdraw");

            withdrawTip = "";
            if (obj.has("withdrawTip"))
                withdrawTip = "温馨提示:" + obj.getString("withdrawTip");

            withdrawDaysTip = "";
            if (obj.has("withdrawDaysTip"))
                withdrawDaysTip = obj.getString("withdrawDaysTip");
            if (obj.has("weixinBinded")) weixinBinded = obj.getInt("weixinBinded");
            if (obj.has("withdrawWay")) withdrawWay = obj.getString("withdrawWay");
            if (obj.has("wxNickname")) wxNickname = obj.getString("wxNickname");
            // The list is rebuilt from scratch for each reply. A heading row and one row per
            // moneyRewards entry are added only when that array is non-empty; an empty spacer row
            // and the tip row are always added. Two rewards give five rows, and none gives just
            // the two trailing rows.
            expressList.clear();
            JSONArray array0 = obj.optJSONArray("moneyRewards");
            if (array0 != null && array0.length() > 0) {
                ExpressInfo info = new ExpressInfo();
                info.setContent("奖励机制：");
                info.setGroup(true);
                expressList.add(info);
                for (int i = 0; i < array0.length(); i++) {
                    ExpressInfo info_splite = new ExpressInfo();
                    info_splite.setContent(array0.getString(i));
                    info_splite.setGroup(false);
                    expressList.add(info_splite);
                }
            }
            {
                ExpressInfo info_tip = new ExpressInfo();
                info_tip.setContent("");
                info_tip.setGroup(false);
                expressList.add(info_tip);
                ExpressInfo info_splite = new ExpressInfo();
                info_splite.setContent(withdrawTip);
                info_splite.setGroup(false);
                expressList.add(info_splite);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * With hideBalance false it shows the stored amounts and the open-eye icon. Otherwise both
     * views show four asterisks with the closed-eye icon.
     */
    private void toHideBalance() {
        if (!hideBalance) {
            balanceTV.setText(balance);
            totalIncomeTV.setText(totalIncome);
            hideBalanceRL.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_zhenyan3x));

        } else {
            balanceTV.setText("****");
            totalIncomeTV.setText("****");
            hideBalanceRL.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_biyan3x));

        }
    }

    /**
     * An OK result under request code 1, the withdraw screen, triggers a refetch. Under code 2 the
     * returned intent is sent on to the withdraw screen with the current balance added. It reuses
     * code 1, so that screen's result also refetches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                //刷新
                GetBalanceThread gt = new GetBalanceThread();
                gt.start();

            } else if (requestCode == 2) {
                //请求提现
                data.setClass(this, WithdrawActivity.class);
                data.putExtra("balance", balance);
                this.startActivityForResult(data, 1);
            }
        }
    }

    /**
     * Performs the blocking POST off the main thread and reports through handler. Message what 1
     * carries the reply text; what 2 carries a fixed network error text when anything in the
     * request throws.
     */
    private class GetBalanceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {

                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://api.example/gateway/getDoctorAccountBalance.action", params);
                Log.d("请求返回", resultJsonStr);
                Message m = handler.obtainMessage(1);
                m.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
                Message m = handler.obtainMessage(2);
                m.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(m);
            }
        }
    }

    /**
     * Shared click target for the views whose annotation names click. The intent is used only by
     * the withdraw and detail branches.
     */
    public void click(View v) {
        Intent data = new Intent();
        switch (v.getId()) {
            case R.id.btn_ll:
                //进入提现处理流程
                data.setClass(this, WithdrawActivity.class);
                // Sends the values from the last reply; before any reply, balance is null and the
                // other strings keep their defaults.
                data.putExtra("bankAccounts", bankAccountsString);
                data.putExtra("balance", balance);
                data.putExtra("withdrawDaysTip", withdrawDaysTip);
                data.putExtra("weixinBinded", weixinBinded);
                data.putExtra("withdrawWay", withdrawWay != null ? withdrawWay : "");
                data.putExtra("wxNickname", wxNickname != null ? wxNickname : "");
                this.startActivityForResult(data, 1);

                break;
            case R.id.rl_hidebalance:
                // Flips the flag and redraws at once, without another request.
                if (hideBalance) {
                    hideBalance = false;
                } else {
                    hideBalance = true;
                }
                toHideBalance();
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.detail_tv:
                data.setClass(this, BalanceDetailActivity.class);
                startActivity(data);
                break;
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a finished
     * activity alive. Messages arriving after it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<BalanceActivity> mActivity;

        MyHandler(BalanceActivity activity) {
            mActivity = new WeakReference<BalanceActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            BalanceActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // Reply text goes to updateBalanceInfo, which does its own empty and
                    // error-code checks.
                    theActivity.updateBalanceInfo(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Reads the same list object as expressList, so its rows change whenever updateBalanceInfo
     * refills that list.
     */
    private class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ExpressInfo> mList;
        private Context context;


        RewardAdapter(Context context, List<ExpressInfo> list) {
            inflater = LayoutInflater.from(context);
            mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, although getItem and getView index the list
            // directly.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public ExpressInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Inflates a new view for each row: the title layout for group rows and the description
         * layout otherwise. Empty content, as in the spacer row or a tip row with no withdrawTip
         * key, hides the dot. Content holding the same prefix that updateBalanceInfo puts on
         * withdrawTip gets the orange dot. Other rows keep the layout's own dot.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExpressInfo info = mList.get(position);
            View view;
            if (info.isGroup()) {
                view = inflater.inflate(R.layout.adapter_reward_title, null);
            } else {
                view = inflater.inflate(R.layout.adapter_reward_desc, null);
            }
            TextView mTextView = (TextView) view.findViewById(R.id.name);
            View dotV = view.findViewById(R.id.dot_view);
            final String name = info.getContent();
            mTextView.setText(name);
            if (name == null || name.equals("")) {
                dotV.setVisibility(View.GONE);
            } else if (name.indexOf("温馨提示") >= 0) {
                dotV.setBackground(context.getResources().getDrawable(R.drawable.bg_cycle_orange_dot));
            }
            return view;
        }
    }


}
