/*
 * Lets a doctor set one patient's consult price and shows the server's explanatory tips for it.
 * onCreate first fills the tip list and price field from SharedPreferences and names the patient
 * from the local FinalDb, then calls loadServiceSetting; onSuccess parses the reply and posts
 * messages 6 and 7 to MyHandler, which updates the views and re-caches the values. Saving goes
 * from click to submit, which checks the input and asks for confirmation, then UpdatePriceThread
 * posts the price and reports back through MyHandler with message 1 or 2. The fields price,
 * doctorAccountNo and patientAccountNo are shared between the UI thread and that background
 * thread.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单独设置患者复诊费界面
 */
public class UpdatePatientReviewPriceActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * Read from the "loginname" preference, or "" when absent; it forms part of both cache keys
     * and both request bodies.
     */
    private String doctorAccountNo;
    /**
     * Taken from the intent extra and may be null; in that case the cache key and the FinalDb
     * query both contain the text "null".
     */
    private String patientAccountNo;
    private Context context;
    /**
     * Both onSuccess and UpdatePriceThread deliver their results through this handler, so it must
     * exist before loadServiceSetting runs.
     */
    private MyHandler handler;
    //提示窗口
    private DialogSelect existDialog;
    /**
     * Kept as a field so the click listener can dismiss it and onDestroy can dismiss it if it is
     * still open.
     */
    private DialogMsgOpt forceDialog;
    private ListView rewardsLV;
    private FinalDb finalDb;
    private RewardAdapter adapter;
    /**
     * The adapter holds this same list object, so initConsultTipsView changes the rows by mutating
     * it and then calling notifyDataSetChanged.
     */
    private List<ExpressInfo> expressList=new ArrayList<>();
    /**
     * Written by submit on the UI thread just before UpdatePriceThread starts, and read by that
     * thread.
     */
    private String price;
    //loading框
    protected DialogLoading loadingDialog;

    @ViewInject(id = R.id.tv_firstvisit_name)
    private TextView priceLabTV;
    @ViewInject(id = R.id.et_firstvisit_price)
    private EditText priceET;
    @ViewInject(id = R.id.tv_firstvisit_tip)
    private TextView tipsTV;
    @ViewInject(id = R.id.save_tv,click = "click")
    private TextView saveTV;

    @ViewInject(id=R.id.toback,click = "click")
    private ImageView backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_review_price);

        //初始化参数
        handler = new MyHandler(this);
        context=this;
        loadingDialog = new DialogLoading(this);
        // Opened here because getPatient queries it later in onCreate.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true,
                4, new FinalDbUpdateListener());
        SharedPreferences userSp = getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo=userSp.getString("loginname","");
        patientAccountNo=getIntent().getStringExtra("patientAccountNo");
        adapter=new RewardAdapter(context,expressList);
        rewardsLV= (ListView) findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        //从缓存中获取数据刷新列表，然后再请求网络接口，刷新列表
        String consultTips=userSp.getString("consultTips_"+doctorAccountNo,"");
        initConsultTipsView(consultTips);

        // The cache key is per doctor and per patient, so doctor "d1" with patient "p9" reads
        // "consultPrice_d1_p9".
        String consultPrice=userSp.getString("consultPrice_"+doctorAccountNo+"_"+patientAccountNo,"");
        priceET.setText(consultPrice);

        //最后调接口拿到数据再刷新
        Patient patient=getPatient();
        if(patient!=null){
            String name=patient.getFullName();
            String label="单独设置 "+name+" 的咨询费";
            SpannableString spannableString=new SpannableString(label);
            // The label is built around the name, so for name "Li" the span starts after the
            // five-character prefix: start=5, end=7.
            int start = label.indexOf(name);
            int end=start + name.length();
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceLabTV.setText(spannableString);
        }else{
            priceLabTV.setText("单独设置咨询费");
        }
        // Runs last so the cached values are visible first, and the server values then overwrite
        // them through MyHandler.
        loadServiceSetting();
    }

    private Patient getPatient(){
        // 转义单引号，避免拼接的查询条件被篡改
        String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
        List<Patient> patients=finalDb.findAllByWhere(Patient.class,"accountNo='"+accountNo+"'");
        // If more than one row matches, only the first one is used.
        if(patients!=null&&patients.size()>0){
            return patients.get(0);
        }else{
            return null;
        }
    }

    /**
     * 请求医生设置的咨询服务设置
     */
    private void loadServiceSetting() {
        Map<String, String> params = new HashMap<>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("patientAccountNo", patientAccountNo);
        // Asynchronous: the reply arrives in onSuccess, which compares this same URL to decide how
        // to parse it.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorConsultSetting.action", params, this);
    }

    /**
     * Uses hide rather than dismiss, so the dialog can be shown again on the next save; onDestroy
     * does the final dismiss.
     */
    private void hideLoading() {
        if (loadingDialog != null) loadingDialog.hide();
    }

    /**
     * 更新设置的咨询服务预期
     *
     * @param msg
     */
    private void updateConsultTips(Message msg) {
        // The value is the JSON array text that onSuccess produced with array.toString().
        String consultTips = msg.getData().getString("tips");
        initConsultTipsView(consultTips);
        //缓存服务设置预期
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("consultTips_" + doctorAccountNo, consultTips);
        editor.commit();
    }

    /**
     * 更新设置的咨询费
     *
     * @param msg
     */
    private void updateSpecialPrice(Message msg) {
        String prePrice = msg.getData().getString("specialPrice");
        // A missing price clears the field instead of keeping the cached text.
        priceET.setText(prePrice != null ? prePrice : "");
        String preTip = msg.getData().getString("specialPriceTip");
        tipsTV.setText(preTip == null ? "" : preTip);
        //缓存咨询费设置
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // If prePrice is null, putString with null removes the key, so the next onCreate shows an
        // empty field.
        editor.putString("consultPrice_"+doctorAccountNo+"_"+patientAccountNo, prePrice);
        editor.commit();
    }


    /**
     * 复诊费更新成功之后处理
     */
    private void afterSavePatientSuccess() {
        // Only a click on the confirm button dismisses the dialog and closes the screen; any other
        // view id is ignored.
        forceDialog=new DialogMsgOpt(context, "更新成功", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId()==R.id.rl_confirm_btn){
                    forceDialog.dismiss();
                    finish();
                }
            }
        });
        forceDialog.show();
    }




    /**
     * 点击事件响应
     *
     * @param v 被点击的元素
     */
    public void click(View v) {
        // Reached through the ViewInject click bindings on saveTV and backIV.
        switch (v.getId()) {
            case R.id.save_tv:
                submit();
                break;
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 完成修改操作
     */
    private void submit() {
        // Trimmed, so input of only spaces counts as blank and is rejected with a toast.
        price=priceET.getText().toString().trim();
        if(UtilString.isBlank(price)){
            Toast.makeText(this,"请输入复诊费",Toast.LENGTH_SHORT).show();
            return;
        }
        // A new dialog is built on each save. Confirm dismisses it, shows the loading dialog and
        // starts the network thread; cancel only dismisses it.
        existDialog = new DialogSelect(context, "确定更新复诊费吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        loadingDialog.show();
                        UpdatePriceThread updatePriceThread=new UpdatePriceThread();
                        updatePriceThread.start();
                        break;
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Holds the activity only weakly, so queued messages don't keep a closed screen alive;
     * messages that arrive once it is finishing or collected are dropped.
     */
    static class MyHandler extends Handler {
        /**
         * A weak reference, so a message still in the queue does not keep a closed activity alive.
         */
        WeakReference<UpdatePatientReviewPriceActivity> mActivity;

        MyHandler(UpdatePatientReviewPriceActivity activity) {
            mActivity = new WeakReference<UpdatePatientReviewPriceActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            UpdatePatientReviewPriceActivity tmpActivity = mActivity.get();
            if (tmpActivity == null || tmpActivity.isFinishing()) {
                return;
            }
            // The loading dialog is hidden for every message, including ones that come from the
            // settings request.
            tmpActivity.hideLoading();
            // Codes: 1 means the save succeeded, 2 means the save failed with a String in obj, 6
            // carries tips and 7 carries the price. Any other code only hides the loading dialog.
            switch (msg.what) {
                case 1:
                    //添加复诊费成功
                    tmpActivity.afterSavePatientSuccess();
                    break;
                case 2:
                    //添加复诊费失败
                    Toast.makeText(tmpActivity,(String)msg.obj,Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    tmpActivity.updateConsultTips(msg);
                    break;
                case 7:
                    tmpActivity.updateSpecialPrice(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * //点击空白位置隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN, so the check runs once per gesture; the event is always
        // passed on to super so that views still receive it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText can have its keyboard hidden; any other focus, or no focus,
        // returns false.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // The bounds use the view's location in its window. The comparisons are strict, so a
            // touch exactly on an edge counts as outside: with left=0 and width=100, x=50 keeps
            // the keyboard open and x=100 hides it.
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 界面销毁
     */
    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed before the window goes away, so they are not left attached
        // to a destroyed activity.
        if (loadingDialog != null) loadingDialog.dismiss();
        if (existDialog != null) existDialog.dismiss();
        if (forceDialog != null) forceDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSuccess(String url, String result) {
        // success becomes true only on an ACK reply from the settings URL; every other path ends
        // with a message 3.
        boolean success = false;
        String errorMsg = "";
        try {
            JSONObject object = new JSONObject(result);
            // getString throws if errorCode is missing, which sends the flow to the catch block
            // and its network error text.
            String resStatus = object.getString("errorCode");
            if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorConsultSetting.action")) {
                if (resStatus != null && resStatus.equals("ACK")) {
                    // When specialPrice is present, specialPriceTip is also read with getString,
                    // so a reply without the tip throws, and the tips below are then skipped as
                    // well.
                    if (object.has("specialPrice")) {
                        String specialPrice = object.getString("specialPrice");
                        String specialPriceTip = object.getString("specialPriceTip");
                        Message msg = handler.obtainMessage(7);
                        msg.getData().putString("specialPrice", specialPrice);
                        msg.getData().putString("specialPriceTip", specialPriceTip);
                        handler.sendMessage(msg);
                    }
                    if (object.has("tips")) {
                        JSONArray array = object.getJSONArray("tips");
                        // An empty tips array posts nothing, so the cached tips stay on screen.
                        if (array != null && array.length() > 0) {
                            Message msg = handler.obtainMessage(6);
                            msg.getData().putString("tips", array.toString());
                            handler.sendMessage(msg);
                        }
                    }
                    success = true;

                }else{
                    errorMsg = object.getString("message");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }
        if (!success) {
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "请求失败，请稍后重试";
            }
            // For a reply from another URL, errorMsg stays empty and is replaced by the default
            // text above.
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFailure(String errorMsg) {

    }

    @Override
    public void onLoading(long count, long current) {

    }


    /**
     * Shows expressList as one header row followed by one row per tip, using a different layout
     * for each kind.
     */
    private class RewardAdapter extends BaseAdapter {
        private List<ExpressInfo> mList;
        private LayoutInflater inflater;
        private Context context;

        RewardAdapter(Context context, List<ExpressInfo> mList) {
            this.inflater = LayoutInflater.from(context);
            this.mList = mList;
            this.context = context;
        }

        public int getCount() {
            // A null list shows as zero rows.
            return mList != null ? mList.size() : 0;
        }

        public ExpressInfo getItem(int i) {
            return mList.get(i);
        }

        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            ExpressInfo info = mList.get(i);
            // 组头和说明项布局不同，每次重新加载
            if (info.isGroup()) {
                // Inflated without a parent, so layout params from the XML root are not applied.
                view = inflater.inflate(R.layout.adapter_reward_title, null);
            } else {
                view = inflater.inflate(R.layout.adapter_reward_desc, null);
            }
            TextView nameTV = (TextView) view.findViewById(R.id.name);
            final View lockShadeView = view.findViewById(R.id.dot_view);
            String content = info.getContent();
            String keyword = info.getKeyword();
            // Only the first occurrence of the keyword is coloured: content "pay fee", keyword
            // "fee" gives start=4, end=7.
            if (!Util.isEmpty(keyword)) {
                SpannableString spannableString = new SpannableString(content);
                int start = content.indexOf(keyword);
                int end = start + keyword.length();
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                nameTV.setText(spannableString);
            } else {
                nameTV.setText(content);
            }
            // Empty content hides the dot, and content containing the fixed tip text gets the
            // orange dot. Every other row keeps the layout's default, and since each view is
            // freshly inflated nothing needs resetting.
            if (content == null || content.equals("")) {
                lockShadeView.setVisibility(View.GONE);
            } else if (content.indexOf("温馨提示") >= 0) {
                lockShadeView.setBackground(context.getResources().getDrawable(R.drawable.bg_cycle_orange_dot));
            }
            return view;
        }
    }

    /**
     * 根据预期标签生成视图
     *
     * @param consultTips
     */
    private void initConsultTipsView(String consultTips) {
        // null or empty input leaves the current list and its rows unchanged.
        if (Util.isEmpty(consultTips)) {
            return;
        }
        try {
            // Cleared before parsing, so server tips replace the cached ones instead of being
            // appended.
            expressList.clear();
            JSONArray array = new JSONArray(consultTips);
            // The header is added only when there is at least one tip: two tips give three rows.
            if (array.length() > 0) {
                //添加组头
                ExpressInfo group = new ExpressInfo();
                group.setContent("说明：");
                group.setGroup(true);
                expressList.add(group);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // title is required, so an item without it throws and stops the rest of the
                    // loop.
                    String tip = item.getString("title");
                    String keyword = "";
                    if (item.has("keyword")) {
                        keyword = item.getString("keyword");
                    }
                    ExpressInfo info = new ExpressInfo();
                    info.setContent(tip != null ? tip : "");
                    info.setGroup(false);
                    info.setKeyword(keyword);
                    expressList.add(info);
                }
            }
            // Called even when the array is empty, so the cleared list shows no rows.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用接口 修改复诊费用
     */
    private class UpdatePriceThread extends Thread {
        @Override
        public void run() {
            // Stays "" when the result is null, has no errorCode, or has a non-ACK code without a
            // message, so message 2 then carries empty text.
            String errorMsg="";
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                params.put("returnVisitPrice", price);
                //调用保存复诊费接口
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/saveDoctorPatientReviewPrice.action", params);
                if (result!=null) {
                    Log.e("收到添加患者返回值",result);
                    JSONObject jsonObject=new JSONObject(result);
                    if(jsonObject.has("errorCode")){
                        // On ACK the thread returns right after message 1, so the failure message
                        // below is not sent.
                        if(jsonObject.getString("errorCode")!=null&&jsonObject.getString("errorCode").equals("ACK")){
                            handler.sendEmptyMessage(1);
                            return;
                        }else if(jsonObject.has("message")){
                            errorMsg=jsonObject.getString("message");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg="网络异常，请稍后重试。";
            }
            // Every path that is not ACK, including exceptions, reaches this point and posts
            // message 2 with errorMsg.
            Message message=handler.obtainMessage(2);
            message.obj=errorMsg;
            message.sendToTarget();
            super.run();
        }
    }
}
