/*
 * Walks the notice-sending flow of PatientEducationNewActivity. Patients are saved into the local
 * FinalDb, the notice screen opens addressed to one patient, and each chooser it starts is built
 * by chooser and has its result fed back by answer, innermost screen first. label reads the
 * recipients line after each choice. After sending, the test checks that
 * PatientEducationHistoryActivity lists the notice. Every chooser step needs the previous screen
 * to have started it for a result, because chooser only peeks at that pending start and answer
 * consumes it.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import net.tsz.afinal.FinalDb;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Sending a notice to chosen patients or groups (PatientEducationNewActivity and its choosers), and its history. */
@RunWith(RobolectricTestRunner.class)
public class EducationSendingTest {

	/**
	 * Returns the text of tv_patients, the line that names the current recipients.
	 */
	private static String label(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_patients)).getText().toString();
	}

	/** Clicks the row of a list with a text that starts with text. */
	private static void pick(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// texts(row).toString() renders the row's texts as a list string such as [a, b], so a
			// match is either the first entry ("[" + text) or a later one (", " + text); the
			// prefix 高血压( matches 高血压(3) but no text that merely contains it further in.
			if (AppTestSupport.texts(row).toString().contains(", " + text) || AppTestSupport.texts(row).toString().startsWith("[" + text)) {
				list.performItemClick(row, list.getPositionForView(row), 0);
				return;
			}
		}
		// On failure the message lists every text in the list, so the missing row can be seen at
		// once.
		throw new AssertionError("no row " + text + " in " + AppTestSupport.texts(list));
	}

	/** Starts the chooser the screen started and hands its result back to the screen. */
	private static Activity chooser(Activity from) throws Exception {
		// peek leaves the pending start in place, so answer can later take the same Intent to
		// deliver the result.
		return AppTestSupport.launch(shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	private static void answer(Activity from, Activity chooser) {
		// getNextStartedActivityForResult removes the pending start, so each chooser is answered
		// once, in reverse order of opening.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Hands the chooser's own result code and result Intent back to the screen that started
		// it.
		shadowOf(from).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	@Test
	public void aNoticeGoesToChosenPatientsAndShowsInTheHistory() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		// the doctor's patients as the patients tab keeps them in the local database
		FinalDb db = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
		// Each row holds account number, full name, sex and pinyin, in the order of the setter
		// calls below.
		String[][] people = {{"p20002", "李四", "女", "LISI"}, {"p20003", "王五", "男", "WANGWU"}, {"p20001", "张三", "男", "ZHANGSAN"}};
		for (String[] r : people) {
			Patient patient = new Patient();
			patient.setAccountNo(r[0]);
			patient.setFullName(r[1]);
			patient.setSex(r[2]);
			patient.setPingyin(r[3]);
			patient.setDoctorAccountNo("d10001");
			db.save(patient);
		}

		// a notice from a patient's chat starts addressed to that patient; its text is required
		Activity notice = Robolectric.buildActivity(PatientEducationNewActivity.class,
				new Intent().putExtra("objectType", "notice").putExtra("patientAccountNo", "p20002")).setup().get();
		assertEquals("门诊公告", ((TextView) notice.findViewById(R.id.tv_object_name)).getText().toString());
		assertEquals("李四", label(notice));
		notice.findViewById(R.id.tv_startchat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// Confirming the send while the content is empty shows this toast instead of sending.
		AppTestSupport.toastShows("请输入公告内容");

		// choosing groups: the doctor's patient tags
		notice.findViewById(R.id.rl_sys_education).performClick();
		Activity userType = chooser(notice);
		userType.findViewById(R.id.rl_group).performClick();
		Activity groups = chooser(userType);
		final ListView groupRows = (ListView) groups.findViewById(R.id.lv_reward);
		AppTestSupport.waitUntil("the groups", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(groupRows).toString().contains("术后(");
			}
		});
		pick(groupRows, "高血压(");
		pick(groupRows, "术后(");
		groups.findViewById(R.id.save_tv).performClick();
		// Results go back innermost first: groups to userType, then userType to notice.
		answer(userType, groups);
		answer(notice, userType);
		// Two groups picked show the first group's name plus a count: 高血压等2个分组.
		assertEquals("高血压等2个分组", label(notice));

		// then choosing patients instead, from the local list
		notice.findViewById(R.id.rl_sys_education).performClick();
		userType = chooser(notice);
		userType.findViewById(R.id.rl_patient).performClick();
		Activity patients = chooser(userType);
		ListView patientRows = (ListView) patients.findViewById(R.id.patient_listview);
		// Fields that were not saved show as null inside each row's parentheses.
		assertTrue(AppTestSupport.texts(patientRows).containsAll(Arrays.asList("李四(女 null)", "王五(男 null)", "张三(男 null)")));
		pick(patientRows, "李四(");
		pick(patientRows, "王五(");
		patients.findViewById(R.id.save_tv).performClick();
		answer(userType, patients);
		answer(notice, userType);
		// Choosing patients replaces the earlier groups, and two patients show as 李四等2位患者.
		assertEquals("李四等2位患者", label(notice));

		AppTestSupport.type(notice, R.id.et_content, "下周一门诊停诊");
		notice.findViewById(R.id.tv_startchat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the sent dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "患教公告发送成功".equals(AppTestSupport.dialogText());
			}
		});
		// The logged request carries objectType=notice and the typed content as remind.
		assertTrue(AppTestSupport.logged("savePatientEducation", "objectType=notice", "remind=下周一门诊停诊"));

		// the history lists it first, for the chosen patients
		Activity history = Robolectric.buildActivity(PatientEducationHistoryActivity.class).setup().get();
		final ListView rows = ((PullToRefreshListView) history.findViewById(R.id.lv_my_education)).getRefreshableView();
		AppTestSupport.waitUntil("the history", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(rows).contains("下周一门诊停诊");
			}
		});
		// Child 0 of the refreshable list is its header, so child 1 holds the first entry.
		assertTrue(AppTestSupport.texts(rows.getChildAt(1)).containsAll(Arrays.asList("指定患者（李四等）", "医生公告", "下周一门诊停诊")));
	}

	@Test
	public void choosingAllPatientsReplacesThePreselectedPatient() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		Patient patient = new Patient();
		patient.setAccountNo("p20002");
		patient.setFullName("李四");
		patient.setDoctorAccountNo("d10001");
		// Only account, name and doctor are set, which is enough for the screen to show p20002 as
		// 李四.
		FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener()).save(patient);
		Activity notice = Robolectric.buildActivity(PatientEducationNewActivity.class,
				new Intent().putExtra("objectType", "notice").putExtra("patientAccountNo", "p20002")).setup().get();
		assertEquals("李四", label(notice));
		notice.findViewById(R.id.rl_sys_education).performClick();
		Activity userType = chooser(notice);
		// rl_all sets a result without opening a further chooser, so only the notice screen needs
		// answering.
		userType.findViewById(R.id.rl_all).performClick();
		answer(notice, userType);
		// Choosing all patients replaces the preselected 李四 in the label.
		assertEquals("所有患者", label(notice));
	}
}
