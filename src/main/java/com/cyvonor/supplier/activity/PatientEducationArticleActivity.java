/*
 * Shows a paged list of articles for one catalog, with pull to refresh, and opens a detail screen
 * when a row is tapped. loadDoctorArticles posts the current page in the background. onSuccess and
 * onFailure only queue messages on MyHandler. The handler then parses the JSON on the UI thread,
 * appends rows to articleList, and either refreshes the adapter or ends the refresh spinner.
 * Pull-down resets to page 1 and clears the list. Pull-up advances myPageNumber and sends a
 * request only while that number stays within totalPages from the last reply.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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

import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleCatalog;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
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
import org.json.JSONObject;

/**
 * 健康教育管理-患者教育
 *
 */
public class PatientEducationArticleActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * The annotation binds this view and sends its clicks to the method named by click, so
     * renaming click(View) breaks the back button.
     */
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;
    @ViewInject(id = R.id.tv_page_title)
    private TitleTextView pateTitleTV;


    /**
     * Read once in onCreate to get the login name that is sent with every list request.
     */
    private SharedPreferences sharedata;
    /**
     * Dismissed in onDestroy when set, so no dialog stays attached to a finished window.
     */
    private DialogSelect existDialog;
    private Context context;
    private PullToRefreshListView rewardsLV;
    private RewardAdapter adapter;
    /**
     * The adapter holds this same list instance, so every clear or add here changes what the list
     * shows and must be followed by notifyDataSetChanged.
     */
    private List<Article> articleList = new ArrayList<Article>();
    /**
     * Created in onCreate on the UI thread, so every message it handles runs there.
     */
    private MyHandler handler;
    private boolean isLoading;

    private String doctorAccountNo;
    private String catalogId;
    private int totalCount;
    private int pageSize;
    /**
     * Starts at 0, so a pull-up before the first reply turns page 2 into a no-request case that
     * only closes the spinner.
     */
    private int totalPages = 0;
    private int pageNumber;
    /**
     * The 1-based page sent as pageNumber. Pull-up raises it before the request, and onFailure
     * lowers it again.
     */
    private int myPageNumber = 1;
    /**
     * Only onFailure reads this, to decide whether the page counter must be rolled back.
     */
    private int refreshMode = 1;    //1下拉刷新，2为上拉加载

    @ViewInject(id = R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_education_catalog_article);

        // Must be set before the adapter is built below, because RewardAdapter's inflater field
        // reads context in its initializer.
        this.context = this;
        handler = new MyHandler(this);

        // A missing login name becomes an empty string in the request rather than null.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        ArticleCatalog catalog = (ArticleCatalog) intent.getSerializableExtra("catalog");
        // Without a catalog extra, catalogId stays null and the title keeps its layout text.
        if (catalog != null) {
            this.catalogId = catalog.getCatalogId();
            this.pateTitleTV.setText(catalog.getCatalogName());
        }
        adapter = new RewardAdapter(articleList);
        rewardsLV = (PullToRefreshListView) findViewById(R.id.lv_my_education);
        rewardsLV.setAdapter(adapter);
        rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent();
                    // The list reports positions offset by one, so position 1 maps to the first
                    // article. Any bad index throws and is caught below.
                    Article article = articleList.get(position - 1);
                    intent.setClass(context, PatientEducationArticleDetailActivity.class);
                    intent.putExtra("articleId", "" + article.getArticleId());
                    intent.putExtra("title", article.getTitle());
                    // A missing pic3 is sent as an empty string, so the detail screen never gets a
                    // null picture.
                    intent.putExtra("pic", article.getPic3() != null ? article.getPic3() : "");
                    intent.putExtra("contentType", "system");
                    PatientEducationArticleActivity.this.startActivityForResult(intent, 13);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // BOTH turns on pull-down (reload from page 1) and pull-up (next page).
        rewardsLV.setMode(PullToRefreshBase.Mode.BOTH);
        rewardsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets paging and empties the list before the request, so old rows
                // vanish at once and the new page 1 is not appended after them.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                articleList.clear();
                adapter.notifyDataSetChanged();
                loadDoctorArticles();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // With totalPages 3 and page 3 already loaded, this makes 4, which is greater than
                // 3. No request is sent and the counter stays at 4 until a pull-down resets it.
                myPageNumber = myPageNumber + 1;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadDoctorArticles();
                } else {
                    // With no page left to fetch, the spinner is closed through the handler after
                    // a 1000 ms delay instead of right away.
                    rewardsLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(MyHandler.REFESHLV_FINISHED);
                        }
                    }, 1000);
                }
            }
        });
        // First load uses page 1 and refreshMode 1, so a failure here does no rollback.
        loadDoctorArticles();
    }

    /***
     * 加载医生的文章
     */
    private void loadDoctorArticles() {
        // onSuccess compares against this exact string, so the two must stay identical or replies
        // are dropped.
        String url = "http://m.provider.example/gateway/loadArticleList.action";
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("doctorAccountNo", this.doctorAccountNo);
        paramMap.put("fromAccountType", "doctor");
        paramMap.put("catalogId", this.catalogId);
        paramMap.put("pageNumber", "" + this.myPageNumber);
        // Passes this activity as the callback. The reply comes back through onSuccess or
        // onFailure, not as a return value.
        WebRequestUtils.getInstance(PatientEducationArticleActivity.this.getApplicationContext()).asynPost(url, paramMap, this);
    }

    /**
     * Called by name from the ViewInject binding on the back view.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * 请求网络 成功回调接口
     */
    public void onSuccess(String url, String resMsg) {

        // Replies for any other URL are ignored, and in that case no message is queued.
        if (TextUtils.equals(url, "http://m.provider.example/gateway/loadArticleList.action")) {
            // Only the raw body goes to the handler, so parsing and changes to articleList happen
            // on the UI thread rather than on the callback thread.
            Message progressMsg = handler.obtainMessage(MyHandler.LOADDATASUCCESS);
            progressMsg.getData().putString("resultJsonStr", resMsg);
            handler.sendMessage(progressMsg);
        }
    }

    /**
     * 请求网络 异常回调接口
     */
    @Override
    public void onFailure(String errMsg) {
        // Only a failed pull-up undoes its increment, so the same page is asked for again. For
        // example, a failing page 3 sets the counter back to 2 and the next pull-up requests 3.
        // The check for more than 1 keeps the counter at least 1.
        if (refreshMode == 2 && myPageNumber > 1) {
            myPageNumber = myPageNumber - 1;
        }
        // Closes the spinner first, then queues the fixed network-error toast.
        handler.sendEmptyMessage(MyHandler.REFESHLV_FINISHED);
        Message progressMsg = handler.obtainMessage(MyHandler.TOAST_MESSAGE);
        progressMsg.getData().putString("errorMsg", "网络异常，请稍后再试");
        handler.sendMessage(progressMsg);
    }

    @Override
    public void onLoading(long count, long current) {
    }

    /***
     * 获取网络数据成功
     */
    private void afterLoadDataSuccess(String resultJsonStr) {
        try {
            String jsonStr = "";
            // Expects errorCode, then totalPages and an articles array on success, or message on
            // failure.
            JSONObject resultJSONObject = new JSONObject(resultJsonStr);
            String errorCode = resultJSONObject.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                // Updated on every successful reply; this is the bound that pull-up checks before
                // asking for more.
                this.totalPages = resultJSONObject.getInt("totalPages");
                JSONArray articleArray = resultJSONObject.getJSONArray("articles");
                // An empty page adds no rows and only closes the spinner.
                if (articleArray != null && articleArray.length() > 0) {
                    for (int i = 0; i < articleArray.length(); i++) {
                        JSONObject item = articleArray.getJSONObject(i);
                        Article article;
                        try {
                            // Each item is parsed on its own, so a malformed item is skipped and
                            // the rest of the page is still added.
                            article = new Gson().fromJson(item.toString(), Article.class);
                            articleList.add(article);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // One refresh message is sent after all items are appended, rather than one
                    // per row.
                    handler.sendEmptyMessage(MyHandler.REFESH_WIDGET);
                } else {
                    handler.sendEmptyMessage(MyHandler.REFESHLV_FINISHED);
                }
            } else {
                handler.sendEmptyMessage(MyHandler.REFESHLV_FINISHED);
                // If message is missing, getString throws here and the outer catch drops it
                // without a toast.
                jsonStr = resultJSONObject.getString("message");
            }
            // jsonStr stays empty on ACK, so a toast appears only when the server sent a non-empty
            // message.
            if (!TextUtils.isEmpty(jsonStr)) {
                Message progressMsg = handler.obtainMessage(MyHandler.TOAST_MESSAGE);
                progressMsg.getData().putString("errorMsg", jsonStr);
                handler.sendMessage(progressMsg);
            }
        } catch (Exception e) {
        }
    }

    private void closeLoading() {
        rewardsLV.onRefreshComplete();
    }

    private void refeshListView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity alive. It returns early once the activity is gone.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleActivity> mActivity;

        public static final int REFESHLV_FINISHED = 4;
        public static final int REFESH_WIDGET = 2;
        public static final int UPDATESTATUS = 1;
        public static final int TOAST_MESSAGE = 3;
        public static final int LOADDATASUCCESS = 5;

        MyHandler(PatientEducationArticleActivity activity) {
            mActivity = new WeakReference<PatientEducationArticleActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientEducationArticleActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message first hides the loading dialog from BaseActivity, whatever its code.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case UPDATESTATUS:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;

                case REFESH_WIDGET:
                    theActivity.closeLoading();
                    theActivity.refeshListView();
                    break;
                case TOAST_MESSAGE:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case LOADDATASUCCESS:
                    // afterLoadDataSuccess posts REFESH_WIDGET or REFESHLV_FINISHED back into this
                    // handler, so one reply passes through here twice.
                    theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case REFESHLV_FINISHED:
                    theActivity.closeLoading();
                    break;
            }
        }
    }

    private class RewardAdapter extends BaseAdapter {
        /**
         * Initialized from the outer context when the adapter is constructed, so context must
         * already be set.
         */
        private LayoutInflater inflater = LayoutInflater.from(context);

        private List<Article> mList;

        RewardAdapter(List<Article> list) {
            mList = list;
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
        public int getCount() {
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }

        @Override
        public Article getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns id 0; the click listener uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Article article = mList.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_doctor_article, null);
            }
            if (convertView != null && article != null) {
                TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);

                tv_title.setText(article.getTitle() != null ? article.getTitle() : "");

                // A blank summary falls back to the full content, and null becomes an empty
                // string.
                String summary = article.getSummary();
                if (UtilString.isBlank(summary))
                    summary = article.getContent();
                if (summary == null) {
                    summary = "";
                }

                // A 30-character summary shows its first 22 characters plus "..."; a summary of
                // exactly 22 characters is shown unchanged.
                if (summary.length() > 22)
                    summary = summary.substring(0, 22) + "...";
                tv_content.setText(summary);
            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }
}
