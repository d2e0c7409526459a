/*
 * Resets the seeded doctor's password by SMS code under Robolectric against the server, through
 * both screens that offer a reset. Each test asks for a code, sends a wrong one and expects the
 * error toast with the screen still open, then sends the right one. The forget-password screen
 * finishes with the account and the new password as its result. The validate-code screen saves the
 * account name without the password and starts the loading screen for that account.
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
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Resetting the password of the seeded doctor by SMS code (ForgetPasswordActivity, ValidateCodeActivity). */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

	/**
	 * The mobile number of the seeded doctor d10001.
	 */
	private static final String MOBILE = "13800138000";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	public void forgetPasswordRefusesAWrongCodeThenResetsAndReturnsTheAccount() throws Exception {
		ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class,
				new Intent("com.cyvonor.supplier.activity.forgetPassword")).setup().get();
		String code = AppTestSupport.sendCode(activity, MOBILE);

		// A five-character password is refused by a toast at once, before any request is sent.
		AppTestSupport.type(activity, R.id.login_secret_code, "12345");
		activity.findViewById(R.id.login_btn_submit).performClick();
		assertEquals("请设置不少于6位登录密码", ShadowToast.getTextOfLatestToast());

		AppTestSupport.type(activity, R.id.login_secret_code, "newpass1");
		// Any code other than the real one: 111111 when the real code is 000000, otherwise 000000.
		AppTestSupport.type(activity, R.id.login_validate_code, code.equals("000000") ? "111111" : "000000");
		activity.findViewById(R.id.login_btn_submit).performClick();
		AppTestSupport.toastShows("验证码错误");
		assertTrue(!activity.isFinishing());

		AppTestSupport.type(activity, R.id.login_validate_code, code);
		activity.findViewById(R.id.login_btn_submit).performClick();
		AppTestSupport.toastShows("密码修改成功");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result hands back the account number and the new password.
		assertEquals("d10001", shadowOf(activity).getResultIntent().getStringExtra("accountNo"));
		assertEquals("newpass1", shadowOf(activity).getResultIntent().getStringExtra("password"));
		assertTrue(AppTestSupport.logged("updatePasswordV2", "mobile=" + MOBILE, "password=newpass1", "https"));
	}

	@Test
	public void validateCodeScreenRefusesAWrongCodeThenResetsAndSignsIn() throws Exception {
		// opt=forgetPassword turns the screen into the reset form, with a title to match.
		ValidateCodeActivity activity = Robolectric.buildActivity(ValidateCodeActivity.class,
				new Intent().putExtra("opt", "forgetPassword")).setup().get();
		assertEquals("重置密码", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
		final String code = AppTestSupport.sendCode(activity, MOBILE);
		AppTestSupport.type(activity, R.id.login_validate_code, code.equals("000000") ? "111111" : "000000");
		AppTestSupport.type(activity, R.id.login_secret_code, "newpass2");
		activity.findViewById(R.id.register_btn_code_submit).performClick();
		AppTestSupport.toastShows("验证码错误");
		assertTrue(!activity.isFinishing());

		AppTestSupport.type(activity, R.id.login_validate_code, code);
		activity.findViewById(R.id.register_btn_code_submit).performClick();
		final ValidateCodeActivity reset = activity;
		// Finishing is awaited because it follows the reset request.
		AppTestSupport.waitUntil("the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reset.isFinishing();
			}
		});
		assertTrue(AppTestSupport.logged("updatePasswordV2", "mobile=" + MOBILE, "password=newpass2", "validateCode=" + code, "https"));
		// The session in the "data" preferences keeps the account name but no stored password.
		SharedPreferences session = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
		assertEquals("d10001", session.getString("loginname", null));
		assertNull(session.getString("loginpassword", null));
		Intent next = AppTestSupport.nextStarted();
		// The loading screen is started for the account.
		assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("d10001", next.getStringExtra("USERID"));
	}
}
