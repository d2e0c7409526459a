/*
 * Hosts a web page in a WebView with a title bar, progress bar, back controls and a share button,
 * and lets the page's file inputs get an image from the camera or the photo album. onCreate picks
 * the start URL from a deep-link query parameter or from intent extras, then initView configures
 * the WebView, loads that URL and installs the clients. After each page finishes, onPageFinished
 * sets which buttons show and runs a script that hands the page's share fields back through the
 * local_obj bridge, and the share button forwards those values. File uploads run through a chain
 * of activity results: an option sheet (request 11), then the camera (12) or the album, whose
 * result is passed to whichever pending WebView callback exists.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import com.cyvonor.view.MyWebChromeClient;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 自定义WebView
 */
public class WebViewActivity extends BaseActivity
{

    /**
     * Activity reference used as the Context for intents started from showTakePic and the share
     * click.
     */
    private Context context;
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    /**
     * URL loaded first; onPageFinished compares each finished URL with it to tell the start page
     * from pages reached by navigation. It stays empty when a deep link carries no http or https
     * pageUrl.
     */
    private String firstLoadUrl = "";
    @ViewInject(click = "click", id = R.id.back_pre)
    private TextView backPre;
    /**
     * True while a page other than the start page is shown; the toback button then steps back in
     * history instead of closing.
     */
    private boolean isShow = false;
    @ViewInject(click = "click", id = R.id.share_iv)
    private ImageView shareIV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    /**
     * URL handed to the share board; set on the start page only when needShare is requested, and
     * on every later page.
     */
    private String shareUrl = "";
    /**
     * Filled by the page script through showSource; at share time a blank htmlTitle falls back to
     * pageTitle.
     */
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    /**
     * Title from the intent extra, or else the first non-empty title the page reports; once set,
     * later page titles don't replace it.
     */
    private String pageTitle = "";
    /**标题*/
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;
    /**
     * Set when the activity was opened through a data URI; the toback button then relaunches
     * IndexActivity instead of going back or finishing.
     */
    private boolean fromNotifyMsgClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        // A data URI means a link opened this page; its pageUrl query parameter is used only if it
        // is http or https, otherwise firstLoadUrl keeps its empty default. Without a URI, the URL
        // and title come from the pageUrl and title extras.
        Uri data = getIntent().getData();
        if (data != null)
        {
            data.toString();
            String pageUrlParam = data.getQueryParameter("pageUrl");
            fromNotifyMsgClicked = true;
            if (isWebUrl(pageUrlParam))
            {
                firstLoadUrl = pageUrlParam;// 从消息链接点击打开
            }
        }
        else
        {
            String pageUrl = getIntent().getStringExtra("pageUrl");
            pageTitle = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(pageTitle))
            {
                // A non-empty title extra is shown now and also stops onReceivedTitle from
                // replacing it.
                titleTV.setText(pageTitle);
            }
            firstLoadUrl = pageUrl;
        }

        // initView loads firstLoadUrl, so the URL must be chosen before this call.
        initView();
    }

    private static boolean isWebUrl(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Sets wide viewport, overview mode, JavaScript, zoom with built-in controls and DOM storage,
     * starts loading firstLoadUrl, then registers the local_obj bridge and both clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initView()
    {
        // 启用支持javascript
        WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        //支持缩放
        webview.getSettings().setSupportZoom(true);
        //出现缩放工具
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();
        
     // 开启本地DOM存储
        webview.getSettings().setDomStorageEnabled(true);

        webview.loadUrl(firstLoadUrl);

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);

        // 绑定一个JavaScript的本地Object对象，这样HTML的JavaScript便可以直接调用本地的java对象（此处为InJavaScriptLocalObj)了。
        // 第一个参数是java要传入页面的对象（HTML的JavaScript便可以直接调用本地的java对象），第二个参数是在JavaScript页面的接收名称
        webview.addJavascriptInterface(new InJavaScriptLocalObj(),
                "local_obj");

        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Matches "tel:" anywhere in the URL, not only as the scheme; the number is
                // whatever follows the last colon, so "tel:123456" yields "123456" and the dialer
                // opens pre-filled without placing the call.
                if (url.contains("tel:"))
                {
                    String mobile = url.substring(url.lastIndexOf(":") + 1);
                    Log.e("mobile----------->", mobile);

                    String tel = "tel:"+mobile;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(tel));
                    // 开启系统拨号器
                    startActivity(intent);
                    return true;
                }
                else if (url.contains("http://m.vendor.example/da"))
                {
                	// The external viewer always gets this fixed address, not the clicked URL, so
                	// any path or query after the matched prefix is dropped.
                	Uri uri = Uri.parse("http://m.vendor.example/da");  
            	    Intent it = new Intent(Intent.ACTION_VIEW, uri);  
            	    startActivity(it);
                    return true;
                }
                else
                {
                    // Other links load inside this WebView, keeping navigation here so
                    // onPageFinished can track the back and share state.
                    view.loadUrl(url);
                    return false;
                }

            }

            // 页面加载成功后回调
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Hides the bar, sets the button state for this page, then runs a script that
                // reads the value of the shareTitle, shareContent and sharePic elements and passes
                // them to showSource; if any element is missing, the script stops at the null
                // lookup and the html fields keep their earlier values.
                bar.setVisibility(View.GONE);

                // Exact string equality with the start URL, so a redirect of the start URL counts
                // as a later page. On the start page the back_pre text hides and share shows only
                // if the needShare extra is true; any other page shows both, becomes the share URL
                // and sets isShow.
                if (TextUtils.equals(url, firstLoadUrl))
                {
                    backPre.setVisibility(View.GONE);

                    boolean needShare = getIntent().getBooleanExtra(
                            "needShare", false);
                    if (needShare)
                    {
                        shareIV.setVisibility(View.VISIBLE);
                        shareUrl = url;
                    }
                    else
                    {
                        shareIV.setVisibility(View.GONE);
                    }

                    isShow = false;
                }
                else
                {
                    backPre.setVisibility(View.VISIBLE);
                    shareIV.setVisibility(View.VISIBLE);
                    shareUrl = url;
                    isShow = true;
                }
                // html加载完成之后，调js提供的方法
                view.loadUrl("javascript:window.local_obj.showSource(document.getElementById('shareTitle').value,document.getElementById('shareContent').value,document.getElementById('sharePic').value)");
                super.onPageFinished(view, url);
            }
        });

        // Each of the two chooser entries stores its callback in the activity before opening the
        // option sheet; onActivityResult answers it later.
        webview.setWebChromeClient(new MyWebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {  
                super.onProgressChanged(view, progress);
               
                // At 100 the bar goes INVISIBLE; below 100 only an INVISIBLE bar is shown again,
                // so once onPageFinished has set it GONE, later loads update its progress without
                // showing it.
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
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                Log.e("文字标题", title); // 自带加载过程标题
                // Only the first non-empty title is taken, because pageTitle is no longer empty
                // afterwards.
                if (TextUtils.isEmpty(pageTitle) && !TextUtils.isEmpty(title))
                {
                    pageTitle = title;
                    titleTV.setText(title);
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                    String acceptType, String capture)
            {
                // Older single-URI chooser entry; the callback is kept until onActivityResult
                // answers it.
                WebViewActivity.this.mUploadMessage = uploadMsg;
                
                showTakePic();
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                    ValueCallback<Uri[]> uploadMsg,
                    WebChromeClient.FileChooserParams fileChooserParams)
            {
                // Returning true tells WebView the app has taken the request and will answer
                // uploadMsg later through onActivityResult.
                WebViewActivity.this.mUploadMessage5 = uploadMsg;

                showTakePic();
                return true;
            }
            
        });
    }

    /**
     * Pending single-URI upload callback from openFileChooser; null when no pick is outstanding,
     * and cleared after each answer.
     */
    private ValueCallback<Uri> mUploadMessage;
    public static final int FILECHOOSER_RESULTCODE = 5173;
    /**
     * Pending array callback from onShowFileChooser, answered through parseResult on a camera,
     * album or cancelled result.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
    /**
     * Static, so the camera's file name outlives a new instance of this activity within the same
     * process; the request 12 result rebuilds the photo path from it.
     */
    private static String localTempImageFileName = "";

    /**
     * 显示拍照选择
     */
    private void showTakePic()
    {
        // The returned content string is compared against these same labels in onActivityResult,
        // so the texts must match exactly.
        List<OptionVO> options = new ArrayList<OptionVO>();
        OptionVO option1 = new OptionVO("拍照", null);
        OptionVO option2 = new OptionVO("从相册选择", null);
        options.add(option1);
        options.add(option2);

        Intent intent = new Intent();
        intent.putExtra("title", "请选择");
        intent.putExtra("options", (Serializable) options);
        intent.setClass(context, BottomSelectDialogActivity.class);
        // Request code 11 routes the sheet's choice back to onActivityResult.
        startActivityForResult(intent, 11);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Answers the single-URI callback with the returned URI; with a null intent nothing is
        // delivered and the callback stays pending.
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (null == mUploadMessage)
                return;
            if (intent != null)
            {
                Uri uri = intent.getData();
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
            }
        }
        else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5)
        {
            // Album picks land here; from Lollipop on, parseResult gives the chosen URI as a
            // one-element array, or null if the result code isn't RESULT_OK, while older systems
            // get the intent's data URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (null == mUploadMessage5)
                    return;

                mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams
                        .parseResult(resultCode, intent));
                mUploadMessage5 = null;
            }
            else
            {
                if (null == mUploadMessage)
                    return;
                if (intent != null)
                {
                    Uri uri = intent.getData();
                    mUploadMessage.onReceiveValue(uri);
                    mUploadMessage = null;
                }
            }
        }
        else if (requestCode == 12)
        {
            // 拍照
            Uri uri = Uri.fromFile(new File(FILE_PIC_SCREENSHOT,
                    localTempImageFileName));
            // The camera wrote to the file named before launch, so the URI is rebuilt from
            // FILE_PIC_SCREENSHOT and localTempImageFileName rather than read from the returned
            // intent; parseResult still yields null when the capture was cancelled.
            Intent i = new Intent();
            i.setData(uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (null == mUploadMessage5)
                    return;

                mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams
                        .parseResult(resultCode, i));
                mUploadMessage5 = null;
            }
            else
            {
                if (null == mUploadMessage)
                    return;
                Uri uri1 = i.getData();
                mUploadMessage.onReceiveValue(uri1);
                mUploadMessage = null;
            }
            
        }
        else if (requestCode == 11)
        {
            // 选择拍照，或者相册
            if (null == intent)
            {
                // A closed sheet returns no intent; both pending callbacks get null so the page's
                // file input is released.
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
                return;
            }
            
            String content = intent.getStringExtra("content");
            if (!UtilString.isBlank(content))
            {
                if (content.equals("拍照"))
                {
                    try
                    {
                        // Names the photo after the current time in milliseconds plus ".png", for
                        // example 1000 becomes "1000.png"; the folder is created first if missing
                        // so the camera can write into it.
                        localTempImageFileName = String.valueOf(new Date().getTime()) + ".png";
                        File picDir = FILE_PIC_SCREENSHOT;
                        if (!picDir.exists())
                        {
                            picDir.mkdirs();
                        }
                        Intent intentCamera = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        Uri uri = Uri.fromFile(new File(picDir,
                                localTempImageFileName));
                        intentCamera.putExtra(MediaStore.Images.ImageColumns.ORIENTATION,
                                0);
                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intentCamera,
                                12);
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
                    
                    // Album picks reuse the FILECHOOSER_RESULTCODE_FOR_ANDROID_5 branch, which
                    // serves both callback types.
                    startActivityForResult(picturesIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);    
                }
            }
            else
            {
                // A blank content string falls back to parsing the sheet's own result as a file
                // pick.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams
                            .parseResult(resultCode, intent));
                    mUploadMessage5 = null;
                }
                else
                {
                    if (intent != null)
                    {
                        Uri uri = intent.getData();
                        mUploadMessage.onReceiveValue(uri);
                        mUploadMessage = null;
                    }
                }
            }
        }

    }

    /**
     * Bridge exposed to page scripts as local_obj; showSource stores the page's share title, text
     * and picture for the share button. WebView calls it on a thread of its own, not the main
     * thread.
     */
    final class InJavaScriptLocalObj
    {
        @JavascriptInterface
        public void showSource(String title, String content, String pic)
        {
            Log.e("加载网页内容", "加载网页内容");
            Log.e("html", "title=" + title + ",content=" + content + ",pic="
                    + pic);
            htmlTitle = title;
            htmlContent = content;
            htmlPic = pic;
        }
    }

    public void click(View v)
    {
        switch (v.getId())
        {
        case R.id.toback:
            // When opened from a link, toback starts IndexActivity with fromSplash set and closes
            // this one; otherwise it goes back in WebView history on later pages and finishes on
            // the start page.
            if (fromNotifyMsgClicked)
            {
                Intent intent = new Intent(this, IndexActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fromSplash", true);
                startActivity(intent);
                finish();
            }
            else
            {
                if (isShow)
                {
                    webview.goBack();
                }
                else
                {
                    finish();
                }
            }
            break;
        // The back_pre text closes the activity at once, skipping any page history.
        case R.id.back_pre:

            finish();
            break;
        case R.id.share_iv:
            // The share board gets the page's share fields; a blank script title is replaced by
            // pageTitle, which also sets htmlTitle for later shares.
            Intent intent = new Intent();
            intent.setClass(context, CustomShareBoard.class);
            intent.putExtra("inviteDoctor", -1);
            if (UtilString.isBlank(htmlTitle))
            {
                htmlTitle = pageTitle;
            }
            intent.putExtra("title", htmlTitle);
            intent.putExtra("content", htmlContent);
            intent.putExtra("shareUrl", shareUrl);
            intent.putExtra("picUrl", htmlPic);
            intent.putExtra("shareType",
                    "articleShare");
            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_from_bottom,
                    R.anim.activity_close_from_top);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
