package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Starts the splash the way the launcher does.
	 */
	private Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	public void withoutSessionOpensLogin() throws Exception {
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		// Idles a second so the splash has started its next screen.
		AppTestSupport.idleFor(1000);
		assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
	}

	@Test
	public void storedSessionOpensIndexAndReportsLogin() throws Exception {
		// A new account per run, so log lines from earlier runs cannot match.
		final String accountNo = "splash" + System.nanoTime();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", accountNo).putString("IMUserSig_" + accountNo, "sig").commit();
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		AppTestSupport.idleFor(1000);
		assertEquals(IndexActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		final File log = new File("target/stub-requests.log");
		AppTestSupport.waitUntil("the login statistic", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (log.exists()) {
					for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
						// The surrounding spaces keep, for example, splash12 from matching a line
						// for splash123.
						if (line.startsWith("addUserLoginStat ") && line.contains(" fromAccountNo=" + accountNo + " ")) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}
}
