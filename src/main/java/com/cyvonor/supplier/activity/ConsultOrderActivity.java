/*
 * Shows a doctor's text-consultation offer and places an order for it. onCreate reads the doctor,
 * account and price, shows the doctor's name and icon, and starts loadConsultTipsThread. That
 * thread's reply, message 1, sets the price label, the chat-times tip and the tips list. The pay
 * button starts addOrderThread, whose reply, message 2, opens the chat when the order is already
 * paid and otherwise opens the payment screen. Both threads hand their results to MyHandler, which
 * runs on the main thread and holds the activity weakly.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.ui.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultOrderActivity extends BaseActivity {

    /**
     * ViewInject binds each field by id; fields with click set send their taps to click(View).
     */
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    @ViewInject(id = R.id.tv_chat_times_tips)
    private TextView chatTimesTipsTV;

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private CircleImageView doctorIcon;

    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;

    @ViewInject(click = "click", id = R.id.tv_pay)
    private TextView payTV;

    @ViewInject(id = R.id.tv_returnvisit_tip)
    private TextView doctorTV;

    private Context context;
    private DialogMsgOpt tipDialog, forceDialog;
    private SharedPreferences sharedata;
    private String accountNo;
    private DialogSelect existDialog;

    private Doctor doctor;
    private ListView rewardsLV;
    /**
     * Starts as the intent extra, or 0.0 when it is absent, and is replaced by the server price
     * once the tips load.
     */
    private Double price;
    private String doctorAccountNo;
    /**
     * Null until the consult settings reply sets it.
     */
    private Integer chatTimes;
    private TipsAdapter adapter;

    /**
     * Same list object the adapter reads; it is filled on the main thread and then
     * notifyDataSetChanged is called.
     */
    private List<ExpressInfo> expressList = new ArrayList<>();

    private ImageDownLoader mImageDownLoader;
    private MyHandler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_consult_order);
        context = this;
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        doctor = (Doctor) getIntent().getSerializableExtra("doctor");
        price = getIntent().getDoubleExtra("price", 0.0);

        // The adapter is attached while the list is still empty, and rows appear once the tips
        // arrive.
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = (ListView) findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);


        // Runs before the network load, so the name and icon do not wait on the server.
        initDoctorView();


        loadServiceSetting();

    }

    private void loadServiceSetting() {
        loadConsultTipsThread loadConsultTipsThread = new loadConsultTipsThread();
        loadConsultTipsThread.start();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_pay:
                addOrder();
                break;
        }
    }

    /**
     * The "submitting" loading dialog is hidden by MyHandler when addOrderThread posts its reply.
     */
    private void addOrder() {
        showLoadingDialog("提交中");
        addOrderThread addOrderThread = new addOrderThread();
        addOrderThread.start();
    }

    /**
     * A blank or non-ACK reply returns quietly, leaving the layout's default label. Price 30.0
     * with chatTimes 10 gives "30.0元/24小时 可发送消息10条", and price 0 gives the free label. Steps run
     * in order, so an exception from a missing "tips" key leaves the price label already updated
     * but the list unchanged. Tips are appended to whatever the list already holds.
     */
    private void afterLoadConsultSuccess(String result) {
        try {
            if (UtilString.isBlank(result)) return;
            JSONObject json = new JSONObject(result);
            if (!json.getString("errorCode").equals("ACK")) return;
            // getDouble and getInt throw when a key is missing, which ends in the catch below.
            price = json.getDouble("price");
            chatTimes = json.getInt("chatTimes");
            String priceTVStr;
            if (price != null && price > 0) {
                priceTVStr = price + "元/24小时";
            } else {
                priceTVStr = "免费/24小时";
            }
            if (chatTimes != null && chatTimes > 0) {
                priceTVStr += " 可发送消息" + chatTimes + "条";
            }
            priceTV.setText(priceTVStr);

            String chatTimesTipsStr = "";
            // chatTimesTip is optional; when it is absent or blank the tip view is hidden.
            if (json.has("chatTimesTip")) {
                chatTimesTipsStr = json.getString("chatTimesTip");
            }
            if (UtilString.isBlank(chatTimesTipsStr)) {
                chatTimesTipsTV.setVisibility(View.GONE);
            } else {
                chatTimesTipsTV.setText(chatTimesTipsStr);
                chatTimesTipsTV.setVisibility(View.VISIBLE);
            }

            JSONArray tipArray = json.getJSONArray("tips");

            for (int i = 0; i < tipArray.length(); i++) {
                ExpressInfo expressInfo = new ExpressInfo();
                expressInfo.setContent(tipArray.getString(i));
                expressList.add(expressInfo);
            }
            adapter.notifyDataSetChanged();


        } catch (Exception e) {
            // malformed response is ignored
        }
    }
    /**
     * Opens a one-to-one (C2C) chat whose identity is the doctor's account number, marked as a
     * doctor account.
     */
    private void gotoChat() {
        Intent intent = new Intent(context, ChatActivity.class);
        String identify = doctorAccountNo;
        intent.putExtra("identify", identify);
        intent.putExtra("type", TIMConversationType.C2C);
        intent.putExtra("toAccountType", "doctor");
        context.startActivity(intent);
    }
    /**
     * An ACK reply whose orderStatus is "paid" goes straight to the chat. Any other status opens
     * PrescriptionOrderPayActivity with request code 2. Its totalPrice comes from the reply's
     * "price" and its needPayPrice from "needPayPrice". A missing key raises a JSONException,
     * which is only printed.
     */
    private void afterAddConsultSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        Log.e("===", result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            } else {
                if(jsonObject.getString("orderStatus").equals("paid")) {
                    gotoChat();
                }else {
                    Intent intent = new Intent(this, PrescriptionOrderPayActivity.class);
                    intent.putExtra("orderNo", jsonObject.getString("orderNo"));
                    intent.putExtra("totalPrice", jsonObject.getDouble("price"));
                    intent.putExtra("needPayPrice", jsonObject.getDouble("needPayPrice"));
                    intent.putExtra("orderName", jsonObject.getString("name"));
                    intent.putExtra("paymentNo", jsonObject.getString("paymentNo"));
                    startActivityForResult(intent, 2);
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * With no doctor extra nothing is shown. A picture path that contains "http" is used as is;
     * any other path gets the image host prefixed. The cache key strips non-word characters as in
     * the comment screen, and no placeholder is passed to the download.
     */
    private void initDoctorView() {
        if (doctor == null) return;
        String doctorPic = doctor.getPic();

        doctorTV.setText(doctor.getName() + "医生的图文咨询服务");
        if (doctorPic != null && !doctorPic.equals("")) {
            // indexOf returns -1 only when "http" appears nowhere in the string.
            if (doctorPic.indexOf("http") < 0) {
                doctorPic = "http://image.clinic.example" + doctorPic;
            }
            Bitmap bitmap = null;
            String localPath = doctorPic.replaceAll("[^\\w]", "");
            bitmap = mImageDownLoader.showCacheBitmap(localPath);
            if (bitmap == null) {
                final CircleImageView imageView = doctorIcon;
                // Tagging the view with its URL lets the callback drop a bitmap that arrives for a
                // different URL.
                imageView.setTag(doctorPic);
                mImageDownLoader.downloadImage(doctorPic, null, new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {
                        if (imageView != null && bitmap != null && imageView.getTag().equals(url)) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            } else {
                doctorIcon.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Same weak-reference pattern as in the comment screen: the loading dialog is hidden first,
     * then codes 1 to 3 are dispatched. Any other code only hides the dialog.
     */
    static class MyHandler extends Handler {
        WeakReference<ConsultOrderActivity> mActivity;

        MyHandler(ConsultOrderActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ConsultOrderActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    theActivity.afterLoadConsultSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    theActivity.afterAddConsultSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity,errorMsg,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Fetches the doctor's consult price, message count and tips. A non-null reply goes out as
     * message 1, even a blank one, which afterLoadConsultSuccess then ignores. A null reply or an
     * exception posts code 4 with an error text.
     */
    private class loadConsultTipsThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("doctorAccountNo", doctorAccountNo);
                WebRequestUtils weBRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = weBRequestUtils.synPost("http://m.clinic.example/gateway/getDoctorConsultPrice.action", params);
                if (resultJsonStr != null) {
                    Message message = handler.obtainMessage(1);
                    Bundle bundle = message.getData();
                    bundle.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage(4);
                    Bundle bundle = message.getData();
                    bundle.putString("errorMsg", "更新失败");
                    handler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(4);
                Bundle bundle = message.getData();
                bundle.putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(message);
            }
        }
    }
    /**
     * Creates a consult order for this patient and doctor. Any reply is posted as message 2, and
     * an exception as 3 with a network-error text that the handler shows as a toast.
     */
    private class addOrderThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("doctorAccountNo", doctorAccountNo);
                WebRequestUtils weBRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = weBRequestUtils.synPost("http://m.clinic.example/gateway/addConsultOrder.action", params);
                Log.e("请求返回", resultJsonStr);

                Message message = handler.obtainMessage(2);
                Bundle bundle = message.getData();
                bundle.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                Bundle bundle = message.getData();
                bundle.putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
            super.run();
        }
    }

}
