/*
 * Shows a web page whose URL and title come from the pageUrl and title intent extras, in a WebView
 * that keeps every link inside itself. onCreate configures the WebView found by id, registers the
 * local_obj bridge and a chrome client whose chooser entries store the WebView's callback and open
 * the photo option sheet. onActivityResult then follows the chain: sheet (request 11), then camera
 * (12) or album, each answering the pending callback, while cancelFileChooser answers with null
 * when the sheet returns nothing. Both back controls just finish the activity.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 自定义WebView
 */
public class WebViewActivityV2 extends BaseActivity
{

    private Context context;
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    private String firstLoadUrl = "";
    @ViewInject(click = "click", id = R.id.back_pre)
    private TextView backPre;
    private boolean isShow = false;
    @ViewInject(click = "click", id = R.id.share_iv)
    private ImageView shareIV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    private String pageTitle = "";
    /**标题*/
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;
    @ViewInject(id = R.id.view_gray_line)
    private View grayLineView;

    public static final int FILECHOOSER_RESULTCODE = 5173;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    public static final int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 2;
    /**
     * Static, so the camera file name chosen under request 11 is still there when request 12
     * returns, even in a new instance within the same process.
     */
    private static String localTempImageFileName = "";
    /**
     * Pending chooser callbacks: single-URI from openFileChooser, array from onShowFileChooser;
     * each is cleared after it gets an answer.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view_v2);

        context = this;

        // The WebView is looked up here by id rather than through the injected webview field, and
        // all setup below applies to this reference.
        WebView mWebView = (WebView) findViewById(R.id.webview1);
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        mWebView.requestFocus();

        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 绑定一个JavaScript的本地Object对象，这样HTML的JavaScript便可以直接调用本地的java对象（此处为InJavaScriptLocalObj)了。
        // 第一个参数是java要传入页面的对象（HTML的JavaScript便可以直接调用本地的java对象），第二个参数是在JavaScript页面的接收名称
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        // onPageFinished only calls through and shouldOverrideUrlLoading returns false, so every
        // link loads inside this WebView and no script feeds showSource; the html fields change
        // only if the page calls local_obj.showSource itself.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {

                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }


        });


        mWebView.setWebChromeClient(new WebChromeClient()
        {
            // No @Override because the public WebChromeClient doesn't declare this method; it
            // stores the single-URI callback before showing the sheet.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                WebViewActivityV2.this.mUploadMessage = uploadMsg;
                showTakePic();
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                // Returning true means the app will answer filePathCallback itself, through
                // onActivityResult or cancelFileChooser.
                WebViewActivityV2.this.mUploadMessage5 = filePathCallback;
                showTakePic();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                super.onProgressChanged(view, progress);
            }
        });


        // The title is set only from the extra; with no onReceivedTitle override here, an empty
        // extra leaves titleTV as laid out.
        String pageUrl = getIntent().getStringExtra("pageUrl");
        pageTitle = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(pageTitle))
        {
            titleTV.setText(pageTitle);
        }
        firstLoadUrl = pageUrl;

        // Loading starts only after the bridge and both clients are registered.
        mWebView.loadUrl(firstLoadUrl);

    }

    /**
     * 显示拍照选择
     */
    private void showTakePic()
    {
        // These labels must match the strings compared in onActivityResult.
        List<OptionVO> options = new ArrayList<OptionVO>();
        OptionVO option1 = new OptionVO("拍照", null);
        OptionVO option2 = new OptionVO("从相册选择", null);
        options.add(option1);
        options.add(option2);

        Intent intent = new Intent();
        intent.putExtra("title", "请选择");
        intent.putExtra("options", (Serializable) options);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }


    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg)
    {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    private void onenFileChooseImpleForAndroid(ValueCallback<Uri[]> uploadMsg)
    {
        mUploadMessage5 = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5);

    }

    /**
     * Both back controls finish; share_iv is also wired to this method but has no case, so its
     * taps do nothing.
     */
    public void click(View v)
    {
        switch (v.getId())
        {
        case R.id.toback:
        case R.id.back_pre:
            finish();
            break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A null intent or any result other than RESULT_OK delivers null, so a cancelled pick
        // still frees the callback.
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (null == mUploadMessage)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        }
        else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5)
        {
            // Album picks land here; parseResult gives a one-element array on RESULT_OK, else
            // null, and nothing is delivered when no array callback is pending.
            if (null == mUploadMessage5)
                return;
            mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mUploadMessage5 = null;

        }
        else if (requestCode == 12)
        {
            // 拍照
            Uri uri = Uri.fromFile(new File(FILE_PIC_SCREENSHOT, localTempImageFileName));
            // The camera wrote to the file chosen under request 11, so the URI is rebuilt from
            // localTempImageFileName; only the array callback is answered here.
            Intent i = new Intent();
            i.setData(uri);

            if (null == mUploadMessage5)
                return;
            mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, i));
            mUploadMessage5 = null;

        }
        else if (requestCode == 11)
        {
            // 选择拍照，或者相册
            if (null == intent || UtilString.isBlank(intent.getStringExtra("content")))
            {
                // A closed sheet or a blank choice answers any pending callback with null.
                cancelFileChooser();
                return;
            }

            String content = intent.getStringExtra("content");
            if (!UtilString.isBlank(content))
            {
                if (content.equals("拍照"))
                {
                    try
                    {
                        // Timestamp file name, for example 1000 ms gives "1000.png"; the folder is
                        // created if missing before the camera is asked to write there.
                        localTempImageFileName = String.valueOf(new Date().getTime()) + ".png";
                        File picDir = FILE_PIC_SCREENSHOT;
                        if (!picDir.exists())
                        {
                            picDir.mkdirs();
                        }
                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        Uri uri = Uri.fromFile(new File(picDir, localTempImageFileName));
                        intentCamera.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intentCamera, 12);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
                else if (content.equals("从相册选择"))
                {
                    Intent picturesIntent = new Intent();
                    picturesIntent.setAction(Intent.ACTION_PICK);// Pick an item from the data
                    picturesIntent.setType("image/*");// 查看类型
                    // The album pick reuses the array-callback request code, so its result goes to
                    // mUploadMessage5.
                    startActivityForResult(picturesIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                }
            }
        }

    }

    /**
     * Sends null to each pending callback and clears it, so the page's file input is released and
     * a later chooser can open.
     */
    private void cancelFileChooser()
    {
        if (mUploadMessage5 != null)
        {
            mUploadMessage5.onReceiveValue(null);
            mUploadMessage5 = null;
        }
        if (mUploadMessage != null)
        {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    /**
     * Bridge exposed to page scripts as local_obj; WebView calls showSource on a thread of its
     * own, and it only stores the three values.
     */
    final class InJavaScriptLocalObj
    {
        @JavascriptInterface
        public void showSource(String title, String content, String pic)
        {
            Log.e("加载网页内容", "加载网页内容");
            Log.e("html", "title=" + title + ",content=" + content + ",pic=" + pic);
            htmlTitle = title;
            htmlContent = content;
            htmlPic = pic;
        }
    }

}
