/*
 * Drives PatientRecordActivity under Robolectric against the test server, with doctor d10001
 * signed in. An unknown patient account ends in a not-found toast. A known account lists its
 * records, and choosing one family member in the picker filters the list to that member. recordsOf
 * builds the launch intent, names reads the listed records, and AppTestSupport.waitUntil polls for
 * the replies that arrive asynchronously.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Patient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatientRecordsTest {

	/**
	 * Runs before each test, so every activity built here starts with doctor d10001 signed in.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/** The intent PatientListFragment builds for a patient row. */
	private static Intent recordsOf(String accountNo, String fullName) {
		Patient patient = new Patient();
		patient.setAccountNo(accountNo);
		patient.setFullName(fullName);
		patient.setSex("男");
		patient.setAge(45);
		// guest goes as the string "0" and userId repeats the patient account; the sex and age set
		// above are the same for every patient built here.
		return new Intent(RuntimeEnvironment.getApplication(), PatientRecordActivity.class).putExtra("doctorAccountNo", "d10001")
				.putExtra("patientAccountNo", accountNo).putExtra("userId", accountNo).putExtra("patient", patient).putExtra("guest", "0");
	}

	/** Full names of the records listed, newest first. */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// Only MedicalRecord items are taken, so a row of any other type in the adapter is
		// skipped; the order is the adapter's own.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof MedicalRecord) {
				out.add(((MedicalRecord) list.getAdapter().getItem(i)).getFullName());
			}
		}
		return out;
	}

	@Test
	public void recordsOfThePatientAndOfOneFamilyMember() throws Exception {
		// An account the server does not know: the activity is only built, and the test expects
		// the not-found toast rather than a list.
		Robolectric.buildActivity(PatientRecordActivity.class, recordsOf("p99999", "无名")).setup();
		AppTestSupport.toastShows("患者不存在");

		PatientRecordActivity activity = Robolectric.buildActivity(PatientRecordActivity.class, recordsOf("p20001", "张三")).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The records arrive asynchronously, so the test polls until exactly two MedicalRecord
		// rows are listed before checking their order.
		AppTestSupport.waitUntil("the records", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return names(list).size() == 2;
			}
		});
		assertEquals(Arrays.asList("张小明", "张三"), names(list));
		// texts gathers the strings the list shows, so this checks that the member's summary line,
		// complaint and diagnosis appear somewhere among them.
		assertTrue(AppTestSupport.texts(list).containsAll(Arrays.asList("张小明  男  12岁", "咳嗽三天，夜间加重", "急性支气管炎")));
		// Polls the local database until two ActualPatient rows for p20001 are stored, before the
		// member picker is opened.
		AppTestSupport.waitUntil("the family members kept", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FinalDb.create(RuntimeEnvironment.getApplication(), "ananjiayouhaoyi_for_supplier.db", true, 4, null)
						.findAllByWhere(ActualPatient.class, "patientAccountNo='p20001'").size() == 2;
			}
		});

		activity.findViewById(R.id.rl_select_actual_patient).performClick();
		Intent select = AppTestSupport.nextStarted();
		Activity picker = AppTestSupport.launch(select);
		ListView options = (ListView) picker.findViewById(R.id.listview);
		// The picker lists the two members and then an option for all of them; tapping position 1
		// picks the second member.
		assertEquals(Arrays.asList("张小明", "张三", "全部"), AppTestSupport.texts(options));
		options.performItemClick(options.getChildAt(1), 1, 1);
		// Robolectric does not deliver activity results on its own, so the picker's result intent
		// is handed back to the records activity by hand.
		shadowOf(activity).receiveResult(select, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		AppTestSupport.waitUntil("the member's records", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return names(list).equals(Arrays.asList("张三"));
			}
		});
		assertEquals("张三", ((TextView) activity.findViewById(R.id.tv_fillter_name)).getText().toString());
		// The filtered fetch must carry actualPatientId=501 together with the patient account, and
		// go over https.
		assertTrue(AppTestSupport.logged("getPatientMedicalRecordsV2", "actualPatientId=501", "patientAccountNo=p20001", "https"));
	}
}
