/*
 * Drives the add-patient screens for the signed-in doctor d10002 against the backend on port 80,
 * with the Contacts provider below answering in place of the phone's address book. Each test
 * builds an activity and clicks through it. It hands the next started intent to
 * AppTestSupport.launch, and where the caller waits for a result it copies that result back with
 * receiveResult. Replies arrive on worker threads, so every check that depends on the network goes
 * through a polling helper that runs the main looper. The Contacts rows feed all four tests, so
 * changing a name or number there changes the expected lists, fields and SMS address below.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Patient;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Adding patients: by hand, from a phone contact, importing contacts, inviting a contact by SMS. */
@RunWith(RobolectricTestRunner.class)
public class AddPatientsTest {

	/** The phone's contacts (name, number) as the contacts provider answers them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Two contacts in provider order. The first number keeps its spaces, so the tests can see
		 * where the app strips them (the picker and the stored patient) and where it shows them as
		 * given (the import list).
		 */
		static final String[][] ROWS = { { "吴八", "139 0000 0031" }, { "陈小红", "13900000011" } };

		@Override
		public boolean onCreate() {
			// Returning true tells the platform the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The uri, selection and sort are ignored, so every contacts query gets both rows. The
			// columns are exactly the ones asked for, so the caller must pass a projection; a null
			// one would fail at projection.length.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int row = 0; row < ROWS.length; row++) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// The name and number columns get the row's values, and any other column (such
					// as an id) gets row+1: 1 for the first contact, 2 for the second.
					values[i] = projection[i].equals(Phone.DISPLAY_NAME) ? ROWS[row][0]
							: projection[i].equals(Phone.NUMBER) ? ROWS[row][1] : Long.valueOf(row + 1);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only: this and the write methods below report nothing done.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		PatientListTest.signIn("d10002");
		// Registers the provider under the contacts authority before any activity is built, so the
		// activities' resolver queries reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * The count is a minimum, since an adapter may hold header rows beyond the data. A null
	 * adapter means the data has not come back yet.
	 */
	static void waitForRows(String what, final ListView list, final int count) throws Exception {
		AppTestSupport.waitUntil(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= count;
			}
		});
	}

	static void waitFinishing(String what, final Activity activity) throws Exception {
		AppTestSupport.waitUntil(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void addsAPatientByHandAndTheOpenListFetchesIt() throws Exception {
		PatientListActivity patients = Robolectric.buildActivity(PatientListActivity.class).setup().get();
		final ListView list = (ListView) patients.findViewById(R.id.patient_list);
		// Waits for the doctor's existing rows first, so the list has loaded before the new
		// patient is added and the later check sees the new row arrive.
		waitForRows("the list", list, 2);

		// as the patients tab starts it
		NewPatientWayActivity way = Robolectric.buildActivity(NewPatientWayActivity.class,
				new Intent().putExtra("broadcastID", 1)).setup().get();
		// The chooser starts the form for a result. Its intent is taken from the shadow and built
		// here, since the started activity is not run on its own.
		way.findViewById(R.id.rl_addpatient_hand).performClick();
		ShadowActivity.IntentForResult byHand = shadowOf(way).getNextStartedActivityForResult();
		NewPatientActivity form = (NewPatientActivity) AppTestSupport.launch(byHand.intent);
		// An empty name is refused at once, so the toast is read without waiting.
		form.findViewById(R.id.save_tv).performClick();
		assertEquals("请输入患者姓名", ShadowToast.getTextOfLatestToast());
		AppTestSupport.type(form, R.id.name_et, "孙七");
		// Ten digits are refused as a malformed mobile; the eleven-digit number below passes.
		AppTestSupport.type(form, R.id.mobile_et, "1390000002");
		form.findViewById(R.id.save_tv).performClick();
		AppTestSupport.toastShows("手机号格式不正确");
		AppTestSupport.type(form, R.id.mobile_et, "13900000021");
		AppTestSupport.type(form, R.id.age_et, "30");
		form.findViewById(R.id.save_tv).performClick();
		waitFinishing("the new patient", form);
		Patient added = (Patient) shadowOf(form).getResultIntent().getSerializableExtra("patient");
		assertEquals("孙七", added.getFullName());
		// Delivers the form's result back to the chooser, which then finishes itself.
		shadowOf(way).receiveResult(byHand.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertTrue(way.isFinishing());

		// the broadcast: the list asks for the new patient (Volley) and shows it
		AppTestSupport.waitUntil("the new row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PatientListTest.rows(list).contains("孙七");
			}
		});
		// The list's refresh must ask for this exact account, marked as coming from the app.
		assertTrue(AppTestSupport.logged("getPatient", "fromAccountNo=" + added.getAccountNo(), "partner=APP"));
	}

	@Test
	public void fillsTheNewPatientFromAPhoneContact() throws Exception {
		NewPatientActivity form = Robolectric.buildActivity(NewPatientActivity.class).setup().get();
		form.findViewById(R.id.rl_newpatient_addfromphone).performClick();
		// Without READ_CONTACTS the first click only asks for the permission. The picker starts on
		// the second click, after the grant.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		form.findViewById(R.id.rl_newpatient_addfromphone).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("add", pick.intent.getStringExtra("opt"));
		Activity contacts = AppTestSupport.launch(pick.intent);
		ListView list = (ListView) contacts.findViewById(R.id.listview);
		waitForRows("the contacts", list, 2);
		// This picker keeps provider order and shows the first number with its spaces removed.
		assertEquals("[吴八, 13900000031, 陈小红, 13900000011]", PatientListTest.rows(list).toString());
		// Position 0 picks 吴八. The picker's result is then handed back to the form by hand.
		list.performItemClick(null, 0, 0);
		shadowOf(form).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		assertEquals("吴八", ((EditText) form.findViewById(R.id.name_et)).getText().toString());
		assertEquals("13900000031", ((EditText) form.findViewById(R.id.mobile_et)).getText().toString());
	}

	@Test
	public void importsPhoneContactsAsPatients() throws Exception {
		// with no network the import still ends, and says it failed
		ImportPatientActivity offline = Robolectric.buildActivity(ImportPatientActivity.class).setup().get();
		ListView contacts = (ListView) offline.findViewById(R.id.patient_listview);
		// Waits for at least three rows, since this list puts letter headers around the two
		// contacts.
		waitForRows("the contacts", contacts, 3);
		contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 1);
		AppTestSupport.networkDown(true);
		// The finally brings the network back even if the wait fails, so later tests are not left
		// offline.
		try {
			offline.findViewById(R.id.save_tv).performClick();
			waitFinishing("the failed import", offline);
		} finally {
			AppTestSupport.networkDown(false);
		}
		// Even offline the screen finishes and reports the failure rather than hanging.
		assertTrue(ShadowToast.showedToast("添加患者失败"));

		ImportPatientActivity importer = Robolectric.buildActivity(ImportPatientActivity.class).setup().get();
		ListView list = (ListView) importer.findViewById(R.id.patient_listview);
		waitForRows("the contacts", list, 3);
		// Sorted under letter headers, so 陈小红 comes before 吴八, with numbers shown as the provider
		// gave them, spaces included.
		assertEquals("[C, 陈小红, 13900000011, W, 吴八, 139 0000 0031]", PatientListTest.rows(list).toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		importer.findViewById(R.id.save_tv).performClick();
		waitFinishing("the import", importer);
		// The import reports a chosen contact that is already on the doctor's list, and the screen
		// still finishes.
		assertTrue(ShadowToast.showedToast("该患者已在您的患者列表中"));
		// 吴八 is stored under the mobile with its spaces removed.
		assertEquals("吴八", PatientListTest.patientOf("d10002", "mobile", "13900000031").getString("fullName"));
	}

	@Test
	public void invitesAPhoneContactBySms() throws Exception {
		NewPatientWayActivity way = Robolectric.buildActivity(NewPatientWayActivity.class,
				new Intent().putExtra("broadcastID", 1)).setup().get();
		way.findViewById(R.id.rl_addpatient_phone).performClick();
		Activity contacts = AppTestSupport.launch(AppTestSupport.nextStarted());
		// Without the permission the picker shows this notice instead of contacts. Relaunching the
		// same intent after the grant loads them.
		assertEquals("需要【通讯录】权限才能显示联系人", ((TextView) contacts.findViewById(R.id.empty_tv)).getText().toString());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		contacts = AppTestSupport.launch(contacts.getIntent());
		ListView list = (ListView) contacts.findViewById(R.id.listview);
		waitForRows("the contacts", list, 2);
		// Position 1 is 陈小红, the provider's second row, since this list keeps provider order.
		list.performItemClick(null, 1, 1);
		Intent sms = AppTestSupport.nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes to the chosen number with a prefilled invitation body.
		assertEquals("smsto:13900000011", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("欢迎下载家有好医"));
	}
}
