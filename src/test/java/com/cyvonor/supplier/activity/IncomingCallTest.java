package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.cyvonor.util.WebRequestUtils;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10001").commit();
	}

	@Test
	public void videoCallPushOpensTheCallScreen() throws Exception {
		// The doctor is on the push messages screen, in front.
		PushMessageListActivity activity = Robolectric.buildActivity(PushMessageListActivity.class).setup().get();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		Intent push = new Intent("com.cyvonor.vedio.call");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).contains(activity.vedioCallReceiver));
		AppTestSupport.nextStarted();

		// Android hands a receiver an activity registered that activity as its context (Robolectric hands
		// it the base context), and the receiver reads the calling screen from it: delivered as Android does.
		// OfflineMessagePushService's push carries no call: nothing opens.
		activity.vedioCallReceiver.onReceive(activity, push.putExtra("extJson", ""));
		AppTestSupport.idleFor(1000);
		assertNull(AppTestSupport.nextStarted());

		// The patient's app starts the video call 5001, then its push arrives.
		WebRequestUtils.getInstance(activity).synPost("http://m.gateway.example/gateway/patientStartCall.action",
				Collections.singletonMap("detailId", "5001"));
		String extJson = "{\"detailId\":\"5001\",\"doctorAccountNo\":\"d10001\"}";
		activity.vedioCallReceiver.onReceive(activity, push.putExtra("extJson", extJson));
		AppTestSupport.waitUntil("the call screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent call = AppTestSupport.nextStarted();
		assertEquals(VedioCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(extJson, call.getStringExtra("extJson"));
		assertTrue(AppTestSupport.logged("getDoctorVedioWorkTimeChatInfo", "detailId=5001", "fromAccountNo=d10001"));
	}
}
