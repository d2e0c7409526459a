package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 群聊 tab (GroupChatListFragment): the group conversations the IM holds. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatsTabTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	@Ignore("GroupChatListFragment never reads the IM: its getData is empty in the first commit and its adapter lists "
			+ "QueryRecords, so the tab stays empty behind a loading dialog")
	public void aGroupConversationInTheImIsListed() throws Exception {
		TIMMessage message = new TIMMessage();
		TIMTextElem text = new TIMTextElem();
		text.setText("大家好");
		message.addElement(text);
		TIMManager.getInstance().getConversation(TIMConversationType.Group, "g20001").sendMessage(message, null);

		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10001").putString("IMUserSig_d10001", "sig").commit();
		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
		tabs.getChildAt(5).performClick();
		AppTestSupport.idleFor(0);

		final ListView list = (ListView) activity.findViewById(R.id.groupchat_list);
		AppTestSupport.waitUntil("the group conversation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		assertTrue(AppTestSupport.texts(list).contains("g20001"));
	}
}
