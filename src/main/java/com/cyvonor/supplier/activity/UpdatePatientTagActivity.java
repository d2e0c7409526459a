/*
 * Loads the patient's existing tags from the gateway and shows them as tappable labels laid out in
 * rows. On save, it combines the typed memo and the selected tag names into one comma-separated
 * string and posts it on a background thread. Every network outcome reaches the UI through
 * MyHandler: message 3 builds the tag views, 1 shows the success dialog and 2 shows a toast. The
 * same tagList is filled by the load callback, drawn by initTagView, toggled by onClick and read
 * by submit. onCreate must read the doctor and patient account numbers before loadServiceSetting
 * sends them.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;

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
 * 修改患者标签
 */
public class UpdatePatientTagActivity extends BaseActivity implements WebRequestUtils.CallBack<String>, View.OnClickListener {
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(id=R.id.tv_tags)
    private TextView tagsTV;//已有标签
    @ViewInject(id=R.id.ll_tags)
    private LinearLayout tagsLL;//标签组线性布局
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView saveTV;
    @ViewInject(id=R.id.et_memo)
    private EditText memoET;
    private Context context;
    protected DialogLoading loadingDialog;//进度条对话框
    private DialogMsgOpt forceDialog;//保存成功对话框
    private DialogSelect existDialog;//确认删除所有标签对话框
    private FinalDb finalDb;//afinal数据库框架
    /**
     * Created in onCreate before any request starts, because both the async callback and the save
     * thread post to it.
     */
    private UpdatePatientTagActivity.MyHandler handler;
    /**
     * Starts as the typed note, then submit appends the selected tag names, so it finally holds
     * the exact tagName string that is sent and returned.
     */
    private String memo;//备注
    private Patient patient;//患者
    private String patientAccountNo;//患者编号
    private String doctorAccountNo;//医生编号
    /**
     * Starts as an empty list and is cleared and refilled on each successful load, so it is never
     * null.
     */
    private List<OptionVO> tagList=new ArrayList<OptionVO>();//标签集合

