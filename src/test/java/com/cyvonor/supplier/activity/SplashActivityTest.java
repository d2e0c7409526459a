/*
 * Launches SplashActivity with the launcher intent, idles one second, and checks the next started
 * activity. With no stored login that must be LoginActivity. When the data preferences hold a
 * login name and its IMUserSig_ entry, it must be IndexActivity, and an addUserLoginStat request
 * for that account must also be logged.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	public void withoutSessionOpensLogin() throws Exception {
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		AppTestSupport.idleFor(1000);
		assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
	}

	@Test
	public void storedSessionOpensIndexAndReportsLogin() throws Exception {
		// nanoTime makes the account new on each run, so the logged request can only come from
		// this test.
		final String accountNo = "splash" + System.nanoTime();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", accountNo).putString("IMUserSig_" + accountNo, "sig").commit();
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		AppTestSupport.idleFor(1000);
		assertEquals(IndexActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		AppTestSupport.waitUntil("the login statistic", () -> AppTestSupport.logged("addUserLoginStat", "fromAccountNo=" + accountNo));
	}
}
