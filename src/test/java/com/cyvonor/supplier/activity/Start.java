package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: the launcher intent on SplashActivity, against the backend stand-in, then
 * the activity the splash screen opens. Prints that activity's class and the texts on its screen.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The sign-in and the later loads need the backend up, so the run waits for it before the
		// first activity is built.
		AppTestSupport.waitForServer();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		// Gives the splash screen a second of looper time to start its next activity before that
		// intent is read.
		AppTestSupport.idleFor(1000);
		Intent next = AppTestSupport.nextStarted();
		System.out.println("SplashActivity opened: " + next.getComponent().getClassName());
		// Half a second more lets the opened screen draw its first texts.
		Activity activity = AppTestSupport.launch(next);
		AppTestSupport.idleFor(500);
		System.out.println("Screen texts: " + AppTestSupport.texts(activity.getWindow().getDecorView()));
	}
}
