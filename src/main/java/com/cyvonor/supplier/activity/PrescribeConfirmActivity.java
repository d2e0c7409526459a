/*
 * Collects what a prescription still needs (quantity, usage, dosage, diagnosis, remark, name and
 * consultation fee) under its drug list, then hands everything to a final confirmation screen.
 * Starting values come as extras on the launching Intent, and each field is edited in EditActivity
 * or StringSelectActivity through startActivityForResult. onActivityResult writes the returned
 * text back into the fields and views. Two background threads post the drug type and processing
 * way to the server to fill the usage and dosage choice lists. checkContents greys the buy button
 * until the required fields are set, and the buy button repeats those checks before forwarding all
 * values onward and passing that screen's OK result back to the caller.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.adapter.PrescribeDoneAdapter;
import com.cyvonor.util.WebRequestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescribeConfirmActivity extends BaseActivity {
    @ViewInject(id = R.id.listview) private ListView mListViewPrescribe;

    @ViewInject(click = "click", id = R.id.amount_rl) private RelativeLayout mAmountRL;
    @ViewInject(click = "click", id = R.id.add_common_rl) private RelativeLayout mAddRL;
    @ViewInject(click = "click", id = R.id.usage_rl) private RelativeLayout mUsageRL;
    @ViewInject(click = "click", id = R.id.dosage_rl) private RelativeLayout mDosageRL;
    @ViewInject(click = "click", id = R.id.diagnosis_rl) private RelativeLayout mDiagnosisRL;
    @ViewInject(click = "click", id = R.id.remarks_rl) private RelativeLayout mRemarkRL;
    @ViewInject(click = "click", id = R.id.diagnosis_fee_rl) private RelativeLayout mDiagnosisFeeRL;
    @ViewInject(click = "click", id = R.id.buy_rl) private RelativeLayout mbuyRL;

    @ViewInject(click = "click", id = R.id.toback) private ImageView goBackIV;
    @ViewInject(id = R.id.more_iv) private ImageView mMoreIV;

    @ViewInject(click = "click", id = R.id.amount_tv) private TextView mAmountTV;
    @ViewInject(click = "click", id = R.id.add_common_tv) private TextView mCommonTV;
    @ViewInject(click = "click", id = R.id.usage_tv) private TextView mUsageTV;
    @ViewInject(click = "click", id = R.id.dosage_tv) private TextView mDosageTV;
    @ViewInject(click = "click", id = R.id.diagnosis_tv) private TextView mDiagnosisTV;
    @ViewInject(click = "click", id = R.id.remarks_tv) private TextView mRemarkTV;
    @ViewInject(click = "click", id = R.id.diagnosis_fee_tv) private TextView mDiagnosisFeeTV;

    @ViewInject(id = R.id.background) private View mBackground;
    @ViewInject(id = R.id.bottom_ll) private LinearLayout mBottomLL;

    @ViewInject(click = "click", id = R.id.buy_btn) private Button buyBtn;
    /**
     * The launching Intent, kept so the back button and the buy button can reuse it: it is
     * returned as the result on back and re-targeted at PrescribeLastConfirmActivity on buy, so
     * its original extras travel along with the overwritten ones.
     */
    private Intent intent;
    private String dataJson;
    private String drugType;
    /**
     * Number of doses; 0 means not yet set and is shown as empty text. The buy button requires at
     * least 1.
     */
    private int qty;
    /**
     * Consultation fee, only set from the request-code-7 edit screen; it stays 0 if never entered
     * and is not checked before buying.
     */
    private int inquiryFee;
    private String usage;
    private String dosage;

    private String diagnosis;
    private String remark;
    private int processingWay;
    private String prescriptionName;

    private PrescribeDoneAdapter mPrescribeAdapter;
    /**
     * Drug list read from the "list" extra, shown through the adapter and passed on unchanged on
     * buy.
     */
    private List<Drug> mPrescribeList;
    /**
     * Filled by GetUsageThread and GetDosageThread after onCreate returns; until a fetch succeeds
     * with a non-empty array they stay empty, and the picker click handlers return without opening
     * anything.
     */
    private List<String> usageList;
    private List<String> dosageList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescribe_confirm);
        intent = getIntent();
        // Text extras are normalised to "" when absent so the views and the equals checks in
        // checkContents never see null; drugType is the exception and is left as delivered.
        dataJson = intent.getStringExtra("dataJson");

        diagnosis = intent.getStringExtra("diagnosis");
        processingWay = intent.getIntExtra("processingWay", 0);
        if (diagnosis == null) diagnosis = "";

        remark = intent.getStringExtra("remark");
        if (remark == null) remark = "";

        usage = intent.getStringExtra("usage");
        if (usage == null) usage = "";

        dosage = intent.getStringExtra("dosage");
        if (dosage == null) dosage = "";

        prescriptionName = intent.getStringExtra("prescriptionName");
        if (prescriptionName == null) prescriptionName = "";

        qty = intent.getIntExtra("qty", 0);
        mPrescribeList = (List<Drug>)intent.getSerializableExtra("list");

        drugType = intent.getStringExtra("drugType");
        usageList = new ArrayList<>();
        dosageList = new ArrayList<>();
        // initView needs the extras and the adapter list assigned first, because it sets the texts
        // and runs checkContents on them.
        initView();

        // Both fetches run in parallel and only touch their own list; the UI is not refreshed when
        // they finish, since the lists are read only when the user taps usage or dosage.
        new GetUsageThread().start();
        new GetDosageThread().start();
    }

    private void initView() {
        // For example, qty 3 shows "3付", while the default 0 shows nothing instead of "0付".
        if (qty == 0)
            mAmountTV.setText("");
        else
            mAmountTV.setText(qty + "付");
        mUsageTV.setText(usage);
        mDosageTV.setText(dosage);
        mDiagnosisTV.setText(diagnosis);
        mRemarkTV.setText(remark);
        mCommonTV.setText(prescriptionName);

        mPrescribeAdapter = new PrescribeDoneAdapter(PrescribeConfirmActivity.this, mPrescribeList);
        mListViewPrescribe.setAdapter(mPrescribeAdapter);

        checkContents();
    }

    /**
     * Only recolours the buy button, grey while usage, dosage, quantity or diagnosis is missing
     * and the selector drawable once all four are set. The button stays clickable, and the buy_btn
     * case enforces the same rules with toasts in the same order.
     */
    private void checkContents() {
        if (usage == null || usage.equals("")) {
            buyBtn.setBackgroundColor(getResources().getColor(R.color.line_gray));
            return;
        }

        if (dosage == null || dosage.equals("")) {
            buyBtn.setBackgroundColor(getResources().getColor(R.color.line_gray));
            return;
        }

        if (qty < 1) {
            buyBtn.setBackgroundColor(getResources().getColor(R.color.line_gray));
            return;
        }

        if (diagnosis == null || diagnosis.equals("")) {
            buyBtn.setBackgroundColor(getResources().getColor(R.color.line_gray));
            return;
        }

        buyBtn.setBackgroundResource(R.drawable.btn_selector_buy);
    }

    /**
     * Shared click handler for every view annotated with click = "click". Each text view and its
     * surrounding row map to the same case, and each editor is started with its own request code
     * (1 qty, 2 diagnosis, 3 remark, 4 name, 5 usage, 6 dosage, 7 fee, 27 final step) that
     * onActivityResult switches on.
     */
    public void click(View view) {
        Intent i = new Intent();
        switch (view.getId()) {
            case R.id.amount_tv:
            case R.id.amount_rl :
                // "number" asks the editor for numeric input, because the reply is parsed with
                // Integer.parseInt in onActivityResult.
                i.putExtra("number", true);
                i.putExtra("title", "请输入处方付数");
                i.putExtra("content", "");
                i.setClass(this, EditActivity.class);
                startActivityForResult(i, 1);
                break;

            case R.id.add_common_tv:
            case R.id.add_common_rl :
                i.putExtra("number", false);
                i.putExtra("title", "请输入处方名称");
                i.putExtra("content", prescriptionName);

                i.setClass(this, EditActivity.class);
                startActivityForResult(i, 4);
                break;

            case R.id.usage_tv:
            case R.id.usage_rl :
                // No choices have been fetched yet, so the tap is ignored.
                if (usageList.size() == 0) return;
                i.putExtra("list", (Serializable) usageList);
                i.putExtra("title", "请选择用法");
                // Index of the current usage in the list, or -1 when it is not among the choices.
                // For example, with choices ["a","b"] and usage "b" the picker opens with 1
                // preselected.
                int selection = -1;
                if (usage != null && usageList.contains(usage)) {
                    int size = usageList.size();
                    for (int j = 0; j < size; j++) {
                        if (usage.equals(usageList.get(j))) {
                            selection = j;
                            break;
                        }
                    }
                }
                i.putExtra("selection", selection);
                i.setClass(this, StringSelectActivity.class);
                startActivityForResult(i, 5);
                break;

            case R.id.dosage_tv:
            case R.id.dosage_rl :
                if (dosageList.size() == 0) return;
                i.putExtra("list", (Serializable) dosageList);
                i.putExtra("title", "请选择用量");
                // Same preselection rule as for usage, applied to the dosage list.
                int dsageSelection = -1;
                if (dosage != null && dosageList.contains(dosage)) {
                    int size = dosageList.size();
                    for (int j = 0; j < size; j++) {
                        if (dosage.equals(dosageList.get(j))) {
                            dsageSelection = j;
                            break;
                        }
                    }
                }
                i.putExtra("selection", dsageSelection);
                i.setClass(this, StringSelectActivity.class);
                startActivityForResult(i, 6);
                break;

            case R.id.diagnosis_tv:
            case R.id.diagnosis_rl :
                i.putExtra("number", false);
                i.putExtra("title", "请输入诊断结果");
                i.putExtra("content", diagnosis);
                i.setClass(this, EditActivity.class);
                startActivityForResult(i, 2);
                break;

            case R.id.remarks_tv:
            case R.id.remarks_rl:
                i.putExtra("number", false);
                i.putExtra("title", "请输入备注内容");
                // "isWide" is only sent for the remark editor.
                i.putExtra("isWide", true);
                i.putExtra("content", remark);
                i.setClass(this, EditActivity.class);
                startActivityForResult(i, 3);
                break;

            case R.id.diagnosis_fee_tv:
            case R.id.diagnosis_fee_rl :
                i.putExtra("number", true);
                i.putExtra("title", "请输入诊疗费金额");
                i.putExtra("content", "");
                i.setClass(this, EditActivity.class);
                startActivityForResult(i, 7);
                break;

            case R.id.toback:
                intent.putExtra("usage", usage);
                intent.putExtra("dosage", dosage);
                intent.putExtra("diagnosis", diagnosis);
                intent.putExtra("remark", remark);
                intent.putExtra("qty", qty);
                intent.putExtra("prescriptionName", prescriptionName);

                // Result code 51 rather than RESULT_OK, carrying the edited values so the previous
                // screen can keep them after going back.
                setResult(51, intent);
                finish();
                break;
            // Toggles the bottom panel with a 500 ms vertical slide measured in the panel's own
            // height. Hiding moves it from 0 to 1.0 (down out of view) together with the dim
            // background, and showing moves it from 1 back to 0.
            case R.id.buy_rl:
                if (mBottomLL.getVisibility() == View.VISIBLE) {
                    mBackground.setVisibility(View.GONE);
                    final TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f);

                    translateAnim.setDuration(500);

                    mBottomLL.setAnimation(translateAnim);
                    mBottomLL.setVisibility(View.GONE);
                }
                else {
                    mBackground.setVisibility(View.VISIBLE);
                    final TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0f);
                    translateAnim.setDuration(500);
                    mBottomLL.setVisibility(View.VISIBLE);
                    mBottomLL.setAnimation(translateAnim);
                }
                break;
            case R.id.buy_btn:
                // Each failed check shows a toast naming the first missing field and stops before
                // anything is forwarded.
                if (usage == null || usage.equals("")) {
                    Toast.makeText(this, "请输入用法", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (dosage == null || dosage.equals("")) {
                    Toast.makeText(this, "请输入用量", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (qty < 1) {
                    Toast.makeText(this, "请输入处方付数", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (diagnosis == null || diagnosis.equals("")) {
                    Toast.makeText(this, "请输入诊断结果", Toast.LENGTH_SHORT).show();
                    return;
                }

                this.intent.putExtra("dataJson", dataJson);   // 处方详情Json

                this.intent.putExtra("usage", usage);   // 用法
                this.intent.putExtra("dosage", dosage);   // 用量
                this.intent.putExtra("diagnosis", diagnosis);   // 诊断
                this.intent.putExtra("remark", remark);   // 备注
                this.intent.putExtra("qty", qty);   // 付数
                this.intent.putExtra("inquiryFee", inquiryFee);
                this.intent.putExtra("list",(Serializable)mPrescribeList);
                this.intent.putExtra("prescriptionName", prescriptionName);
                this.intent.putExtra("processingWay", processingWay);
                // "common" is true exactly when a prescription name has been entered.
                this.intent.putExtra("common", (prescriptionName == null || prescriptionName.length() <= 0) ? false : true);
                this.intent.setClass(this, PrescribeLastConfirmActivity.class);

                // Request code 27 lets onActivityResult pass the final screen's result straight
                // back to this screen's caller.
                startActivityForResult(intent, 27);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled editors and replies without data leave all fields untouched.
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case 1:
                String content1 = data.getStringExtra("content");
                if (content1 != null && content1.length() > 0) {
                    try {
                        // If the text does not parse, qty keeps its previous value and that value
                        // is still written to the view. For example, a first entry "abc" shows
                        // "0付".
                        qty = Integer.parseInt(content1);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    mAmountTV.setText(qty + "付");
                }
                // Quantity, diagnosis, usage and dosage feed checkContents, so their cases re-run
                // it; remark, name and fee do not affect the buy button.
                checkContents();
                break;

            case 2:
                diagnosis = data.getStringExtra("content");
                if (diagnosis == null) diagnosis = "";
                mDiagnosisTV.setText(diagnosis);
                checkContents();
                break;

            case 3:
                remark = data.getStringExtra("content");
                if (remark == null) remark = "";
                mRemarkTV.setText(remark);
                break;

            case 4:
                prescriptionName = data.getStringExtra("content");
                if (prescriptionName == null) prescriptionName = "";
                mCommonTV.setText(prescriptionName);
                break;

            case 5:
                usage = data.getStringExtra("content");
                if (usage == null) usage = "";
                mUsageTV.setText(usage);
                checkContents();
                break;

            case 6:
                dosage = data.getStringExtra("content");
                if (dosage == null) dosage = "";
                mDosageTV.setText(dosage);
                checkContents();
                break;

            case 7:
                String content7 = data.getStringExtra("content");
                if (content7 != null && content7.length() > 0) {
                    try {
                        // Same parse rule as quantity: on failure the old fee, 0 by default, is
                        // shown with "元".
                        inquiryFee = Integer.parseInt(content7);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    mDiagnosisFeeTV.setText(inquiryFee + "元");
                }
                break;
            case 27:
                // The final screen finished with OK, so its data is forwarded upward and this
                // screen closes too.
                setResult(RESULT_OK, data);
                finish();
                break;
        }

    }

    /**
     * Posts drugType and processingWay to the usage endpoint and reads the response's "usages"
     * string array into usageList. The list is replaced only when the array has at least one
     * entry, so an empty reply, a missing key or any exception leaves the earlier contents, which
     * start empty.
     */
    private class GetUsageThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("drugType", drugType);
                Log.e("drugType",drugType);
                params.put("processingWay", processingWay + "");
                Log.e("processingWay", "" + processingWay);
                // synPost is a blocking call, which is why it runs on this thread and not on the
                // main thread.
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/getUsageInfo.action", params);
                if (json != null && json.length() > 0) {
                    Log.e("获取Usage返回值", json);
                    JSONObject paraJson = new JSONObject(json);
                    JSONArray usagesArray =  paraJson.getJSONArray("usages");
                    int count = usagesArray.length();
                    if (count > 0) {
                        usageList.clear();
                        for ( int i = 0; i < count; i++ ) {
                            usageList.add(usagesArray.getString(i));
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Same request as GetUsageThread but against the dosage endpoint. It also reads the "usages"
     * array from the reply and replaces dosageList only when that array is non-empty.
     */
    private class GetDosageThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("drugType", drugType);
                Log.e("drugType",drugType);
                params.put("processingWay", processingWay + "");
                Log.e("processingWay", "" + processingWay);
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.pharmacy.example/gateway/getDosageInfo.action", params);
                if (json != null && json.length() > 0) {
                    Log.e("获取Dosage返回值", json);
                    JSONObject paraJson = new JSONObject(json);
                    // The dosage reply is read under the "usages" key as well.
                    JSONArray usagesArray =  paraJson.getJSONArray("usages");
                    int count = usagesArray.length();
                    if (count > 0) {
                        // Clearing only after a non-empty array has been parsed keeps the previous
                        // choices when the server returns none.
                        dosageList.clear();
                        for ( int i = 0; i < count; i++ ) {
                            dosageList.add(usagesArray.getString(i));
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
