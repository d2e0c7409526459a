/*
 * Drives the conversations list of IndexActivity for doctor d10001 under Robolectric. setUp signs
 * in and then logs the IM client out, and receive stores unread C2C messages and raises the
 * new-message event for each one. The test stores every message before it builds the activity. It
 * then waits for three rows, checks each row's count and last text and the tab badge, and deletes
 * one conversation through the long-press menu.
 */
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
		// logout(null) passes no callback, so nothing waits on the logout before the test starts
		// storing messages.
		TIMManager.getInstance().logout(null);
	}

	/** A message from peer arriving in the IM stand-in, unread. */
	private static void receive(String peer, String text) {
		TIMMessage msg = new TIMMessage();
		TIMTextElem elem = new TIMTextElem();
		elem.setText(text);
		msg.addElement(elem);
		// saveMessage with false stores the message as not read, which is what raises that peer's
		// unread count; onNewMessage then tells listeners about the same message.
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer).saveMessage(msg, peer, false);
		MessageEvent.getInstance().onNewMessage(msg);
	}

	@Test
	public void messagesTabListsCountsAndDeletesConversations() throws Exception {
		receive("06288427", "系统通知：平台服务升级");
		// Marking 06288427's conversation read leaves it with no unread count, so the badge total
		// comes only from p20001 (2) and p20002 (1): 2 + 1 = 3.
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, "06288427").setReadMessage(null, null);
		receive("p20001", "医生您好，我头疼");
		receive("p20001", "还有点发烧");
		receive("p20002", "药已经吃完了");
		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_patient);
		AppTestSupport.waitUntil("the conversations", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Both conditions must hold: three rows on screen and a logged getMyChats request
				// for d10001, so the rows come from the loaded chats before anything is asserted.
				return list.getChildCount() == 3 && AppTestSupport.logged("getMyChats", "fromAccountNo=d10001");
			}
		});
		// The system conversation (read) is pinned on top; each row shows its unread count, peer and last message.
		assertTrue(AppTestSupport.texts(list.getChildAt(0)).containsAll(Arrays.asList("06288427", "系统通知：平台服务升级")));
		// p20001 received two messages, so its row shows 2 and the later text as its last message.
		assertTrue(AppTestSupport.texts(AppTestSupport.row(list, "p20001")).containsAll(Arrays.asList("2", "还有点发烧")));
		assertTrue(AppTestSupport.texts(AppTestSupport.row(list, "p20002")).containsAll(Arrays.asList("1", "药已经吃完了")));
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
		// The first tab's label carries the sum of unread counts, 2 + 1 = 3.
		assertEquals("消息(3)", ((TextView) tabs.getChildAt(0)).getText().toString());

		// The system conversation cannot be deleted: a long press offers no menu.
		Dialog before = ShadowDialog.getLatestDialog();
		list.getChildAt(0).performLongClick();
		AppTestSupport.idleFor(100);
		// assertSame on the latest dialog shows that no new dialog appeared after the long press.
		assertSame(before, ShadowDialog.getLatestDialog());

		AppTestSupport.row(list, "p20001").performLongClick();
		AppTestSupport.idleFor(100);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("删除会话", menu.getAdapter().getItem(0).toString());
		// Clicking item 0 of the dialog's own list, with a view taken from its adapter, picks the
		// delete entry.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		AppTestSupport.idleFor(100);
		// Deleting p20001 leaves two rows and two IM conversations, and the badge drops by its 2
		// unread messages: 3 - 2 = 1.
		assertEquals(2, list.getChildCount());
		assertEquals(2, TIMManager.getInstance().getConversationList().size());
		assertEquals("消息(1)", ((TextView) tabs.getChildAt(0)).getText().toString());
	}
}
