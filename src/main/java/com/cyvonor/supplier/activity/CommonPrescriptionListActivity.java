/*
 * Shows the logged-in doctor's list of common prescriptions and lets the doctor open one or start
 * a new one. loadCommonPres starts GetDoctorPrescriptionThread, which posts the server reply to
 * MyHandler on the main thread. There afterLoadDataSuccess rebuilds mClassicList and sends message
 * 3, so that refreshPres redraws the list or shows the empty view. Tapping a row opens the detail
 * screen with request code 10. The send button opens a bottom selection dialog with request code
 * 11, and its choice launches a prescribing screen, also with code 10. A RESULT_OK for code 10
 * reloads the list, and so does every onResume.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.JsonSyntaxException;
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
 * 常用处方列表
 */
public class CommonPrescriptionListActivity extends BaseActivity {
    /**
     * Injected by the view-inject annotation library from the layout, so it is usable only after
     * setContentView runs.
     */
    @ViewInject(id = R.id.lv_prescription)
    private ListView preLV;
    /**
     * The click attribute routes taps on this view to the public click(View) method by name.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;
    private Context context;
    private SharedPreferences sharedata;

    /**
     * Backing list for PrescriptionAdater; the adapter holds this same reference, so clearing and
     * refilling it here changes what the adapter shows.
     */
    private List<ClassicPrescription> mClassicList;
    private PrescriptionAdater mClassicAdapter;
    private boolean isLoading;
    private MyHandler handler;
    /**
     * Drug type code chosen in the selection dialog ("ZY", "KLJ" or "ZCY");
     * gotoAddCommonPrescription uses it to pick the screen to open.
     */
    private String drugType;
    private String doctorAccountNo;
    private String accountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_common_prescription_list);
        context = CommonPrescriptionListActivity.this;
        // Private preference file "data" holds the login name and the "klj_avail" flag read by
        // showDrugTypeSelect.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        isLoading = false;
        // Created on the main thread, so its messages are handled on the UI thread; the worker
        // threads rely on this to touch views safely.
        handler = new MyHandler(this);
        // Falls back to an empty string when nobody is logged in; this value is sent as
        // doctorAccountNo in every request.
        doctorAccountNo = sharedata.getString("loginname", "");
        mClassicList = new ArrayList<>();

        mClassicAdapter = new PrescriptionAdater(context, mClassicList);
        preLV.setAdapter(mClassicAdapter);
        preLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mClassicList directly, which works because the ListView has no
                // header rows to offset it.
                ClassicPrescription classicPrescription = mClassicList.get(position);
                if (classicPrescription != null) {
                    Intent intent = new Intent(CommonPrescriptionListActivity.this, PrescribeCommonDetailActivity.class);
                    intent.putExtra("name", classicPrescription.getName());
                    intent.putExtra("prescriptionId", classicPrescription.getPrescriptionId());
                    intent.putExtra("doctorAccountNo", doctorAccountNo);
                    intent.putExtra("drugType", classicPrescription.getDrugType());
                    intent.putExtra("position", position);
                    // Request code 10 is shared with gotoAddCommonPrescription; onActivityResult
                    // reloads the list for either when the result is RESULT_OK.
                    startActivityForResult(intent, 10);
                }
            }


        });
        // onResume runs right after onCreate, so a first launch starts two loads, one from each
        // method.
        loadCommonPres();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each return to the foreground keeps the list current after edits made in
        // other screens.
        loadCommonPres();
    }


    /**
     * 载入常用处方列表数据
     */
    private void loadCommonPres() {
        // The dialog is hidden in MyHandler.handleMessage, which hides it for every message,
        // success or failure.
        showLoadingDialog();
        new GetDoctorPrescriptionThread().start();

    }

    /**
     * 获取常用处方成功后的处理动作
     */
    private void afterLoadDataSuccess(String returnStr) {
        // Runs on the main thread via message 5. Any parse error is swallowed, and the list keeps
        // whatever state it reached when the error was thrown.
        try {
            if (returnStr != null && returnStr.length() > 0) {
                Log.e("获取常用处方返回值", returnStr);
                JSONObject jsonObj = new JSONObject(returnStr);
                String errorCode = jsonObj.getString("errorCode");
                // The list is cleared only on an "ACK" reply, so a rejected reply leaves the
                // previous rows on screen.
                if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                    mClassicList.clear();
                    JSONArray array = jsonObj.getJSONArray("prescriptions");
                    // An ACK reply with an empty array still clears the list and sends message 3,
                    // which switches to the empty view.
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.getJSONObject(i);
                            ClassicPrescription classicPrescription = new ClassicPrescription();
                            // getString throws if a key is missing; the loop then stops, keeps the
                            // entries already added, and message 3 is not sent.
                            classicPrescription.setName(json.getString("name"));
                            classicPrescription.setPrescriptionId(json.getString("prescriptionId"));
                            classicPrescription.setDrugType(json.getString("drugType"));
                            mClassicList.add(classicPrescription);
                        }
                    }
                    // The redraw goes through the handler rather than a direct call, so
                    // refreshPres runs after this message finishes.
                    handler.sendEmptyMessage(3);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 刷新处方信息
     */
    private void refreshPres() {
        // With rows present, the list is shown and the adapter notified. With none, only the empty
        // layout is shown, and the hidden list needs no refresh.
        if (mClassicList != null && mClassicList.size() > 0) {
            emptyRL.setVisibility(View.INVISIBLE);
            preLV.setVisibility(View.VISIBLE);
            mClassicAdapter.notifyDataSetChanged();
        } else {
            emptyRL.setVisibility(View.VISIBLE);
            preLV.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 添加常用处方之后
     */
    private void afterSubmitPrescription(String jsonStringContent) {
        // Hides the dialog first, so every early return below still leaves the screen unblocked.
        hideLoadingDialog();
        if (TextUtils.isEmpty(jsonStringContent)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStringContent);
            if (!jsonObject.has("errorCode")) {
                return;
            }
            // The server message is shown only when the code is not "ACK"; a successful reply does
            // nothing visible.
            if (!"ACK".equals(jsonObject.getString("errorCode"))) {
                Toast.makeText(CommonPrescriptionListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each prescription's name in one row; count and rows come straight from the shared list
     * passed in.
     */
    private class PrescriptionAdater extends BaseAdapter {
        private List<ClassicPrescription> mList;
        private LayoutInflater inflater;
        private Context context;

        PrescriptionAdater(Context cxt, List<ClassicPrescription> list) {
            this.inflater = LayoutInflater.from(cxt);
            this.mList = list;
            context = cxt;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows instead of throwing.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public ClassicPrescription getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ClassicPrescription classicPrescription = mList.get(i);
            // Recycled rows skip inflation, but the name is set on every call, so a reused row
            // never shows a stale name.
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_doctor_prescripiton, null);

            }
            TextView memberName = (TextView) view.findViewById(R.id.tv_member_name);
            memberName.setText(classicPrescription.getName());
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }


    /**
     * 载入合作药品列表信息
     */
    private void afterGetDataSuccess(final String jsonStr) {
        // Parses the partner drug reply and appends every entry to detailList, then toggles the
        // empty view and notifies mAdapter.
        closeLoadingRL();
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        Log.e("===", jsonStr);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String errorCode = jsonObject.getString("errorCode");
            // A missing errorCode makes getString throw JSONException, which is caught below; a
            // non-ACK code shows the server's errorMsg as a toast.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray partnerDrugArray = jsonObject.getJSONArray("partnerDrugs");
                if (partnerDrugArray != null && partnerDrugArray.length() > 0) {
                    for (int i = 0; i < partnerDrugArray.length(); i++) {
                        try {
                            JSONObject obj = partnerDrugArray.getJSONObject(i);
                            Drug drug = new Drug();
                            drug.setDrugName(obj.getString("drugName"));
                            drug.setDrugId(obj.getString("partnerDrugId"));
                            drug.setSpec(obj.getString("spec"));
                            drug.setUnit(obj.getString("unit"));
                            drug.setSupplier(obj.getString("manufacturerName"));
                            drug.setStatus(obj.getInt("status"));
                            drug.setStatusName(obj.getString("statusName"));
                            drug.setReason(obj.getString("reason"));
                            detailList.add(drug);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The empty view is hidden whenever detailList holds entries, including entries
                // from earlier calls, because the list is appended to and not cleared.
                if (detailList.size() > 0) {
                    emptyRL.setVisibility(View.GONE);
                } else {
                    emptyRL.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(CommonPrescriptionListActivity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    private void closeLoadingRL() {

    }

    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    /**
     * Drug rows for the partner drug list; onCreateContextMenu, onContextItemSelected and
     * refreshAfterDel all index into it by row position.
     */
    private List<Drug> detailList = new ArrayList<>();
    private Doctor doctor = null;
    private DetailAdapter mAdapter;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    private int processingWay;

    /**
     * Fetches the partner drug list on a worker thread and posts message 10 with the reply, or
     * message 11 with a network error text if the request throws.
     */
    private class GetPartnerDrugListThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                String returnStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/getDoctorPartnerDrugs.action", params);
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", returnStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Called by name through the click attribute of the injected views: back closes the screen,
     * and send opens the drug type selection.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                showDrugTypeSelect();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    loadCommonPres();
                    break;
                case 11:
                    // The selection dialog returns the chosen label under "content"; a blank label
                    // means nothing was picked.
                    String select = data.getStringExtra("content");
                    if (UtilString.isBlank(select)) {
                        return;
                    }
                    // The labels map to codes as follows: 中药饮片 gives "ZY" with way 0, 丸散膏丹 gives
                    // "ZY" with way 3, 颗粒剂 gives "KLJ" with way -1, and 西药及中成药 gives "ZCY" with
                    // way -1. An unmatched label keeps the previous values.
                    if (select.equals("中药饮片")) {
                        drugType = "ZY";
                        processingWay = 0;
                    } else if (select.equals("丸散膏丹")) {
                        drugType = "ZY";
                        processingWay = 3;
                    } else if (select.equals("颗粒剂")) {
                        drugType = "KLJ";
                        processingWay = -1;
                    } else if (select.equals("西药及中成药")) {
                        drugType = "ZCY";
                        processingWay = -1;
                    }
                    gotoAddCommonPrescription();
                    break;
            }
        }
    }

    /**
     * Does nothing until a drug type has been chosen. "ZCY" opens PrescribeXYActivity, and any
     * other code, such as "ZY" or "KLJ", opens PrescribeAdjustZYActivity.
     */
    private void gotoAddCommonPrescription() {
        if (TextUtils.isEmpty(drugType)) {
            return;
        }
        Intent intent;
        if (drugType.equals("ZCY")) {
            intent = new Intent(CommonPrescriptionListActivity.this, PrescribeXYActivity.class);
        } else {
            intent = new Intent(CommonPrescriptionListActivity.this, PrescribeAdjustZYActivity.class);
        }
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        // These flags tell the prescribing screen that it is creating a new common prescription
        // rather than editing one.
        intent.putExtra("isCommonPrescribe", true);
        intent.putExtra("drugType", drugType);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", true);
        // Uses code 10 so that a successful save lands in the reload branch of onActivityResult.
        startActivityForResult(intent, 10);
    }

    /**
     * Builds the option list for BottomSelectDialogActivity; the chosen label comes back through
     * onActivityResult with request code 11.
     */
    private void showDrugTypeSelect() {
        Intent in = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        list.add("西药及中成药");
        list.add("中药饮片");
        // 颗粒剂 is listed unless "klj_avail" is stored as something other than 1; a missing key
        // defaults to 1, so the option shows.
        if (sharedata.getInt("klj_avail", 1) == 1) {
            list.add("颗粒剂");
        }
        list.add("丸散膏丹");
        in.putStringArrayListExtra("list", list);
        in.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(in, 11);
        // Called right after startActivityForResult, so the dialog slides in from the bottom
        // instead of using the default transition.
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The context menu position indexes detailList. The instanceof check is false only for a
        // null entry, and then no menu item is added.
        Drug drug = detailList.get(info.position);
        if (drug instanceof Drug) {
            // Item id 1 is the id that onContextItemSelected matches to start a deletion.
            menu.add(0, 1, 0, "删除药品");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Drug drug = detailList.get(info.position);
        switch (item.getItemId()) {
            case 1:
                // 删除药品
                if (drug != null) {
                    // The id is stored in a field before the dialog opens, because the delete
                    // thread started from the dialog reads drugId when it runs.
                    drugId = drug.getDrugId();
                    confirmDelArticle();
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Kept as a field so onDestroy can dismiss a dialog that is still showing.
     */
    private DialogSelect existDialog;

    private void confirmDelArticle() {
        // The single listener receives both buttons and tells them apart by view id. Only the
        // confirm button starts the delete thread, and both dismiss the dialog.
        existDialog = new DialogSelect(context, "确定删除吗？", "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        new delPartnerDrughread().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {
        private List<Drug> drugList;
        private LayoutInflater inflater;

        DetailAdapter(Context cxt, List<Drug> list) {
            this.inflater = LayoutInflater.from(cxt);
            this.drugList = list;
        }

        @Override
        public int getCount() {
            return drugList != null ? drugList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row gets its holder stored as the tag, and recycled rows read it back, which
            // avoids repeating findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_partner_drug_list, null);
                holder = new ViewHolder();

                holder.nameTV = (TextView) view.findViewById(R.id.tv_drug_name);
                holder.specTV = (TextView) view.findViewById(R.id.tv_spec);
                holder.statusTV = (TextView) view.findViewById(R.id.tv_status);
                holder.supplierTV = (TextView) view.findViewById(R.id.tv_supplier);
                holder.reasonTV = (TextView) view.findViewById(R.id.tv_reason);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Drug obj = drugList.get(i);
            if (null != obj) {
                holder.nameTV.setText(obj.getDrugName());
                // Null spec, status name or supplier values render as empty text after the label,
                // never as the text "null".
                holder.specTV.setText("规格：" + (obj.getSpec() != null ? obj.getSpec() : ""));
                holder.statusTV.setText(obj.getStatusName() != null ? obj.getStatusName() : "");
                Integer status = obj.getStatus();
                // A null status is treated as 0, so it gets the same color as status 0.
                if (status == null) {
                    status = 0;
                }
                // Status 0 is red, 1 is green_default and 2 is green_color; any other value keeps
                // gray8. For example, status 5 shows gray text.
                int colorRes = R.color.gray8;
                if (status == 0) {
                    colorRes = R.color.news_lucky_red;
                } else if (status == 1) {
                    colorRes = R.color.green_default;
                } else if (status == 2) {
                    colorRes = R.color.green_color;
                }
                // Uses the outer activity's context field, since this adapter keeps only the
                // inflater.
                holder.statusTV.setTextColor(context.getResources().getColor(colorRes));
                holder.supplierTV.setText("厂商：" + (obj.getSupplier() != null ? obj.getSupplier() : ""));
                // The reason row is hidden when blank and shown otherwise; setting visibility both
                // ways matters because recycled rows keep their last state.
                if (UtilString.isBlank(obj.getReason())) {
                    holder.reasonTV.setVisibility(View.GONE);
                } else {
                    holder.reasonTV.setVisibility(View.VISIBLE);
                    holder.reasonTV.setText(obj.getReason());
                }
            }

            return view;
        }
    }

    class ViewHolder {
        TextView nameTV; // 品种名称
        TextView specTV; // 规格
        TextView statusTV; // 状态
        TextView supplierTV; // 厂商
        TextView reasonTV; // 原因
    }


    /**
     * Id of the drug chosen for deletion. It is written on the UI thread in onContextItemSelected,
     * then read by delPartnerDrughread and refreshAfterDel.
     */
    private String drugId = "";

    /**
     * Posts the deletion to the server for the stored drugId. A non-empty reply sends message 41;
     * an empty reply or an exception sends nothing.
     */
    private class delPartnerDrughread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("partnerDrugId", drugId);
                String returnStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.service.example/gateway/delDoctorPartnerDrug.action", params);
                if (returnStr != null && returnStr.length() > 0) {
                    handler.sendEmptyMessage(41);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Requests the doctor's prescriptions with an empty drugType. A non-null reply goes to message
     * 5 as "resultJsonStr"; an exception or null reply sends message 100.
     */
    private class GetDoctorPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("drugType", "");
                String returnStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/getDoctorPrescriptions.action", params);
                if (returnStr != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", returnStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached only on failure, because the success path returns early; message 100 still
            // makes the handler hide the loading dialog.
            handler.sendEmptyMessage(100);
            super.run();
        }
    }


    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (existDialog != null)
            existDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Static with a weak reference, so messages still pending from worker threads do not keep a
     * destroyed activity in memory.
     */
    static class MyHandler extends Handler {
        WeakReference<CommonPrescriptionListActivity> mActivity;

        MyHandler(CommonPrescriptionListActivity activity) {
            mActivity = new WeakReference<CommonPrescriptionListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CommonPrescriptionListActivity theActivity = mActivity.get();
            // The activity is already gone, so the message is dropped and no views are touched.
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                // Hides the loading dialog for every message before dispatching, so each thread
                // outcome clears the loading state.
                theActivity.hideLoadingDialog();
            }
            switch (msg.what) {
                case 100:
                    String errMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 5: // 载入常用处方数据
                    theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    theActivity.refreshPres();
                    break;
            }
        }
    }

    /**
     * Removes the first drug whose id equals drugId and refreshes the adapter.
     */
    private void refreshAfterDel() {
        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
        if (detailList != null && detailList.size() > 0) {
            for (Drug drug : detailList) {
                if (drugId != null && drugId.equals(drug.getDrugId())) {
                    detailList.remove(drug);
                    // Breaking right after remove ends the for-each loop before the iterator
                    // advances again; continuing would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
