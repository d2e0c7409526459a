/*
 * Lets the user pick where a withdrawal goes, either a saved bank account or a WeChat account, and
 * hands the choice back to the calling activity through setResult. Bank accounts arrive as a JSON
 * array in the "bankAccounts" extra and are parsed into bankcardList. The inner adapter displays
 * that same list object. Swiping a row's right pane removes the account locally and starts a
 * background delete; after a successful delete the list is fetched again from the server. Worker
 * threads post to MyHandler with codes 1, 2, 5 and 7, and the handler calls back into the activity
 * on the main thread. WeChat binding sends a SendAuth request, waits for a "weixin_auth_result"
 * broadcast, then passes the returned code to the server.
 */
package com.cyvonor.supplier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Bankcard;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.R;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankcardChooseActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;
    @ViewInject(id = R.id.listview)
    private SwipeListView mListView;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    @ViewInject(id = R.id.iv_weixin_bind_right)
    private ImageView wxRightIV;
    @ViewInject(id = R.id.tv_weixin_bind)
    private TextView wxBindTV;

    @ViewInject(id = R.id.rl_add_bank, click = "click")
    private RelativeLayout addBankRL;

    private ImageView backIV;

    /**
     * Built over the activity's own bankcardList, so changing that list and then calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private BankcardEditAdapter mAdapter;

    private DialogSelect existDialog;

    private String optType;

    private MyHandler handler;

    /**
     * Only ever assigned once, in onCreate, and later changed in place with clear and add, because
     * the adapter keeps a reference to this exact list.
     */
    private List<Bankcard> bankcardList;
    private List<Bankcard> editList;
    private List<Bankcard> delList;

    private SharedPreferences sharedata;
    /**
     * Login name from the private "data" preferences; sent as the account number in all three
     * server requests.
     */
    private String accountNo;
    private String bankString;

    /**
     * Filled by the right-pane click with exactly one id, overwriting any earlier value; read by
     * deleteBankcardThread when it runs, and reset to empty by returnToList.
     */
    private String bankAccountIds; // 准备删除提现账户的id拼接
    private String wxNickname = ""; // 绑定的微信昵称
    private String withdrawWay = ""; // 首选提现方式

    /**
     * 1 means a WeChat account is bound; any other value takes the unbound branches. Starts from
     * the intent extra and is set to 1 by afterBind.
     */
    private int weixinBinded = 0; // 是否绑定了微信

    @ViewInject(id = R.id.rl_weixin, click = "click")
    private RelativeLayout weixinRL;

    private IWXAPI weixinAPI;
    /**
     * Written by the broadcast receiver on the main thread just before parseWeixinUserInfoThread
     * starts, which reads it from its own thread.
     */
    private String wxCode = "";
    private wxAuthFinishReceiver wxReceiver;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bankcard_list);

        context = this;

        // Created before the receiver and any worker thread, because all of them post to it.
        handler = new MyHandler(this);
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        IntentFilter wxFilter = new IntentFilter();
        wxFilter.addAction("weixin_auth_result");
        wxReceiver = new wxAuthFinishReceiver();
        // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxReceiver, wxFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wxReceiver, wxFilter);
        }

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        backIV = (ImageView) findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        bankcardList = new ArrayList<Bankcard>();
        editList = new ArrayList<Bankcard>();
        delList = new ArrayList<Bankcard>();

        bankString = getIntent().getStringExtra("bankAccounts");
        // Every field is required, since getInt and getString throw when a key is missing. A bad
        // entry ends the loop, so the cards parsed before it stay in the list and the rest are
        // dropped.
        try {
            JSONArray dataJsonArr = new JSONArray(bankString);
            int length = dataJsonArr.length();
            JSONObject dataJsonObj;
            for (int i = 0; i < length; i++) {
                dataJsonObj = dataJsonArr.getJSONObject(i);
                Bankcard bankcard = new Bankcard();
                bankcard.setBankAccountId(dataJsonObj.getInt("bankAccountId"));
                bankcard.setBankName(dataJsonObj.getString("bankName"));
                bankcard.setBankNo(dataJsonObj.getString("bankNo"));
                bankcard.setFullName(dataJsonObj.getString("fullName"));
                bankcard.setLatest(dataJsonObj.getInt("latest"));
                bankcard.setStatus(dataJsonObj.getInt("status"));
                bankcardList.add(bankcard);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When the extra is absent this defaults to 0 (unbound). wxNickname may be null, which the
        // ternary below turns into an empty label.
        weixinBinded = getIntent().getIntExtra("weixinBinded", 0);
        wxNickname = getIntent().getStringExtra("wxNickname");
        withdrawWay = getIntent().getStringExtra("withdrawWay");
        // Bound shows the nickname and hides the arrow. INVISIBLE keeps its layout space, so the
        // row does not shift. Unbound shows a not-bound label and the arrow.
        if (weixinBinded == 1) {
            wxBindTV.setText((wxNickname != null) ? wxNickname : "");
            wxRightIV.setVisibility(View.INVISIBLE);
        } else {
            wxBindTV.setText("未绑定");
            wxRightIV.setVisibility(View.VISIBLE);
        }

        initBankListView();

    }

    /**
     * Creates a new adapter over the shared list and attaches both listeners again; runs at
     * startup and again from returnToList after each successful delete.
     */
    private void initBankListView() {

        optType = "list";
        mAdapter = new BankcardEditAdapter(context, handler, optType, bankcardList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping a card ends the screen with withdrawWay "bank" and the tapped Bankcard
                // under "bankcard".
                Intent chosenIntent = new Intent();
                chosenIntent.putExtra("withdrawWay", "bank");
                chosenIntent.putExtra("bankcard", bankcardList.get(position));
                setResult(RESULT_OK, chosenIntent);
                finish();
                
            }
        });
        mAdapter.setRightItemClickListener(new onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // position is the value the adapter stored in the right pane's tag during getView.
                if (bankcardList.get(position) != null) {
                    // The row view goes first, then the id is read, then the data item is removed;
                    // the id must be read before the removal shifts later items. For example,
                    // deleting position 1 of [A,B,C] records B's id and leaves [A,C].
                    mListView.deleteItem((View) v.getParent()); // 删除列表项
                    int bankAccountId = bankcardList.get(position).getBankAccountId();
                    bankAccountIds = bankAccountId + "";
                    bankcardList.remove(position); // 删除数据集中项
                    // The server call runs off the main thread; its outcome comes back as handler
                    // message 1 on success or 2 with an error text.
                    new deleteBankcardThread().start();
                }
            }
        });

    }

    public void click(View v) {

        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_add_bank: // 添加银行账户
                intent.setClass(this, NewBankActivity.class);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_weixin:
                if (weixinBinded == 1) {
                    // 直接传递已绑定微信给前面的activity
                    intent.putExtra("withdrawWay", "weixin");
                    intent.putExtra("wxNickname", wxNickname);
                    intent.putExtra("weixinBinded", 1);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // 未绑定，前往绑定
                    gotoBindWeixin();
                }
                break;
        }

    }

    /**
     * Handles only the back arrow, whose listener is set by hand in onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * The authorization answer does not come back from this call; it arrives later as a
     * "weixin_auth_result" broadcast handled by wxAuthFinishReceiver. The snsapi_userinfo scope
     * asks for profile access, and WeChat echoes state back in its response.
     */
    private void gotoBindWeixin() {

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login_duzun";
        weixinAPI.sendReq(req);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request 1 with a non-null "bankcard" extra is forwarded. The same
        // intent gets withdrawWay "bank" added and becomes this screen's result, so the caller
        // gets the new card as if it had been tapped. Any other result leaves the screen open.
        if (resultCode == RESULT_OK && requestCode == 1) { // 添加银行账户后返回

            Bankcard bankcard = (Bankcard) data.getSerializableExtra("bankcard");
            if (bankcard != null) {
                // 把提现方式设置为银行卡返回！
                data.putExtra("withdrawWay", "bank");
                setResult(RESULT_OK, data);
                finish();
            }

        }
    }

    /**
     * Runs on the main thread with the raw reply from getBankAccountsInfoThread. Both errorCode
     * and errorMsg must be present: if either is missing, the reply takes the network-error path.
     * On "ACK" the list is rebuilt and redrawn; any other code toasts the server's errorMsg.
     */
    private void afterLoadBanks(String resultJsonStr) {

        String errorCode;
        String errorMsg;

        final String ERROR_CODE = "errorCode";
        final String ERROR_MSG = "errorMsg";
        errorCode = "";
        errorMsg = "";

        try {

            JSONObject jsonObj = new JSONObject(resultJsonStr);
            errorCode = jsonObj.getString(ERROR_CODE);
            errorMsg = jsonObj.getString(ERROR_MSG);

            if (errorCode != null && errorCode.equals("ACK")) {

                // Cleared in place instead of replaced, because the adapter reads this same list
                // object.
                bankcardList.clear();

                JSONArray dataJsonArr = jsonObj.getJSONArray("bankAccounts");
                // An empty or absent array leaves the list empty, and the refresh below shows no
                // rows.
                if (dataJsonArr != null && dataJsonArr.length() > 0) {
                    int length = dataJsonArr.length();
                    JSONObject dataJsonObj;
                    for (int i = 0; i < length; i++) {
                        dataJsonObj = dataJsonArr.getJSONObject(i);
                        Bankcard bankcard = new Bankcard();
                        bankcard.setBankAccountId(dataJsonObj.getInt("bankAccountId"));
                        bankcard.setBankName(dataJsonObj.getString("bankName"));
                        bankcard.setBankNo(dataJsonObj.getString("bankNo"));
                        bankcard.setFullName(dataJsonObj.getString("fullName"));
                        bankcard.setLatest(dataJsonObj.getInt("latest"));
                        bankcard.setStatus(dataJsonObj.getInt("status"));
                        bankcardList.add(bankcard);
                    }
                }

                mAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }

        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

    }

    /**
     * On "ACK" this marks the account as bound, shows the nickname from "result", toasts the
     * server message, and sets a "weixin" result. The screen stays open. The caller receives that
     * result when the user leaves, and a later tap on the WeChat row now takes the bound branch of
     * click.
     */
    private void afterBind(String resultJsonStr) {

        final String ERROR_CODE = "errorCode";
        final String ERROR_MSG = "errorMsg";

        String errorCode;
        String errorMsg;
        errorCode = "";
        errorMsg = "";

        try {

            JSONObject jsonObj = new JSONObject(resultJsonStr);
            errorCode = jsonObj.getString(ERROR_CODE);
            errorMsg = jsonObj.getString(ERROR_MSG);
            if (errorCode != null && errorCode.equals("ACK")) {
                weixinBinded = 1;
                wxNickname = jsonObj.getString("result"); // 微信昵称

                wxBindTV.setText((wxNickname != null) ? wxNickname : "");
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

                // 绑定后传递微信昵称给前一个activity
                Intent intent = new Intent();
                intent.putExtra("withdrawWay", "weixin");
                intent.putExtra("wxNickname", wxNickname);
                intent.putExtra("weixinBinded", weixinBinded);
                setResult(RESULT_OK, intent);

                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }

        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

    }

    /**
     * Runs after a successful delete. The list stays empty until getBankAccountsInfoThread's
     * reply, message 7, reaches afterLoadBanks and fills it again.
     */
    private void returnToList() {

        bankcardList.clear();
        bankAccountIds = ""; // 清空之前删除用REQ参数
        initBankListView(); // 重新返回编辑列表
        new getBankAccountsInfoThread().start(); // 从服务器重新读取最新数据

    }

    /**
     * The loading dialog shown here is closed by MyHandler, which hides it before handling any
     * message, so both the success reply and the error reply end it.
     */
    private void parseWeixinInfo() {

        Toast.makeText(context, "获取用户信息", Toast.LENGTH_SHORT).show();
        showLoadingDialog("绑定中...");
        new parseWeixinUserInfoThread().start();

    }

    /**
     * Matches the registration in onCreate. Nulling the field stops a second unregisterReceiver
     * call, which would throw IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
    }

    /**
     * Runs on the main thread. "success" stores the code and starts the server exchange. "cancel"
     * toasts a cancelled message. Any other value, including a missing extra (turned into ""),
     * toasts a failure message.
     */
    class wxAuthFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String resultCode = (intent.getStringExtra("resultCode") == null) ? "" : intent.getStringExtra("resultCode");
            if (resultCode.equals("success")) {
                wxCode = intent.getStringExtra("wxCode");
                parseWeixinInfo();
            } else {
                if (resultCode.equals("cancel")) {
                    Toast.makeText(context, "绑定取消", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "绑定失败", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive;
     * messages that arrive after the activity is collected are dropped. Codes are: 1 delete
     * succeeded, 2 error text in "errorMsg", 5 bind reply, 7 account-list reply. Other codes only
     * hide the dialog.
     */
    static class MyHandler extends Handler {

        WeakReference<BankcardChooseActivity> mActivity;

        MyHandler(BankcardChooseActivity activity) {
            mActivity = new WeakReference<BankcardChooseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BankcardChooseActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            // Runs for every message, including delete and reload results, where no dialog was
            // shown.
            theActivity.hideLoadingDialog();
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1: // 删除卡成功
                    Toast.makeText(theActivity, "删除成功", Toast.LENGTH_SHORT).show();
                    theActivity.returnToList();
                    break;
                case 2:
                    Toast.makeText(theActivity, data.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    theActivity.afterBind(data.getString("resultJsonStr"));
                    break;
                case 7:
                    theActivity.afterLoadBanks(data.getString("resultJsonStr"));
                    break;
            }
        }
    }

    /**
     * Reads the list object it is given, which is the activity's bankcardList. Item ids are simply
     * positions.
     */
    private class BankcardEditAdapter extends BaseAdapter {

        private List<Bankcard> bankcardList;
        private LayoutInflater inflater;
        private Handler handler;
        private String optType;

        BankcardEditAdapter(Context context, Handler handler, String optType, List<Bankcard> bankcardList) {
            inflater = LayoutInflater.from(context);
            this.bankcardList = bankcardList;
            this.handler = handler;
            this.optType = optType;
        }

        @Override
        public int getCount() {
            return this.bankcardList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.bankcardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setRightItemClickListener(onRightItemClickListener listener) {
            mListener = listener;
        }

        private onRightItemClickListener mListener = null;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The holder and the right-pane listener are created only when a row is first
            // inflated. The listener reads the position from the tag that is updated on every
            // bind, so a recycled row reports the item it is showing now.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_check, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.text);
                holder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
                holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
                LinearLayout.LayoutParams item_leftLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                holder.item_left.setLayoutParams(item_leftLayoutParams);
                // The right pane is fixed at 130 pixels wide and the left pane takes the remaining
                // space.
                LinearLayout.LayoutParams item_rightLayoutParams = new LinearLayout.LayoutParams(130,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                holder.item_right.setLayoutParams(item_rightLayoutParams);
                holder.item_right.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // 使用当前绑定的位置，避免复用视图时删错项
                            mListener.onRightItemClick(v, (Integer) v.getTag());
                        }
                    }
                });

                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.item_right.setTag(position);

            Bankcard bankcard = bankcardList.get(position);
            // latest == 1 shows the icon. INVISIBLE keeps its space, so labels stay aligned.
            if (bankcard.getLatest() == 1) {
                holder.ivIcon.setVisibility(View.VISIBLE);
            } else {
                holder.ivIcon.setVisibility(View.INVISIBLE);
            }
            // 显示名称
            if (bankcard != null) {
                // The label is the bank name plus the last four characters of the number. Math.max
                // keeps short numbers whole: "12345678" gives "5678" and "12" gives "12".
                holder.tvName.setText(bankcard.getBankName() + "(" + bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length() - 4)) + ")");
            }

            return convertView;
        }

        private class ViewHolder {

            TextView tvName;
            RelativeLayout item_right;
            RelativeLayout item_left;
            ImageView ivIcon;

        }

    }

    /**
     * Hands the raw JSON to the main thread as message 7. A null reply keeps the generic failure
     * text, and an exception swaps in a network-error text; both are sent as message 2.
     */
    private class getBankAccountsInfoThread extends Thread {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            super.run();

            String errorMsg = "更新失败";

            try {

                Map<String, String> queryParam = new HashMap<String, String>();
                queryParam.put("doctorAccountNo", accountNo);

                WebRequestUtils webRequest = WebRequestUtils
                        .getInstance(getApplicationContext());
                String resultJsonStr = webRequest.synPost(
                        "http://m.service.example/gateway/getDoctorAccountBalance.action", queryParam);
                if (resultJsonStr != null) {

                    Message msg = handler.obtainMessage(7);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);

                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }

            Message msg = handler.obtainMessage(2);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);

        }
    }

    /**
     * The reply is parsed with Gson on this worker thread, and only errorCode "ACK" sends message
     * 1. Otherwise the server message, or the default text when that is empty, goes out as message
     * 2; a null reply also keeps the default text.
     */
    private class deleteBankcardThread extends Thread {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            super.run();

            String errorMsg = "更新失败";

            try {

                Map<String, String> queryParam = new HashMap<String, String>();
                queryParam.put("fromAccountNo", accountNo);
                queryParam.put("fromAccountType", "doctor");
                // Carries the single id recorded by the right-pane click.
                queryParam.put("bankAccountIds", bankAccountIds);

                WebRequestUtils webRequest = WebRequestUtils
                        .getInstance(getApplicationContext());
                String resultJsonStr = webRequest.synPost(
                        "http://m.service.example/gateway/deleteBankAccounts.action", queryParam);
                if (resultJsonStr != null) {
                    Result result = new Gson().fromJson(resultJsonStr,
                            Result.class);
                    if (result != null && result.getErrorCode() != null
                            && "ACK".equals(result.getErrorCode())) {
                        handler.sendEmptyMessage(1);
                        return;
                    } else {
                        errorMsg = result.getMessage();
                        if (TextUtils.isEmpty(errorMsg))
                            errorMsg = "更新失败";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }

            Message msg = handler.obtainMessage(2);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);

        }
    }

    /**
     * Sends the authorization code with the account number and passes the raw reply to afterBind
     * as message 5. A null reply or an exception becomes message 2.
     */
    private class parseWeixinUserInfoThread extends Thread {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            super.run();

            String errorMsg = "更新失败";

            try {

                Map<String, String> queryParam = new HashMap<String, String>();
                queryParam.put("fromAccountNo", accountNo);
                queryParam.put("fromAccountType", "doctor");
                queryParam.put("code", wxCode);

                WebRequestUtils webRequest = WebRequestUtils
                        .getInstance(getApplicationContext());
                String resultJsonStr = webRequest.synPost(
                        "http://m.service.example/im/parseAppUserInfo.action", queryParam);
                if (resultJsonStr != null) {

                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);

                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }

            Message msg = handler.obtainMessage(2);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);

        }
    }

    /**
     * Called when a row's right pane is tapped, with the position taken from that pane's tag.
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

}
