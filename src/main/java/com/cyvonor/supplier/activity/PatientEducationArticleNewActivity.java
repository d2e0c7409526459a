/*
 * Lets a doctor write a new text article or edit an existing one, then save it to the server.
 * onCreate fills the title and content boxes from the launching intent and reads the doctor's
 * account from the "data" preferences. Saving checks both fields, asks for confirmation, and posts
 * on a background thread that reports back to MyHandler with message 2 (the raw response) or 3 (a
 * network error). On the main thread the handler hides the loading dialog and passes the response
 * to afterSubmitSuccess, which opens PatientEducationNewActivity when the server answers "ACK".
 * The title and content fields are written on the UI thread and then read by the worker thread.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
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
public class PatientEducationArticleNewActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(click = "click", id = R.id.tv_save)
	private TextView saveTV;
	@ViewInject(id = R.id.et_title)
	private EditText titleET;
	@ViewInject(id = R.id.et_content)
	private EditText contentET;

	private Context context;
	private SharedPreferences sharedata;
	private PatientEducationArticleNewActivity.MyHandler handler;
	/**
	 * Set to "" when the intent has no patient, so it can always be passed on after a save.
	 */
	private String patientAccountNo;
	private String title;
	/**
	 * Null for a new article; it is sent to the server only when the launching intent supplied
	 * one.
	 */
	private String articleId;
	private String content;
	private String doctorAccountNo;
	/**
	 * Holds the discard and the save confirmation dialogs in turn; onDestroy dismisses whichever
	 * was created last.
	 */
	private DialogSelect existDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patient_education_article_new);
		context = this;
		// Created before any save thread can start, because saveArticleThread posts all its
		// results to this handler.
		handler = new PatientEducationArticleNewActivity.MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to "" when no login name is stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		if (patientAccountNo == null) {
			patientAccountNo = "";
		}
		Intent intent1 = getIntent();
		title = intent1.getStringExtra("title");
		content = intent1.getStringExtra("content");
		articleId=intent1.getStringExtra("articleId");
		// Null extras become empty text, so both boxes are empty for a new article.
		titleET.setText((title != null ? title : ""));
		contentET.setText((content != null ? content : ""));
	}


	/**
	 * ViewInject wires this as the click handler for both the back button and the save text.
	 */
	public void click(View v) {
		switch (v.getId()) {
		// Back does not finish right away; only the confirm button of the dialog closes the
		// screen.
		case R.id.toback:
			existDialog = new DialogSelect(context, "确定放弃编辑吗？", "", "确定", "取消",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								finish();
								break;
							}

						}
					});
			existDialog.show();
			break;
		case R.id.tv_save:
			// Copies the edited text into the shared fields that the worker thread later reads; a
			// blank title or content stops here, before any dialog opens.
			title = titleET.getText().toString();
			if (UtilString.isBlank(title)) {
				Toast.makeText(context, "请输入文章标题", Toast.LENGTH_SHORT).show();
				return;
			}
			content = contentET.getText().toString();
			if (UtilString.isBlank(content)) {
				Toast.makeText(context, "获取文章内容", Toast.LENGTH_SHORT).show();
				return;
			}
			existDialog = new DialogSelect(context, "确定保存文章吗？", "", "确定", "取消",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								// The loading dialog is hidden again by MyHandler, whatever
								// message arrives.
								showLoadingDialog();
								new saveArticleThread().start();
								break;
							}

						}
					});
			existDialog.show();
			break;
		}
	}

	/**
	 * Does the blocking synPost off the main thread and only posts messages, never touching views.
	 */
	private class saveArticleThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountType", "doctor");
				paramMap.put("fromAccountNo", doctorAccountNo);
				paramMap.put("title", title);
				paramMap.put("content", content);
				paramMap.put("contentType", "");
				// Adds articleId only when it is non-null, so a new article sends no id key.
				if(articleId!=null){
					paramMap.put("articleId", ""+articleId);
				}
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.host.example/gateway/saveArticle.action",
						paramMap);
				Log.e("请求返回", resultStr);
				// Message 2 carries the raw response under "resultJsonStr"; any exception above
				// sends message 3 with a fixed text instead.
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
	 * Runs on the main thread and acts only when errorCode is "ACK". It then shows the server
	 * message, opens the next screen with "result" as the article id, and finishes this one. For
	 * example, {"errorCode":"ACK","message":"ok","result":"42"} passes articleId "42". A blank
	 * response, a missing or other errorCode, or bad JSON leaves the screen open with no message.
	 */
	private void afterSubmitSuccess(String resultJsonStr) {
		if (UtilString.isBlank(resultJsonStr))
			return;
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			if (jsonObject.has("errorCode")) {
				String errorCode = jsonObject.getString("errorCode");
				if ("ACK".equals(errorCode)) {
					Toast.makeText(this, jsonObject.getString("message"),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(context, PatientEducationNewActivity.class);
					intent.putExtra("objectType", "article");
					intent.putExtra("articleId", jsonObject.getString("result"));
					intent.putExtra("title", title);
					intent.putExtra("patientAccountNo", patientAccountNo);
					startActivity(intent);
					PatientEducationArticleNewActivity.this.finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from outliving its window.
		if(existDialog!=null){
			existDialog.dismiss();
		}
		super.onDestroy();
	}

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed screen alive; if it
     * has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleNewActivity> mActivity;

        MyHandler(PatientEducationArticleNewActivity activity) {
            mActivity = new WeakReference<PatientEducationArticleNewActivity>(activity);
        }

        public void handleMessage(Message msg) {
            PatientEducationArticleNewActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    theActivity.afterSubmitSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity,msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
