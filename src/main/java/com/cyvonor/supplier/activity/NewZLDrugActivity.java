/*
 * Form that submits a treatment item, with name, spec and price, to the server under the logged-in
 * account. Save validates the three fields in order, asks for confirmation, then shows the loading
 * dialog and starts AddDoctorZLDrugThread, which reads the fields that submit copied. The thread
 * posts one message per run: 1 on an ACK reply, otherwise 2 with text for a toast. Success opens a
 * one-button dialog whose confirm button closes the screen.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.supplier.R;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class NewZLDrugActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;
	@ViewInject(id = R.id.name_et)
	private EditText nameET;
	@ViewInject(id = R.id.price_et)
	private EditText priceET;
	@ViewInject(id = R.id.spec_et)
	private EditText specET;

	/**
	 * Logged-in account, sent as fromAccountNo; empty when no login name is saved.
	 */
	private String doctorAccountNo;
	private String name, spec, price;
	private MyHandler handler;
	protected DialogLoading loadingDialog;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;

	/**
	 * The activity itself, kept for dialog constructors inside anonymous listeners, where this
	 * would mean the listener.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_zl_drug);
		handler = new MyHandler(this);
		context = this;
		loadingDialog = new DialogLoading(this);

		SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
	}

	private void hideLoading() {
		if (loadingDialog != null)
			loadingDialog.hide();
	}

	private class AddDoctorZLDrugThread extends Thread {
		@Override
		public void run() {
			// A null reply or one without errorCode keeps these defaults, giving message 2 with
			// empty text.
			String msg = "";
			int what = 2;
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugName", name);
				params.put("spec", spec);
				// No unit field exists on the form, so unit is sent as an empty string.
				params.put("unit", "");
				params.put("price", price);

				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("http://m.app.example/gateway/addDoctorZLDrugs.action", params);

				if (result != null) {
					Log.e("收到添加患者返回值", result);
					JSONObject jo = new JSONObject(result);
					if (jo.has("errorCode")) {
						if (jo.getString("errorCode") != null && jo.getString("errorCode").equals("ACK")) {
							what = 1;
							msg = "";
						} else {
							what = 2;
							if (jo.has("message")) {
								msg = jo.getString("message");
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				what = 2;
				// Exceptions such as malformed JSON replace any server text with a fixed
				// network-error message.
				msg = "网络异常，请稍后重试。";
			}
			// Sent after the try so that every path, including the exception path, reaches the
			// handler and clears the loading dialog.
			Message m = handler.obtainMessage(what);
			m.obj = msg;
			m.sendToTarget();
			super.run();
		}
	}

	static class MyHandler extends Handler {
		WeakReference<NewZLDrugActivity> mActivity;

		MyHandler(NewZLDrugActivity activity) {
			mActivity = new WeakReference<NewZLDrugActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewZLDrugActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The loading dialog is cleared for every message code before the switch.
			theActivity.hideLoading();
			switch (msg.what) {
			case 1:
				theActivity.afterSavePatientSuccess();
				break;
			case 2:
				Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Stored in forceDialog so the listener and onDestroy can dismiss it; only the rl_confirm_btn
	 * click closes the screen.
	 */
	private void afterSavePatientSuccess() {
		forceDialog = new DialogMsgOpt(context, "药品提交成功", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm_btn:
					forceDialog.dismiss();
					finish();
					break;
				}
			}
		});
		forceDialog.show();
	}

	public void click(View v) {
		switch (v.getId()) {

		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			submit();
			break;
		}
	}

	private void submit() {
		name = nameET.getText().toString().trim();
		// Fields are checked in the order name, spec, price; the first blank one stops the save
		// with its own prompt.
		if (UtilString.isBlank(name)) {
			Toast.makeText(this, "请输入项目名称", Toast.LENGTH_SHORT).show();
			return;
		}

		spec = specET.getText().toString().trim();
		if (UtilString.isBlank(spec)) {
			Toast.makeText(this, "请输入规格", Toast.LENGTH_SHORT).show();
			return;
		}

		price = priceET.getText().toString().trim();
		if (UtilString.isBlank(price)) {
			Toast.makeText(this, "请输入价格", Toast.LENGTH_SHORT).show();
			return;
		}

		// The network call starts only after rl_confirm; rl_cancel just closes the dialog and
		// keeps the inputs.
		existDialog = new DialogSelect(context, "确定保存治疗项目吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					loadingDialog.show();
					new AddDoctorZLDrugThread().start();
					break;
				}
			}
		});
		existDialog.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	// True when the touch falls outside the focused EditText
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if ((v != null) && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			// Bounds are exclusive, e.g. a field at (0, 100) sized 300 by 80 covers y 100 to 180,
			// so a touch at y 180 counts as outside.
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onDestroy() {
		// All three dialogs are dismissed so none outlives the activity's window.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		if (existDialog != null)
			existDialog.dismiss();
		if (forceDialog != null)
			forceDialog.dismiss();
		super.onDestroy();
	}
}
