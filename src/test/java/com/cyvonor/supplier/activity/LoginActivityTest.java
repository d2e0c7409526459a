/*
 * Tests the SMS sign-in screen, LoginActivity, which is built fresh from its login action for each
 * test once the server is up. The mobile number is checked before any code is sent. A good code
 * stores the account and an IM signature in the data preferences and moves on to LoadingActivity
 * and then IndexActivity. A wrong code shows the server's message and the screen stays. Among the
 * Weixin paths, a network failure shows an error, destroying the screen releases its receiver, and
 * the button starts no screen itself.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static final String MOBILE = "13800138000";
	private ActivityController<LoginActivity> controller;
	private LoginActivity activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		controller = Robolectric.buildActivity(LoginActivity.class, new Intent("com.cyvonor.supplier.activity.login")).setup();
		activity = controller.get();
	}

	/**
	 * Gives the msg text of the latest dialog only while that dialog is showing. It returns null
	 * when there is no dialog, when the dialog is closed or when it has no msg view, so a
	 * dismissed dialog never matches.
	 */
	private String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView msg = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.msg);
		return msg == null ? null : msg.getText().toString();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void mobileIsCheckedBeforeACodeIsSent() {
		// The empty box gives the first message; seven digits then fail the format check and give
		// the second.
		activity.findViewById(R.id.get_validate_btn).performClick();
		assertEquals("请输入手机号", dialogMessage());
		type(R.id.login_accountno, "1380013");
		activity.findViewById(R.id.get_validate_btn).performClick();
		assertEquals("手机号输入不正确", dialogMessage());
	}

	@Test
	public void signInWithSmsCodeStoresSessionAndGoesOn() throws Exception {
		type(R.id.login_accountno, MOBILE);
		activity.findViewById(R.id.get_validate_btn).performClick();
		// Both the code issued for the number and the countdown on the button, whose text contains
		// 秒, must appear before the code is typed.
		AppTestSupport.waitUntil("the SMS code", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppTestSupport.smsCode(MOBILE) != null
						&& ((TextView) activity.findViewById(R.id.get_validate_btn)).getText().toString().contains("秒");
			}
		});
		type(R.id.login_password, AppTestSupport.smsCode(MOBILE));
		activity.findViewById(R.id.login_btn_submit).performClick();
		AppTestSupport.waitUntil("the next screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		Intent next = AppTestSupport.nextStarted();
		assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
		// The stored loginname is the account number d10001, not the mobile number used to sign
		// in.
		String accountNo = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
		assertEquals("d10001", accountNo);
		assertTrue(AppTestSupport.logged("loginByMobile", "mobile=" + MOBILE, "https"));
		// The IM signature is kept per account, under a key that ends in the account number.
		assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).getString("IMUserSig_d10001", null));

		// The loading screen must in turn start IndexActivity; the wait keeps taking started
		// intents until one of them is the main screen.
		AppTestSupport.launch(next);
		AppTestSupport.waitUntil("the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent index = AppTestSupport.nextStarted();
				return index != null && IndexActivity.class.getName().equals(index.getComponent().getClassName());
			}
		});
	}

	@Test
	public void wrongCodeShowsTheServersErrorAndStays() throws Exception {
		type(R.id.login_accountno, MOBILE);
		// The server rejects this code, and its error text must appear in the dialog while no
		// screen is started.
		type(R.id.login_password, "000000x");
		activity.findViewById(R.id.login_btn_submit).performClick();
		AppTestSupport.waitUntil("the error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "验证码错误".equals(dialogMessage());
			}
		});
		assertNull(AppTestSupport.nextStarted());
	}

	@Test
	public void weixinSignInWithoutNetworkSaysSo() throws Exception {
		// networkDown is switched back in finally, so a failure here does not leave later tests
		// without a network.
		AppTestSupport.networkDown(true);
		try {
			// A successful Weixin auth result with code c1 is broadcast; with the network down,
			// signing in with it must give the network error.
			activity.sendBroadcast(new Intent("weixin_auth_result").putExtra("resultCode", "success").putExtra("wxCode", "c1"));
			AppTestSupport.waitUntil("the error", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return "网络异常，请稍后重试".equals(dialogMessage());
				}
			});
		} finally {
			AppTestSupport.networkDown(false);
		}
	}

	@Test
	public void closingTheScreenReleasesItsWeixinReceiver() {
		// After destroy, no registered receiver may be a wxAuthFinishReceiver, so the screen must
		// unregister the one it registered.
		controller.destroy();
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(wrapper.getBroadcastReceiver() instanceof LoginActivity.wxAuthFinishReceiver);
		}
	}

	@Test
	public void weixinButtonGoesThroughTheSdkAndOpensNothing() {
		// After half a second of idling, clicking btn_to_register must have started no activity.
		activity.findViewById(R.id.btn_to_register).performClick();
		AppTestSupport.idleFor(500);
		assertNull(AppTestSupport.nextStarted());
	}
}
