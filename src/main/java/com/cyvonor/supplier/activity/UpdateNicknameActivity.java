/*
 * Lets the logged-in user change their nickname. The send button checks the text field, asks for
 * confirmation, then posts the new name on a background thread. That thread passes either the raw
 * response or an error text to MyHandler, which runs on the main thread, hides the loading dialog,
 * and then parses the JSON or shows a toast. The account number read in onCreate and the content
 * captured in sendMsg are shared with the thread, so sendMsg must run before startSendMsg.
 * Dismissing the success dialog closes the screen.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNicknameActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	@ViewInject(id = R.id.et_content)
	private EditText memoET;
	/**
	 * Holds the activity only through a WeakReference (see MyHandler), so a late network reply
	 * does not keep a finished activity reachable.
	 */
	private UpdateNicknameActivity.MyHandler handler;
	private Context context;
	/**
	 * Snapshot of the text field taken in sendMsg; the worker thread reads this field instead of
	 * touching the view off the main thread.
	 */
	private String content = "";
	private String accountNo;
	private SharedPreferences sharedata;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_nickname);
		context = this;
		handler = new UpdateNicknameActivity.MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name was stored, and that value is sent
		// unchanged as fromAccountNo.
		accountNo = sharedata.getString("loginname", "");
		getIntent();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_startchat:
			sendMsg();
			break;
		default:
			break;
		}
	}

	private void showTipsDialog(String tips) {
		forceDialog = new DialogMsgOpt(context, tips, "确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int vId = v.getId();
				if (vId == R.id.rl_confirm_btn) {
					forceDialog.dismiss();
				}
			}
		});
		forceDialog.show();
	}

	/**
	 * Blank input, as judged by UtilString.isBlank, stops here with a tips dialog; otherwise
	 * nothing is sent until the user confirms in a second dialog.
	 */
	private void sendMsg() {
		content = memoET.getText().toString();
		if (UtilString.isBlank(content)) {
			showTipsDialog("请输入昵称");
			return;
		}

		existDialog = new DialogSelect(context, "确定更新吗？", "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int vId = v.getId();
				if (vId == R.id.rl_cancel) {
					existDialog.dismiss();
				} else if (vId == R.id.rl_confirm) {
					existDialog.dismiss();
					startSendMsg();
				}
			}
		});
		existDialog.show();
	}

	private void startSendMsg() {
		showLoadingDialog();
		sendMsgThread thread = new sendMsgThread();
		thread.start();
	}

	/**
	 * Runs the blocking synPost off the main thread. Results reach the UI only as handler
	 * messages: what 1 carries the response under "resultJsonStr", and what 2 carries an error
	 * text under "errorMsg".
	 */
	private class sendMsgThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);
				params.put("nickName", content);
				params.put("fieldName", "nickName");

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.clinic.example/gateway/updatePatientByField.action", params);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}

	/**
	 * Runs on the main thread through MyHandler. A null or empty response returns without any
	 * feedback. An errorCode other than "ACK" shows the server's errorMsg as a toast. A missing
	 * errorCode or errorMsg key makes getString throw, which is caught and only printed.
	 */
	private void afterGetDataSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		Log.e("===", resultJsonStr);

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");

			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				Toast.makeText(UpdateNicknameActivity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			// Only the confirm button of the success dialog closes the activity, so the user sees
			// the result before leaving.
			forceDialog = new DialogMsgOpt(context, "更新成功", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int vId = v.getId();
					if (vId == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
						finish();
					}
				}
			});
			forceDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static class MyHandler extends Handler {
		WeakReference<UpdateNicknameActivity> mActivity;

		MyHandler(UpdateNicknameActivity activity) {
			mActivity = new WeakReference<UpdateNicknameActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			UpdateNicknameActivity theActivity = mActivity.get();
			if (null == theActivity) {
				return;
			}
			// Hides the loading dialog for every message kind before branching.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 2:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still on screen before the activity goes away.
		if (existDialog != null)
			existDialog.dismiss();
		if (forceDialog != null)
			forceDialog.dismiss();
		super.onDestroy();
	}
}
