/*
 * Robolectric tests of the doctor's patient list and a patient's page, together with static
 * helpers that the other patient tests call: signIn, rows, waitForText, patientOf and byAction.
 * setUp only waits for the server, so each test signs in its own doctor first. The list tests
 * cover search, the letter side bar, picking a patient with the family members fetched for them,
 * and a broadcast update. The page test starts a chat, then removes the patient twice, the second
 * time after it is gone from the server.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Patient;
import com.cyvonor.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The doctor's patient list (search, pinyin side bar, picking a patient) and one patient's page. */
@RunWith(RobolectricTestRunner.class)
public class PatientListTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	/**
	 * Writes the "loginname" preference that the screens read for the current doctor. commit
	 * writes at once, so a screen created next sees it.
	 */
	static void signIn(String doctor) {
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", doctor).commit();
	}

	/** Every row text of a list (rows off screen too), in order. */
	static List<String> rows(AdapterView<?> list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(AppTestSupport.texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/**
	 * Polls until the view's whole text equals text; a text that only contains it does not count.
	 */
	static void waitForText(String what, final TextView view, final String text) throws Exception {
		AppTestSupport.waitUntil(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		});
	}

	/** The list's section letters and patient names (ages follow from today; groups change in PatientGroupsTest). */
	static String shown(ListView list) {
		List<String> out = new ArrayList<String>();
		for (String text : rows(list)) {
			if (text.matches("[A-Z#]|张三|李四|王五|患者分组|手动添加患者")) {
				out.add(text);
			}
		}
		return out.toString();
	}

	/**
	 * Loads d10001's three patients under their section letters, checks the request, jumps with
	 * the side bar, then filters by pinyin initials.
	 */
	@Test
	public void listsSearchesAndIndexesThePatients() throws Exception {
		signIn("d10001");
		PatientListActivity activity = Robolectric.buildActivity(PatientListActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.title_tv);
		waitForText("the list", title, "患者列表( 3 )");
		ListView list = (ListView) activity.findViewById(R.id.patient_list);
		// Section letters come out ahead of the names, so they appear within the patient items,
		// not as items of their own.
		assertEquals("[患者分组, L, 李四, W, 王五, Z, 张三]", shown(list));
		// Item 3, the last, is 张三, whose tags include 高血压.
		assertTrue(AppTestSupport.texts(list.getAdapter().getView(3, null, list)).contains("高血压"));
		assertTrue(AppTestSupport.logged("getDoctorPatientsSummary", "doctorAccountNo=d10001"));

		// the side bar: touching "Z" shows the letter and scrolls to 张三
		View sideBar = activity.findViewById(R.id.sideBar);
		// The bar is treated as 28 equal bands, and 26.5/28 of its height lands in the middle of
		// the 27th band. With a height of 280 this is y = 265, which the test expects to be Z.
		float y = sideBar.getHeight() * 26.5f / 28;
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at x = 5 with no meta state.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("Z", ((TextView) activity.findViewById(R.id.selector_tv)).getText().toString());
		// The jump selects item 3, the 张三 item.
		assertEquals(3, list.getSelectedItemPosition());

		// search by pinyin initials
		AppTestSupport.type(activity, R.id.search_edittext, "ZS");
		waitForText("the search", title, "患者列表( 1 )");
		assertEquals("[患者分组, 张三]", shown(list));
	}

	/** As PrescriptionPreviewActivity picks the patient to send a prescription to (pickPatient 1). */
	@Test
	public void picksAPatientWithItsFamilyMembers() throws Exception {
		signIn("d10001");
		PatientListActivity activity = Robolectric.buildActivity(PatientListActivity.class,
				new Intent().putExtra("pickPatient", 1)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.patient_list);
		AppTestSupport.waitUntil("the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Four items: the first row plus the three patients.
				return list.getAdapter().getCount() == 4;
			}
		});
		assertEquals("[手动添加患者, L, 李四, W, 王五, Z, 张三]", shown(list));
		// A null view is enough; the screen uses only the position.
		list.performItemClick(null, 3, 3);
		AppTestSupport.waitUntil("the confirmation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "发送处方给：张三？".equals(AppTestSupport.dialogText());
			}
		});
		// The family members are fetched over https for the picked account p20001 before the
		// dialog shows.
		assertTrue(AppTestSupport.logged("getDoctorActualPatients", "doctorAccountNo=d10001", "patientAccountNo=p20001", "https"));
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("p20001", ((Patient) result.getSerializableExtra("patient")).getAccountNo());
		@SuppressWarnings("unchecked")
		List<ActualPatient> members = (List<ActualPatient>) result.getSerializableExtra("actualPatientList");
		// The second entry of the returned family list is 张小明.
		assertEquals("张小明", members.get(1).getFullName());

		// the first row adds a patient by hand
		list.performItemClick(null, 0, 0);
		assertEquals(NewPatientActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** The visit persons of a patient picked after another are never the other's, when they fail to load. */
	@Test
	public void aPatientWhoseFamilyMembersFailToLoadTakesNoneOfTheLastPatients() throws Exception {
		signIn("d10001");
		picksLiSiAfterZhangSan(Robolectric.buildActivity(PatientListActivity.class, new Intent().putExtra("pickPatient", 1)).setup().get());
		// the prescription form's own picker, over the patients that the list has kept
		picksLiSiAfterZhangSan(Robolectric.buildActivity(PrescribePatientPickActivity.class).setup().get());
	}

	/** Picks 张三 and cancels, then picks 李四 with the network down and sends: no visit persons go with 李四. */
	private static void picksLiSiAfterZhangSan(Activity activity) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.patient_list);
		// Lambdas stand in for the Callable the wait expects.
		AppTestSupport.waitUntil("the list", () -> list.getAdapter().getCount() == 4);
		list.performItemClick(null, 3, 3);
		AppTestSupport.waitUntil("张三's confirmation", () -> "发送处方给：张三？".equals(AppTestSupport.dialogText()));
		// Cancelling the first confirmation leaves the first patient's family members loaded.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_cancel).performClick();
		AppTestSupport.networkDown(true);
		try {
			list.performItemClick(null, 1, 1);
			AppTestSupport.waitUntil("李四's confirmation", () -> "发送处方给：李四？".equals(AppTestSupport.dialogText()));
		} finally {
			// In finally, so a failed wait still brings the network back.
			AppTestSupport.networkDown(false);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("p20002", ((Patient) result.getSerializableExtra("patient")).getAccountNo());
		// Empty, not the first patient's members.
		assertEquals(0, ((List<?>) result.getSerializableExtra("actualPatientList")).size());
	}

	/** A patient's memo saved elsewhere (as EditActivity does, then broadcasts) shows in the list. */
	@Test
	public void anUpdatedPatientShowsItsNewMemo() throws Exception {
		signIn("d10001");
		PatientListActivity activity = Robolectric.buildActivity(PatientListActivity.class).setup().get();
		waitForText("the list", (TextView) activity.findViewById(R.id.title_tv), "患者列表( 3 )");
		final ListView list = (ListView) activity.findViewById(R.id.patient_list);
		memo("p20002", "复诊");
		try {
			activity.sendBroadcast(new Intent("action.updatePatient").putExtra("patient", "p20002"));
			// The list shows a memo in parentheses after the name.
			AppTestSupport.waitUntil("the new memo", () -> AppTestSupport.texts(list).contains("李四(复诊)"));
		} finally {
			// In finally, so the memo goes back to empty even when the wait fails.
			memo("p20002", "");
		}
	}

	/**
	 * Sets the memo d10001 keeps for a patient directly on the server, and blocks until it is
	 * stored.
	 */
	private static void memo(String patient, String memo) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", "d10001");
		params.put("patientAccountNo", patient);
		params.put("memo", memo);
		WebRequestUtils.getInstance(RuntimeEnvironment.getApplication()).synPost(
				"http://m.clinic.example/gateway/updateDoctorPatientMemo.action", params);
	}

	/** PatientActivity as PatientRecordActivity starts it by action, with the account only. */
	@Test
	public void patientPageStartsAChatAndRemovesThePatient() throws Exception {
		signIn("d10002");
		Intent intent = new Intent("com.cyvonor.supplier.activity.patient").putExtra("patientAccountNo", "p30002");
		final PatientActivity page = (PatientActivity) AppTestSupport.launch(byAction(intent));
		waitForText("the patient", (TextView) page.findViewById(R.id.tv_patient_name), "周大伟");
		// The mobile number shown comes from the loaded patient.
		assertEquals("13900000012", ((TextView) page.findViewById(R.id.account_tv_mobile)).getText().toString());
		// Starting a chat logs addChat, finishes the page and starts ChatActivity for the
		// patient's account.
		page.findViewById(R.id.doctor_detail_btn_chat).performClick();
		AppTestSupport.waitUntil("the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.isFinishing();
			}
		});
		Intent chat = AppTestSupport.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("p30002", chat.getStringExtra("userId"));
		assertTrue(AppTestSupport.logged("addChat", "fromAccountNo=d10002", "toAccountNo=p30002"));

		// the patient is now in the local store: removing it
		final PatientActivity again = (PatientActivity) AppTestSupport.launch(byAction(intent));
		again.findViewById(R.id.account_button_remove).performClick();
		assertEquals("您确定要删除该患者吗？", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the removal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return again.isFinishing();
			}
		});
		// The removed account is returned in the deleteAccountNo extra; the server no longer lists
		// the patient.
		assertEquals("p30002", shadowOf(again).getResultIntent().getStringExtra("deleteAccountNo"));
		assertEquals(null, patientOf("d10002", "accountNo", "p30002"));

		// removing it once more (as PatientRecordActivity still holds it): the server's message
		Patient gone = new Patient();
		gone.setAccountNo("p30002");
		gone.setFullName("周大伟");
		// putExtra changes the same intent object and returns it; the page now also gets the
		// removed Patient.
		PatientActivity stale = (PatientActivity) AppTestSupport.launch(byAction(intent.putExtra("patient", gone)));
		stale.findViewById(R.id.account_button_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// The server's refusal shows as a toast.
		AppTestSupport.toastShows("患者不存在");
	}

	/** The stand-in's patient of a doctor whose key has this value (getDoctorPatients), or null. */
	static JSONObject patientOf(String doctor, String key, String value) throws Exception {
		JSONArray patients = new JSONObject(WebRequestUtils.getInstance(RuntimeEnvironment.getApplication()).synPost(
				"http://m.clinic.example/gateway/getDoctorPatients.action", Collections.singletonMap("doctorAccountNo", doctor)))
				.getJSONArray("patients");
		for (int i = 0; i < patients.length(); i++) {
			if (value.equals(patients.getJSONObject(i).optString(key))) {
				return patients.getJSONObject(i);
			}
		}
		return null;
	}

	/** The intent with the activity that its action resolves to. */
	static Intent byAction(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}
}
