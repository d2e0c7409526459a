/*
 * Checks how the main screen IndexActivity handles pushes for the signed-in doctor d10001. A video
 * call push opens VedioCallActivity only when it carries a call, and a force-offline push shows a
 * dialog whose button signs out to the splash screen. A call push sent from another package is not
 * handled. In the first test, pushes are handed straight to the registered receiver with the
 * activity as its context, after checking that the receiver is registered for the action.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cyvonor.util.WebRequestUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	@Before
	public void setUp() throws Exception {
		// The server must be reachable before signing in, and every test here starts signed in as
		// d10001.
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void mainScreenTakesTheCallPushAndForcedOffline() throws Exception {
		// The doctor is on the main screen, in front.
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
		// The shadow ActivityManager is given a single task whose top activity is the main screen,
		// so code asking which screen is in front finds IndexActivity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		Intent push = new Intent("com.cyvonor.vedio.call");
		// The receiver field must be registered for the call action, because the direct onReceive
		// calls below stand in for that delivery.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).contains(activity.vedioCallReceiver));
		// Takes the activity start left over from setup, so the assertNull below concerns the
		// empty push alone.
		AppTestSupport.nextStarted();

		// Android hands a receiver an activity registered that activity as its context (Robolectric hands
		// it the base context), and the receiver reads the calling screen from it: delivered as Android does.
		// OfflineMessagePushService's push carries no call: nothing opens.
		activity.vedioCallReceiver.onReceive(activity, push.putExtra("extJson", ""));
		// Even after a second of idling, a push with an empty extJson must start nothing.
		AppTestSupport.idleFor(1000);
		assertNull(AppTestSupport.nextStarted());

		// The patient's app starts the video call 5001, then its push arrives.
		WebRequestUtils.getInstance(activity).synPost("http://m.gateway.example/gateway/patientStartCall.action",
				Collections.singletonMap("detailId", "5001"));
		String extJson = "{\"detailId\":\"5001\",\"doctorAccountNo\":\"d10001\"}";
		activity.vedioCallReceiver.onReceive(activity, push.putExtra("extJson", extJson));
		// The call screen starts only after that request, so the test waits for a started activity
		// before taking it.
		AppTestSupport.waitUntil("the call screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent call = AppTestSupport.nextStarted();
		assertEquals(VedioCallActivity.class.getName(), call.getComponent().getClassName());
		// The call screen receives the push's extJson unchanged.
		assertEquals(extJson, call.getStringExtra("extJson"));
		assertTrue(AppTestSupport.logged("getDoctorVedioWorkTimeChatInfo", "detailId=5001", "fromAccountNo=d10001"));

		// 挂断 closes the call screen (Android then destroys it).
		ActivityController<VedioCallActivity> callScreen = Robolectric.buildActivity(VedioCallActivity.class, call).setup();
		callScreen.get().findViewById(R.id.btn_hangup).performClick();
		assertTrue(callScreen.get().isFinishing());
		// Robolectric runs no further lifecycle steps after finishing on its own, so the
		// controller drives pause, stop and destroy.
		callScreen.pause().stop().destroy();

		// Signed in elsewhere: the main screen says so, and 确定 signs out to the splash screen.
		Intent offline = new Intent("action.im.force.offline");
		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(offline);
		// Exactly one receiver is registered for the offline action, so the one invoked below is
		// the only one that could handle it.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(activity, offline);
		assertEquals("您的账号在另一个设备登录，您被迫下线。", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		assertEquals(SplashActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		// Signing out leaves loginname as an empty string rather than removing it; a removed key
		// would return the default null and fail.
		assertEquals("", activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", null));
	}

	@Test
	public void onlyTheAppsOwnCallPushReachesTheMainScreen() throws Exception {
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "com.example.other";
		shadowOf(activity.getPackageManager()).installPackage(otherApp);
		Intent push = new Intent("com.cyvonor.vedio.call").putExtra("extJson", "{\"detailId\":\"5001\"}");

		// The same push is broadcast from a context for the other installed package, and nothing
		// may be logged under the IndexActivity tag for it.
		activity.createPackageContext(otherApp.packageName, 0).sendBroadcast(push);
		AppTestSupport.idleFor(100);
		assertTrue(ShadowLog.getLogsForTag("IndexActivity").isEmpty());

		activity.sendBroadcast(push);
		AppTestSupport.idleFor(100);
		// Sent from the app itself, the same push is handled, and its first log line under
		// IndexActivity is 通话邀请.
		assertEquals("通话邀请", ShadowLog.getLogsForTag("IndexActivity").get(0).msg);
	}
}
