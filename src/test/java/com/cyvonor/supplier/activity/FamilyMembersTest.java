/*
 * Manages the signed-in account's family members under Robolectric against the server. One test
 * adds a member through the add screen, checking its validation dialog and two confirmations. It
 * then opens the same screen for the new member and deletes it, delivering each screen's result to
 * the list by hand. The other test picks a member on the selection screen, adds an illness and a
 * history on the edit screen, and reads the stored member back with a direct request. The static
 * helpers wait for a row text and confirm whichever confirmation dialog is showing.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvonor.util.WebRequestUtils;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in account's family members (seeded for d10002: 刘医生 himself, 高血压 in his history). */
@RunWith(RobolectricTestRunner.class)
public class FamilyMembersTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		// Signs in through PatientListTest's helper instead of AppTestSupport's.
		PatientListTest.signIn("d10002");
	}

	/**
	 * Polls until the list's row texts include text, which also serves as the name of the wait.
	 */
	static void waitForItem(final AdapterView<?> list, final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PatientListTest.rows(list).contains(text);
			}
		});
	}

	/** Confirms the dialog showing message (DialogSelect or DialogMsgOpt), once it shows. */
	static void confirm(final String message) throws Exception {
		AppTestSupport.waitUntil(message, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return message.equals(AppTestSupport.dialogText());
			}
		});
		// The two dialog layouts use different confirm ids, so rl_confirm is tried first and
		// rl_confirm_btn is used when it is absent.
		View ok = ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm);
		(ok != null ? ok : ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn)).performClick();
	}

	@Test
	public void addsAndDeletesAFamilyMember() throws Exception {
		ActualPatientListActivity members = Robolectric.buildActivity(ActualPatientListActivity.class).setup().get();
		final ListView list = (ListView) members.findViewById(R.id.lv_actual_patient);
		waitForItem(list, "添加");
		// Each member shows a name followed by a relation, and the add entry comes last.
		assertEquals("[刘医生, 自己, 添加]", PatientListTest.rows(list).toString());
		PatientGroupsTest.click(list, "添加");
		ShadowActivity.IntentForResult open = shadowOf(members).getNextStartedActivityForResult();
		ActualPatientAddActivity add = (ActualPatientAddActivity) AppTestSupport.launch(open.intent);
		// Submitting an empty form is refused with a dialog asking for the real name.
		add.findViewById(R.id.tv_next).performClick();
		assertEquals("请输入真实姓名", AppTestSupport.dialogText());
		AppTestSupport.type(add, R.id.et_fullname, "刘小雨");
		add.findViewById(R.id.rl_sex).performClick();
		PatientInfoTest.choose(add, "女");
		add.findViewById(R.id.rl_marriage).performClick();
		PatientInfoTest.choose(add, "未婚");
		add.findViewById(R.id.rl_relation).performClick();
		PatientInfoTest.choose(add, "女儿");
		AppTestSupport.type(add, R.id.et_age, "16");
		AppTestSupport.type(add, R.id.et_content, "青霉素过敏");
		add.findViewById(R.id.tv_next).performClick();
		// The submit is confirmed first, and then the success dialog is confirmed.
		confirm("确定提交吗？");
		confirm("提交成功");
		// The daughter relation is sent as familyRelation=3.
		assertTrue(AppTestSupport.logged("addActualPatient", "fromAccountNo=d10002", "fullName=刘小雨", "familyRelation=3", "age=16",
				"medicalHistory=青霉素过敏"));
		// The add screen's result is delivered to the list by hand, as onActivityResult would
		// receive it.
		shadowOf(members).receiveResult(open.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitForItem(list, "刘小雨");
		assertEquals("[刘医生, 自己, 刘小雨, 女儿, 添加]", PatientListTest.rows(list).toString());

		// Tapping a member opens the same add screen for editing, this time with the delete button
		// shown.
		PatientGroupsTest.click(list, "刘小雨");
		open = shadowOf(members).getNextStartedActivityForResult();
		ActualPatientAddActivity edit = (ActualPatientAddActivity) AppTestSupport.launch(open.intent);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_del_actual_patient).getVisibility());
		edit.findViewById(R.id.tv_del_actual_patient).performClick();
		confirm("确定删除吗？");
		confirm("删除成功");
		shadowOf(members).receiveResult(open.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		AppTestSupport.waitUntil("the list without her", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !PatientListTest.rows(list).contains("刘小雨");
			}
		});
	}

	/** As ChatActivity starts it before a phone consultation. */
	@Test
	public void picksAFamilyMemberAndUpdatesTheirHistory() throws Exception {
		// Passes the extras that the chat screen passes before a phone consultation.
		ActualPatientSelectActivity select = Robolectric.buildActivity(ActualPatientSelectActivity.class, new Intent()
				.putExtra("doctorAccountNo", "d10001").putExtra("fromPage", "voiceComm").putExtra("backToPage", "chatActivity"))
				.setup().get();
		AdapterView<?> grid = (AdapterView<?>) select.findViewById(R.id.gv_disease);
		waitForItem(grid, "添加");
		// Going on before picking anyone shows a prompt, which is dismissed through
		// rl_confirm_btn.
		select.findViewById(R.id.tv_next).performClick();
		assertEquals("请选择就诊人", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		PatientGroupsTest.click(grid, "刘医生");
		select.findViewById(R.id.tv_next).performClick();
		ShadowActivity.IntentForResult open = shadowOf(select).getNextStartedActivityForResult();
		ActualPatientEditActivity edit = (ActualPatientEditActivity) AppTestSupport.launch(open.intent);
		AdapterView<?> illness = (AdapterView<?>) edit.findViewById(R.id.gv_disease);
		waitForItem(illness, "糖尿病");
		// 糖尿病 is added to the member's existing 高血压, so the stored anamnesis becomes 高血压，糖尿病.
		PatientGroupsTest.click(illness, "糖尿病");
		AppTestSupport.type(edit, R.id.et_content, "十年前确诊高血压");
		edit.findViewById(R.id.tv_next).performClick();
		final ShadowActivity shadow = shadowOf(edit);
		// The medical record screen starts after asynchronous work, so its intent is awaited.
		AppTestSupport.waitUntil("the medical record screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		Intent record = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MedicalRecordEditActivity.class.getName(), record.getComponent().getClassName());
		// The record screen is keyed by the seeded member's id.
		assertEquals("504", record.getStringExtra("actualPatientId"));
		// Reads the account's members straight from the gateway to check what the edit stored.
		String stored = WebRequestUtils.getInstance(edit).synPost("http://m.supplier-gateway.example/gateway/getActualPatients.action",
				Collections.singletonMap("fromAccountNo", "d10002"));
		assertTrue(stored, stored.contains("\"anamnesis\":\"高血压，糖尿病\"") && stored.contains("\"medicalHistory\":\"十年前确诊高血压\""));
	}
}
