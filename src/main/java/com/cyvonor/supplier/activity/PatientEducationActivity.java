/*
 * Shows a doctor's own patient-education articles and the history of notices they sent as two
 * pull-to-refresh lists, switched by two tabs. Each load method posts an asynchronous request with
 * the activity as callback. onSuccess matches the URL and forwards the raw JSON to MyHandler,
 * whose messages parse it, append to the shared lists and then refresh or end the pull animation.
 * Both tabs share one page counter (myPageNumber) and one totalPages, so each tab switch or
 * pull-down resets paging to 1. Deleting goes from context menu to confirm dialog to a background
 * thread and back through message 41, while creating goes through a bottom-select activity whose
 * result opens one of three editors.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Article;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PatientEducation;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

    /**
     * Backing list for RewardAdapter, which holds this same instance, so adding or removing here
     * and then calling notifyDataSetChanged updates the rows.
     */
    private List<Article> articleList = new ArrayList<Article>();
    
    /**
     * Backing list for HistoryEducationAdapter, shared by reference in the same way as
     * articleList.
     */
    private List<PatientEducation> historyList = new ArrayList<PatientEducation>();
    
    private RewardAdapter adapter;
    private HistoryEducationAdapter historyAdapter;
    private Context context;
    private PullToRefreshListView rewardsLV;
    private PullToRefreshListView historyLV; 
    private boolean isLoading;
    
    private String doctorAccountNo; //医生用户名loginname
    private String patientAccountNo; //患者账号
    /**
     * Set in onActivityResult from the chosen creation option ("url", "article" or "notice") and
     * passed on to the editor screen.
     */
    private String objectType = "";
    private DialogSelect existDialog;
    /**
     * Filled from the long-pressed article before the confirm dialog opens; read later by
     * delArticleThread and by refreshArticleAfterDel.
     */
    private Long selectedArticleId;
    /**
     * Overwritten by whichever list response was parsed last, then compared with myPageNumber on
     * pull-up to decide whether another page exists.
     */
    private int totalPages = 0;    
    private int pageSize;                          // 每页条数
    private int totalCount;                        // 总条数
    private int pageNumber;                        // 页号
    /**
     * One-based page index sent as "pageNumber"; a single counter serves both tabs.
     */
    private int myPageNumber = 1;
    private MyHandler handler;
    private SharedPreferences sharedata;
    /**
     * Index into menuTextList and radioLineList, so 0 and 1 must match the order in which onCreate
     * adds the views.
     */
    private int currentPage;    //0 患教文章  1历史公告
    /**
     * Set to 1 on pull-down and 2 on pull-up.
     */
    private int refreshMode = 1; //1下拉刷新   2上拉加载
    
    /**
     * click="click" routes taps on this view to the public click(View) method below.
     */
    @ViewInject(click="click", id=R.id.toback)
    private TitleImageView toBack;
    
    @ViewInject(click="click",id=R.id.rl_new_education)
    private RelativeLayout rlNewEducation;
    
    @ViewInject(id=R.id.select_iv_1) 
    private View selectIV1;   
    @ViewInject(id=R.id.select_iv_2) 
    private View selectIV2;  
    
    @ViewInject(click="click",id=R.id.rl_sys_education)
    private RelativeLayout rlSysEducation; 
    
    @ViewInject(click="click",id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click="click",id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    
    /**
     * Three parallel lists indexed by tab number, used by changeMenu to recolor the selected tab.
     */
    private List<RelativeLayout> radioList;  
    private List<TextView> menuTextList;  
    private List<View> radioLineList;  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_education);
        context = this;
        // Created before any request goes out, so every callback has a handler on the main thread
        // to post to.
        handler = new MyHandler(this);       
        
        // The add order defines the tab index: radio1 is tab 0 (articles), radio2 is tab 1
        // (history).
        radioList = new ArrayList<RelativeLayout>();
        radioList.add(radio1);
        radioList.add(radio2);
        
        menuTextList = new ArrayList<TextView>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        
        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        
        sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The doctor's login name falls back to an empty string, which is then sent as-is in every
        // request.
        doctorAccountNo = sharedata.getString("loginname", "");  
        
        // Normalized to "" so every later putExtra carries a non-null value.
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        if(patientAccountNo==null){
            patientAccountNo="";
        }
        
        adapter = new RewardAdapter(articleList);
        rewardsLV = (PullToRefreshListView) findViewById(R.id.lv_my_education);
        rewardsLV.setAdapter(adapter);
        rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                try{                
                    Intent intent = new Intent();          
                    // The row position is one more than the index in articleList because the
                    // pull-to-refresh list puts a header row first. For example, position 1 maps
                    // to index 0, and position 0 gives -1, which throws and is swallowed by the
                    // catch below.
                    Article article = articleList.get(position-1);
                    String contentType = article.getContentType();
                    if(contentType==null){
                        contentType="";
                    }
                    // Articles of type "url" open the link viewer with their source URL. Every
                    // other type opens the detail screen with summary, title and picture.
                    if(contentType.equals("url")){
                        intent.setClass(context, PatientEducationArticleNewByUrlActivity.class);
                        intent.putExtra("articleUrl", article.getSourceUrl()); 
                        intent.putExtra("patientAccountNo", patientAccountNo);                          
                        startActivity(intent);
                    }else{
                        intent.setClass(context, PatientEducationArticleDetailActivity.class);
                        intent.putExtra("summary", article.getSummary());  
                        intent.putExtra("title", article.getTitle());
                        intent.putExtra("pic", article.getPic3()!=null ? article.getPic3() : ""); 
                        contentType = article.getContentType();
                        if(contentType==null){
                            contentType="";
                        }
                        intent.putExtra("contentType", contentType);
                        // System articles are identified by partnerId and all others by articleId.
                        // Both are turned into strings with +"".
                        if(contentType.equals("system")){
                            intent.putExtra("articleId", article.getPartnerId()+"");
                        }else{
                            intent.putExtra("articleId", article.getArticleId()+"");
                        }         
                        intent.putExtra("patientAccountNo", patientAccountNo);    
                        startActivity(intent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }                
            }          
        });
        
        // BOTH enables pull-down (reload page 1) and pull-up (next page).
        rewardsLV.setMode(PullToRefreshBase.Mode.BOTH);
        rewardsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            //下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts paging and clears the rows at once, so stale articles vanish
                // before the new page arrives.
                myPageNumber=1;
                isLoading = true;
                refreshMode = 1;
                articleList.clear();
                adapter.notifyDataSetChanged();
                loadDoctorArticles();
            }

            //上拉加载
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                Log.e("上拉加载","上拉加载");
                
                // The page is incremented before the check. With totalPages 3 and page 3 shown,
                // pull-up makes it 4, no request is sent, and message 4 only ends the refresh
                // animation after one second.
                myPageNumber++;
                refreshMode = 2;
                if(myPageNumber<=totalPages){
                    isLoading = true;
                    loadDoctorArticles();
                }else{
                    rewardsLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
            
        });
        // Registers the inner ListView for long-press menus, which are built in
        // onCreateContextMenu.
        registerForContextMenu(rewardsLV.getRefreshableView());
        //历史公告
        historyAdapter = new HistoryEducationAdapter(historyList);
        historyLV = (PullToRefreshListView) findViewById(R.id.lv_history_education);
        historyLV.setAdapter(historyAdapter);
        // Tapping a history row does nothing; rows act only through their resend label, handled in
        // HistoryEducationAdapter.onClick.
        historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            }
            
        });
        historyLV.setMode(PullToRefreshBase.Mode.BOTH);
        historyLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            //下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                myPageNumber=1;
                isLoading = true;
                refreshMode = 1;
                // Unlike the article list, the cleared history is not redrawn until message 20
                // arrives after parsing.
                historyList.clear();
                loadHistoryEducation();
            }

            //上拉加载
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                Log.e("上拉加载","上拉加载");
                
                myPageNumber++;
                refreshMode = 2;
                if(myPageNumber<=totalPages){
                    isLoading = true;
                    loadHistoryEducation();
                }else{
                    rewardsLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Message 40 only ends the history list's refresh animation.
                            handler.sendEmptyMessage(40);
                        }
                    }, 1000);
                }
            }
            
        });
        
        // First load: tab 0, page 1, because currentPage starts at 0 and myPageNumber at 1.
        loadDoctorArticles();
        
        // Browse record is sent on its own thread and its result is ignored.
        new saveBrowseRecordsThread().start();      
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    //拉取医生发布的文章
    private void loadDoctorArticles() {
        
            Map<String, String> params = new HashMap<String, String>();
            params.put("doctorAccountNo", doctorAccountNo);
            params.put("fromAccountType", "doctor");            
            params.put("pageNumber", myPageNumber+"");          
            // The response comes back through onSuccess, which compares the URL string exactly, so
            // this literal must stay identical to the one checked there.
            WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-portal.example/gateway/getDoctorArticles.action", params, this);
    }

    /**
     * Single click handler for every view annotated with click="click".
     */
    public void click(View v) {
        switch (v.getId()) {
        case R.id.toback:
            finish();
            break;
        case R.id.rl_menu1:
            currentPage = 0;
            changeMenu();
            
            break;
        case R.id.rl_menu2:
            currentPage = 1;
            changeMenu();
            
            break;
        case R.id.rl_new_education:
            // The chosen option comes back in onActivityResult under request code 11.
            showObjectTypeSelect();
            break;
        case R.id.rl_sys_education:
            Intent intent = new Intent();
            intent.setClass(context, PatientEducationCatalogActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }
    
    /**
     * Recolors tab texts and underlines for currentPage, then reloads that tab's data.
     */
    private void changeMenu(){
        //0 患教文章  1历史公告
        //选中与未选中的字体颜色
        int selectTextColor = getResources().getColor(R.color.green_default);
        int unSelectTextColor = getResources().getColor(R.color.news_title_color);
        
        for(int i=0; i<menuTextList.size(); i++){
            TextView textView = menuTextList.get(i); 
            if(i==currentPage){
                textView.setTextColor(selectTextColor);
            }else{
                textView.setTextColor(unSelectTextColor);
            }
        }
        
        //线条
        for(int i=0; i<radioLineList.size(); i++){
            View lineView = radioLineList.get(i);
            if(i==currentPage){
                // The selected underline uses the same green as the selected text; the other
                // underline becomes transparent.
                lineView.setBackgroundColor(selectTextColor);
            }else{
                lineView.setBackgroundColor(Color.TRANSPARENT);
            }
            
        }
        refreshListView();
    }
    
    /**
     * Shows only the current tab's list, resets paging to 1, clears that tab's data and fetches
     * page 1. The cleared list is redrawn once the response is parsed.
     */
    private void refreshListView(){
      
        if(currentPage==1){
            historyLV.setVisibility(View.VISIBLE);           
            rewardsLV.setVisibility(View.GONE);
            
            myPageNumber=1;
            historyList.clear();
            loadHistoryEducation(); 
        }else if(currentPage==0){
            historyLV.setVisibility(View.GONE);
            rewardsLV.setVisibility(View.VISIBLE);

            myPageNumber=1;
            articleList.clear();
            loadDoctorArticles(); 
        }
        
    }

    @Override
    public void onSuccess(String url, String resultJsonStr) {
        // Parsing is not done here. The raw string goes to the handler, which was created on the
        // main thread, so list changes and adapter notifications happen there.
        if(TextUtils.equals(url, "https://m.clinic-portal.example/gateway/getDoctorArticles.action")){
            Message message = handler.obtainMessage(5);
            message.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(message);            
        }else if(TextUtils.equals(url, "http://m.clinic-portal.example/gateway/getDoctorPatientEducations.action")){
            Message message = handler.obtainMessage(6);
            message.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(message);            
        }
    }
    
    private void afterLoadHistory(String resultJsonStr){
        // Any exception escaping this block, such as a missing required key, is swallowed without
        // sending a message. In that case items already added stay in historyList but the adapter
        // is not notified.
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorMessage = "";
            String errorCode = json.getString("errorCode");

            // "ACK" marks success. Any other code leads to the "message" field being shown as a
            // toast.
            if (errorCode != null && errorCode.equals("ACK")) {
                
                totalPages = json.getInt("totalPages");
                
                JSONArray jsonArr = json.getJSONArray("educations");
                // An empty array only ends the pull animation (message 40); historyList keeps
                // whatever it held.
                if (jsonArr != null && jsonArr.length() > 0) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject reportJson = jsonArr.getJSONObject(i);
                        try {
                            
                            PatientEducation education = new PatientEducation();
                            // objectType, remind, articleUrl, pic, status, doctorId and userJson
                            // are read without a has() check, so a missing one throws
                            // JSONException. That exception is not caught by the inner catch and
                            // aborts the whole loop.
                            education.setObjectType(reportJson.getString("objectType"));
                            education.setRemind(reportJson.getString("remind"));
                            education.setArticleUrl(reportJson.getString("articleUrl"));
                            education.setPic(reportJson.getString("pic"));
                            if(reportJson.has("title")){
                                education.setTitle(reportJson.getString("title"));
                            }
                            if(reportJson.has("articleId")){
                                education.setArticleId(reportJson.getLong("articleId"));
                            }
                            if(reportJson.has("sendDate")){
                                education.setSendDate(reportJson.getString("sendDate"));
                            }
                            education.setStatus(reportJson.getInt("status"));
                            
                            education.setDoctorId(reportJson.getLong("doctorId"));
                            // Recipients are kept as a JSON string and parsed per row in
                            // HistoryEducationAdapter.getView.
                            education.setUserJson(reportJson.getJSONObject("userJson").toString());
                            historyList.add(education);
                            
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // Message 20 ends the history animation and redraws the newly appended rows.
                    handler.sendEmptyMessage(20);
                }else{
                    handler.sendEmptyMessage(40);
                }
            } else {
                errorMessage = json.getString("message");
            }
            // errorMessage stays "" on success, so the toast is sent only for a non-ACK response
            // with a non-empty message.
            if (!TextUtils.isEmpty(errorMessage)) {
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", errorMessage);
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Parses one page of articles and appends it after any earlier pages, so page 2 follows page 1
     * in the list. Failures outside an element are swallowed as in afterLoadHistory.
     */
    private void afterLoadDataSuccess(String resultJsonStr) {
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorMessage = "";
            String errorCode = json.getString("errorCode");

            if (errorCode != null && errorCode.equals("ACK")) {
                
                totalPages = json.getInt("totalPages");
                
                JSONArray jsonArr = json.getJSONArray("articles");
                if (jsonArr != null && jsonArr.length() > 0) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject articleJson = jsonArr.getJSONObject(i);
                        try {
                            // Each element is mapped with Gson on its own; a malformed one is
                            // skipped through JsonSyntaxException and the rest still load.
                            Article article = new Gson().fromJson(articleJson.toString(), Article.class);
                            articleList.add(article);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // Message 2 ends the article pull animation and redraws the list; message 4
                    // only ends the animation.
                    handler.sendEmptyMessage(2);
                }else{
                    handler.sendEmptyMessage(4);
                }
            } else {
                errorMessage = json.getString("message");
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", errorMessage);
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Called through message 41 after the server answered a delete. Removes the first article
     * whose id matches selectedArticleId and redraws the list.
     */
    private void refreshArticleAfterDel(){
        Toast.makeText(context, "文章删除成功", Toast.LENGTH_SHORT).show();
        if(articleList!=null && articleList.size()>0){
            for(Article article: articleList){
                if(article.getArticleId()==selectedArticleId){
                    articleList.remove(article);
                    // Leaving the for-each loop right after remove avoids a
                    // ConcurrentModificationException from continuing iteration over the modified
                    // list.
                    break;
                }
            }
        }
        refeshListView();
    }

    /**
     * Deletes selectedArticleId with a blocking request, so it runs off the main thread. Any
     * non-empty response counts as success and posts message 41. An empty response or an exception
     * posts nothing, and the list is left as it is.
     */
    private class delArticleThread extends Thread{
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("articleId", selectedArticleId+"");
                String restultJSON = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost("http://m.clinic-portal.example/gateway/delArticle.action",
                        params);
                if (restultJSON != null && restultJSON.length() > 0) {
                    handler.sendEmptyMessage(41);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private void refeshHistoryListView(){
        historyAdapter.notifyDataSetChanged();
    }
    
    private void closeHistoryLoading() {
        // Ends the pull-to-refresh animation of the history list.
        historyLV.onRefreshComplete();
    }
    
    private void closeLoading(){
        rewardsLV.onRefreshComplete();
    }
    
    private void refeshListView(){
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Static, holding the activity only weakly, so queued messages do not keep a finished activity
     * alive. Messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationActivity> mActivity;

        MyHandler(PatientEducationActivity activity) {
            mActivity = new WeakReference<PatientEducationActivity>(activity);
        }

        @Override
      public void handleMessage(Message msg) {
          PatientEducationActivity activity = mActivity.get();
          
          if (activity == null) return;
          
          // Every message first hides BaseActivity's loading dialog, whatever its code.
          activity.hideLoadingDialog();
          // Codes: 1 update toast, 2 and 20 redraw lists, 3 error toast, 4 and 40 end pull
          // animations, 5 and 6 parse responses, 41 apply a deletion.
          switch (msg.what) {
              case 1: {               
                  Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
              }
              break;
              //刷新公告
              case 2:
                  activity.closeLoading();
                  activity.refeshListView();
                  break;
              //刷新历史公告
              case 20:
                  activity.closeHistoryLoading();
                  activity.refeshHistoryListView();
                  break;                
              case 3:
                  Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                  break;
              case 4: activity.closeLoading();
              break;
              case 40: activity.closeHistoryLoading();
                  break;
                //接收 <获取医生发布的文章>返回
              case 5: activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                break; 
                //接收 <获取医生患者患教信息>返回
              case 6: activity.afterLoadHistory(msg.getData().getString("resultJsonStr"));
              break;   
              case 41:
                  activity.refreshArticleAfterDel();
              break;
          }
      }
    }
    //保存浏览记录线程
    private class saveBrowseRecordsThread extends Thread{
        @Override
        public void run() {
            
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo); 
                params.put("objectType", " patientEducation"); 
                
                WebRequestUtils.getInstance(
                        getApplicationContext()).synPost("http://m.clinic-portal.example/gateway/saveBrowseRecords.action",
                        params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
    
    @Override
    public void onLoading(long count, long current) {
    }

    /**
     * Request failures post no message, so an active pull animation is not ended by this callback.
     */
    @Override
    public void onFailure(String arg0) {
    }
    
    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-open delete confirmation from outliving its activity
        // window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }
    
    //弹出底部对话框
    private void showObjectTypeSelect() {
        // The title and options are shown by BottomSelectDialogActivity. The selected label
        // returns as the "content" extra under request code 11.
        Intent intent = new Intent();
        intent.putExtra("title", "请选择写文章的方式");
        intent.putExtra("options", genObjectTypeOptions());
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
        // Must follow startActivity so the new screen slides in from the bottom.
        PatientEducationActivity.this.overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);
    }
    
    
    /**
     * The three labels are compared verbatim in onActivityResult, so any text change here must be
     * matched there.
     */
    private ArrayList<OptionVO> genObjectTypeOptions() {
        ArrayList<OptionVO> list = new ArrayList<OptionVO>();
        
        OptionVO vo = new OptionVO("复制粘贴网址", null);
        list.add(vo);
        vo = new OptionVO("创建新患教文章", null);
        list.add(vo);       
        vo = new OptionVO("发门诊公告通知", null);
        list.add(vo);
        return list;  
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results, or results without data, are ignored.
        if (data != null && resultCode == RESULT_OK) {
            String resultStr = "";
            
            switch (requestCode) {
                case 11:
                    resultStr = data.getStringExtra("content");
                    if (!UtilString.isBlank(resultStr)) {
                        Intent intent = new Intent();
                        // Each label selects an objectType and an editor: URL paste, new article,
                        // or clinic notice.
                        if(resultStr.equals("复制粘贴网址")){
                            objectType="url";
                            intent.setClass(context, PatientEducationArticleNewByUrlActivity.class);                            
                        }else if(resultStr.equals("创建新患教文章")){
                            objectType="article";
                            intent.setClass(context, PatientEducationArticleNewActivity.class);
                        }else if(resultStr.equals("发门诊公告通知")){
                            objectType="notice";
                            intent.setClass(context, PatientEducationNewActivity.class);
                        }
                        
                        intent.putExtra("objectType", objectType); 
                        intent.putExtra("patientAccountNo", patientAccountNo);
                        startActivity(intent);
                    }
                    break;
                // Request 12 comes from resending a history item; an OK result switches to the
                // history tab and reloads page 1.
                case 12: currentPage = 1;
                    refreshListView();
                    break;
                // Request 13 switches back to the article tab and reloads page 1.
                case 13: currentPage = 0;
                    refreshListView();
                    break;
            }
        }
    }
  //拉取患教记录
    private void loadHistoryEducation() {

        // Asks only for entries of objectType "notice" from this doctor. The URL literal must
        // match the one checked in onSuccess.
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("fromAccountType", "doctor");            
        params.put("pageNumber", myPageNumber + "");
        params.put("objectType", "notice");
        WebRequestUtils
                .getInstance(getApplicationContext())
                .asynPost(
                        "http://m.clinic-portal.example/gateway/getDoctorPatientEducations.action",
                        params, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The same header offset as in the click listener applies: the pressed row's position
        // minus one gives the article index.
        Article rListItem = articleList.get(info.position-1); 
                
        if (rListItem instanceof Article) { 
            // Item id 1 is what onContextItemSelected checks to start deletion.
            menu.add(0, 1, 0, "删除文章");
        }
    }
    
    @Override 
    public boolean onContextItemSelected(MenuItem item) { 
        AdapterView.AdapterContextMenuInfo cMenuInfo = 
            (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Article article = articleList.get(cMenuInfo.position-1);
        //删除文章
        if(item.getItemId()==1){
            if(article!=null){
                // The id is remembered in a field because the delete thread and the post-delete
                // cleanup run later, after the dialog.
                selectedArticleId = article.getArticleId();
                confirmDelArticle();
            }
        } 
        
        return super.onContextItemSelected(item);
    } 
    private void confirmDelArticle() {
        // Confirm dismisses the dialog and starts delArticleThread; cancel only dismisses. The
        // dialog is kept in existDialog so onDestroy can dismiss it.
        existDialog = new DialogSelect(context, "确定删除文章吗？", "", "确定", "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                new delArticleThread().start();
                                break;
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                        }
                    }
                });
        existDialog.show();
    }
    
    /**
     * Renders each Article as a title line and a short summary line from articleList.
     */
    private class RewardAdapter extends BaseAdapter{

        private LayoutInflater inflater = LayoutInflater.from(context);
        private List<Article> mList;

        RewardAdapter(List<Article> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            if (mList != null)
                return mList.size();
            else
                return 0;
        }

        @Override
        public Article getItem(int position) {
            return mList.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Every row reports id 0 and the single view type 1; row identity comes only from
            // position.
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


        /**
         * Reuses convertView when given. The summary falls back to content when blank, line breaks
         * are removed, and text is cut to 22 characters plus "...". For example, a 30-character
         * summary shows its first 22 characters and "...", while a 22-character one is shown
         * whole. Articles of type "url" show a fixed share-link label instead.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Article item = mList.get(position);
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.adapter_doctor_article, null);
            }
            if (view != null && item != null) {
                TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
                TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
                
                String titleStr = item.getTitle()!=null ? item.getTitle() : "";
                tvTitle.setText(titleStr);
                
                String summary = item.getSummary();
                if(UtilString.isBlank(summary)){
                    summary = item.getContent();
                }
                if(summary==null){
                    summary="";
                }
                //去除回车换行
                summary = summary.replaceAll("\r|\n", "");
                
                if(summary.length()>22){
                    summary = summary.substring(0, 22) + "...";
                }
                String contentType = item.getContentType();
                if(!UtilString.isBlank(contentType) && contentType.equals("url")){
                    summary = "分享链接";
                }
                
                tvContent.setText(summary);
            }
            
            return view;
        }

    }

    /**
     * Renders sent notices and also serves as the click listener for each row's resend label.
     */
    private class HistoryEducationAdapter extends BaseAdapter implements View.OnClickListener{
        
        private LayoutInflater inflater = LayoutInflater.from(context);
        private List<PatientEducation> mList;
        /**
         * Reassigned on every getView call; onClick does not use it and finds its item through the
         * view tag instead.
         */
        private ViewHolder viewHolder;
        
        HistoryEducationAdapter(List<PatientEducation> list) {
            mList = list;
        }
        
        @Override
        public int getCount() {
            if (mList != null)
                return mList.size();
            else
                return 0;
        }
        
        @Override
        public PatientEducation getItem(int position) {
            return mList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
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
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PatientEducation item = mList.get(position);
            View view = convertView;
            if (convertView == null) {
                view = inflater
                        .inflate(R.layout.adapter_patient_education_history, null);
            }
            // The holder is stored in the view tag, so findViewById runs only once per inflated
            // row.
            viewHolder = (ViewHolder)view.getTag();
            
            if(viewHolder ==null){
                viewHolder = new ViewHolder();
                viewHolder.usertypeTV = (TextView) view.findViewById(R.id.tv_usertype);
                viewHolder.dateTV = (TextView) view.findViewById(R.id.tv_date);
                viewHolder.objectNameTV = (TextView) view.findViewById(R.id.tv_object_name);                
                viewHolder.noticeTV = (TextView) view.findViewById(R.id.tv_notice_content);
                viewHolder.resendTV = (TextView) view.findViewById(R.id.tv_resend);
                
                view.setTag(viewHolder);
            }            
            
            if (view != null && item != null) {
                try {
                    // userType "all" shows all patients. "group" and "patient" show the first
                    // group or patient name followed by "等". Any other value sets an empty label.
                    if(!UtilString.isBlank(item.getUserJson())){
                        JSONObject json = new JSONObject(item.getUserJson());
                        String userType = json.getString("userType");
                        String userTypeStr = "";
                        if(userType.equals("all")){
                            userTypeStr = "所有患者";
                        }else if (userType.equals("group")){
                            JSONArray groups = json.getJSONArray("groups");
                            JSONObject group = groups.getJSONObject(0);
                            String groupName = group.getString("groupName");
                            userTypeStr = "指定分组（"+groupName+"等）";
                        }else if(userType.equals("patient")){
                            JSONArray patients = json.getJSONArray("patients");
                            JSONObject patient = patients.getJSONObject(0);
                            String patientName = patient.getString("patientName");
                            userTypeStr = "指定患者（"+patientName+"等）";
                        }
                        
                        viewHolder.usertypeTV.setText(userTypeStr);
                        
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }       
                
                //类型名称固定显示“医生公告”
                String objectType = item.getObjectType();                
                // The type label is fixed for every row, whatever the item's objectType.
                viewHolder.objectNameTV.setText("医生公告");       
                viewHolder.noticeTV.setText(item.getRemind());
                viewHolder.dateTV.setText(item.getSendDate());
                
                // Only status 1 changes the label text, to the sending text; for other statuses
                // the label keeps the text it already has.
                if(item.getStatus()==1){
                    viewHolder.resendTV.setText("发送中");
                }
                // The tag carries the item so onClick can recover it from the clicked label alone.
                viewHolder.resendTV.setTag(item);
                viewHolder.resendTV.setOnClickListener(this);
            }
            
            return view;
        }
        
        public class ViewHolder{
            
            TextView usertypeTV = null;
            TextView objectNameTV = null;
            TextView dateTV =null;
            TextView noticeTV = null;
            TextView remindTV = null;
            TextView articleTV = null;
            TextView resendTV = null;
            RelativeLayout articleRL = null;
        }

        /**
         * Ignores views whose tag is not a PatientEducation. Only items with status 2 reopen in
         * PatientEducationNewActivity, under request code 12, whose OK result reloads the history
         * tab through onActivityResult.
         */
        @Override
        public void onClick(View v) {
            
            Object tag = v.getTag();
            if(tag==null || !(tag instanceof PatientEducation)){
                return;
            }
            PatientEducation education = (PatientEducation)tag;
           
            
            try {
                if(education.getStatus()!=2){
                    return;
                }

                Intent intent = new Intent();
            
                    intent.setClass(PatientEducationActivity.this, PatientEducationNewActivity.class);
                
                intent.putExtra("patientEducation", education);
                intent.putExtra("objectType", education.getObjectType());
                intent.putExtra("patientAccountNo", patientAccountNo);
                PatientEducationActivity.this.startActivityForResult(intent, 12);
            }catch(Exception e){
                e.printStackTrace();
                
            } 
        }        
    }
}
