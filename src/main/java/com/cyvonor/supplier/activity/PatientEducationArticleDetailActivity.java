/*
 * Shows one education article in a WebView built from the articleId extra, and lets the user add
 * it to their own education items or edit it. The contentType extra decides the path. For "system"
 * articles the edit button is hidden, and adding first saves the article on a background
 * saveArticleThread. That reply goes through MyHandler to afterSaveArticleSuccess, which opens the
 * new-education screen on ACK. Other content types skip the save and open that screen directly.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ArticleCatalog;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患者教育-系统文章详情
 */
public class PatientEducationArticleDetailActivity extends BaseActivity {
    /**
     * Created on the UI thread in onCreate. saveArticleThread posts to it so that result handling
     * returns to the UI thread.
     */
    private PatientEducationArticleDetailActivity.MyHandler handler;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    //向web处发送请求的路径
    private String url;

    @ViewInject(id = R.id.webview1)
    private WebView webview;
    @ViewInject(click = "click", id = R.id.rl_new_education)
    private RelativeLayout newEduRL;
    /**
     * Shown or hidden in onCreate depending on whether contentType is "system".
     */
    @ViewInject(click = "click", id = R.id.rl_edit)
    private RelativeLayout editRL;

    private SharedPreferences sharedata;
    private DialogSelect existDialog;
    private Context context;
    private RewardAdapter adapter;
    @ViewInject(id = R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;
    @ViewInject(id = R.id.view_gray_line)
    private View grayLineView;    //灰色分隔线

    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;

    private String articleId;
    private String patientAccountNo;
    private String contentType;
    private String title;
    private String pic;

    /**
     * Passed on to the edit screen as its content; null becomes an empty string there.
     */
    private String summary;
    /**
     * Set only for "system" content, where it equals articleId. It is sent as the content field of
     * the save request.
     */
    private String partnerId;

    /**
     * Sent as fromAccountNo when a system article is saved.
     */
    private String doctorAccountNo;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_education_article_detail);

        this.context = this;
        handler = new PatientEducationArticleDetailActivity.MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        Intent i = getIntent();
        // Any of these extras may be absent and then stay null. The list screen, for example, does
        // not send patientAccountNo or summary.
        this.patientAccountNo = i.getStringExtra("patientAccountNo");
        this.summary = i.getStringExtra("summary");
        this.articleId = i.getStringExtra("articleId");
        this.contentType = i.getStringExtra("contentType");
        this.title = i.getStringExtra("title");
        this.pic = i.getStringExtra("pic");

        // Turning null into an empty string makes the equals call below null-safe. Any value other
        // than "system" counts as an editable article.
        if (this.contentType == null)
            this.contentType = "";

        if (this.contentType.equals("system")) {
            this.partnerId = articleId;
            this.editRL.setVisibility(View.GONE);
        } else {
            this.editRL.setVisibility(View.VISIBLE);
        }
        // The page address is built only from articleId.
        this.url = "http://m.provider.example/cms/" + articleId;

