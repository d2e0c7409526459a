/*
 * Drives four prescription screens under Robolectric against the test server, signed in as d10001
 * with a stored doctor profile that carries a signature picture path. setUp writes a blank JPEG
 * into the cache, and its path is given to the picture screens. Each screen is first submitted
 * incomplete to check its toast, then submitted complete, with the request checked in the server
 * log. confirm presses an alert's positive button and then waits 100 ms through idleFor, so the
 * click's work is done before the next assertion.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Picture and text prescriptions: the pictures go through uploadServlet, the prescription to addPicturePrescription. */
@RunWith(RobolectricTestRunner.class)
public class PicturePrescriptionsTest {

	/**
	 * Absolute path of the JPEG written in setUp, passed to the screens as their picture.
	 */
	private String photo;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		// The doctor profile is stored as JSON under the key doctor plus the account, holding the
		// account and a signature picture path.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10001").putString("IMUserSig_d10001", "sig")
				.putString("doctord10001", "{\"accountNo\":\"d10001\",\"doctorSignPic\":\"/sign/d10001.png\"}").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "prescription.jpg");
		// ImageIO writes a real 300 by 400 JPEG, so the screens receive a decodable image file
		// rather than arbitrary bytes.
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
		photo = file.getAbsolutePath();
	}

	static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(100);
	}

	@Test
	public void pictureAndTextPrescriptionsAreSent() throws Exception {
		PicPrescriptionActivity pic = Robolectric.buildActivity(PicPrescriptionActivity.class, new Intent().putExtra("path", photo)
				.putExtra("patientAccountNo", "p20001").putExtra("drugType", "ZY").putExtra("processWay", "0")).setup().get();
		// processWay 0 with drug type ZY is shown as 饮片 in the processing-way field.
		assertEquals("饮片", ((TextView) pic.findViewById(R.id.tv_processing_way)).getText().toString());
		pic.findViewById(R.id.btn_submit).performClick();
		// Submitting with no quantity stops at the toast that asks for it.
		assertEquals("请输入处方付数", ShadowToast.getTextOfLatestToast());
		AppTestSupport.type(pic, R.id.et_qty, "7");
		AppTestSupport.type(pic, R.id.inquery_fee_tv, "20");
		pic.findViewById(R.id.btn_submit).performClick();
		// The answer comes as an AlertDialog after the request, so the test polls until one
		// appears before reading its message.
		AppTestSupport.waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("处方已提交，等待药师审核", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// Confirming the alert sets RESULT_OK; the picture upload and the prescription, with
		// quantity, processing way and inquiry fee, must both be logged over https.
		assertEquals(Activity.RESULT_OK, shadowOf(pic).getResultCode());
		assertTrue(AppTestSupport.logged("uploadServlet", "picType=prescription", "https"));
		assertTrue(AppTestSupport.logged("addPicturePrescription", "patientAccountNo=p20001", "qty=7", "processingWay=0", "inquiryFee=20", "https"));

		SimplePicturePrescriptionActivity simple = Robolectric.buildActivity(SimplePicturePrescriptionActivity.class,
				new Intent().putExtra("patientAccountNo", "p20002")).setup().get();
		simple.findViewById(R.id.btn_submit).performClick();
		// This screen needs at least one picture; its first grid cell starts CameraActivity for a
		// result, which is answered here with the JPEG path as the path extra.
		assertEquals("请添加至少一张图片", ShadowToast.getTextOfLatestToast());
		ViewGroup grid = (ViewGroup) simple.findViewById(R.id.gv_upload_pic);
		grid.getChildAt(0).findViewById(R.id.iv_icon).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(simple).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		shadowOf(simple).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("path", photo));
		AppTestSupport.type(simple, R.id.cost_et, "30");
		// The memo row opens an edit screen titled for a remark; its result code and intent are
		// passed back exactly as they come.
		simple.findViewById(R.id.memo_rl).performClick();
		ShadowActivity.IntentForResult memo = shadowOf(simple).getNextStartedActivityForResult();
		Activity memoEdit = AppTestSupport.launch(memo.intent);
		assertEquals("请输入备注", AppTestSupport.text(memoEdit, R.id.title_tv));
		AppTestSupport.type(memoEdit, R.id.register_et_validate_code, "饭后服");
		memoEdit.findViewById(R.id.register_btn_code_submit).performClick();
		shadowOf(simple).receiveResult(memo.intent, shadowOf(memoEdit).getResultCode(), shadowOf(memoEdit).getResultIntent());
		simple.findViewById(R.id.btn_submit).performClick();
		// peekNextStartedActivity leaves the intent queued, so nextStarted below can still take
		// the finished page's intent after the poll.
		AppTestSupport.waitUntil("the finished page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
				.getComponent().getClassName().equals(PrescriptionFinishedActivity.class.getName()));
		assertTrue(simple.isFinishing());
		Activity finished = AppTestSupport.launch(AppTestSupport.nextStarted());
		assertTrue(AppTestSupport.texts(finished.getWindow().getDecorView()).contains("药师审核处方后由合作药房配送"));
		assertTrue(AppTestSupport.logged("addPicturePrescription", "patientAccountNo=p20002", "inquiryFee=30", "memo=饭后服", "https"));

		// PicturePrescriptionActivity is only set up, with no interaction, and the poll waits for
		// its request with picPath=picture for p20003.
		Robolectric.buildActivity(PicturePrescriptionActivity.class, new Intent().putExtra("doctorAccountNo", "d10001")
				.putExtra("patientAccountNo", "p20003")).setup();
		AppTestSupport.waitUntil("the request", () -> AppTestSupport.logged("addPicturePrescription", "patientAccountNo=p20003", "picPath=picture"));

		WritePrescriptionActivity write = Robolectric.buildActivity(WritePrescriptionActivity.class,
				new Intent().putExtra("patientAccountNo", "p20001")).setup().get();
		// Empty content still passes through the confirm alert and only then shows the
		// empty-content toast; the second submit, with text typed, finishes the screen.
		write.findViewById(R.id.btn_submit).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("处方内容不可以为空", ShadowToast.getTextOfLatestToast());
		AppTestSupport.type(write, R.id.et_writeprescription_content, "黄芪15g当归10g水煎服");
		write.findViewById(R.id.btn_submit).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		AppTestSupport.waitUntil("the sent prescription", write::isFinishing);
		// A text prescription goes to the same addPicturePrescription endpoint, marked
		// picType=text and carrying the typed content.
		assertTrue(AppTestSupport.logged("addPicturePrescription", "picType=text", "patientAccountNo=p20001", "content=黄芪15g当归10g水煎服", "https"));
	}
}
