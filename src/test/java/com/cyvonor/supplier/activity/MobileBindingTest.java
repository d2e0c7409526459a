/*
 * Changes the seeded doctor's mobile to a fresh number with a verification code. The test then
 * binds the fixed MOBILE back with a code and a new password and expects the main screen. The bind
 * step returns the account to MOBILE, so the next run starts from the same number. nextIs drains
 * started intents, launching any loading screen so it can start its successor, until the expected
 * screen's intent shows up.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing the seeded doctor's mobile (UpdateMobileActivity), then binding it back (BindMobileActivity). */
@RunWith(RobolectricTestRunner.class)
public class MobileBindingTest {

	/**
	 * The account's mobile before the change and again after the bind step.
	 */
	private static final String MOBILE = "13800138000";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	private static void nextIs(final Class<?> screen) throws Exception {
		AppTestSupport.waitUntil(screen.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Each poll takes one started intent; a loading screen is launched so it can start
				// the next screen, and returning false keeps the wait going.
				Intent next = AppTestSupport.nextStarted();
				if (next != null && next.getComponent().getClassName().equals(LoadingActivity.class.getName())) {
					AppTestSupport.launch(next);
					return false;
				}
				// Any other intent is used up and the poll continues, so the target does not have
				// to be the first screen started.
				return next != null && next.getComponent().getClassName().equals(screen.getName());
			}
		});
	}

	@Test
	public void changeTheMobileThenBindItBackAndGoToTheMainScreen() throws Exception {
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
		// loginname is set directly because setUp in this class does not sign in.
		data.edit().putString("loginname", "d10001").commit();
		// The new number is 187 plus the last eight decimal digits of nanoTime, zero-padded; for
		// example 1234567890123 gives 18767890123, so repeated runs rarely reuse a number.
		String newMobile = "187" + String.format("%08d", System.nanoTime() % 100000000L);

		final UpdateMobileActivity update = Robolectric.buildActivity(UpdateMobileActivity.class).setup().get();
		String code = AppTestSupport.sendCode(update, newMobile);
		update.findViewById(R.id.login_btn_submit).performClick();
		// idleFor(100) runs before the toast is read, so queued UI work can post it.
		AppTestSupport.idleFor(100);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		AppTestSupport.type(update, R.id.login_validate_code, code);
		update.findViewById(R.id.login_btn_submit).performClick();
		AppTestSupport.waitUntil("the confirmation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "手机号更换成功".equals(AppTestSupport.dialogText());
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		assertTrue(update.isFinishing());
		// The stored mobile of d10001 is read through getPatient and must now be the new number.
		assertEquals(newMobile, AppTestSupport.getPatient("d10001").getString("mobile"));

		BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class,
				new Intent().putExtra("accountNo", "d10001")).setup().get();
		AppTestSupport.type(bind, R.id.login_validate_code, AppTestSupport.sendCode(bind, MOBILE));
		AppTestSupport.type(bind, R.id.login_secret_code, "secret123");
		bind.findViewById(R.id.login_btn_submit).performClick();
		nextIs(IndexActivity.class);
		assertEquals(MOBILE, AppTestSupport.getPatient("d10001").getString("mobile"));
		assertEquals(MOBILE, data.getString("IMUserMobile", ""));
		assertEquals("d10001", data.getString("loginname", ""));
		// After binding, the preferences hold the mobile and login name but no saved password.
		assertNull(data.getString("loginpassword", null));
		assertTrue(AppTestSupport.logged("bindMobile", "mobile=" + MOBILE, "newPassword=secret123", "https"));
	}
}
