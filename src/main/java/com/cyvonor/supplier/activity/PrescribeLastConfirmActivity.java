/*
 * Confirms and sends a prescription. The draft arrives in the launching Intent, and the server
 * supplies a price for one dose plus lists of usage and dosage choices. The user then sets the
 * number of doses, the inquiry fee and a remark before submitting. Worker threads make the
 * blocking HTTP posts and report back to the Handler by message code, and the Handler does all the
 * UI work. Sending is a chain: the add request leads to message 3, which starts the confirm
 * request; its success (4) leads to 6, which opens the finished screen for result code 27. The
 * launching Intent is reused to carry the result extras into that screen.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.model.Prescription;
import com.cyvonor.supplier.adapter.DrugAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeLastConfirmActivity extends BaseActivity {

    @ViewInject(id = R.id.UnitPrice_et)
    private TextView unitPriceET;
    @ViewInject(id = R.id.prescription_name_et)
    private EditText mCommonTV;
    @ViewInject(id = R.id.amount_et)
    private EditText etAmount;
    @ViewInject(id = R.id.textView8_2)
    private EditText etInquiryFee;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    @ViewInject(click = "click", id = R.id.buy_btn)
    private Button saveBtn;
    @ViewInject(id = R.id.total_fee_tv)
    private TextView mTotalFeeTV;
    /**
     * Shows the price of one dose, set by handler message 1.
     */
    @ViewInject(id = R.id.textView1_1)
    private TextView tvPrice;
    @ViewInject(id = R.id.listview)
    private ListView mListViewPrescribe;
    @ViewInject(click = "click", id = R.id.dosage_rl)
    private RelativeLayout mDosageRL;
    @ViewInject(click = "click", id = R.id.dosage_tv)
    private TextView mDosageTV;
    @ViewInject(click = "click", id = R.id.usage_rl)
    private RelativeLayout mUsageRL;
    @ViewInject(click = "click", id = R.id.usage_tv)
    private TextView mUsageTV;
    @ViewInject(click = "click", id = R.id.remarks_tv)
    private TextView mRemarkTV;
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;
    @ViewInject(id = R.id.rl_good)
    private RelativeLayout rlGood;
    @ViewInject(click = "click", id = R.id.v_switch_1)
    private SwitchView vSwitch1;
    private DrugAdapter mDrugAdapter;
    /**
     * The launching Intent. Later the add response puts "latestPrescription" on it, and message 4
     * may add ids and chat flags, before it is passed to the finished screen.
     */
    private Intent intent;
    private ArrayList<String> usageList;
    private ArrayList<String> dosageList;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private String patientAccountNo;
    /**
     * Number of doses. 0 means not set yet. The amount watcher keeps it current, and it is parsed
     * again from the field on submit.
     */
    private int qty;
    /**
     * A whole-number fee added once to the total, not multiplied by the number of doses.
     */
    private int inquiryFee;
    private String usage;
    private String dosage;
    private String diagnosis;
    private String recordContent;
    private String remark;
    private String drugType;
    private String temp;
    /**
     * Sent as the "common" flag. When true, the prescription name is also sent.
     */
    private boolean addToCommon = false;
    /**
     * Set from the add response's "result". For guest "0" it is replaced by the confirm response's
     * "result".
     */
    private String patientPrescriptionId;
    private String orderNo;
    private Context context;
    private String processingWay;
    /**
     * Read from the launching Intent only when message 3 arrives. The value "0" selects the path
     * that takes the order number and adds the chat extras.
     */
    private String guest;
    private List<Drug> mPrescribeList;
    /**
     * Holds the price string from the server. Until the first price response it is null, and every
     * total recomputation is skipped. The add response also overwrites it.
     */
    private String totalPrice;
    private String prescriptionName;
    private int state;
    /**
     * Mirrors the switch's on/off state. Each tap flips it.
     */
    private boolean isOpen = false;

    private String qtyNumber;
    /**
     * Taken from the add response. When false, message 4 skips the chat extras even for guest "0".
     */
    private boolean notifyByApp = true;

    /**
     * 0 or 1 from the switch. Sent as "good" in both the price request and the add request, so
     * toggling it changes the quoted price.
     */
    private int good = 0;

    /**
     * Overwritten in onCreate by the "zwType" extra, which is null when that extra is absent. The
     * default applies only before that point.
     */
    private String zwType = "0";
    /**
     * JSON string from the launching Intent, passed unchanged in both the price request and the
     * add request.
     */
    private String dataJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescribe_last_confirm);
        context = this;
        intent = getIntent();
        dataJson = intent.getStringExtra("dataJson");
        usage = intent.getStringExtra("usage");
        dosage = intent.getStringExtra("dosage");
        diagnosis = intent.getStringExtra("diagnosis");
        recordContent = intent.getStringExtra("recordContent");
        remark = intent.getStringExtra("remark");
        drugType = intent.getStringExtra("drugType");
        prescriptionName = intent.getStringExtra("prescriptionName");
        // An absent extra gives 0, and initView then leaves the amount field blank.
        qty = intent.getIntExtra("qty", 0);
        inquiryFee = intent.getIntExtra("inquiryFee", 0);
        processingWay = intent.getStringExtra("processingWay");
        addToCommon = intent.getBooleanExtra("common", false);
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        // Unchecked cast of the "list" extra. When it is null, initView sets no adapter and the
        // drug list stays empty.
        mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
        prescriptionName = intent.getStringExtra("prescriptionName");
        zwType = intent.getStringExtra("zwType");
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Without a doctor account in the Intent, the login name saved in the "data" preferences
        // is used.
        if (TextUtils.isEmpty(doctorAccountNo)) {
            doctorAccountNo = sharedata.getString("loginname", "");
        }

        // The price result reaches the views only through handler message 1. The handler runs on
        // the main thread, so it cannot run before onCreate, and therefore initView, has returned.
        new GetPriceThread().start();
        usageList = new ArrayList<String>();
        dosageList = new ArrayList<String>();
        // Usage and dosage options are cached per processing way; fetch only when not cached yet
        String usageInfo = sharedata.getString("usageInfo" + processingWay, "");
        if (TextUtils.isEmpty(usageInfo)) {
            new GetUsageThread().start();
        } else {
            Log.e("用法", "本地数据");
            try {
                JSONArray usagesArray = new JSONArray(usageInfo);
                int usageCount = usagesArray.length();
                // A cached empty array leaves the list empty. Tapping the usage row then does
                // nothing, and no fetch is retried because the cache string is not empty.
                if (usageCount > 0) {
                    usageList.clear();
                    for (int i = 0; i < usageCount; i++) {
                        usageList.add(usagesArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Same cache-or-fetch scheme for dosage choices, with keys prefixed "dosageInfo" and the
        // same processingWay suffix.
        String dosageInfo = sharedata.getString("dosageInfo" + processingWay, "");
        if (TextUtils.isEmpty(dosageInfo)) {
            new GetDosageThread().start();
        } else {
            Log.e("用量", "本地数据");
            try {
                JSONArray usagesArray = new JSONArray(dosageInfo);
                int usageCount = usagesArray.length();
                if (usageCount > 0) {
                    dosageList.clear();
                    for (int i = 0; i < usageCount; i++) {
                        dosageList.add(usagesArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        initView();
    }

    private void initView() {
        if (!TextUtils.isEmpty(usage)) {
            mUsageTV.setText(usage);
        }
        if (!TextUtils.isEmpty(dosage)) {
            mDosageTV.setText(dosage);
        }
        if (!TextUtils.isEmpty(remark)) {
            mRemarkTV.setText(remark);
        }
        // A zero count leaves the field empty, so the user must type an amount before sending.
        if (qty != 0) {
            etAmount.setText(qty + "");
        }
        if (inquiryFee != 0) {
            etInquiryFee.setText(inquiryFee + "");
        } else {
            inquiryFee = 0;
        }
        if (mPrescribeList != null) {
            mDrugAdapter = new DrugAdapter(PrescribeLastConfirmActivity.this, mPrescribeList);
            mListViewPrescribe.setAdapter(mDrugAdapter);
        }
        if (!TextUtils.isEmpty(prescriptionName)) {
            mCommonTV.setText(prescriptionName);
        }

        // Recomputes the total each time the number of doses is edited.
        etAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Works only once a price has arrived and the field is not empty. Clearing the
                // field keeps the last total and qty. Example: price "12.5", amount "3", fee 20
                // gives 12.5 × 3 + 20, shown as "57.5" yuan.
                if (!TextUtils.isEmpty(totalPrice)
                        && !TextUtils.isEmpty(s.toString())) {
                    qtyNumber = s.toString();
                    int qty2 = Integer.parseInt(s.toString());
                    // Values below 1 clear the field and reset qty to 0. That setText calls this
                    // watcher again with empty text, which the emptiness check above stops.
                    if (qty2 < 1) {
                        Toast.makeText(PrescribeLastConfirmActivity.this, "剂量不可以小于1剂", Toast.LENGTH_SHORT).show();
                        etAmount.setText("");
                        qty = 0;
                    } else {
                        qty = qty2;
                        mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice)
                                .multiply(new BigDecimal(s.toString()))
                                .add(new BigDecimal(inquiryFee+""))
                                .toPlainString() + "元");
                    }
                }
            }
        });
        etInquiryFee.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The fee is taken from the field only once a price is known; otherwise it is
                // forced to 0. The submit path reads the field again, so a fee typed early still
                // counts.
                if (!TextUtils.isEmpty(totalPrice)
                        && !TextUtils.isEmpty(s.toString())) {
                    inquiryFee = Integer.valueOf(s.toString());
                } else {
                    inquiryFee = 0;
                }
                // Skipped while qty is 0, so entering a fee before an amount changes nothing on
                // screen.
                if (qty > 0 && !TextUtils.isEmpty(totalPrice)) {
                    mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice)
                            .multiply(new BigDecimal(qty + ""))
                            .add(new BigDecimal(inquiryFee + ""))
                            .toPlainString() + "元");
                }
            }
        });

        // The switch row is shown only for drugType "ZY".
        if (!TextUtils.equals("ZY", drugType)) {
            rlGood.setVisibility(View.GONE);
        }
    }

    /**
     * Handles taps on every view injected with click = "click". The local Intent is used only to
     * open the remark editor.
     */
    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.buy_btn:
                // Checks run in order: amount, then usage, then dosage. The first empty field
                // shows a toast and stops before anything is sent.
                if (TextUtils.isEmpty(etAmount.getText())) {
                    Toast.makeText(this, "请填写剂量", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The trimmed text is parsed. Values below 1 are rejected after qty has already
                // been assigned.
                qty = Integer.parseInt(etAmount.getText().toString().trim());
                if (qty < 1) {
                    Toast.makeText(this, "剂量不可以小于1剂", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(mUsageTV.getText())) {
                    Toast.makeText(this, "请填写用法", Toast.LENGTH_SHORT).show();
                    return;
                }
                usage = mUsageTV.getText().toString().trim();
                if (TextUtils.isEmpty(mDosageTV.getText())) {
                    Toast.makeText(this, "请填写用量", Toast.LENGTH_SHORT).show();
                    return;
                }
                dosage = mDosageTV.getText().toString().trim();
                remark = mRemarkTV.getText().toString().trim();

                prescriptionName = mCommonTV.getText().toString();

                // The fee is read again here because the fee watcher sets it to 0 while no price
                // has arrived.
                if (!TextUtils.isEmpty(etInquiryFee.getText().toString())) {
                    inquiryFee = Integer.valueOf(etInquiryFee.getText().toString());
                } else {
                    inquiryFee = 0;
                }
                // A non-empty name turns addToCommon on. An empty name does not turn off a true
                // value that came from the "common" extra.
                if (!TextUtils.isEmpty(prescriptionName)) {
                    addToCommon = true;
                }
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("确认发送处方吗？");
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Confirming shows the loading overlay and disables the button, which handler
                // messages 2, 4, 5 or 7 enable again.
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rlLoading.setVisibility(View.VISIBLE);
                                saveBtn.setEnabled(false);
                                new AddPrescriptionThread().start();
                                dialog.dismiss();
                            }
                        });
                builder.show();

                break;
            // The picker opens only after choices have loaded. The pick comes back as request 1.
            case R.id.usage_tv:
            case R.id.usage_rl:
                if (usageList.size() == 0) {
                    return;
                }
                showBottomSelect(usageList, 1);
                break;
            case R.id.dosage_tv:
            case R.id.dosage_rl:
                if (dosageList.size() == 0) {
                    return;
                }
                showBottomSelect(dosageList, 2);
                break;
            // Opens the text editor prefilled with the current remark. The result comes back as
            // request 3.
            case R.id.remarks_tv:
            case R.id.remarks_rl:
                intent.putExtra("number", false);
                intent.putExtra("title", "请输入备注内容");
                intent.putExtra("isWide", true);
                intent.putExtra("content", remark);
                intent.setClass(PrescribeLastConfirmActivity.this, EditActivity.class);
                startActivityForResult(intent, 3);
                break;
            case R.id.toback:
                finish();
                break;
            // Each tap flips the switch, sets good to match and asks for a new price. Message 1
            // then replaces the price and the total. The case then falls into default, which only
            // breaks.
            case R.id.v_switch_1:
                isOpen = !isOpen;
                vSwitch1.setOpened(isOpen);
                if (isOpen) {
                    good = 1;
                    new GetPriceThread().start();
                } else {
                    good = 0;
                    new GetPriceThread().start();
                }
            default:
                break;
        }
    }

    /**
     * The request code tells onActivityResult which view gets the chosen text: 1 for usage, 2 for
     * dosage.
     */
    private void showBottomSelect(ArrayList<String> data, int requestCode) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", data);
        intent.setClass(PrescribeLastConfirmActivity.this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker or editor leaves the fields as they were.
     * The parameter intent here hides the field of the same name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Only the text view is set. The usage and dosage fields are read from these
                    // views when sending.
                    temp = intent.getStringExtra("content");
                    mUsageTV.setText(temp);
                    break;
                case 2:
                    temp = intent.getStringExtra("content");
                    mDosageTV.setText(temp);
                    break;
                case 3:
                    // A missing "content" extra becomes an empty remark rather than null.
                    remark = intent.getStringExtra("content");
                    if (remark == null) {
                        remark = "";
                    }
                    mRemarkTV.setText(remark);
                    break;
                case 5:
                    usage = intent.getStringExtra("content");
                    if (usage == null) {
                        usage = "";
                    }
                    mUsageTV.setText(usage);
                    break;
                case 6:
                    dosage = intent.getStringExtra("content");
                    if (dosage == null) {
                        dosage = "";
                    }
                    mDosageTV.setText(dosage);
                    break;
                case 27:
                    // Returned from the finished screen: pass the result on and close
                    Log.e("PrescribeLastConfirmActivity", "out");
                    setResult(RESULT_OK, intent);
                    finish();
                default:
                    break;
            }
        }
    }

    /**
     * Posts drugType for the usage choices. The returned "usages" array is stored under
     * "usageInfo" plus processingWay and copied into usageList.
     */
    private class GetUsageThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("drugType", drugType);
                Log.e("drugType", drugType);
                String responseData = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://api.prescribe.example/gateway/getUsageInfo.action", data);
                // A null or empty response writes no cache, so the next launch fetches again.
                if (responseData != null && responseData.length() > 0) {
                    Log.e("获取Usage返回值", responseData);
                    JSONObject response = new JSONObject(responseData);
                    JSONArray usagesArray = response.getJSONArray("usages");
                    // commit() writes synchronously, which blocks only this worker thread.
                    sharedata.edit().putString("usageInfo" + processingWay, usagesArray.toString()).commit();
                    int usageCount = usagesArray.length();
                    // An empty array is still cached but leaves usageList as it was.
                    if (usageCount > 0) {
                        usageList.clear();
                        for (int i = 0; i < usageCount; i++) {
                            usageList.add(usagesArray.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This class is a Thread subclass built with no Runnable, so super.run() does nothing.
            super.run();
        }
    }

    /**
     * Same as the usage fetch, but also sends processingWay and stores the result under
     * "dosageInfo" plus processingWay.
     */
    private class GetDosageThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("drugType", drugType);
                Log.e("drugType", drugType);
                // Concatenating with "" turns a null processingWay into the text "null" instead of
                // leaving a null value.
                data.put("processingWay", processingWay + "");
                Log.e("processingWay", processingWay + "");
                String responseData = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://api.prescribe.example/gateway/getDosageInfo.action", data);
                if (responseData != null && responseData.length() > 0) {
                    Log.e("获取Dosage返回值", responseData);
                    JSONObject response = new JSONObject(responseData);
                    JSONArray usagesArray = response.getJSONArray("usages");
                    sharedata.edit().putString("dosageInfo" + processingWay, usagesArray.toString()).commit();
                    int usageCount = usagesArray.length();
                    if (usageCount > 0) {
                        dosageList.clear();
                        for (int i = 0; i < usageCount; i++) {
                            dosageList.add(usagesArray.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Maps the drug type and processing code to a display name, which message 4 passes to
     * sendNotifyToAppUser. For "ZY" the codes "0" to "3", "6" and "7" have names; for "KLJ" the
     * code is ignored. Every other combination gives "".
     */
    private String getDruyTypeName(String drugType, String processingWay) {
        if (TextUtils.equals("ZY", drugType)) {
            if ("0".equals(processingWay)) {
                return "汤剂";
            } else if ("1".equals(processingWay)) {
                return "水丸";
            } else if ("2".equals(processingWay)) {
                return "散剂";
            } else if ("3".equals(processingWay)) {
                return "膏方";
            } else if (processingWay.equals("6")) {
                return "小蜜丸";
            } else if (processingWay.equals("7")) {
                return "大蜜丸";
            }
        } else if (TextUtils.equals("KLJ", drugType)) {
            return "颗粒剂";
        }
        return "";
    }

    /**
     * Created while the activity is being built on the main thread, so every case runs on the UI
     * thread. Codes: 1 price ready, 2 send failure, 3 added, 4 confirmed, 5 confirm failed, 6 open
     * the finished screen, 7 server message, 8 restore request settings.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String message2;
            switch (msg.what) {
                case 1:
                    // Shows the per-dose price in brackets, then the total. With qty still 0 the
                    // total is just the fee. Example: price 12.5, qty 0, fee 20 gives 12.5 × 0 +
                    // 20, shown as "20.0".
                    tvPrice.setText("(" + new BigDecimal(totalPrice).toPlainString() + "元/剂)");
                    if (qty != -1) {
                        if (inquiryFee != -1) {
                            mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice)
                                    .multiply(new BigDecimal(qty + ""))
                                    .add(new BigDecimal(inquiryFee + ""))
                                    .toPlainString() + "元");
                        } else {
                            mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice)
                                    .multiply(new BigDecimal(qty + ""))
                                    .toPlainString() + "元");
                        }
                    } else {
                        mTotalFeeTV.setText("合计: 0.00元");
                    }
                    break;
                case 2:
                    Toast.makeText(PrescribeLastConfirmActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    break;
                case 3:
                    // The guest flag is read only now, just before confirming. The confirm call is
                    // made with an empty sendWay.
                    guest = intent.getStringExtra("guest");
                    new ConfirmPrescriptionThread("").start();
                    break;
                case 4:
                    // Chat extras and the notification call happen only for guest "0" when the
                    // server did not turn notifyByApp off.
                    if (TextUtils.equals(guest, "0") && notifyByApp) {
                        String flyer = getDruyTypeName(drugType, processingWay);

                        sendNotifyToAppUser(drugType, patientPrescriptionId, orderNo, patientAccountNo, flyer);

                        intent.putExtra("patientPrescriptionId", patientPrescriptionId);
                        intent.putExtra("orderNo", orderNo);
                        intent.putExtra("sendPrescription", true);
                        intent.putExtra("chat", true);
                    }
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(PrescribeLastConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                    // Queues message 6, so the finished screen opens after this message has
                    // restored the button and shown the toast.
                    sendEmptyMessage(6);
                    break;
                case 5:
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    Toast.makeText(PrescribeLastConfirmActivity.this, "处方发送失败", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Log.e("PrescribeLastConfirmActivity", "in");
                    // Opens the finished screen with the launching Intent, which now carries
                    // "latestPrescription" and any extras from message 4. Its OK result is relayed
                    // back through request code 27.
                    intent.setClass(PrescribeLastConfirmActivity.this, PrescriptionFinishedActivity.class);
                    startActivityForResult(intent, 27);
                    break;
                case 7:
                    message2 = (String) msg.obj;
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    Toast.makeText(PrescribeLastConfirmActivity.this, message2, Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    // Restores the shared request settings after the 15-second timeout set in
                    // GetPriceThread.
                    WebRequestUtils.getInstance(getApplicationContext()).setDefaultSetting();
                    break;
                default:
                    break;
            }
        }
    };

    public void setState(int state) {
        this.state = state;
    }


    /**
     * Asks for the price with qty fixed at "1" and inquiryFee "0", so the returned value is one
     * dose without the fee, which the UI then multiplies and adds to. Only an "ACK" errorCode
     * updates the price. Other replies and exceptions leave the old price and total, and the user
     * sees no message.
     */
    private class GetPriceThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("doctorAccountNo", doctorAccountNo);
                Log.e("doctorAccountNo", doctorAccountNo);
                data.put("patientAccountNo", patientAccountNo);
                Log.e("patientAccountNo", patientAccountNo);
                data.put("doctorPrescriptionId", "");
                Log.e("doctorPrescriptionId", "");
                data.put("hospitalId", "");
                Log.e("hospitalId", "");
                data.put("qty", "1");
                Log.e("qty", "1");
                data.put("usage", usage);
                Log.e("usage", usage + "");
                data.put("dosage", dosage);
                Log.e("dosage", dosage + "");
                data.put("diagnosis", diagnosis);
                Log.e("diagnosis", diagnosis + "");
                data.put("memo", remark);
                Log.e("memo", remark + "");
                data.put("drugType", drugType);
                Log.e("drugType", drugType);
                data.put("inquiryFee", "0");
                Log.e("inquiryFee", "0");
                if (drugType != null && drugType.equals("ZY")) {
                    data.put("processingWay", processingWay + "");
                    Log.e("processingWay", processingWay + "");
                }
                data.put("common", addToCommon + "");
                Log.e("common", addToCommon + "");
                if (addToCommon) {
                    data.put("prescriptionName", prescriptionName);
                    Log.e("prescriptionName", prescriptionName);
                }
                data.put("dataJson", dataJson);
                data.put("good", good + "");
                Log.e("dataJson", dataJson);
                // The timeout is set on the shared WebRequestUtils instance, so message 8 is sent
                // on both the success and exception paths to put it back.
                WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15 * 1000);
                String responseData = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://api.prescribe.example/gateway/calPrescription.action", data);
                // Sent before parsing. If parsing then throws, the catch sends message 8 a second
                // time.
                handler.sendEmptyMessage(8);
                if (responseData != null && responseData.length() > 0) {
                    Log.e("获取处方价格返回值", responseData);
                    JSONObject response = new JSONObject(responseData);
                    String errorCode = response.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        totalPrice = response.getString("totalPrice");
                        handler.sendEmptyMessage(1);
                    }
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(8);
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Sends the full prescription with the real qty, fee, usage, dosage, remark, good and zwType.
     * "ACK" stores the returned id, notifyByApp and price, and parses the "prescription" object
     * with Gson into the Intent before message 3. Any other errorCode sends the server's "message"
     * text as message 7. An empty reply or any exception sends message 2.
     */
    private class AddPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("doctorAccountNo", doctorAccountNo);
                Log.e("doctorAccountNo", doctorAccountNo);
                data.put("patientAccountNo", patientAccountNo);
                Log.e("patientAccountNo", patientAccountNo);
                data.put("doctorPrescriptionId", "");
                Log.e("doctorPrescriptionId", "");
                data.put("hospitalId", "");
                Log.e("hospitalId", "");
                data.put("qty", qty + "");
                Log.e("qty", qty + "");
                data.put("usage", usage);
                Log.e("usage", usage + "");
                data.put("dosage", dosage);
                Log.e("dosage", dosage + "");
                data.put("diagnosis", diagnosis);
                data.put("recordContent", recordContent);
                Log.e("diagnosis", diagnosis + "");
                data.put("memo", remark);
                Log.e("memo", remark + "");
                data.put("drugType", drugType);
                Log.e("drugType", drugType + "");
                data.put("inquiryFee", inquiryFee + "");
                Log.e("inquiryFee", inquiryFee + "");
                if (drugType != null && drugType.equals("ZY")) {
                    data.put("processingWay", processingWay + "");
                    Log.e("processingWay", processingWay + "");
                }
                data.put("common", addToCommon + "");
                Log.e("common", addToCommon + "");
                if (addToCommon) {
                    data.put("prescriptionName", prescriptionName);
                    Log.e("prescriptionName", prescriptionName + "");
                }
                data.put("dataJson", dataJson);
                Log.e("dataJson", dataJson + "");
                data.put("good", good + "");
                data.put("zwType", zwType);
                String responseData = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://api.prescribe.example/gateway/addPrescriptionV2.action", data);
                if (responseData != null && responseData.length() > 0) {
                    Log.e("提交处方返回值", responseData);
                    JSONObject response = new JSONObject(responseData);
                    String errorCode = response.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        patientPrescriptionId = response.getString("result");
                        // JSONObject getters throw when a key is missing. A missing key here goes
                        // to the catch and reports message 2 even after an "ACK".
                        notifyByApp = response.getBoolean("notifyByApp");
                        totalPrice = response.getString("totalPrice");
                        intent.putExtra("latestPrescription", new Gson().fromJson(response.getJSONObject("prescription").toString(), Prescription.class));
                        handler.sendEmptyMessage(3);
                    } else {
                        Message msg = handler.obtainMessage(7, response.getString("message"));
                        msg.sendToTarget();
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(2);
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Confirms the added prescription by its id. The sendSuccess flag makes each run send either
     * message 4 or message 5, never both.
     */
    private class ConfirmPrescriptionThread extends Thread {
        private String sendWay = "";

        ConfirmPrescriptionThread(String sendWay) {
            this.sendWay = sendWay;
        }

        @Override
        public void run() {
            boolean sendSuccess = false;
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("patientPrescriptionId", patientPrescriptionId);
                Log.e("patientPrescriptionId", patientPrescriptionId);
                String responseData = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://api.prescribe.example/gateway/confirmPrescription.action", data);
                if (responseData != null && responseData.length() > 0) {
                    Log.e("确认处方返回值", responseData);
                    JSONObject response = new JSONObject(responseData);
                    String errorCode = response.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        sendSuccess = true;
                        // Any guest value other than "0", including null, gets message 4 with no
                        // text. Guest "0" takes the new id and order number from the reply and
                        // gets message 4 carrying a toast text.
                        if (!"0".equals(guest)) {
                            handler.sendEmptyMessage(4);
                        } else {
                            patientPrescriptionId = response.getString("result");
                            orderNo = response.getString("orderNo");
                            if (patientPrescriptionId != null) {
                                Message msg = handler.obtainMessage(4);
                                msg.obj = "处方已发送";
                                msg.sendToTarget();
                            } else {
                                sendSuccess = false;
                            }
                        }
                    }
                }
                // Reached with false after a non-ACK reply, an empty reply, or a null id for guest
                // "0". Each of these ends in message 5.
                if (sendSuccess == false) {
                    handler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    private void sendNotifyToAppUser(String drugType, String patientPrescriptionId, String orderNo, String patientAccountNo, String ExpressFlyer) {
    }
}
