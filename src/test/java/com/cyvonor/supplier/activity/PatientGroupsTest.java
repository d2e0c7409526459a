/*
 * Robolectric tests of the doctor's patient-group screens. The tests list and delete groups, build
 * a group from picked patients, edit members and move a patient between groups. Each test signs in
 * as d10001 in setUp, builds or launches a screen, taps its views and hands each
 * started-for-result intent back with receiveResult, as Android would on return. Each test then
 * checks the screen and also asks the server directly through ask, so what was saved is confirmed
 * apart from what is shown. The static helpers row, click, waitForRow and waitFinishing are shared
 * with PatientInfoTest, which uses click.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Patient groups of d10001 (seeded: 高血压 张三 王五, 随访 张三, 术后 张三 李四, 复诊 李四); each test
 * changes only its own group or patient.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientGroupsTest {

	/**
	 * Runs before every test: first waits for the server, then stores the login name, so every
	 * screen built afterwards acts for d10001.
	 */
	@Before
	public void setUp() throws Exception {
		// Must come first, because ask and the screens post to the server straight away.
		AppTestSupport.waitForServer();
		// Writes "loginname" into the shared preferences; a screen created before this line would
		// not see the account.
		PatientListTest.signIn("d10001");
	}

	/** The stand-in's answer to a group endpoint for d10001. */
	static String ask(String endpoint, String... kv) throws Exception {
		// doctorAccountNo is put in first, so a kv pair with the same key replaces it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", "d10001");
		// Steps by two; an odd number of kv strings makes kv[i + 1] run past the end and throw.
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		// synPost blocks until the answer arrives, so the test can assert on it right away.
		return WebRequestUtils.getInstance(RuntimeEnvironment.getApplication())
				.synPost("http://m.healthgroup.example/gateway/" + endpoint + ".action", params);
	}

	/**
	 * Polls until the rendered adapter rows contain text; text also names the wait. Used because
	 * group and member lists fill in after setup returns.
	 */
	static void waitForRow(final ListView list, final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// rows builds a view for every adapter item, so a row still off screen also
				// counts.
				return PatientListTest.rows(list).contains(text);
			}
		});
	}

	/** The laid-out row of a list whose texts include text. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + PatientListTest.rows(list));
	}

	/** Taps the list item whose row shows text. */
	static void click(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			if (AppTestSupport.texts(view).contains(text)) {
				// Returns after the first match, so a duplicate label further down is never
				// tapped.
				list.performItemClick(view, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + text + " in " + PatientListTest.rows(list));
	}

	/**
	 * Polls isFinishing, which becomes true once the screen calls finish, for example after a
	 * successful save.
	 */
	static void waitFinishing(final Activity activity) throws Exception {
		AppTestSupport.waitUntil(activity.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Deletes the 随访 group from its row and checks the toast, the server and the list. A row reads
	 * as the group name followed by its member count in parentheses.
	 */
	@Test
	public void listsTheGroupsAndDeletesOne() throws Exception {
		PatientGroupActivity groups = Robolectric.buildActivity(PatientGroupActivity.class).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.listview);
		// The groups load after setup, so this waits for a seeded row before reading the list.
		waitForRow(list, "随访(1)");
		assertTrue(PatientListTest.rows(list).contains("高血压(2)"));
		// The delete control is item_right inside the laid-out row, which is why row is used
		// instead of click.
		row(list, "随访(1)").findViewById(R.id.item_right).performClick();
		AppTestSupport.toastShows("删除分组成功");
		// The server's tag list must no longer name the group, not just the screen.
		assertFalse(ask("getDoctorPatientTagNum").contains("随访"));
		assertFalse(PatientListTest.rows(list).contains("随访(1)"));
	}

	/**
	 * Creates the group 待删 through the server directly, so this test touches no seeded group. It
	 * then deletes that group from its members screen.
	 */
	@Test
	public void deletingAGroupOnItsOwnScreenOnlyDeletesIt() throws Exception {
		ask("addDoctorPatientTag", "tagName", "待删", "patientAccountNos", "p20001", "partner", "APP");
		PatientGroupMembersActivity members = Robolectric.buildActivity(PatientGroupMembersActivity.class,
				new Intent().putExtra("groupName", "待删")).setup().get();
		members.findViewById(R.id.delete_group_btn).performClick();
		waitFinishing(members);
		// Deleting here only finishes the screen; no other screen is started for a result.
		assertNull(shadowOf(members).getNextStartedActivityForResult());
		assertFalse(ask("getDoctorPatientTagNum").contains("待删"));
	}

	/**
	 * The first load of the group list fails; coming back from the add screen with RESULT_OK must
	 * load the list again.
	 */
	@Test
	public void aGroupListThatFailedToLoadLoadsOnReturn() throws Exception {
		AppTestSupport.networkDown(true);
		PatientGroupActivity groups;
		try {
			// The screen is built while the network is down, so its first fetch fails.
			groups = Robolectric.buildActivity(PatientGroupActivity.class).setup().get();
			// Waits for the loader thread (its class name ends in $getGroupThread) to end while
			// the network is still down. Otherwise the fetch could run after the network is back
			// and succeed.
			AppTestSupport.joinThreads("$getGroupThread");
		} finally {
			// In finally, so a failure while building still brings the network back for the other
			// tests.
			AppTestSupport.networkDown(false);
		}
		groups.findViewById(R.id.add_group_iv).performClick();
		// Hands the add screen's own intent back, which matches the request code, with RESULT_OK
		// and no data; this return is what triggers the reload.
		shadowOf(groups).receiveResult(shadowOf(groups).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitForRow((ListView) groups.findViewById(R.id.listview), "高血压(2)");
	}

	/**
	 * Walks the whole create-group path across several screens, each result fed back by hand. The
	 * patient list is built first so the picker has local patients to offer.
	 */
	@Test
	public void makesAGroupFromPickedPatients() throws Exception {
		// the local patients (as the patient list keeps them)
		PatientListActivity patients = Robolectric.buildActivity(PatientListActivity.class).setup().get();
		// Waits for the title to count 3 patients, so the patients are stored before the picker
		// opens.
		PatientListTest.waitForText("the patients", (TextView) patients.findViewById(R.id.title_tv), "患者列表( 3 )");

		// Each screen the next tap starts is taken from the shadow's queue and launched from that
		// intent, keeping its extras.
		PatientGroupActivity groups = Robolectric.buildActivity(PatientGroupActivity.class).setup().get();
		groups.findViewById(R.id.add_group_iv).performClick();
		ShadowActivity.IntentForResult newGroup = shadowOf(groups).getNextStartedActivityForResult();
		PatientGroupMembersActivity members = (PatientGroupMembersActivity) AppTestSupport.launch(newGroup.intent);
		members.findViewById(R.id.group_menber_add).performClick();
		ShadowActivity.IntentForResult add = shadowOf(members).getNextStartedActivityForResult();
		EditPatientGroupActivity pick = (EditPatientGroupActivity) AppTestSupport.launch(add.intent);
		ListView all = (ListView) pick.findViewById(R.id.patient_listview);
		// Checks that position 1 is 李四 before tapping it, so the tap below picks a known patient.
		assertEquals("李四", ((Patient) all.getAdapter().getItem(1)).getFullName());
		all.performItemClick(all.getAdapter().getView(1, null, all), 1, 1);
		pick.findViewById(R.id.save_tv).performClick();
		// Passes the picker's own result code and intent back to the members screen, as Android
		// would on return.
		shadowOf(members).receiveResult(add.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// Each member row yields two texts, the name and its delete label.
		assertEquals("[李四, 删除]", PatientListTest.rows((ListView) members.findViewById(R.id.listView)).toString());

		// leaving without a name: saving asks for one
		members.findViewById(R.id.toback).performClick();
		// Going back with unsaved changes asks for confirmation first.
		assertEquals("是否保存所做的更改", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// Confirming the save without a group name is refused with a toast.
		assertEquals("请输入分组名称", ShadowToast.getTextOfLatestToast());

		AppTestSupport.type(members, R.id.group_name, "糖尿病");
		members.findViewById(R.id.save_tv).performClick();
		waitFinishing(members);
		// The request log shows the group was created with p20002, which is 李四's account.
		assertTrue(AppTestSupport.logged("addDoctorPatientTag", "tagName=糖尿病", "patientAccountNos=p20002", "partner=APP"));
		// Returning RESULT_OK to the groups screen reloads it, and the new group shows with one
		// member.
		shadowOf(groups).receiveResult(newGroup.intent, Activity.RESULT_OK, null);
		waitForRow((ListView) groups.findViewById(R.id.listview), "糖尿病(1)");
	}

	/**
	 * Removes 张三 from 术后. It also checks that a rename to a taken name is refused before the real
	 * save.
	 */
	@Test
	public void removesAMemberOfAGroup() throws Exception {
		PatientGroupActivity groups = Robolectric.buildActivity(PatientGroupActivity.class).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.listview);
		waitForRow(list, "术后(2)");
		// Position 2 and id 0 are passed; the assert on the groupName extra confirms which group
		// the tap opened.
		list.performItemClick(row(list, "术后(2)"), 2, 0);
		ShadowActivity.IntentForResult open = shadowOf(groups).getNextStartedActivityForResult();
		assertEquals("术后", open.intent.getStringExtra("groupName"));
		// the members come in on a worker thread; the list shown changes only on the main thread
		ActivityController<PatientGroupMembersActivity> opening = Robolectric.buildActivity(PatientGroupMembersActivity.class, open.intent).create();
		final ListView memberList = (ListView) opening.get().findViewById(R.id.listView);
		// Waits for the members loader thread to end before the check below.
		AppTestSupport.joinThreads("$getPatientThread");
		// A ListView caches its item count and updates it only when told of a change. Equal counts
		// show the worker thread did not change the adapter's data behind the list.
		assertEquals(memberList.getCount(), memberList.getAdapter().getCount());
		// Starting and showing the screen lets the main thread apply the loaded members.
		PatientGroupMembersActivity members = opening.start().resume().visible().get();
		waitForRow(memberList, "张三");
		assertEquals("分组成员(2)", ((TextView) members.findViewById(R.id.group_menber_tv)).getText().toString());
		// Lays out the rows, so row can find 张三 among the list's children.
		shadowOf(memberList).populateItems();
		// Removing a member shows the save button.
		row(memberList, "张三").findViewById(R.id.item_right).performClick();
		assertEquals(View.VISIBLE, members.findViewById(R.id.save_tv).getVisibility());
		// a name that another group has: the server refuses, so nothing is saved and the screen stays
		AppTestSupport.type(members, R.id.group_name, "高血压");
		// The server refuses the name; the toast shows and the screen stays open.
		members.findViewById(R.id.save_tv).performClick();
		AppTestSupport.toastShows("分组名称已存在");
		assertFalse(members.isFinishing());
		// Puts back the group's own name, so the save below only removes the member.
		AppTestSupport.type(members, R.id.group_name, "术后");
		members.findViewById(R.id.save_tv).performClick();
		waitFinishing(members);
		// The save sends both the new and the old name, with the removed account p20001.
		assertTrue(AppTestSupport.logged("batchDeleteDoctorPatientTag", "tagName=术后", "oldTagName=术后", "patientAccountNos=p20001"));
		// Reads the group back from the server: only 李四 is left.
		JSONObject left = new JSONObject(ask("getDoctorPatientsByTag", "tagName", "术后"));
		assertEquals(1, left.getJSONArray("patients").length());
		assertEquals("李四", left.getJSONArray("patients").getJSONObject(0).getString("fullName"));
	}

	/**
	 * Adds p20003 to 复诊 by faking the picker's result, then saves under the taken name 高血压. The
	 * save must fail and must leave 复诊 in place.
	 */
	@Test
	public void membersAddedUnderAnotherGroupsNameAreNotSaved() throws Exception {
		PatientGroupMembersActivity members = Robolectric.buildActivity(PatientGroupMembersActivity.class,
				new Intent().putExtra("groupName", "复诊")).setup().get();
		members.findViewById(R.id.group_menber_add).performClick();
		// The picker itself is not launched; its result is built by hand with the addedPatient
		// list it would return.
		shadowOf(members).receiveResult(shadowOf(members).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("addedPatient", new ArrayList<String>(Arrays.asList("p20003"))));
		AppTestSupport.type(members, R.id.group_name, "高血压");
		members.findViewById(R.id.save_tv).performClick();
		AppTestSupport.toastShows("分组名称已存在");
		assertFalse(members.isFinishing());
		assertTrue(ask("getDoctorPatientTagNum").contains("复诊"));
	}

	/**
	 * 李四 (p20002) is taken out of 复诊 on the patient-to-group screen. The save first fails with the
	 * network down, then succeeds.
	 */
	@Test
	public void movesAPatientBetweenGroups() throws Exception {
		// A Patient built by hand with just the account and name is enough for this screen's
		// extra.
		Patient lisi = new Patient();
		lisi.setAccountNo("p20002");
		lisi.setFullName("李四");
		PatientToGroupActivity toGroup = Robolectric.buildActivity(PatientToGroupActivity.class,
				new Intent().putExtra("patient", lisi)).setup().get();
		ListView list = (ListView) toGroup.findViewById(R.id.listview);
		waitForRow(list, "复诊");
		// Tapping 复诊 toggles 李四's membership and shows the save button.
		click(list, "复诊");
		assertEquals(View.VISIBLE, toGroup.findViewById(R.id.save_tv).getVisibility());
		// with the network down the change is not saved, and the screen stays to save it again
		AppTestSupport.networkDown(true);
		try {
			toGroup.findViewById(R.id.save_tv).performClick();
			AppTestSupport.toastShows("保存失败");
		} finally {
			AppTestSupport.networkDown(false);
		}
		// A failed save leaves the screen open, so the same button can save again.
		assertFalse(toGroup.isFinishing());
		toGroup.findViewById(R.id.save_tv).performClick();
		waitFinishing(toGroup);
		assertTrue(AppTestSupport.logged("batchDeleteDoctorPatientTag", "tagName=复诊", "patientAccountNos=p20002"));
		// Matches the server's JSON as text, so it depends on that key order and on no spaces
		// between keys.
		assertTrue(ask("getPatientToDoctorTags", "fromAccountNo", "p20002").contains("\"tagName\":\"复诊\",\"exist\":\"N\""));
	}

	/**
	 * On the memo screen, 王五's tags are edited so that 慢病 is added beside 高血压. A save that would
	 * leave no tag asks for confirmation first.
	 */
	@Test
	public void setsAPatientsTagsFromTheMemoScreen() throws Exception {
		Patient wangwu = new Patient();
		wangwu.setAccountNo("p20003");
		wangwu.setFullName("王五");
		wangwu.setTags("高血压");
		UpdatePatientMemoTagActivity memo = Robolectric.buildActivity(UpdatePatientMemoTagActivity.class,
				new Intent().putExtra("patient", wangwu)).setup().get();
		memo.findViewById(R.id.rl_tags).performClick();
		ShadowActivity.IntentForResult open = shadowOf(memo).getNextStartedActivityForResult();
		final UpdatePatientTagActivity tags = (UpdatePatientTagActivity) AppTestSupport.launch(open.intent);
		// ll_tags holds rows of chip views, so the chips sit two levels down.
		final ViewGroup chips = (ViewGroup) tags.findViewById(R.id.ll_tags);
		// The tags load after launch, so this waits until some chip reads 高血压.
		AppTestSupport.waitUntil("the tags", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(chips).contains("高血压");
			}
		});
		// no group and no new tag: asked first
		View hypertension = null;
		// Goes over every row and every chip; each inner child is cast to TextView, and the last
		// chip reading 高血压 is kept.
		for (int i = 0; i < chips.getChildCount(); i++) {
			for (int j = 0; j < ((ViewGroup) chips.getChildAt(i)).getChildCount(); j++) {
				View chip = ((ViewGroup) chips.getChildAt(i)).getChildAt(j);
				hypertension = "高血压".equals(((TextView) chip).getText().toString()) ? chip : hypertension;
			}
		}
		// Tapping the only chosen tag unselects it, so the save would remove every tag and asks
		// first; the test cancels.
		hypertension.performClick();
		tags.findViewById(R.id.save_tv).performClick();
		assertEquals("确定删除所有患者标签吗？", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_cancel).performClick();

		// Selects the tag again, then types a new tag into et_memo.
		hypertension.performClick();
		AppTestSupport.type(tags, R.id.et_memo, "慢病");
		tags.findViewById(R.id.save_tv).performClick();
		// The save is confirmed by a dialog that shows after the server answers, so the test polls
		// for it.
		AppTestSupport.waitUntil("the saved tags", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "保存成功".equals(AppTestSupport.dialogText());
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		// Feeds the tag screen's result back to the memo screen.
		shadowOf(memo).receiveResult(open.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		// The memo screen lists the new tag first, joined by a comma with no space.
		assertEquals("慢病,高血压", ((TextView) memo.findViewById(R.id.tv_tags)).getText().toString());
		// The failure message of the assert carries the server's whole answer.
		String now = ask("getPatientToDoctorTags", "fromAccountNo", "p20003");
		assertTrue(now, now.contains("{\"tagName\":\"高血压\",\"exist\":\"Y\"}") && now.contains("{\"tagName\":\"慢病\",\"exist\":\"Y\"}"));
	}
}
