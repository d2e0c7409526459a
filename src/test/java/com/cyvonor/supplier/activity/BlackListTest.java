package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The doctor's black list (seeded: 赵六). The screen has no input, so there is no mistake to try. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	public void listsTheBlockedPatients() throws Exception {
		PatientListTest.signIn("d10001");
		BlackListActivity blackList = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		ListView list = (ListView) blackList.findViewById(R.id.patient_list);
		// The list loads after setup, so wait for the seeded entry before reading all rows.
		FamilyMembersTest.waitForItem(list, "赵六(多次爽约)");
		assertEquals("[赵六(多次爽约), 男]", PatientListTest.rows(list).toString());
	}
}
