/*
 * Shows an order's name and prices, lets the user choose between "weixin" and "alipay", and then
 * starts payment through the WeChat or Alipay SDK. Network work runs on plain threads.
 * GetPaymentDetailThread refreshes the prices, and OrderPayThread posts orderNo and payWay and
 * reads back either a paid status or the SDK parameters. Every thread, the Alipay runnable and the
 * broadcast receiver report only by sending codes to MyHandler, which runs on the main thread that
 * created it and does all UI work. The price fields and payWay are shared: the threads read or
 * write them, and initView and click use them on the main thread.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cyvonor.util.PayResult;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class OrderPayActivity extends BaseActivity {
    /**
     * Code for the message that carries the map returned by PayTask.payV2 from the Alipay thread;
     * it is handled in the same switch as the plain numeric codes.
     */
    private static final int SDK_PAY_FLAG = 11;
    private static final int SDK_AUTH_FLAG = 12;

    /**
     * Fields declaring click = "click" send their taps to click(View); the others are only bound
     * for display.
     */
    @ViewInject(id = R.id.tv_need_pay_price)
    private TextView needPayTV;
    @ViewInject(id = R.id.tv_total_price)
    private TextView totalPriceTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.rl_bottom_menu)
    private RelativeLayout payRL;
    @ViewInject(click = "click", id = R.id.iv_alipay_select)
    private ImageView alipayIV;
    @ViewInject(click = "click", id = R.id.iv_weixin_select)
    private ImageView weixinIV;
    @ViewInject(id = R.id.tv_order_name)
    private TextView orderNameTV;
    @ViewInject(id = R.id.tv_balance)
    private TextView balanceTV;

    /**
     * Boxed prices start from the intent extras, are overwritten from a worker thread by
     * GetPaymentDetailThread, and are then redrawn when message 5 arrives.
     */
    private Double needPayPrice;
    private Double totalPrice;
    private Intent intent;
    private Context context;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private PrescriptionPayByWXSuccessReceiver wxReceiver;
    private MyHandler handler;
    /**
     * Starts as "weixin". click only ever sets "weixin" or "alipay", and OrderPayThread both sends
     * this value and uses it to choose its SDK branch.
     */
    private String payWay = "weixin";
    private String orderName;
    private String orderType;
    private Double blance;

    /**
     * Key that both server requests send; it comes only from the intent, so a missing extra sends
     * null.
     */
    private String orderNo;
    private String paymentNo;

    /**
     * Holds the most recent result dialog, so its own listener can dismiss it and onDestroy can
     * close it if it is still open; each new result replaces the reference.
     */
    private DialogMsgOpt forceDialog;

    /**
     * Static, and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; messages that arrive after collection are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<OrderPayActivity> mActivity;

        MyHandler(OrderPayActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderPayActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            if (activity != null) {
                // Every message first hides the loading dialog, because each code ends a request
                // that showLoadingDialog started.
                activity.hideLoadingDialog();
            }

            switch (msg.what) {
                case 1: {
                    activity.paySuccess();
                    break;
                }
                case 2: {
                    String prepayId = msg.getData().getString("prepayId");
                    String appId = msg.getData().getString("appId");
                    String partnerId = msg.getData().getString("partnerId");
                    String nonceStr = msg.getData().getString("nonceStr");
                    String timeStamp = msg.getData().getString("timeStamp");
                    String sign = msg.getData().getString("sign");
                    String packageValue = msg.getData().getString("packageValue");

                    activity.gotoWeixinPay(prepayId, appId, partnerId, nonceStr, timeStamp, packageValue, sign, "");
                    break;
                }
                case 3: {
                    String payInfo = msg.getData().getString("payInfo");
                    activity.gotoAlipayPay(payInfo);
                    break;
                }
                case 4: {
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 5: {
                    activity.initView();
                    break;
                }
                case 10: {
                    activity.payFailure();
                    break;
                }
                // msg.obj carries the map returned by payV2, not a Bundle.
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> resultMap = (Map<String, String>) msg.obj;
                    activity.afterAlipay(resultMap);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_pay);

        handler = new MyHandler(this);

        //注册微信支付成功广播
        IntentFilter intentFilter = new IntentFilter();
        // Registered before any payment can start, so the WeChat result broadcast cannot arrive
        // unheard; onDestroy unregisters it.
        intentFilter.addAction("prescription_wx_pay_success");
        wxReceiver = new PrescriptionPayByWXSuccessReceiver();
        // From API 33 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(wxReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(wxReceiver, intentFilter);
        }

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        intent = getIntent();
        // Missing extras give 0.0 prices and null strings; the detail request later corrects the
        // prices.
        totalPrice = intent.getDoubleExtra("totalPrice", 0);
        needPayPrice = intent.getDoubleExtra("needPayPrice", 0);
        orderName = intent.getStringExtra("orderName");
        paymentNo = intent.getStringExtra("paymentNo");
        orderNo = intent.getStringExtra("orderNo");
        orderType = intent.getStringExtra("orderType");

        // Shows the intent's values at once; message 5 redraws them after the server replies.
        initView();

        // The dialog stays up until the detail thread sends message 4 or 5, and either one hides
        // it.
        showLoadingDialog();

        GetPaymentDetailThread getPaymentDetailThread = new GetPaymentDetailThread();
        getPaymentDetailThread.start();
    }

    private void initView() {
        orderNameTV.setText(orderName);
        // The Double is concatenated in its default form, e.g. 20 shows as "20.0元" and 12.5 as
        // "12.5元".
        totalPriceTV.setText(totalPrice + "元");
        needPayTV.setText(needPayPrice + "元");

        initPayWay(payWay);
    }

    /**
     * Records the choice and swaps the check icons; any other value would update payWay but leave
     * both icons unchanged.
     */
    private void initPayWay(String nowWay) {
        payWay = nowWay;
        if (payWay.equals("weixin")) {
            weixinIV.setImageDrawable(context.getDrawable(R.drawable.icon_check_selected));
            alipayIV.setImageDrawable(context.getDrawable(R.drawable.icon_check));
        } else if (payWay.equals("alipay")) {
            weixinIV.setImageDrawable(context.getDrawable(R.drawable.icon_check));
            alipayIV.setImageDrawable(context.getDrawable(R.drawable.icon_check_selected));
        }
    }

    /**
     * Confirming opens IndexActivity and finishes this screen, so Back does not return to a paid
     * order.
     */
    private void paySuccess() {
        forceDialog = new DialogMsgOpt(context, "支付成功", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        //返回订单首页
                        Intent intent = new Intent();
                        intent.setClass(context, IndexActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Only dismisses the dialog, which leaves the screen open so the user can tap pay again.
     */
    private void payFailure() {
        forceDialog = new DialogMsgOpt(context, "支付失败", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Builds the SDK request from the fields the server returned. The outcome is not returned
     * here; it arrives later through PrescriptionPayByWXSuccessReceiver.
     */
    private void gotoWeixinPay(String prepayId, String appId, String partnerId, String nonceStr, String timeStamp, String packageValue, String sign, String extData) {
        IWXAPI weixinApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID");

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        req.extData = "";
        weixinApi.sendReq(req);
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on its own thread and posts the result
     * map back as SDK_PAY_FLAG.
     */
    private void gotoAlipayPay(String orderInfo) {
        final String orderInfo1 = orderInfo;   // 订单信息

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(OrderPayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo1, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Only resultStatus "9000" counts as success; any other value, including null, sends code 10
     * and shows the failure dialog.
     */
    private void afterAlipay(Map<String, String> result) {
        PayResult payResult = new PayResult(result);
        String resultInfo = payResult.getResult();
        String resultStatus = payResult.getResultStatus();

        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            handler.sendEmptyMessage(1);
        } else {
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Receives taps from the four ViewInject fields that declare click = "click".
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;
            case R.id.iv_alipay_select:
                initPayWay("alipay");
                break;
            case R.id.iv_weixin_select:
                initPayWay("weixin");
                break;
            case R.id.rl_bottom_menu:
                pay();
                break;
        }
    }

    /**
     * The worker thread reads payWay when it runs, so the choice in effect at the tap is the one
     * sent.
     */
    private void pay() {
        showLoadingDialog();

        OrderPayThread orderPayThread = new OrderPayThread();
        orderPayThread.start();
    }

    @Override
    protected void onDestroy() {
        // Clearing the field after unregistering keeps a second pass from unregistering again,
        // which would throw IllegalArgumentException.
        super.onDestroy();
        if (wxReceiver != null) {
            this.unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }

        if (forceDialog != null) {
            forceDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Expects JSON with errorCode "ACK". For example,
     * {"errorCode":"ACK","price":30,"needPayPrice":25} sets totalPrice 30.0 and needPayPrice 25.0
     * and then sends code 5, while a missing key sets 0.0.
     */
    private class GetPaymentDetailThread extends Thread {
        public void run() {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("orderNo", orderNo);

                // Sets the timeout on the shared instance before every call, because both threads
                // use the same singleton.
                WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
                String reponse = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.shop.example/gateway/getPaymentDetail.action", map);

                if (reponse != null && reponse.length() > 0) {
                    Log.e("获取处方价格返回值", reponse);
                    JSONObject object = new JSONObject(reponse);
                    String errorCode = object.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {

                        if (object.has("price")) {
                            totalPrice = object.getDouble("price");
                        } else {
                            totalPrice = 0.0;
                        }

                        if (object.has("needPayPrice")) {
                            needPayPrice = object.getDouble("needPayPrice");
                        } else {
                            needPayPrice = 0.0;
                        }

                        handler.sendEmptyMessage(5);
                        // Returning skips the error toast below; every other path reaches it.
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on an empty response, a non-ACK code, or any exception, such as a missing
            // errorCode making getString throw.
            Message msg = handler.obtainMessage(4);
            Bundle mBundle = msg.getData();
            mBundle.putString("errorMsg", "订单支付信息获取失败，请稍后重试");
            handler.sendMessage(msg);
            super.run();
        }
    }

    private class OrderPayThread extends Thread {
        public void run() {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("orderNo", orderNo);
                map.put("payWay", payWay);

                WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
                String reponse = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.shop.example/gateway/pay.action", map);

                // Code 8 has no case in the switch, so it only hides the loading dialog before the
                // reply is parsed.
                handler.sendEmptyMessage(8);

                if (reponse != null && reponse.length() > 0) {
                    Log.e("获取处方价格返回值", reponse);
                    JSONObject object = new JSONObject(reponse);
                    String errorCode = object.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        String payStatus = object.getString("payStatus");
                        // A "paid" status goes straight to the success dialog without opening
                        // either SDK.
                        if (payStatus.equals("paid")) {
                            handler.sendEmptyMessage(1);
                            return;
                        }
                        //订单未支付走支付流程
                        else {
                            if (payWay.equals("weixin")) {
                                // Without prepayId the branch falls through to the error toast. A
                                // missing field after it makes getString throw, and the catch also
                                // leads to that toast.
                                if (object.has("prepayId")) {
                                    String prepayId = object.getString("prepayId");
                                    Message msg = handler.obtainMessage(2);
                                    Bundle mBundle = msg.getData();
                                    mBundle.putString("prepayId", prepayId);
                                    mBundle.putString("appId", object.getString("appId"));
                                    mBundle.putString("partnerId", object.getString("partnerId"));
                                    mBundle.putString("nonceStr", object.getString("nonceStr"));
                                    mBundle.putString("timeStamp", object.getString("timeStamp"));
                                    mBundle.putString("sign", object.getString("sign"));
                                    mBundle.putString("packageValue", object.getString("packageValue"));
                                    handler.sendMessage(msg);
                                    return;
                                }
                            } else if (payWay.equals("alipay")) {
                                // The order string is handed unchanged to PayTask.payV2 through
                                // message 3.
                                String payInfo = object.getString("payInfo");

                                Message msg = handler.obtainMessage(3);
                                Bundle mBundle = msg.getData();
                                mBundle.putString("payInfo", payInfo);
                                handler.sendMessage(msg);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = handler.obtainMessage(4);
            Bundle mBundle = msg.getData();
            mBundle.putString("errorMsg", "支付失败,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * 微信支付成功广播接收器类
     */
    class PrescriptionPayByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing resultCode counts as "failure"; only the exact value "success" sends code
            // 1.
            String result = intent.getStringExtra("resultCode");
            if (result == null) {
                result = "failure";
            }

            if (result.equals("success")) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(10);
            }
        }
    }
}
