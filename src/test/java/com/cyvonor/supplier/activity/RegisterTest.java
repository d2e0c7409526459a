/*
 * Robolectric tests of registering a new mobile number, following two routes. The first goes from
 * GetValidateCodeActivity to CheckValidateCodeActivity and then RegisterActivity, with an avatar
 * picked from the album and cropped. The second uses ValidateCodeActivity, then RegisterActivity,
 * and then completes the profile in RegisterCompleteActivity. Both routes wait for the SMS code
 * through AppTestSupport.smsCode and fill RegisterActivity through submitProfile. Both end by
 * reading the stored patient back with AppTestSupport.getPatient.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvonor.thirdparty.icon.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registering a new mobile: code screens, RegisterActivity (with an avatar) and RegisterCompleteActivity. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * An 11-digit number made of 186 followed by the last eight digits of System.nanoTime(),
	 * zero-padded; for example, a nanoTime ending in ...00012345 gives 18600012345. JUnit builds a
	 * new instance for each test, so each test draws its own value.
	 */
	private final String mobile = "186" + String.format("%08d", System.nanoTime() % 100000000L);

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	/** Waits for the next activity the app starts and checks which one it is. */
	private static Intent started(final Class<?> screen) throws Exception {
		// A one-slot array lets the anonymous Callable hand back the intent it found, since it can
		// only capture final locals.
		final Intent[] next = new Intent[1];
		AppTestSupport.waitUntil(screen.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled repeatedly, and the wait ends on the first non-null intent, which is then
				// checked against the expected screen and returned for launching.
				next[0] = AppTestSupport.nextStarted();
				return next[0] != null;
			}
		});
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/**
	 * Blocks until a code exists for this test's mobile, and the callers fetch it again at the
	 * moment they type it.
	 */
	private void waitForCode() throws Exception {
		AppTestSupport.waitUntil("the SMS code", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppTestSupport.smsCode(mobile) != null;
			}
		});
	}

	/** Fills RegisterActivity (accountNo is the mobile already) and submits it. */
	private void submitProfile(RegisterActivity register, String fullName) throws Exception {
		// The password typed here must reach the server as password=secret123 in updatePatient.
		AppTestSupport.type(register, R.id.register_et_password, "secret123");
		AppTestSupport.type(register, R.id.register_et_fullname, fullName);
		((Spinner) register.findViewById(R.id.register_sp_sex)).setSelection(1);
		((TextView) register.findViewById(R.id.register_tv_birthday)).setText("1985-03-20");
		// Submits with spinner position 1, which the stored patient later reads back as 女. The
		// birthday is set directly on the text view instead of through a picker.
		register.findViewById(R.id.register_tv_submit).performClick();
		AppTestSupport.toastShows("注册成功");
		assertTrue(AppTestSupport.logged("updatePatient", "fromAccountNo=" + mobile, "password=secret123", "https"));
		// After success the login name is saved as the mobile but no password is kept: getString
		// with a null default must return null.
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
		assertEquals(mobile, data.getString("loginname", ""));
		assertNull(data.getString("loginpassword", null));
	}

	@Test
	public void registerThroughGetAndCheckCodeWithAnAvatar() throws Exception {
		// opt=register is handed on to the code-check screen, as the intent assertion below
		// checks.
		GetValidateCodeActivity get = Robolectric.buildActivity(GetValidateCodeActivity.class,
				new Intent().putExtra("opt", "register")).setup().get();
		AppTestSupport.type(get, R.id.register_et_mobile, mobile);
		get.findViewById(R.id.register_btn_get_code).performClick();
		// The confirmation dialog shows the number with the +86 prefix, and rl_confirm moves on to
		// the check screen.
		assertTrue(AppTestSupport.dialogText().contains("+86 " + mobile));
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		Intent check = started(CheckValidateCodeActivity.class);
		assertEquals("register", check.getStringExtra("opt"));

		CheckValidateCodeActivity checkCode = (CheckValidateCodeActivity) AppTestSupport.launch(check);
		assertEquals("+86 " + mobile, ((TextView) checkCode.findViewById(R.id.register_tv_mobile)).getText().toString());
		// Submitting with an empty code is refused with the toast 请输入验证码 (enter the code) before
		// the real code is awaited.
		checkCode.findViewById(R.id.register_btn_code_submit).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		waitForCode();
		AppTestSupport.type(checkCode, R.id.register_et_validate_code, AppTestSupport.smsCode(mobile));
		checkCode.findViewById(R.id.register_btn_code_submit).performClick();
		Intent registerIntent = started(RegisterActivity.class);

		RegisterActivity register = (RegisterActivity) AppTestSupport.launch(registerIntent);
		// RegisterActivity opens with the account number already filled in with the mobile.
		assertEquals(mobile, ((EditText) register.findViewById(R.id.register_et_accountno)).getText().toString());
		// the avatar: album pick, then CropImageActivity's result
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A real 300×200 RGB PNG is written for the album pick to return, after external storage
		// has been marked mounted.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The avatar dialog's album button starts an ACTION_PICK, and answering it with the file's
		// Uri makes the screen start CropImageActivity for a result.
		register.findViewById(R.id.account_iv_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_avatar_album).performClick();
		ShadowActivity shadow = shadowOf(register);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// The cropper is actually launched, its confirm button sets its result, and that result is
		// passed back unchanged as the crop reply.
		Activity cropper = AppTestSupport.launch(crop.intent);
		cropper.findViewById(R.id.btn_crop_confirm).performClick();
		shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		submitProfile(register, "周医生");
		// The avatar upload is logged for the new account, and the stored pic path is
		// /media/account/<mobile>.jpg.
		assertTrue(AppTestSupport.logged("uploadServlet", "fromAccountNo=" + mobile));
		JSONObject patient = AppTestSupport.getPatient(mobile);
		assertEquals("周医生", patient.getString("fullName"));
		assertEquals("女", patient.getString("sex"));
		assertEquals("1985-03-20", patient.getString("birthday"));
		assertEquals("/media/account/" + mobile + ".jpg", patient.getString("pic"));
	}

	@Test
	public void registerThroughValidateCodeThenCompleteTheProfile() throws Exception {
		// This route types the password on the code screen itself, and the first submit has no
		// code, so it gets the same toast.
		ValidateCodeActivity validate = Robolectric.buildActivity(ValidateCodeActivity.class,
				new Intent().putExtra("opt", "register")).setup().get();
		AppTestSupport.type(validate, R.id.login_phone_no, mobile);
		validate.findViewById(R.id.get_validate_btn).performClick();
		waitForCode();
		AppTestSupport.type(validate, R.id.login_secret_code, "secret123");
		validate.findViewById(R.id.register_btn_code_submit).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		AppTestSupport.type(validate, R.id.login_validate_code, AppTestSupport.smsCode(mobile));
		validate.findViewById(R.id.register_btn_code_submit).performClick();
		Intent registerIntent = started(RegisterActivity.class);
		// On this route the register screen receives the mobile as an extra.
		assertEquals(mobile, registerIntent.getStringExtra("mobile"));
		submitProfile((RegisterActivity) AppTestSupport.launch(registerIntent), "吴医生");

		// RegisterCompleteActivity works on the stored login (the new account)
		final RegisterCompleteActivity complete = Robolectric.buildActivity(RegisterCompleteActivity.class).setup().get();
		// RegisterCompleteActivity is built without extras and works on the login saved by
		// submitProfile; a tag set on the avatar view is taken as the sign that the patient's data
		// has loaded.
		AppTestSupport.waitUntil("the patient's avatar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return complete.findViewById(R.id.iv_pic).getTag() != null;
			}
		});
		AppTestSupport.type(complete, R.id.et_mobile, mobile);
		// The button text switching to a countdown that contains 秒 (seconds) shows the code
		// request went out, and the code is read just after.
		complete.findViewById(R.id.get_validate_btn).performClick();
		AppTestSupport.waitUntil("the countdown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) complete.findViewById(R.id.get_validate_btn)).getText().toString().contains("秒");
			}
		});
		AppTestSupport.type(complete, R.id.et_validate_code, AppTestSupport.smsCode(mobile));
		AppTestSupport.type(complete, R.id.et_fullname, "吴大夫");
		AppTestSupport.type(complete, R.id.et_age, "41");
		// Marriage is chosen through BottomSelectDialogActivity, which is answered here with the
		// content 已婚 (married), and the field then shows that value.
		complete.findViewById(R.id.tv_marriage).performClick();
		ShadowActivity.IntentForResult marriage = shadowOf(complete).getNextStartedActivityForResult();
		assertEquals(BottomSelectDialogActivity.class.getName(), marriage.intent.getComponent().getClassName());
		shadowOf(complete).receiveResult(marriage.intent, Activity.RESULT_OK, new Intent().putExtra("content", "已婚"));
		assertEquals("已婚", ((TextView) complete.findViewById(R.id.tv_marriage)).getText().toString());
		// Submitting asks 确定更新吗？ (update?); after rl_confirm, the dialog 信息更新成功 appears once the
		// update call returns.
		complete.findViewById(R.id.login_btn_submit).performClick();
		assertEquals("确定更新吗？", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the confirmation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "信息更新成功".equals(AppTestSupport.dialogText());
			}
		});
		assertTrue(AppTestSupport.logged("updatePatientForPartner", "mobile=" + mobile, "fullName=吴大夫", "https"));
		// Dismissing the success dialog starts PatientReportActivity for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		assertEquals(PatientReportActivity.class.getName(),
				shadowOf(complete).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The age, typed as text, is stored as the number 41.
		JSONObject patient = AppTestSupport.getPatient(mobile);
		assertEquals("吴大夫", patient.getString("fullName"));
		assertEquals("已婚", patient.getString("marriage"));
		assertEquals(41, patient.getInt("age"));
		assertEquals(mobile, patient.getString("mobile"));
	}
}
