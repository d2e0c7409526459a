/*
 * Runs LogoutActivity under Robolectric with a SecurityManager that turns System.exit into an
 * exception, so the test survives the exit and can inspect what logout left behind. It first seeds
 * the "data" preferences, the user id and an IM conversation, because logout can only be seen by
 * these values changing. After setup it checks the exit status, the finishing activity, a replaced
 * conversation, a cleared id and blanked login values. It then launches SplashActivity and expects
 * it to route to LoginActivity. The manager is installed only around setup and put back
 * afterwards.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

	/** Thrown instead of ending the JVM when the app calls System.exit. */
	static final class ExitTrapped extends SecurityException {
		/**
		 * Status passed to System.exit; the test expects 0.
		 */
		final int status;

		ExitTrapped(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** Allows everything but System.exit. */
	static final class NoExit extends SecurityManager {
		/**
		 * Both permission checks are empty so that every other permission is granted and
		 * Robolectric keeps working while this manager is installed; only exit is refused.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// Runtime.exit calls checkExit before halting, so throwing here unwinds out of the
			// activity's lifecycle instead of ending the JVM.
			throw new ExitTrapped(status);
		}
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	/**
	 * Walks the cause chain because the trapped exit can reach the test wrapped in other
	 * exceptions. Returns null when no link is an ExitTrapped.
	 */
	private static ExitTrapped exitIn(Throwable t) {
		for (; t != null; t = t.getCause()) {
			if (t instanceof ExitTrapped) {
				return (ExitTrapped) t;
			}
		}
		return null;
	}

	/**
	 * The SecurityManager methods are deprecated for removal in newer JDKs, hence the suppression.
	 */
	@SuppressWarnings("removal")
	@Test
	public void logoutEndsTheImSessionClearsTheStoredLoginAndExits() throws Exception {
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
		data.edit().putString("loginname", "d10001").putString("IMUserSig_d10001", "sig").commit();
		UserInfo.getInstance().setId("d10001");
		// Kept so that assertNotSame can show the IM manager hands out a new conversation object
		// once the session has ended.
		TIMConversation before = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "p20001");

		ActivityController<LogoutActivity> controller = Robolectric.buildActivity(LogoutActivity.class);
		ExitTrapped exit = null;
		// The previous manager is saved so the finally block can restore it.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			controller.setup();
		} catch (Throwable t) {
			exit = exitIn(t);
			// Any failure other than the trapped exit is rethrown, so real errors still fail the
			// test.
			if (exit == null) {
				throw t;
			}
		} finally {
			// Restored even on failure, so later tests and the runner can exit normally.
			System.setSecurityManager(old);
		}

		assertNotNull("the app did not call System.exit", exit);
		assertEquals(0, exit.status);
		assertTrue(controller.get().isFinishing());
		assertNotSame("the IM session kept its conversations", before,
				TIMManager.getInstance().getConversation(TIMConversationType.C2C, "p20001"));
		assertNull(UserInfo.getInstance().getId());
		// Logout writes empty strings rather than removing the keys, so the null default would
		// reveal a key that was removed.
		assertEquals("", data.getString("loginname", null));
		assertEquals("", data.getString("IMUserSig_d10001", null));

		// A launcher intent with the login blanked; after 1000 ms idle the splash screen must
		// start LoginActivity.
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.idleFor(1000);
		assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
	}
}
