/*
 * Robolectric tests of the referral and consult screens, run against the server that
 * AppTestSupport.waitForServer waits for, with setUp signing in as d10001 before every test. The
 * first test goes from the intro screen to the consult request and checks that submitting without
 * a patient is refused. The second fills a referral request with a picture, submits it, and checks
 * the logged requests and the detail of record 7002. The third opens the pending record 7001,
 * accepts it and checks the status change. The detail helper opens a record by id and returns only
 * after the record has loaded.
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
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReferralsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		// Every test here acts as account d10001.
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Clicks a button by id in the latest dialog Robolectric has recorded, so call it only after
	 * that dialog has been shown; in these tests rl_confirm answers a question and rl_confirm_btn
	 * dismisses a result.
	 */
	private static void confirmDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/**
	 * Opens the detail screen with only the record id as an extra and returns once tv_fullName is
	 * non-empty, which the test takes as the sign that the record has been loaded.
	 */
	private static Activity detail(String referralRecordId) throws Exception {
		// As the IM message of a referral (CustomMessage) starts it.
		final Activity activity = Robolectric.buildActivity(ReferralRecordDetailActivity.class,
				new Intent().putExtra("referralRecordId", referralRecordId)).setup().get();
		AppTestSupport.waitUntil("the referral", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !text(activity, R.id.tv_fullName).isEmpty();
			}
		});
		return activity;
	}

	@Test
	public void introShowsTheTipsAndOpensTheRequestWhichNeedsAPatient() throws Exception {
		// recordType "1" picks the consult variant, so the request screen opened from here is
		// titled 会诊申请 (consult request); "0" in the next test gives 转诊申请 (referral request).
		Intent intent = new Intent().putExtra("toAccountNo", "d10002").putExtra("toDoctorName", "刘医生").putExtra("recordType", "1");
		Activity intro = Robolectric.buildActivity(ReferralRecordIntroActivity.class, intent).setup().get();
		waitForText(intro, R.id.tv_description, "转诊或会诊前请先与对方医生沟通");
		// The tips list is a heading followed by one line for referral and one for consult, and
		// the consult line mentions the doctor's service fee.
		assertEquals(Arrays.asList("说明:", "转诊：将患者转给更合适的医生继续诊疗", "会诊：邀请医生共同诊疗，需填写医生服务费"),
				AppTestSupport.texts(intro.findViewById(R.id.lv_tips)));

		// Tapping save on the intro opens the request screen and finishes the intro itself.
		intro.findViewById(R.id.save_tv).performClick();
		Activity add = AppTestSupport.launch(AppTestSupport.nextStarted());
		assertTrue(intro.isFinishing());
		assertEquals("会诊申请", text(add, R.id.chat_tv_tousername));
		assertEquals("刘医生", text(add, R.id.tv_doctor_name));
		// No patient has been chosen, so submitting stops at the dialog 请选择患者 (please choose a
		// patient).
		add.findViewById(R.id.save_tv).performClick();
		assertEquals("请选择患者", AppTestSupport.dialogText());
	}

	@Test
	public void referralWithAPictureIsSentToTheOtherDoctor() throws Exception {
		// CAMERA is granted before the picture slot is tapped, and the test expects that tap to
		// start CameraActivity as the next intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// As DoctorFriendDetailActivity hands it on for a recommended doctor.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferralRecordAddActivity.class).putExtra("toAccountNo", "d10002")
				.putExtra("toDoctorName", "刘医生").putExtra("recordType", "0").putExtra("patientAccountNo", "p20003")
				.putExtra("actualPatientInfo", "").putExtra("actualPatientId", "").putExtra("fromType", "patient");
		ReferralRecordAddActivity add = Robolectric.buildActivity(ReferralRecordAddActivity.class, intent).setup().get();
		assertEquals("转诊申请", text(add, R.id.chat_tv_tousername));
		assertEquals("转诊医生", text(add, R.id.tv_doctor_name_tip));
		((GridView) add.findViewById(R.id.gv_upload_pic)).getChildAt(0).findViewById(R.id.iv_icon).performClick();
		// The first grid cell's icon launches the camera screen, and its intent is kept so it can
		// be answered below.
		Intent camera = AppTestSupport.nextStarted();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// The file only needs to exist under the name ecg.png, because the upload log check below
		// looks for that name.
		File photo = new File(add.getCacheDir(), "ecg.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {1, 2, 3, 4});
		}
		// Replies as the camera would, passing the photo's path in the "path" extra, which is how
		// the request screen gets the picture to upload.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
		AppTestSupport.type(add, R.id.et_chief, "心电图提示ST段压低，建议上级医院进一步检查");
		add.findViewById(R.id.save_tv).performClick();
		// Submitting asks 确定提交吗？ (submit?), and only rl_confirm sends the request.
		assertEquals("确定提交吗？", AppTestSupport.dialogText());
		confirmDialog(R.id.rl_confirm);
		final ReferralRecordAddActivity sent = add;
		// The request screen finishing marks that the submission has returned, so the log checks
		// below run only after that.
		AppTestSupport.waitUntil("the request sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sent.isFinishing();
			}
		});
		// The add call must carry the typed text as content, plus the patient, the recordType and
		// the receiving doctor taken from the intent.
		assertTrue(AppTestSupport.logged("addReferralRecord", "content=心电图提示ST段压低，建议上级医院进一步检查", "patientAccountNo=p20003",
				"recordType=0", "toAccountNo=d10002"));
		// The picture is sent as a separate upload with picType medicalRecord.
		assertTrue(AppTestSupport.logged("uploadServlet", "file=ecg.png", "picType=medicalRecord", "https"));

		// Record 7002 must show one picture and the pending status 待处理 with its bottom menu
		// hidden, whereas pending record 7001 below shows the menu.
		Activity detail = detail("7002");
		assertEquals("转诊单详情", text(detail, R.id.tv_page_title));
		assertEquals("王五  男  67岁", text(detail, R.id.tv_fullName));
		assertEquals("待处理", text(detail, R.id.tv_status_name));
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.rl_pic)).getChildCount());
		assertEquals(View.GONE, detail.findViewById(R.id.ll_bottom_menu).getVisibility());
	}

	@Test
	public void receivingDoctorAcceptsAReferral() throws Exception {
		// 7001 is a pending referral that d10001 can act on, so the bottom menu with 同意转诊 (accept
		// referral) is visible.
		Activity activity = detail("7001");
		assertEquals("患者胸闷反复发作，建议心内科进一步诊治", text(activity, R.id.tv_content));
		assertEquals(Arrays.asList("王五  男  67岁", "待处理"), Arrays.asList(text(activity, R.id.tv_fullName), text(activity, R.id.tv_status_name)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_menu).getVisibility());
		assertEquals("同意转诊", text(activity, R.id.tv_accept));

		// rl_complete holds the accept action, and it first asks 您确定同意转诊吗？ (accept this
		// referral?).
		activity.findViewById(R.id.rl_complete).performClick();
		assertEquals("您确定同意转诊吗？", AppTestSupport.dialogText());
		confirmDialog(R.id.rl_confirm);
		// After the confirm, the answer comes back asynchronously: the result dialog 转诊成功 must
		// appear before its own button can be pressed.
		AppTestSupport.waitUntil("the result", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "转诊成功".equals(AppTestSupport.dialogText());
			}
		});
		confirmDialog(R.id.rl_confirm_btn);
		assertTrue(AppTestSupport.logged("getReferralRecordDetail", "referralRecordId=7001", "https"));
		// Accepting sends status=1 for the record.
		assertTrue(AppTestSupport.logged("updateReferralRecordStatus", "referralRecordId=7001", "status=1", "https"));
		// The menu hides on the open screen, and a freshly opened detail reads the status 已同意
		// (accepted) back from the server.
		assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_menu).getVisibility());
		assertEquals("已同意", text(detail("7001"), R.id.tv_status_name));
	}
}
