/*
 * Lets a doctor turn paid consultation on or off and edit the first-visit and return-visit fees,
 * caching each server setting in the "data" preferences under keys suffixed with the login name.
 * onCreate first paints the screen from the cached JSON, then loadServiceSetting posts two
 * asynchronous requests whose replies reach onSuccess, which parses them and passes each update to
 * MyHandler as a Message instead of touching views itself. Saving runs updateServiceSettingThread,
 * a blocking post built from the fields firstVisitPrice, returnVisitPrice and openConsult; success
 * triggers a reload, failure a toast and a reload. The fields optSuccess, reload and upddateBy
 * carry state between these steps.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生开启问诊管理
 */
public class ConsultSetingActivity extends BaseActivity implements WebRequestUtils.CallBack<java.lang.String>{
    private Context context;
    private MyHandler handler;
    /**
     * Prefix of every request URL; onSuccess tells replies apart by comparing the full URL, so the
     * action names it checks must match those posted in loadServiceSetting.
     */
    private static final String BASE_URL = "https://m.consult-service.example/gateway/";
    /**
     * Message codes that MyHandler switches on; each value must stay distinct or two kinds of
     * update would run the same branch.
     */
    private static final int RELOAD_CONSULT_SETTING = 1;
    private static final int UPDATE_SETTING = 2;
    private static final int UPDATE_SETTING_FAIL = 3;
    private static final int UPDATE_SETTING_FAIL2 = 4;
    private static final int UPDATE_CONSULT_SETTING = 5;
    private static final int UPDATE_CONSULT_TIPS = 6;
    private static final int UPDATE_OPEN_CONSULT = 7;

    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    /**
     * Replaced in onCreate by the "fromActivity" extra, which may be null; backToChatWindow only
     * acts when it equals "chat".
     */
    private String fromPage = "";
    private String doctorAccountNo;
    /**
     * 0 means consultation is off and any other value on; read from the cached "consultOpen_"
     * entry, changed by the switch and by server replies, and sent as text in the update request.
     */
    private Integer openConsult;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    /**
     * Prices as last loaded or successfully saved, set in initConsultView and after an ACK in
     * updateServiceSettingThread.
     */
    private String oriFirstPrice = "", oriReturnPrice = "";
    //问诊服务参数
    private String firstVisitPrice = "", returnVisitPrice = "";
    /**
     * Upper limits taken from each item's itemMaxFee; while null, updatePrice skips the
     * upper-limit check for that fee.
     */
    private Double firstMaxFee = null, returnMaxFee = null;
    @ViewInject(click = "click", id = R.id.tv_edit_bank)
    private TextView tvUpdateBtn;

    @ViewInject(click = "click", id = R.id.v_switch_1)
    private SwitchView vSwitch1;
    /**
     * Mirrors the switch; the back button reads it to decide whether unsaved changes are possible.
     */
    private boolean switchOpened;

    /**
     * Filled from the answerPrice and inquiryFee items of getDoctorServiceSetting and only written
     * to preferences, not shown on this screen.
     */
    private String answerPrice, inquiryFee;
    private SharedPreferences sharedata;

    @ViewInject(id = R.id.ll_consult_set)
    private LinearLayout llConsultSet;

    @ViewInject(id = R.id.ll_split1)
    private View split1;

    @ViewInject(id = R.id.ll_split2)
    private View split2;

    //问诊标记
    @ViewInject(id = R.id.ll_consult_first)
    private LinearLayout cfLL;

    @ViewInject(id = R.id.ll_consult_return)
    private LinearLayout crLL;

    @ViewInject(id = R.id.et_firstvisit_price)
    private EditText etFirstPrice;

    @ViewInject(id = R.id.et_returnvisit_price)
    private EditText etReturnPrice;

    @ViewInject(id = R.id.tv_firstvisit_name)
    private TextView tvFirstName;

    @ViewInject(id = R.id.tv_firstvisit_tip)
    private TextView tvFirstTip;

    @ViewInject(id = R.id.tv_returnvisit_name)
    private TextView tvReturnName;

    @ViewInject(id = R.id.tv_returnvisit_tip)
    private TextView tvReturnTip;

    private DialogMsgOpt tipDialog;
    /**
     * 1 when the save came from the price button, 0 when it came from turning the switch off; only
     * 1 shows the success dialog in reloadConsultSettion.
     */
    private int upddateBy;

