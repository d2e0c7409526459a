/*
 * Shows one friend-invite record and lets the logged-in user accept it or, once the two are
 * friends, start a chat. onCreate reads the user's login name from preferences and the inviter's
 * account from the intent, then posts an asynchronous profile request. That request's reply
 * arrives in onSuccess, which relays the JSON to MyHandler as message 2, so afterLoadDoctorSuccess
 * and initView fill the views on the main thread. Accepting runs acceptInviteThread on a worker
 * thread, which reports back through the same handler with message 1 on success or 3 with an error
 * text.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class DoctorInviteRecordDetailActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView addFriendTV;
	@ViewInject(id = R.id.tv_doctor_name)
	private TextView doctorFullNameTV;
	@ViewInject(id = R.id.tv_professional)
	private TextView doctorProTV;
	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private MyRoundImageView2 doctorIconIV;
	@ViewInject(id = R.id.tv_hospital_info)
	private TextView doctorDepTV;
	@ViewInject(id = R.id.tv_description)
	private TextView contentTV;
	@ViewInject(click = "click", id = R.id.btn_submit)
	private Button submtiBtn;

	private String iconFilePath;
	/**
	 * Only the value 1 counts as friends, and it is set solely from the profile JSON. Until that
	 * reply is parsed it stays 0, so the submit button takes the accept path.
	 */
	private int isFriend = 0; // 和当前的用户是否是好友
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	private DialogSelect logoutDialog;

	private SharedPreferences sharedata;
	private Context context;
	private ImageDownLoader mImageDownLoader;

	/**
	 * Holds the logged-in user's own account (empty when no login name is stored), while
	 * fromAccountNo holds the inviter's account; both requests send this value under the key
	 * fromAccountNo.
	 */
	private String doctorAccountNo;
	private String fromAccountNo;
	private String inviteId;
	private String description;
	private Doctor doctor;
	private DoctorInviteRecordDetailActivity.MyHandler handler;

	private String summary;
	private String today;
	private String pic;
	private String worktime;
	private String fromActivity;

	private FinalDb finalDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = DoctorInviteRecordDetailActivity.this;
		setContentView(R.layout.activity_invite_record_detail);
		// Created before loadDoctor because onSuccess and the worker thread post to this handler;
		// a null handler there would throw.
		handler = new DoctorInviteRecordDetailActivity.MyHandler(
				DoctorInviteRecordDetailActivity.this);
		finalDb = FinalDb.create(SupplierApplication.getInstance(),
				"ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		mImageDownLoader = new ImageDownLoader(context);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		Intent intent = getIntent();
		fromAccountNo = intent.getStringExtra("fromAccountNo");
		loadDoctor(fromAccountNo);

		inviteId = intent.getStringExtra("inviteId");
		description = intent.getStringExtra("content");
		// Falls back to empty so the description view never receives null.
		if (description == null) {
			description = "";
		}
		contentTV.setText(description);
	}

	private void initView() {
		// Stays blank when the profile never loaded or failed to parse, since doctor is then still
		// null.
		if (doctor != null) {
			doctorFullNameTV.setText(doctor.getName());
			doctorProTV.setText(doctor.getProfessional());
			doctorDepTV
					.setText(doctor.getHospitalName() + " "
							+ doctor.getDepartmentName());

			if (isFriend == 1) {
				submtiBtn.setText("发起会话");
			} else {
				submtiBtn.setText("通过验证");
			}

			String doctorIconUrl = doctor.getPic();
			if (doctorIconUrl != null && !doctorIconUrl.equals("")) {
				// Any value containing "http" anywhere is used as is; anything else is treated as
				// a path relative to the image host.
				if (doctorIconUrl.indexOf("http") < 0) {
					doctorIconUrl = "http://image.mediplatform.example" + doctorIconUrl;
				}
				// The cache key keeps only word characters, e.g. "/img/a.png" becomes "imgapng".
				String bitmapName = doctorIconUrl.replaceAll("[^\\w]", "");

				Bitmap bitmap = mImageDownLoader.showCacheBitmap(bitmapName);
				if (bitmap == null) {
					final ImageView avatarView = doctorIconIV;
					// The URL is stored as the view's tag so the callback only applies a bitmap
					// whose url still matches the tag, skipping results for an older request.
					avatarView.setTag(doctorIconUrl);

					mImageDownLoader.downloadImage(doctorIconUrl, null,
							new ImageDownLoader.onImageLoaderListener() {
								@Override
								public void onImageLoader(Bitmap bitmap,
										String url) {
									if (avatarView != null) {
										if (bitmap != null
												&& ((String) avatarView.getTag()).equals(
														url)) {
											avatarView.setImageBitmap(bitmap);
										}
									}
								}
							});
				} else {
					doctorIconIV.setImageBitmap(bitmap);
				}
			}
		}
	}

	private void loadDoctor(String doctorAccountNo) {
		// Without a network the request is skipped silently, leaving the profile views empty with
		// no retry.
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {// 判断网络
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("doctorAccountNo", doctorAccountNo);
		// The inviter is sent as doctorAccountNo and the current user as fromAccountNo, so the
		// reply's isFriend describes the pair.
		params.put("fromAccountNo", this.doctorAccountNo);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.mediplatform.example/gateway/getDoctorInfo.action", params,
				DoctorInviteRecordDetailActivity.this);
	}

	/**
	 * The same JSON is read twice: Gson maps it onto Doctor and JSONObject pulls isFriend. Any
	 * exception is swallowed, so bad JSON leaves the views untouched; if Gson succeeds and
	 * JSONObject fails, doctor is set but initView never runs.
	 */
	private void afterLoadDoctorSuccess(String doctorJSONStr) {
		try {
			Gson gson = new Gson();
			doctor = gson.fromJson(doctorJSONStr, Doctor.class);
			JSONObject resultJSON = new JSONObject(doctorJSONStr);
			if (resultJSON.has("isFriend")) {
				isFriend = resultJSON.getInt("isFriend");
			}
			initView();
		} catch (Exception e) {
		}
	}

	/**
	 * Posts synchronously, so it must stay off the main thread; status "1" marks the invite as
	 * accepted, and only an errorCode of "ACK" counts as success.
	 */
	private class acceptInviteThread extends Thread {
		@Override
		public void run() {
			super.run();
			boolean result = false;
			// Used when the server returns null, since neither branch below runs then.
			String errorMsg = "提交失败";
			try {
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("inviteId", inviteId);
				params.put("status", "1");

				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext())
						.synPost(
								"http://m.mediplatform.example/gateway/updateChatInviteRecordStatus.action",
								params);
				if (resultJsonStr != null) {
					Gson gson = new Gson();
					Result resultObj = gson.fromJson(resultJsonStr,
							Result.class);
					if (resultObj != null && resultObj.getErrorCode() != null
							&& "ACK".equals(resultObj.getErrorCode())) {
						result = true;
						handler.sendEmptyMessage(1);
					} else {
						// The server's own message is shown, with a generic text when it is empty.
						errorMsg = resultObj.getMessage();
						if (TextUtils.isEmpty(errorMsg))
							errorMsg = "更新失败";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every exception, including JSON parse errors, is reported to the user as a
				// network problem.
				errorMsg = "网络异常，请稍后重试";
			}

			// Success already posted message 1, so message 3 carries the error text in its bundle
			// only when the call did not succeed.
			if (!result) {
				Message msg = handler.obtainMessage(3);
				Bundle data = msg.getData();
				data.putString("errorMsg", errorMsg);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Confirming sets RESULT_OK before finishing so the calling screen can react to the accepted
	 * invite.
	 */
	private void processAfterUpdateSuccess() {
		forceDialog = new DialogMsgOpt(context, "已通过验证", "确定",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (id == R.id.rl_confirm_btn) {
							forceDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					}
				});
		forceDialog.show();
	}

	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_submit:
			confirmSubmit();
			break;
		case R.id.toback:
			finish();
			break;
		}
	}

	private void confirmSubmit() {
		// Friends go straight to a one-to-one chat keyed by the inviter's account; the invite is
		// not updated again.
		if (isFriend == 1) {
			Intent intent = new Intent(context, ChatActivity.class);
			intent.putExtra("identify", fromAccountNo);
			// 单聊
			intent.putExtra("type", TIMConversationType.C2C);
			intent.putExtra("toAccountType", "doctor");
			context.startActivity(intent);
		} else {
			String tip = "确定通过好友验证吗？";
			String title = "";
			// Only the confirm button proceeds; cancelling just closes the dialog.
			existDialog = new DialogSelect(context, tip, title, "确定", "取消",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								acceptInvite();
								break;
							}
						}
					});

			existDialog.show();
		}
	}

	private void acceptInvite() {
		// The loading dialog is shown before the thread starts and is hidden by the handler on
		// whichever message arrives.
		this.showLoadingDialog("提交中");
		new acceptInviteThread().start();
	}


	@Override
	public void onSuccess(String url, String resultJsonStr) {
		try {
			// Only the profile URL is handled here; replies for any other URL are ignored.
			if (TextUtils.equals(url,
					"https://m.mediplatform.example/gateway/getDoctorInfo.action")) {
				hideLoadingDialog();
				Log.d("获得医生信息", resultJsonStr);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(2);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Failures are ignored, so a failed profile load leaves the screen blank.
	 */
	@Override
	public void onFailure(String msg) {
	}

	@Override
	public void onLoading(long count, long current) {
	}

	/**
	 * Static and weakly referencing the activity so queued messages do not keep a destroyed
	 * activity alive; once it is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorInviteRecordDetailActivity> mActivity;

		MyHandler(DoctorInviteRecordDetailActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			DoctorInviteRecordDetailActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (activity != null) {
				activity.hideLoadingDialog();
			}
			Bundle data;
			// Message 1 means the accept call succeeded, 2 carries the profile JSON, and 3 carries
			// an error text to show as a toast.
			switch (msg.what) {
			case 1:
				activity.processAfterUpdateSuccess();
				break;
			case 2:
				data = msg.getData();
				String resultJsonStr = data.getString("resultJsonStr");
				activity.afterLoadDoctorSuccess(resultJsonStr);

				break;
			case 3:
				String errorMsg = "";
				data = msg.getData();
				errorMsg = data.getString("errorMsg");
				Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Writes the bitmap as PNG at quality 100 into path/photoName, creating missing directories.
	 * It returns "" when external storage is not mounted; otherwise the file's absolute path is
	 * computed before writing, and the file is deleted when opening or writing it throws.
	 */
	public String savePhotoToSDCard(String path, String photoName, Bitmap bitmap) {
		String bitmapPath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File photoFile = new File(path, photoName);
			bitmapPath = photoFile.getAbsolutePath();
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100,
						fileOutputStream)) {
					fileOutputStream.flush();
				}
			} catch (FileNotFoundException e) {
				photoFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					// The stream is closed in finally so it is released on both success and error
					// paths.
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmapPath;
	}

	@Override
	protected void onDestroy() {
		// Dismissing dialogs before the window goes away prevents leaked-window errors when the
		// activity is destroyed with one still showing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

}
