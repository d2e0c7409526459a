/*
 * Robolectric tests in which doctor d10002 edits a patient's details, avatar and memo. A screen is
 * opened by launching the intent that the previous screen started for a result. That screen is
 * driven, and its result code and intent are fed back with receiveResult, so each step passes on
 * its result as the app would. The checks read the screens, the request log through
 * AppTestSupport.logged, and the stored patient through AppTestSupport.getPatient.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.kankan.wheel.widget.WheelView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A patient's info (with an avatar) and memo, edited by d10002. */
@RunWith(RobolectricTestRunner.class)
public class PatientInfoTest {

	/**
	 * Waits for the server, then signs in d10002 before any screen is built.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		PatientListTest.signIn("d10002");
	}

	/** Answers the BottomSelectDialogActivity that from started with the option shown as option. */
	static void choose(Activity from, String option) throws Exception {
		ShadowActivity.IntentForResult ask = shadowOf(from).getNextStartedActivityForResult();
		Activity dialog = AppTestSupport.launch(ask.intent);
		PatientGroupsTest.click((ListView) dialog.findViewById(R.id.listview), option);
		shadowOf(from).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** PatientActivity as PatientRecordActivity starts it, for a patient of d10002. */
	static PatientActivity patientPage(String accountNo, String name) throws Exception {
		Intent intent = PatientListTest.byAction(new Intent("com.cyvonor.supplier.activity.patient").putExtra("patientAccountNo", accountNo));
		PatientActivity page = (PatientActivity) AppTestSupport.launch(intent);
		PatientListTest.waitForText("the patient", (TextView) page.findViewById(R.id.tv_patient_name), name);
		return page;
	}

	/**
	 * Fills in name, marriage, place and avatar for p30001, saves, and checks the patient page,
	 * the server's stored record and the request log.
	 */
	@Test
	public void editsAGuestPatientsInfoAndAvatar() throws Exception {
		PatientActivity page = patientPage("p30001", "陈小红");
		page.findViewById(R.id.rl_edit_patient).performClick();
		ShadowActivity.IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		final UpdatePatientInfoActivity edit = (UpdatePatientInfoActivity) AppTestSupport.launch(open.intent);
		// An empty name is refused with a toast before anything is sent.
		AppTestSupport.type(edit, R.id.fullname_et, "");
		edit.findViewById(R.id.tst_updateInfo).performClick();
		AppTestSupport.toastShows("姓名不可以为空");
		AppTestSupport.type(edit, R.id.fullname_et, "陈晓红");
		edit.findViewById(R.id.rl_Marriage).performClick();
		choose(edit, "已婚");

		// the place: provinces and cities from the server, picked on LocationPickActivity
		edit.findViewById(R.id.rl_location).performClick();
		// One shadow serves for every later step of this screen.
		final ShadowActivity shadow = shadowOf(edit);
		// The place picker is started only after the server's province and city lists arrive. peek
		// leaves the intent queued; get then takes it.
		AppTestSupport.waitUntil("the location picker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult where = shadow.getNextStartedActivityForResult();
		// The third province and the second city in the server's lists give 广东省 and 深圳市. The
		// screen joins the two with " , ".
		Activity picker = AppTestSupport.launch(where.intent);
		((WheelView) picker.findViewById(R.id.id_province)).setCurrentItem(2);
		((WheelView) picker.findViewById(R.id.id_city)).setCurrentItem(1);
		picker.findViewById(R.id.btn_confirm).performClick();
		shadow.receiveResult(where.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("广东省 , 深圳市", ((TextView) edit.findViewById(R.id.account_tv_location)).getText().toString());

		// the avatar: album pick, then CropImageActivity's result, uploaded
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// Writes a blank 300 by 200 RGB PNG into the cache directory, to act as the picked photo.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		edit.findViewById(R.id.account_iv_pic).performClick();
		choose(edit, "从相册选择");
		// Choosing the album option starts an ACTION_PICK intent; its result carries the file's
		// URI.
		ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Returning the picked file starts the crop screen, whose confirmed result starts the
		// upload.
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		Activity cropper = AppTestSupport.launch(crop.intent);
		cropper.findViewById(R.id.btn_crop_confirm).performClick();
		shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		AppTestSupport.toastShows("头像上传服务器成功");
		// The upload names the patient's account.
		assertTrue(AppTestSupport.logged("uploadServlet", "fromAccountNo=p30001"));

		// Saving finishes the screen after the server answers, so the test waits for it.
		edit.findViewById(R.id.tst_updateInfo).performClick();
		AppTestSupport.waitUntil("the saved info", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// The edit screen's result updates name and marriage on the patient page.
		shadowOf(page).receiveResult(open.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("陈晓红", ((TextView) page.findViewById(R.id.tv_patient_name)).getText().toString());
		assertEquals("已婚", ((TextView) page.findViewById(R.id.account_tv_marriage)).getText().toString());
		JSONObject stored = AppTestSupport.getPatient("p30001");
		assertEquals("陈晓红", stored.getString("fullName"));
		assertEquals("深圳市", stored.getString("cityName"));
		// The "https" entry in the log check shows this request went over https.
		assertTrue(AppTestSupport.logged("updatePatientInfo", "fullName=陈晓红", "https"));
		assertTrue(stored.getString("pic").startsWith("http://image.app.example/upload/"));
	}

	/**
	 * Both pickers are cancelled with no result data; the form must take the null intents and
	 * still let the place row be tapped again.
	 */
	@Test
	public void backingOutOfThePickersKeepsTheFormUsable() throws Exception {
		// opened as PatientActivity opens it (p30002 may be deleted by PatientListTest by now)
		Patient patient = new Patient();
		// The Patient is built by hand with the guest flag set and passed as the patient and
		// account extras.
		patient.setAccountNo("p30002");
		patient.setFullName("周大伟");
		patient.setGuest(1);
		UpdatePatientInfoActivity edit = (UpdatePatientInfoActivity) AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(),
				UpdatePatientInfoActivity.class).putExtra("patient", patient).putExtra("account", "p30002"));
		final ShadowActivity shadow = shadowOf(edit);
		// back on the picture-source dialog: no result data
		edit.findViewById(R.id.account_iv_pic).performClick();
		// Cancelling with null data is what the picture-source dialog returns when backed out of.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// the place picker cancelled: the row can be tapped again
		edit.findViewById(R.id.rl_location).performClick();
		AppTestSupport.waitUntil("the location picker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The place row is still enabled after the picker is cancelled.
		assertTrue(edit.findViewById(R.id.rl_location).isEnabled());
	}

	/**
	 * The memo is saved twice: from the patient page's memo screen, then from the memo and tags
	 * screen. Each save is checked on the server.
	 */
	@Test
	public void editsAPatientsMemo() throws Exception {
		// on the patient's page (EditActivity)
		PatientActivity page = patientPage("p30003", "郑一");
		page.findViewById(R.id.rl_memo).performClick();
		ShadowActivity.IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		final EditActivity edit = (EditActivity) AppTestSupport.launch(open.intent);
		// The same screen serves other edits; its title shows it opened for the memo.
		assertEquals("修改备注", ((TextView) edit.findViewById(R.id.title_tv)).getText().toString());
		// The memo text goes into the field with id register_et_validate_code.
		AppTestSupport.type(edit, R.id.register_et_validate_code, "按时服药");
		edit.findViewById(R.id.register_btn_code_submit).performClick();
		AppTestSupport.waitUntil("the memo", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// The memo comes back to the patient page as the "memo" extra of the result.
		assertEquals("按时服药", shadowOf(edit).getResultIntent().getStringExtra("memo"));
		assertTrue(AppTestSupport.logged("updatePatientInfo", "patientAccountNo=p30003", "memo=按时服药"));
		assertEquals("按时服药", AppTestSupport.getPatient("p30003").getString("memo"));

		// on the record's memo and tags screen (UpdatePatientMemoTagActivity)
		Patient patient = new Patient();
		patient.setAccountNo("p30003");
		patient.setMemo("按时服药");
		final UpdatePatientMemoTagActivity memo = (UpdatePatientMemoTagActivity) AppTestSupport.launch(
				new Intent(RuntimeEnvironment.getApplication(), UpdatePatientMemoTagActivity.class).putExtra("patient", patient));
		// With no tags on the patient, the tags row shows 添加标签.
		assertEquals("添加标签", ((TextView) memo.findViewById(R.id.tv_tags)).getText().toString());
		AppTestSupport.type(memo, R.id.et_memo, "每月复查");
		memo.findViewById(R.id.save_tv).performClick();
		// Saving asks for confirmation first; the save starts only after rl_confirm is tapped.
		assertEquals("确定更新患者备注吗？", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// Success shows as a dialog once the server has answered, so the test polls for it.
		AppTestSupport.waitUntil("the saved memo", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "保存成功".equals(AppTestSupport.dialogText());
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		// Confirming the success dialog finishes the screen.
		assertTrue(memo.isFinishing());
		assertEquals("每月复查", AppTestSupport.getPatient("p30003").getString("memo"));
	}
}
