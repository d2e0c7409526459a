/*
 * Shows a doctor's profile page and sends the user on to the consultation the doctor offers.
 * onCreate reads the logged-in account from shared preferences and the doctor identifiers from the
 * launching intent, then loadDoctor starts a background thread that posts the doctor query. The
 * thread hands the JSON reply, or an error text, to MyHandler on the main thread.
 * afterLoadDoctorSuccess fills the shared fields (avail, prices, rate, question count), caches the
 * doctor in the local FinalDb and refreshes the disease grid, comment list and star row. The
 * consult buttons open a chooser with request code 11, and onActivityResult routes its answer to
 * chat, payment, patient selection or video scheduling.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.CommentBean;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.adapter.CommentAdapter;
import com.cyvonor.supplier.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;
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

public class DoctorIndexDetailActivity extends BaseActivity {
    private Context context;
    private SharedPreferences sharedata;
    @ViewInject(id = R.id.rl_inquiry_fee, click = "click")
    private RelativeLayout inquiryFeeRL;
    @ViewInject(id = R.id.rl_inquiry_fee)
    private RelativeLayout inquiryFeeLL;
    @ViewInject(id = R.id.rl_consult, click = "click")
    private RelativeLayout consultRL;
    @ViewInject(id = R.id.tv_consult_price)
    private TextView consultPriceTV;
    @ViewInject(id = R.id.tv_consult_num)
    private TextView consultNumTV;

    @ViewInject(id = R.id.tv_doctor_name)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private CircleImageView doctorIconIV;
    @ViewInject(id = R.id.tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.tv_hospital_name)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.tv_summary)
    private TextView summaryTV;
    @ViewInject(id = R.id.tv_summary)
    private TextView doctorSummaryTV;
    @ViewInject(id = R.id.tv_hospital_level)
    private TextView hospLevelTV;
    @ViewInject(id = R.id.tv_description)
    private TextView doctorDescTV;
    @ViewInject(id = R.id.scrollView1)
    private ScrollView scrollView1;
    @ViewInject(id = R.id.ll_voice_comm)
    private LinearLayout voiceCommLL;
    @ViewInject(id = R.id.tv_voice_price)
    private TextView voicePriceTV;
    @ViewInject(id = R.id.ll_vedio_comm)
    private LinearLayout vedioLL;
    @ViewInject(id = R.id.tv_vedio_price)
    private TextView vedioPriceTV;
    @ViewInject(id = R.id.ll_consult)
    private LinearLayout consultLL;
    @ViewInject(id = R.id.save_tv,click = "click")
    private TextView addFriendTV;

    @ViewInject(id = R.id.tv_star_tips)
    private TextView rateTV;
    @ViewInject(id = R.id.iv_star_1, click = "click")
    private ImageView start1;
    @ViewInject(id = R.id.iv_star_2, click = "click")
    private ImageView start2;
    @ViewInject(id = R.id.iv_star_3, click = "click")
    private ImageView start3;
    @ViewInject(id = R.id.iv_star_4, click = "click")
    private ImageView start4;
    @ViewInject(id = R.id.iv_star_5, click = "click")
    private ImageView start5;
    /**
     * Filled in onCreate in star order, so index i is star i+1; refreshStar fills the first rate
     * entries.
     */
    List<ImageView> starList = new ArrayList<ImageView>();
    /**
     * Whole-star count cut down from rateVal, so a rating of 4.7 fills 4 stars.
     */
    private int rate = 0;
    private double rateVal = 0;
    private int questionNum = 0;
    // 返回
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView goBackIV;
    @ViewInject(id = R.id.tv_doctor_detail, click = "click")
    private TextView doctorDetailTV;
    @ViewInject(id = R.id.tv_comment_more, click = "click")
    private TextView commentMoreTV;
    @ViewInject(id = R.id.lv_worktime)
    private ListView mListView;
    @ViewInject(id = R.id.ll_comment)
    private LinearLayout commentLL;
    private CommentAdapter commentAdapter;
    private List<CommentBean> commentList;

    @ViewInject(id = R.id.ll_diseases)
    private LinearLayout diseaseLL;
    @ViewInject(id = R.id.gv_disease)
    private GridView mGridView;
    private List<AdviceVO> diseaseList;
    private DoctorAdviceGridAdapter catalogAdapter;

    private String accountNo = "";
    private String doctorAccountNo = "";// 医生身份号
    private String doctorId = null;
    /**
     * Consult state from the server: positive opens chat directly, zero goes to payment first,
     * negative means online consultation is not offered. Stays 0 until the reply arrives.
     */
    private int avail = 0;
    private int needInquirySheet = 0;
    /**
     * Null until a reply is parsed; showConsultType returns early while it is null, so the consult
     * buttons do nothing before the first successful load.
     */
    private Double firstVisitPrice;// 问诊价格

    /**
     * Boxed so that null means the key was absent from the reply. afterLoadDoctorSuccess shows the
     * voice row only for the value 1 with a positive price, while showConsultType treats any
     * positive value as available.
     */
    private Integer voiceAvail;// 电话问诊
    private Double voicePrice;// 电话问诊价格
    private Integer voiceMinute;// 电话问诊时长

    /**
     * Same null rule as voiceAvail; intervalMin is only read from the reply when this key is
     * present.
     */
    private Integer vedioAvail;// 视频问诊
    private Double vedioPrice;// 视频问诊价格
    private Integer intervalMin;// 视频问诊时长
    private String doctorName = "";

    private String worktime = "";
    private String today;

    private String pic = "";
    private String description = null;// 备注信息
    private String fromActivity = null;
    private FinalDb finalDb;
    /**
     * Carries results from the loading thread back to the main thread.
     */
    private DoctorIndexDetailActivity.MyHandler handler;
    /**
     * First taken from the launching intent, then replaced by the object parsed from the server
     * reply.
     */
    private Doctor doctor;

    private ImageDownLoader mImageDownLoader;
    private DialogSelect logoutDialog;
    private String iconFilePath;
    private String summary;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_doctor_index_detail);
        this.handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        // The database must be open before afterLoadDoctorSuccess deletes and saves the cached
        // doctor row.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4,
                new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // May be null when the extra is missing; the loading thread then sends an empty string
        // instead.
        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        doctorId = getIntent().getStringExtra("doctorId");
        doctor = (Doctor) getIntent().getSerializableExtra("doctor");

        commentList = new ArrayList<CommentBean>();
        commentAdapter = new CommentAdapter(this, commentList);
        mListView.setAdapter(commentAdapter);
        diseaseList = new ArrayList<AdviceVO>();
        catalogAdapter = new DoctorAdviceGridAdapter(context,diseaseList);
        mGridView.setAdapter(catalogAdapter);
        starList.add(start1);
        starList.add(start2);
        starList.add(start3);
        starList.add(start4);
        starList.add(start5);
        // Runs before any reply, with avail 0 and an empty doctorName, so the button first reads
        // as a consult offer with no name; afterLoadDoctorSuccess calls it again once both are
        // known.
        setConsultName();
        consultNumTV.setText(""+questionNum);
        // Without a network connection this returns silently, so no server data is shown and no
        // error toast appears.
        loadDoctor();
    }

    /**
     * Sets the bottom button from avail: positive and zero both give the green consult label, and
     * a negative value gives a grey label saying online consultation is not open.
     */
    private void setConsultName() {
        if (firstVisitPrice != null && firstVisitPrice > 0) {
            int price = (firstVisitPrice.intValue());
        }
        if (avail > 0) {
            addFriendTV.setBackgroundColor(context.getResources().getColor(R.color.green_default));
            addFriendTV.setText("向"+doctorName+"医生咨询");
        } else if (avail == 0) {
            addFriendTV.setText("向"+doctorName+"医生咨询");
            addFriendTV.setBackgroundColor(context.getResources().getColor(R.color.green_default));
        } else {
            addFriendTV.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
            addFriendTV.setText(doctorName+"医生未开通在线咨询");
        }
    }

    /**
     * Packs each consult channel into an availability flag and a display string for
     * ConsultTypeActivity, started for request code 11. For example, firstVisitPrice 30.0 gives
     * "30.0元/24小时", and voicePrice 20.0 with voiceMinute 10 gives "20.0元/10分钟".
     */
    private void showConsultType(){
        if (firstVisitPrice == null) {
            return;
        }
        Intent intent = new Intent();
        // Uses the same avail >= 0 test that afterLoadDoctorSuccess uses to show the consult row.
        if (avail>=0){
            intent.putExtra("consultAvail",1);
            // Exactly zero is shown as free instead of a price.
            if (firstVisitPrice== 0){
                intent.putExtra("consultPrice","免费/24小时");
            }else{
                intent.putExtra("consultPrice",firstVisitPrice+"元/24小时");
            }
        }else{
            intent.putExtra("consultAvail",0);
            intent.putExtra("consultPrice","");
        }
        if (voiceAvail != null && voiceAvail>0){
            intent.putExtra("voiceAvail",1);
            intent.putExtra("voicePrice",voicePrice+"元/"+voiceMinute+"分钟");
        }else{
            intent.putExtra("voiceAvail",0);
            intent.putExtra("voicePrice","");
        }
        if (vedioAvail != null && vedioAvail>0){
            intent.putExtra("vedioAvail",1);
            intent.putExtra("vedioPrice",vedioPrice+"元/"+intervalMin+"分钟");
        }else{
            intent.putExtra("vedioAvail",0);
            intent.putExtra("vedioPrice","");
        }
        intent.setClass(this,ConsultTypeActivity.class);
        startActivityForResult(intent,11);
        overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);
    }

    /**
     * Fills stars below rate and empties the rest; rate 3 fills stars 1 to 3 and empties 4 and 5.
     * Values above 5 fill all stars and negative values fill none.
     */
    private void refreshStar() {
        for (int i = 0; i < starList.size(); i++) {
            if (i < rate) {
                starList.get(i).setImageDrawable( context.getResources().getDrawable(R.drawable.icon_xing_shixin3x));
            } else {
                starList.get(i).setImageDrawable( context.getResources().getDrawable(R.drawable.icon_xing_kongxin3x));
            }
        }
    }

    /**
     * Fills the header from doctor and does nothing when it is null. It runs before the rate is
     * parsed, so rateTV shows the earlier rate here until afterLoadDoctorSuccess overwrites it.
     */
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getDepartmentName() + " " + doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName());
            rateTV.setText(""+rate);

            if (UtilString.isBlank(doctor.getSummary())) {
                summaryTV.setVisibility(View.GONE);
            } else {
                summaryTV.setText("擅长："+doctor.getSummary());
            }
            if (UtilString.isBlank(doctor.getHospitalLevel())) {
                hospLevelTV.setVisibility(View.GONE);
            } else {
                String level = doctor.getHospitalLevel();
                hospLevelTV.setText(level);
                hospLevelTV.setVisibility(View.VISIBLE);
            }
            String photoPath = doctor.getPic();
            if (photoPath != null && !photoPath.equals("")) {
                // Paths without "http" are treated as relative and prefixed with the image host.
                if (photoPath.indexOf("http") < 0) {
                    photoPath = "http://image.medapp.example" + photoPath;
                }
                // Cache key keeps only word characters, so "/img/a.png" becomes "imgapng".
                String getKey = photoPath.replaceAll("[^\\w]", "");
                Bitmap bitmap = mImageDownLoader.showCacheBitmap(getKey);
                if (bitmap == null) {
                    // The tag records the URL this view expects, so the async callback only sets a
                    // bitmap that still matches it.
                    doctorIconIV.setTag(photoPath);
                    final ImageView avatarView = doctorIconIV;
                    mImageDownLoader.downloadImage(photoPath, null, new ImageDownLoader.onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (avatarView != null && bitmap != null) {
                                if ((avatarView.getTag()).equals(url)) {
                                    avatarView.setImageBitmap(bitmap);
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
     * Does nothing without network; otherwise the thread reports back through handler messages 1
     * or 4.
     */
    private void loadDoctor(){
        if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }
        LoadDoctorJsonThread loadDoctorJsonThread = new LoadDoctorJsonThread();
        loadDoctorJsonThread.start();
    }

    /**
     * Triggered through handler message 10 at the end of afterLoadDoctorSuccess.
     */
    private void scorllToTop(){
        scrollView1.scrollTo(0,0);
    }

    /**
     * Runs on the main thread via handler message 1. All steps share one try block, so any
     * failure, such as a missing "avail" key or a null reply, prints the stack trace and skips
     * every later step, including the button label update and the scroll.
     */
    private void afterLoadDoctorSuccess(String resultJsonStr) {
        try {
            this.hideLoadingDialog();
            Log.d("获得医生信息", resultJsonStr);
            Gson gson = new Gson();
            // doctor must be replaced before initView, which reads from it.
            doctor = gson.fromJson(resultJsonStr, Doctor.class);
            initView();
            // 转义单引号，避免拼接的查询条件被篡改
            String safeAccountNo = doctorAccountNo == null ? null : doctorAccountNo.replace("'", "''");
            // Deleting the old row first keeps a single cached row per doctor account before the
            // new one is saved.
            finalDb.deleteByWhere(Doctor.class, "accountNo='" + safeAccountNo + "'");
            finalDb.save(doctor);
            JSONObject root = new JSONObject(resultJsonStr);
            // At most nine diseases are kept: index counts added items and the loop breaks at 9,
            // which fills three rows of the three-column grid.
            if (root.has("diseases")) {
                diseaseList.clear();
                int index = 0;
                JSONArray diseases = root.getJSONArray("diseases");
                for (int i = 0; i < diseases.length(); i++) {
                    JSONObject jo = diseases.getJSONObject(i);
                    String name = jo.getString("diseaseName");
                    AdviceVO adviceVO = new AdviceVO(name);
                    diseaseList.add(adviceVO);
                    index++;
                    if (index >= 9) {
                        break;
                    }
                }
            }
            // Hides the section when the reply has no diseases; the list was cleared only if the
            // key was present.
            if (diseaseList != null && diseaseList.size() > 0) {
                diseaseLL.setVisibility(View.VISIBLE);
                refreshDiseaseView();
            } else {
                diseaseLL.setVisibility(View.GONE);
            }

            if (root.has("comments")) {
                JSONArray jsonArray = root.getJSONArray("comments");
                // The comment list is only replaced when the array is non-empty, so an empty array
                // leaves the earlier comments in place.
                if (jsonArray != null && jsonArray.length() > 0) {
                    commentList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CommentBean commentBean = new CommentBean();
                        commentBean.setNickName(jsonObject.getString("nickName"));
                        commentBean.setCreatedOn(jsonObject.getString("createdOn"));
                        commentBean.setRate(jsonObject.getDouble("rate"));
                        commentBean.setContent(jsonObject.getString("content"));
                        commentList.add(commentBean);
                    }
                    refreshCommentView();
                }
            }

            // A rate of 4.6 shows "4.6" as text and fills 4 stars, because the value is truncated
            // when converted to int.
            if(root.has("rate")){
                rateVal = root.getDouble("rate");
                rateTV.setText(rateVal+"");
                rate = Double.valueOf(rateVal+"").intValue();
                refreshStar();
            }

            if (root.has("questionNum")) {
                questionNum = root.getInt("questionNum");
            }else{
                questionNum = 0;
            }
            resetQuestionNum();

            doctorName = doctor.getName();
            // getInt and getDouble throw when these keys are missing, which ends the method at
            // this point.
            avail = root.getInt("avail");
            firstVisitPrice = root.getDouble("firstVisitPrice");
            needInquirySheet = root.getInt("needInquirySheet");
            if (avail >= 0) {
                consultLL.setVisibility(View.VISIBLE);
                if (firstVisitPrice > 0) {
                    // The price is shown as a truncated integer, so 29.9 is shown as "¥29".
                    consultPriceTV.setText("¥"+firstVisitPrice.intValue());
                } else {
                    consultPriceTV.setText("免费");
                }
            } else {
                consultLL.setVisibility(View.GONE);
            }
            // 语音，视频
            if (root.has("voiceAvail")) {

                voiceAvail = root.getInt("voiceAvail");
            }
            if (root.has("voicePrice")) {
                voicePrice = root.getDouble("voicePrice");
            }
            if (root.has("voiceMinute")) {
                voiceMinute = root.getInt("voiceMinute");
            }
            // Shows the voice row only when the reply enables voice with exactly 1 and gives a
            // positive price.
            if (voiceAvail != null && voiceAvail == 1 && voicePrice!=null && voicePrice>0) {
                voiceCommLL.setVisibility(View.VISIBLE);
                voicePriceTV.setText("¥"+voicePrice.intValue());
            } else {
                voiceCommLL.setVisibility(View.GONE);
            }
            if (root.has("vedioAvail")) {
                vedioAvail = root.getInt("vedioAvail");
                if (root.has("intervalMin")) {
                    intervalMin = root.getInt("intervalMin");
                }
            }
            if (root.has("vedioPrice")) {
                vedioPrice = root.getDouble("vedioPrice");
            }
            // Same rule as the voice row: vedioAvail must be exactly 1 and vedioPrice positive.
            if (vedioAvail != null && vedioAvail == 1 && vedioPrice!=null && vedioPrice>0) {
                vedioLL.setVisibility(View.VISIBLE);
                vedioPriceTV.setText("¥"+vedioPrice.intValue());
            } else {
                vedioLL.setVisibility(View.GONE);
            }
            // Re-labels the button now that avail and doctorName come from the reply.
            setConsultName();
            // Posting the scroll as a message lets it run after the layout changes made above.
            handler.sendEmptyMessage(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void resetQuestionNum(){
        consultNumTV.setText(""+questionNum);
    }
    /**
     * Runs the blocking request off the main thread and never touches views; results only reach
     * the activity through handler messages.
     */
    private class LoadDoctorJsonThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                // doctorId is sent as read from the intent and may be null.
                params.put("doctorAccountNo", (doctorAccountNo == null ? "" : doctorAccountNo));
                params.put("doctorId", doctorId);
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                String resultJson = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.medapp.example/gateway/getDoctorJson.action", params);
                Log.e("请求返回", resultJson);
                // Message 1 carries the raw reply, which MyHandler passes to
                // afterLoadDoctorSuccess.
                Message message = handler.obtainMessage(1);
                message.getData().putString("resultJsonStr", resultJson);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(4);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Shows the comment section only when comments exist; resetListViewLayout gives the list an
     * explicit height so every row shows inside the scroll view.
     */
    public void refreshCommentView(){
        rateTV.setText(rateVal+"");
        if (commentList != null && commentList.size() > 0) {
            commentAdapter.notifyDataSetChanged();
            resetListViewLayout();
            commentLL.setVisibility(View.VISIBLE);
        }else{
            commentLL.setVisibility(View.GONE);
        }
    }

    /**
     * After resizing the grid, scrolls back to the top so the page opens at the header.
     */
    public void refreshDiseaseView(){
        catalogAdapter.notifyDataSetChanged();
        resetGridViewLayout();
        scrollView1.scrollTo(0,0);
    }


    /**
     * Hides the loading dialog and shows msg as a short toast.
     */
    private void updatePicFailure(String msg) {
        hideLoadingDialog();
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Bound to the views declared with click = "click"; the fee row and the bottom button both
     * open the consult chooser.
     */
    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.rl_inquiry_fee:
                showConsultType();
                break;
            case R.id.save_tv:
                showConsultType();
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.tv_doctor_detail:
                gotoDoctorDetail();
                break;
            case R.id.tv_comment_more:
                gotoCommeintList();
                break;
            default:
                break;
        }
    }

    private void gotoCommeintList(){
        Intent intent = new Intent(context,CommentsActivity.class);
        intent.putExtra("doctorAccountNo",doctorAccountNo);
        context.startActivity(intent);
    }

    private void gotoDoctorDetail(){
        Intent intent = new Intent(context,DoctorFriendDetailActivity.class);
        intent.putExtra("friendAccountNo",doctorAccountNo);
        context.startActivity(intent);
    }

    /**
     * Chooses the next page from avail: positive opens a one-to-one chat with the doctor, zero
     * opens the payment page with the doctor object, and a negative value starts nothing.
     */
    private void gotoConsultOrder(){
        Intent intent;
        // 有医聊权限的可以直接沟通,无权限的先支付
        if (avail > 0) {// 跳到聊天页面
            intent = new Intent(context, ChatActivity.class);
            intent.putExtra("identify", doctorAccountNo);
            intent.putExtra("type", TIMConversationType.C2C);
            intent.putExtra("toAccountType", "");
            context.startActivity(intent);
        } else if (avail == 0) {
            // 跳转到支付页面
            intent = new Intent(context, ConsultOrderActivity.class);
            intent.putExtra("doctorAccountNo", doctorAccountNo);
            intent.putExtra("doctor", doctor);
            context.startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if(requestCode == 11){
                // 从选择方式页面返回
                String onclick= data.getStringExtra("content");
                // A blank choice from the chooser does nothing; the values "consult", "voice" and
                // "vedio" each start their own flow.
                if (UtilString.isBlank(onclick)) {
                    return;
                }else if (onclick.equals("consult")){
                    gotoConsultOrder();
                }else if (onclick.equals("voice")){
                    gotoActualPatientSelected();
                }else if (onclick.equals("vedio")){
                    Intent intent = new Intent(context,DoctorVedioWorkTimeActivity.class);
                    intent.putExtra("doctorAccountNo",doctorAccountNo);
                    intent.putExtra("backToPage","doctorIndex");
                    context.startActivity(intent);
                }
            }else if(requestCode==101){
                // 电话预约，选择就诊人成功
                loadDoctor();
            }else{
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Starts patient selection for a voice consultation; its OK result comes back as request code
     * 101 and reloads the doctor.
     */
    private void gotoActualPatientSelected(){
        Intent intent = new Intent();
        intent.setClass(context,ActualPatientSelectActivity.class);
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("fromPage", "voiceComm");
        intent.putExtra("backToPage","doctorIndex");
        startActivityForResult(intent, 101);
    }

    /**
     * Sizes the grid for three columns, using the first item's measured height on KitKat and above
     * and 60 px otherwise. For example, 7 items of height 50 make 3 rows, so the height is 50*3+20
     * = 170.
     */
    private void resetGridViewLayout(){
        int height = 60;
        int count = catalogAdapter.getCount();
        if (catalogAdapter.getCount() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View mView = catalogAdapter.getView(0, null, mGridView);
            if (mView != null) {
                mView.measure(0, 0);
                height = mView.getMeasuredHeight();
            }
        }
        // Rounds the row count up, so a partly filled last row still counts.
        int rowHeight = count/3;
        if(count%3>0){
            rowHeight +=1;
        }
        int totalHeight = (height*rowHeight)+20;
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.height = totalHeight;
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 0, 10, 15);
        mGridView.setLayoutParams(params);
    }

    /**
     * Sums each comment row's measured height on KitKat and above and uses a fixed 430 per row
     * below that. For example, rows measuring 120, 150 and 130 give a height of 400.
     */
    private void resetListViewLayout(){
        int totalHeight = 0;
        for (int i = 0; i < commentAdapter.getCount(); i++) {
            View listItem ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listItem = commentAdapter.getView(i, null, mListView);
                if (listItem != null) {
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }else{
                totalHeight += 430;
            }
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = totalHeight;
        // Only the top margin is converted from 10 dp to pixels; the side and bottom margins are
        // passed as raw 10-pixel values.
        int offset = ScreenUtil.dip2px(this, 10);
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, offset, 10, 10);
        mListView.setLayoutParams(params);
    }

    /**
     * Holds the activity weakly so a pending message does not keep a closed page alive; messages
     * that arrive after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorIndexDetailActivity> mActivity;

        MyHandler(DoctorIndexDetailActivity activity) {
            mActivity = new WeakReference<DoctorIndexDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorIndexDetailActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // The codes are 1 for a loaded reply, 4 for an error toast and 10 for scrolling to the
            // top; other codes are ignored.
            switch (msg.what) {
                case 1:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterLoadDoctorSuccess(resultJsonStr);
                    break;
                case 4:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    activity.scorllToTop();
                    break;
            }
        }
    }
}
