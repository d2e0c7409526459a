/*
 * Signs in as d10001 with external storage reported mounted, then drives two ways of answering a
 * paid question by voice. The first path opens VoiceRocordActivity with a question parsed from
 * JSON and rejects a take stopped at once. It then adds the asking patient, records, sends, and
 * checks the result, the reopened screen's chat button and VoiceResultActivty. The second path
 * saves an IM message, opens that chat from the messages tab, passes through the consult settings
 * and records in RecordVoiceAnswerDialogActivity. Take lengths come from real Thread.sleep calls,
 * 1.2 + 16.5 + 4 + 16 s, so the class runs for well over half a minute.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cyvonor.model.QuestionsBean;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceAnswerTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Only a dialog that is showing with exactly this message counts, so an earlier dialog that
	 * was dismissed or shows other text does not end the wait.
	 */
	private static void waitForAlert(final String message) throws Exception {
		AppTestSupport.waitUntil("the dialog " + message, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
			}
		});
	}

	/** Opened from the paid questions list (PayAdviceActivity) with the question it parsed. */
	private static VoiceRocordActivity openQuestion(final String label) throws Exception {
		// Gson fills the bean from JSON. The position 3 given at launch must come back in the
		// result intent after sending.
		QuestionsBean question = new Gson().fromJson("{\"questionId\":501,\"patientAccountNo\":\"p30001\",\"nickName\":\"赵女士\","
				+ "\"content\":\"孩子咳嗽一周了，晚上加重，需要去医院吗？\",\"createdOn\":\"2024-03-02 08:00:00\",\"price\":20}", QuestionsBean.class);
		final VoiceRocordActivity activity = Robolectric.buildActivity(VoiceRocordActivity.class,
				new Intent().putExtra("question", question).putExtra("position", 3)).setup().get();
		// the layout's own label is 问诊开方: wait for the chatStatus the detail brings, too
		final Field chatStatus = VoiceRocordActivity.class.getDeclaredField("chatStatus");
		// chatStatus is private, so it is read by reflection. Requiring it to be non-negative as
		// well as the label to match keeps the layout's own label from ending the wait before the
		// detail has arrived.
		chatStatus.setAccessible(true);
		AppTestSupport.waitUntil("the question detail", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return chatStatus.getInt(activity) >= 0 && label.equals(text(activity, R.id.tv_addPatientToPrescription));
			}
		});
		return activity;
	}

	@Test
	public void paidQuestionAnsweredByVoice() throws Exception {
		final VoiceRocordActivity activity = openQuestion("加患者问诊开方");
		assertEquals("赵女士的提问", text(activity, R.id.tv_title1));
		assertEquals("已支付￥20", text(activity, R.id.tv_title2));

		// Stopped at once: too short.
		activity.findViewById(R.id.iv_recording).performClick();
		activity.findViewById(R.id.iv_recording).performClick();
		waitForAlert("录制的时长未超过15秒，请重新录制");
		Thread.sleep(1200); // the stopped take's timer ends on its next tick
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(100);

		// The asking patient becomes the doctor's; their record opens.
		activity.findViewById(R.id.tv_addPatientToPrescription).performClick();
		AppTestSupport.waitUntil("the patient record", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The record screen starts only after an asynchronous step, so the test polls for
				// a queued intent instead of reading it at once.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent record = AppTestSupport.nextStarted();
		assertEquals(PatientRecordActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("p30001", record.getStringExtra("patientAccountNo"));

		activity.findViewById(R.id.iv_recording).performClick();
		// 16.5 s of real time passes between start and stop, above the minimum named in the
		// too-short alert.
		Thread.sleep(16500);
		activity.findViewById(R.id.iv_recording).performClick();
		AppTestSupport.waitUntil("the recording", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.iv_send).getVisibility() == View.VISIBLE;
			}
		});
		activity.findViewById(R.id.iv_send).performClick();
		waitForAlert("回复成功");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(100);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("position", -1));
		assertTrue(AppTestSupport.logged("uploadPic", "picType=vedio"));

		// Opened again: the patient is the doctor's now, so the button opens a chat with them.
		VoiceRocordActivity again = openQuestion("问诊开方");
		again.findViewById(R.id.tv_addPatientToPrescription).performClick();
		AppTestSupport.waitUntil("the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent chat = AppTestSupport.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("p30001", chat.getStringExtra("userId"));

		// The answered question, as a push opens it.
		final VoiceResultActivty result = Robolectric.buildActivity(VoiceResultActivty.class,
				new Intent().putExtra("questionId", "501")).setup().get();
		AppTestSupport.waitUntil("the answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "王医生 | 主任医师".equals(text(result, R.id.tv_doctor_name));
			}
		});
		assertEquals("赵女士的提问", text(result, R.id.tv_title1));
		// The 16.5 s take may show as 16 or 17 seconds, so the pattern accepts both.
		assertTrue(text(result, R.id.tv_voice_time).matches("1[67]'"));

		// The other tests count the doctor's patients as seeded: the doctor removes this one again.
		Map<String, String> remove = new HashMap<String, String>();
		remove.put("doctorAccountNo", "d10001");
		remove.put("patientAccountNo", "p30001");
		WebRequestUtils.getInstance(result).synPost("http://m.gateway.example/gateway/delDoctorPatient.action", remove);
	}

	@Test
	public void paidVoiceAnswerFromTheChat() throws Exception {
		// A patient's message in the messages tab; the doctor opens that chat from its row.
		TIMManager.getInstance().logout(null);
		TIMMessage question = new TIMMessage();
		TIMTextElem text = new TIMTextElem();
		text.setText("医生，我的药吃完了");
		question.addElement(text);
		// The message is saved in the C2C conversation with p20001 as sender, which gives the
		// messages tab a row that clickRow finds by that account text.
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, "p20001").saveMessage(question, "p20001", false);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
		AppTestSupport.clickRow((ListView) index.findViewById(R.id.lv_patient), "p20001");
		Intent opened = AppTestSupport.nextStarted();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		ChatActivity chat = (ChatActivity) AppTestSupport.launch(opened);

		// No answer price kept yet: 语音解答 opens the consult settings, which load the doctor's.
		chat.findViewById(R.id.btn_add).performClick();
		chat.findViewById(R.id.btn_paid_answer).performClick();
		// The chat starts the settings for a result, which is later handed back to the chat with
		// receiveResult.
		Intent settings = AppTestSupport.startedForResult(chat);
		assertEquals(ConsultSetingActivity.class.getName(), settings.getComponent().getClassName());
		final Activity consult = AppTestSupport.launch(settings);
		AppTestSupport.waitUntil("the service settings", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Loading counts as done only when no WebRequest- thread is alive, the main looper
				// is idle and getDoctorServiceSetting is logged. The log alone could pass while
				// the reply is still being applied.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getName().startsWith("WebRequest-")) {
						return false;
					}
				}
				return shadowOf(Looper.getMainLooper()).isIdle() && AppTestSupport.logged("getDoctorServiceSetting", "doctorAccountNo=d10001");
			}
		});
		// Going back finishes the settings screen. Its result code and intent are then delivered
		// to the chat by hand, and the chat then starts the recorder.
		consult.findViewById(R.id.toback).performClick();
		assertTrue(consult.isFinishing());
		shadowOf(chat).receiveResult(settings, shadowOf(consult).getResultCode(), shadowOf(consult).getResultIntent());

		// Back in the chat, the recorder opens for this patient.
		Intent intent = AppTestSupport.nextStarted();
		assertEquals(RecordVoiceAnswerDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("p20001", intent.getStringExtra("patientAccountNo"));
		final RecordVoiceAnswerDialogActivity activity = (RecordVoiceAnswerDialogActivity) AppTestSupport.launch(intent);

		// A 4-second take is too short.
		activity.findViewById(R.id.iv_luyin).performClick();
		// The too-short dialog is read right after the pause click, with no wait.
		Thread.sleep(4000);
		activity.findViewById(R.id.iv_pause).performClick();
		assertEquals("录制的时长未超过15秒，请重新录制", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();

		activity.findViewById(R.id.iv_luyin).performClick();
		// 16 s clears the minimum. The recorded step appears asynchronously, hence the wait before
		// sending.
		Thread.sleep(16000);
		activity.findViewById(R.id.iv_pause).performClick();
		AppTestSupport.waitUntil("the recorded step", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.tv_voice_answer_step3).getVisibility() == View.VISIBLE;
			}
		});
		activity.findViewById(R.id.btn_record_send).performClick();
		AppTestSupport.toastShows("付费语音回复发送成功");
		assertTrue(activity.isFinishing());
		assertTrue(AppTestSupport.logged("addPaidAnswer", "doctorAccountNo=d10001", "patientAccountNo=p20001"));
	}
}
