/*
 * Shows one doctor's remote-consultation schedule and lets the user open booking for a free time
 * slot. onCreate reads the logged-in account from shared preferences and the doctor account from
 * the intent, then starts a background thread that posts both to a gateway. The thread passes the
 * JSON reply to a weakly held handler, which fills the doctor header and the shared list of work
 * dates on the main thread. Each date row holds a nested ListView of time slots, sized to the full
 * height of its content. Tapping a date's arrow or row expands that date and collapses the others;
 * tapping a bookable slot opens patient selection with request code 101, and an OK result for that
 * code reloads the schedule.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.VedioWorktime;
import com.cyvonor.model.VedioWorktimeDetail;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.tencent.qcloud.ui.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生远程门诊预约时间
 */
public class DoctorVedioWorkTimeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to the activity itself in onCreate; the image loader, both adapters and the page
     * switches use it.
     */
    private Context context;

    /**
     * ViewInject binds each field to the view with the given id. Where a click attribute is
     * present, it names the method that receives that view's taps, here click(View).
     */
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView addFriendTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;
    @ViewInject(click = "click", id = R.id.rl_consult)
    private RelativeLayout consultRL;
    @ViewInject(click = "click", id = R.id.tv_doctor_detail)
    private TextView doctorDetailTV;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private CircleImageView doctorIconIV;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.tv_dept_name)
    private TextView deptNameTV;
    @ViewInject(id = R.id.tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.ll_diseases)
    private LinearLayout diseaseLL;
    @ViewInject(id = R.id.tv_hospital_info)
    private TextView doctorDepTV;
    @ViewInject(click = "click", id = R.id.tv_comment_more)
    private TextView commentMoreTV;
    /**
     * Outer list with one row per work date, fed by worktimeAdapter.
     */
    @ViewInject(id = R.id.lv_worktime)
    private ListView mListView;

    private DialogSelect logoutDialog;
    private SharedPreferences sharedata;
    private FinalDb finalDb;
    private String accountNo;
    /**
     * Doctor account taken from the intent extra; it is sent in the schedule request and forwarded
     * to the detail and patient-selection pages. It may be null if the extra is absent.
     */
    private String doctorAccountNo;
    /**
     * Forwarded unchanged to patient selection, as an empty string when the extra was absent.
     */
    private String backToPage;//从哪个界面跳转过来

    private String doctorName = "";
    private String pic;
    private String iconFilePath;

    /**
     * Holds the raw JSON text of the reply's tips array when that key is present.
     */
    private String tipsStr = "";

    /**
     * Stays null until a reply with a doctor object arrives, and initView skips the header while
     * it is null.
     */
    private Doctor doctor;
    /**
     * MyHandler holds the activity only through a WeakReference, so a message still queued after
     * the activity is gone is dropped instead of touching it.
     */
    private DoctorVedioWorkTimeActivity.MyHandler handler;  //外部类内存泄露
    private ImageDownLoader mImageDownLoader;
    /**
     * The adapter receives this same list object, so updates must clear and refill it in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<VedioWorktime> worktimeList;
    private VedioWorktimeAdapter worktimeAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the adapter is attached before loading starts so the empty list is
        // already in place. initView runs while doctor is still null and changes nothing; the
        // header is filled later from afterLoadDoctorSuccess.
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_doctor_vedio_worktime);
        handler = new DoctorVedioWorkTimeActivity.MyHandler(this);

        mImageDownLoader = new ImageDownLoader(context);

        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4,
                new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        /**拿到登录帐号accountNo*/
        accountNo = sharedata.getString("loginname", "");

        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        backToPage = getIntent().getStringExtra("backToPage");

        worktimeList = new ArrayList<>();
        worktimeAdapter = new VedioWorktimeAdapter(this, worktimeList);
        mListView.setAdapter(worktimeAdapter);
        initView();
        loadDoctorVedioWorktime();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Runs twice: once from onCreate with no doctor, and again after each reply that carries a
        // doctor object.
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName());
            deptNameTV.setText(doctor.getDepartmentName());

            String pic = doctor.getPic();
            if (pic != null && !pic.equals("")) {
                // Any picture path that lacks "http" is treated as relative and given the image
                // host prefix, so "/a/b.png" becomes host + "/a/b.png".
                if (pic.indexOf("http") < 0) {
                    pic = "http://image.clinic-app.example" + pic;
                }
                String newUrl = pic.replaceAll("[^\\w]", "");
                Bitmap bitmap = mImageDownLoader.showCacheBitmap(newUrl);
                if (bitmap == null) {
                    final ImageView imageView = doctorIconIV;
                    // The URL is stored as the view's tag, so the callback sets the bitmap only if
                    // the tag still equals the URL that finished loading.
                    imageView.setTag(pic);
                    mImageDownLoader.downloadImage(pic, null, new ImageDownLoader.onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (imageView != null && bitmap != null) {
                                String mUrl = (String) imageView.getTag();// 及时取出imageView的url
                                if (mUrl.equals(url)) {// 新取出来的url和之前的一致，则给imageView设置bitmap
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
                } else {
                    doctorIconIV.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * 加载医生信息和预约时间列表
     */
    private void loadDoctorVedioWorktime() {
        // Without a network the method returns silently: no request, no message, and the current
        // list stays as it is.
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }
        new LoadDoctorVeidoWorktimeThread().start();
    }


    /**
     * Runs the synchronous POST off the main thread and reports back through handler. Success
     * sends what 1 with the reply text, and any exception sends what 4 with a short error message
     * for a toast.
     */
    private class LoadDoctorVeidoWorktimeThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> postParams = new HashMap<String, String>();
                // Marks the caller as a patient account for the gateway, alongside the caller's
                // and the doctor's account numbers.
                postParams.put("fromAccountType", "patient");
                postParams.put("fromAccountNo", accountNo);
                postParams.put("doctorAccountNo", doctorAccountNo);

                String url = "http://m.clinic-app.example/gateway/getDoctorVedioWorkTimeDetailListForPatient.action";
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, postParams);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs on the main thread via MyHandler. It reads three optional keys from the reply: doctor,
     * workTimes and tips. Any exception stops processing at the point it occurs and is only
     * printed.
     */
    private void afterLoadDoctorSuccess(String resultJsonStr) {
        try {
            hideLoadingDialog();
            JSONObject josnObject = new JSONObject(resultJsonStr);
            Gson gson = new Gson();

            if (josnObject.has("doctor")) {
                String doctorStr = josnObject.getJSONObject("doctor").toString();
                doctor = gson.fromJson(doctorStr, Doctor.class);
                initView();
            }

            // Clearing first means a reload after booking replaces the dates instead of appending
            // to them. When workTimes is absent, the list ends up empty.
            worktimeList.clear();
            if (josnObject.has("workTimes")) {
                JSONArray workTimesArray = josnObject.getJSONArray("workTimes");
                int i = 0;
                for (i = 0; i < workTimesArray.length(); i++) {
                    VedioWorktime worktime = gson.fromJson(workTimesArray.getJSONObject(i).toString(), VedioWorktime.class);
                    // Only the first date gets the shown flag, so it opens expanded. With three
                    // dates, index 0 is "Y" and the other two keep whatever the reply gave them.
                    if (i == 0) {
                        worktime.setShowed("Y");
                    }
                    worktimeList.add(worktime);
                }

            }
            worktimeAdapter.notifyDataSetChanged();

            if (josnObject.has("tips")) {
                JSONArray tipsArray = josnObject.getJSONArray("tips");
                tipsStr = tipsArray.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class MyHandler extends Handler {
        WeakReference<DoctorVedioWorkTimeActivity> mActivity;

        MyHandler(DoctorVedioWorkTimeActivity activity) {
            mActivity = new WeakReference<DoctorVedioWorkTimeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been garbage-collected, and the message is then ignored.
            DoctorVedioWorkTimeActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // What 1 carries the reply for parsing and what 4 carries the error text. Any other
            // code is ignored.
            switch (msg.what) {
                case 1:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadDoctorSuccess(resultJsonStr);
                    break;
                case 4:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives taps routed by the ViewInject click attributes. Back finishes the page, the
     * doctor-detail link opens the detail page, and other ids do nothing here.
     */
    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.save_tv:
                break;
            case R.id.toback:
                DoctorVedioWorkTimeActivity.this.finish();
                break;
            case R.id.tv_doctor_detail:
                gotoDoctorDetail();
                break;
            default:
        }
    }

    /**
     * 医生详情页面
     */
    private void gotoDoctorDetail() {
        // The detail page receives the doctor account under the key friendAccountNo.
        Intent intent = new Intent(context, DoctorFriendDetailActivity.class);
        intent.putExtra("friendAccountNo", doctorAccountNo);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Non-OK results are ignored. OK for 101, from patient selection, refreshes the schedule.
        // An OK from any other request code is passed up with setResult and closes this page.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                loadDoctorVedioWorktime();
            } else {
                setResult(RESULT_OK);
                DoctorVedioWorkTimeActivity.this.finish();
            }
        }
    }


    /**
     * Inner adapter that builds one row per work date, with a nested slot list whose visibility
     * follows the date's shown flag. The viewHolder field only keeps the holder of the most
     * recently bound row.
     */
    public class VedioWorktimeAdapter extends BaseAdapter {

        private Context context;
        // 视图容器
        private LayoutInflater inflater;
        /**
         * The same list instance as the activity's worktimeList, so its contents change underneath
         * the adapter before each notifyDataSetChanged.
         */
        protected List<VedioWorktime> list;
        private Handler handler;
        // 自定义控件集合
        private VedioWorktimeAdapter.ViewHolder viewHolder;
        private ImageDownLoader mImageDownLoader;


        public VedioWorktimeAdapter(Context context, List<VedioWorktime> list) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            mImageDownLoader = new ImageDownLoader(context);
            this.list = list;
            this.handler = handler;
        }

        @Override
        public int getCount() {
            if (list != null) {
                return list.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its ViewHolder in its tag, so the child lookups run only for
            // newly inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_doctor_vedio_worktime_list, null);
            }
            viewHolder = (VedioWorktimeAdapter.ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new VedioWorktimeAdapter.ViewHolder();
                viewHolder.jiantouIcon = (ImageView) convertView.findViewById(R.id.iv_jiantou);
                viewHolder.workDateTV = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.priceTV = (TextView) convertView.findViewById(R.id.tv_name3);
                viewHolder.detailLV = (ListView) convertView.findViewById(R.id.lv_worktime);
                viewHolder.jiantouRL = (RelativeLayout) convertView.findViewById(R.id.rl_jiantou);
                viewHolder.worktimeRL = (RelativeLayout) convertView.findViewById(R.id.rl_worktime_info);
                convertView.setTag(viewHolder);
            }

            try {
                final VedioWorktime worktime = list.get(position);

                if (worktime != null) {
                    // Shows date and weekday, and price per interval with the decimals dropped by
                    // intValue: a price of 50.5 with 15 minutes shows "50元/15分钟".
                    viewHolder.workDateTV.setText(worktime.getWorkDate() + " " + worktime.getWeekName());
                    viewHolder.priceTV.setText(worktime.getPrice().intValue() + "元/" + worktime.getInternalMin() + "分钟");
                    // A blank shown flag collapses the date, hiding its slots and showing the up
                    // arrow; any non-blank flag shows them with the down arrow.
                    if (UtilString.isBlank(worktime.getShowed())) {
                        viewHolder.detailLV.setVisibility(View.GONE);
                        viewHolder.jiantouIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_jiantou_shang3x));
                    } else {
                        viewHolder.detailLV.setVisibility(View.VISIBLE);
                        viewHolder.jiantouIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_jiantou_xia_3x));
                    }
                    // The slot list is stored on the ListView's tag, so the click listener reads
                    // the list bound to that view at tap time rather than a captured one.
                    viewHolder.detailLV.setTag(worktime.getDetails());
                    VedioWorktimeDetailAdapter detailAdapter = new VedioWorktimeDetailAdapter(context, worktime.getDetails());
                    viewHolder.detailLV.setAdapter(detailAdapter);
                    viewHolder.detailLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int itemPos, long l) {
                            // A tap acts only on an active slot (active 1). selfOrder 1 with
                            // status prepay shows a toast. A null selfOrder, treated as -1, or any
                            // negative value opens patient selection for that slot. selfOrder 0 or
                            // above 1 does nothing.
                            List<VedioWorktimeDetail> detailList = (List<VedioWorktimeDetail>) adapterView.getTag();
                            if (detailList == null || detailList.size() <= 0) {
                                return;
                            }

                            VedioWorktimeDetail detail = detailList.get(itemPos);
                            Integer active = detail.getActive();
                            Integer selfOrder = detail.getSelfOrder();
                            selfOrder = selfOrder == null ? -1 : selfOrder;
                            //有余号
                            if (active != null && active.intValue() == 1) {
                                if (selfOrder.intValue() == 1) {//已预约或去支付
                                    if (detail.getOrderStatus().equals("prepay")) {//未支付
                                        //TODO去支付
                                        Toast.makeText(context, "去支付，未实现", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (selfOrder.intValue() < 0) { //未挂号，预约挂号
                                    gotoActualPatientSelected(detail.getDetailId());
                                }
                            }
                        }
                    });
                    // A new detail adapter is made on every bind, so there is no slot state to
                    // carry from one bind to the next.
                    detailAdapter.notifyDataSetChanged();
                    // Sets the nested list's height to the sum of its rows, so the date row is
                    // tall enough to show every slot.
                    resetListViewLayout(detailAdapter, viewHolder.detailLV);

                    // Both tap targets carry the VedioWorktime as their tag, so the activity's
                    // onClick knows which date was tapped.
                    viewHolder.jiantouRL.setTag(worktime);
                    viewHolder.jiantouRL.setOnClickListener(DoctorVedioWorkTimeActivity.this);
                    viewHolder.worktimeRL.setTag(worktime);
                    viewHolder.worktimeRL.setOnClickListener(DoctorVedioWorkTimeActivity.this);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * 自定义控件集合
         */
        class ViewHolder {
            ImageView jiantouIcon = null;
            TextView workDateTV = null;
            TextView priceTV = null;
            ListView detailLV = null;
            RelativeLayout jiantouRL = null;
            RelativeLayout worktimeRL = null;
        }

    }

    /**
     * Inner adapter for one date's time slots. Each row shows the time range and a status label
     * chosen from active, selfOrder and orderStatus.
     */
    public class VedioWorktimeDetailAdapter extends BaseAdapter {

        private Context context;
        // 视图容器
        private LayoutInflater inflater;
        protected List<VedioWorktimeDetail> list;
        // 自定义控件集合
        private VedioWorktimeDetailAdapter.ViewHolder viewHolder;

        public VedioWorktimeDetailAdapter(Context context, List<VedioWorktimeDetail> list) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.list = list;
        }

        @Override
        public int getCount() {
            if (list != null) {
                return list.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Also called with a null convertView by resetListViewLayout, which measures fresh
                // rows this way.
                convertView = inflater.inflate(R.layout.adapter_doctor_vedio_worktime_list_item, null);
            }
            viewHolder = (VedioWorktimeDetailAdapter.ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new VedioWorktimeDetailAdapter.ViewHolder();
                viewHolder.workDateTV = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.statusTV = (TextView) convertView.findViewById(R.id.tv_status);
                convertView.setTag(viewHolder);
            }

            try {
                final VedioWorktimeDetail detail = list.get(position);

                if (detail != null) {
                    viewHolder.workDateTV.setText(detail.getStartTime() + "~" + detail.getEndTime());
                    // Every branch below sets its own text, color and background, so a recycled
                    // row does not keep the previous slot's style. The hidden branch changes only
                    // visibility, and any later visible branch restyles the row fully.
                    viewHolder.statusTV.setText("预约");
                    Integer active = detail.getActive();
                    // A missing active value becomes -1, which falls to the final branch and hides
                    // the label.
                    active = active == null ? -1 : active;
                    // Active 1 is bookable. selfOrder 1 shows "去支付" in orange when the order
                    // status is prepay, otherwise "已预约" in gray. selfOrder 0 shows "约满" in gray.
                    // Anything else, including null, shows a green "预约".
                    if (active.intValue() == 1) {//显示预约
                        viewHolder.statusTV.setVisibility(View.VISIBLE);
                        Integer selfOrder = detail.getSelfOrder();
                        selfOrder = selfOrder == null ? -1 : selfOrder;
                        if (selfOrder.intValue() == 1) {//自己已预约
                            if (detail.getOrderStatus().equals("prepay")) {//未支付
                                viewHolder.statusTV.setText("去支付");
                                viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.consult_tip_text_color));
                                viewHolder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_light_orange_no_border));
                            } else {
                                viewHolder.statusTV.setText("已预约");
                                viewHolder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_light_gray_no_border));
                                viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.gray4));
                            }
                        } else if (selfOrder.intValue() == 0) {//余号为0，约满的
                            viewHolder.statusTV.setText("约满");
                            viewHolder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_light_gray_no_border));
                            viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.gray4));
                        } else {
                            viewHolder.statusTV.setText("预约");
                            viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.white));
                            viewHolder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_green_no_border));
                        }
                    } else if (active.intValue() == 0) {//显示停诊
                        viewHolder.statusTV.setVisibility(View.VISIBLE);
                        viewHolder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_light_gray_no_border));
                        viewHolder.statusTV.setText("停诊");
                        viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.gray4));
                    } else { //其他状态先不管
                        viewHolder.statusTV.setVisibility(View.GONE);
                    }

                    Integer status = detail.getStatus();
                    status = status == null ? -1 : status;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * 自定义控件集合
         */
        class ViewHolder {
            TextView workDateTV = null;
            TextView statusTV = null;
        }

    }

    /**
     * 点击箭头和可预约点击事件合并处理
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Both the arrow area and the date row toggle the same date. The case falls through into
        // default, which only breaks.
        switch (v.getId()) {
            case R.id.rl_jiantou:
            case R.id.rl_worktime_info:
                VedioWorktime worktime = (VedioWorktime) v.getTag();
                initVedioWorktimeShowed(worktime);
            default:

                break;
        }
    }

    /**
     * 展开或收起所点日期的预约时间，其余日期收起
     */
    private void initVedioWorktimeShowed(VedioWorktime worktime) {
        // Matches dates by workDate, then toggles the match and collapses every other date.
        // Example: A open, tap B gives A "" and B "Y"; tapping B again leaves all blank. Entries
        // sharing one date toggle together.
        if (worktime != null) {
            for (VedioWorktime worktime1 : worktimeList) {
                if (worktime.getWorkDate().equals(worktime1.getWorkDate())) {
                    if (UtilString.isBlank(worktime1.getShowed())) {
                        worktime1.setShowed("Y");
                    } else {
                        worktime1.setShowed("");
                    }
                } else {
                    worktime1.setShowed("");
                }
            }
            worktimeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 点击"可预约"的跳转的患者选择页面
     * 远程门诊选择就诊人
     */
    private void gotoActualPatientSelected(String detailId) {
        // Request code 101 is the one onActivityResult checks before reloading the schedule.
        Intent intent = new Intent();
        intent.setClass(context, ActualPatientSelectActivity.class);
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("detailId", detailId);
        intent.putExtra("fromPage", "vedioWorktime");
        intent.putExtra("backToPage", backToPage != null ? backToPage : "");
        startActivityForResult(intent, 101);
    }

    /**
     * 预约时间的当前显示
     *
     * @param listAdapter
     * @param listView
     */
    private void resetListViewLayout(VedioWorktimeDetailAdapter listAdapter, ListView listView) {
        // From KitKat on, each slot row is inflated fresh and measured with measure(0, 0), an
        // unspecified spec, and the heights are summed. Earlier versions add a flat 430 px per
        // row, so three slots give 1290.
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = listAdapter.getView(i, null, listView);
                if (listItem != null) {
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
            } else {
                totalHeight += 430;
            }


        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        // The top margin is 10 dp converted to pixels, while the other three margins are 10 raw
        // pixels. The cast requires the parent layout to supply MarginLayoutParams; otherwise the
        // exception is caught in getView.
        int maginTop = ScreenUtil.dip2px(this, 10.0F);
        ((ViewGroup.MarginLayoutParams) params).setMargins(10,maginTop,10,10);
        listView.setLayoutParams(params);
    }
}
