/*
 * Exercises two patient-report flows under Robolectric against the test server, with doctor d10001
 * signed in. The first builds PatientReportActivity as a patient reporting to doctor d10002. It
 * attaches a gallery picture through the option picker, confirms sending, and then checks the IM
 * conversation and the logged upload and record calls. The second loads ReportToDoctorActivity,
 * confirms one report from the list and rejects the other from its detail screen. It then uses a
 * second list that still holds both reports to check that an already handled report stays in place
 * and shows a toast. Activity results are passed between screens by hand with receiveResult.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatientReportsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void reportWithAPictureIsRecordedAndSentToTheDoctor() throws Exception {
		// Robolectric reports permissions as denied unless granted, so camera and storage are
		// granted before the screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Patient patient = new Patient();
		patient.setAccountNo("d10001");
		patient.setFullName("吴大夫");
		patient.setSex("男");
		patient.setAge(41);
		patient.setMarriage("已婚");
		// As RegisterCompleteActivity starts it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientReportActivity.class).putExtra("patient", patient)
				.putExtra("doctorAccountNo", "d10002");
		PatientReportActivity activity = Robolectric.buildActivity(PatientReportActivity.class, intent).setup().get();
		// The info line joins name, sex, age with the 岁 suffix, and marriage, separated by commas.
		assertEquals("吴大夫,男,41岁,已婚", ((TextView) activity.findViewById(R.id.tv_patient_info)).getText().toString());

		activity.findViewById(R.id.rl_upload_pic).performClick();
		Intent select = AppTestSupport.nextStarted();
		Activity picker = AppTestSupport.launch(select);
		ListView options = (ListView) picker.findViewById(R.id.listview);
		assertEquals(Arrays.asList("拍照", "从相册选择"), AppTestSupport.texts(options));
		// Position 1 is the album option, so the next activity started is a pick intent rather
		// than the camera.
		options.performItemClick(options.getChildAt(1), 1, 1);
		shadowOf(activity).receiveResult(select, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery answer has to point at a real file; a few bytes are written, and the file
		// name is what the upload log is matched on later.
		File photo = new File(activity.getCacheDir(), "prescription.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {1, 2, 3, 4});
		}
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_selected_pic).getVisibility());

		activity.findViewById(R.id.tv_save).performClick();
		assertEquals("确定发送给医生吗？", AppTestSupport.dialogText());
		// The send confirmation is a custom dialog, so its confirm view is clicked rather than a
		// standard button.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		final List<TIMMessage> sent = new ArrayList<TIMMessage>();
		AppTestSupport.waitUntil("the picture sent to the doctor", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getMessage answers through a callback, so each poll copies the latest message of
				// the C2C conversation with d10002 into sent, and the poll ends once one is there;
				// onError leaves sent as it was.
				TIMManager.getInstance().getConversation(TIMConversationType.C2C, "d10002").getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
					@Override
					public void onError(int code, String desc) {
					}

					@Override
					public void onSuccess(List<TIMMessage> messages) {
						sent.clear();
						sent.addAll(messages);
					}
				});
				return !sent.isEmpty();
			}
		});
		// The first element of the newest message must be an image whose path is the file picked
		// from the gallery.
		assertEquals(photo.getPath(), ((TIMImageElem) sent.get(0).getElement(0)).getPath());
		assertTrue(AppTestSupport.logged("uploadServlet", "file=prescription.png", "https"));
		// The upload and the record request are both checked in the server log, and the record
		// must name d10001 as the sender.
		assertTrue(AppTestSupport.logged("addMedicalRecordByPatient", "fromAccountNo=d10001", "fullName=吴大夫"));
	}

	/**
	 * Reads the name view of each row currently attached to the list, so only rows that are laid
	 * out count, unlike the adapter count used later.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.patient_fullName)).getText().toString());
		}
		return out;
	}

	@Test
	public void reportsAreConfirmedFromTheListAndRejectedFromTheDetail() throws Exception {
		// With an unknown login name stored, the screen shows the not-found toast; the real
		// account is then stored again for the rest of the test.
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
		data.edit().putString("loginname", "nobody").commit();
		Robolectric.buildActivity(ReportToDoctorActivity.class).setup();
		AppTestSupport.toastShows("账号不存在");
		data.edit().putString("loginname", "d10001").commit();

		final ReportToDoctorActivity activity = Robolectric.buildActivity(ReportToDoctorActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		// a second list, left open while the first handles the reports
		final ListView stale = (ListView) Robolectric.buildActivity(ReportToDoctorActivity.class).setup().get().findViewById(R.id.listview);
		AppTestSupport.waitUntil("the reports", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both lists must show the two reports before anything is handled, so the second
				// one still holds them afterwards.
				return names(list).size() == 2 && names(stale).size() == 2;
			}
		});
		assertEquals(Arrays.asList("王五", "李四"), names(list));
		assertTrue(AppTestSupport.texts(list.getChildAt(0)).containsAll(Arrays.asList("13900000003", "2024-03-12", "冠心病")));

		// pay_btn on a row confirms that report: the log must show report 801 with status 1, and
		// the row must leave the list.
		list.getChildAt(0).findViewById(R.id.pay_btn).performClick();
		AppTestSupport.waitUntil("the confirmed report gone", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return names(list).equals(Arrays.asList("李四"));
			}
		});
		assertTrue(AppTestSupport.logged("confirmReportToDoctor", "reportId=801", "reportStatus=1"));

		// After the confirm only one report remains, at position 0, so this opens the detail of
		// the report whose reject is later logged as 802.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detailIntent = AppTestSupport.nextStarted();
		final Activity detail = AppTestSupport.launch(detailIntent);
		assertEquals(Arrays.asList("李四", "13900000002", "2024-03-15", "慢性胃炎", "门诊就诊后报到"), Arrays.asList(
				text(detail, R.id.tv_report_name), text(detail, R.id.tv_report_mobile), text(detail, R.id.tv_report_visitDate),
				text(detail, R.id.tv_report_diagnosis), text(detail, R.id.et_report_content)));
		detail.findViewById(R.id.btn_reject_report).performClick();
		// The reject asks through a standard AlertDialog; its positive button sends status 2 and
		// the detail finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil("the detail closed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertTrue(AppTestSupport.logged("confirmReportToDoctor", "reportId=802", "reportStatus=2"));
		// Handing the detail's result back makes the list drop the rejected report, which leaves
		// the adapter empty; the first broadcast sent must carry action.cancelRead.
		shadowOf(activity).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("action.cancelRead", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// reports that were handled meanwhile: the server says so, and they stay where they are
		stale.getChildAt(0).findViewById(R.id.pay_btn).performClick();
		// The stale list still offers report 801, which is already confirmed; the answer is the
		// already-handled toast, and both rows stay listed.
		AppTestSupport.toastShows("该报到已处理");
		assertEquals(Arrays.asList("王五", "李四"), names(stale));
		// The same detail intent is launched again, for the report that is already rejected.
		final Activity again = AppTestSupport.launch(detailIntent);
		again.findViewById(R.id.btn_reject_report).performClick();
		// Toasts are cleared before confirming, so the check below sees the toast of this reject
		// and not one left from earlier; the detail must stay open.
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.toastShows("该报到已处理");
		assertFalse(again.isFinishing());
	}

}
