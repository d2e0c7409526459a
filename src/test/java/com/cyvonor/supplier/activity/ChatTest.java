/*
 * Runs the doctor's chat screen against the IM SDK in-process and the backend on port 80. Messages
 * are saved into the patient's conversation before the screen opens, and the screen loads them as
 * history. A reply goes both to the IM conversation and to backend requests that count the
 * patient's remaining messages. So checks wait for the label, the logged request and the app's
 * worker threads together. The first test uses up the count and restarts the chat; the second
 * covers a notice, a file and the voice panel's touch handling.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMFileElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		// Logs out of IM first, so no IM session from an earlier test carries over.
		TIMManager.getInstance().logout(null);
	}

	/** Waits until the remaining-messages label reads text and every request the chat started has been answered and handled. */
	private static void waitForReplies(final ChatActivity activity, final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any live thread of a ChatActivity inner class means a request is still in
				// flight. Waiting for the label alone could start the next send while the last one
				// is still being handled.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getClass().getName().startsWith(ChatActivity.class.getName() + "$")) {
						return false;
					}
				}
				// The looper must also be idle, so the handlers those threads posted have run.
				return shadowOf(Looper.getMainLooper()).isIdle()
						&& text.equals(((TextView) activity.findViewById(R.id.tv_remind_times)).getText().toString());
			}
		});
	}

	@Test
	public void chatWithPatientShowsHistoryAndSendsText() throws Exception {
		// History in the IM stand-in: the doctor's prescription (a custom message), then the patient's question.
		TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "p20001");
		TIMMessage prescription = new TIMMessage();
		TIMCustomElem custom = new TIMCustomElem();
		custom.setExt("{\"pushType\":\"prescription\",\"drugType\":\"ZCY\",\"drugTypeName\":\"中成药\",\"patientPrescriptionId\":\"8\"}".getBytes());
		prescription.addElement(custom);
		// Sixty seconds back, so the prescription sorts before the question saved next.
		prescription.setTimestamp(prescription.timestamp() - 60);
		// Saved with an empty sender and true; the question below is saved with p20001 and false.
		// The history shows the first as the doctor's sent prescription and the second as the
		// patient's question.
		conversation.saveMessage(prescription, "", true);
		TIMMessage question = new TIMMessage();
		TIMTextElem text = new TIMTextElem();
		text.setText("这个药饭前吃还是饭后吃？");
		question.addElement(text);
		conversation.saveMessage(question, "p20001", false);

		// Opened by action, as the patient's record screen does.
		Patient patient = new Patient();
		patient.setAccountNo("p20001");
		patient.setFullName("张三");
		// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
		// AppTestSupport.nextStarted resolves the action to its activity.
		RuntimeEnvironment.getApplication().startActivity(new Intent("com.cyvonor.supplier.activity.chat")
				.putExtra("patient", patient).putExtra("userId", "p20001").putExtra("fromView", "patientRecord")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		final ChatActivity activity = (ChatActivity) AppTestSupport.launch(AppTestSupport.nextStarted());
		final ListView list = (ListView) activity.findViewById(R.id.list);
		AppTestSupport.waitUntil("the doctor info reply", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Two rows means both saved messages were loaded.
				return AppTestSupport.logged("getDoctorInfo", "doctorAccountNo=p20001", "https") && list.getChildCount() == 2;
			}
		});
		// Lets work posted by the load run before the views are read.
		AppTestSupport.idleFor(500);
		assertEquals("张三", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
		// The prescription card is built from the custom element's drugTypeName.
		assertTrue(AppTestSupport.texts(list.getChildAt(0)).contains("已发送一张中成药处方"));
		assertTrue(AppTestSupport.texts(list.getChildAt(1)).contains("这个药饭前吃还是饭后吃？"));

		// Nothing typed: no send button, only the "more" button.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_send).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add).getVisibility());

		// Typing shows the send button that was hidden.
		AppTestSupport.type(activity, R.id.input, "饭后半小时吃");
		activity.findViewById(R.id.btn_send).performClick();
		AppTestSupport.waitUntil("the remaining messages", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// One reply leaves 19 of the patient's messages.
				return "剩余19条".equals(((TextView) activity.findViewById(R.id.tv_remind_times)).getText().toString())
						&& AppTestSupport.logged("getChatVO2", "fromAccountNo=d10001", "toAccountNo=p20001");
			}
		});
		assertEquals(3, list.getChildCount());
		assertTrue(AppTestSupport.texts(list.getChildAt(2)).contains("饭后半小时吃"));
		assertTrue(AppTestSupport.logged("updateChatStartTime", "fromAccountNo=d10001", "doctorAccountNo=p20001"));
		// The IM stand-in holds it as the doctor's own reply.
		final TIMMessage[] latest = new TIMMessage[1];
		// Asks for the newest message. latest[0] is read right after this call, so the check
		// depends on the callback having run by then.
		conversation.getMessage(1, null, new com.tencent.imsdk.TIMValueCallBack<java.util.List<TIMMessage>>() {
			@Override
			public void onError(int code, String desc) {
			}

			@Override
			public void onSuccess(java.util.List<TIMMessage> messages) {
				latest[0] = messages.get(0);
			}
		});
		assertTrue(latest[0].isSelf());
		// The reply goes out as a custom element whose ext holds the text.
		assertTrue(new String(((TIMCustomElem) latest[0].getElement(0)).getExt(), "UTF-8").contains("饭后半小时吃"));

		// Replying until the patient's messages are used up ends the chat; the doctor starts it again.
		final View status = activity.findViewById(R.id.ll_chat_status);
		// Nineteen more replies count the label down from 18 to 0. Message numbers run from 第1条
		// (left 18) to 第19条 (left 0).
		for (int left = 18; left >= 0; left--) {
			AppTestSupport.type(activity, R.id.input, "第" + (19 - left) + "条回复");
			activity.findViewById(R.id.btn_send).performClick();
			waitForReplies(activity, "剩余" + left + "条");
		}
		// At zero the status bar replaces the input.
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_input).getVisibility());
		assertEquals("咨询次数已用完，暂时不能咨询医生", ((TextView) activity.findViewById(R.id.tv_startchat)).getText().toString());
		// Restarting logs doctorStartChat and resets the count, so the next reply leaves 19 again.
		activity.findViewById(R.id.tv_startchat).performClick();
		AppTestSupport.toastShows("会话发起成功");
		assertTrue(AppTestSupport.logged("doctorStartChat", "fromAccountNo=d10001", "patientAccountNo=p20001"));
		assertEquals(View.GONE, status.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_input).getVisibility());
		AppTestSupport.type(activity, R.id.input, "请继续描述您的症状");
		activity.findViewById(R.id.btn_send).performClick();
		waitForReplies(activity, "剩余19条");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_input).getVisibility());
	}

	@Test
	public void aReceivedNoticeAndFileShowAndACancelledVoiceHoldStopsRecording() throws Exception {
		// a notice of a kind that has no card of its own shows its text
		TIMMessage sheet = new TIMMessage();
		TIMCustomElem notice = new TIMCustomElem();
		// A businessType with no card of its own, so its content text is what the row shows.
		notice.setExt("{\"businessType\":\"InquirySheet\",\"content\":\"张三填写了问诊单\"}".getBytes());
		sheet.addElement(notice);
		// Set earlier, so the notice sorts before the file message saved after it.
		sheet.setTimestamp(sheet.timestamp() - 60);
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, "p20001").saveMessage(sheet, "p20001", false);
		// a file with no local copy
		TIMMessage file = new TIMMessage();
		TIMFileElem elem = new TIMFileElem();
		elem.setFileName("化验单.pdf");
		file.addElement(elem);
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, "p20001").saveMessage(file, "p20001", false);
		Patient patient = new Patient();
		patient.setAccountNo("p20001");
		final ChatActivity activity = (ChatActivity) AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("patient", patient).putExtra("userId", "p20001").putExtra("fromView", "patientRecord"));
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// Both saved messages must be listed before their rows are read.
		AppTestSupport.waitUntil("the notice and the file", () -> list.getChildCount() == 2);
		assertTrue(AppTestSupport.texts(list.getChildAt(0)).contains("张三填写了问诊单"));
		assertTrue(AppTestSupport.texts(list.getChildAt(1)).contains("化验单.pdf"));

		// the system takes the touch away while the panel is held: the recording ends as on release
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Recording is allowed first, so pressing the panel records instead of asking. btn_voice
		// switches the input to the voice panel.
		activity.findViewById(R.id.btn_voice).performClick();
		View panel = activity.findViewById(R.id.voice_panel);
		// A press at (5,5) shows the recording indicator.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_sending).getVisibility());
		// ACTION_CANCEL must end the recording like a release: the indicator goes and the label
		// returns to press-to-talk.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertEquals(View.GONE, activity.findViewById(R.id.voice_sending).getVisibility());
		assertEquals(activity.getString(R.string.chat_press_talk), ((TextView) panel).getText().toString());
	}
}
