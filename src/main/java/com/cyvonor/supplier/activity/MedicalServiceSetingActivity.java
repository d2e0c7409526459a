/*
 * Lets a logged-in doctor choose which medical service items to offer and set a unit price for
 * each. onCreate reads the account number from the "data" preferences, binds two lists and starts
 * a background thread that posts that account to the server. The reply comes back through
 * MyHandler on the main thread and fills drugItems and the tips list. Ticking a row or typing a
 * price edits the Drug objects held in drugItems, and the save button turns the selected ones into
 * a JSON array that a second thread posts. Both threads report only by sending numbered messages
 * to MyHandler, which performs every UI update.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.TipsAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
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
 * Also acts as the click listener for each row's check image in ServiceItemAdapter, while the two
 * annotated title views are routed to click(View) instead.
 */
public class MedicalServiceSetingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The click attribute names the handler method as a string, so click(View) must keep that name
     * and signature for these bindings to fire.
     */
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;
    @ViewInject(id = R.id.tv_edit_bank, click = "click")
    private TextView tvUpdateBtn;

    private ListView rewardsLV;
    private TipsAdapter adapter;
    /**
     * Backs TipsAdapter; afterGetItemsSuccess and initConsultTipsView clear it and refill it as
     * one header row marked as a group followed by one row per tip.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();

    private Context context;

    private DialogMsgOpt tipDialog;
    private DialogMsgOpt forceDialog;
    private DialogSelect existDialog;

    /**
     * Created on the main thread in onCreate, so messages sent to it from the worker threads are
     * handled on the main thread.
     */
    private MyHandler handler;

    private SharedPreferences sharedata;

    private String pageUrl;

    private ServiceItemAdapter serviceItemDapter;
    private ListView serviceItemLV;
    private String doctorAccountNo;
    /**
     * Save payload written by updatePrice just before updateServiceSettingThread starts, and read
     * by that thread.
     */
    private String dataJson;

    /**
     * Shared by reference with ServiceItemAdapter: filled from the load reply, edited in place by
     * the row controls, and read by updatePrice.
     */
    private ArrayList<Drug> drugItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_medical_service_setting);
        context = this;
        handler = new MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to an empty account number when nothing has been stored under "loginname".
        doctorAccountNo = sharedata.getString("loginname", "");

        adapter = new TipsAdapter(context, expressList);
        rewardsLV = (ListView) findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        serviceItemDapter = new ServiceItemAdapter(context, drugItems);
        serviceItemLV = (ListView) findViewById(R.id.lv_service_items);
        serviceItemLV.setAdapter(serviceItemDapter);

        // The list stays empty until this thread's reply reaches MyHandler as message 1.
        new loadServiceSettingThread().start();
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_edit_bank:
                updatePrice();
                break;
        }
    }

    /**
     * Collects only items whose selected flag is 1; unselected items are left out of the payload.
     * If any selected item has no price, a dialog names it and nothing is sent.
     */
    private void updatePrice() {
        closeKeyboard(handler, 200);

        JSONArray array = new JSONArray();
        for (Drug drug : drugItems) {
            // Checks for null first because selected is a nullable Integer that onClick clears to
            // null when unticking.
            if (drug.getSelected() != null && drug.getSelected() == 1) {
                if (drug.getUnitPrice() == null) {
                    updateSuccess(drug.getDrugName() + "未设置价格");
                    return;
                }
                try {
                    JSONObject object = new JSONObject();
                    object.put("lookupId", drug.getLookupId());
                    // drugId is optional in the payload; lookupId and unitPrice are always written
                    // for a selected item.
                    if (drug.getDrugId() != null) {
                        object.put("drugId", drug.getDrugId());
                    }
                    object.put("unitPrice", drug.getUnitPrice());
                    array.put(object);
                } catch (Exception e) {
                }
            }
        }
        // For example, one selected item priced 30 gives a one-element array holding its lookupId,
        // drugId and a unitPrice of 30.0. With nothing selected the payload is "[]" and is still
        // posted.
        dataJson = array.toString();
        new updateServiceSettingThread().start();
    }

    /**
     * Shows a one-button dialog whose confirm button dismisses it; it serves both for the save
     * result and for the missing-price check.
     */
    private void updateSuccess(String message) {
        forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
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
     * 更新列表中的项
     */
    private void refreshItemView2(Drug medicine) {
        // Called through message 11 for each price edit. It copies the price onto the entry with
        // the same lookupId but does not refresh the adapter, so the row being typed in is not
        // rebuilt.
        if (medicine == null) {
            return;
        }
        for (Drug item : drugItems) {
            if (item.getLookupId() == medicine.getLookupId()) {
                item.setUnitPrice(medicine.getUnitPrice());
                break;
            }
        }
    }

    /**
     * 更新列表中的项
     */
    private void refreshItemView(Drug medicine) {
        // Called through message 10 after a tick toggles. The tag passed in is itself an element
        // of drugItems, and the adapter refresh redraws every check image.
        if (medicine == null) {
            return;
        }
        for (Drug item : drugItems) {
            if (item.getLookupId() == medicine.getLookupId()) {
                item.setSelected(medicine.getSelected());
                break;
            }
        }
        serviceItemDapter.notifyDataSetChanged();
    }

    /**
     * Parses the load reply. A missing key makes getString throw JSONException, which is only
     * printed, so the lists keep whatever had been added before the failure.
     */
    private void afterGetItemsSuccess(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        Log.e("===", jsonStr);
        try {

            JSONObject jsonobj = new JSONObject(jsonStr);
            String errorCode = jsonobj.getString("errorCode");
            // Any errorCode other than "ACK" shows the server's errorMsg and leaves both lists
            // unchanged.
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(this, jsonobj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
            JSONArray drugArr = jsonobj.getJSONArray("drugs");
            if (drugArr != null && drugArr.length() > 0) {
                for (int i = 0; i < drugArr.length(); i++) {
                    JSONObject item = drugArr.getJSONObject(i);
                    Drug drug = new Drug();
                    drug.setDrugName(item.getString("name"));
                    drug.setDrugId(item.getString("drugId"));
                    drug.setSummary(item.getString("content"));
                    drug.setDescription(item.getString("description"));
                    drug.setLookupId(item.getString("lookupId"));

                    // A JSON null comes back from getString as the text "null", which
                    // Double.valueOf rejects, so that item keeps a null price.
                    String fee = item.getString("unitPrice");

                    // Items without "avail" keep a null selected flag and show as unticked.
                    if (item.has("avail")) {
                        drug.setSelected(item.getInt("avail"));
                    }
                    try {
                        drug.setUnitPrice(Double.valueOf(fee));
                    } catch (Exception e) {
                    }

                    // Items are appended without clearing drugItems first, so every reply adds to
                    // the existing rows.
                    drugItems.add(drug);


                }
            }
            serviceItemDapter.notifyDataSetChanged();

            expressList.clear();
            // Tips arrive as plain strings. Each becomes a non-group row with an empty keyword,
            // placed under a single header row.
            JSONArray array = jsonobj.getJSONArray("tips");
            if (array != null && array.length() > 0) {
                ExpressInfo info = new ExpressInfo();
                info.setContent("说明：");
                info.setGroup(true);
                expressList.add(info);
                for (int i = 0; i < array.length(); i++) {
                    String title = array.getString(i);
                    info = new ExpressInfo();
                    info.setContent(title == null ? "" : title);
                    info.setGroup(false);
                    info.setKeyword("");
                    expressList.add(info);
                }

            }

            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same header-then-rows layout as the tips in afterGetItemsSuccess, but it reads a standalone
     * array of objects that each have a title and an optional keyword.
     */
    private void initConsultTipsView(String result) {
        if (Util.isEmpty(result)) {
            return;
        }
        try {
            expressList.clear();
            JSONArray array = new JSONArray(result);
            if (array.length() > 0) {
                ExpressInfo info = new ExpressInfo();
                info.setContent("说明：");
                info.setGroup(true);
                expressList.add(info);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String title = object.getString("title");
                    String keyword = "";
                    if (object.has("keyword")) {
                        keyword = object.getString("keyword");
                    }

                    info = new ExpressInfo();
                    info.setContent(title == null ? "" : title);
                    info.setGroup(false);
                    info.setKeyword(keyword);
                    expressList.add(info);
                }

            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing when the activity is destroyed are dismissed first, so their
        // windows do not outlive it.
        if (existDialog != null)
            existDialog.dismiss();
        if (tipDialog != null)
            tipDialog.dismiss();
        if (forceDialog != null)
            forceDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Holds the activity only weakly; once it has been collected, any pending messages are
     * dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MedicalServiceSetingActivity> mActivity;

        MyHandler(MedicalServiceSetingActivity activity) {
            mActivity = new WeakReference<MedicalServiceSetingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedicalServiceSetingActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // Runs for every message code, including the row edits 10 and 11, not only for network
            // replies.
            theActivity.hideLoadingDialog();

            switch (msg.what) {

                case 1: {
                    String jsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetItemsSuccess(jsonStr);
                    return;
                }

                // Message 2 is sent only by updateServiceSettingThread when the server answers
                // "ACK".
                case 2: {
                    theActivity.updateSuccess("医疗服务保存成功");
                    return;
                }
                case 3: {
                    // Message 3 carries the error text in the "errorMsg" key and is sent by both
                    // worker threads on failure.
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    return;
                }
                case 10: {
                    theActivity.refreshItemView((Drug) msg.getData().getSerializable("updatedMedicine"));
                    return;
                }

                case 11: {
                    theActivity.refreshItemView2((Drug) msg.getData().getSerializable("updatedMedicine"));
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Toggles the flag between 1 and null on the tagged Drug, so a value other than 1 counts
        // as unselected and becomes 1.
        Drug drug = (Drug) v.getTag();
        if (drug != null) {
            if (drug.getSelected() != null && drug.getSelected() == 1) {
                drug.setSelected(null);
            } else {
                drug.setSelected(1);
            }
            refreshItemView(drug);
        }
    }

    /**
     * Draws one row per Drug, with a name, a description, a check image and a price field whose
     * edits are written straight back into the Drug.
     */
    private class ServiceItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Drug> mList;
        private Context context;

        ServiceItemAdapter(Context context, List<Drug> list) {
            inflater = LayoutInflater.from(context);
            this.mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Drug getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; positions, not ids, identify rows here.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call and convertView is ignored, so the listeners
            // added below belong only to this new row.
            convertView = inflater.inflate(R.layout.adapter_service_item, null);
            final TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
            ImageView checkBox = (ImageView) convertView.findViewById(R.id.iv_member_icon);
            checkBox.setClickable(true);
            final EditText amountTV = (EditText) convertView.findViewById(R.id.amount_tv);

            try {
                final Drug drug = mList.get(position);


                // The row's tag is its price field, and the check image's tag is the Drug that
                // onClick toggles.
                amountTV.setTag(drug.getDrugId());
                convertView.setTag(amountTV);
                checkBox.setTag(drug);
                checkBox.setOnClickListener(MedicalServiceSetingActivity.this);

                amountTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                        // The Done key drops focus and hides the keyboard, and returning true
                        // consumes the action. Any other action is passed on.
                        if (action == EditorInfo.IME_ACTION_DONE) {
                            amountTV.clearFocus();
                            hideSoftKeyboard();
                            return true;
                        }
                        return false;
                    }
                });

                //更新内存
                amountTV.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An empty field clears the price to null, which later makes updatePrice
                        // refuse to save if the item is selected. Text that cannot be parsed
                        // leaves the previous price in place, and message 11 is sent in every
                        // case.
                        String temp = amountTV.getText().toString();
                        try {
                            if (TextUtils.isEmpty(temp)) {
                                drug.setUnitPrice(null);
                            } else {
                                drug.setUnitPrice(Double.valueOf(temp));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        Message message = handler.obtainMessage(11);
                        message.getData().putSerializable("updatedMedicine", drug);
                        handler.sendMessage(message);
                    }
                });

                if (drug != null) {
                    tvName.setText(drug.getDrugName());
                    tvDescription.setText(drug.getDescription() != null ? drug.getDescription() : "");
                    // Whole prices are shown without a decimal part, so 12.0 gives "12" while 12.5
                    // stays "12.5". A null price shows an empty field.
                    amountTV.setText((drug.getUnitPrice() == null) ? "" : (drug.getUnitPrice() % 1 == 0) ? String.valueOf(drug.getUnitPrice().intValue()) : String.valueOf(drug.getUnitPrice()));

                    // The image follows the same rule as updatePrice: only a flag equal to 1 shows
                    // as ticked.
                    if (drug.getSelected() != null && drug.getSelected() == 1) {
                        checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
                    } else {
                        checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Hides the soft keyboard using the window token of the decor view.
     */
    private void hideSoftKeyboard() {

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView()
                        .getWindowToken(), 0);

    }

    /**
     * Posts the account number to the item-list endpoint on a worker thread and hands the raw
     * reply to MyHandler as message 1.
     */
    private class loadServiceSettingThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);

                String backStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.supplier-api.example/gateway/getDoctorMedicalServiceItems.action", map);
                // A null reply is treated like an exception and falls through to the error message
                // below.
                if (backStr != null) {
                    Message message = handler.obtainMessage(1);
                    message.getData().putString("resultJsonStr", backStr);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(message);
            super.run();
        }
    }

    /**
     * Posts the account number and dataJson to the update endpoint, then reports either message 2
     * or message 3 with a reason.
     */
    private class updateServiceSettingThread extends Thread {
        @Override
        public void run() {
            super.run();

            boolean isSuccess = false;
            String errorMsg = "更新失败";
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                // A null payload is sent as an empty string.
                map.put("dataJson", dataJson != null ? dataJson : "");
                String url = "http://m.supplier-api.example/gateway/updateDoctorMedicalServiceItems.action";
                String backStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, map);
                if (backStr != null) {
                    // The reply is read with Gson, and only an errorCode equal to "ACK" counts as
                    // success; otherwise the server's message is used, or the generic failure text
                    // if that message is empty.
                    Result result = new Gson().fromJson(backStr, Result.class);
                    if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        handler.sendEmptyMessage(2);
                        isSuccess = true;
                    } else {
                        errorMsg = result.getMessage();
                        errorMsg = TextUtils.isEmpty(errorMsg) ? "更新失败" : errorMsg;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a network failure or an unparsable reply, replaces the
                // reason with the network-error text.
                errorMsg = "网络异常，请稍后重试";
            }
            // Covers every failure path, including a null reply, which keeps the default failure
            // text.
            if (!isSuccess) {
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(message);
            }
        }
    }

}
