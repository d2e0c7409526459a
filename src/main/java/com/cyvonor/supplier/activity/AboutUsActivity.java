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
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {
	private Context context;
	private Intent intent;
	private String accountNo;
	private SharedPreferences sharedata;
	/**
	 * ViewInject binds taps on the back image to the method named click, so renaming that method
	 * breaks the binding.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.tv_copyright)
	private TextView copyrightTV;

	@ViewInject(id = R.id.tv_content)
	private TextView contentTV;


	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aboutus);
		intent = getIntent();
		context = this;
		handler = new MyHandler(AboutUsActivity.this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The account comes from the data preferences and is an empty string when no one is logged
		// in; it is sent as fromAccountNo as it is.
		accountNo = sharedata.getString("loginname", "");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		copyrightTV.setText("Copyright©2018-"+year);
		GetAddressListThread thread = new GetAddressListThread();
		thread.start();
	}




	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * 根据返回Json更新界面
	 */
	private void afterLoadingAddressSuccess(String resultJson) {
		try {
			JSONObject resultJO = new JSONObject(resultJson);
			// A reply without content leaves the text view as laid out, and bad JSON is only
			// logged.
			if (resultJO.has("content")) {
				String content = resultJO.getString("content");
				// Both break-tag spellings become CRLF, so "a<br/>b<br />c" shows as three lines;
				// any other markup stays in the text.
				content = content.replace("<br/>", "\r\n");
				content = content.replace("<br />", "\r\n");
				contentTV.setText(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置控件的事件
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
		}
	}


	private class GetAddressListThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);
				params.put("articleId", "446202");
				WebRequestUtils webUtil = WebRequestUtils.getInstance(getApplicationContext());
				String resultStr = webUtil.synPost("http://m.service.example/gateway/getArticleJson.action", params);
				// A null reply or any exception sends no message, so the page keeps its default
				// text.
				if (resultStr != null) {
					Log.e("收到明细列表", resultStr);
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}


	/**
	 * The handler is static and holds the activity through a weak reference, so a pending message
	 * does not keep a closed activity alive; once the activity is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<AboutUsActivity> mActivity;

		MyHandler(AboutUsActivity activity) {
			mActivity = new WeakReference<AboutUsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AboutUsActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					theActivity.afterLoadingAddressSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 2:
					break;
				case 3:
					break;
				default:
					break;
			}
		}
	}


}
