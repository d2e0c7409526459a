/*
 * Shows a doctor's message templates in two groups, picked with two radio buttons, with
 * swipe-to-delete rows and a button to add a template. onCreate reads the account name from the
 * "data" preferences and asks the server for every template in one request. The network callbacks
 * pass each raw response to the handler, which parses it, splits the templates into groupId1List
 * and groupId2List, and copies the selected group into mData. The adapter shares mData by
 * reference. Switching tabs only changes status and copies the cached group again, with no new
 * request. Deleting removes the row on screen before the delete request goes out, and adding opens
 * NameEditActivity and reloads the whole list when it returns RESULT_OK.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.MsgTemplateMemberBean.TemplatesBean;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwipeListView;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleSideTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快捷回复界面
 */
public class MessageGroupActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, WebRequestUtils.CallBack<String> {

    /**
     * Cleared when a list load finishes or fails.
     */
    private boolean isLoading = false;//是否正在加载
    private SwipeListView lvMsgTemp;
    private RadioButton radio0, radio1;
    /**
     * Built over mData, so it reads that same list object on every redraw.
     */
    private MsgTemplateAdapter mAdapter;
    /**
     * Must be cleared and refilled in place, never reassigned, because the adapter keeps a
     * reference to this exact list.
     */
    private ArrayList<TemplatesBean> mData; //当前显示的类别数据
    private ArrayList<TemplatesBean> groupId1List; //快捷回复类别数据
    private ArrayList<TemplatesBean> groupId2List;//问诊类别数据
    /**
     * Picks which cached group fills mData, and is also sent as groupId when a new template is
     * added.
     */
    private int status = 1;//1:快捷回复 2：问诊模板

    private SharedPreferences sharedata;
    private String doctorAccountNo;
    /**
     * Bound to the looper of the thread that builds the activity, so list and view updates posted
     * here run there. The codes are: 1 refills from cache, 2 parses a loaded list, 3 only redraws,
     * 4 reports a delete result, and 5 marks a failed load.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // After a tab change the visible list is rebuilt from the cache, so with
                    // status 2 mData becomes a copy of groupId2List.
                    mData.clear();
                    if (status == 1) {
                        mData.addAll(groupId1List);
                    } else if (status == 2) {
                        mData.addAll(groupId2List);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    String response = msg.getData().getString("resultJsonStr");
                    afterGetDataSuccess(response);
                    break;
                case 3:
                    mAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    afterDeleteSuccess(resultJsonStr);
                    break;
                case 5:
                    loadFailure();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Bound by id through the ViewInject annotation, and its clicks are routed to click(View).
     */
    @ViewInject(click = "click", id = R.id.detail_tv)
    private TitleSideTextView tstAdd;
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    private void loadFailure() {
        isLoading = false;
    }

