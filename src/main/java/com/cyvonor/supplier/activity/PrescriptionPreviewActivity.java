/*
 * Shows a read-only preview of a prescription passed in the launching intent and submits it to the
 * server once the doctor's signature is confirmed. onCreate copies the Prescription's fields into
 * activity fields, which then feed both the preview views and the form parameters that
 * AddPrescriptionThread posts. Tapping send starts checkDoctorSignThread, and its outcome reaches
 * MyHandler on the main thread, which either submits directly or opens SignatureActivity first.
 * When no patient was chosen beforehand, a bottom option sheet picks the send way (app patient
 * list, WeChat mini-program share, or pay by doctor), and afterSubmitPrescription routes to the
 * matching screen after the server answers with errorCode ACK. A broadcast receiver registered in
 * onCreate and removed in onDestroy ends the flow when a WeChat share reports success.
 */
package com.cyvonor.supplier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.supplier.adapter.DrugSelectedGridAdapter;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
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

public class PrescriptionPreviewActivity extends BaseActivity {
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;
    @ViewInject(id = R.id.rl_prescription_send, click = "click")
    private RelativeLayout prescriptionSendRL;
    @ViewInject(id = R.id.tv_qty)
    private TextView qtyET;
    @ViewInject(id = R.id.tv_prescription_sumary)
    private TextView summaryTV;
    @ViewInject(id = R.id.gv_drugs)
    private GridView drugsGV;
    @ViewInject(id = R.id.tv_diagnosis)
    private TextView diagnosisTV;
    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;
    @ViewInject(id = R.id.tv_totalPrice)
    private TextView totalPriceTV;
    @ViewInject(id = R.id.tv_memo)
    private TextView memoToClinicTV;
    @ViewInject(id = R.id.tv_processing_way)
    private TextView processingWayTV;
    @ViewInject(id = R.id.tv_prescription_name)
    private TextView prescriptionNameTV;
    @ViewInject(id = R.id.tv_inquiry_fee)
    private TextView inquiryFeeTV;
    @ViewInject(id = R.id.tv_usage)
    private TextView usageTV;
    @ViewInject(id = R.id.rl_usage)
    private RelativeLayout usageRL;
    @ViewInject(id = R.id.tv_dosage)
    private TextView dosageTV;
    @ViewInject(id = R.id.rl_dosage)
    private RelativeLayout dosageRL;
    @ViewInject(id = R.id.rl_patient_info)
    private RelativeLayout patientInfoRL;
    @ViewInject(id = R.id.tv_doctor_advice)
    private TextView memoTV;
    @ViewInject(id = R.id.tv_take_medicine_time)
    private TextView takeTimeTV;
    @ViewInject(id = R.id.rl_processing_way)
    private RelativeLayout processiongWayRL;
    @ViewInject(id = R.id.rl_qty)
    private RelativeLayout qtyRL;
    @ViewInject(id = R.id.rl_prescription_name)
    private RelativeLayout prescriptionNameRL;
    @ViewInject(id = R.id.ll_line1)
    private LinearLayout line1RL;
    
