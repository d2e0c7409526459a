/*
 * Shows one inquiry sheet page in a WebView and sends that sheet to a patient. initView takes the
 * page address, title, sheet id and patient account from the Intent extras, configures the WebView
 * and loads the page. After each page load it injects script that passes the share fields back
 * through InJavaScriptLocalObj. The send button asks for confirmation, then a background thread
 * posts the request synchronously. It hands the result to MyHandler, which closes the loading
 * dialog and either runs afterSendInquirySheet or shows a failure toast. A successful send shows a
 * dialog whose confirm returns RESULT_OK and finishes.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问诊单
 *
 */
public class DoctorInquirySheetSendActivity extends BaseActivity {

    private SharedPreferences sharedata;
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    private Context context;
    private MyHandler handler;

    @ViewInject(id = R.id.tv_startchat, click = "click")
    private TextView sendTV;//发送按钮
    private String accountNo;
    private String patientAccountNo;
    private String sheetId;//查询Id;
    private DialogMsgOpt forceDialog;//发送成功后的提示框


    //加载进度条
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;
    /**
     * Compared with each finished page's address to tell whether the user has left the first page.
     */
    private String firstLoadUrl = "";


    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;//返回
    private DialogSelect existDialog;//确认发送提示框
    /**
     * The back button reads this: true means step back inside the WebView, false means close the
     * screen.
     */
    private boolean isShow = false;//当前显示的url是否不是首次加载的url
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    private String pageTitle = "";//页面标题
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    /**
     * When set, the send button is hidden; the list screen puts no completed extra, so it defaults
     * to false there.
     */
    private boolean completed = false;//是否是已完成


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_inquiry_sheet_view);
        handler = new MyHandler(this);
        initView();

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initView() {

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        String pageUrl = getIntent().getStringExtra("pageUrl");
        pageTitle = getIntent().getStringExtra("title");
        sheetId = getIntent().getStringExtra("sheetId");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        if (!TextUtils.isEmpty(pageTitle)) {
            titleTV.setText(pageTitle);
        }

        completed = getIntent().getBooleanExtra("completed", false);

        if (completed) {
            sendTV.setVisibility(View.GONE);
        }


        // Example: the first page is A and a link opens B; onPageFinished(B) sets isShow true,
        // back calls goBack to A, onPageFinished(A) clears it, and the next back finishes.
        firstLoadUrl = pageUrl;
        WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);

        // 设置可以支持缩放
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();

        webview.getSettings().setDomStorageEnabled(true);

        webview.loadUrl(pageUrl);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // The name local_obj must match window.local_obj in the script injected by onPageFinished.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any address containing tel: opens the dialer with everything after the last
                // colon; for example "tel:123" gives "123". ACTION_DIAL leaves the actual call to
                // the user.
                if (url.contains("tel:")) {
                    String mobile = url.substring(url.lastIndexOf(":") + 1);
                    Log.e("mobile----------->", mobile);
                    //打开拨号界面，由用户确认拨打
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + mobile);
                    intent.setData(data);
                    startActivity(intent);
                    return true;
                } else if (url.contains("http://m.medportal.example/da")) {

                    Uri uri = Uri.parse("http://m.medportal.example/da");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
                // Other addresses load in this WebView, so links never leave the screen.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Sets the bar to GONE; onProgressChanged only re-shows it from INVISIBLE, so
                // after the first finished page it stays hidden.
                bar.setVisibility(View.GONE);
                if (TextUtils.equals(url, firstLoadUrl)) {
                    isShow = false;
                } else {
                    isShow = true;
                }
                // The script reads the value of the shareTitle, shareContent and sharePic
                // elements; if one is missing, .value on null throws in the page and showSource is
                // not called.
                view.loadUrl("javascript:window.local_obj.showSource(document.getElementById('shareTitle').value,document.getElementById('shareContent').value,document.getElementById('sharePic').value)");
                super.onPageFinished(view, url);
            }

        });
        webview.setWebChromeClient(new MyWebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // At 100 the bar is hidden; below that it is made visible again if it was
                // INVISIBLE, and its progress is updated.
                if (progress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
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

                // Only the first non-empty page title is used, and only when no title came in the
                // Intent, because pageTitle stops being empty once it is set.
                if (TextUtils.isEmpty(pageTitle) && !TextUtils.isEmpty(title)) {
                    pageTitle = title;
                    titleTV.setText(title);
                }
            }

        });
    }

    /**
     * 供js调用的接口对象
     *
     */
    final class InJavaScriptLocalObj {
        /**
         * Since API 17 only methods with this annotation can be called from page script, and
         * WebView calls them on its own background thread rather than the UI thread.
         */
        @JavascriptInterface
        public void showSource(String title, String content, String img) {
            Log.e("加载网页内容", "加载网页内容");
            Log.e("html", "title=" + title + ",content=" + content + ",pic=" + img);
            // These fields keep the latest share values; this class does not read them elsewhere.
            htmlTitle = title;
            htmlContent = content;
            htmlPic = img;
        }
    }


    /**
     * 发送问诊单后的后续操作
     *
     * @param json
     */
    private void afterSendInquirySheet(String json) {

        // Returns without feedback; the loading dialog has already been hidden by the handler.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // Throws when errorCode is missing, which leads to the failure toast below.
            String errorCode = jsonObject.getString("errorCode");
            // Anything other than ACK, like a parse error, falls through to message 2 and the
            // "send failed" toast.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {

                forceDialog = new DialogMsgOpt(context, "问诊单发送成功", "确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.rl_confirm_btn) {
                            forceDialog.dismiss();
                            // RESULT_OK goes back to the list screen that started this one with
                            // request code 27.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
                forceDialog.show();
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage(2);
        msg.getData().putString("errorMsg", "问诊单发送失败");
        handler.sendMessage(msg);
    }


    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                // Before any link is followed, or after going back to the first page, back closes
                // the screen.
                if (isShow) {
                    webview.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.tv_startchat:
                sendInquirySheet();
                break;
            default:
                break;
        }
    }

    /**
     * 发送问诊单给患者
     */
    private void sendInquirySheet() {
        // The send starts only from the confirm button; cancel only dismisses.
        existDialog = new DialogSelect(context, "确定发送问诊单给患者吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        // The handler hides this loading dialog when either the result message or
                        // the failure message arrives.
                        showLoadingDialog("发送中...");
                        new sendInquirySheetThread().start();
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 发送问诊单信息请求
     *
     */
    private class sendInquirySheetThread extends Thread {
        @Override
        public void run() {
            // Runs on its own thread because synPost blocks until the reply arrives, which would
            // freeze the UI thread.
            Message msg;
            try {
                Map<String, String> param = new HashMap<>();
                param.put("fromAccountNo", accountNo);
                // The "" + concatenation turns a null extra into the text "null" instead of
                // leaving the value null.
                param.put("patientAccountNo", "" + patientAccountNo);
                param.put("sheetId", "" + sheetId);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.medportal.example/gateway/sendInquirySheet.action", param);
                // A non-null body goes out as message 1 even if it reports an error;
                // afterSendInquirySheet decides that.
                if (result != null) {
                    msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null body or any exception leads here, so the user always gets a failure toast in
            // that case.
            msg = handler.obtainMessage(2);
            msg.getData().putString("errorMsg", "问诊单发送失败");
            handler.sendMessage(msg);
            super.run();
        }
    }


    /**
     * 消息句柄
     */
    static class MyHandler extends Handler {

        /**
         * A weak reference lets the activity be collected while the thread's message is still
         * queued.
         */
        WeakReference<DoctorInquirySheetSendActivity> mActivity;

        MyHandler(DoctorInquirySheetSendActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorInquirySheetSendActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                // Hidden before dispatch, so every message closes the "发送中..." dialog, success or
                // not.
                theActivity.hideLoadingDialog();
            }
            // 1 carries the response body to afterSendInquirySheet; 2 carries a ready error text
            // for a toast.
            switch (msg.what) {
                case 1:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterSendInquirySheet(resultJsonStr);
                    break;
                case 2:
                    String errorMsg = msg.getData().getString("errorMsg");

                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
