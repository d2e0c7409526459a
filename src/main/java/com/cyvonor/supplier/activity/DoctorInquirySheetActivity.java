/*
 * Shows the doctor's reusable inquiry sheets in a list and opens a chosen sheet on the send
 * screen. onCreate builds the list and posts the sheet-list request with this activity as the
 * callback. onSuccess puts the response body into a handler message. The handler runs
 * afterLoadSuccess on the thread that created it, in onCreate. afterLoadSuccess parses each sheet
 * with Gson and appends it to detailList, which DetailAdapter reads by reference, then posts a
 * refresh message. Tapping a row starts the send screen for a result with that sheet's title, id,
 * page address and the patient account.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.DoctorInquirySheet;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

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
 * 问诊单
 *
 */
public class DoctorInquirySheetActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {

    private SharedPreferences sharedata;
    @ViewInject(id = R.id.listview)
    private ListView mListView;            //列表视图
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    private DetailAdapter mAdapter;
    /**
     * The adapter holds this same list object, so appending here and calling notifyDataSetChanged
     * is enough to show new rows; it is appended to and never cleared.
     */
    private List<DoctorInquirySheet> detailList = new ArrayList<>();//数据列表
    private Context context;
    private MyHandler handler;
    private ImageDownLoader mImageDownLoader;

    @ViewInject(id = R.id.tv_startchat, click = "click")
    private TextView sendTV;//发送按钮
    private String accountNo;
    private String patientAccountNo;
    /**
     * Nothing in this class assigns this field, so as shown the send button always takes the
     * "please choose" dialog branch.
     */
    private Long lookupId;//查询Id;
    private DialogMsgOpt forceDialog;

    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_doctor_inquiry_sheet);
        context = this;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to an empty account when the login name was never stored; the request is
        // still sent with it.
        accountNo = sharedata.getString("loginname", "");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");


        mImageDownLoader = new ImageDownLoader(context);
        handler = new MyHandler(this);

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                // The row is read straight from detailList by position, since the adapter's
                // getItem returns null.
                DoctorInquirySheet currentSheet = detailList.get(position);

                intent.setClass(DoctorInquirySheetActivity.this, DoctorInquirySheetSendActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("title", currentSheet.getTitle());
                // Concatenated to text because the send screen reads it with getStringExtra; a
                // numeric extra would come back there as null.
                intent.putExtra("sheetId", "" + currentSheet.getSheetId());
                intent.putExtra("pageUrl", currentSheet.getPageUrl());
                // The send screen calls setResult(RESULT_OK) after a successful send; this class
                // has no onActivityResult to handle it.
                startActivityForResult(intent, 27);
            }
        });


        loadDoctorMaterials();

    }


    /**
     * 加载问诊单列表
     */
    private void loadDoctorMaterials() {

        // The list is fetched for the logged-in doctor, with the account type fixed to doctor.
        Map<String, String> param = new HashMap<>();
        param.put("fromAccountNo", accountNo);
        param.put("fromAccountType", "doctor");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.medportal.example/gateway/getCommonInquirySheetsList.action", param, this);
    }

    /**
     * 加载问诊单列表，成功后的后续操作
     *
     * @param resultJsonStr
     */
    private void afterLoadSuccess(String resultJsonStr) {

        // Stays empty on an ACK reply whose inquirySheets array has length 0, so that case shows a
        // blank toast.
        String resultMsg = "";
        try {
            JSONObject resultJson = new JSONObject(resultJsonStr);
            String errorCode = resultJson.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                // Throws JSONException when the key is missing, which lands in the network-error
                // branch below.
                JSONArray inquirySheets = resultJson.getJSONArray("inquirySheets");
                if (inquirySheets != null && inquirySheets.length() > 0) {
                    for (int i = 0; i < inquirySheets.length(); i++) {
                        JSONObject materialJson = inquirySheets.getJSONObject(i);
                        // Each entry is parsed on its own, so one malformed sheet is skipped and
                        // the rest are still added.
                        try {
                            Gson gson = new Gson();
                            DoctorInquirySheet obj = gson.fromJson(materialJson.toString(), DoctorInquirySheet.class);
                            detailList.add(obj);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // Message 2 makes the handler call refeshListView; the early return skips the
                    // toast on success.
                    handler.sendEmptyMessage(2);
                    return;
                }
            } else {
                // A non-ACK reply shows the server's message; if that key is missing, getString
                // throws and the network text is used instead.
                resultMsg = resultJson.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultMsg = "网络异常，请稍后再试";
        }
        Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 刷新数据列表
     */
    private void refeshListView() {
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSuccess(String url, String t) {
        // A null body is dropped with no feedback; otherwise it travels in message 5's bundle so
        // that parsing and list updates run on the handler's thread.
        if (t != null) {
            Message msg = handler.obtainMessage(5);
            msg.getData().putString("resultJsonStr", t);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLoading(long total, long current) {
    }

    @Override
    public void onFailure(String strMsg) {

    }


    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                // Without a selection id the button only shows a one-button dialog and returns;
                // its confirm button just dismisses it.
                if (lookupId == null) {
                    forceDialog = new DialogMsgOpt(context, "请选择物料", "确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.rl_confirm_btn) {
                                forceDialog.dismiss();
                            }
                        }
                    });
                    forceDialog.show();
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(context, DoctorMaterialAddActivity.class);
                intent.putExtra("lookupId", lookupId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * Caches the row's TextView in the view's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView nameTV;
    }

    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<DoctorInquirySheet> sheetList;

        DetailAdapter(Context c, List<DoctorInquirySheet> sheetList) {
            inflater = LayoutInflater.from(c);
            this.sheetList = sheetList;
        }

        /**
         * Returns 0 for a null list; here the list is always the non-null detailList.
         */
        public int getCount() {
            if (sheetList != null)
                return sheetList.size();
            else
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

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A fresh row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_doctor_inquiry_sheet_list, null);
                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DoctorInquirySheet item = sheetList.get(position);
            // Null entries keep whatever text the recycled row showed before.
            if (item != null) {
                holder.nameTV.setText(item.getTitle());
            }
            return convertView;
        }

    }

    /**
     * 消息句柄
     *
     */
    static class MyHandler extends Handler {

        /**
         * A weak reference lets the activity be garbage-collected while messages are still queued.
         */
        WeakReference<DoctorInquirySheetActivity> mActivity;

        MyHandler(DoctorInquirySheetActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorInquirySheetActivity theActivity = mActivity.get();
            // Messages that arrive after the activity is collected are ignored.
            if (theActivity == null) {
                return;
            }
            // Codes: 5 parses a list response, 2 refreshes the list, 1 and 3 show toasts; this
            // class only sends 5 and 2.
            switch (msg.what) {
                case 2:
                    theActivity.refeshListView();
                    break;
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadSuccess(resultJsonStr);
                    break;

                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;


            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open "please choose" dialog so it does not outlive the activity's window.
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

}
