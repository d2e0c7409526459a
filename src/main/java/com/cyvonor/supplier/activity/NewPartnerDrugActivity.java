/*
 * Form for submitting a partner drug: name (required), spec, manufacturer and an optional photo. A
 * photo taken in CameraActivity is previewed and uploaded at once on a background thread, and the
 * returned URL is stored in pic. Save asks for confirmation, then AddDoctorZLDrugThread posts
 * every field. Both threads report through MyHandler, which holds the activity weakly: 1 shows a
 * success dialog that finishes with RESULT_OK, 2 toasts an error text, 3 stores the upload URL and
 * 4 resets the photo area. Taps outside a focused EditText hide the soft keyboard.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPartnerDrugActivity extends BaseActivity {
	@ViewInject(id = R.id.name_et)
	private EditText nameET;
	@ViewInject(id = R.id.spec_et)
	private EditText specET;

	@ViewInject(id = R.id.supplier_et)
	private EditText supplierET;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;
	@ViewInject(id = R.id.subbranch_hint)
	private TextView drugNameTV;

	/**
	 * Created in onCreate; the weak reference lets the activity be collected while background
	 * threads still post to it.
	 */
	private NewPartnerDrugActivity.MyHandler handler;

	protected DialogLoading loadingDialog;
	private Context context;

	/**
	 * Values sent by AddDoctorZLDrugThread, where any null is replaced by an empty string.
	 */
	private String doctorAccountNo, name, price, memo, sellerName, sellerMobile,supplier;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	@ViewInject(click="click",id=R.id.iv_del)
	private ImageView delIV;
	@ViewInject(id=R.id.iv_demo)
	private ImageView demoIV;
	/**
	 * Server URL of the uploaded photo: null before any upload, empty after delete, and sent as
	 * "pic".
	 */
	private String pic;
	@ViewInject(id=R.id.rl_upload,click="click")
	private RelativeLayout uoloadRL;
	private String spec;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_new_partner_drug);
		handler = new MyHandler(this);
		this.context = this;
		loadingDialog = new DialogLoading(this);
		SharedPreferences sp = getSharedPreferences("data",Context.MODE_PRIVATE);
		doctorAccountNo = sp.getString("loginname", "");
		// Colors only the asterisk: start is the index of "*" (5 in this 6-character label) and
		// end is start + 1, so the span covers 5 to 6.
		String subbranch="药品名称 *";
		SpannableString spanStr = new SpannableString(subbranch);
		int start=subbranch.indexOf("*");
		int end=start+"*".length();
		spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#ED6A10")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		drugNameTV.setText(spanStr);
	}

	static class MyHandler extends Handler {
		WeakReference<NewPartnerDrugActivity> mActivity;

		MyHandler(NewPartnerDrugActivity activity) {
			mActivity = new WeakReference<NewPartnerDrugActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the message is dropped.
			NewPartnerDrugActivity activity = mActivity.get();
			if (activity != null) {
				// Called before any message code is handled, since each code ends a request or
				// upload that showed a loading dialog first.
				activity.hideLoadingDialog();
				switch (msg.what) {
				case 1:
					activity.afterSavePatientSuccess();
					break;
				case 2:
					Toast.makeText(activity, (String) msg.obj,Toast.LENGTH_SHORT).show();
					break;
				case 3:
					activity.uplaodPictureSuccess(msg);
					break;
				case 4:
					// An upload failure reuses the delete branch, which shows the upload button
					// again, hides the preview and clears pic.
					activity.click(activity.delIV);
					Toast.makeText(activity, "图片上传失败", Toast.LENGTH_SHORT).show();
					break;
				}

			}
		}
	}
	/**
	 * The "picPath" key holds the server URL from uploadFile, not the local file path.
	 */
	private void uplaodPictureSuccess(Message msg) {
		Bundle data=msg.getData();
		pic=data.getString("picPath");
	
	}

	/**
	 * Only the confirm button closes the dialog and finishes with RESULT_OK.
	 */
	private void afterSavePatientSuccess() {
		forceDialog=new DialogMsgOpt(context, "药品提交成功", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm_btn:
					forceDialog.dismiss();
					setResult(RESULT_OK);
					finish();
					break;
				default:
					break;
				}
			}
		});
		forceDialog.show();

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_del:
			uoloadRL.setVisibility(View.VISIBLE);
			demoIV.setVisibility(View.GONE);
			delIV.setVisibility(View.GONE);
			pic="";
			break;
		case R.id.rl_upload:
			Intent intent = new Intent();
			intent.setClass(context, CameraActivity.class);
			intent.putExtra("isFirst", false);
			startActivityForResult(intent, 1);
			break;
		case R.id.save_tv:
			submit();
			break;
		case R.id.toback:
			// Going back also returns RESULT_OK, the same code as a successful save.
			setResult(RESULT_OK);
			finish();
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Only RESULT_OK results are handled, and request code 1 is the camera screen.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case 1:
				// A missing or empty path is ignored. Otherwise the preview is decoded from the
				// local file and the upload starts, so pic is set later; saving before message 3
				// arrives sends the earlier value.
				String picPath = i.getStringExtra("path");
				if (picPath != null && !picPath.equals("")) {
					uoloadRL.setVisibility(View.GONE);
					demoIV.setVisibility(View.VISIBLE);
					delIV.setVisibility(View.VISIBLE);
					Bitmap btm = BitmapFactory.decodeFile(picPath);
					demoIV.setImageBitmap(btm);
					uploadFile(picPath);
				}
				break;
			}
			break;

		}
	}

	/**
	 * Only the name is required, and spec and supplier may be empty; confirming shows the loading
	 * dialog and starts the request thread.
	 */
	private void submit() {
		name=nameET.getText().toString().trim();
		if(UtilString.isBlank(name)){
			Toast.makeText(NewPartnerDrugActivity.this, "请输入药品名称", Toast.LENGTH_SHORT).show();
			return ;
		}
		spec=specET.getText().toString().trim();
		supplier=supplierET.getText().toString().trim();
		existDialog = new DialogSelect(context, "确定提交吗？", "", "确定",
				"取消", new View.OnClickListener() {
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
		// Acts only on ACTION_DOWN; the event is still passed to super, so the tap itself works as
		// normal.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		// Compares the tap with the view's window bounds using strict inequalities: for left 20
		// and width 100, right is 120, and a tap at x = 120 counts as outside and hides the
		// keyboard.
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击EditText的事件，忽略它。
				return false;
			} else {
				return true;
			}
		}
		// 如果焦点不是EditText则忽略
		return false;
	}

	/**
	 * 获取InputMethodManager，隐藏软键盘
	 */
	private void hideKeyboard(IBinder token) {
		// With no window token there is nothing to hide, so the call is skipped.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any open dialog before the activity's window goes away.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 上传文件
	 */
	public void uploadFile(final String filePath) {
		showLoadingDialog("上传中...");
		// Takes the text after the last '/': "/sdcard/a/b.jpg" gives "b.jpg", and a path with no
		// '/' gives the whole path, because lastIndexOf returns -1.
		final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isSuccess = false;
				try {
					String result = FileUploadUtil.uploadForumPicFile("http://upload.vendor.example/uploadServlet?picType=partnerDrug", filePath, fileName);
					if (result != null && !result.equals("")) {
						Log.e("上传图片返回值", result);
						JSONObject object = new JSONObject(result);
						// A missing "errorCode" or "result" key throws JSONException, which sends
						// message 4.
						if (object.getString("errorCode") != null && object.getString("errorCode").equals("ACK")) {
							String url = object.getString("result");
							if (url != null) {
								isSuccess = true;
								Message msg = handler.obtainMessage(3);
								Bundle bundle = new Bundle();
								bundle.putString("picPath", url);
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}
					// On the non-exception path this guard makes sure exactly one of message 3 or
					// message 4 is sent.
					if (!isSuccess) {
						handler.obtainMessage(4).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(4).sendToTarget();
				}
			}
		}).start();
	}

	private class AddDoctorZLDrugThread extends Thread {
		public void run() {
			// Stays empty when the reply is null or has no errorCode, so message 2 then carries
			// empty text.
			String errorstr = "";
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountType", "doctor");
				paramsMap.put("fromAccountNo", doctorAccountNo);
				paramsMap.put("drugName", name != null ? name : "");
				paramsMap.put("spec", spec != null ? spec : "");
				paramsMap.put("manufacturerName",supplier != null ? supplier : "");
				paramsMap.put("sellerName",sellerName != null ? sellerName : "");
				paramsMap.put("sellerMobile",sellerMobile != null ? sellerMobile : "");
				paramsMap.put("pic",pic != null ? pic : "");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.vendor.example/gateway/addDoctorPartnerDrug.action", paramsMap);
				if (result != null) {
					Log.e("收到添加患者返回值", result);
					JSONObject json = new JSONObject(result);
					if (json.has("errorCode")) {
						// On "ACK" it sends message 1 and returns, skipping the error message
						// below; any other code uses the server's "message" text if one is
						// present.
						if (json.getString("errorCode") != null && json.getString("errorCode").equals("ACK")) {
							handler.sendEmptyMessage(1);
							return;
						} else {
							if (json.has("message"))
								errorstr = json.getString("message");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a JSON parse failure, is replaced by a fixed
				// network-error text.
				errorstr = "网络异常，请稍后重试。";
			}
			Message msg = handler.obtainMessage(2);
			msg.obj = errorstr;
			msg.sendToTarget();
			super.run();
		}
	}
}
