/*
 * Shows one supplier quote order and drives its two server actions: submitting prices (or
 * accepting the order) and submitting a tracking number. onCreate takes the order from the
 * launching intent when present, renders it with initView, then starts two background threads that
 * fetch the order detail and the courier list and post each reply to MyHandler, which calls back
 * into the activity on the main thread. initView chooses the visible panels from the drug type and
 * order status, and initGridView sizes the drug grid to fit inside the scroll view. Bottom-sheet
 * pickers and a scanner return through onActivityResult, updating the drug row in currentItem or
 * the courier and tracking fields that the submit threads later send.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.QuotedOrder;
import com.cyvonor.model.QuotedOrderItem;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.DrugQuotedGridAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.example.qrcode.ScannerActivity;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 报价单明细
 */
public class QuotedOrderDetailActivity extends BaseActivity {

    // 报价单ID
    private String quotedId;
    // 登录账号
    private String fromAccountNo;
    /**
     * Preferences file "data", read once in onCreate for the login name that every request sends
     * as fromAccountNo.
     */
    private SharedPreferences sharedata;
    /**
     * Order on screen: taken from the intent extra at start, then replaced by the server copy when
     * the detail reply arrives. initGridView, click and the submit paths dereference it, so they
     * rely on it being set by then.
     */
    private QuotedOrder quotedOrder;
    /**
     * Target for every worker-thread reply and every drug-row event; it is built in onCreate
     * before any thread starts, so the threads never see it unset.
     */
    private QuotedOrderDetailActivity.MyHandler handler;
    private String dataJson;
    private Intent intent;
    /**
     * Local database handle, opened in onCreate with schema version 4 and an upgrade listener.
     */
    private FinalDb finalDb;

    /**
     * Page scroll container; initGridView scrolls it back to the top after it resizes the grid.
     */
    @ViewInject(id = R.id.scrollView1)
    private ScrollView scrollView;
    // 单号
    @ViewInject(id = R.id.tv_quoted_id)
    private TextView quotedIdTV;
    // 询价时间
    @ViewInject(id = R.id.tv_date)
    private TextView dateTV;
    // 询价状态
    @ViewInject(id = R.id.tv_status)
    private TextView statusTV;
    // 药品类型
    @ViewInject(id = R.id.tv_drug_type)
    private TextView drugTypeTV;
    // 总数量
    @ViewInject(id = R.id.tv_drug_qty)
    private TextView totalQtyTV;
    // 手术
    @ViewInject(id = R.id.tv_operation)
    private TextView operationTV;
    // 特殊备注
    @ViewInject(id = R.id.tv_memo)
    private TextView memoTV;
    // 药品明细
    @ViewInject(id = R.id.gv_drugs)
    private GridView drugsGV;
    /**
     * Rebuilt on each initGridView call over drugList; it is given handler so a row can post codes
     * 12 and 13 with its position.
     */
    private DrugQuotedGridAdapter drugSelectedAdapter;
    // 效期标识
    @ViewInject(id = R.id.tv_expired_lab)
    private TextView expiredLabTV;
    // 快递提示
    @ViewInject(id = R.id.tv_express_tips)
    private TextView expressTipsTV;

    // 快递费
    @ViewInject(id = R.id.rl_delivery_fee)
    private RelativeLayout deliveryFeeRL;
    /**
     * Delivery fee input, shown only for ZCY orders; for those its text must be non-blank before a
     * quote is sent as deliveryFee.
     */
    @ViewInject(id = R.id.et_delivery_fee)
    private EditText deliverFeeET;
    // 提交报价/接单按钮标题
    @ViewInject(id = R.id.tv_submit_name)
    private TextView submitNameTV;
    // 提交按钮
    @ViewInject(click = "click", id = R.id.rl_submit)
    private RelativeLayout submitRL;
    // 报价总价格
    @ViewInject(id = R.id.rl_total_price)
    private RelativeLayout totalPriceRL;
    /**
     * Total shown whenever status is not 0; initView fills it from the quoted price.
     */
    @ViewInject(id = R.id.tv_total_price)
    private TextView totalPriceTV;
    @ViewInject(id = R.id.ll_express_info)
    private LinearLayout expressInfoLL;

