/*
 * Opens PushMessageListActivity for a stored login name and waits until the list holds two message
 * rows and the readPushMessage request for that account is logged. It then checks the text of both
 * rows and clicks the first, which must start ChatActivity for that message's sender. Reopening
 * the screen for the account nobody must end in the expected toast.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	/**
	 * commit writes synchronously, so the login name is already stored when setup() drives the
	 * activity through create, start and resume.
	 */
	private static PushMessageListActivity open(String accountNo) {
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", accountNo).commit();
		return Robolectric.buildActivity(PushMessageListActivity.class).setup().get();
	}

	@Test
	public void pushMessagesListedReadAndOpenTheChat() throws Exception {
		PushMessageListActivity activity = open("d10001");
		final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the messages", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Four rows means the header, the footer and the two message rows. The log check
				// makes the wait also cover the readPushMessage request, not just the list reply.
				return list.getCount() == 4 && AppTestSupport.logged("readPushMessage", "fromAccountNo=d10001");
			}
		});
		// Between the pull-to-refresh header and footer rows, newest first.
		assertTrue(AppTestSupport.texts(list.getChildAt(1)).containsAll(Arrays.asList("咨询消息", "张三向您发起了咨询", "医生您好，最近总是头疼。")));
		assertTrue(AppTestSupport.texts(list.getChildAt(2)).containsAll(Arrays.asList("系统通知", "平台服务升级")));
		// Position 1 is the first message, right after the header row.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent chat = AppTestSupport.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("p20001", chat.getStringExtra("identify"));

		open("nobody");
		AppTestSupport.toastShows("获取数据失败");
	}
}
