/*
 * Drives the clinic-time screens and the video and voice consultation booking screens against the
 * test server, signed in as account d10001. Most data arrives after setup, so the helpers poll:
 * waitForTexts until a list's texts contain a string, waitForDialog until the dialog text matches,
 * and started until a screen has been started. Each test chains screens by taking the intent the
 * previous screen started and launching it. At the end it checks the server's request log for the
 * parameters sent.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: clinic times (list, add, send to a patient) and video/voice clinic slots with their orders. */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Polls until the texts gathered from the list with listId contain the given string. The what
	 * label names the wait.
	 */
	private static void waitForTexts(final String what, final Activity activity, final int listId, final String text) throws Exception {
		AppTestSupport.waitUntil(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(activity.findViewById(listId)).contains(text);
			}
		});
	}

	/**
	 * Polls until AppTestSupport.dialogText equals the expected text exactly.
	 */
	private static void waitForDialog(final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(AppTestSupport.dialogText());
			}
		});
	}

	@Test
	public void clinicTimesAreListedAddedAndSent() throws Exception {
		Activity worktime = Robolectric.buildActivity(WorkTimeActivity.class).setup().get();
		waitForTexts("the clinics", worktime, R.id.lv_worktime, "市第一人民医院");

		// save_tv opens the add screen. Its intent is taken and launched by hand.
		worktime.findViewById(R.id.save_tv).performClick();
		Activity add = AppTestSupport.launch(AppTestSupport.nextStarted());
		// Submitting with no clinic name must show a toast and leave the screen open.
		add.findViewById(R.id.rl_add_worktime).performClick();
		AppTestSupport.toastShows("请输入门诊名称");
		AppTestSupport.type(add, R.id.et_hospital_name, "社区诊所");
		GridView grid = (GridView) add.findViewById(R.id.lv_worktime);
		// With 8 columns, child 10 is row 1, column 2 of the add grid. The send check below
		// expects this choice as cell 18 of the display grid.
		grid.getChildAt(10).findViewById(R.id.iv_check).performClick();
		AppTestSupport.idleFor(100);
		add.findViewById(R.id.rl_add_worktime).performClick();
		AppTestSupport.toastShows("更新成功");
		// A successful update finishes the add screen.
		assertTrue(add.isFinishing());
		assertTrue(AppTestSupport.logged("updateDoctorWorktimeSetting", "doctorAccountNo=d10001", "hospitalName=社区诊所"));

		// With a patientAccountNo extra, the same screen sends the clinic times to that patient
		// through rl_add_worktime.
		Intent toPatient = new Intent(RuntimeEnvironment.getApplication(), WorkTimeActivity.class).putExtra("patientAccountNo", "p20001");
		Activity send = Robolectric.buildActivity(WorkTimeActivity.class, toPatient).setup().get();
		waitForTexts("the new clinic", send, R.id.lv_worktime, "社区诊所");
		// 周二 下午 is the only cell marked in the new clinic's grid (column 2, row 2 of 8 columns).
		GridView days = (GridView) ((ListView) send.findViewById(R.id.lv_worktime)).getChildAt(1).findViewById(R.id.gv_worktime);
		// Cells 8 to 31 are the 24 slots below the first row of 8. Only cell 18 (2 × 8 + 2) may
		// show the selected mark.
		for (int i = 8; i < 32; i++) {
			assertEquals(i == 18, days.getChildAt(i).findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE);
		}
		send.findViewById(R.id.rl_add_worktime).performClick();
		// The send first asks for confirmation in a dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		waitForDialog("发送成功");
		assertTrue(AppTestSupport.logged("sendDoctorWorktime", "fromAccountNo=d10001", "patientAccountNo=p20001"));
	}

	/**
	 * The next screen starts only after a server reply, so this polls nextStarted. The one-element
	 * array carries the intent out of the anonymous class, which can only capture final locals.
	 */
	private static Intent started() throws Exception {
		final Intent[] next = new Intent[1];
		AppTestSupport.waitUntil("the next screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (next[0] = AppTestSupport.nextStarted()) != null;
			}
		});
		return next[0];
	}

	/**
	 * Each day row holds its own slot list. That inner list shares the id lv_worktime, so it is
	 * looked up inside the first row.
	 */
	private static ListView slotsOfFirstDay(Activity slots) throws Exception {
		waitForTexts("the slots", slots, R.id.lv_worktime, "09:00~09:15");
		return (ListView) ((ListView) slots.findViewById(R.id.lv_worktime)).getChildAt(0).findViewById(R.id.lv_worktime);
	}

	@Test
	public void videoSlotIsBookedAndVoiceOrdered() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorVedioWorkTimeActivity.class)
				.putExtra("doctorAccountNo", "d10001").putExtra("backToPage", "chatActivity");
		Activity slots = Robolectric.buildActivity(DoctorVedioWorkTimeActivity.class, intent).setup().get();
		ListView day = slotsOfFirstDay(slots);
		// The texts alternate between slot time and status: one bookable slot, one full, one
		// closed.
		assertEquals(Arrays.asList("09:00~09:15", "预约", "09:15~09:30", "约满", "09:30~09:45", "停诊"), AppTestSupport.texts(day));
		// The date header of the first day row is kept to build the detail text expected later.
		String date = ((TextView) ((ListView) slots.findViewById(R.id.lv_worktime)).getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
		// Tapping the bookable slot opens patient selection with that slot's detail id.
		day.performItemClick(day.getChildAt(0), 0, 0);
		Intent patient = AppTestSupport.nextStarted();
		assertEquals(ActualPatientSelectActivity.class.getName(), patient.getComponent().getClassName());
		assertEquals("vw101", patient.getStringExtra("detailId"));

		// The confirmation as MedicalRecordEditActivity opens it once the patient and complaint are in.
		Intent confirm = new Intent(RuntimeEnvironment.getApplication(), VedioWorktimeConfirmActivity.class).putExtra("doctorAccountNo", "d10001")
				.putExtra("actualPatientId", "501").putExtra("chief", "头晕三天").putExtra("fromPage", "vedioWorktime")
				.putExtra("backToPage", "chatActivity").putExtra("detailId", "vw101");
		// Setup reads the patient and the slot from the server.
		final Activity video = Robolectric.buildActivity(VedioWorktimeConfirmActivity.class, confirm).setup().get();
		// The patient info and the price arrive separately, so the test waits for both.
		AppTestSupport.waitUntil("the slot", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "张三,男,45岁,已婚".equals(((TextView) video.findViewById(R.id.tv_patient_info)).getText().toString())
						&& "80元/15分钟".equals(((TextView) video.findViewById(R.id.tv_price)).getText().toString());
			}
		});
		// The detail line joins the day's date and the slot time with one space.
		assertEquals(date + " 09:00~09:15", ((TextView) video.findViewById(R.id.tv_detail_info)).getText().toString());
		video.findViewById(R.id.tv_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// After confirmation the payment screen opens with the slot price, 80, as totalPrice.
		Intent pay = started();
		assertEquals(PrescriptionOrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(80.0, pay.getDoubleExtra("totalPrice", 0), 0.001);

		// Booked and unpaid: the slot now offers to pay, which this screen has not implemented.
		ListView booked = slotsOfFirstDay(Robolectric.buildActivity(DoctorVedioWorkTimeActivity.class, intent).setup().get());
		// The slot booked above stays unpaid, so its status now offers payment.
		assertEquals("去支付", ((TextView) booked.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
		booked.performItemClick(booked.getChildAt(0), 0, 0);
		AppTestSupport.toastShows("去支付，未实现");

		// The same intent is reused. fromPage voiceComm without a detailId makes the screen book a
		// voice consultation instead of a slot.
		confirm.putExtra("fromPage", "voiceComm").removeExtra("detailId");
		final Activity voice = Robolectric.buildActivity(VedioWorktimeConfirmActivity.class, confirm).setup().get();
		// The consultation type text is checked without waiting, so it must be set during setup.
		assertEquals("预约电话问诊", ((TextView) voice.findViewById(R.id.tv_consult_type)).getText().toString());
		AppTestSupport.waitUntil("the voice price", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "50元/10分钟".equals(((TextView) voice.findViewById(R.id.tv_price)).getText().toString());
			}
		});
		voice.findViewById(R.id.tv_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// The voice order opens payment at the voice price, 50.
		assertEquals(50.0, started().getDoubleExtra("totalPrice", 0), 0.001);
		// The log shows the voice order carried the patient, the complaint and the doctor from the
		// intent.
		assertTrue(AppTestSupport.logged("addDoctorVoiceCommOrder", "actualPatientId=501", "chiefComplain=头晕三天", "doctorAccountNo=d10001"));
	}
}