    /**
     * Holds this activity, set at the start of onCreate, and is used later for preferences,
     * intents and toasts.
     */
    private Context context;
    private SharedPreferences sharedata;
    private Doctor doctor;
    private String doctorAccountNo;
    private String patientAccountNo;
    private String fullname;// 病人姓名
    private String mobile;// 病人手机号码
    private String age;
    private String sex;
    private String qty;
    private String usage;
    private String dosage;
    private String inquiryFee;
    private String diagnosis;
    private String memoToClinic;
    private Prescription pp;
    List<Drug> drugList = null;
    private DrugSelectedGridAdapter drugSelectedAdapter;
    /**
     * Stays 0 in this class and is sent as text in the good parameter.
     */
    private int good = 0;
    private String processingWay;
    private String relatedOrderNo;
    private Intent intent;
    private String zwType;
    /**
     * When true, the patient row is hidden and submitting first asks how to send, through
     * showSendOption.
     */
    private boolean unSelectPatient;
    private IWXAPI weixinAPI;// 微信
    private PrescriptionSendByWXSuccessReceiver wxReceiver;// 微信
    private String totalPrice = "0.0";
    private int drugQty = 0;
    private String drugType;
    /**
     * Set to "" for the app and WeChat routes and to "3" for pay by doctor, then posted as
     * addByPatient.
     */
    private String addByPatient = "";
    /**
     * One of "", "weixin", "app" or "payByDoctor"; afterSubmitPrescription uses it to choose the
     * screen that follows a successful submit.
     */
    private String sendWay;
    /**
     * Drug list serialized once in onCreate and posted unchanged as dataJson.
     */
    private String dataJson;
    private String recordContent;
    private String remark;// 备注
    private String unitPrice = "0.0";
    private String takeMedicineTime;
    private String doctorAdvice;
    private String prescriptionName;
    private String fuliao;
    private String discount;
    private Boolean notifyByApp;// 是否通知APP患者
    /**
     * Filled from the server reply; once it is non-blank, choosing WeChat again re-shares instead
     * of submitting a second time.
     */
    private String newPrescriptionId;
    /**
     * Kept from the submit reply and handed to the finish page as a JSON string.
     */
    private JSONArray expressInfoArr = null;//返回的邮寄信息列表
    private String orderNo;
    /**
     * Created in onCreate before any worker thread can post to it, because both threads send their
     * results through it.
     */
    private MyHandler handler;
    private DialogLoading dialog_load;
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescription_preview);
        // Must exist before initGridView, which passes it to the drug adapter.
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // The cached doctor JSON is keyed by "doctor" plus the login name; for a login "d01" the
        // key is "doctord01".
        String jDoctor = sharedata.getString("doctor" + doctorAccountNo, "");
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // An empty string means no cached doctor, and a parse failure is only logged, so in both
        // cases doctor stays null.
        if (!jDoctor.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(jDoctor, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        sendWay = "";
        intent = getIntent();
        // The prescription extra is read without a null check; every field below comes from it.
        pp = (Prescription) intent.getSerializableExtra("prescription");
        drugList = pp.getItems();
        dataJson = JsonUtil.getDrugJson(drugList);
        if (drugList != null)
            drugQty = drugList.size();
        else
            drugQty = 0;
        // A true flag hides both the patient row and its divider line.
        unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);
        if (unSelectPatient) {
            patientInfoRL.setVisibility(View.GONE);
            line1RL.setVisibility(View.GONE);
        }
        relatedOrderNo = intent.getStringExtra("relatedOrderNo");
        discount = intent.getStringExtra("discount");
        patientAccountNo = pp.getPatientAccountNo();
        fullname = pp.getFullname();
        mobile = pp.getMobile();
        sex = pp.getSex();
        age = pp.getAge();
        usage = pp.getUsage();
        dosage = pp.getDosage();
        diagnosis = pp.getDiagnosis();
        remark = pp.getMemo();
        unitPrice = pp.getUnitPrice();
        
        totalPrice = pp.getTotalPrice();
        
        // Empty text is displayed as "--"; AddPrescriptionThread turns these placeholders back
        // into "" before posting.
        if (UtilString.isEmpty(remark)) {
            remark = "--";
        }
        prescriptionName = pp.getPrescriptionName();
        drugType = pp.getDrugType();
        // Concatenating with "" turns the code into text, so a null code becomes "null" and
        // matches none of the cases below.
        processingWay = pp.getProcessingWay() + "";
        takeMedicineTime = pp.getTakeMedicineTime();
        doctorAdvice = pp.getDoctorAdvice();
        fuliao = pp.getFuliao();
        if (UtilString.isBlank(takeMedicineTime))
            takeMedicineTime = "--";
        if (UtilString.isBlank(doctorAdvice))
            doctorAdvice = "--";
        // Maps processing codes 0, 1, 2, 3, 6 and 7 to display labels; any other code leaves the
        // label empty.
        String processWay = "";
        if (processingWay.equals("0"))
            processWay = "汤剂";
        else if (processingWay.equals("1"))
            processWay = "水丸";
        else if (processingWay.equals("2"))
            processWay = "散剂";
        else if (processingWay.equals("3"))
            processWay = "膏方";
        else if (processingWay.equals("6"))
            processWay = "大蜜丸";
        else if (processingWay.equals("7"))
            processWay = "小蜜丸";
        // qty and inquiryFee are held as text because they are shown with unit suffixes and posted
        // as string parameters.
        qty = pp.getQty() + "";
        inquiryFee = pp.getInquiryFee() + "";
        // Counts the items again; initSummary shows this count.
        drugQty = pp.getItems().size();
        // A broadcast with this action, sent after a WeChat share succeeds, makes the receiver
        // call gotoFinishPage.
        IntentFilter filter = new IntentFilter();
        filter.addAction("prescription_send_to_wx_success");
        wxReceiver = new PrescriptionSendByWXSuccessReceiver();
        registerReceiver(wxReceiver, filter);
        // Runs after drugQty, unitPrice and totalPrice are set above, because it formats and shows
        // all three.
        initSummary();
        initGridView();
        
        // Joins the non-empty parts with commas; fullname "A", sex "M", age "30" and an empty
        // mobile give "A,M,30岁".
        String patientInfo = fullname;
        if (!TextUtils.isEmpty(sex))
            patientInfo += "," + sex;
        if (!TextUtils.isEmpty(age))
            patientInfo += "," + age + "岁";
        if (!TextUtils.isEmpty(mobile))
            patientInfo += "," + mobile;
        patientInfoTV.setText(patientInfo);
        diagnosisTV.setText(diagnosis);
        qtyET.setText(qty + "剂");
        inquiryFeeTV.setText(inquiryFee + "元");
        takeTimeTV.setText(takeMedicineTime != null ? takeMedicineTime : "");
        String memo = doctorAdvice;
        // Advice longer than 15 characters is cut to its first 15 followed by "..."; the full text
        // is still what gets posted.
        if (memo != null && memo.length() > 15) {
            memo = memo.substring(0, 15) + "...";
        }
        memoTV.setText(memo != null ? memo : "");
        String memo1 = remark;
        if (memo1 != null && memo1.length() > 15) {
            memo1 = memo1.substring(0, 15) + "...";
        }
        memoToClinicTV.setText(memo1 != null ? memo1 : "");
        processingWayTV.setText(processWay);
        dosageTV.setText(dosage);
        usageTV.setText(usage);
        if (UtilString.isEmpty(prescriptionName))
            prescriptionNameTV.setText("--");//处方名称
        else
            prescriptionNameTV.setText(prescriptionName);
        // ZY keeps every row, KLJ hides only the processing row, and any other type also hides
        // usage, dosage and quantity, clearing usage and dosage and fixing qty to "1" so the
        // posted request carries those values.
        if (!drugType.equals("ZY")) {
            if (drugType.equals("KLJ")) {
                processiongWayRL.setVisibility(View.GONE);
            } else {
                usage = "";
                dosage = "";
                qty = "1";
                processiongWayRL.setVisibility(View.GONE);
                usageRL.setVisibility(View.GONE);
                dosageRL.setVisibility(View.GONE);
                qtyRL.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Builds the drug adapter and gives the grid an explicit pixel height equal to the summed row
     * heights, so every row is laid out at once.
     */
    private void initGridView() {
        boolean drugEditable = true;
        drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList, drugType, true, drugEditable, handler);
        drugsGV.setAdapter(drugSelectedAdapter);
        int numColumns = 1;
        // Two columns for ZY and KLJ drugs, one column for any other type.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            numColumns = 2;// 设置gridview的列数
        }
        drugsGV.setNumColumns(numColumns);
        int totalHeight = 0;
        // Steps by the column count so each row is counted once, using its first item's height; 5
        // items in 2 columns visit i = 0, 2 and 4, which makes 3 rows.
        for (int i = 0; i < drugSelectedAdapter.getCount(); i = i + numColumns) {// 每行取一个item的高度
            // From KitKat on, item views are measured; earlier systems add a fixed 50 per row for
            // ZY and KLJ and 425 per row for other types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 计算每行item的高度
                View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
                if (listItem != null) {
                    // A measure spec of 0 is UNSPECIFIED with size 0, so the item reports its
                    // natural size.
                    listItem.measure(0, 0);// 计算子项View的宽高
                    totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
                }
            } else {
                if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                    totalHeight += 50;
                } else {
                    totalHeight += 425;// 当系统为4.4之前时，直接使用固定高度
                }
            }
        }
        ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
        params.height = totalHeight;
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
        drugsGV.setLayoutParams(params);
    }
    /**
     * 处方提交之后根据发送方式跳转
     * 
     * @param jsonStr
     */
    private void afterSubmitPrescription(String jsonStr) {
        // The loading dialog is hidden first so it closes on every path, including the early
        // returns below.
        hideLoadingDialog();
        // An empty reply or one without errorCode ends here silently, with no toast and no
        // navigation.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
            if (!jsonObject.has("errorCode"))
                return;
            String type = jsonObject.getString("errorCode");
            // Any errorCode other than ACK shows the server's message and stays on this screen.
            if (!"ACK".equals(type)) {
                Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            // notifyByApp, totalPrice, createdOn and expressInfo are read with getters that throw
            // JSONException when a key is missing; the catch below then skips the navigation.
            notifyByApp = jsonObject.getBoolean("notifyByApp");
            totalPrice = jsonObject.getString("totalPrice");
            String prescriptionCreatedOn = jsonObject.getString("createdOn");//新增处方的时间(服务器生成)
            
            // The prescription id and order number are optional in the reply and keep their
            // earlier values when absent.
            if (jsonObject.has("patientPrescriptionId")) {
                newPrescriptionId = jsonObject.getString("patientPrescriptionId");
            }
            if (jsonObject.has("orderNo")) {
                orderNo = jsonObject.getString("orderNo");
            }

            // The server's creation time is written into pp so the finish page receives it with
            // the prescription.
            pp.setCreatedOn(prescriptionCreatedOn);
            //保存返回的邮寄信息
            expressInfoArr = jsonObject.getJSONArray("expressInfo");
            if(notifyByApp!=null&&notifyByApp){
            }else {
            }
            
            // The route follows sendWay: WeChat shares a mini-program card, pay by doctor opens
            // the order detail with request code 21, and any other value goes to the finish page.
            if (sendWay.equals("weixin")) {
                gotoSharePage();
            } else if (sendWay.equals("payByDoctor")) {
                // Reuses the launching intent, so its extras, including the prescription, travel
                // along with the new id and order number.
                intent.setClass(this, PrescriptionOrderDetailActivity.class);
                intent.putExtra("prescriptionId", newPrescriptionId);
                intent.putExtra("orderNo", orderNo);
                startActivityForResult(intent, 21);
            } else {
                gotoFinishPage();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports RESULT_OK to the caller, opens the finish page with the updated prescription and
     * express info (empty text when none), and closes this preview.
     */
    private void gotoFinishPage() {
        Intent tempIntent = new Intent(this, PrescriptionFinishedActivity.class);
        tempIntent.putExtra("unSelectPatient", unSelectPatient);
        tempIntent.putExtra("latestPrescription", pp);
        tempIntent.putExtra("expressInfo", expressInfoArr!=null?expressInfoArr.toString():"");
        setResult(RESULT_OK);
        startActivity(tempIntent);
        finish();
    }

    /**
     * Reached through handler message 1; a null total becomes "", which fails to parse and stays
     * unchanged, and initSummary then writes the total label again.
     */
    private void afterPriceLoaded() {
        if (totalPrice == null)
            totalPrice = "";
        try {
            totalPrice = NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2) + "";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String showText = "合计：" + totalPrice + "元";
        totalPriceTV.setText(showText);
        initSummary();
    }

    /**
     * Formats unitPrice and totalPrice to two decimals with NumberUtils.numberFormat; text that
     * does not parse is only logged and kept as it was.
     */
    private void initSummary() {
        if (unitPrice == null)
            unitPrice = "0.0";
        try {
            unitPrice = NumberUtils.numberFormat(Double.parseDouble(unitPrice), 2) + "";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String showText = "";
        // ZY and KLJ show the drug count with the per-dose price, for example 12 drugs as
        // "（共计12味药，每剂…元）"; other types show only the count.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            showText = "（共计" + drugQty + "味药，每剂" + unitPrice + "元）";
        } else {
            showText = "（共计" + drugQty + "种药）";
        }

        summaryTV.setText(showText);
        if (totalPrice == null)
            totalPrice = "0.0";
        try {
            totalPrice = NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2) + "";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        totalPriceTV.setText(totalPrice + "元");
    }

    /**
     * Runs the signature check off the main thread; an ACK reply posts message 4 (submit), and any
     * other reply or any exception, including a null result, posts message 5 (open signing).
     */
    private class checkDoctorSignThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                WebRequestUtils mWebRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String result = mWebRequestUtils.synPost("https://m.rx-service.example/gateway/checkDoctorSign.action", params);
                Log.e("请求返回", result);
                JSONObject object = new JSONObject(result);
                if (object.has("errorCode")) {
                    String type = object.getString("errorCode");
                    if (type != null && type.equals("ACK")) {
                        handler.sendEmptyMessage(4);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(5);
            super.run();
        }
    }

    /**
     * Bound through the click attribute of ViewInject on the back and send views.
     */
    public void click(View v) {
        switch (v.getId()) {
        case R.id.rl_prescription_send:
            new checkDoctorSignThread().start();
            break;
        case R.id.toback:
            finish();
            break;

        }

    }
    
    /**
     * Request code 5 brings the signature result back to onActivityResult.
     */
    private void gotoSign() {
        Intent intent = new Intent();
        intent.setClass(context, SignatureActivity.class);
        intent.putExtra("fromActivity", "prescription");
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled screen leaves the state
        // unchanged.
        if (resultCode == RESULT_OK) {
            // A non-empty signature picture lets submission continue; an empty one only shows a
            // toast.
            if (requestCode == 5) {// 签名返回
                String pic = data.getStringExtra("doctorSignPic");
                if (!TextUtils.isEmpty(pic)) {
                    submitPrescription();
                } else {
                    Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 11) {
                if (data != null) {
                    String type = data.getStringExtra("content");
                    if (!TextUtils.isEmpty(type)) {
                        if (type.equals("微信患者")) {
                            // The WeChat route clears the patient fields so the prescription is
                            // posted without a patient; it submits only while no prescription id
                            // exists, otherwise it re-shares the existing one.
                            if (UtilString.isBlank(newPrescriptionId)) {
                                patientAccountNo = "";
                                fullname = "";
                                mobile = "";
                                sex = "";
                                age = "";
                                sendWay = "weixin";
                                addByPatient = "";
                                showLoadingDialog("发送中");
                                new AddPrescriptionThread().start();
                            } else {
                                gotoSharePage();
                            }
                        } else if (type.equals("APP患者")) {
                            sendWay = "app";
                            addByPatient = "";
                            intent.setClass(this, PatientListActivity.class);
                            intent.putExtra("pickPatient", 1);
                            startActivityForResult(intent, 20);
                        } else if (type.equals("代客支付")) {
                            sendWay = "payByDoctor";
                            patientAccountNo = "";
                            fullname = "";
                            mobile = "";
                            sex = "";
                            age = "";
                            addByPatient = "3";
                            showLoadingDialog("发送中");
                            new AddPrescriptionThread().start();
                        }
                    }
                }
            } else if (requestCode == 20) {
                Patient pickedPatient = (Patient) data.getSerializableExtra("patient");
                if (pickedPatient != null) {
                    patientAccountNo = pickedPatient.getAccountNo();// 病人的AccountNo
                    fullname = pickedPatient.getFullName();
                    mobile = pickedPatient.getMobile();
                    sex = pickedPatient.getSex();
                    age = pickedPatient.getAge() != null ? pickedPatient.getAge() + "" : "";
                    showLoadingDialog("发送中");
                    new AddPrescriptionThread().start();
                } else {
                    Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shares the new prescription as a WeChat mini-program card whose path carries the
     * prescription id and order number; doctor must have been loaded in onCreate because its name
     * forms the title.
     */
    private void gotoSharePage() {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "https://m.rx-service.example/p/" + newPrescriptionId;
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID"; // 小程序原始id
        miniProgramObj.path = "pages/prescription/prescriptionDetail/prescriptionDetail?"
                + "preId=" + newPrescriptionId
                + "&orderNo=" + orderNo
        ;
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = doctor.getName()+"医生给您开了一张处方";
        msg.description = "";
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.weixin_chufang_share);
        Bitmap thumbBmp = bmp;
        msg.thumbData = UtilString.bmpToByteArray(thumbBmp, true); // 小程序消息
                                                                   // 封面图片

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "webpage" followed by the current time in milliseconds, which keeps
        // successive requests apart.
        req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标示一个请求
        req.message = msg;
        req.scene = 0;

        // 向微信发送请求
        weixinAPI.sendReq(req);
    }

    /**
     * A null type yields the milliseconds alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
     * messages that arrive after it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionPreviewActivity> mActivity;

        MyHandler(PrescriptionPreviewActivity activity) {
            mActivity = new WeakReference<PrescriptionPreviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescriptionPreviewActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Message codes: 1 shows the loaded price, 2 handles the submit reply, 3 shows a
            // network error, 4 submits after a confirmed signature, and 5 opens signing.
            switch (msg.what) {
            case 1:
                theActivity.afterPriceLoaded();
                break;

            case 2:
                String resultJsonStr = msg.getData().getString("resultJsonStr");
                theActivity.afterSubmitPrescription(resultJsonStr);
                break;
            case 3:
                theActivity.hideLoadingDialog();
                Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                break;
            case 4:// 检测到用户绑定了签名
                theActivity.submitPrescription();
                break;
            case 5:// 检测到用户未绑定签名
                theActivity.gotoSign();
                break;
            }
        }
    }

    /**
     * With a patient already set it posts right away; otherwise it first asks how the prescription
     * should be sent.
     */
    private void submitPrescription() {
        if (unSelectPatient) {
            showSendOption();            
        } else {
            showLoadingDialog("提交中");
            new AddPrescriptionThread().start();
        }
    }
    /**
     * Opens the option sheet with request code 11 and a bottom slide-in animation.
     */
    private void showSendOption() {
        Intent tempIntent = new Intent();
        tempIntent.putExtra("title", "发送给");
        tempIntent.putExtra("options", genSelectOptions());
        tempIntent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(tempIntent, 11);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * The labels built here must equal the strings that onActivityResult compares for code 11.
     */
    private ArrayList<OptionVO> genSelectOptions() {
        ArrayList<OptionVO> options = new ArrayList<OptionVO>();
        options.add(new OptionVO("APP患者","app"));
        options.add(new OptionVO("微信患者","weixin"));
        options.add(new OptionVO("代客支付","payByDoctor"));
        return options;
    }

    /**
     * An inner class, so it calls gotoFinishPage on the activity that registered it.
     */
    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("处方分享微信患者", "成功");
            gotoFinishPage();
        }
    }
    // 新建或修改的处方提交
    private class AddPrescriptionThread extends Thread {
        /**
         * Builds the form from the activity fields on a worker thread, posts it with a blocking
         * request, and returns the raw reply as message 2 or a fixed error text as message 3.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                // Patient fields may be null or cleared by the send-option routes, so null is
                // posted as "".
                params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
                params.put("mobile", mobile != null ? mobile : "");
                params.put("fullName", fullname != null ? fullname : "");
                params.put("sex", sex != null ? sex : "");
                params.put("age", age != null ? age : "");
                params.put("doctorPrescriptionId", "");
                params.put("hospitalId", "");
                params.put("qty", qty + "");
                params.put("usage", usage);
                params.put("dosage", dosage);
                params.put("diagnosis", diagnosis);
                params.put("recordContent", recordContent);
                params.put("memo", remark);
                params.put("drugType", drugType);
                params.put("inquiryFee", inquiryFee + "");
                // The processing way is sent only for ZY prescriptions.
                if (drugType != null && drugType.equals("ZY"))
                    params.put("processingWay", processingWay + "");
                params.put("good", good + "");
                params.put("zwType", zwType);
                
                // The "--" placeholders from onCreate are written back into the fields as "", so a
                // later resubmission also posts "".
                if (doctorAdvice.equals("--"))
                    doctorAdvice = "";
                if ("--".equals(prescriptionName))
                    prescriptionName = "";
                if (takeMedicineTime.equals("--"))
                    takeMedicineTime = "";
                if (remark.equals("--"))
                    remark = "";
                
                params.put("prescriptionName", (prescriptionName != null ? prescriptionName : ""));

                params.put("dataJson", dataJson);

                params.put("takeMedicineTime", takeMedicineTime);
                params.put("doctorAdvice", doctorAdvice);
                params.put("relatedOrderNo", relatedOrderNo != null ? relatedOrderNo : "");
                params.put("addByPatient", addByPatient);
                params.put("discount", discount != null ? discount : "");// 优惠
                params.put("fuliao", fuliao != null ? fuliao : "");// 辅料

                WebRequestUtils mWebRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                // synPost blocks until the reply arrives, so this call has to stay off the main
                // thread.
                String result = mWebRequestUtils.synPost("https://m.rx-service.example/gateway/addPrescriptionV2.action", params);
                Log.e("请求返回", result);
                // 发送消息通知界面
                Message msg2 = handler.obtainMessage(2);
                msg2.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg2);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, whether from the network or from logging a null reply, ends up as
                // the same generic error message.
                Message msg2 = handler.obtainMessage(3);
                msg2.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg2);
                super.run();
            }
        }
    }

    /**
     * Dismisses the dialog and unregisters the WeChat receiver, nulling it so a repeated call
     * skips it; errors are swallowed so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (dialog_load != null)
                dialog_load.dismiss();
            if (wxReceiver != null) {
                unregisterReceiver(wxReceiver);
                wxReceiver = null;
            }
        } catch (Exception e) {
            System.out.println("myDialog取消，失败！");
        }
        super.onDestroy();
    }
}
