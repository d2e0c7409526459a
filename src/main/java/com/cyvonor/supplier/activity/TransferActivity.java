/*
 * Sends money from the logged-in account to a friend's account, and offers a recharge followed by
 * payment when the balance is short. onCreate reads the sender's login name from shared
 * preferences and the friend's account, name and picture from the launching intent, shows the
 * avatar, then fetches the balance on a background thread. The button path checks the typed
 * amount, asks for confirmation and posts the transfer on another thread. Each worker thread hands
 * its reply to MyHandler, which picks the matching after-method by message code. A rejected
 * transfer that carries a transferRecordId leads to a recharge request, and that reply opens the
 * payment screen with the order fields as extras.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends BaseActivity {

    /**
     * Always this activity, set in onCreate; used wherever an inner listener needs a Context.
     */
    private Context context;
    @ViewInject(id = R.id.bankcard_tv)
    private TextView friendNameTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.withdraw_btn)
    private Button withdrawBtn;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 friendIcon;
    @ViewInject(id = R.id.price_et)
    private EditText priceET;
    @ViewInject(id = R.id.et_content)
    private EditText memoET;
    @ViewInject(id = R.id.tv_balance)
    private TextView balanceTV;

    private ImageDownLoader mImageDownLoader;

    private String priceString;
    private String friend;
    /**
     * Friend's account number from the intent extra, sent as the transfer target.
     */
    private String toAccountNo;
    /**
     * Sender's login name from the "data" preferences, or an empty string if it was never stored;
     * it is the source account in every request.
     */
    private String accountNo;
    private String friendPic;
    private String balance;
    /**
     * Amount text exactly as typed, captured in gotoTransfer before TransferThread starts and sent
     * without reformatting.
     */
    private String price;
    /**
     * Filled from a rejected transfer reply and read later by RechargeThread, together with
     * transferRecordId, which ties the recharge to that transfer.
     */
    private Double rechargePrice;
    private String transferRecordId;


    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    /**
     * Worker threads post every result through this handler, so it must exist before any thread
     * starts.
     */
    private MyHandler handler;

    /**
     * Holds the most recently parsed server reply; each after-method overwrites it.
     */
    private JSONObject tjson;
    private String memo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        setContentView(R.layout.activity_transfer);
        // Created before the balance thread at the end of onCreate can call obtainMessage on it.
        handler = new MyHandler(this);
        context = this;
        SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        mImageDownLoader = new ImageDownLoader(context);
        toAccountNo = getIntent().getStringExtra("toAccountNo");
        friendPic = getIntent().getStringExtra("friendPic");
        friend = getIntent().getStringExtra("friendName");
        friendNameTV.setText(friend != null ? friend : "");


        if (!UtilString.isBlank(friendPic)) {
            // A picture path without "http" is treated as relative and gets the image host
            // prepended.
            if (friendPic.indexOf("http") < 0) {
                friendPic = "http://img.appserver.example" + friendPic;
            }


            // The cache key keeps only word characters, so a path such as "a/b-1.png" becomes
            // "ab1png".
            String iconKey = friendPic.replaceAll("[^\\w]", "");
            Bitmap result = mImageDownLoader.showCacheBitmap(iconKey);
            if (result == null) {
                final MyRoundImageView2 avatarView = friendIcon;
                // The tag records which URL this view expects, so that a late download for another
                // URL is ignored.
                avatarView.setTag(friendPic);

                // This bundled bitmap is passed to the downloader together with the URL.
                Bitmap bmap = BitmapUtil.ReadBitmapById(context, R.drawable.icon_man);
                mImageDownLoader.downloadImage(friendPic, bmap, new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {

                        if (avatarView != null && bitmap != null) {
                            String mUrl = (String) avatarView.getTag();
                            // Sets the image only when the finished URL still matches the view's
                            // tag.
                            if (mUrl.equals(url)) {
                                avatarView.setImageBitmap(bitmap);
                            }
                        }

                    }

                });
            } else {
                // A cache hit is shown at once, with no download.
                friendIcon.setImageBitmap(result);
            }
        }

        memoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText) v;
                // On focus the hint is moved into the tag and cleared, and on blur it is put back,
                // so restoring depends on the tag saved when focus was gained.
                if (!hasFocus) {
                    et.setHint(et.getTag().toString());
                } else {
                    et.setTag(et.getHint().toString());
                    et.setHint(null);
                }
            }
        });
        memoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText) v;
                if (!hasFocus) {
                    et.setHint(et.getTag().toString());
                } else {
                    et.setTag(et.getHint().toString());
                    et.setHint(null);
                }
            }
        });

        priceET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Limits the amount text; setText inside this method runs the watcher again, but
                // the shortened text no longer meets the branch that changed it, so it stops after
                // one pass.
                String temp = s.toString();
                // Any text with two leading zeros is cleared entirely, while a single leading zero
                // such as "05" is left alone.
                if (temp.startsWith("00")) {
                    priceET.setText("");

                } else if (temp.equals(".")) {//加上0
                    // A lone dot becomes "0.", and the selection of 2 puts the cursor after the
                    // dot.
                    priceET.setText("0.");

                    priceET.setSelection(2);

                } else if (temp.contains(".")) {//保留两位金额
                    // Keeps two decimals: for "12.345" the dot is at 2 and the length minus 3 is 2
                    // less than that, so the text becomes "12.34" with the cursor at 5.
                    if (temp.lastIndexOf(".") < (temp.length() - 3)) {
                        priceET.setText(temp.substring(0, temp.lastIndexOf(".") + 3));

                        priceET.setSelection(temp.lastIndexOf(".") + 3);
                    }

                }
            }
        });
        // The balance label stays as laid out until this request answers.
        new GetBalanceThread().start();
    }

    /**
     * Posts the reply as code 2, or code 3 with a network error message on any exception.
     */
    private class GetBalanceThread extends Thread {
        public void run() {
            super.run();
            try {

                Map<String, String> param = new HashMap<String, String>();
                param.put("doctorAccountNo", accountNo);


                // Blocking request, which is why it runs off the UI thread.
                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.appserver.example/gateway/getDoctorAccountBalance.action", param);
                Log.d("请求返回", jsonStr);
                Message msg = handler.obtainMessage(2);
                Bundle data = msg.getData();
                data.putString("resultJsonStr", jsonStr);
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                Bundle data = msg.getData();
                String errorMsg = "网络异常,请稍后再试";

                data.putString("errorMsg", errorMsg);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * An empty reply leaves the label unchanged; any errorCode other than ACK shows the server's
     * errorMsg.
     */
    private void afterGetBalanceSuccess(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return;
        try {
            tjson = new JSONObject(jsonStr);
            String resultCode = tjson.getString("errorCode");

            if (!Util.isEmpty(resultCode) && resultCode.equals("ACK")) {
                // The balance goes through Double, so a reply of "12" is shown as "12.0".
                Double balance2 = Double.valueOf(tjson.getString("accountBalance"));
                balance = "" + balance2;
                balanceTV.setText("转帐金额 (账户余额:" + balance + "元)");
            } else {
                Toast.makeText(this, tjson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An ACK reply opens payment with the fields of that same reply; anything else shows the
     * server's message.
     */
    private void afterRechargeSuccess(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return;
        try {
            tjson = new JSONObject(jsonStr);
            String resultCode = tjson.getString("errorCode");

            if (!Util.isEmpty(resultCode) && resultCode.equals("ACK")) {

                gotoPay(tjson);
            } else {
                Toast.makeText(this, tjson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three outcomes: ACK shows a success dialog that closes this screen, a rejection with
     * transferRecordId offers a recharge, and any other rejection shows the server's message.
     */
    private void afterTransferSuccess(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return;
        try {
            tjson = new JSONObject(jsonStr);
            String resultCode = tjson.getString("errorCode");

            if (!Util.isEmpty(resultCode) && resultCode.equals("ACK")) {
                // Only the confirm button closes the dialog and then finishes the activity.
                forceDialog = new DialogMsgOpt(context, "转账成功", "确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (v.getId() == R.id.rl_confirm_btn) {
                            forceDialog.dismiss();
                            finish();
                        }

                    }
                });
                forceDialog.show();
            } else {
                // The transferRecordId key marks a shortfall; its reply must also hold "recharge",
                // or getDouble throws and the JSONException is only logged.
                if (tjson.has("transferRecordId")) {

                    rechargePrice = tjson.getDouble("recharge");
                    transferRecordId = tjson.getString("transferRecordId");
                    // The sum is formatted as a Double, so 50 shows as "50.0".
                    String msg = "账户余额不足，需充值" + rechargePrice + "元，去充值？";
                    existDialog = new DialogSelect(context, msg, "", "确定", "取消", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_cancel:


                                    existDialog.dismiss();


                                    break;
                                case R.id.rl_confirm:

                                    existDialog.dismiss();
                                    // Only confirm starts the recharge; cancel just closes the
                                    // dialog and leaves the transfer undone.
                                    gotoRecharge(tjson);
                                    break;
                            }

                        }
                    });
                    existDialog.show();


                } else {
                    Toast.makeText(this, tjson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                }


                return;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void gotoRecharge(JSONObject tjson2) {
        // The loading dialog stays up until the handler receives the recharge reply or an error.
        showLoadingDialog();
        new RechargeThread().start();

    }

    /**
     * Posts a non-null reply as code 4; a null reply or an exception becomes code 3.
     */
    private class RechargeThread extends Thread {
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo", accountNo);
                // Sent in Double text form, for example "50.0", taken from the rejected transfer
                // reply.
                param.put("price", "" + String.valueOf(rechargePrice));
                param.put("transferRecordId", transferRecordId);
                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.appserver.example/gateway/recharge.action", param);
                if (jsonStr != null) {
                    Message msg = handler.obtainMessage(4);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", jsonStr);
                    handler.sendMessage(msg);
                } else {
                    sendNetworkError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendNetworkError();
            }
            super.run();
        }
    }

    /**
     * Shared code-3 path for the worker threads; Handler.sendMessage may be called from any
     * thread, and delivery happens on the handler's looper.
     */
    private void sendNetworkError() {
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "网络异常,请稍后再试");
        handler.sendMessage(msg);
    }

    /**
     * Copies the order fields into extras in the listed order; the first missing or mistyped field
     * stops the copying, and the payment screen still opens with whatever was already set.
     */
    private void gotoPay(JSONObject tjson2) {
        Intent intent = new Intent();
        try {
            double totalPrice = tjson2.getDouble("price");
            intent.putExtra("totalPrice", totalPrice);
            double needPayPrice = tjson2.getDouble("needPayPrice");
            intent.putExtra("needPayPrice", needPayPrice);
            String orderNo = tjson2.getString("orderNo");
            intent.putExtra("orderNo", orderNo);
            String paymentNo = tjson2.getString("paymentNo");
            intent.putExtra("paymentNo", paymentNo);
            String orderName = tjson2.getString("name");
            intent.putExtra("orderName", orderName);
            String orderType = tjson2.getString("orderType");
            intent.putExtra("orderType", orderType);
        } catch (Exception e) {

        }

        intent.setClass(this, PrescriptionOrderPayActivity.class);
        startActivity(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Wired by the click attribute of the injected back and transfer views.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.withdraw_btn:
                gotoTransfer();
                break;

        }

    }

    /**
     * Asks for confirmation only after the amount is non-blank and parses as a number.
     */
    private void gotoTransfer() {
        price = priceET.getText().toString();


        if (UtilString.isBlank(price)) {
            forceDialog = new DialogMsgOpt(context, "请输入转账金额", "确定", new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (v.getId() == R.id.rl_confirm_btn) {
                        forceDialog.dismiss();
                    }

                }
            });
            forceDialog.show();
            return;
        }
        try {
            // Parsing is only a check; the watcher still lets through text like "1.2.3", which
            // fails here and shows the error dialog.
            Double.valueOf(price);
        } catch (Exception ex) {
            forceDialog = new DialogMsgOpt(context, "转账金额输入不正确", "确定", new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (v.getId() == R.id.rl_confirm_btn) {
                        forceDialog.dismiss();
                    }

                }
            });
            forceDialog.show();
            return;
        }

        // The friend's name from the intent is shown in the question.
        existDialog = new DialogSelect(context, "您确认转账给好友" + friend + "吗？", "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:


                        existDialog.dismiss();


                        break;
                    case R.id.rl_confirm:

                        existDialog.dismiss();
                        // Confirm is the only route to the network call; cancel just closes the
                        // dialog.
                        submitTransfer();
                        break;
                }

            }
        });
        existDialog.show();
    }

    private void submitTransfer() {
        // The memo is read on the UI thread so TransferThread only reads fields.
        memo = memoET.getText().toString();

        showLoadingDialog("提交中");
        new TransferThread().start();

    }

    /**
     * Posts a non-null reply as code 1; a null reply or an exception becomes code 3.
     */
    private class TransferThread extends Thread {
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo", accountNo);
                param.put("toAccountNo", toAccountNo);
                param.put("price", price);
                // A missing memo is sent as an empty string, so the parameter is always present.
                param.put("memo", memo != null ? memo : "");
                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.appserver.example/gateway/doctorTransferToDoctor.action", param);
                if (jsonStr != null) {
                    Message msg = handler.obtainMessage(1);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", jsonStr);
                    handler.sendMessage(msg);
                } else {
                    sendNetworkError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendNetworkError();
            }
            super.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses dialogs that may still be showing so they do not outlive the window.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (forceDialog != null) {
            forceDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    /**
     * Holds the activity weakly so pending messages do not keep a destroyed screen alive.
     */
    static class MyHandler extends Handler {
        WeakReference<TransferActivity> mActivity;

        MyHandler(TransferActivity activity) {

            mActivity = new WeakReference<TransferActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            TransferActivity theActivity = mActivity.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (theActivity == null) {
                return;
            }
            // Every message first hides the loading dialog, so error replies also end the loading
            // state shown by submitTransfer or gotoRecharge.
            if (theActivity != null)
                theActivity.hideLoadingDialog();
            // Codes: 1 is the transfer reply, 2 the balance reply, 3 a network error toast, and 4
            // the recharge reply.
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    String jsonStr = data.getString("resultJsonStr");
                    theActivity.afterTransferSuccess(jsonStr);
                    break;
                case 2:
                    data = msg.getData();
                    jsonStr = data.getString("resultJsonStr");
                    theActivity.afterGetBalanceSuccess(jsonStr);
                    break;

                case 3:
                    data = msg.getData();
                    String errorMsg = data.getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    data = msg.getData();
                    jsonStr = data.getString("resultJsonStr");
                    theActivity.afterRechargeSuccess(jsonStr);
                    break;
            }
        }
    }
}
