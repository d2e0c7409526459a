/*
 * Shows the logged-in doctor's partner drugs in a list, opens a screen to add one, and deletes an
 * entry after a long-press and a confirmation. Network requests run on plain worker threads, which
 * post numbered messages to MyHandler; the handler unpacks each message on the main thread and
 * calls back into the activity. detailList is shared state: afterGetDataSuccess refills it in
 * place, and DetailAdapter reads the same list object, so notifyDataSetChanged is enough to redraw
 * it. A delete runs from the context menu to the confirm dialog, then the delete thread, then
 * message 41, then a reload.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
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

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.util.NetworkUtil;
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

public class PartnerDrugListActivity extends BaseActivity {
    /**
     * Both account fields are read from the same "loginname" preference in onCreate; the list
     * request sends accountNo and the delete request sends doctorAccountNo.
     */
    private String doctorAccountNo;
    private String accountNo;
    private Context context;
    /**
     * Set to true before the first load and not reset by the code here, so it only guards the call
     * made from onCreate.
     */
    private boolean isLoading;
    private SharedPreferences sharedata;
    private MyHandler handler;
    /**
     * The adapter keeps this exact list reference, so it must be changed in place with clear and
     * add; assigning a new list here would leave the adapter drawing the old rows.
     */
    private List<Drug> detailList = new ArrayList<>();
    private DetailAdapter mAdapter;
    private Doctor doctor = null;

    @ViewInject(id = R.id.listview)
    private ListView mListView;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    /**
     * Written by onContextItemSelected just before the confirm dialog opens and read later by the
     * delete thread, so it holds whichever row was chosen last.
     */
    private String drugId = "";
    private DialogSelect existDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_partner_drug_list);

        context = this;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        isLoading = false;
        // Created in onCreate on the main thread, so its messages are handled there; it must exist
        // before any worker thread starts, because every thread posts to it.
        handler = new MyHandler(this);
        doctorAccountNo = sharedata.getString("loginname", "");

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        // Routes a long-press on a row to onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(mListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Without a network connection no request is sent and no message is shown, so the list
        // stays empty until something triggers a reload.
        if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()) && !isLoading) {
            isLoading = true;
            loadPartnerDrugList();
        }
    }

    /**
     * Each call starts a new thread with no de-duplication, so overlapping reloads each post
     * message 10 and the response that arrives last decides the rows.
     */
    private void loadPartnerDrugList() {
        new GetPartnerDrugListThread().start();
    }

    /**
     * Handles message 20. A reply with no errorCode, or with "ACK", does nothing beyond hiding the
     * loading dialog; any other code shows the reply's "message" field as a toast. A parse error
     * is only logged.
     */
    private void afterSubmitPrescription(String jsonStr) {
        hideLoadingDialog();
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(jsonStr);
            if (!root.has("errorCode")) {
                return;
            }
            String retCode = root.getString("errorCode");
            if (!"ACK".equals(retCode)) {
                Toast.makeText(this, root.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshAfterDel() {
        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
        loadPartnerDrugList();
    }

    /**
     * Sends the list request off the main thread and passes the raw reply string to the handler as
     * message 10 under "resultJsonStr". Any exception, including a failed request, becomes message
     * 11 with a fixed network-error text instead.
     */
    private class GetPartnerDrugListThread extends Thread {
        @Override
        public void run() {
            super.run();
            Map<String, String> params = null;
            String resultStr = "";
            try {
                params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy-gateway.example/gateway/getDoctorPartnerDrugs.action", params);

                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", resultStr);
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
     * Handles message 10. A reply such as {"errorCode":"ACK","partnerDrugs":[...]} rebuilds
     * detailList from the array. Any other code shows the reply's "errorMsg" field and returns
     * before clear(), so the rows already shown stay in place.
     */
    private void afterGetDataSuccess(String jsonStr) {
        closeLoadingRL();
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        Log.e("===", jsonStr);
        try {
            JSONObject root = new JSONObject(jsonStr);
            String erroCode = root.getString("errorCode");
            if (Util.isEmpty(erroCode) || !erroCode.equals("ACK")) {
                Toast.makeText(this, root.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
            // getJSONArray throws when the key is missing, which jumps to the outer catch before
            // clear(), so the old rows are kept.
            JSONArray data = root.getJSONArray("partnerDrugs");
            detailList.clear();
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    // The try is per entry, so an entry that lacks any of the eight fields is
                    // skipped while the others are kept. For example, if the second of three
                    // entries has no "reason", two rows are shown. add comes last, so a
                    // half-filled Drug is never listed.
                    try {
                        JSONObject temp = data.getJSONObject(i);
                        Drug detail = new Drug();
                        detail.setDrugName(temp.getString("drugName"));
                        detail.setDrugId(temp.getString("partnerDrugId"));
                        detail.setSpec(temp.getString("spec"));
                        detail.setUnit(temp.getString("unit"));
                        detail.setSupplier(temp.getString("manufacturerName"));
                        detail.setStatus(temp.getInt("status"));
                        detail.setStatusName(temp.getString("statusName"));
                        detail.setReason(temp.getString("reason"));
                        detailList.add(detail);
                    } catch (JsonSyntaxException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The empty view is shown or hidden on every successful parse, including when the
            // array is empty or every entry was skipped.
            if (detailList.size() > 0) {
                emptyRL.setVisibility(View.GONE);
            } else {
                emptyRL.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    private void closeLoadingRL() {
    }

    /**
     * Named as the click handler in the ViewInject annotations for the back and start-chat views.
     * The start-chat view opens NewPartnerDrugActivity with request code 1, which onActivityResult
     * uses to decide whether to reload.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                Intent intent = new Intent();
                intent.setClass(context, NewPartnerDrugActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from request 1 reloads the list; a cancelled add leaves the current rows
        // as they are.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // 重新加载药品列表
                loadPartnerDrugList();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // info.position indexes detailList directly, because the adapter maps each list position
        // one to one onto this list and the code here adds no header rows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Drug ad = detailList.get(info.position);
        // 对不同类型项进行不同菜单项设置
        if (ad instanceof Drug) {
            // Item id 1 is the value that onContextItemSelected matches to start a delete.
            menu.add(0, 1, 0, "删除药品");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Drug ad = detailList.get(info.position);
        // The row's id is stored in drugId before the dialog opens, because the confirm button and
        // the delete thread both run later and read the field rather than this local.
        if (item.getItemId() == 1) {
            // 删除药品
            if (ad != null) {
                drugId = ad.getDrugId();
                confirmDelArticle();
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sends the delete for the current drugId. Only a non-empty reply whose errorCode is "ACK"
     * posts message 41; any other reply or exception ends without telling the user.
     */
    private class delPartnerDrughread extends Thread {
        @Override
        public void run() {
            try {
                String results = "";
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("partnerDrugId", drugId);
                results = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "http://m.pharmacy-gateway.example/gateway/delDoctorPartnerDrug.action", params);
                // The reply is checked for content before it is parsed, so a blank reply skips the
                // JSONObject constructor and its exception.
                if (results != null && results.length() > 0
                        && "ACK".equals(new JSONObject(results).optString("errorCode"))) {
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
     * 删除确认
     */
    private void confirmDelArticle() {
        // The listener tells the two buttons apart by view id. The dialog is kept in a field so
        // that onDestroy can dismiss it if the activity closes while the dialog is still showing.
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

    /**
     * Holds the five row text views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView nameTV;
        TextView specTV;
        TextView statusTV;
        TextView supplierTV;
        TextView reasonTV;
    }

    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Drug> drugList;

        /**
         * Stores the caller's list itself rather than a copy, which is why changes to detailList
         * appear after notifyDataSetChanged.
         */
        DetailAdapter(Context context, List<Drug> drugList) {
            this.inflater = LayoutInflater.from(context);
            this.drugList = drugList;
        }

        @Override
        public int getCount() {
            if (drugList != null) {
                return drugList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when nothing is recycled; otherwise the holder comes back
            // from the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_partner_drug_list, null);
                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView.findViewById(R.id.tv_drug_name);
                holder.specTV = (TextView) convertView.findViewById(R.id.tv_spec);
                holder.statusTV = (TextView) convertView.findViewById(R.id.tv_status);
                holder.supplierTV = (TextView) convertView.findViewById(R.id.tv_supplier);
                holder.reasonTV = (TextView) convertView.findViewById(R.id.tv_reason);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Drug detail = drugList.get(position);
            if (detail != null) {
                holder.nameTV.setText(detail.getDrugName());
                holder.specTV.setText("规格：" + (detail.getSpec() != null ? detail.getSpec() : ""));
                holder.statusTV.setText(detail.getStatusName() != null ? detail.getStatusName() : "");
                // A null status is treated as 0. Colors map 0 to news_lucky_red, 1 to
                // green_default and 2 to green_color; any other value, such as 3, stays gray8.
                Integer status = detail.getStatus();
                if (null == status) {
                    status = 0;
                }
                int colorResId = R.color.gray8;
                if (status == 0) {
                    colorResId = R.color.news_lucky_red;
                } else if (status == 1) {
                    colorResId = R.color.green_default;
                } else if (status == 2) {
                    colorResId = R.color.green_color;
                }
                holder.statusTV.setTextColor(context.getResources().getColor(colorResId));
                holder.supplierTV.setText("厂商：" + (detail.getSupplier() != null ? detail.getSupplier() : ""));
                // Visibility is set in both branches because a recycled row keeps the visibility
                // from its previous drug; a blank reason hides the line.
                if (UtilString.isBlank(detail.getReason())) {
                    holder.reasonTV.setVisibility(View.GONE);
                } else {
                    holder.reasonTV.setVisibility(View.VISIBLE);
                    holder.reasonTV.setText(detail.getReason());
                }
            }

            return convertView;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * in memory; once the activity is collected, its messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PartnerDrugListActivity> mActivity;

        MyHandler(PartnerDrugListActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PartnerDrugListActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // Each code matches one key: 10 and 20 read "resultJsonStr", 11 reads "errorMsg", and
            // 41 needs no data.
            switch (msg.what) {
                case 4:
                    theActivity.closeLoadingRL();
                    break;
                case 10:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 20:
                    theActivity.afterSubmitPrescription(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    theActivity.showEmptyRL();
                    break;
                case 41://删除药品完成
                    theActivity.refreshAfterDel();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the activity is destroyed keeps its window from outliving
        // the activity.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

}