    @ViewInject(id = R.id.ll_opt_info)
    private LinearLayout optInfoLL;
    // 联系人
    @ViewInject(id = R.id.rl_contact_name)
    private RelativeLayout contactNameRL;
    @ViewInject(click = "click", id = R.id.tv_contact_name)
    private TextView contactNameTV;
    // 联系电话
    @ViewInject(id = R.id.rl_contact_mobile)
    private RelativeLayout contactMobileRL;
    @ViewInject(click = "click", id = R.id.tv_contact_mobile)
    private TextView contactMobileTV;
    // 一键复制
    @ViewInject(id = R.id.rl_contact_copy)
    private RelativeLayout contactCopyRL;
    /**
     * Tapping copies addressInfo (contact name, mobile and address) to the clipboard.
     */
    @ViewInject(click = "click", id = R.id.tv_address_scan)
    private TextView addressScanTV;
    // 联系地址
    @ViewInject(click = "click", id = R.id.tv_address)
    private TextView addressTV;
    // 底部菜单
    @ViewInject(id = R.id.rl_bottom_menu)
    private RelativeLayout bottomMenuRL;
    // 联系信息
    @ViewInject(id = R.id.ll_contact_info)
    private LinearLayout contactInfoLL;
    // 联系客服
    @ViewInject(click = "click", id = R.id.tv_contact_cs)
    private TextView contactCSTV;
    // 返回按钮
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    // 分享按钮点击触发
    @ViewInject(click = "click", id = R.id.share_iv)
    private ImageView shareIV;
    /**
     * Drug type code, with a blank value treated as "ZCY". It selects the visible panels, the
     * submit label, the grid column count and whether updateQuotedOrder validates prices.
     */
    private String drugType;
    // 快递公司
    private ArrayList<OptionVO> expressList = new ArrayList<>();
    /**
     * Opens the courier picker (request code 21).
     */
    @ViewInject(click = "click", id = R.id.rl_express_company)
    private RelativeLayout expressCompanyRL;
    @ViewInject(id = R.id.tv_express_company)
    private TextView expressCompanyTV;
    /**
     * Tracking number input, filled by hand, from the loaded order, or from the scanner result
     * (request code 100).
     */
    @ViewInject(id = R.id.et_express_no)
    private EditText expresNoET;
    @ViewInject(click = "click", id = R.id.tv_express_scan)
    private TextView expressScanTV;
    @ViewInject(id = R.id.rl_express_scan)
    private RelativeLayout expressScanRL;

    // 药品列表JSON
    private String drugJsonStr = "";
    // 当前设置的药品ID
    private String currentDrugId = "";
    /**
     * Drug row picked through handler code 12 or 13; the expiry or stock picker result is written
     * into this object, which is also the element held in drugList.
     */
    private QuotedOrderItem currentItem = null;
    /**
     * Prices joined as "itemId,price" pairs separated by ";"; built on the main thread in
     * updateQuotedOrder and read by updateQuotedThread after start().
     */
    private String unitPriceInfo;
    /**
     * Stock entries joined as "drugId,stockLabel,partnerQty" separated by ";", built alongside
     * unitPriceInfo.
     */
    private String stockInfo;
    /**
     * Expiry entries joined as "drugId,expiry" separated by ";".
     */
    private String expiredDate;
    private String deliveryFee;
    /**
     * Set only from the courier picker result, not from the loaded order, so
     * updateQuotedOrderExpress demands a pick even when the order already shows a company.
     */
    private String expressCompany;
    private String expressNo;
    /**
     * Text for the copy button: name, mobile and address joined by single spaces, built in
     * initView.
     */
    private String addressInfo;

    private String address;
    private String contactName;
    private String contactMobile;


    /**
     * Drug rows backing the grid adapter; cleared and refilled in place when the detail reply is
     * parsed.
     */
    List<QuotedOrderItem> drugList = new ArrayList<QuotedOrderItem>();

