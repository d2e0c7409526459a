/*
 * Drives the inquiry sheet screens for doctor d10001. The tests pick a common sheet and send it to
 * patient p20001, show a filled sheet, file a medicine request with two camera pictures and
 * confirm it, and reject a paid medicine request. Screens are built from the intents that other
 * screens would start. Results are checked in view text, dialogs, toasts and the server's request
 * log. dialogShows and confirmDialog work as a pair: rl_confirm answers a yes/no question and
 * rl_confirm_btn closes a message, both on the latest dialog only.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static com.cyvonor.supplier.activity.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cyvonor.util.WebRequestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InquirySheetsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Waits until the latest dialog's text equals text exactly; the answers to requests open such
	 * message dialogs after a delay.
	 */
	private static void dialogShows(final String text) throws Exception {
		AppTestSupport.waitUntil("the dialog " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(AppTestSupport.dialogText());
			}
		});
	}

	/**
	 * Acts only on ShadowDialog's latest dialog, so it must be called right after the dialog it is
	 * meant to answer.
	 */
	private static void confirmDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void commonSheetIsPickedAndSentToThePatient() throws Exception {
		DoctorInquirySheetActivity activity = Robolectric.buildActivity(DoctorInquirySheetActivity.class,
				new Intent().putExtra("patientAccountNo", "p20001")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		// Waits until exactly two rows are laid out, the two sheets named on the next line.
		AppTestSupport.waitUntil("the sheets", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		});
		assertEquals(Arrays.asList("高血压初诊问诊单", "糖尿病复诊问诊单"), AppTestSupport.texts(list));
		// Starting without a picked sheet shows the 请选择物料 prompt, which is closed before a row is
		// picked.
		activity.findViewById(R.id.tv_startchat).performClick();
		assertEquals("请选择物料", AppTestSupport.dialogText());
		confirmDialog(R.id.rl_confirm_btn);

		// Row 0, the first sheet, is picked; its sheetId=1 shows up in the send request checked at
		// the end.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity send = AppTestSupport.launch(AppTestSupport.nextStarted());
		assertEquals("高血压初诊问诊单", text(send, R.id.title_tv));
		send.findViewById(R.id.tv_startchat).performClick();
		assertEquals("确定发送问诊单给患者吗？", AppTestSupport.dialogText());
		// After the yes, the success message arrives in a second dialog, and closing it finishes
		// the send screen.
		confirmDialog(R.id.rl_confirm);
		dialogShows("问诊单发送成功");
		confirmDialog(R.id.rl_confirm_btn);
		assertTrue(send.isFinishing());
		assertTrue(AppTestSupport.logged("sendInquirySheet", "fromAccountNo=d10001", "patientAccountNo=p20001", "sheetId=1"));
	}

	@Test
	public void patientsSheetShowsTheFamilyMembersHistory() throws Exception {
		// Without medicalRecordId the screen loads nothing and only shows the not-found toast.
		Robolectric.buildActivity(InquiryDetailActivity.class, new Intent()).setup();
		assertEquals("问诊单不存在", ShadowToast.getTextOfLatestToast());

		// As the IM message of a filled sheet (CustomMessage) starts it.
		Activity activity = Robolectric.buildActivity(InquiryDetailActivity.class, new Intent().putExtra("medicalRecordId", "9003")).setup().get();
		waitForText(activity, R.id.tv_patient_name, "李四");
		// The expected info line begins with a space before the sex.
		assertEquals(" 女 32岁 已婚", text(activity, R.id.tv_patient_info));
		assertEquals("慢性胃炎", text(activity, R.id.tv_anamnesis));
		assertEquals("磺胺类过敏", text(activity, R.id.tv_medicalHistory));
		assertEquals("胃脘胀痛半月，饭后明显", text(activity, R.id.tv_chiefComplain));
	}

	@Test
	public void medicineRequestWithTwoPicturesIsConfirmedAfterTheChiefComplaint() throws Exception {
		// CAMERA is granted up front, so tapping a picture slot below leads straight to
		// CameraActivity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// As PrescribeXYActivity starts the record screen for a medicine request.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedicalRecordEditActivity.class).putExtra("diagnosis", "慢性胃炎")
				.putExtra("actualPatientId", "503").putExtra("doctorAccountNo", "d10001").putExtra("fromPage", "medicalInquiry")
				.putExtra("backToPage", "").putExtra("dataJson", "[{\"drugId\":\"D3001\",\"qty\":1}]");
		MedicalRecordEditActivity record = Robolectric.buildActivity(MedicalRecordEditActivity.class, intent).setup().get();
		assertEquals("开药申请", text(record, R.id.tv_order_type));
		// Saving with no chief complaint opens a dialog; the complaint is typed only after that
		// dialog is closed.
		record.findViewById(R.id.save_tv).performClick();
		assertEquals("请输入病情主诉", AppTestSupport.dialogText());
		confirmDialog(R.id.rl_confirm_btn);
		AppTestSupport.type(record, R.id.et_chief, "胃痛反酸一周，想续开奥美拉唑");
		// Two slots are filled in turn. The grid is read again after a short idle on each pass,
		// because slot i is used only after picture i-1 has been added.
		for (int i = 0; i < 2; i++) {
			GridView pics = (GridView) record.findViewById(R.id.gv_upload_pic);
			AppTestSupport.idleFor(100);
			pics.getChildAt(i).findViewById(R.id.iv_icon).performClick();
			Intent camera = AppTestSupport.nextStarted();
			assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
			File photo = new File(record.getCacheDir(), "tongue" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(photo)) {
				// The last byte is the pass number, so the two files differ; the end of the test
				// checks that the server kept two distinct pictures.
				out.write(new byte[] {1, 2, 3, (byte) i});
			}
			// The camera result hands back the file's path in the path extra.
			shadowOf(record).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
		}
		record.findViewById(R.id.save_tv).performClick();

		// Saving uploads the pictures before it starts the confirm screen, whose intent carries
		// the uploaded paths as pic1 and pic2.
		AppTestSupport.waitUntil("the uploads", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent next = AppTestSupport.nextStarted();
		assertEquals(MedicalInquiryConfirmActivity.class.getName(), next.getComponent().getClassName());
		final Activity confirm = AppTestSupport.launch(next);
		waitForText(confirm, R.id.tv_doctor_name, "王医生");
		waitForText(confirm, R.id.tv_patient_info, "李四,女,32岁,已婚");
		assertEquals("30.0元", text(confirm, R.id.tv_price));
		assertEquals("市第一人民医院 心内科", text(confirm, R.id.tv_hospital_info));
		assertEquals("胃痛反酸一周，想续开奥美拉唑", text(confirm, R.id.tv_chiefComplain));
		assertEquals("正常、异常、备孕中", text(confirm, R.id.tv_gan));
		assertTrue(AppTestSupport.texts(confirm.findViewById(R.id.lv_reward)).contains("医生确认后药品将快递到家"));

		confirm.findViewById(R.id.tv_submit).performClick();
		assertEquals("确定提交开药申请吗？", AppTestSupport.dialogText());
		confirmDialog(R.id.rl_confirm);
		dialogShows("提交成功");
		confirmDialog(R.id.rl_confirm_btn);
		assertEquals(IndexActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		// The order must carry the same pic1 and pic2 that the confirm screen was given, plus an
		// empty pic3 for the unused third slot.
		assertTrue(AppTestSupport.logged("addMedicineInquiryOrder", "actualPatientId=503", "chiefComplain=胃痛反酸一周，想续开奥美拉唑",
				"diagnosis=慢性胃炎", "doctorAccountNo=d10001", "pic1=" + next.getStringExtra("pic1"), "pic2=" + next.getStringExtra("pic2"), "pic3=", "https"));

		// the order's medical record keeps both uploaded pictures
		Map<String, String> params = new HashMap<String, String>();
		params.put("patientAccountNo", "p20002");
		params.put("actualPatientId", "503");
		JSONArray records = new JSONObject(WebRequestUtils.getInstance(confirm).synPost(
				"http://m.clinic-app.example/gateway/getPatientMedicalRecordsV2.action", params)).getJSONArray("medicalRecords");
		JSONObject stored = null;
		// The last record whose chief complaint matches is kept; if none matches, stored stays
		// null and the next line fails.
		for (int i = 0; i < records.length(); i++) {
			stored = records.getJSONObject(i).getString("chiefComplain").equals("胃痛反酸一周，想续开奥美拉唑") ? records.getJSONObject(i) : stored;
		}
		// Both pictures must be full upload URLs on the image host and must differ, so neither
		// upload was lost or stored twice.
		assertTrue(stored.getString("pic1").startsWith("http://image.app.example/upload/"));
		assertTrue(stored.getString("pic2").startsWith("http://image.app.example/upload/"));
		assertTrue(!stored.getString("pic1").equals(stored.getString("pic2")));
	}

	@Test
	public void doctorRejectsAPaidMedicineRequest() throws Exception {
		// Without medicalRecordId this screen also only shows its not-found toast.
		Robolectric.buildActivity(MedicineInquiryDetailActivity.class, new Intent()).setup();
		assertEquals("开药问诊单不存在", ShadowToast.getTextOfLatestToast());

		// As the IM message of a medicine request (CustomMessage) starts it.
		Intent intent = new Intent().putExtra("medicalRecordId", "9003").putExtra("orderNo", "M202403100001")
				.putExtra("patientAccountNo", "p20002").putExtra("diagnosis", "");
		final MedicineInquiryDetailActivity activity = Robolectric.buildActivity(MedicineInquiryDetailActivity.class, intent).setup().get();
		// The status text is filled in only after the record loads, so it is awaited before the
		// other fields are read.
		waitForText(activity, R.id.tv_status, "待医生确认");
		assertEquals("李四,女,32岁,已婚", text(activity, R.id.tv_patient_name));
		assertEquals("胃脘胀痛半月，饭后明显", text(activity, R.id.tv_chiefComplain));
		assertEquals("无、异常、备孕中", text(activity, R.id.tv_other));
		GridView drugs = (GridView) activity.findViewById(R.id.gv_drugs);
		// There is a single drug row. getView is called directly so its texts can be read without
		// laying out the grid.
		assertEquals(1, drugs.getAdapter().getCount());
		assertTrue(AppTestSupport.texts(drugs.getAdapter().getView(0, null, drugs)).containsAll(Arrays.asList("奥美拉唑肠溶胶囊", "2盒")));

		activity.findViewById(R.id.tv_reject).performClick();
		assertEquals("确定拒绝开药吗？", AppTestSupport.dialogText());
		confirmDialog(R.id.rl_confirm);
		dialogShows("已拒绝开药");
		confirmDialog(R.id.rl_confirm_btn);
		assertTrue(activity.isFinishing());

		// A fresh screen built from the same intent reads the status back from the server, so the
		// rejection must have been stored; rl_status is then visible.
		Activity again = Robolectric.buildActivity(MedicineInquiryDetailActivity.class, intent).setup().get();
		waitForText(again, R.id.tv_status, "已拒绝开药");
		assertEquals(View.VISIBLE, again.findViewById(R.id.rl_status).getVisibility());
	}
}
