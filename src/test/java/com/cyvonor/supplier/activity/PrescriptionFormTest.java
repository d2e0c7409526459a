/*
 * Drives a prescription from the form to the end page, screen by screen. Activities are built from
 * Intents, and every activity started for a result is answered with receiveResult, because
 * Robolectric does not run the started screen. The first test needs the patients tab to store the
 * doctor's patients in the local database before the patient pick can list them. It also needs a
 * diagnosis and a patient set before confirm leads to the preview. The other two tests cover the
 * herbal fee path and the send screens on their own.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A prescription by form: PrescriptionAddActivity, the patient pick, preview with signature, sending and the end page. */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionFormTest {

	/**
	 * Waits for the server and signs in as d10001, the doctor account whose requests the log
	 * checks below expect.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Builds a drug row with the unit fixed to 盒. Price and quantity feed the total the form
	 * shows.
	 */
	private static Drug drug(String drugId, String name, double price, int qty) {
		Drug d = new Drug();
		d.setDrugId(drugId);
		d.setDrugName(name);
		d.setUnitPrice(price);
		d.setUnit("盒");
		d.setQty(qty);
		return d;
	}

	@Test
	public void readyMadeMedicineForAPickedPatientGoesToThePreview() throws Exception {
		// the patients tab keeps the doctor's patients on the phone, where the patient pick reads them
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		((ViewGroup) index.findViewById(R.id.ll_tabs)).getChildAt(1).performClick();
		// Opens the app's database file by name and polls until at least three patients of d10001
		// are stored. Without them the pick below would have no rows.
		final FinalDb db = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
		AppTestSupport.waitUntil("the stored patients", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return db.findAllByWhere(Patient.class, "doctorAccountNo='d10001'").size() >= 3;
			}
		});

		ArrayList<Drug> drugs = new ArrayList<Drug>();
		// Two ready-made medicines: 25.0 × 2 + 18.0 × 1 = 68.0, the total expected on the form and
		// again on the preview.
		drugs.add(drug("301", "六味地黄丸", 25.0, 2));
		drugs.add(drug("303", "连花清瘟胶囊", 18.0, 1));
		Activity add = Robolectric.buildActivity(PrescriptionAddActivity.class, new Intent().putExtra("drugType", "ZCY")
				.putExtra("processingWay", -1).putExtra("isNew", true).putExtra("selectDrugFrist", true).putExtra("drugList", drugs)).setup().get();
		waitForText((TextView) add.findViewById(R.id.tv_total_price), "药费合计:68.0元");
		assertTrue(AppTestSupport.logged("calPrescription", "doctorAccountNo=d10001", "drugType=ZCY", "https"));
		// The first confirm has no diagnosis, so a prompt dialog opens. Confirming it must start
		// DoctorDiagnosisActivity for a result.
		add.findViewById(R.id.rl_prescription_confirm).performClick();
		assertEquals("请选择诊断病名", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		Intent diagnosis = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(DoctorDiagnosisActivity.class.getName(), diagnosis.getComponent().getClassName());
		// Answers the diagnosis screen with 感冒, which reaches the addPrescriptionV2 request at the
		// end.
		shadowOf(add).receiveResult(diagnosis, Activity.RESULT_OK, new Intent().putExtra("selectedDisgnosis", "感冒"));

		add.findViewById(R.id.tv_pick_patient).performClick();
		Intent pickIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		// The pick is launched from the Intent the form started, and a tap on the patient's row
		// raises a question naming that patient.
		Activity pick = AppTestSupport.launch(pickIntent);
		AppTestSupport.clickRow((ListView) pick.findViewById(R.id.patient_list), "张三");
		AppTestSupport.waitUntil("the question", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "发送处方给：张三？".equals(AppTestSupport.dialogText());
			}
		});
		// Confirming the question sets the pick's result. It is copied back to the form by hand,
		// and the mobile number filled in shows that the chosen patient arrived.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		shadowOf(add).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertEquals("13900000001", ((TextView) add.findViewById(R.id.et_mobile)).getText().toString());
		assertTrue(AppTestSupport.logged("getDoctorActualPatients", "doctorAccountNo=d10001", "patientAccountNo=p20001", "https"));

		// With diagnosis and patient both set, confirm now goes to the preview, and the stock
		// check must have been logged on the way.
		add.findViewById(R.id.rl_prescription_confirm).performClick();
		Intent preview = AppTestSupport.startedForResult(add);
		assertEquals(PrescriptionPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(AppTestSupport.logged("checkDrugStock", "fromAccountNo=d10001", "drugType=ZCY"));

		// the preview: no signature saved yet, so the signature screen first
		final Activity shown = AppTestSupport.launch(preview);
		// The preview repeats the picked patient's details and the same 68.0 total computed on the
		// form.
		assertEquals("张三,男,45岁,13900000001", ((TextView) shown.findViewById(R.id.tv_patient_info)).getText().toString());
		assertEquals("68.0元", ((TextView) shown.findViewById(R.id.tv_totalPrice)).getText().toString());
		shown.findViewById(R.id.rl_prescription_send).performClick();
		Intent sign = AppTestSupport.startedForResult(shown);
		assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
		// An answer carrying no picture path is refused with a toast, and the preview stays open.
		// The same signature Intent is then answered again with a path, and that answer sends the
		// prescription.
		shadowOf(shown).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("doctorSignPic", ""));
		assertEquals("签名失败，处方不能提交", ShadowToast.getTextOfLatestToast());
		shadowOf(shown).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("doctorSignPic", "/upload/sign.png"));
		// The preview closing is the sign that sending finished. Only after that is the
		// addPrescriptionV2 log entry checked.
		AppTestSupport.waitUntil("the end page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown.isFinishing();
			}
		});
		assertTrue(AppTestSupport.logged("addPrescriptionV2", "patientAccountNo=p20001", "fullName=张三", "diagnosis=感冒", "drugType=ZCY"));
		Activity finished = AppTestSupport.launch(shadowOf(shown).getNextStartedActivity());
		assertTrue(AppTestSupport.texts(finished.getWindow().getDecorView()).contains("处方审核通过后由合作药房发货"));
		finished.findViewById(R.id.btn_send_wx).performClick();
		// The end page's button asks for a prescription type for a result. Answering with 中药饮片
		// starts PrescribeAdjustZYActivity for the same patient, p20001.
		Intent type = shadowOf(finished).getNextStartedActivityForResult().intent;
		shadowOf(finished).receiveResult(type, Activity.RESULT_OK, new Intent().putExtra("content", "中药饮片"));
		Intent again = shadowOf(finished).getNextStartedActivity();
		assertEquals(PrescribeAdjustZYActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("p20001", again.getStringExtra("patientAccountNo"));
	}

	@Test
	public void herbsWithAnInquiryFeeChosenFromTheDoctorsPrices() throws Exception {
		// The herbs sum to 0.12 × 30 + 0.30 × 10 = 6.6, and the expected 46.2 is seven times that.
		// Adding the inquiry fee of 20 chosen below gives 66.2.
		ArrayList<Drug> herbs = new ArrayList<Drug>();
		herbs.add(drug("101", "黄芪", 0.12, 30));
		herbs.add(drug("102", "当归", 0.30, 10));
		Activity add = Robolectric.buildActivity(PrescriptionAddActivity.class, new Intent().putExtra("drugType", "ZY")
				.putExtra("processingWay", -1).putExtra("diagnosis", "气虚").putExtra("drugList", herbs)).setup().get();
		TextView total = (TextView) add.findViewById(R.id.tv_total_price);
		waitForText(total, "药费合计:46.2元");
		add.findViewById(R.id.tv_inquiry_fee_lab).performClick();
		Intent fees = AppTestSupport.startedForResult(add);
		assertEquals(BottomSelectDialogActivity.class.getName(), fees.getComponent().getClassName());
		// The bottom selector is answered with both a label and voValue. The total grows by 20,
		// the value passed.
		shadowOf(add).receiveResult(fees, Activity.RESULT_OK, new Intent().putExtra("content", "¥20").putExtra("voValue", "20"));
		waitForText(total, "药费合计:66.2元");
		// No patient name was typed, so confirm stops with a toast instead of moving on.
		add.findViewById(R.id.rl_prescription_confirm).performClick();
		assertEquals("请输入患者姓名", ShadowToast.getTextOfLatestToast());
		assertTrue(AppTestSupport.logged("getTakeMedicineFrequencyItems", "fromAccountNo=d10001", "drugType=ZY"));
	}

	@Test
	public void sendScreensConfirmThePrescription() throws Exception {
		// Guest flag 0 with a patient account: submitting shows the success toast and starts the
		// finished page for a result, carrying order number RX2.
		Activity send = Robolectric.buildActivity(PrescriptionSendActivity.class, new Intent().putExtra("guest", "0")
				.putExtra("patientPrescriptionId", "P2").putExtra("patientAccountNo", "p20001")).setup().get();
		send.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.toastShows("处方已发送");
		Intent finished = shadowOf(send).getNextStartedActivityForResult().intent;
		assertEquals(PrescriptionFinishedActivity.class.getName(), finished.getComponent().getClassName());
		assertEquals("RX2", finished.getStringExtra("orderNo"));
		assertEquals("提交时间：2024-03-05 09:30:00", AppTestSupport.text(AppTestSupport.launch(finished), R.id.tv_handle_time));
		// Built with only the prescription id, so no guest flag and no patient account. The other
		// send button then ends in the failure toast.
		Activity again = Robolectric.buildActivity(PrescriptionSendActivity.class, new Intent().putExtra("patientPrescriptionId", "P2")).setup().get();
		again.findViewById(R.id.btn_send_kf).performClick();
		AppTestSupport.toastShows("处方发送失败");

		// The picture send screen answers its caller with RESULT_OK and another set to true.
		Activity pic = Robolectric.buildActivity(PrescriptionSendPicActivity.class, new Intent().putExtra("patientPrescriptionId", "P2")).setup().get();
		pic.findViewById(R.id.btn_submit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pic).getResultCode());
		assertTrue(shadowOf(pic).getResultIntent().getBooleanExtra("another", false));
	}
}
