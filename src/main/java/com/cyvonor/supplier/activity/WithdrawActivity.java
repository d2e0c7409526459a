/*
 * Lets the user enter an amount and submit a withdrawal to a chosen destination, either WeChat or
 * a bank card. onCreate reads the chosen way, the WeChat binding flag, the nickname, the balance
 * and a bank-accounts JSON string from the launching Intent, then fills the destination label and
 * logo. Each onResume starts a worker thread that refetches the bank accounts and asks MyHandler
 * to rebuild the selected card. Tapping the destination label opens BankcardChooseActivity with
 * request code 1, and its result replaces the way and the card. Submitting starts a second worker
 * thread that posts the amount and destination, and both threads report back through MyHandler,
 * which runs on the main thread.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Bankcard;
import com.cyvonor.supplier.R;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现
 */
public class WithdrawActivity extends BaseActivity {

    /**
     * Amount input; the TextWatcher set up in onCreate keeps its text to at most two decimal
     * places.
     */
    @ViewInject(id = R.id.price_et)
    private EditText priceET;

    @ViewInject(id = R.id.balance_tv, click = "click")
    private TextView balanceTV;

    @ViewInject(id = R.id.tv_withdraw, click = "click")
    private TextView withdrawListTV;

    @ViewInject(id = R.id.bankcard_tv, click = "click")
    private TextView bankcardTV;

    @ViewInject(id = R.id.tv_withdraw_tip)
    private TextView withdrawTipTV;

    @ViewInject(id = R.id.withdraw_btn, click = "click")
    private Button withdrawBtn;

    @ViewInject(id = R.id.iv_bank_logo)
    private ImageView bankLogoIV;

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    /**
     * Selected card, filled from the JSON list, from the launching Intent or from the chooser
     * result; while it is null, the bank way cannot be submitted.
     */
    private Bankcard bankcard;
    private DialogMsgOpt forceDialog;
    private String accountNo;
    private String priceString;
    private String bankAccounts;
    private String balance;

    /**
     * Blocks a second WithdrawThread while one is pending; afterWithdrawSuccess and
     * afterWithdrawFail set it back to false.
     */
    private boolean isClicked = false;

    private String withdrawWay;
    private int weixinBinded = 0; //是否绑定微信
    private String wxNickname = "";     //微信昵称
    /**
     * Written in onCreate and initBankAccounts: 1 only when the bank card has both a name and a
     * number.
     */
    private int withdrawWayAvail = 1; //提现方式是否不可用， 0 不可用，1可用；默认可用

