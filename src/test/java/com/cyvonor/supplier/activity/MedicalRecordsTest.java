/*
 * Covers four record screens, each built straight from an intent rather than reached by
 * navigation. They are the first inquiry sheet with a camera photo, a material request mailed to a
 * picked city, a patient's list keyed by account, and the clinic record form, which routes to one
 * of two prescribing screens by dosage form. Each test signs in as d10001 first. confirmDialog
 * finds its dialog through ShadowDialog.getLatestDialog, so it must act on the most recently shown
 * dialog.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.util.WebRequestUtils;
import com.kankan.wheel.widget.WheelView;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MedicalRecordsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Clicks a button by id in whichever dialog Robolectric recorded last, so call it right after
	 * the dialog to be answered appears.
	 */
	private static void confirmDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/**
	 * Waits until AppTestSupport.dialogText equals text exactly; the wait's label includes text.
	 */
	private static void dialogShows(final String text) throws Exception {
		AppTestSupport.waitUntil("the dialog " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(AppTestSupport.dialogText());
			}
		});
	}

	@Test
	public void inquirySheetWithAPictureIsAddedToTheFamilyMembersRecords() throws Exception {
		// The camera permission is granted before the activity starts, so the tap on the first
		// picture slot can lead to CameraActivity, which is asserted below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// As ActualPatientEditActivity starts it for a first inquiry sheet.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedicalRecordEditActivity.class).putExtra("actualPatientId", "503")
				.putExtra("doctorAccountNo", "d10001").putExtra("fromPage", "inquirySheet").putExtra("backToPage", "")
				.putExtra("detailId", "").putExtra("dataJson", "");
		MedicalRecordEditActivity activity = Robolectric.buildActivity(MedicalRecordEditActivity.class, intent).setup().get();
		AppTestSupport.type(activity, R.id.et_chief, "胃痛");
		activity.findViewById(R.id.save_tv).performClick();
		// The two-character complaint is under the stated ten-character minimum, so save stops at
		// this dialog, which is then dismissed.
		assertEquals("病情主诉需至少10个字", AppTestSupport.dialogText());
		confirmDialog(R.id.rl_confirm_btn);

		GridView pics = (GridView) activity.findViewById(R.id.gv_upload_pic);
		// Clicking the icon of grid child 0 starts the camera screen, and its intent is taken from
		// the started queue next.
		pics.getChildAt(0).findViewById(R.id.iv_icon).performClick();
		Intent camera = AppTestSupport.nextStarted();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// Only the file's name and path matter to the later checks, which look for
		// file=stomach.png in the upload log entry.
		File photo = new File(activity.getCacheDir(), "stomach.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {1, 2, 3, 4});
		}
		// The camera result is fed back by hand as RESULT_OK with a path extra pointing at the
		// file just written.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
		// This complaint is fifteen characters counting the comma, so the second save passes the
		// ten-character check.
		String chief = "胃脘胀痛反复发作两周，饭后加重";
		AppTestSupport.type(activity, R.id.et_chief, chief);
		activity.findViewById(R.id.save_tv).performClick();
		dialogShows("问诊单提交成功");
		assertEquals("首次问诊单", ShadowToast.getTextOfLatestToast());
		confirmDialog(R.id.rl_confirm_btn);
		// Confirming the success dialog finishes the activity.
		assertTrue(activity.isFinishing());
		assertTrue(AppTestSupport.logged("uploadServlet", "file=stomach.png", "picType=medicalRecord", "https"));

		Map<String, String> params = new HashMap<String, String>();
		params.put("patientAccountNo", "p20002");
		params.put("actualPatientId", "503");
		// The records are read back with a direct synchronous post for patient p20002 and actual
		// patient 503; element 0 of medicalRecords is taken as the newest, so this save must sort
		// first.
		JSONObject newest = new JSONObject(WebRequestUtils.getInstance(activity).synPost(
				"http://m.clinic-app.example/gateway/getPatientMedicalRecordsV2.action", params)).getJSONArray("medicalRecords").getJSONObject(0);
		assertEquals(chief, newest.getString("chiefComplain"));
		assertEquals("李四", newest.getString("fullName"));
		// The stored pic1 must begin with the upload prefix, which shows that the photo was
		// attached to the record.
		assertTrue(newest.getString("pic1").startsWith("http://image.app.example/upload/"));
	}

	@Test
	public void materialIsMailedToThePickedCity() throws Exception {
		// lookupId is put as a long; the logged request later shows it as lookupId=3.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedicalRecordAddActivity.class).putExtra("lookupId", 3L);
		MedicalRecordAddActivity activity = Robolectric.buildActivity(MedicalRecordAddActivity.class, intent).setup().get();
		AppTestSupport.type(activity, R.id.et_address, "科技园1号");
		activity.findViewById(R.id.tv_startchat).performClick();
		confirmDialog(R.id.rl_confirm);
		// The toast is read right after the confirm click without waiting, so the missing-city
		// check must already have run.
		assertEquals("请选择邮寄城市", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.rl_city).performClick();
		AppTestSupport.waitUntil("the city picker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The picker can start after the click has returned, so the test waits for a
				// started intent before taking it.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent pick = AppTestSupport.nextStarted();
		Activity picker = AppTestSupport.launch(pick);
		((WheelView) picker.findViewById(R.id.id_province)).setCurrentItem(2);
		((WheelView) picker.findViewById(R.id.id_city)).setCurrentItem(1);
		picker.findViewById(R.id.btn_confirm).performClick();
		// RESULT_OK is passed directly here instead of the picker's own result code.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("广东省 , 深圳市", ((TextView) activity.findViewById(R.id.tv_city)).getText().toString());

		AppTestSupport.type(activity, R.id.et_content, "两份");
		activity.findViewById(R.id.tv_startchat).performClick();
		confirmDialog(R.id.rl_confirm);
		dialogShows("物料申领成功");
		// The note typed into et_content is sent as memo, and the address again joins province and
		// city with a space before the street.
		assertTrue(AppTestSupport.logged("saveDoctorMaterial", "address=广东省 深圳市科技园1号", "lookupId=3", "memo=两份", "https"));
	}

	@Test
	public void zlDrugListShowsOneRowPerDrugOfTheDoctor() throws Exception {
		final MedicalRecordListActivity activity = Robolectric.buildActivity(MedicalRecordListActivity.class,
				new Intent().putExtra("patientAccountNo", "p20001")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		AppTestSupport.waitUntil("the rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exactly two adapter rows are expected for patient p20001.
				return list.getAdapter().getCount() == 2;
			}
		});
		// With rows present the empty placeholder stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.empty_rl).getVisibility());

		// Overwriting loginname in the data preferences makes the next list load under an unknown
		// account; that screen gets no patientAccountNo, and an error toast is expected.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("loginname", "nobody").commit();
		Robolectric.buildActivity(MedicalRecordListActivity.class, new Intent()).setup();
		AppTestSupport.toastShows("账号不存在");
	}

	@Test
	public void clinicRecordMapsTheDosageFormToDrugTypeAndProcessWay() throws Exception {
		// Patient goes into the intent through putExtra, so it must be Parcelable or Serializable
		// for that call to compile.
		Patient patient = new Patient();
		patient.setAccountNo("p20001");
		patient.setFullName("张三");
		// zwType is put as the int 2, yet the forwarded intent is read with getStringExtra as "2",
		// so the activity converts it before starting the next screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddClinicRecordActivity.class).putExtra("drugType", "ZY")
				.putExtra("processWay", "1").putExtra("zwType", 2).putExtra("patient", patient);
		AddClinicRecordActivity activity = Robolectric.buildActivity(AddClinicRecordActivity.class, intent).setup().get();
		assertEquals("张三", ((TextView) activity.findViewById(R.id.patient_fullname_et)).getText().toString());
		// With drugType ZY on entry, dosage form 9 starts disabled; choosing form 6 later enables
		// it.
		assertFalse(activity.findViewById(R.id.tv_dosageforms_9).isEnabled());
		activity.findViewById(R.id.btn_submit).performClick();
		// Submitting without a diagnosis gives this toast.
		assertEquals("请输入临床诊断", ShadowToast.getTextOfLatestToast());

		AppTestSupport.type(activity, R.id.patient_diagnosis_et, "脾胃虚弱");
		AppTestSupport.type(activity, R.id.patient_medical_content_et, "纳差乏力一月");
		activity.findViewById(R.id.btn_submit).performClick();
		// getNextStartedActivity removes the intent from the queue, so the second submit's intent
		// is read fresh below.
		Intent zy = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrescribeAdjustZYActivity.class.getName(), zy.getComponent().getClassName());
		assertEquals("ZY", zy.getStringExtra("drugType"));
		assertEquals("1", zy.getStringExtra("processWay"));
		assertEquals("2", zy.getStringExtra("zwType"));
		// The forwarded qty must be 1; 0 is only the fallback if the extra is missing.
		assertEquals(1, zy.getIntExtra("qty", 0));
		assertEquals("脾胃虚弱", zy.getStringExtra("diagnosis"));

		// Picking dosage form 6 changes the target screen, and changes the forwarded drugType and
		// processWay from ZY and 1 to ZCY and 5.
		activity.findViewById(R.id.tv_dosageforms_6).performClick();
		activity.findViewById(R.id.btn_submit).performClick();
		Intent xy = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrescribeXYActivity.class.getName(), xy.getComponent().getClassName());
		assertEquals("ZCY", xy.getStringExtra("drugType"));
		assertEquals("5", xy.getStringExtra("processWay"));
		assertTrue(activity.findViewById(R.id.tv_dosageforms_9).isEnabled());
	}
}
