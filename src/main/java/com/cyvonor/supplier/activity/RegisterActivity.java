/*
 * Runs the supplier registration screen. It collects an account number prefilled from the "mobile"
 * extra, a password, full name, sex, marriage status and birthday, and it lets the user set an
 * optional avatar. Tapping the avatar opens a gallery-or-camera dialog, and every image then
 * passes through CropImageActivity before onActivityResult stores the cropped bitmap and its path.
 * On submit, createAccount validates the fields and shows the loading dialog. It then either posts
 * the profile directly through updatePatient, or first saves the avatar as PNG and uploads it on a
 * worker thread. Server replies come back through the WebRequestUtils callbacks, which post
 * numeric codes to the UI-thread handler for toasts, preference updates and dialog dismissal.
 */
package com.cyvonor.supplier.activity;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.cyvonor.thirdparty.icon.ModifyAvatarDialog;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Implements WebRequestUtils.CallBack so that the asynchronous profile post in updatePatient
 * reports back through onSuccess, onFailure and onLoading on this activity.
 */
public class RegisterActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	// 返回
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	// 账号头像
	private String accountIconPath, accountIconName;
	/**
	 * The avatar view has no click attribute in its injection; its click listener is attached in
	 * onCreate instead.
	 */
	@ViewInject(id = R.id.account_iv_pic)
	private ImageView accountIconIV;

	// 账号
	@ViewInject(id = R.id.register_et_accountno)
	private EditText accountNoEt;

	/**
	 * Filled from the account field when the form is submitted. It becomes the upload query
	 * parameter and the avatar file name, and it is saved as the login name once registration
	 * succeeds.
	 */
	private String accountNo;

	// 密码
	@ViewInject(id = R.id.register_et_password)
	private EditText password;

	/**
	 * Re-read from the password field in createAccount and again in updatePatient before it is
	 * sent.
	 */
	private String passwordVal;

	@ViewInject(id = R.id.register_et_fullname)
	private EditText fullnameET;
	// 性别
	@ViewInject(id = R.id.register_sp_sex)
	private Spinner sexSpinner;
	/**
	 * Given exactly two entries in onCreate, so the spinner always has a selected item when
	 * updatePatient reads it.
	 */
	private List<String> sexList = new ArrayList<String>();
	private ArrayAdapter<String> sexAdapter;
	// 婚姻状况
	@ViewInject(id = R.id.register_sp_marriage)
	private Spinner mgeSpinner;
	private List<String> marriageList = new ArrayList<String>();
	private ArrayAdapter<String> mgeAdapter;

	// 生日
	@ViewInject(click = "click", id = R.id.register_tv_birthday)
	private TextView birthdayTV;

	@ViewInject(click = "click", id = R.id.register_tv_submit)
	private TextView registerIv;

	@ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button submitBtn;

	/**
	 * Comes from the "mobile" intent extra, so it is null if the caller did not supply one. It
	 * prefills the account field and is also sent as its own request parameter.
	 */
	private String mobile;

	// loading
	private DialogLoading dialog_load;
	// 选择系统相册
	private final static int FLAG_CHOOSE_IMG = 5;
	// 前往拍照
	private final static int FLAG_CHOOSE_PHONE = 6;
	/**
	 * Request codes 5, 6 and 7 tell onActivityResult whether a result came from the gallery, the
	 * camera or the crop screen.
	 */
	private static final int FLAG_MODIFY_FINISH = 7;
	// 预先上传的图片
	private Bitmap preUploadBM;
	// 存储在本地的图片
	private static String localTempImageFileName = "";
	/**
	 * The photo directory is built from this root: the camera writes to
	 * FILE_LOCAL/images/screenshots. The name of that file is kept in the static
	 * localTempImageFileName so the result handler can find it again.
	 */
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();

	public static final String IMAGE_PATH = "anansupplier";
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");
	private TextView error_des;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		// 初始化loading
		dialog_load = new DialogLoading(this);

		// 从登陆页面获取手机号码
		mobile = getIntent().getStringExtra("mobile");
		// 限制更改生日
		birthdayTV.setInputType(InputType.TYPE_NULL);
		// TYPE_NULL blocks keyboard entry, so the birthday text only changes through the date
		// picker listener.
		birthdayTV.clearFocus();
		// 注册的用户名即手机号码
		accountNoEt.setText(mobile);
		// The focus listener is attached to the password field only.
		password.setOnFocusChangeListener(focusListener);
		// 性别
		sexList.add("男");
		sexList.add("女");
		// 婚姻状况
		marriageList.add("未婚");
		marriageList.add("已婚");

		sexAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sexList);
		// 婚姻状态
		mgeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, marriageList);

		sexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 婚姻选择框
		mgeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sexSpinner.setAdapter(sexAdapter);
		// 婚姻框
		mgeSpinner.setAdapter(mgeAdapter);
		// 性别选择
		sexSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Both listeners just keep the spinner visible. The chosen values are read from
				// getSelectedItem when the form is submitted.
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});
		// 婚姻选择
		mgeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});

		accountIconIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				ModifyAvatarDialog dialog = new ModifyAvatarDialog(
						RegisterActivity.this) {

					// Picks any image type. The result comes back under FLAG_CHOOSE_IMG and is
					// then sent on to cropping.
					@Override
					public void doGoToImg() {
						dismiss();
						Intent pickIntent = new Intent();
						pickIntent.setAction(Intent.ACTION_PICK);
						pickIntent.setType("image/*");
						startActivityForResult(pickIntent, FLAG_CHOOSE_IMG);
					}

					@Override
					public void doGoToPhone() {
						dismiss();
						// The camera is launched only when external storage is mounted; otherwise
						// this option does nothing.
						String status = Environment.getExternalStorageState();
						if (status.equals(Environment.MEDIA_MOUNTED)) {
							try {
								localTempImageFileName = "";
								// The file name is the current time in milliseconds, for example
								// 1500000000000.png. It is kept in a field because the camera
								// writes to the EXTRA_OUTPUT location and may return no data
								// intent, so FLAG_CHOOSE_PHONE rebuilds the path from this name.
								localTempImageFileName = String
										.valueOf((new Date()).getTime())
										+ ".png";
								File filePath = FILE_PIC_SCREENSHOT;
								if (!filePath.exists()) {
									filePath.mkdirs();
								}
								Intent openCameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								Uri uri = Uri.fromFile(new File(filePath,
										localTempImageFileName));
								openCameraIntent.putExtra("orientation", 0);
								openCameraIntent.putExtra(
										MediaStore.EXTRA_OUTPUT, uri);
								// If no camera app is available, the ActivityNotFoundException is
								// caught and nothing further happens.
								startActivityForResult(openCameraIntent,
										FLAG_CHOOSE_PHONE);
							} catch (android.content.ActivityNotFoundException ex) {
							}
						}
					}
				};
				// Centers the dialog title and sets it to 25 density-independent pixels over the
				// title's full length.
				AlignmentSpan.Standard as = new AlignmentSpan.Standard(
						Alignment.ALIGN_CENTER);
				AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				String title = getString(R.string.gl_choose_title);
				ssb.append(title);
				ssb.setSpan(as, 0, title.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(ass, 0, title.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				dialog.setTitle(ssb);
				dialog.show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FLAG_CHOOSE_IMG:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri originalUri = data.getData();
					// Content URIs have an authority, so the file path is looked up in the
					// MediaStore DATA column. File URIs have an empty authority and already carry
					// the path in getPath.
					if (!TextUtils.isEmpty(originalUri.getAuthority())) {
						Cursor cursor = getContentResolver().query(originalUri,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						// A null cursor, an empty cursor or a missing DATA column all end here
						// with a toast, and the image is not cropped.
						if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
							if (cursor != null) cursor.close();
							Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						cursor.moveToFirst();
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Log.i("iamge path", "path=" + path);
						Intent intent = new Intent(this, CropImageActivity.class);
						intent.putExtra("path", path);
						startActivityForResult(intent, FLAG_MODIFY_FINISH);
					} else {
						Log.i("iamge path", "path=" + originalUri.getPath());
						Intent intent = new Intent(this, CropImageActivity.class);
						intent.putExtra("path", originalUri.getPath());
						startActivityForResult(intent, FLAG_MODIFY_FINISH);
					}
				}
			}
			break;
		// Camera results are located from FILE_PIC_SCREENSHOT plus the saved timestamp name, not
		// from the returned intent.
		case FLAG_CHOOSE_PHONE:
			if (resultCode == RESULT_OK) {
				File file = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("path", file.getAbsolutePath());
				startActivityForResult(intent, FLAG_MODIFY_FINISH);
			}
			break;
		// The avatar is accepted only if the cropped file exists. Setting accountIconPath is what
		// makes createAccount take the upload branch.
		case FLAG_MODIFY_FINISH:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String path = data.getStringExtra("path");
					Log.i("image path", "截取到的图片路径是 = " + path);
					File file = new File(path);
					if (file.exists()) {
						preUploadBM = BitmapFactory.decodeFile(path);
						accountIconIV.setImageBitmap(preUploadBM);
						accountIconPath = path;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Uploads the avatar off the UI thread, with accountNo in the query string. A JSON reply whose
	 * errorCode is "ACK" calls updatePatient on the worker thread and posts code 1. An empty
	 * reply, an unparsable result or any other code posts code 2, which dismisses the loading
	 * dialog and toasts a failure.
	 */
	public void uploadFile(final String filePath, final String fileName) {
		try {
			final String requestUrl = "http://upload.provider.example/uploadServlet"
					+ "?fromAccountNo=" + accountNo;

			new Thread(new Runnable() {
				public void run() {
					String result = FileUploadUtil.uploadFile(requestUrl,
							filePath, fileName);
					if (result != null && !result.equals("")) {
						Result resultInfo = new Gson().fromJson(result,
								Result.class);
						if (resultInfo != null
								&& resultInfo.getErrorCode() != null
								&& "ACK".equals(resultInfo.getErrorCode())) {
							updatePatient(accountIconName);
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(2);
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 选择出生日期
	 */
	OnDateSetListener onDateSetListener = new OnDateSetListener() {

		// DatePicker months are zero-based, so one is added, and both month and day are padded to
		// two digits. For example, year 1980, month 6, day 5 gives "1980-07-05".
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int day) {
			String monthStr = (month + 1) + "";
			if (month + 1 < 10) {
				monthStr = "0" + (month + 1);
			}
			String dayStr = day + "";
			if (day < 10) {
				dayStr = "0" + day;
			}
			String yearVal = year + "-" + monthStr + "-" + dayStr;
			birthdayTV.setText(yearVal);
		}
	};

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_tv_submit:
			register(this);
			break;

		case R.id.register_tv_birthday:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏软键盘,防止遮盖
			// The dialog opened below starts at 15 July 1980, because its month argument 6 is
			// zero-based.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 弹出日期对话框
			new DatePickerDialog(this, onDateSetListener, 1980, 6, 15)
					.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 上传注册信息
	 */
	private void register(Context context) {
		createAccount();
	}

	/**
	 * 创建账号
	 */
	private void createAccount() {
		accountNo = accountNoEt.getText().toString();
		passwordVal = password.getText().toString();
		String fullname = fullnameET.getText().toString();
		String birthday = birthdayTV.getText().toString();

		// Fields are checked in order, and only the first empty one is reported. Full name and
		// birthday are trimmed before the check, but the account and password are not.
		if (accountNo == null || accountNo.equals("")) {
			Toast.makeText(RegisterActivity.this, "请输入用户名",
					Toast.LENGTH_SHORT).show();
		} else if (passwordVal == null || passwordVal.equals("")) {
			Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT)
					.show();
		} else if (fullname == null || fullname.trim().equals("")) {
			Toast.makeText(RegisterActivity.this, "请选输入姓名",
					Toast.LENGTH_SHORT).show();
		} else if (birthday == null || birthday.trim().equals("")) {
			Toast.makeText(RegisterActivity.this, "请选择出生年月",
					Toast.LENGTH_SHORT).show();
		} else {
			// 提交信息显示正在加载其进度条
			dialog_load.show();
			// With no cropped avatar, the profile is posted immediately and no file is uploaded.
			if (accountIconPath == null || accountIconPath.equals("")) {// 如果用户没有上传图像
				updatePatient("");
			} else { // 获取存储在sd卡上的图片
				// 上传到专用服务器
				String extName = accountIconPath.substring(accountIconPath
						.lastIndexOf("."));
				// The extension is everything from the last "." of the crop path. For example,
				// account 13800000000 with path ".../a.png" gives "13800000000.png". The bitmap
				// itself is always re-encoded as PNG.
				String dirPath = Environment.getExternalStorageDirectory()
						+ "/.anansupplier/account/icon/";
				accountIconName = accountNo + extName;
				// Returns an empty string when external storage is not mounted, and that value is
				// still passed on to uploadFile.
				String filePath = savePhotoToSDCard(dirPath, accountIconName,
						preUploadBM);
				uploadFile(filePath, accountIconName);
			}
		}
	}

	/**
	 * Re-reads every form field, builds the parameter map and posts it asynchronously, with this
	 * activity receiving the reply. The "pic" value comes from accountIconName, which is assigned
	 * only in the avatar branch of createAccount.
	 */
	private void updatePatient(String newpic) {
		accountNo = accountNoEt.getText().toString();
		passwordVal = password.getText().toString();
		// 分别获取个人的性别和婚姻信息
		String fullname = fullnameET.getText().toString();
		String sex = sexSpinner.getSelectedItem().toString();
		String marriage = mgeSpinner.getSelectedItem().toString();
		String birthday = birthdayTV.getText().toString();
		// 请求参数
		Map<String, String> map = new HashMap<String, String>();
		map.put("fromAccountNo", accountNo);
		map.put("password", passwordVal);
		// 个人信息
		map.put("fullName", fullname);
		map.put("sex", sex);
		map.put("marriage", marriage);
		map.put("birthday", birthday);
		map.put("mobile", mobile);
		map.put("pic", accountIconName);

		WebRequestUtils.getInstance(this.getApplicationContext()).asynPost(
				"https://m.provider.example/gateway/updatePatient.action", map, this);
	}

	/**
	 * 保存头像图片到sd卡
	 * 
	 * @param dirPath
	 *            dir路径
	 * @param fileName
	 *            文件名称
	 * @param bmp
	 *            bitmap格式的文件
	 * @return 最终存储的文件在sd卡上的路径
	 */
	public String savePhotoToSDCard(String dirPath, String fileName, Bitmap bmp) {
		// Creates the directory if needed and writes the bitmap as PNG; the quality value has no
		// effect for lossless PNG. The absolute path is returned whenever storage is mounted, even
		// if the bitmap was null or compression failed.
		String filepath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 如果还不存在该文件夹，则创建它
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dirPath, fileName);
			filepath = file.getAbsolutePath();
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
				if (bmp != null
						&& bmp.compress(Bitmap.CompressFormat.PNG, 100,
								outStream)) {
					outStream.flush();
				}
			} catch (FileNotFoundException e) {
				// An open or write failure deletes the partly written file, but the caller still
				// receives its path.
				file.delete();
				e.printStackTrace();
			} catch (IOException e) {
				file.delete();
				e.printStackTrace();
			} finally {
				// The stream is closed whether or not compression succeeded, so the file handle is
				// released on every path.
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filepath;
	}

	@Override
	protected void onDestroy() {
		// Dismisses the loading dialog before the window goes away. Any exception here is only
		// printed, so destruction continues.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread. This is why the upload
	 * thread and the callbacks post codes here instead of touching views or dialogs directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Code 1 does nothing, so the loading dialog stays visible until the profile post
			// reports back.
			case 1: { // 头像上传成功
				break;
			}
			case 2: // 注册失败
				dialog_load.dismiss();
				Toast.makeText(RegisterActivity.this,"注册失败",Toast.LENGTH_SHORT).show();
				break;
			case 6: // 跳转到登陆界面实现登陆
				dialog_load.dismiss();
				Intent Intent1 = new Intent();
				Intent1.setAction("com.cyvonor.supplier.activity.login");
				startActivity(Intent1);
				finish();
				Toast.makeText(RegisterActivity.this, "登录失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				dialog_load.dismiss();
				Intent Intent2 = new Intent();
				Intent2.setAction("com.cyvonor.supplier.activity.login");
				startActivity(Intent2);
				finish();
				Toast.makeText(RegisterActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				dialog_load.dismiss();// 注册成功，添加的SharedPreference数据
				// On success, the account number is stored as the login name and any saved login
				// password is removed from the private "data" preferences. commit writes these
				// changes synchronously.
				SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
				Editor editor = settings.edit();
				editor.putString("loginname", accountNo);
				editor.remove("loginpassword");
				editor.commit();
				Toast.makeText(RegisterActivity.this, "注册成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				dialog_load.dismiss();
				// 跳转到首页
				Intent intent1 = new Intent();
				intent1.setAction("com.cyvonor.supplier.activity.index");
				startActivity(intent1);
				finish();
				break;
			default:
				dialog_load.dismiss();
			}
		}
	};

	/**
	 * 输入框获得焦点时清除提示文字
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		// The placeholder text is cleared only when it exactly matches the field's prompt string.
		// For the password field, the input is also switched to masked password entry.
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.register_et_accountno:
					if (accountNoEt.getText().toString()
							.equals("请输入您的账号")) {
						accountNoEt.setText("");
					}
					break;
				case R.id.register_et_password:
					if (password.getText().toString()
							.equals("设置至少6位登陆密码")) {
						password.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						password.setText("");
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onFailure(String msg) {
		// Any request failure is reported to the user as a registration failure through code 2.
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onSuccess(String url, String msg) {
		// Only replies for the profile update are handled. "ACK" leads to code 4. Anything else
		// toasts the server message, if one was parsed, and sends code 100, which the handler's
		// default branch turns into a plain dialog dismissal.
		if (TextUtils.equals(url,
				"https://m.provider.example/gateway/updatePatient.action")) {
			Gson gson = new Gson();
			Result result = gson.fromJson(msg, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {

				dialog_load.dismiss();
				handler.sendEmptyMessage(4);

			} else {
				if (result != null) {
					Toast.makeText(RegisterActivity.this, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				handler.sendEmptyMessage(100);

			}
		}
	}

	/**
	 * Transfer progress is ignored, and the loading dialog remains the only progress indicator.
	 */
	@Override
	public void onLoading(long count, long current) {

	}

	
}