    /**
     * 初始化工作，建立全局的变量和对象
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_tag);
        handler = new UpdatePatientTagActivity.MyHandler(this);
        context = this;
        loadingDialog = new DialogLoading(this);
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to an empty string when nothing is stored under "loginname", so the request
        // still carries the parameter.
        doctorAccountNo = sp.getString("loginname", "");
        // Without a "patient" extra, patientAccountNo stays null and is sent as null in both
        // requests.
        patient=(Patient)getIntent().getSerializableExtra("patient");
        if (patient!=null){
            patientAccountNo=patient.getAccountNo();
        }
        loadServiceSetting();
    }

    private void initTagView() {
        // Each tag's name length is added to a running count, and once that count reaches 14 a new
        // row is started. For example, names of length 5, 6 and 4 give counts 5, 11 and 15, so the
        // third tag opens row two. The counter resets to 0 rather than 4, so the next tag of
        // length 2 makes it 2.
        if (tagList != null && tagList.size() > 0) {
            int tagLength = 0;
            LinearLayout linearLayout=null;
            for (OptionVO vo : tagList) {
                String name = vo.getName();
                tagLength += name.length();
                if (tagLength >= 14) {//一排展示的标签字数上限
                    tagLength = 0;
                    linearLayout = null;
                }
                if (linearLayout == null) {
                    linearLayout = ScreenUtil.createLinearLayout(context);
                    tagsLL.addView(linearLayout);
                }
                TextView label = ScreenUtil.createTextView(context,name);
                changeTagView(label,vo);
                // The name is stored as the view tag so onClick can find the matching OptionVO
                // again.
                label.setTag(name);
                label.setOnClickListener(this);
                linearLayout.addView(label);
            }
        }
    }

    /**
     * Sends the combined tag string to the gateway off the main thread. It reports back only by
     * handler messages: 1 on an "ACK" errorCode, otherwise 2 with the server's message. If there
     * is no message or the result is null, it sends 2 with an empty string, and any exception
     * sends 2 with a network-error text.
     */
    private class UpdatePriceThread extends Thread {
        @Override
        public void run() {
            String errorMsg = "";
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo",patientAccountNo);
                // memo is already trimmed by submit, and an empty value here means clearing all of
                // the patient's tags.
                params.put("tagName", memo != null ? memo.trim() : "");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://gateway.example/gateway/updateDoctorPatientTag.action", params);
                if (result != null) {
                    Log.e("收到添加患者返回值",result);
                    JSONObject jo = new JSONObject(result);
                    if (jo.has("errorCode")) {
                        if (jo.getString("errorCode") != null && jo.getString("errorCode").equals("ACK")) {
                            handler.sendEmptyMessage(1);
                            return;
                        }
                        if (jo.has("message")) {
                            errorMsg = jo.getString("message");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试。";
            }
            Message message = handler.obtainMessage(2);
            message.obj = errorMsg;
            message.sendToTarget();
            super.run();
        }
    }

    /**
     * 拉取患者标签
     */
    private void loadServiceSetting() {
        // Starts the asynchronous tag fetch, whose reply arrives in onSuccess and is matched by
        // the request address used here.
        Map<String, String> params = new HashMap<>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("fromAccountNo", patientAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://gateway.example/gateway/getPatientToDoctorTags.action", params, this);
    }

    /**
     * 保存成功后
     */
    private void afterSavePatientSuccess() {
        // Only the confirm button reacts. It returns memo as "tagName" with RESULT_OK so the
        // caller receives the new tag string, then closes the screen.
        forceDialog = new DialogMsgOpt(context, "保存成功", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("tagName", memo);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        forceDialog.show();
    }

    /**
     * 点击事件
     *
     * @param v 各个视图
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.save_tv:
                submit();
                break;
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * Toggles the selection of the tag whose name equals the tapped view's tag, then redraws it.
     * Only the first matching name is toggled. getSelected must be non-null, since equals is
     * called on it.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            String tag=(String)v.getTag();
            for(OptionVO vo:tagList){
                if(vo.getName().equals(tag)){
                    if(vo.getSelected().equals("Y")){
                        vo.setSelected("N");
                    }else{
                        vo.setSelected("Y");
                    }
                    changeTagView(v, vo);
                    break;
                }
            }
        }
    }

    /**
     * Selection is read as "Y" versus anything else, so any value other than "Y" is drawn as
     * unselected.
     */
    private void changeTagView(View v, OptionVO vo) {
        if(vo.getSelected().equals("Y")){
            v.setBackground(context.getResources().getDrawable(R.drawable.button_green_border_white_bg_corner50));//切换背景图片
            ((TextView)v).setTextColor(context.getResources().getColor(R.color.green_default));//切换字体颜色
        }else{
            v.setBackground(context.getResources().getDrawable(R.drawable.button_tag_gray_border_white_bg_corner50));//切换背景图片
            ((TextView)v).setTextColor(context.getResources().getColor(R.color.news_title_color));//切换字体颜色
        }
    }

    private void submit() {
        // Blank input is normalised to "", so a memo of only spaces does not count as content.
        memo=memoET.getText().toString().trim();//备注
        if(UtilString.isBlank(memo)){
            memo="";
        }
        if(tagList!=null&&tagList.size()>0) {
            for (OptionVO optionVO : tagList) {
                // For example, memo "vip" with tags A and B selected becomes "vip,A,B", and with
                // an empty memo it becomes "A,B".
                if(!optionVO.getSelected().equals("Y")){
                    continue;
                }
                if(UtilString.isBlank(memo)){
                    memo=optionVO.getName();
                }else {
                    memo=memo+","+optionVO.getName();
                }
            }
        }
        // Nothing typed and nothing selected asks for confirmation first, because posting an empty
        // string removes every tag. Cancelling sends nothing.
        if(UtilString.isBlank(memo)){//如果标签与备注为空，说明用户打算清除所有标签
            existDialog = new DialogSelect(context, "确定删除所有患者标签吗？", "","确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel://取消
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm://提交数据
                            existDialog.dismiss();
                            loadingDialog.show();
                            new UpdatePriceThread().start();
                            break;
                    }
                }
            });
            existDialog.show();
        }else {
            // The loading dialog shown here is hidden by MyHandler when any result message
            // arrives.
            loadingDialog.show();
            new UpdatePriceThread().start();
        }
    }