    /**
     * Shows the server's message as a toast whatever it says; the local lists are not touched
     * here, because the row was already removed before the request.
     */
    private void afterDeleteSuccess(String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (TextUtils.equals("ACK", object.getString("message"))) {//删除成功
                Toast.makeText(MessageGroupActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MessageGroupActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both groups from scratch, so a reload after an add replaces every old entry. If
     * parsing throws, or the template list is null, the exception is swallowed and the three lists
     * stay cleared.
     */
    private void afterGetDataSuccess(String response) {
        try {
            isLoading = false;
            mData.clear();
            groupId1List.clear();
            groupId2List.clear();
            MsgTemplateMemberBean data = new Gson().fromJson(response, MsgTemplateMemberBean.class);
            List<TemplatesBean> templates = data.getTemplates();
            // Only groupId 1 and 2 are kept and any other value is dropped; for example, ids 1, 2,
            // 1 give two quick replies and one consultation template.
            for (TemplatesBean templatesBean : templates) {
                int groupId = templatesBean.getGroupId();
                if (groupId == 1) {//快捷回复
                    groupId1List.add(templatesBean);
                } else if (groupId == 2) {//问诊模板
                    groupId2List.add(templatesBean);
                }
            }
            if (status == 1) {
                mData.addAll(groupId1List);
            } else if (status == 2) {
                mData.addAll(groupId2List);
            }
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }

    }

    /**
     * The three lists must exist before init(), because the adapter is built over mData and the
     * load response fills all three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_messagegroup);
        sharedata = getSharedPreferences("data", MODE_PRIVATE); // getSharedPreferences()方法，读取内部存储上的数据；
        // Falls back to an empty string if no login name is stored, and that value is still sent
        // with every request.
        doctorAccountNo = sharedata.getString("loginname", "");
        mData = new ArrayList<TemplatesBean>();
        groupId1List = new ArrayList<TemplatesBean>();
        groupId2List = new ArrayList<TemplatesBean>();
        init();
    }

    private void init() {
        initView();
        getMsgTempById();//获取快捷回复列表
    }

    public void initView() {
        lvMsgTemp = (SwipeListView) findViewById(R.id.listview);
        radio0 = (RadioButton) findViewById(R.id.radio0);
        radio1 = (RadioButton) findViewById(R.id.radio1);
        radio0.setOnCheckedChangeListener(this);
        radio1.setOnCheckedChangeListener(this);
        // Called when the right-hand action area of a row is tapped, with that row's position in
        // mData.
        mAdapter = new MsgTemplateAdapter(mData, new onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                TemplatesBean bean = mData.get(position);
                if (bean == null) {
                    return;
                }
                // A doctorId of -1 marks a template that cannot be deleted; the user only gets a
                // toast.
                if (bean.getDoctorId() == -1) {
                    Toast.makeText(MessageGroupActivity.this, "该快捷回复不可以删除", Toast.LENGTH_SHORT).show();
                } else {
                    // The action area sits inside the row, so its parent is the row view that the
                    // swipe list removes.
                    lvMsgTemp.deleteItem((View) v.getParent());

                    // The same index is removed from the selected group, because mData is an
                    // in-order copy of that group.
                    mData.remove(position);
                    if (status == 1) {
                        groupId1List.remove(position);
                    } else if (status == 2) {
                        groupId2List.remove(position);
                    }
                    mAdapter.notifyDataSetChanged();
                    // The server request goes out after the local removal, so the list updates
                    // without waiting for the response.
                    deleteMsgTempById(bean.getTemplateId(), position);
                }
            }
        });
        lvMsgTemp.setAdapter(mAdapter);
        Log.e("log", lvMsgTemp == null ? "yes" : "no");
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.detail_tv:
                // 新增快捷回复
                Intent intent = new Intent(this, NameEditActivity.class);
                // The current tab's status is passed as groupId; request code 1 is matched in
                // onActivityResult.
                intent.putExtra("groupId", status);
                intent.putExtra("isMsgTemplate", true);
                intent.putExtra("title", "新增回复");
                MessageGroupActivity.this.startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 新增回复成功后刷新列表
        if (resultCode == RESULT_OK && requestCode == 1) {
            // Reloads every template, so the new entry arrives from the server in its own group.
            getMsgTempById();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The unchecked branch only resets its own indicator and text colour. The checked branch
        // also sets status and posts message 1 to refill mData.
        switch (buttonView.getId()) {
            case R.id.radio0:
                if (isChecked) {
                    selectIV1.setBackgroundColor(getResources().getColor(R.color.green_default));
                    radio0.setTextColor(getResources().getColor(R.color.green_default));
                    Log.e("按键0被按下", "按键0被按下");
                    status = 1;
                    handler.sendEmptyMessage(1);
                    selectIV2.setBackgroundColor(Color.TRANSPARENT);
                    radio1.setTextColor(getResources().getColor(R.color.news_title_color));
                } else {
                    selectIV1.setBackgroundColor(Color.TRANSPARENT);
                    radio0.setTextColor(getResources().getColor(R.color.news_title_color));
                }
                break;
            case R.id.radio1:
                if (isChecked) {
                    selectIV2.setBackgroundColor(getResources().getColor(R.color.green_default));
                    radio1.setTextColor(getResources().getColor(R.color.green_default));
                    selectIV1.setBackgroundColor(Color.TRANSPARENT);
                    radio0.setTextColor(getResources().getColor(R.color.news_title_color));
                    Log.e("按键1被按下", "按键1被按下");
                    status = 2;
                    handler.sendEmptyMessage(1);
                } else {
                    selectIV2.setBackgroundColor(Color.TRANSPARENT);
                    radio1.setTextColor(getResources().getColor(R.color.news_title_color));
                }
                break;

        }

    }

    /**
     * 删除快捷回复
     *
     * @param templateId 选中的快捷回复的id
     * @param positon    选中的快捷回复的索引值
     */
    private void deleteMsgTempById(int templateId, int positon) {
        Map<String, String> params = new HashMap<String, String>();
        // templateId is sent as its decimal string form, together with the account name.
        params.put("templateId", templateId + "");
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://api.clinic.example/gateway/delDoctorMsgTemplates.action", params, this);
    }

    /**
     * 获取快捷回复
     */
    private void getMsgTempById() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo);
        // One request returns the templates of both groups, and afterGetDataSuccess splits them.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://api.clinic.example/gateway/getDoctorMsgTemplates.action", params, this);
    }

    @Override
    public void onSuccess(String url, String repose) {
        // The URL tells which request answered, and the body is handed to the handler so parsing
        // and list changes run on its thread.
        if (TextUtils.equals(url, "http://api.clinic.example/gateway/delDoctorMsgTemplates.action")) {
            Log.e("删除快捷回复返回值", repose);
            Message message = handler.obtainMessage(4);
            message.getData().putString("resultJsonStr", repose);
            handler.sendMessage(message);
        } else if (TextUtils.equals(url, "http://api.clinic.example/gateway/getDoctorMsgTemplates.action")) {
            Log.e("获取快捷回复", repose);
            Message message = handler.obtainMessage(2);
            message.getData().putString("resultJsonStr", repose);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onFailure(String url) {
        // Only a failed list load is reported; a failed delete sends no message.
        if (TextUtils.equals(url, "http://api.clinic.example/gateway/getDoctorMsgTemplates.action")) {
            handler.sendEmptyMessage(5);
        }
    }

    @Override
    public void onLoading(long total, long current) {

    }

    /**
     * 消息删除
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    /**
     * Holds the activity's own mData list, so the activity's in-place changes plus
     * notifyDataSetChanged are enough to redraw.
     */
    class MsgTemplateAdapter extends BaseAdapter {

        private List<TemplatesBean> mData;
        private onRightItemClickListener mListener;

        public MsgTemplateAdapter(ArrayList<TemplatesBean> mData, onRightItemClickListener listener) {
            this.mData = mData;
            mListener = listener;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public TemplatesBean getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids do not follow an item after a deletion.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is given, and its child views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.adapter_msgtemplate, null);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.itemRight = (RelativeLayout) convertView.findViewById(R.id.item_right);
                holder.itemLeft = (RelativeLayout) convertView.findViewById(R.id.item_left);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.itemLeft.setLayoutParams(lp);

            // The right action area is fixed at 130 pixels wide while the left part fills the row;
            // this is reapplied on every bind.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(130, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.itemRight.setLayoutParams(lp2);
            // The listener is set again on each bind so that a recycled view reports the position
            // it currently shows.
            holder.itemRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRightItemClick(v, position);
                    }
                }
            });
            TemplatesBean msgTemp = getItem(position);
            if (msgTemp != null) {
                holder.tvContent.setText(msgTemp.getContent());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView tvContent;
            RelativeLayout itemRight;
            RelativeLayout itemLeft;
        }
    }

}
