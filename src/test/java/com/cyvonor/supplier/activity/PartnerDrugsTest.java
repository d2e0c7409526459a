/*
 * Tests two store flows of the signed-in doctor. In the first, the partner-drug list shows a
 * seeded rejected drug, and a new drug is refused without a name. The same drug is then accepted
 * with a photo from a camera result fed in by hand, shows as pending, and the old drug is removed
 * through its long-press menu; applying to join is then tried twice. In the second, a doctor entry
 * in preferences and a patient row are seeded, a treatment item is added, another item is sent to
 * the patient as a prescription, and the added item is removed.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drugs a doctor brings to the store: partner drugs (PartnerDrugListActivity, NewPartnerDrugActivity, JoinPartnerActivity)
 * and treatment items (ZLDrugListActivity, NewZLDrugActivity). */
@RunWith(RobolectricTestRunner.class)
public class PartnerDrugsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/** Long-presses the row showing text and picks the first entry of its context menu. */
	static void removeRow(ListView list, String text) throws Exception {
		// The menu is found as the latest dialog and cast to AlertDialog, so the long press must
		// be what showed it; child 0 at position 0 reaches the list's click listener as the first
		// entry.
		StoreDrugsTest.row(list, text).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
	}

	@Test
	public void partnerDrugsAreAskedForWithAPictureAndRemoved() throws Exception {
		final PartnerDrugListActivity list = Robolectric.buildActivity(PartnerDrugListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// Row texts in order: name, review status, spec, manufacturer and a supply note.
		assertEquals(Arrays.asList("牛黄降压丸", "未通过", "规格：1.6g*10丸", "厂商：同仁堂", "该药品暂无供货渠道"),
				AppTestSupport.texts(StoreDrugsTest.row(rows, "牛黄降压丸")));
		assertTrue(AppTestSupport.logged("getDoctorPartnerDrugs", "fromAccountNo=d10001", "https"));

		list.findViewById(R.id.tv_startchat).performClick();
		// Kept because the form's result is later delivered to the list keyed by this same intent.
		Intent newDrug = AppTestSupport.nextStarted();
		final NewPartnerDrugActivity form = (NewPartnerDrugActivity) AppTestSupport.launch(newDrug);
		form.findViewById(R.id.save_tv).performClick();
		AppTestSupport.toastShows("请输入药品名称");

		AppTestSupport.type(form, R.id.name_et, "丹参滴丸");
		AppTestSupport.type(form, R.id.spec_et, "27mg*180丸");
		AppTestSupport.type(form, R.id.supplier_et, "天士力");
		form.findViewById(R.id.rl_upload).performClick();
		Intent camera = AppTestSupport.nextStarted();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "box.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real encoded 8×8 JPEG is written, so the picked file is a readable image.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
		// The wait ends when the latest dialog stops showing, which the test takes as the end of
		// the upload.
		AppTestSupport.waitUntil("the upload", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppTestSupport.logged("uploadServlet", "picType=partnerDrug", "file=box.jpg"));
		form.findViewById(R.id.save_tv).performClick();
		StoreDrugsTest.answer("确定提交吗？", R.id.rl_confirm);
		StoreDrugsTest.answer("药品提交成功", R.id.rl_confirm_btn);
		assertTrue(AppTestSupport.logged("addDoctorPartnerDrug", "drugName=丹参滴丸", "manufacturerName=天士力"));

		// The list receives the form's result code with null data, and the new drug is expected
		// right away with pending status.
		shadowOf(list).receiveResult(newDrug, shadowOf(form).getResultCode(), null);
		assertEquals(Arrays.asList("丹参滴丸", "待审核", "规格：27mg*180丸", "厂商：天士力"), AppTestSupport.texts(StoreDrugsTest.row(rows, "丹参滴丸")));
		removeRow(rows, "牛黄降压丸");
		StoreDrugsTest.answer("确定删除吗？", R.id.rl_confirm);
		AppTestSupport.toastShows("删除成功");
		// The row's removal is waited for rather than asserted, because the delete toast can come
		// before the list refresh.
		AppTestSupport.waitUntil("the shorter list", () -> !AppTestSupport.texts(rows).contains("牛黄降压丸"));

		// applying to supply the store: once
		for (String reply : new String[] {"申请已提交，请等待审核", "提交失败"}) {
			// Each pass builds a new screen and sends the same application; isFinishing must be
			// true only when the reply is not the failure toast.
			Activity join = Robolectric.buildActivity(JoinPartnerActivity.class).setup().get();
			join.findViewById(R.id.tv_startchat).performClick();
			StoreDrugsTest.answer("确定提交申请吗？", R.id.rl_confirm);
			AppTestSupport.toastShows(reply);
			assertEquals(!reply.equals("提交失败"), join.isFinishing());
		}
	}

	@Test
	public void treatmentItemsAreAddedSentToAPatientAndRemoved() throws Exception {
		// The doctor entry and the local patient row are seeded before the list opens; the
		// prescription later logs that patient's account and name.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("doctord10001", "{\"accountNo\":\"d10001\",\"name\":\"王医生\"}").commit();
		Patient patient = new Patient();
		patient.setAccountNo("p20001");
		patient.setFullName("张三");
		patient.setMobile("13900000001");
		patient.setSex("男");
		// The database is opened with the same name, version 4 and update listener as the app, so
		// the saved patient is in the database the screens read.
		FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener())
				.save(patient);
		Intent zl = new Intent().putExtra("patientAccountNo", "p20001");
		ZLDrugListActivity list = Robolectric.buildActivity(ZLDrugListActivity.class, zl).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		assertEquals(Arrays.asList("理疗贴", "10贴/盒", "35.0元"), AppTestSupport.texts(StoreDrugsTest.row(rows, "理疗贴")));

		list.findViewById(R.id.tv_startchat).performClick();
		Activity form = AppTestSupport.launch(AppTestSupport.nextStarted());
		AppTestSupport.type(form, R.id.name_et, "拔罐");
		form.findViewById(R.id.save_tv).performClick();
		// With only a name typed, the form asks for the spec.
		AppTestSupport.toastShows("请输入规格");
		AppTestSupport.type(form, R.id.spec_et, "20分钟");
		AppTestSupport.type(form, R.id.price_et, "60");
		form.findViewById(R.id.save_tv).performClick();
		StoreDrugsTest.answer("确定保存治疗项目吗？", R.id.rl_confirm);
		StoreDrugsTest.answer("药品提交成功", R.id.rl_confirm_btn);
		assertTrue(form.isFinishing());

		// The list is rebuilt, not refreshed, so the saved item has to come back from a fresh
		// load.
		list = Robolectric.buildActivity(ZLDrugListActivity.class, zl).setup().get();
		final ListView again = (ListView) list.findViewById(R.id.listview);
		assertEquals(Arrays.asList("拔罐", "20分钟", "60.0元"), AppTestSupport.texts(StoreDrugsTest.row(again, "拔罐")));
		StoreDrugsTest.pick(again, "理疗贴");
		StoreDrugsTest.answer("确定发送治疗处方吗？", R.id.rl_confirm);
		// Picking an item asks to send it as a treatment prescription; the wait ends once the
		// addPrescriptionV2 call is logged with drugType ZL, the patient and the doctor.
		AppTestSupport.waitUntil("the prescription", () -> AppTestSupport.logged("addPrescriptionV2", "drugType=ZL",
				"patientAccountNo=p20001", "fullName=张三", "doctorAccountNo=d10001", "https"));

		removeRow(again, "拔罐");
		StoreDrugsTest.answer("确定删除治疗项目吗？", R.id.rl_confirm);
		AppTestSupport.toastShows("文章删除成功");
		// Removal is checked on the same list right after the toast, with no wait.
		assertFalse(AppTestSupport.texts(again).contains("拔罐"));
		assertTrue(AppTestSupport.logged("delDoctorZLDrugs", "fromAccountNo=d10001"));
	}
}