    private Context context;
    private String orderDate;
    private String status;
    /**
     * Confirmation dialog for the submit button; kept in a field so its click listener can dismiss
     * it and onDestroy can close it.
     */
    private DialogSelect existDialog;
    /**
     * Most recent message dialog, kept so its button and onDestroy can dismiss it.
     */
    private DialogMsgOpt forceDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is assigned before anything else so later helpers that use it never see null.
        context = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题，不占用界面空间
        setContentView(R.layout.activity_quoted_order_detail);
        handler = new QuotedOrderDetailActivity.MyHandler(this);
        // Opens the local database; the file name and version are fixed here.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", false,
                4, new FinalDbUpdateListener());
        initInputTextWatch();
        intent = getIntent();
        // With no order extra, initView returns at once and the screen stays empty until the
        // detail reply arrives; quotedId then comes from the string extra.
        quotedOrder = (QuotedOrder) intent.getSerializableExtra("quotedOrder");
        if (quotedOrder != null) {
            quotedId = "" + quotedOrder.getQuotedId();
        } else {
            quotedId = intent.getStringExtra("quotedId");
        }


        // A missing login name becomes "", which is still sent as fromAccountNo.
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        fromAccountNo = sharedata.getString("loginname", "");

        initView();

        // The detail and courier requests run in parallel, so their replies (codes 15 and 18) may
        // reach the handler in either order.
        new getQuotedItemListThread().start();
        //获取可用快递
        new getAvailExpressThread().start();

    }

    /**
     * Renders quotedOrder into the views; called from onCreate and again each time the detail
     * reply is parsed. Later blocks can override earlier visibility, so their order matters.
     */
    private void initView() {
        if (quotedOrder == null) {
            return;
        }
        drugType = quotedOrder.getDrugType();
        // A blank type falls back to "ZCY", so an order without a type is shown as ZCY.
        if (UtilString.isBlank(drugType)) {
            drugType = "ZCY";
        }
        // ZCY shows the expiry label, fee input and courier tip and hides the operation block; any
        // other type fills the type, quantity, operation and memo fields instead.
        if (drugType.equals("ZCY")) {// 中草药显示有效期标签
            expiredLabTV.setVisibility(View.VISIBLE);
            deliveryFeeRL.setVisibility(View.VISIBLE);
            expressTipsTV.setVisibility(View.VISIBLE);
            optInfoLL.setVisibility(View.GONE);
        } else {
            optInfoLL.setVisibility(View.VISIBLE);
            expiredLabTV.setVisibility(View.INVISIBLE);
            deliveryFeeRL.setVisibility(View.GONE);
            expressTipsTV.setVisibility(View.INVISIBLE);
            drugTypeTV.setText(quotedOrder.getDrugTypeName());
            // A null quantity shows nothing; for example a quantity of 7 shows "7剂".
            String totalQtyStr = quotedOrder.getTotalQty() != null ? quotedOrder.getTotalQty() + "剂" : "";
            totalQtyTV.setText(totalQtyStr);
            operationTV.setText(quotedOrder.getOperationName());
            memoTV.setText(quotedOrder.getMemo());
        }
        initGridView();

        quotedIdTV.setText("单号" + quotedId);
        dateTV.setText(quotedOrder.getCreatedOn());
        statusTV.setText(quotedOrder.getStatusName());
        contactNameTV.setText(quotedOrder.getContactName());
        contactMobileTV.setText(quotedOrder.getContactMobile());
        addressTV.setText(quotedOrder.getAddress());
        // 去除地址中的“空格+制表符”序列
        String addressNoSpace = quotedOrder.getAddress().replaceAll(" \t", "");
        addressInfo = quotedOrder.getContactName() + " " + quotedOrder.getContactMobile() + " " + addressNoSpace;
        expressCompanyTV.setText(quotedOrder.getExpressCompany());
        expresNoET.setText(quotedOrder.getExpressNo());
        if (quotedOrder.getDeliveryFee() != null) {
            deliverFeeET.setText("" + quotedOrder.getDeliveryFee());
        }
        // Status 0 or 1 hides contact and shipping details. Status 0 keeps the submit button
        // labelled for quoting (ZCY) or accepting (other types); status 1 hides it and shows the
        // total.
        if (quotedOrder.getStatus() == 0 || quotedOrder.getStatus() == 1) {
            bottomMenuRL.setVisibility(View.VISIBLE);
            totalPriceRL.setVisibility(View.GONE);
            if (quotedOrder.getStatus() == 0) {// 待报价
                if (drugType.equals("ZCY")) {
                    submitNameTV.setText("提交报价");
                } else {
                    submitNameTV.setText("接单");
                }
            } else {
                bottomMenuRL.setVisibility(View.GONE);
                totalPriceRL.setVisibility(View.VISIBLE);
                totalPriceTV.setText(NumberUtils.numberFormat(quotedOrder.getTotalPrice(), 2) + "元");
            }
            contactCopyRL.setVisibility(View.GONE);
            contactMobileRL.setVisibility(View.GONE);
            contactNameRL.setVisibility(View.GONE);
            expressInfoLL.setVisibility(View.GONE);

        } else {
            // Any status other than 0 or 1 shows the contact, copy, scan and shipping panels. Only
            // status 3 relabels the button; for other statuses the label keeps its layout text.
            deliverFeeET.clearFocus();
            if (quotedOrder.getStatus() == 3) {
                // 提交快递单号
                submitNameTV.setText("提交快递单号");
                bottomMenuRL.setVisibility(View.VISIBLE);
                contactCopyRL.setVisibility(View.VISIBLE);
                expressScanRL.setVisibility(View.VISIBLE);
                expresNoET.clearFocus();
            } else {
                // 物流信息
                bottomMenuRL.setVisibility(View.VISIBLE);
                contactCopyRL.setVisibility(View.VISIBLE);
                expressScanRL.setVisibility(View.VISIBLE);
                expresNoET.clearFocus();
            }
            contactMobileRL.setVisibility(View.VISIBLE);
            contactNameRL.setVisibility(View.VISIBLE);
            expressInfoLL.setVisibility(View.VISIBLE);

        }

        // Runs after the status block and overrides it: for status 1 the total set from
        // getTotalPrice is replaced here by getQuotedPrice, and any non-zero status shows the
        // total.
        if (quotedOrder.getStatus() != 0) {
            // 报价单总价
            totalPriceRL.setVisibility(View.VISIBLE);
            totalPriceTV.setText(NumberUtils.numberFormat(quotedOrder.getQuotedPrice(), 2) + "元");
        } else {
            totalPriceRL.setVisibility(View.GONE);
        }

        // A delivery-list value of 1 hides the courier tip, overriding the ZCY setting above; null
        // or any other value shows it, even for non-ZCY types.
        if (quotedOrder.getDeliveryList() != null && quotedOrder.getDeliveryList() == 1) {
            expressTipsTV.setVisibility(View.GONE);
        } else {
            expressTipsTV.setVisibility(View.VISIBLE);
        }
    }

    private void initInputTextWatch() {

        // Selects the whole tracking number on focus so a new entry or scan replaces it rather
        // than being appended.
        expresNoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editView = (EditText) v;
                if (hasFocus) {
                    editView.selectAll();
                }
            }
        });

    }

    /**
     * Builds a new adapter over drugList and, when rows exist, sets an explicit grid height,
     * because a GridView inside a ScrollView would otherwise show only part of its rows.
     */
    private void initGridView() {
        // Status 0 is passed as not-yet-quoted; any other status as quoted.
        boolean isQuotedStatus = quotedOrder.getStatus() != 0 ? true : false;
        drugType = quotedOrder.getDrugType();
        if (UtilString.isBlank(drugType)) {
            drugType = "ZCY";
        }
        drugSelectedAdapter = new DrugQuotedGridAdapter(this, drugList, drugType, isQuotedStatus, true, handler);
        drugsGV.setAdapter(drugSelectedAdapter);
        if (drugList != null && drugList.size() > 0) {
            int columnsCount = 1; // 每行的item数量
            // "ZY" and "KLJ" show two items per row; every other type shows one.
            if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                columnsCount = 2;
            }
            drugsGV.setNumColumns(columnsCount);

            int allHeight = 0;// 所有的行的高度
            // Steps one row at a time and measures only the first item of each row. Example: five
            // items in two columns measure items 0, 2 and 4, so three rows.
            for (int i = 0; i < drugSelectedAdapter.getCount(); i = i + columnsCount
                    ) {
                // From KitKat on, each row's first view is inflated and measured; on older
                // versions a fixed height per row is used instead, e.g. three two-column rows give
                // 150.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    View view = drugSelectedAdapter.getView(i, null, drugsGV);
                    if (view != null) {
                        // measure(0, 0) passes UNSPECIFIED for both sides, so the row reports its
                        // natural size.
                        view.measure(0, 0);
                        allHeight = allHeight + view.getMeasuredHeight();
                    }
                } else {
                    if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                        allHeight = allHeight + 50;// 每一行的高度
                    } else {
                        allHeight = allHeight + 510;// 每一行的高度
                    }
                }


            }
            // 动态设置高度，解决Gridview 嵌套 ScrollView显示不全的问题
            ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
            // The summed height replaces the layout height and the margins are cleared so the grid
            // shows every row without its own scrolling.
            params.height = allHeight;
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
            drugsGV.setLayoutParams(params);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Remembers the tapped row so the expiry picker result (request 19) can be written into it.
     */
    private void callExpiredDate(int position) {
        this.currentItem = drugList.get(position);
        showExpiredDate();
    }

    /**
     * Remembers the tapped row so the stock picker result (request 20) can be written into it.
     */
    private void callStockStatus(int position) {
        this.currentItem = drugList.get(position);
        showStockStatus();
    }


    /**
     * 加载报价单成功
     *
     * @param responseStr
     */
    private void afterLoadQuotedOrderSuccess(String responseStr) {
        // Parses the detail reply: the "quotedOrder" object replaces the current order and each
        // entry in "items" becomes a drug row, then initView redraws the screen, which in turn
        // rebuilds the grid. A malformed reply is logged and the previous order is kept, though
        // drugList has already been cleared.
        try {
            drugList.clear();
            JSONObject jsonObject = new JSONObject(responseStr);
            String orderJson = jsonObject.getJSONObject("quotedOrder").toString();
            // A JSON null for the order yields null here, and the method stops before touching the
            // rows.
            quotedOrder = new Gson().fromJson(orderJson, QuotedOrder.class);
            if (quotedOrder == null) {
                return;
            }
            JSONArray itemArray = jsonObject.getJSONArray("items");

            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJo = itemArray.getJSONObject(i);
                QuotedOrderItem qoi = new Gson().fromJson(itemJo.toString(), QuotedOrderItem.class);
                drugList.add(qoi);
            }
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载成功
     *
     * @param responseStr
     */
    private void afterLoadSuccess(String responseStr) {
        try {
            drugList.clear();
            JSONObject jo = new JSONObject(responseStr);
            JSONArray itemArray = jo.getJSONArray("items");

            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJo = itemArray.getJSONObject(i);
                QuotedOrderItem qoi = new Gson().fromJson(itemJo.toString(), QuotedOrderItem.class);
                drugList.add(qoi);
            }
            initGridView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新报价单成功
     *
     * @param responseStr
     */
    private void afterUpdateQuotedSuccess(String responseStr) {
        // "ACK" means the quote was accepted; the bottom menu, copy row and scan row are then
        // hidden. Any other code shows the server's "errorMsg". quotedOrder is not reloaded, so
        // its local status stays as it was.
        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            String code = jsonObject.getString("errorCode");
            if (code.equals("ACK")) {
                showMsgDialog("报价提交成功");
                bottomMenuRL.setVisibility(View.GONE);
                contactCopyRL.setVisibility(View.GONE);
                expressScanRL.setVisibility(View.GONE);
            } else {
                showMsgDialog(jsonObject.getString("errorMsg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取可用快递成功
     *
     * @param responseStr
     */
    private void afterGetAvailExpressSuccess(String responseStr) {
        try {
            // Clears first, so a failed or non-ACK reply leaves the courier picker empty.
            expressList.clear();
            JSONObject jsonObject = new JSONObject(responseStr);
            String code = jsonObject.getString("errorCode");
            if (code.equals("ACK")) {
                JSONArray itemArray = jsonObject.getJSONArray("expresses");
                if (itemArray != null && itemArray.length() > 0) {
                    // Walks the array from the end, so the options appear in reverse server order:
                    // [A, B, C] becomes C, B, A.
                    for (int i = itemArray.length() - 1; i >= 0; i--) {
                        String option = itemArray.getJSONObject(i).getString("expressCompany");
                        expressList.add(new OptionVO(option, null, "", "", ""));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the bottom picker with the current courier list; the chosen name returns as "content"
     * under request code 21.
     */
    private void showExpressSelect() {
        Intent intent = new Intent();
        intent.putExtra("title", "请选择物流公司");
        intent.putExtra("options", expressList);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 21);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * 更新报价单快递信息
     *
     * @param responseStr
     */
    private void afterUpdateQuotedExpressSuccess(String responseStr) {
        // On "ACK" the bottom menu, copy row and scan row are hidden and the tracking field loses
        // focus; otherwise the server's "errorMsg" is shown.
        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            String code = jsonObject.getString("errorCode");
            if (code.equals("ACK")) {
                showMsgDialog("快递单号提交成功");
                bottomMenuRL.setVisibility(View.GONE);
                contactCopyRL.setVisibility(View.GONE);
                expressScanRL.setVisibility(View.GONE);
                expresNoET.clearFocus();
            } else {
                showMsgDialog(jsonObject.getString("errorMsg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkDrugStockError(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Redraws the grid from the rows already in drugList, e.g. after a picker changed currentItem.
     */
    private void refreshDrugSelectedGrid() {
        drugSelectedAdapter.notifyDataSetChanged();
    }

    /**
     * Single click handler bound through the view-injection annotations; each case is keyed by the
     * tapped view's id.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_express_company: // 快递选择
                showExpressSelect();
                break;
            case R.id.tv_address_scan: // 一键复制
                SystemUtils.copyToClipboard(context, addressInfo);
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_contact_cs: // 联系客服
                Intent intentChat = new Intent(context, ChatActivity.class);
                intentChat.putExtra("identify", "10000000");
                intentChat.putExtra("type", TIMConversationType.C2C);
                intentChat.putExtra("toAccountType", "");
                context.startActivity(intentChat);
                break;
            case R.id.rl_submit: // 提交报价
                // Status 0 confirms and submits a quote (ZCY) or an order acceptance (other
                // types); every other status confirms and submits the tracking number.
                if (quotedOrder.getStatus() == 0) {
                    if (drugType.equals("ZCY")) {
                        existDialog = new DialogSelect(context, "确定提交报价吗？", "", "确定", "取消",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        switch (arg0.getId()) {
                                            case R.id.rl_confirm:
                                                existDialog.dismiss();
                                                // The dialog is dismissed before the submit starts;
                                                // validation messages then appear as separate
                                                // dialogs.
                                                updateQuotedOrder();

                                                break;
                                            case R.id.rl_cancel:
                                                existDialog.dismiss();
                                                break;
                                        }
                                    }
                                });
                        existDialog.show();
                    } else {
                        existDialog = new DialogSelect(context, "确定接单吗？", "", "确定", "取消",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        switch (arg0.getId()) {
                                            case R.id.rl_confirm:
                                                existDialog.dismiss();
                                                updateQuotedOrder();

                                                break;
                                            case R.id.rl_cancel:
                                                existDialog.dismiss();
                                                break;
                                        }
                                    }
                                });
                        existDialog.show();
                    }
                } else {
                    existDialog = new DialogSelect(context, "确定提交快递单号吗？", "", "确定", "取消",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    switch (arg0.getId()) {
                                        case R.id.rl_confirm:
                                            existDialog.dismiss();
                                            updateQuotedOrderExpress();

                                            break;
                                        case R.id.rl_cancel:
                                            existDialog.dismiss();
                                            break;
                                    }
                                }
                            });
                    existDialog.show();
                }
                break;
            case R.id.tv_express_scan:
                //1.扫一扫
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                ||
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ) {
                    // From Android M on, both camera and storage permissions must already be
                    // granted; otherwise only the permission request runs and the scanner is not
                    // opened by this tap.
                    requestCameraPermission();
                } else {
                    // The scanner returns its text as "result_content" under request code 100.
                    intent = new Intent(this, ScannerActivity.class);
                    intent.putExtra("auto_focus", true);
                    intent.putExtra("beep_play", true);
                    startActivityForResult(intent, 100);
                }
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.share_iv:
                // Opens the share board titled with this quote's id and a link built from
                // quotedId, using the order's drug info as the body.
                intent.setClass(context, CustomShareBoard.class);
                intent.putExtra("inviteDoctor", -1);
                intent.putExtra("title", "询价单" + quotedId);
                intent.putExtra("content", quotedOrder.getDrugInfo());
                intent.putExtra("shareUrl", "http://m.supplier.example/qo/" + quotedId);
                intent.putExtra("picUrl", "");
                intent.putExtra("wxCycle", false);
                intent.putExtra("shareType", "quotedOrderShare");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
                break;
        }

    }

    /**
     * Collects the submit fields and starts updateQuotedThread. Only ZCY orders are validated and
     * encoded; other types send empty price, stock and expiry strings plus whatever the fee field
     * holds.
     */
    private void updateQuotedOrder() {
        unitPriceInfo = "";
        stockInfo = "";
        expiredDate = "";
        // The fee is read before the type check, so it is sent for every type.
        deliveryFee = deliverFeeET.getText().toString();
        if (drugType.equals("ZCY")) {
            boolean isSubmit = false;
            String itemName = "";
            for (QuotedOrderItem item : drugList) {
                // Stops at the first row whose price is null or not positive and names that drug
                // in the message; nothing is sent.
                if (item.getQuotedPrice() == null || item.getQuotedPrice() <= 0) {
                    isSubmit = true;
                    itemName = item.getDrugName();
                    break;
                } else {
                    // Prices are keyed by itemId, while expiry and stock use drugId. Example:
                    // items 5 at 12.5 and 7 at 3 give "5,12.5;7,3".
                    unitPriceInfo += ((UtilString.isBlank(unitPriceInfo) ? "" : ";") + item.getItemId() + ","
                            + item.getQuotedPrice());
                }
            }
            if (isSubmit) {
                showMsgDialog(itemName + "未输入价格");
                return;
            }
            for (QuotedOrderItem item : drugList) {
                // A row without an expiry still appears with an empty value, e.g. "101,一年以上;102,".
                expiredDate += ((UtilString.isBlank(expiredDate) ? "" : ";") + item.getDrugId() + ","
                        + (item.getExpiredDate() != null ? item.getExpiredDate() : ""));
            }

            for (QuotedOrderItem item : drugList) {
                // Null stock labels or quantities become empty fields, e.g.
                // "101,库存不足,20;102,库存充足,".
                stockInfo += ((UtilString.isBlank(stockInfo) ? "" : ";") + item.getDrugId() + ","
                        + (item.getStockStatusLab() != null ? item.getStockStatusLab() : "") +
                        "," + (item.getPartnerQty() != null ? "" + item.getPartnerQty() : ""));
            }
            // The fee check runs after the strings are built, so a missing fee alone still blocks
            // the submit.
            if (UtilString.isBlank(deliveryFee)) {
                showMsgDialog("请输入快递费");
                return;
            }
        }

        // Every check above returns early with a dialog, so this line is reached only when all of
        // them pass.
        new updateQuotedThread().start();
    }


    /**
     * Requires both a company chosen from the picker and a non-blank tracking number before
     * starting updateQuotedExpressThread.
     */
    private void updateQuotedOrderExpress() {
        expressNo = expresNoET.getText().toString();
        if (UtilString.isBlank(expressCompany)) {
            showMsgDialog("请选择快递公司");
            return;
        }
        if (UtilString.isBlank(expressNo)) {
            showMsgDialog("请输入快递单号");
            return;
        }
        new updateQuotedExpressThread().start();
    }

    /**
     * Shows a one-button message dialog and keeps it in forceDialog so its button and onDestroy
     * can dismiss it.
     */
    private void showMsgDialog(String msg) {
        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switch (arg0.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Offers four fixed expiry ranges; the chosen text returns as "content" under request code 19
     * and is stored on currentItem.
     */
    private void showExpiredDate() {
        ArrayList<OptionVO> options = new ArrayList<OptionVO>();
        options.add(new OptionVO("一年以上", null, "", "", ""));
        options.add(new OptionVO("半年以上", null, "", "", ""));
        options.add(new OptionVO("三个月以上", null, "", "", ""));
        options.add(new OptionVO("三个月以内", null, "", "", ""));
        Intent intent = new Intent();
        intent.putExtra("title", "请选择效期");
        intent.putExtra("options", options);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 19);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Offers three stock states, each paired with a code value; the reply returns under request
     * code 20.
     */
    private void showStockStatus() {
        ArrayList<OptionVO> options = new ArrayList<OptionVO>();
        options.add(new OptionVO("库存充足", null, "1", "", ""));
        options.add(new OptionVO("无库存", null, "0", "", ""));
        options.add(new OptionVO("库存不足", null, "2", "", ""));
        Intent intent = new Intent();
        intent.putExtra("title", "请选择库存状态");
        intent.putExtra("options", options);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 20);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Every branch runs only on RESULT_OK, so a cancelled picker or scan changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    initGridView();
                    break;
                case 19: // 设置效期
                    String expiredDateStr = data.getStringExtra("content");
                    // A blank reply or no selected row leaves the item unchanged, but the grid is
                    // redrawn anyway.
                    if (currentItem != null && !UtilString.isBlank(expiredDateStr)) {
                        this.currentItem.setExpiredDate(expiredDateStr);
                    }
                    refreshDrugSelectedGrid();
                    break;
                case 20: // 设置库存
                    String stockStatus = data.getStringExtra("content");
                    if (this.currentItem != null && !UtilString.isBlank(stockStatus)) {
                        this.currentItem.setStockStatusLab(stockStatus);
                        // The partner quantity is kept only when the chosen label is "库存不足"; any
                        // other state clears it, so it is not sent in stockInfo.
                        if (!stockStatus.equals("库存不足")) {
                            this.currentItem.setPartnerQty(null);
                        }
                    }
                    refreshDrugSelectedGrid();
                    break;
                case 21: // 快递选择
                    // Stores the picked courier for the express submit and shows it.
                    expressCompany = data.getStringExtra("content");
                    expressCompanyTV.setText(expressCompany);
                    break;
                case 100:// 扫一扫
                    // A missing result intent is ignored; otherwise the scanned text replaces the
                    // tracking number field.
                    if (data == null) return;
                    data.getStringExtra("result_code_type");
                    //返回的文本内容
                    String content = data.getStringExtra("result_content");
                    expresNoET.setText(content);
                    break;
                // Passes RESULT_OK on to this activity's caller and closes the screen.
                case 50:
                    setResult(RESULT_OK);
                    finish();
            }
        }
    }

    /**
     * Static so it holds no strong reference to the activity; a weak reference lets a finished
     * activity be collected while a worker thread still holds the handler.
     */
    static class MyHandler extends Handler {
        WeakReference<QuotedOrderDetailActivity> mActivity;

        MyHandler(QuotedOrderDetailActivity activity) {
            mActivity = new WeakReference<QuotedOrderDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            QuotedOrderDetailActivity theActivity = mActivity.get();
            // Messages arriving after the activity has been collected are dropped.
            if (theActivity == null) return;
            // The loading dialog is hidden for every message, including the row events 12 and 13.
            theActivity.hideLoadingDialog();
            // Codes 12 and 13 carry a grid position under "position" and open the pickers for that
            // row; codes 15 to 18 carry a raw server reply under "responseStr".
            switch (msg.what) {
                case 12: // 设置效期
                    theActivity.callExpiredDate(msg.getData().getInt("position"));
                    break;
                case 13: // 设置库存
                    theActivity.callStockStatus(msg.getData().getInt("position"));
                    break;

                case 15: // 加载报价单成功
                    String responseStr = msg.getData().getString("responseStr");

                    theActivity.afterLoadQuotedOrderSuccess(responseStr);
                    break;
                case 16: // 提交报价返回
                    String responseStr2 = msg.getData().getString("responseStr");
                    theActivity.afterUpdateQuotedSuccess(responseStr2);
                    break;
                case 17: // 提交快递单号返回
                    String responseStr3 = msg.getData().getString("responseStr");
                    theActivity.afterUpdateQuotedExpressSuccess(responseStr3);
                    break;
                case 18: // 获取可用快递返回
                    String responseStr5 = msg.getData().getString("responseStr");
                    theActivity.afterGetAvailExpressSuccess(responseStr5);
                    break;

            }
        }
    }

    /**
     * 获取报价单明细
     */
    private class getQuotedItemListThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", fromAccountNo);
                params.put("quotedId", quotedId);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.supplier.example/gateway/getQuotedOrderDetail.action", params);
                // Only a non-empty reply is forwarded; the main thread parses it inside
                // afterLoadQuotedOrderSuccess.
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);

                    Message msg = handler.obtainMessage(15);
                    msg.getData().putString("responseStr", responseStr);
                    msg.sendToTarget();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 提交报价
     */
    private class updateQuotedThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", fromAccountNo);
                params.put("quotedId", quotedId);
                params.put("deliveryFee", deliveryFee);
                params.put("expiredDate", expiredDate);
                params.put("unitPriceInfo", unitPriceInfo);
                params.put("stockInfo", stockInfo);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.supplier.example/gateway/updateQuotedOrder.action", params);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);

                    Message msg = handler.obtainMessage(16);
                    msg.getData().putString("responseStr", responseStr);
                    msg.sendToTarget();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 提交快递单号
     */
    private class updateQuotedExpressThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", fromAccountNo);
                params.put("quotedId", quotedId);
                params.put("expressCompany", expressCompany);
                params.put("expressNo", expressNo);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.supplier.example/gateway/updateQuotedOrderExpress.action", params);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);

                    Message msg = handler.obtainMessage(17);
                    msg.getData().putString("responseStr", responseStr);
                    msg.sendToTarget();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取可用快递
     */
    private class getAvailExpressThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", fromAccountNo);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("http://m.supplier.example/gateway/getAvailExpresses.action", params);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);

                    Message msg = handler.obtainMessage(18);
                    msg.getData().putString("responseStr", responseStr);
                    msg.sendToTarget();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses any dialog still on screen before the activity is torn down, so no dialog outlives
     * its window.
     */
    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }
}
