package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.presentation.event.MessageEvent;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		TIMManager.getInstance().logout(null);
	}

	/** A message from peer arriving in the IM stand-in, unread. */
	private static void receive(String peer, String text) {
		TIMMessage msg = new TIMMessage();
		TIMTextElem elem = new TIMTextElem();
		elem.setText(text);
		msg.addElement(elem);
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer).saveMessage(msg, peer, false);
		MessageEvent.getInstance().onNewMessage(msg);
	}

	@Test
	public void messagesTabListsCountsAndDeletesConversations() throws Exception {
		receive("06288427", "系统通知：平台服务升级");
		receive("p20001", "医生您好，我头疼");
		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_patient);
		AppTestSupport.waitUntil("the conversations", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return list.getChildCount() == 2 && AppTestSupport.logged("getMyChats", "fromAccountNo=d10001");
			}
		});
		// The system conversation is pinned on top; each row shows its unread count, peer and last message.
		assertTrue(AppTestSupport.texts(list.getChildAt(0)).containsAll(Arrays.asList("1", "06288427", "系统通知：平台服务升级")));
		assertTrue(AppTestSupport.texts(list.getChildAt(1)).containsAll(Arrays.asList("1", "p20001", "医生您好，我头疼")));
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
		assertEquals("消息(2)", ((TextView) tabs.getChildAt(0)).getText().toString());

		// The system conversation cannot be deleted: a long press offers no menu.
		Dialog before = ShadowDialog.getLatestDialog();
		list.getChildAt(0).performLongClick();
		AppTestSupport.idleFor(100);
		assertSame(before, ShadowDialog.getLatestDialog());

		list.getChildAt(1).performLongClick();
		AppTestSupport.idleFor(100);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("删除会话", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		AppTestSupport.idleFor(100);
		assertEquals(1, list.getChildCount());
		assertEquals(1, TIMManager.getInstance().getConversationList().size());
	}
}
