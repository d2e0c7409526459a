/*
 * Lets a doctor save a web page link as an education article. Text typed into the URL box, or an
 * articleUrl passed by the intent, is loaded straight into a WebView preview. The title the page
 * reports becomes pageTitle. Saving requires a non-blank URL and that title, and then posts both
 * on a background thread with contentType "url". MyHandler brings the response back to the main
 * thread. On an "ACK" errorCode it opens PatientEducationNewActivity for a result; otherwise it
 * shows the server's message.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患者宣教
 */
public class PatientEducationArticleNewByUrlActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	/**
	 * Holds the URL being previewed and saved.
	 */
	@ViewInject(id = R.id.et_content)
	private EditText remindET;
	@ViewInject(id = R.id.webview1)
	private WebView webview;
	@ViewInject(click = "click", id = R.id.rl_clear)
	private RelativeLayout clearRL;
	/**
	 * Shown when a preview loads and hidden again when the box is emptied.
	 */
	@ViewInject(id = R.id.ll_preview)
	private LinearLayout previewRL;
	@ViewInject(click = "click", id = R.id.rl_save)
	private RelativeLayout saveRL;
	@ViewInject(click = "click", id = R.id.rl_new_education)
	private RelativeLayout newEduRL;
	@ViewInject(id = R.id.rl_sys_education)
	private RelativeLayout rlSysEducation;
	private Context context;
	private SharedPreferences sharedata;
	private PatientEducationArticleNewByUrlActivity.MyHandler handler;
	private String patientAccountNo;
	/**
	 * The last non-blank, trimmed text from the box; this is what initWebView loads.
	 */
	private String url;
	private TextWatcher watcher;
	/**
	 * Starts empty, so saving is refused until a loaded page has reported its title.
	 */
	private String pageTitle = "";
	private String doctorAccountNo;
	/**
	 * Filled from the intent at start; on save it is replaced with the box's untrimmed text, which
	 * is the value sent to the server.
	 */
	private String articleUrl = "";
	private DialogSelect existDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patient_education_article_new_byurl);
		context = this;
		handler = new PatientEducationArticleNewByUrlActivity.MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		if (patientAccountNo == null) {
			patientAccountNo = "";
		}
		// The clear button stays hidden until the box holds non-blank text.
		clearRL.setVisibility(View.INVISIBLE);
		articleUrl = getIntent().getStringExtra("articleUrl");
		// The Done key drops focus and hides the keyboard, and returns true to consume the event;
		// any other action returns false so the default handling still runs.
		remindET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
										  KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					remindET.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							remindET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
		watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
									  int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable edit) {
				String editStr = edit.toString().trim();
				if (editStr.length() > 0) {
					url = editStr;
					initWebView();
					clearRL.setVisibility(View.VISIBLE);
				} else {
					previewRL.setVisibility(View.GONE);
					clearRL.setVisibility(View.INVISIBLE);
				}

			}
		};
		// The watcher is attached before setText below, so a prefilled articleUrl starts its
		// preview at once.
		remindET.addTextChangedListener(watcher);
		if (!UtilString.isBlank(articleUrl))
			remindET.setText(articleUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		previewRL.setVisibility(View.VISIBLE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.requestFocus();
		webview.getSettings().setDomStorageEnabled(true);
		webview.loadUrl(url);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.setWebViewClient(new WebViewClient() { // 设置不用系统浏览器打开,直接显示在当前Webview
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		webview.setWebChromeClient(new MyWebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				super.onProgressChanged(view, newProgress);
			}

			// The title the page reports here is what gets saved as the article title.
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				pageTitle = title;
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_clear:
			remindET.setText("");
			break;
		case R.id.rl_save:
			// Reads the box as typed, without the trim that the preview applies.
			articleUrl = remindET.getText().toString();
			if (UtilString.isBlank(articleUrl)) {
				Toast.makeText(context, "请输入网址", Toast.LENGTH_SHORT).show();
				return;
			}
			if (UtilString.isBlank(pageTitle)) {
				Toast.makeText(context, "获取网址内容失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// Starts the save with no confirmation step.
			new saveArticleThread().start();
			break;
		}
	}

	/**
	 * Hands the saved link on with objectType "url" and request code 13; this screen stays open
	 * underneath.
	 */
	private void gotoPatientEducation() {
		Intent intent = new Intent();
		intent.setClass(context, PatientEducationNewActivity.class);
		intent.putExtra("title", pageTitle);
		intent.putExtra("articleUrl", articleUrl);
		intent.putExtra("objectType", "url");
		intent.putExtra("patientAccountNo", patientAccountNo);
		startActivityForResult(intent, 13);
	}

	/**
	 * Sends no articleId, so every save from this screen posts a new link article; results reach
	 * MyHandler as message 2 or 3.
	 */
	private class saveArticleThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountType", "doctor");
				paramMap.put("fromAccountNo", doctorAccountNo);
				paramMap.put("contentType", "url");
				paramMap.put("title", pageTitle);
				paramMap.put("content", articleUrl);
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.host.example/gateway/saveArticle.action",
						paramMap);
				Log.e("请求返回", resultStr);
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("resultJsonStr", resultStr);
				handler.sendMessage(msg);
			} catch (Exception e1) {
				e1.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}

	/**
	 * Runs on the main thread. Any errorCode other than "ACK" shows the server's "message". A
	 * blank response, a missing errorCode, or bad JSON shows nothing.
	 */
	private void afterSaveArticleSuccess(String resultJsonStr) {
		if (UtilString.isBlank(resultJsonStr))
			return;
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			if (jsonObject.has("errorCode")) {
				String errorCode = jsonObject.getString("errorCode");
				if ("ACK".equals(errorCode)) {
					gotoPatientEducation();
				} else {
					Toast.makeText(this, jsonObject.getString("message"),
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if(existDialog!=null){
			existDialog.dismiss();
		}
		super.onDestroy();
	}


	/**
	 * Holds the activity weakly and drops messages once it is gone; for every message it first
	 * hides the loading dialog, then sends message 2 to afterSaveArticleSuccess and shows message
	 * 3 as a toast.
	 */
	static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleNewByUrlActivity> mActivity;

        MyHandler(PatientEducationArticleNewByUrlActivity activity) {
            mActivity = new WeakReference<PatientEducationArticleNewByUrlActivity>(activity);
        }

        public void handleMessage(Message msg) {
            PatientEducationArticleNewByUrlActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    theActivity.afterSaveArticleSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
	}
}
