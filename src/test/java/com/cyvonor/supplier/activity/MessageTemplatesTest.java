/*
 * Signs in by storing loginname d10001 in the "data" preferences before each test, then works the
 * quick-reply templates of MessageGroupActivity. The first row refuses deletion and the second can
 * be deleted. A new reply is then added through NameEditActivity and its result is fed back by
 * hand, so the list reloads with two rows. Finally NameEditActivity's broadcast mode refuses empty
 * text, asks for confirmation and sends a notice. The server log is checked through
 * AppTestSupport.logged.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageTemplatesTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10001").commit();
	}

	/**
	 * getChildAt counts only the laid-out rows, so i must be a visible row; the text comes from
	 * that row's tv_content.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText().toString();
	}

	@Test
	public void quickRepliesListDeleteAddAndNoticeToPatients() throws Exception {
		final MessageGroupActivity group = Robolectric.buildActivity(MessageGroupActivity.class).setup().get();
		final ListView list = (ListView) group.findViewById(R.id.listview);
		// The list fills asynchronously from the server, so waitUntil polls until two rows are
		// laid out.
		AppTestSupport.waitUntil("the quick replies", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		});
		assertEquals("您好，请详细描述一下您的症状。", row(list, 0));
		assertEquals("请按时服药，注意休息。", row(list, 1));
		// Tapping item_right on row 0 shows the cannot-delete toast; tapping it on row 1 deletes
		// the row, dropping the count from 2 to 1.
		list.getChildAt(0).findViewById(R.id.item_right).performClick();
		AppTestSupport.toastShows("该快捷回复不可以删除");
		list.getChildAt(1).findViewById(R.id.item_right).performClick();
		AppTestSupport.toastShows("删除成功");
		assertEquals(1, list.getChildCount());

		group.findViewById(R.id.detail_tv).performClick();
		// The same intent is later passed to receiveResult so the result matches this request.
		Intent addIntent = AppTestSupport.nextStarted();
		final NameEditActivity add = (NameEditActivity) AppTestSupport.launch(addIntent);
		assertEquals("新增回复", ((TextView) add.findViewById(R.id.title_tv)).getText().toString());
		// Submitting with no text is refused before any request is sent.
		add.findViewById(R.id.register_btn_code_submit).performClick();
		AppTestSupport.toastShows("请填写快捷回复模板的内容");
		AppTestSupport.type(add, R.id.register_et_validate_code, "三天后复诊");
		add.findViewById(R.id.register_btn_code_submit).performClick();
		AppTestSupport.toastShows("添加成功");
		assertTrue(add.isFinishing());
		// Robolectric does not carry a result between separately built activities, so the add
		// screen's code and intent are delivered to the group by hand. The group then reloads and
		// the new reply shows as the second row.
		shadowOf(group).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		AppTestSupport.waitUntil("the new quick reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 2 && "三天后复诊".equals(row(list, 1));
			}
		});

		// The other mode of NameEditActivity: a notice to all of the doctor's patients.
		final NameEditActivity notice = Robolectric.buildActivity(NameEditActivity.class,
				new Intent().putExtra("broadcast", true).putExtra("title", "群发通知")).setup().get();
		// Broadcast mode refuses empty text with its own message.
		notice.findViewById(R.id.register_btn_code_submit).performClick();
		AppTestSupport.toastShows("通知内容不可以为空");
		AppTestSupport.type(notice, R.id.register_et_validate_code, "本周六上午停诊");
		notice.findViewById(R.id.register_btn_code_submit).performClick();
		assertEquals("确定要发送通知吗？", AppTestSupport.dialogText());
		// Confirming the dialog is what sends the notice; the success toast and finishing follow
		// it.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.toastShows("发送成功");
		assertTrue(notice.isFinishing());
		// Proves the server received notifyDoctorPatient with both the account and the typed text.
		assertTrue(AppTestSupport.logged("notifyDoctorPatient", "doctorAccountNo=d10001", "content=本周六上午停诊"));
	}
}