    /**
     * 跟随手指触摸ACTION_DOWN事件来自动隐藏手机软键盘
     *
     * @param ev 触摸事件
     * @return 父类分发结果
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and the event is always passed on, so touches still reach
        // their views after the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断触摸点是否落在当前获得焦点的输入框之外
     *
     * @param v     view
     * @param event 事件
     * @return 是否需要隐藏软键盘
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Returns true only when the focused view is an EditText and the touch falls outside its
        // rectangle.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Bounds are exclusive, so a touch exactly on an edge counts as outside. For example,
            // left 20 and width 100 give right 120, and x 130 or x 20 both return true.
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }
        return false;
    }

    /**
     * 隐藏软键盘
     *
     * @param token 窗口令牌
     */
    private void hideKeyboard(IBinder token) {
        // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing each dialog that was created avoids leaking its window when the activity is
        // destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * A failed tag load shows no message and leaves tagList empty.
     */
    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Handles only the tag-load reply. An "ACK" with a non-empty "tags" array rebuilds tagList and
     * sends message 3. Every other path, including an empty array or a missing "errorCode", ends
     * by sending message 2.
     */
    @Override
    public void onSuccess(String requestName, String response) {
        String errorMsg = "";
        try {
            JSONObject jo = new JSONObject(response);
            String errorCode = jo.getString("errorCode");
            if (TextUtils.equals(requestName, "http://gateway.example/gateway/getPatientToDoctorTags.action")) {
                if (errorCode != null && errorCode.equals("ACK")) {
                            tagList.clear();
                            JSONArray array = jo.getJSONArray("tags");
                            if (array != null && array.length() > 0) {
                                for (int p = 0; p < array.length(); p++) {
                                    JSONObject jsonObject = array.getJSONObject(p);
                                    OptionVO optionVO = new OptionVO(jsonObject.getString("tagName"), "");
                                    // The server's "exist" value becomes the selection state, so
                                    // tags the patient already has start as "Y".
                                    optionVO.setSelected(jsonObject.getString("exist"));
                                    tagList.add(optionVO);
                                }
                                handler.sendEmptyMessage(3);
                                return;
                            }
                } else {
                    errorMsg = jo.getString("message");//错误提示
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }
        Message msg = handler.obtainMessage(2);
        // The text is stored both in the data bundle and in obj, but MyHandler reads only obj.
        msg.getData().putString("errorMsg", errorMsg);
        msg.obj = errorMsg;
        handler.sendMessage(msg);
    }



    /**
     * 句柄，用来更新界面
     */
    static class MyHandler extends Handler {
        /**
         * Holding the activity weakly keeps queued messages from keeping a closed screen in
         * memory.
         */
        WeakReference<UpdatePatientTagActivity> mActivity;

        MyHandler(UpdatePatientTagActivity activity) {
            mActivity = new WeakReference<UpdatePatientTagActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdatePatientTagActivity theActivity = mActivity.get();
            // Messages that arrive after the activity is gone or finishing are dropped, so no
            // dialog or toast is shown on a closing screen.
            if (theActivity == null || theActivity.isFinishing()) {
                return;
            }
            // The loading dialog is hidden before every message kind, since each one ends a
            // request.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    theActivity.afterSavePatientSuccess();
                    break;
                case 2:
                    Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    theActivity.initTagView();//初始化标签组
                    break;
            }
        }
    }
}