        initWebView();

    }

    /**
     * 添加详情
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // JavaScript and DOM storage are enabled so the article page's scripts can run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();
        webview.getSettings().setDomStorageEnabled(true);

        webview.loadUrl(url);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);

        // Links inside the page are loaded in this same WebView rather than handed to another app.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webview.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden and the separator line shown.
                if (newProgress == 100) {
                    //加载完成
                    bar.setVisibility(View.INVISIBLE);
                    grayLineView.setVisibility(View.VISIBLE);
                } else {
                    // Visibility changes only when the bar is hidden. For example, progress 30
                    // shows the bar, 60 only updates its value, and 100 hides it again.
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                        grayLineView.setVisibility(View.INVISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

        });
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_new_education:    //添加到我的宣教
                // System articles must be saved to the user's account before the new-education
                // screen opens; other articles go there directly.
                if ("system".equals(this.contentType)) {
                    // Each tap starts a new thread, because synPost blocks and must stay off the
                    // UI thread.
                    new saveArticleThread().start();
                } else
                    this.gotoPatientEducation();
                break;
            case R.id.rl_edit:    //编辑
                // The edit screen gets articleId, title and the summary extra as its content.
                Intent intent = new Intent();
                intent.setClass(context, PatientEducationArticleNewActivity.class);
                intent.putExtra("objectType", "article");
                intent.putExtra("articleId", this.articleId);
                intent.putExtra("title", this.title);
                intent.putExtra("content", this.summary != null ? this.summary : "");
                startActivity(intent);
                break;
        }
    }

    /***
     * 跳转到我的宣教-添加一条教育
     */
    private void gotoPatientEducation() {
        // Uses request code 13 and forwards patientAccountNo, which may be null when this screen
        // was opened from the article list.
        Intent intent = new Intent();
        intent.setClass(context, PatientEducationNewActivity.class);
        intent.putExtra("title", this.title);
        intent.putExtra("articleId", this.articleId);
        intent.putExtra("pic", this.pic);
        intent.putExtra("objectType", "article");
        intent.putExtra("patientAccountNo", this.patientAccountNo);
        startActivityForResult(intent, 13);
    }

    /***
     * 将添加的系统文章跳转到我的宣教-网络请求后返回
     */
    private void afterSaveArticleSuccess(String resultJsonStr) {
        // An empty or blank reply is ignored without any message.
        if (UtilString.isBlank(resultJsonStr))
            return;

        try {
            JSONObject json = new JSONObject(resultJsonStr);
            // A reply without errorCode is ignored. A non-ACK reply shows the server message, and
            // if that message is missing the JSONException is only logged.
            if (json.has("errorCode")) {
                if ("ACK".equals(json.getString("errorCode"))) {
                    gotoPatientEducation();
                } else {
                    Toast.makeText(PatientEducationArticleDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when REFESH_WIDGET arrives and notifies the catalog adapter.
     */
    private void refeshListView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the activity weakly and drops messages once it is gone. Each handled message first
     * hides the loading dialog.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleDetailActivity> mActivity;

        public static final int REFESH_WIDGET = 2;
        public static final int UPDATESTATUS = 1;
        public static final int TOAST_MESSAGE = 3;

        /**
         * Sent after any completed save request, not only a successful one;
         * afterSaveArticleSuccess decides by errorCode.
         */
        public static final int MSG_SAVE_ARTICLE_SUCCESS = 20;

        MyHandler(PatientEducationArticleDetailActivity activity) {
            mActivity = new WeakReference<PatientEducationArticleDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientEducationArticleDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case UPDATESTATUS:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SAVE_ARTICLE_SUCCESS:
                    theActivity.afterSaveArticleSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case REFESH_WIDGET:
                    theActivity.refeshListView();
                    break;
                case TOAST_MESSAGE:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Renders a list of catalogs by name with one row layout, reusing convertView when given.
     */
    private class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(context);

        private List<ArticleCatalog> mList;

        RewardAdapter(List<ArticleCatalog> list) {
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
        public ArticleCatalog getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArticleCatalog catalog = mList.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_article_catalog, null);
            }
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);

            tv_title.setText(catalog.getCatalogName());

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


    /**
     * 收藏系统文章
     */
    private class saveArticleThread extends Thread {
        /**
         * Runs off the UI thread. It builds the save parameters, blocks on synPost, and passes the
         * raw reply to the handler. Any exception becomes a network-error toast instead.
         */
        public void run() {
            try {
                String url;
                Map<String, String> paramMap = new HashMap<String, String>();
                url = "http://m.provider.example/gateway/saveArticle.action";
                paramMap.put("fromAccountType", "doctor");
                paramMap.put("fromAccountNo", doctorAccountNo);
                paramMap.put("contentType", "system");
                paramMap.put("title", title);
                // Carries the article id for system content, or an empty string when partnerId is
                // null.
                paramMap.put("content", partnerId != null ? "" + partnerId : "");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, paramMap);
                Log.e("请求返回", resultJsonStr);
                // A message obtained from handler targets it, so Toast and startActivity run on
                // the UI thread in handleMessage.
                Message progressMsg = handler.obtainMessage(PatientEducationArticleDetailActivity.MyHandler.MSG_SAVE_ARTICLE_SUCCESS);
                progressMsg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(progressMsg);
            } catch (Exception e) {
                e.printStackTrace();
                Message progressMsg = handler.obtainMessage(PatientEducationArticleDetailActivity.MyHandler.TOAST_MESSAGE);
                progressMsg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(progressMsg);
                super.run();
            }
        }
    }
}