    private TipsAdapter adapter;
    private ListView rewardsLV;
    /**
     * Backing list handed to TipsAdapter; initConsultTipsView clears and refills this same list so
     * the adapter keeps seeing it.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_consult_setting);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The login name is the suffix of every cache key this screen reads and writes, so
        // settings stay separate per account.
        doctorAccountNo = sharedata.getString("loginname", "");
        openConsult = sharedata.getInt("consultOpen_" + doctorAccountNo, 0);

        // Uses openConsult, so it must follow the preference read above.
        initConsultInputView();
        fromPage = getIntent().getStringExtra("fromActivity");

        // The adapter has to exist before initConsultTipsView, which calls notifyDataSetChanged on
        // it.
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = (ListView) findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        // Showing the cached JSON first fills the screen before the network replies;
        // loadServiceSetting later overwrites it with fresh values.
        String services = sharedata.getString("consultPrice_" + doctorAccountNo, "");
        initConsultView(services);

        String tips = sharedata.getString("consultTips_" + doctorAccountNo, "");
        initConsultTipsView(tips);

        etFirstPrice.clearFocus();
        etReturnPrice.clearFocus();

        //加载问诊设置
        loadServiceSetting();
    }

    //view init
    private void initConsultInputView() {
        // Unboxes openConsult, so it must never be null here; any non-zero value counts as on.
        if (openConsult == 0) {
            switchOpened = false;
            vSwitch1.setOpened(switchOpened);
            // Only the first-visit block is hidden or shown here; crLL is left as the layout sets
            // it.
            cfLL.setVisibility(View.GONE);
        } else {
            switchOpened = true;
            vSwitch1.setOpened(switchOpened);
            cfLL.setVisibility(View.VISIBLE);
        }
    }

    private void loadServiceSetting () {
        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("doctorAccountNo", doctorAccountNo);

        // Both requests share one params map and this callback; replies may come back in either
        // order, and onSuccess picks its branch by URL.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(BASE_URL + "getDoctorConsultSetting.action",
                params, this);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(BASE_URL + "getDoctorServiceSetting.action",
                params, this);
    }

    /**
     * Wired by the ViewInject click="click" attributes on the back button, the save button and the
     * switch.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                //已经开启状态(切换为编辑状态时)
                if (switchOpened == false) {
                    finish();
                } else {
                    //修改未保存提示
                    if (optSuccess == 0) {
                        existDialog = new DialogSelect(context, "您确定放弃咨询设置吗？",
                                "", "确定", "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.rl_cancel:
                                        existDialog.dismiss();
                                        break;
                                    case R.id.rl_confirm:
                                        finish();
                                        break;
                                }
                            }
                        });
                        existDialog.show();
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.tv_edit_bank:
                updatePrice();
                break;
            case R.id.v_switch_1:
                // Turning on only reveals the inputs and marks the screen unsaved; nothing is sent
                // until the save button. Turning off saves at once with upddateBy 0, sending
                // whatever firstVisitPrice and returnVisitPrice currently hold.
                switchOpened = !switchOpened;
                vSwitch1.setOpened( switchOpened );
                if (switchOpened) {
                    openConsult = 1;
                    tvUpdateBtn.setVisibility(View.VISIBLE);
                    initConsultInputView();
                    optSuccess = 0;
                } else {
                    openConsult = 0;
                    initConsultInputView();
                    optSuccess = 0;
                    upddateBy = 0;
                    //关闭
                    new updateServiceSettingThread().start();
                }
                break;
        }
    }

    /**
     * Checks each fee in turn and stops at the first failure with a toast, sending nothing. For
     * example "12.5" with firstMaxFee 10.0 fails the upper-limit check, and "abc" throws
     * NumberFormatException and shows the invalid-fee toast. The fields are assigned before
     * checking, so rejected text stays in them.
     */
    private void updatePrice() {
        firstVisitPrice = etFirstPrice.getText().toString();
        try {
            //提示初诊费不能为空
            if (Util.isEmpty(firstVisitPrice)) {
                Toast.makeText(this, "请输入初诊咨询费", Toast.LENGTH_SHORT).show();
                return;
            }

            //提示初诊费不能低于0元
            Double firstPrice = Double.parseDouble(firstVisitPrice);
            if (firstPrice < 0) {
                Toast.makeText(this, "初诊咨询费不能小于0元", Toast.LENGTH_SHORT).show();
                return;
            }

            //提示初诊费不能高于上限
            if (firstMaxFee != null && firstPrice > firstMaxFee) {
                Toast.makeText(this, "初诊咨询费不能高于" + firstMaxFee + "元", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, "请输入正确的初诊咨询费", Toast.LENGTH_SHORT).show();
            return;
        }

        returnVisitPrice = etReturnPrice.getText().toString();
        try {
            //提示复诊费不能为空
            if (Util.isEmpty(returnVisitPrice)) {
                Toast.makeText(this, "请输入复诊咨询费", Toast.LENGTH_SHORT).show();
                return;
            }

            //提示复诊费不能低于0元
            Double returnPrice = Double.parseDouble(returnVisitPrice);
            if (returnPrice < 0) {
                Toast.makeText(this, "复诊咨询费不能小于0元", Toast.LENGTH_SHORT).show();
                return;
            }

            //提示复诊费不能高于上限
            if (returnMaxFee != null && returnPrice > returnMaxFee) {
                Toast.makeText(this, "复诊咨询费不能高于" + returnMaxFee + "元", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, "请输入正确的复诊咨询费", Toast.LENGTH_SHORT).show();
            return;
        }

        closeKeyboard(handler, 200);
        // Marks this save as coming from the button so the success dialog is shown after the
        // reload.
        upddateBy = 1;
        new updateServiceSettingThread().start();
    }

    @Override
    public void onSuccess(String url, String result) {
        boolean success = false;
        String errorMsg = "";
        try {
            JSONObject object = new JSONObject(result);
            String errorCode = object.getString("errorCode");
            if (TextUtils.equals(url, BASE_URL + "getDoctorServiceSetting.action")) {
                Log.e("GET_SERVICE_SETTING", "GET_SERVICE_SETTING");
                if (errorCode != null && errorCode.equals("ACK")) {
                    JSONArray services = object.getJSONArray("services");
                    for (int i = 0; i < services.length(); i++) {
                        JSONObject service = services.getJSONObject(i);
                        String itemName = service.getString("itemName");

                        Double itemValue = service.getDouble("itemValue");
                        if (itemValue == null) {
                            itemValue = 0.0;
                        }
                        // Each service item becomes its own message, so updateSetting and its
                        // preference write run once per item.
                        Message msg = handler.obtainMessage(UPDATE_SETTING);
                        msg.getData().putString("itemName", itemName);
                        msg.getData().putDouble("itemValue", itemValue);
                        handler.sendMessage(msg);
                    }
                    success = true;
                } else {
                    errorMsg = object.getString("message");
                }
            } else if (TextUtils.equals(url, BASE_URL + "updateAnswerPrice.action")) {
                Log.e("开通结果", "开通成功");
                if (object.has("message")) {
                    Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("action_new_payAnswers");
                sendBroadcast(intent);
                finish();
            } else if (TextUtils.equals(url, BASE_URL + "getDoctorConsultSetting.action")) {
                // The three parts of the reply are each optional and posted separately; an absent
                // or empty services or tips array leaves the values already on screen and in the
                // cache untouched.
                if (errorCode != null && errorCode.equals("ACK")) {
                    //更新开启问诊标记
                    if (object.has("openConsult")) {
                        Message msg = handler.obtainMessage(UPDATE_OPEN_CONSULT);
                        msg.getData().putInt("openConsult", object.getInt("openConsult"));
                        handler.sendMessage(msg);
                    }
                    //更新问诊服务设置
                    if (object.has("services")) {
                        JSONArray services = object.getJSONArray("services");
                        if (services != null && services.length() > 0) {
                            Message msg = handler.obtainMessage(UPDATE_CONSULT_SETTING);
                            msg.getData().putString("services", services.toString());
                            handler.sendMessage(msg);
                        }
                    }

                    //更新问诊Tips
                    if (object.has("tips")) {
                        JSONArray tips = object.getJSONArray("tips");
                        if (tips != null && tips.length() > 0) {
                            Message msg = handler.obtainMessage(UPDATE_CONSULT_TIPS);
                            msg.getData().putString("tips", tips.toString());
                            handler.sendMessage(msg);
                        }
                    }
                    success = true;
                } else {
                    errorMsg = object.getString("message");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }
        // Any reply that did not set success, whether non-ACK, unparsable or with a URL matching
        // none of the branches, ends in a toast through UPDATE_SETTING_FAIL.
        if (!success) {
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "请求失败，请稍后重试";
            }
            Message msg = handler.obtainMessage(UPDATE_SETTING_FAIL);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }
    }

    //控制问诊设置的显示
    private void updateOpenConsult(int openConsult) {
        // Refreshes the inputs for the server's flag and caches it, so the next onCreate starts in
        // the same state; commit writes synchronously.
        this.openConsult = openConsult;
        initConsultInputView();

        //更新到本地
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("consultOpen_" + doctorAccountNo, this.openConsult);
        editor.commit();
    }

    /**
     * 重新加载咨询设置
     */
    private void reloadConsultSettion() {
        // Only a save from the price button shows the success dialog; a save from switching off
        // reloads silently.
        if (upddateBy == 1) {
            forceDialog = new DialogMsgOpt(context, "咨询设置成功", "确定", new View.OnClickListener() {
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
        // Once set, every later consult-setting reply goes through backToChatWindow in
        // updateConsultSetting.
        reload = true;
        loadServiceSetting();
    }

    //更新问诊设置数据
    private void updateConsultSetting(Message msg) {
        // Shows the services first and then caches the same JSON string, so onCreate can repaint
        // it from the "consultPrice_" key.
        String services = msg.getData().getString("services");
        initConsultView(services);

        //更新到本地
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("consultPrice_" + doctorAccountNo, services);
        editor.commit();

        // Leaves the screen only after a save has triggered a reload, and then only when it was
        // opened from the chat page.
        if (reload) {
            backToChatWindow();
        }
    }

    /**
     * Matches each item by itemName and ignores names other than the two visit prices. For example
     * an item with itemName "firstVisitPrice", itemValue "30" and itemMaxFee 100 puts 30 in
     * etFirstPrice and sets firstMaxFee to 100.0. A missing key makes getString or getDouble
     * throw; items handled before it remain applied.
     */
    private void initConsultView(String services) {
        if (Util.isEmpty(services)) {
            return;
        }
        try {
            JSONArray servicesArray = new JSONArray(services);
            if (servicesArray.length() > 0) {
                JSONObject service;
                //遍历拿到的服务项
                for (int i = 0; i < servicesArray.length(); i++) {
                    service = servicesArray.getJSONObject(i);
                    String itemName = service.getString("itemName");
                    String itemTitle = service.getString("itemTitle");
                    String itemTips = service.getString("itemTips");
                    String itemValue = service.getString("itemValue");
                    Double maxFee = service.getDouble("itemMaxFee");

                    // getString never returns null in org.json, but the checks keep the later
                    // equals calls from failing if it did.
                    if (itemName == null) {
                        itemName = "";
                    }

                    //显示初诊费
                    if (itemName.equals("firstVisitPrice")) {
                        tvFirstName.setText(itemTitle == null ? "" : itemTitle);
                        tvFirstTip.setText(itemTips == null ? "" : itemTips);
                        firstVisitPrice = itemValue == null ? "" : itemValue;
                        oriFirstPrice = firstVisitPrice;
                        etFirstPrice.setText(firstVisitPrice);
                        firstMaxFee = maxFee;
                    }
                    //显示复诊费
                    else if (itemName.equals("returnVisitPrice")) {
                        tvReturnName.setText(itemTitle == null ? "" : itemTitle);
                        tvReturnTip.setText(itemTips == null ? "" : itemTips);
                        returnVisitPrice = itemValue == null ? "" : itemValue;
                        oriReturnPrice = firstVisitPrice;
                        etReturnPrice.setText(returnVisitPrice);
                        returnMaxFee = maxFee;
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    //更新问诊条款设置数据
    private void updateConsultTips(Message msg) {
        String tips = msg.getData().getString("tips");
        initConsultTipsView(tips);

        //更新到本地
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("consultTips_" + doctorAccountNo, tips);
        editor.commit();
    }

    /**
     * Rebuilds the whole list each time: one group header "说明：" followed by one entry per tip,
     * with keyword defaulting to "" when absent. An empty array leaves the list cleared.
     */
    private void initConsultTipsView(String tips) {
        if (Util.isEmpty(tips)) {
            return;
        }
        try {
            //清理表单
            expressList.clear();
            JSONArray tipsArray = new JSONArray(tips);
            if (tipsArray.length() > 0) {
                JSONObject tip;
                ExpressInfo info;
                //添加标题项
                info = new ExpressInfo();
                info.setContent("说明：");
                info.setGroup(true);
                expressList.add(info);

                //遍历拿到的管理项
                for (int i = 0; i < tipsArray.length(); i++) {
                    tip = tipsArray.getJSONObject(i);
                    String title = tip.getString("title");
                    String keyword = "";
                    if (tip.has("keyword")) {
                        keyword = tip.getString("keyword");
                    }

                    info = new ExpressInfo();
                    info.setContent(title == null ? "" : title);
                    info.setGroup(false);
                    info.setKeyword(keyword);
                    expressList.add(info);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    //接受价格值变更类型
    private void updateSetting(String itemName, Double itemValue) {
        // Names other than answerPrice and inquiryFee change nothing but still rewrite both keys;
        // String.valueOf turns a value of 5 into "5.0".
        if ("answerPrice".equals(itemName)) {
            answerPrice = String.valueOf(itemValue);
        } else if ("inquiryFee".equals(itemName)) {
            inquiryFee = String.valueOf(itemValue);
        }
        saveSettingToLocal();
    }

    /**
     * A field still null at this point makes putString remove that key, which is the documented
     * SharedPreferences behavior for null values.
     */
    private void saveSettingToLocal() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("answerPrice_" + doctorAccountNo, answerPrice);
        editor.putString("inquiryFee_" + doctorAccountNo, inquiryFee);
        editor.commit();
    }

    private void backToChatWindow() {
        if (!TextUtils.isEmpty(fromPage) && fromPage.equals("chat")) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Failed requests produce no message or toast; the screen keeps its cached values.
     */
    @Override
    public void onFailure(java.lang.String result) {
    }

    @Override
    public void onLoading(long count, long current) {

    }

    private boolean reload = false;
    /**
     * Starts at 1 so the back button does not prompt until the switch is turned on.
     */
    private int optSuccess = 1;
    /**
     * Runs the blocking synPost off the main thread, reading the price and flag fields when the
     * request is built. On ACK it marks the operation saved, records the sent prices as the
     * originals and asks the handler to reload; a null response keeps the default failure text.
     */
    private class updateServiceSettingThread extends Thread {
        @Override
        public void run() {
            super.run();
            String errorMsg = "更新失败";
            boolean success = false;
            try {
                Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("firstVisitPrice", firstVisitPrice);
                params.put("returnVisitPrice", returnVisitPrice);
                params.put("openConsult", openConsult + "");

                String result1 = WebRequestUtils.getInstance(getApplicationContext()).synPost(BASE_URL + "updateDoctorServiceSetting.action", params);
                if (result1 != null) {
                    Gson gson = new Gson();
                    Result result = gson.fromJson(result1, Result.class);
                    if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        success = true;
                        optSuccess = 1; //设置为操作成功
                        oriFirstPrice = firstVisitPrice;
                        oriReturnPrice = returnVisitPrice;
                        handler.sendEmptyMessage(RELOAD_CONSULT_SETTING);
                    } else {
                        errorMsg = result.getMessage();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "更新失败";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            // The failure message also triggers loadServiceSetting, so the screen returns to the
            // server's values after a rejected save.
            if (!success) {
                Message msg = handler.obtainMessage(UPDATE_SETTING_FAIL2);
                msg.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(msg);
            }
        }
    }



    /**
     * Static with a weak reference so queued messages do not keep a destroyed activity alive;
     * messages arriving after it is collected are dropped. Created on the main thread without a
     * Looper argument, so every case below runs on that thread.
     */
    static class MyHandler extends Handler {
        WeakReference<ConsultSetingActivity> mActivity;
        MyHandler(ConsultSetingActivity activity) {
            mActivity = new WeakReference<ConsultSetingActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            ConsultSetingActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Every message, including each per-item UPDATE_SETTING, first hides the loading
            // dialog.
            activity.hideLoadingDialog();
            switch (msg.what) {
                case RELOAD_CONSULT_SETTING: //重新加载问诊设置数据
                    activity.reloadConsultSettion();
                    break;
                case UPDATE_SETTING:
                    activity.updateSetting(msg.getData().getString("itemName"), msg.getData().getDouble("itemValue"));
                    break;
                case UPDATE_SETTING_FAIL:
                    Toast.makeText(activity, msg.getData().getString(
                            "errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_SETTING_FAIL2:
                    Toast.makeText(activity, msg.getData().getString(
                            "errorMsg"), Toast.LENGTH_SHORT).show();
                    //重新加载问诊-这里需要重新加载一次
                    activity.loadServiceSetting();
                    break;
                case UPDATE_CONSULT_SETTING:
                    //更新问诊服务设置
                    activity.updateConsultSetting(msg);
                    break;
                case UPDATE_CONSULT_TIPS:
                    //更新问诊条款设置-可能有多条
                    activity.updateConsultTips(msg);
                    break;
                case UPDATE_OPEN_CONSULT:
                    //控制问诊设置的显示
                    activity.updateOpenConsult(msg.getData().getInt("openConsult"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dismisses any dialog still created so none outlives the activity's window.
     */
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
}
