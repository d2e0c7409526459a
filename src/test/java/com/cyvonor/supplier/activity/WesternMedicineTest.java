/*
 * Exercises western and ready-made medicine prescribing under Robolectric as d10001. Drugs are
 * chosen by catalog or by search into a cart, then pass through the usage screen and the last
 * confirmation with its inquiry fee, and end at the signature or finished screen. Cart contents
 * travel between screens as a list extra of Medicine objects, sometimes with a dataJson string.
 * Later screens are therefore started directly with hand-built lists from medicine(). Started
 * intents are read back from the shadow activity. Where a test skips a child screen, it feeds the
 * result in with receiveResult. Totals are checked as the text each screen formats.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Prescribing western and ready-made medicine: PrescribeXYActivity, usage and the last confirmations. */
@RunWith(RobolectricTestRunner.class)
public class WesternMedicineTest {

	/**
	 * The server must answer before sign-in, and all requests then carry the d10001 account.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Builds one cart entry whose unit is always 盒; unit price times qty is what the totals below
	 * add up.
	 */
	private static Medicine medicine(String drugId, String name, double price, int qty) {
		Medicine m = new Medicine();
		m.setDrugId(drugId);
		m.setName(name);
		m.setUnitPrice(price);
		m.setUnit("盒");
		m.setQty(qty);
		return m;
	}

