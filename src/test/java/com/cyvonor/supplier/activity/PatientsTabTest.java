package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PatientsTabTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	private IndexActivity patientsTab(String accountNo) {
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", accountNo).putString("IMUserSig_" + accountNo, "sig").commit();
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		((ViewGroup) activity.findViewById(R.id.ll_tabs)).getChildAt(1).performClick();
		return activity;
	}

	@Test
	public void patientsShowByLetterAndOpenTheirRecords() throws Exception {
		final IndexActivity activity = patientsTab("d10001");
		// the reply starts a worker thread that notes the day when done; the list shown changes only
		// on the main thread, so it is run a task at a time until the worker has ended
		long deadline = System.currentTimeMillis() + 20000;
		while (!activity.getSharedPreferences("data", Context.MODE_PRIVATE).contains("patientlistupdatedate2d10001")
				&& System.currentTimeMillis() < deadline) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			AppTestSupport.joinThreads("PatientListFragment$");
		}
		ListView shown = (ListView) activity.findViewById(R.id.doctor_list);
		assertEquals(shown.getCount(), shown.getAdapter().getCount());
		AppTestSupport.waitUntil("the patients", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "患者  ( 3 )".equals(((TextView) activity.findViewById(R.id.title_tv)).getText().toString())
						&& AppTestSupport.logged("getDoctorPatientsSummary", "doctorAccountNo=d10001");
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.doctor_list);
		assertEquals(Arrays.asList("患者分组", "L", "李四"), AppTestSupport.texts(list).subList(0, 3));

		// tapping Z on the side bar scrolls the list to the Z patients (again if the tab's second
		// fetch redraws the list meanwhile: the bar scrolls only when a touch goes down on another
		// letter than the one it holds, so each try is a whole tap)
		View sideBar = activity.findViewById(R.id.sideBar);
		AppTestSupport.waitUntil("the Z patients", () -> {
			sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() * 26.5f / 28, 0));
			sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, sideBar.getHeight() * 26.5f / 28, 0));
			AppTestSupport.idleFor(100);
			return AppTestSupport.texts(list).containsAll(Arrays.asList("W", "王五", "Z", "张三"));
		});
		assertEquals("Z", ((TextView) activity.findViewById(R.id.selector_tv)).getText().toString());

		View row = list.getChildAt(list.getChildCount() - 1);
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent record = AppTestSupport.nextStarted();
		assertEquals(PatientRecordActivity.class.getName(), record.getComponent().getClassName());
		final Activity recordActivity = AppTestSupport.launch(record);
		AppTestSupport.waitUntil("the records", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(recordActivity.findViewById(R.id.listview)).contains("急性支气管炎");
			}
		});
		assertEquals("张三的病历夹", ((TextView) recordActivity.findViewById(R.id.chat_tv_tousername)).getText().toString());
		assertTrue(AppTestSupport.logged("getPatientMedicalRecordsV2", "doctorAccountNo=d10001", "patientAccountNo=p20001", "https"));
	}

	@Test
	public void patientBroadcastsBeforeTheListHasLoadedAreTaken() throws Exception {
		// the tab's local load waits until the broadcasts have been delivered
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		final IndexActivity activity = patientsTab("d10001");
		AppTestSupport.idleFor(100);
		for (String action : new String[] {"action.updatePatient", "action.deletePatient", "activity.invitePatient"}) {
			activity.sendBroadcast(new Intent(action).putExtra("patient", "p20001").putExtra("account", "p20001"));
		}
		AppTestSupport.idleFor(100);
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		for (Runnable load : held) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(load);
		}
		AppTestSupport.waitUntil("the patients", () -> "患者  ( 3 )".equals(((TextView) activity.findViewById(R.id.title_tv)).getText().toString()));
	}

	@Test
	public void noPatientsLeavesOnlyTheGroupRow() throws Exception {
		final IndexActivity activity = patientsTab("d10003");
		// the fragment notes the day once it has taken the (empty) reply
		AppTestSupport.waitUntil("the empty patient list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getSharedPreferences("data", Context.MODE_PRIVATE).contains("patientlistupdatedate2d10003");
			}
		});
		AppTestSupport.idleFor(100);
		// the first sync asks for every patient: no date of a last sync goes with it
		assertTrue(AppTestSupport.logged("getDoctorPatients", "doctorAccountNo=d10003", "latestQueryDate="));
		assertEquals(Arrays.asList("患者", "患者分组"), AppTestSupport.texts(activity.findViewById(R.id.fl_content)));
	}
}
