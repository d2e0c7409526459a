/*
 * Shows a partner-program introduction page in a WebView, and lets the logged-in doctor account
 * apply to join after confirming in a dialog. The toolbar title comes from the "title" extra or,
 * when that is empty, from the page's own title, and a progress bar follows page loading. On
 * confirm, a loading dialog appears and a background thread posts the stored login name to a
 * gateway. It reports back through MyHandler with message 2 (response text) or 3 (error text).
 * afterSubmitSuccess then parses the JSON and finishes the activity on an "ACK" result.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入合作的html界面
 */
public class JoinPartnerActivity extends BaseActivity {
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    private Context context;

    /**
     * Title from the "title" extra; when it is non-empty it takes priority over the title the page
     * reports in onReceivedTitle.
     */
    private String pageTitle;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView joinTV;
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;// 进度条
    private boolean isShow = false;
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    /**
     * Login name read once in onCreate from the "data" preferences, defaulting to an empty string;
     * it is sent as fromAccountNo when applying.
     */
    private String doctorAccountNo;
    private SharedPreferences sharedata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        setContentView(R.layout.activity_join_partner);
        context = this;
        // Created before any submit thread can start, because sendMsgThread posts its result
        // through this handler.
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        initView();
    }

    private String firstLoadUrl = "";

    @SuppressLint("SetJavaScriptEnabled")
    public void initView() {
        pageTitle = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(pageTitle)) {
            titleTV.setText(pageTitle);
        }
        String pageUrl = getIntent().getStringExtra("pageUrl");

        // JavaScript must be on for the page's scripts and for the local_obj bridge registered
        // below.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();
        webview.getSettings().setDomStorageEnabled(true);
        // Loads the introduction page with fromAccountType=doctor as its query parameter.
        webview.loadUrl("http://m.partner-service.example/joinPartnerIntro.action?fromAccountType=doctor");
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Exposes an InJavaScriptLocalObj to page scripts under the name local_obj; only its
        // @JavascriptInterface methods can be called from the page.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        // 页面内的链接继续在当前webview中打开
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every followed link in this same view, so navigation stays inside the
                // activity instead of opening an external browser.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // 加载进度条
        webview.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // 判断进度条属性progress值 来赋值
                if (progress == 100) {
                    bar.setVisibility(View.GONE);
                } else {
                    // 如果进度条处于隐藏状态 就让它显示出来
                    if (View.INVISIBLE == bar
                            .getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("文字标题", title);

                // The page title is used only when no title came with the intent, and an empty
                // page title never overwrites the text.
                if (TextUtils.isEmpty(pageTitle) && !TextUtils.isEmpty(title)) {
                    titleTV.setText(title);
                }
            }
        });
    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String pictureUrl, String pageUrl, String title) {
        }
    }

    /**
     * Dispatches by view id: the back icon finishes the activity, and the join text opens the
     * confirmation dialog.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                sendMsg();
                break;
        }
    }

    private MyHandler handler;

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that may still be showing, so it is not left attached to a destroyed
        // window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    private DialogSelect existDialog;

    /**
     * Builds a new confirmation dialog on each tap and keeps it in existDialog so onDestroy can
     * dismiss it. Cancel only closes the dialog, while confirm closes it and then starts the
     * submission.
     */
    private void sendMsg() {
        existDialog = new DialogSelect(context, "确定提交申请吗？", "", "确定", "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                startSendMsg();
                                break;
                        }
                    }

                });
        existDialog.show();
    }

    private void startSendMsg() {
        // The loading dialog is shown before the thread starts, and MyHandler hides it when any
        // message arrives.
        showLoadingDialog("提交中");
        new sendMsgThread().start();
    }

    /**
     * Runs the request off the main thread, because synPost returns the response text directly and
     * so blocks until the request finishes.
     */
    private class sendMsgThread extends Thread {
        @Override
        public void run() {
            try {

                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.partner-service.example/gateway/addDoctorToSeller.action", params);
                Log.e("请求返回", resultJsonStr);
                // Message 2 carries the raw response in its data bundle; obtainMessage ties the
                // message to this handler.
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, from the request or elsewhere in the block, becomes message 3
                // with a fixed network-error text.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }

    }

    /**
     * Runs on the main thread. {"errorCode":"ACK","message":"ok"} shows "ok" and finishes, and any
     * other errorCode shows a failure toast. A response without errorCode, or a blank one, does
     * nothing, and malformed JSON is only printed.
     */
    private void afterSubmitSuccess(String resultStr) {
        if (UtilString.isBlank(resultStr)) return;
        JSONObject obj = null;
        try {
            obj = new JSONObject(resultStr);
            if (obj.has("errorCode")) {
                String errorCode = obj.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    String msg = obj.getString("message");
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; if it has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<JoinPartnerActivity> mActivity;

        MyHandler(JoinPartnerActivity activity) {
            mActivity = new WeakReference<JoinPartnerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            JoinPartnerActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Hides the loading dialog before every case, so the spinner closes on success and on
            // error alike.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2:
                    String resultStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterSubmitSuccess(resultStr);
                    break;
                case 3:
                    Toast.makeText(theActivity,
                            msg.getData().getString("errorMsg"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    }

}