	@Test
	public void drugsByCatalogGoIntoTheCart() throws Exception {
		Activity activity = Robolectric.buildActivity(PrescribeXYActivity.class, new Intent().putExtra("doctorAccountNo", "d10001")).setup().get();
		ListView drugs = ((PullToRefreshListView) activity.findViewById(R.id.lv_cy_drug)).getRefreshableView();
		// the first catalog opens by itself; a drug the stand-in has none of shows as out of stock
		View outOfStock = AppTestSupport.row(drugs, "板蓝根颗粒");
		// An out-of-stock drug shows its out-of-stock mark in place of the quantity controls, so
		// its plus button is hidden.
		assertEquals(View.VISIBLE, outOfStock.findViewById(R.id.rl_outofstock).getVisibility());
		assertEquals(View.GONE, outOfStock.findViewById(R.id.rl_add_qty).getVisibility());
		// With an empty cart, done does not go on and only toasts.
		activity.findViewById(R.id.done_btn).performClick();
		assertEquals("请选择药品", ShadowToast.getTextOfLatestToast());
		// Two clicks on one drug and one click on a drug from the second catalog: the cart keeps
		// picks from both catalogs, so the count reads 2 + 1 = 3.
		AppTestSupport.row(drugs, "连花清瘟胶囊").findViewById(R.id.plus_iv).performClick();
		AppTestSupport.row(drugs, "连花清瘟胶囊").findViewById(R.id.plus_iv).performClick();
		AppTestSupport.clickRow((ListView) activity.findViewById(R.id.lv_top1_catalogs), "抗感染");
		AppTestSupport.row(drugs, "阿莫西林胶囊").findViewById(R.id.plus_iv).performClick();
		waitForText((TextView) activity.findViewById(R.id.tv_totalprice), "合计：54.0元");
		assertEquals("3", ((TextView) activity.findViewById(R.id.total_tv)).getText().toString());
		activity.findViewById(R.id.done_btn).performClick();
		// Done starts patient selection for a result and passes the cart as dataJson; the single
		// amoxicillin click shows as drugId 401 with qty 1.
		Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActualPatientSelectActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("dataJson").contains("\"drugId\":\"401\",\"qty\":1"));
	}

	@Test
	public void usageThenLastConfirmationSendsThePrescription() throws Exception {
		// Starts past the drug list with two 连花清瘟胶囊 at 18.0 and one 阿莫西林胶囊 at 18.0, drug type ZCY,
		// patient p20001 and the non-guest flag "0".
		ArrayList<Medicine> list = new ArrayList<Medicine>();
		list.add(medicine("303", "连花清瘟胶囊", 18.0, 2));
		list.add(medicine("401", "阿莫西林胶囊", 18.0, 1));
		Activity usage = Robolectric.buildActivity(PrescribeUsageXYActivity.class, new Intent().putExtra("list", list)
				.putExtra("drugType", "ZCY").putExtra("patientAccountNo", "p20001").putExtra("diagnosis", "感冒").putExtra("guest", "0")).setup().get();
		// The usage screen computes the total itself, 18.0 × 2 + 18.0 × 1 = 54, and passes it on
		// as the two-decimal string "54.00".
		usage.findViewById(R.id.buy_btn).performClick();
		Intent next = AppTestSupport.startedForResult(usage);
		assertEquals(PrescribeLastConfirmXYActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("54.00", next.getStringExtra("totalPrice"));

		Activity last = AppTestSupport.launch(next);
		waitForText((TextView) last.findViewById(R.id.total_fee_tv), "合计: 54.00元");
		// The field with id textView8_2 takes the inquiry fee; typing 10 lifts the shown total
		// from 54.00 to 64.00.
		AppTestSupport.type(last, R.id.textView8_2, "10");
		assertEquals("合计: 64.00元", ((TextView) last.findViewById(R.id.total_fee_tv)).getText().toString());
		last.findViewById(R.id.buy_btn).performClick();
		// Buying asks for confirmation in an AlertDialog, and its positive button sends the
		// prescription. This is logged as addPrescriptionV2 with inquiryFee=10 over TLS.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.toastShows("处方已发送");
		Intent finished = AppTestSupport.startedForResult(last);
		assertEquals(PrescriptionFinishedActivity.class.getName(), finished.getComponent().getClassName());
		assertTrue(AppTestSupport.logged("addPrescriptionV2", "patientAccountNo=p20001", "diagnosis=感冒", "inquiryFee=10", "https"));
		// The finished screen's handle time must equal the createdOn stored for the
		// patientPrescriptionId it was given, looked up by that id rather than predicted.
		String createdOn = AppTestSupport.patientPrescription(finished.getStringExtra("patientPrescriptionId")).getString("createdOn");
		assertEquals("提交时间：" + createdOn, AppTestSupport.text(AppTestSupport.launch(finished), R.id.tv_handle_time));
	}

	@Test
	public void medicineConfirmationSubmitsThenAsksForTheSignature() throws Exception {
		// An empty cart is not submitted: the button only toasts a failure.
		Activity empty = Robolectric.buildActivity(PrescribeLastConfirmMedicineActivity.class, new Intent()
				.putExtra("list", new ArrayList<Medicine>()).putExtra("drugType", "ZCY")).setup().get();
		empty.findViewById(R.id.buy_btn).performClick();
		assertEquals("提交失败，请重试", ShadowToast.getTextOfLatestToast());

		ArrayList<Medicine> list = new ArrayList<Medicine>();
		list.add(medicine("402", "布洛芬缓释胶囊", 22.0, 2));
		// The drugs come to 22.0 × 2 = 44, and the inquiryFee extra of 20 brings the shown total
		// to 64.00.
		Activity confirm = Robolectric.buildActivity(PrescribeLastConfirmMedicineActivity.class, new Intent().putExtra("list", list)
				.putExtra("dataJson", JsonUtil.getMedicineJson(list)).putExtra("drugType", "ZCY").putExtra("patientAccountNo", "p20002")
				.putExtra("diagnosis", "发热").putExtra("inquiryFee", 20)).setup().get();
		waitForText((TextView) confirm.findViewById(R.id.total_fee_tv), "总价: 64.00元");
		confirm.findViewById(R.id.buy_btn).performClick();
		// A successful submit starts SignatureActivity for a result with the new prescription's
		// id, which begins with "P".
		Intent sign = shadowOf(confirm).getNextStartedActivityForResult().intent;
		assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
		assertTrue(sign.getStringExtra("patientPrescriptionId").startsWith("P"));
	}

	@Test
	public void aDrugFoundBySearchGoesIntoTheCart() throws Exception {
		Activity activity = Robolectric.buildActivity(PrescribeXYActivity.class, new Intent().putExtra("doctorAccountNo", "d10001")).setup().get();
		// The looked-up row is not used; the call stands before the search so that the first
		// catalog's drugs are on screen.
		AppTestSupport.row(((PullToRefreshListView) activity.findViewById(R.id.lv_cy_drug)).getRefreshableView(), "连花清瘟胶囊");
		activity.findViewById(R.id.search_edittext).requestFocus();
		AppTestSupport.type(activity, R.id.search_edittext, "阿莫");
		AppTestSupport.clickRow((ListView) activity.findViewById(R.id.lv_search_drug), "阿莫西林胶囊");
		// Picking a search hit starts another screen for a result. The test skips that screen and
		// returns drugId 401 with qty 2 itself, and the cart count follows that qty.
		Intent instruction = AppTestSupport.startedForResult(activity);
		shadowOf(activity).receiveResult(instruction, Activity.RESULT_OK, new Intent().putExtra("drugId", "401").putExtra("qty", 2));
		assertEquals("2", ((TextView) activity.findViewById(R.id.total_tv)).getText().toString());
	}
}
