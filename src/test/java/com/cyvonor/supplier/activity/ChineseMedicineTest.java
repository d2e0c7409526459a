/*
 * Drives the Chinese-medicine prescribing screens under Robolectric against the test server,
 * signed in as doctor d10001 before every test. Each test builds one activity with the extras it
 * reads and clicks its views. It then checks three things: the toasts and texts shown, the intents
 * the screen starts, and the requests AppTestSupport logged with their parameters. Robolectric
 * records a started screen instead of running it, so each test takes the next intent off the
 * shadow and launches it by hand. Picker answers are fed back with receiveResult, a pattern the
 * private helpers share for list pickers, the herb search row and the save-name dialog.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvonor.model.Drug;
import com.cyvonor.model.Prescription;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Prescribing Chinese medicine: PrescribeActivity, the herb screens, usage and the last confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ChineseMedicineTest {

	/**
	 * Two herbs as the screens receive them in dataJson: drug 101 at 30 and drug 102 at 10. The
	 * usage test's 6.60 per dose is worked out from these two quantities.
	 */
	private static final String HERBS = "[{\"drugId\":\"101\",\"qty\":30},{\"drugId\":\"102\",\"qty\":10}]";

	/**
	 * Runs before each test: it waits for the server, then signs in d10001, the doctor whose
	 * account number the later request checks expect.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/** Taps a choice row until its list has loaded, then answers the picker it opened with content. */
	private static void pick(Activity screen, int id, final String content) throws Exception {
		// The shadow records activities started for a result instead of running them, which is how
		// the picker is found and answered.
		final ShadowActivity shadow = shadowOf(screen);
		final View choice = screen.findViewById(id);
		// The callable clicks again on every call, so a click made before the choices had loaded
		// is repeated until a picker has been started.
		AppTestSupport.waitUntil("the choices", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				choice.performClick();
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		// Unlike the peek above, getNext removes the recorded start. The reply carries the chosen
		// text under content with RESULT_OK, which is what the screen's result handling reads.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("content", content));
	}

	/** Picks a drug from the search results (a horizontal list) and adds it with an amount. */
	private static void addHerb(Activity adjust, String name, String amount) throws Exception {
		// Child 0 of the horizontal list is the container whose children are the result items, so
		// the search runs inside it rather than over the outer view.
		final ViewGroup results = (ViewGroup) ((ViewGroup) adjust.findViewById(R.id.h_listview)).getChildAt(0);
		// Copied into a final local so the anonymous Callable can read it. The one-slot array
		// below lets the Callable hand the found view back out.
		final String herb = name;
		final View[] item = new View[1];
		AppTestSupport.waitUntil(name, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < results.getChildCount(); i++) {
					// Keeps the last child whose texts contain the name and leaves the slot
					// unchanged for the others, so the wait ends as soon as a match has appeared.
					item[0] = AppTestSupport.texts(results.getChildAt(i)).contains(herb) ? results.getChildAt(i) : item[0];
				}
				return item[0] != null;
			}
		});
		item[0].performClick();
		// The amount goes into amount_et before add is pressed, because add reads it and that is
		// where an out-of-range amount is rejected.
		AppTestSupport.type(adjust, R.id.amount_et, amount);
		adjust.findViewById(R.id.add).performClick();
	}

	/** Saves a common prescription under a name typed into the name dialog; returns the screen's result. */
	private static Intent saveAs(final Activity adjust, String name) throws Exception {
		// save opens the name dialog, and getLatestDialog returns the one it just showed.
		adjust.findViewById(R.id.save).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_input)).setText(name);
		dialog.findViewById(R.id.rl_confirm).performClick();
		// The wait ends when the screen is finishing, by which point it has set the result intent
		// read below.
		AppTestSupport.waitUntil("the saved prescription", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adjust.isFinishing();
			}
		});
		return shadowOf(adjust).getResultIntent();
	}

	@Test
	public void prescribeShowsCatalogsCommonPrescriptionsAndReadyMadeDrugs() throws Exception {
		// PrescribeActivity lists groups on the left and their entries on the right. The test
		// walks common prescriptions, a catalog and one prescription, then switches to ready-made
		// drugs.
		PrescribeActivity activity = Robolectric.buildActivity(PrescribeActivity.class,
				new Intent().putExtra("doctorAccountNo", "d10001")).setup().get();
		ListView left = (ListView) activity.findViewById(R.id.listview_left);
		ListView right = (ListView) activity.findViewById(R.id.listview_right);
		// Opening 常用处方 shows the doctor's common prescriptions; row only checks that 补气方 is there,
		// without clicking it.
		AppTestSupport.clickRow(left, "常用处方");
		AppTestSupport.row(right, "补气方");
		AppTestSupport.clickRow(left, "按功效");
		AppTestSupport.clickRow(right, "补益剂");
		AppTestSupport.clickRow(right, "当归补血汤");
		// Clicking 当归补血汤 starts the adjust screen with prescription id cp2.
		Intent adjust = AppTestSupport.nextStarted();
		assertEquals(PrescribeAdjustActivity.class.getName(), adjust.getComponent().getClassName());
		assertEquals("cp2", adjust.getStringExtra("prescriptionId"));
		// Each logged check names a request and the parameters it must have carried. The first
		// three carry the herb type ZY.
		assertTrue(AppTestSupport.logged("getDoctorPrescriptions", "doctorAccountNo=d10001", "drugType=ZY", "https"));
		assertTrue(AppTestSupport.logged("getCatalogs", "catalogName=ZY", "https"));
		assertTrue(AppTestSupport.logged("getCatalogPrescriptions", "catalogId=k1", "https"));

		// ready-made medicine: the popular drugs, then the drugs by catalog, into a cart
		((RadioButton) activity.findViewById(R.id.radio_3)).setChecked(true);
		// With an empty cart, done only shows the 请选择药品 toast.
		activity.findViewById(R.id.done_btn).performClick();
		assertEquals("请选择药品", ShadowToast.getTextOfLatestToast());
		// Two taps on plus put two boxes of the first drug in the cart.
		AppTestSupport.row(right, "六味地黄丸").findViewById(R.id.plus_iv).performClick();
		AppTestSupport.row(right, "六味地黄丸").findViewById(R.id.plus_iv).performClick();
		AppTestSupport.clickRow(left, "中西药及中成药");
		// the drugs come in on a worker thread; the list shown changes only on the main thread
		AppTestSupport.joinThreads("$GetAllDrugsThread");
		// Both counts match once the adapter's new data has reached the list on the main thread,
		// so the next row is looked up among the catalog's drugs.
		assertEquals(right.getCount(), right.getAdapter().getCount());
		AppTestSupport.row(right, "连花清瘟胶囊").findViewById(R.id.plus_iv).performClick();
		// Two boxes of the first drug and one of the second give 共3盒药.
		assertEquals("共3盒药", ((TextView) activity.findViewById(R.id.total_tv)).getText().toString());
		assertTrue(AppTestSupport.logged("getDoctorPopDrugs", "doctorAccountNo=d10001", "drugType=ZCY", "https"));
		assertTrue(AppTestSupport.logged("getCatalogDrugsByDrugTypeV2", "doctorAccountNo=d10001", "drugType=ZCY", "https"));
		activity.findViewById(R.id.done_btn).performClick();
		Intent confirm = AppTestSupport.nextStarted();
		assertEquals(PrescribeConfirmMedicineActivity.class.getName(), confirm.getComponent().getClassName());

		// the confirmation submits at once; the price is the stand-in's: 2 x 25 + 18
		Activity medicine = AppTestSupport.launch(confirm);
		waitForText((TextView) medicine.findViewById(R.id.total_fee_tv), "总价: 68.00元");
		medicine.findViewById(R.id.buy_btn).performClick();
		Intent sign = AppTestSupport.nextStarted();
		assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
		// buy sends addPrescriptionV2 for the ready-made drugs and moves on to the signature
		// screen.
		assertTrue(AppTestSupport.logged("addPrescriptionV2", "doctorAccountNo=d10001", "drugType=ZCY", "qty=1", "https"));
	}

	@Test
	public void commonPrescriptionsThatAnswerAfterATabSwitchStayWithTheirDrugType() throws Exception {
		// the herbs' common prescriptions answer only once the granules tab is on
		CountDownLatch release = new CountDownLatch(1);
		// getDoctorPrescriptions replies are held on the latch, so the first tab's reply cannot
		// come before radio_2 is checked.
		AppTestSupport.holdRequests("getDoctorPrescriptions", release);
		PrescribeActivity activity;
		try {
			activity = Robolectric.buildActivity(PrescribeActivity.class, new Intent().putExtra("doctorAccountNo", "d10001")).setup().get();
			((RadioButton) activity.findViewById(R.id.radio_2)).setChecked(true);
			// Counting down lets the held reply go, and joining the worker thread makes sure it
			// has been handled before the list is checked.
			release.countDown();
			AppTestSupport.joinThreads("$GetDoctorPrescriptionThread");
		} finally {
			// Placed in finally so it runs even when a step above throws.
			AppTestSupport.networkDown(false);
		}
		ListView right = (ListView) activity.findViewById(R.id.listview_right);
		AppTestSupport.clickRow((ListView) activity.findViewById(R.id.listview_left), "常用处方");
		// The wait needs a request with drugType=KLJ, the granules tab's own.
		AppTestSupport.waitUntil("the granules' own", () -> AppTestSupport.logged("getDoctorPrescriptions", "doctorAccountNo=d10001", "drugType=KLJ"));
		// 补气方 is a ZY common prescription, as the first test shows. Its late reply must not appear
		// under the granules tab.
		assertFalse(AppTestSupport.texts(right).contains("补气方"));
	}

	@Test
	public void processWayOpensTheHistoryAndAdjustSavesCommonPrescriptions() throws Exception {
		// as from a chat with doctor d10002: the signed-in doctor's prescriptions from that doctor
		Activity way = Robolectric.buildActivity(ProcessWayActivity.class, new Intent().putExtra("doctorAccountNo", "d10002")).setup().get();
		// process_way_1 opens the herb history screen for a result.
		way.findViewById(R.id.process_way_1).performClick();
		Intent zy = shadowOf(way).getNextStartedActivityForResult().intent;
		assertEquals(PrescribeZYActivity.class.getName(), zy.getComponent().getClassName());
		Activity history = AppTestSupport.launch(zy);
		ListView records = (ListView) history.findViewById(R.id.listview);
		// A record row sums up its herbs as the first herb's amount plus a count: 黄芪30g等2种药.
		assertTrue(AppTestSupport.texts(AppTestSupport.row(records, "气虚")).contains("黄芪30g等2种药"));
		AppTestSupport.clickRow(records, "气虚");
		Activity drugs = AppTestSupport.launch(shadowOf(history).getNextStartedActivityForResult().intent);
		// The total is filled in after loading, hence the wait rather than a direct read.
		waitForText((TextView) drugs.findViewById(R.id.tv_totalprice), "合计：6.6元");

		// a new common prescription of herbs, then an edit of it
		Activity adjust = Robolectric.buildActivity(PrescribeAdjustZYActivity.class, new Intent().putExtra("doctorAccountNo", "d10001")
				.putExtra("isCommonPrescribe", true).putExtra("drugType", "ZY").putExtra("isNew", true).putExtra("addCommon", true)).setup().get();
		// Pressing add with no herb picked only shows a toast.
		adjust.findViewById(R.id.add).performClick();
		assertEquals("请选择要添加的药品", ShadowToast.getTextOfLatestToast());
		// an amount past an int's range gets the amount toast, and the herb stays picked for another
		addHerb(adjust, "党参", "99999999999");
		// 99999999999 has 11 digits and is past Integer.MAX_VALUE (2147483647), so the amount
		// check fails.
		assertEquals("请输入正确的药品数量", ShadowToast.getTextOfLatestToast());
		// The herb is still picked, so typing 12 and pressing add again adds it without a new
		// search.
		AppTestSupport.type(adjust, R.id.amount_et, "12");
		adjust.findViewById(R.id.add).performClick();
		// Typing GC into the search refreshes the results, and 甘草 is picked from them.
		AppTestSupport.type(adjust, R.id.search_edittext, "GC");
		addHerb(adjust, "甘草", "6");
		String id = saveAs(adjust, "参草方").getStringExtra("id");
		// A newly added common prescription comes back with an id starting with dp.
		assertTrue(id.startsWith("dp"));
		assertTrue(AppTestSupport.logged("addCommonPrescription", "prescriptionName=参草方", "drugType=ZY"));

		// The edit screen gets its herbs in the list extra as an ArrayList of Drug, here one herb
		// at 15.
		ArrayList<Drug> list = new ArrayList<Drug>();
		Drug herb = new Drug();
		herb.setDrugId("106");
		herb.setDrugName("党参");
		herb.setQty(15);
		list.add(herb);
		// isUpdatePrescribe together with the saved prescriptionId turns the save into an edit of
		// that prescription.
		Activity edit = Robolectric.buildActivity(PrescribeAdjustZYActivity.class, new Intent().putExtra("isCommonPrescribe", true)
				.putExtra("drugType", "ZY").putExtra("isNew", true).putExtra("addCommon", true).putExtra("isUpdatePrescribe", true)
				.putExtra("name", "参草方").putExtra("prescriptionId", id).putExtra("list", list)).setup().get();
		// An edit keeps the id, so the returned id equals the one from the add.
		assertEquals(id, saveAs(edit, "党参方").getStringExtra("id"));
		assertTrue(AppTestSupport.logged("editCommonPrescription", "doctorPrescriptionId=" + id, "prescriptionName=党参方"));
	}

	@Test
	public void usageThenLastConfirmationSendsThePrescription() throws Exception {
		Intent intent = new Intent().putExtra("dataJson", HERBS).putExtra("drugType", "ZY").putExtra("processingWay", "0")
				.putExtra("patientAccountNo", "p20001").putExtra("diagnosis", "气虚").putExtra("guest", "0");
		// The usage screen is built from HERBS as a herb (ZY) prescription for patient p20001.
		Activity usage = Robolectric.buildActivity(PrescribeUsageZYActivity.class, intent).setup().get();
		// one dose from the stored prices: 30g x 0.12 + 10g x 0.30
		waitForText((TextView) usage.findViewById(R.id.UnitPrice_et), "6.60");
		// calPrescription prices a single dose, hence qty=1.
		assertTrue(AppTestSupport.logged("calPrescription", "doctorAccountNo=d10001", "drugType=ZY", "qty=1", "https"));
		usage.findViewById(R.id.buy_btn).performClick();
		// buy is refused with 请输入用法 until a usage is picked.
		assertEquals("请输入用法", ShadowToast.getTextOfLatestToast());
		pick(usage, R.id.usage_rl, "一日三次");
		pick(usage, R.id.dosage_rl, "一次200毫升");
		// Seven doses and an inquiry fee of 10, which the last confirmation totals.
		AppTestSupport.type(usage, R.id.amount_et, "7");
		AppTestSupport.type(usage, R.id.inquiryFee_et, "10");
		usage.findViewById(R.id.buy_btn).performClick();
		Intent next = AppTestSupport.startedForResult(usage);
		assertEquals(PrescribeLastConfirmActivity.class.getName(), next.getComponent().getClassName());

		Activity last = AppTestSupport.launch(next);
		// 56.20 is 7 doses x 6.60 = 46.20, plus the fee of 10.
		waitForText((TextView) last.findViewById(R.id.total_fee_tv), "合计: 56.20元");
		assertEquals("(6.60元/剂)", ((TextView) last.findViewById(R.id.textView1_1)).getText().toString());
		last.findViewById(R.id.buy_btn).performClick();
		// buy asks for confirmation, and the positive button sends the prescription.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.toastShows("处方已发送");
		Intent finished = AppTestSupport.startedForResult(last);
		assertEquals(PrescriptionFinishedActivity.class.getName(), finished.getComponent().getClassName());
		assertTrue(AppTestSupport.logged("addPrescriptionV2", "patientAccountNo=p20001", "qty=7", "usage=一日三次", "inquiryFee=10", "https"));
		// The finished screen gets the new patient prescription id, which the confirm request must
		// also have carried.
		String id = finished.getStringExtra("patientPrescriptionId");
		assertTrue(AppTestSupport.logged("confirmPrescription", "patientPrescriptionId=" + id));

		// the finished page shows the stored time; 再开一方 prescribes again for the same patient
		Activity done = AppTestSupport.launch(finished);
		// The time text must equal createdOn of the stored record fetched by that id.
		assertEquals("提交时间：" + AppTestSupport.patientPrescription(id).getString("createdOn"), AppTestSupport.text(done, R.id.tv_handle_time));
		// 再开一方 starts a type picker, and answering 中药饮片 leads on to the herb adjust screen.
		done.findViewById(R.id.btn_send_wx).performClick();
		Intent type = shadowOf(done).getNextStartedActivityForResult().intent;
		shadowOf(done).receiveResult(type, Activity.RESULT_OK, new Intent().putExtra("content", "中药饮片"));
		Activity adjust = AppTestSupport.launch(AppTestSupport.nextStarted());
		addHerb(adjust, "党参", "12");
		adjust.findViewById(R.id.save).performClick();
		Intent add = AppTestSupport.startedForResult(adjust);
		assertEquals(PrescriptionAddActivity.class.getName(), add.getComponent().getClassName());
		// The add form receives the prescription just finished as latestPrescription.
		assertEquals(id, ((Prescription) add.getSerializableExtra("latestPrescription")).getPrescriptionId());
		Activity form = AppTestSupport.launch(add);
		// The form's patient name and diagnosis are taken from that prescription.
		assertEquals("张三", AppTestSupport.text(form, R.id.ev_fullname));
		assertEquals("气虚", AppTestSupport.text(form, R.id.tv_diagnosis));
	}

	@Test
	public void confirmAsksForUsageBeforeTheLastConfirmation() throws Exception {
		// PrescribeConfirmActivity is given processingWay as an int here, whereas the usage screen
		// was given a string.
		Activity confirm = Robolectric.buildActivity(PrescribeConfirmActivity.class, new Intent().putExtra("dataJson", HERBS)
				.putExtra("drugType", "ZY").putExtra("processingWay", 0).putExtra("list", new ArrayList<Drug>())).setup().get();
		confirm.findViewById(R.id.buy_btn).performClick();
		assertEquals("请输入用法", ShadowToast.getTextOfLatestToast());
		pick(confirm, R.id.usage_rl, "一日两次");
		pick(confirm, R.id.dosage_rl, "一次150毫升");
		// The amount picker's answer 5 is shown as 5付 and passed on as the int extra qty.
		pick(confirm, R.id.amount_rl, "5");
		pick(confirm, R.id.diagnosis_rl, "气虚");
		assertEquals("5付", ((TextView) confirm.findViewById(R.id.amount_tv)).getText().toString());
		confirm.findViewById(R.id.buy_btn).performClick();
		Intent last = shadowOf(confirm).getNextStartedActivityForResult().intent;
		assertEquals(PrescribeLastConfirmActivity.class.getName(), last.getComponent().getClassName());
		assertEquals(5, last.getIntExtra("qty", 0));
		assertEquals("一日两次", last.getStringExtra("usage"));
	}

	@Test
	public void fuliaoAndProcessChargesReturnThePicks() throws Exception {
		// The screen starts with 阿胶 already picked through the fuliao extra.
		Activity fuliao = Robolectric.buildActivity(GaoFangFuLiaoActivity.class, new Intent().putExtra("fuliao", "阿胶")).setup().get();
		View sugars = AppTestSupport.row((ListView) fuliao.findViewById(R.id.listView1), "糖类");
		((GridView) sugars.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		fuliao.findViewById(R.id.tv_save).performClick();
		// The picks return as one comma-joined string in fuliao.
		assertEquals("冰糖,阿胶", shadowOf(fuliao).getResultIntent().getStringExtra("fuliao"));

		Activity charges = Robolectric.buildActivity(ProcessChargesTipsActivity.class, new Intent().putExtra("fuliao", "阿胶,冰糖")).setup().get();
		View glues = AppTestSupport.row((ListView) charges.findViewById(R.id.listView1), "胶类");
		((GridView) glues.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		charges.findViewById(R.id.tv_save).performClick();
		assertEquals("冰糖", shadowOf(charges).getResultIntent().getStringExtra("fuliao"));
	}
}