    private Context context;
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_withdraw);
        handler = new MyHandler(this);
        context = this;
        // Login name stored in the private "data" preferences, sent as fromAccountNo by both
        // worker threads; it is empty when nothing is stored.
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sp.getString("loginname", "");
        bankAccounts = getIntent().getStringExtra("bankAccounts");
        weixinBinded = getIntent().getIntExtra("weixinBinded", 0);
        withdrawWay = getIntent().getStringExtra("withdrawWay");
        // Null extras become empty strings so the later equals and isBlank checks work on a real
        // string.
        if (withdrawWay == null)
            withdrawWay = "";

        wxNickname = getIntent().getStringExtra("wxNickname");
        if (wxNickname == null)
            wxNickname = "";
        // Starts unavailable; only initBankAccounts can raise it, and the weixin branch leaves it
        // at 0.
        withdrawWayAvail = 0; //提现方式默认不可用

        // Blank way shows the choose prompt with no logo; weixin shows the logo and nickname only
        // when weixinBinded is 1; bank resolves the card. Any other value leaves the layout
        // defaults.
        if (UtilString.isBlank(withdrawWay)) {
            bankLogoIV.setVisibility(View.GONE);
            bankcardTV.setText("请选择提现方式");
        } else if (withdrawWay.equals("weixin")) {
            bankLogoIV.setVisibility(View.VISIBLE);
            if (weixinBinded == 1) {
                bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_weizhifu2x));
                String weixinName = !UtilString.isBlank(wxNickname) ? "提现到微信(" + wxNickname + ")" : "提现到微信";
                bankcardTV.setText(weixinName);
            } else {
                bankcardTV.setText("请选择提现方式");
            }
        } else if (withdrawWay.equals("bank")) {
            bankLogoIV.setVisibility(View.VISIBLE);
            bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_bank));
            initBankAccounts();
        }

        balance = getIntent().getStringExtra("balance");
        balanceTV.setText(balance);
        String withdrawDaysTip = getIntent().getStringExtra("withdrawDaysTip");;

        // A missing tip extra is shown as empty text.
        withdrawTipTV.setText(withdrawDaysTip == null ? "" : withdrawDaysTip);

        priceET.addTextChangedListener(new TextWatcher() {
                                           @Override
                                           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                           }

                                           @Override
                                           public void onTextChanged(CharSequence s, int start, int before, int count) {

                                           }

                                           @Override
                                           public void afterTextChanged(Editable s) {

                                               // Each setText below fires afterTextChanged again,
                                               // but the new text matches no branch, so the
                                               // recursion stops after one round. Example: "12.345"
                                               // has its last dot at 2, and 2 < 6 - 3, so it
                                               // becomes "12.34" with the cursor at 5.
                                               String sr = s.toString();
                                               // Clears any leading double zero such as "00" or
                                               // "001", while "0" and "0.5" pass.
                                               if (sr.startsWith("00")) {
                                                   priceET.setText("");
                                               } else if (sr.equals(".")) {
                                                   // A lone dot becomes "0." with the cursor placed
                                                   // after it.
                                                   priceET.setText("0.");
                                                   priceET.setSelection(2);
                                               } else if (sr.contains(".") && sr.lastIndexOf(".") < (sr.length() - 3)) {
                                                   priceET.setText(sr.substring(0, (sr.lastIndexOf(".") + 3)));
                                                   priceET.setSelection(sr.lastIndexOf(".") + 3);
                                               }
                                           }
                                       }
        );
    }

    /**
     * Acts only for the bank way: it picks a card from the bankAccounts JSON array or from the
     * Intent, then sets withdrawWayAvail and the label. MyHandler also calls it each time a
     * refresh succeeds.
     */
    private void initBankAccounts() {
        if (withdrawWay != null && withdrawWay.equals("bank")) {
            //绑定银行卡
            if (!TextUtils.isEmpty(bankAccounts)) {
                try {
                    JSONArray jArr = new JSONArray(bankAccounts);
                    if (jArr.length() > 0) {
                        int len = jArr.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject jobj = jArr.getJSONObject(i);
                            // When no card is held yet, the first entry is taken. After that, only
                            // entries with latest == 1 and status == 1 replace it, so the last
                            // such entry wins. Example: [A latest 0, B latest 1 status 1] ends
                            // with B. A missing key throws JSONException, which leaves the loop at
                            // the catch.
                            if (bankcard == null || (jobj.has("latest") && jobj.getInt("latest") == 1 && jobj.has("status") && jobj.getInt("status") == 1)) {
                                bankcard = new Bankcard();
                                bankcard.setBankAccountId(jobj.getInt("bankAccountId"));
                                bankcard.setBankName(jobj.getString("bankName"));
                                bankcard.setBankNo(jobj.getString("bankNo"));
                                bankcard.setFullName(jobj.getString("fullName"));
                                bankcard.setLatest(jobj.getInt("latest"));
                                bankcard.setStatus(jobj.getInt("status"));

                            }
                        }
                    } else {
                        // An empty array drops any earlier card, so the bank way cannot be
                        // submitted.
                        bankcard = null;
                        bankcardTV.setText("添加提现银行卡");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no JSON string, the card comes from the Serializable "bankcard" extra of
                // the launching Intent.
                bankcard = (Bankcard) getIntent().getSerializableExtra("bankcard");
            }


            if (withdrawWay != null && withdrawWay.equals("bank")) {
                //处理银行卡信息
                if (bankcard != null && bankcard.getBankName() != null && bankcard.getBankNo() != null) {
                    withdrawWayAvail = 1;
                    // Shows the bank name and the last four digits. Math.max keeps the start index
                    // at 0 or more, so "6222001234" shows "1234" and a short "123" shows "123".
                    bankcardTV.setText(bankcard.getBankName() + "(" + bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length() - 4)) + ")");
                } else {
                    withdrawWayAvail = 0;
                    bankcardTV.setText("添加提现银行卡");
                }
            }

        }
    }

    /**
     * Confirming the dialog closes it, sets RESULT_OK and finishes, so the caller gets a result
     * for the finished withdrawal.
     */
    private void afterWithdrawSuccess(String msg) {
        isClicked = false;
        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Shows the same closing dialog as the success path, but only for a non-empty message; an
     * empty message just allows another submit.
     */
    private void afterWithdrawFail(String msg) {
        isClicked = false;
        if (msg != null && msg.length() > 0) {
            forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_confirm_btn:
                            forceDialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                            break;
                    }
                }
            });
            forceDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after the chooser closes, so the
        // account list is refetched each time.
        new getBankAccountsInfoThread().start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only an OK result from the chooser (request code 1); a blank way in the result
        // leaves every field unchanged.
        if (resultCode == RESULT_OK && requestCode == 1) {

            String tempStr = data.getStringExtra("withdrawWay");
            if (!UtilString.isBlank(tempStr)) {
                withdrawWay = tempStr;
                if (withdrawWay.equals("weixin")) {
                    wxNickname = data.getStringExtra("wxNickname");
                    String weixinName = !UtilString.isBlank(wxNickname) ? "提现到微信(" + wxNickname + ")" : "提现到微信";
                    weixinBinded = data.getIntExtra("weixinBinded", 0);
                    bankcardTV.setText(weixinName);
                    bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_weizhifu2x));
                } else {
                    // Any non-weixin way takes the returned card; when there is none, the previous
                    // card and label stay.
                    Bankcard tempCard = (Bankcard) data.getSerializableExtra("bankcard");
                    if (tempCard != null) {
                        bankcard = tempCard;
                        if (bankcard != null && bankcard.getBankName() != null && bankcard.getBankNo() != null) {
                            bankcardTV.setText(bankcard.getBankName() + "(" + bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length() - 4)) + ")");
                            bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_bank));
                        }
                    }
                }
            }
        }
    }

    /**
     * Bound through ViewInject click="click" on the balance, withdraw-list, destination, submit
     * and back views; a tap on the balance matches no case and does nothing.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.withdraw_btn:

                // The destination checks come before the isClicked test, so their toasts show even
                // while a request is pending.
                if (UtilString.isBlank(withdrawWay)) {
                    Toast.makeText(this, "请选择提现方式", Toast.LENGTH_SHORT).show();
                    isClicked = false;
                    return;
                } else if ("bank".equals(withdrawWay) && bankcard == null) {
                    Toast.makeText(this, "请先添加提现银行卡", Toast.LENGTH_SHORT).show();
                    isClicked = false;
                    return;
                }

                if (isClicked)
                    return;
                priceString = priceET.getText().toString().trim();
                // An empty amount is ignored without a message; any other text is sent as typed,
                // with no local number parsing.
                if (priceString == null || priceString.length() <= 0) {
                    return;
                }
                isClicked = true;
                new WithdrawThread().start();
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.tv_withdraw:
                Intent gotoIntent = new Intent();
                gotoIntent.setClass(WithdrawActivity.this, WithdrawDetailActivity.class);
                startActivity(gotoIntent);
                break;
            case R.id.bankcard_tv:
                Intent intent = new Intent();
                intent.setClass(this, BankcardChooseActivity.class);
                intent.putExtra("bankAccounts", bankAccounts);
                intent.putExtra("weixinBinded", weixinBinded);
                intent.putExtra("withdrawWay", withdrawWay != null ? withdrawWay : "");
                intent.putExtra("wxNickname", (wxNickname != null ? wxNickname : ""));
                startActivityForResult(intent, 1);
                break;

        }
    }


    /**
     * Posts synchronously from a worker thread. An "ACK" errorCode sends message 1 with errorMsg;
     * any other reply that has errorMsg sends message 2. Any exception, including a reply without
     * errorCode, sends message 2 with the network error text.
     */
    private class WithdrawThread extends Thread {

        @Override
        public void run() {
            try {
                Map params = new HashMap();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("password", "");
                params.put("price", priceString);
                params.put("withdrawWay", withdrawWay);
                if (withdrawWay != null && withdrawWay.equals("bank")) {
                    // Bank fields go only with the bank way; the id becomes a string through
                    // concatenation.
                    params.put("bankAccountId", bankcard.getBankAccountId() + "");
                    params.put("bankName", bankcard.getBankName());
                    params.put("bankNo", bankcard.getBankNo());
                    params.put("fullName", bankcard.getFullName());
                }

                String repStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.gateway.example/gateway/saveWithdraw.action", params);
                if (repStr != null) {
                    Log.e("收到提现返回值", repStr);
                    JSONObject jObj = new JSONObject(repStr);
                    if (jObj.getString("errorCode") != null && jObj.getString("errorCode").equals("ACK")) {
                        Message msg = handler.obtainMessage(1);
                        msg.obj = jObj.getString("errorMsg");
                        msg.sendToTarget();
                    } else if (jObj.has("errorMsg")) {
                        Message msg = handler.obtainMessage(2);
                        msg.obj = jObj.getString("errorMsg");
                        msg.sendToTarget();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.obj = "网络异常，请稍后重试";
                msg.sendToTarget();
            }
            super.run();
        }

    }

    /**
     * Posts the account number and type and reads bankAccounts from the reply. On success it
     * stores the string and sends message 3; otherwise it sends message 4 with errorMsg in the
     * message's data Bundle.
     */
    private class getBankAccountsInfoThread extends Thread {

        @Override
        public void run() {
            super.run();
            String errorMsg;
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                String repStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/getBankAccountsInfo.action", params);
                if (repStr != null) {
                    JSONObject jobj = new JSONObject(repStr);
                    if (jobj.has("bankAccounts")) {
                        // Written on this worker thread and read on the main thread by
                        // initBankAccounts once message 3 arrives.
                        bankAccounts = jobj.getString("bankAccounts");
                        handler.sendEmptyMessage(3);
                        return;
                    }
                }
                errorMsg = "更新失败";
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }

            Message msg = handler.obtainMessage(4);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);

        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
     * alive; handleMessage returns when it has been collected. Built in onCreate with no looper
     * argument, so it runs on the main thread.
     */
    static class MyHandler extends Handler {
        WeakReference<WithdrawActivity> mActivity;

        MyHandler(WithdrawActivity activity) {
            mActivity = new WeakReference<WithdrawActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            WithdrawActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            // Code 1 is withdraw success, 2 is withdraw failure and 3 is a successful account
            // refresh.
            switch (msg.what) {
                case 1:
                    theActivity.afterWithdrawSuccess((String) msg.obj);
                    break;
                case 2:
                    theActivity.afterWithdrawFail((String) msg.obj);
                    break;
                case 3:
                    theActivity.initBankAccounts();
                    break;
            }
        }
    }

}
