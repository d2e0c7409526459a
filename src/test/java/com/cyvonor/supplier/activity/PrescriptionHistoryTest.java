/*
 * Walks through prescription history and order screens, each built from an Intent with ids the
 * server answers. The screens load their data asynchronously, so every check first polls with
 * waitUntil until a known value appears, then asserts on all the text collected from the view
 * tree. The second test carries one order from its detail screen to payment. It changes the
 * address and processing choice and checks how each change moves the total, ending in the payment
 * Intent and the logged update.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyvonor.model.PatientAddress;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Prescriptions written and their orders: history list and details, and paying an order (PrescriptionOrderDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionHistoryTest {

	/**
	 * Each test needs the server up and d10001 signed in, because the ids used below belong to
	 * that doctor.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/** Waits for the row of a list showing text and clicks it. */
	static void clickRow(ListView list, String text) throws Exception {
		// The one-slot array lets the lambda keep the row between polls. Each pass scans all
		// children and keeps the last match, so if rows 1 and 3 both show the text, row 3 is
		// clicked. Once a row is found it stays chosen even if later passes find none. The click
		// uses the row's adapter position and id 0.
		View[] row = new View[1];
		AppTestSupport.waitUntil(text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				row[0] = AppTestSupport.texts(list.getChildAt(i)).contains(text) ? list.getChildAt(i) : row[0];
			}
			return row[0] != null;
		});
		list.performItemClick(row[0], list.getPositionForView(row[0]), 0);
	}

	/**
	 * All texts in the activity's decor view, so an assertion can look for values anywhere on
	 * screen.
	 */
	static List<String> shown(Activity activity) {
		return AppTestSupport.texts(activity.getWindow().getDecorView());
	}

	@Test
	public void historyListsOrdersAndShowsThePrescriptions() throws Exception {
		PrescriptionHistoryActivity history = Robolectric.buildActivity(PrescriptionHistoryActivity.class,
				new Intent().putExtra("orderType", "prescription").putExtra("subType", "0")).setup().get();
		assertEquals("处方订单", text(history, R.id.chat_tv_tousername));
		// Waits for the first order row and clicks it. The other rows are checked as they stand in
		// the loaded list.
		clickRow((ListView) history.findViewById(android.R.id.list), "西药及中成药处方");
		assertTrue(shown(history).containsAll(Arrays.asList("2024-03-06", "¥64.8", "已完成", "中药饮片处方", "待支付")));
		assertTrue(AppTestSupport.logged("getPatientOrders", "orderType=prescription", "https"));
		Activity order = AppTestSupport.launch(AppTestSupport.nextStarted());
		// The order's total 64.8 is the drug price 52.80 plus the 12.0 delivery listed below.
		AppTestSupport.waitUntil("the order", () -> text(order, R.id.tv_total_price).equals("64.8元"));
		assertTrue(shown(order).containsAll(Arrays.asList("已完成", "李四", "上呼吸道感染", "52.80元", "普通快递(12.0元)",
				"顺丰速运 SF1234567890", "阿莫西林胶囊", "2盒")));

		// Shared doctor and patient extras. Each screen copies it with new Intent(byId), so the
		// extras added for one screen do not leak into the next.
		Intent byId = new Intent().putExtra("doctorAccountNo", "d10001").putExtra("patientAccountNo", "p20001");
		Activity medicine = Robolectric.buildActivity(PrescribeHistoryMedicineDetailActivity.class,
				new Intent(byId).putExtra("patientPrescriptionId", "70001")).setup().get();
		AppTestSupport.waitUntil("the prescription", () -> text(medicine, R.id.total_fee_tv).equals("总计：51.66元"));
		assertTrue(shown(medicine).containsAll(Arrays.asList("气虚乏力", "饭后服用", "黄芪", "15g", "2024-03-05 09:30:00")));
		// An unknown prescription id must raise a toast and close the screen.
		Activity unknown = Robolectric.buildActivity(PrescribeHistoryMedicineDetailActivity.class,
				new Intent(byId).putExtra("patientPrescriptionId", "79999")).setup().get();
		AppTestSupport.toastShows("处方不存在");
		assertTrue(unknown.isFinishing());

		Activity byPatient = Robolectric.buildActivity(PrescribeByPatientDetailActivity.class,
				new Intent().putExtra("prescriptionId", "70002")).setup().get();
		AppTestSupport.waitUntil("the prescription", () -> text(byPatient, R.id.tv_totalprice).equals("52.80元"));
		assertTrue(shown(byPatient).containsAll(Arrays.asList("李四,13900000002", "2024-03-06 15:10:00", "待发货", "布洛芬缓释胶囊")));
		assertTrue(AppTestSupport.logged("getDoctorPatientPrescriptionDetail", "prescriptionId=70002", "https"));

		Activity herbal = Robolectric.buildActivity(PrescribeZYHistoryActivity.class,
				new Intent(byId).putExtra("drugType", "ZY").putExtra("processWay", "0")).setup().get();
		ListView records = (ListView) herbal.findViewById(R.id.lv_prescribe_history);
		clickRow(records, "气虚乏力");
		assertTrue(AppTestSupport.texts(records).containsAll(Arrays.asList("脾胃虚弱", "党参10g等4种药")));
		// Tapping a past herbal prescription starts PrescribeAdjustZYActivity for a result, marked
		// as history and carrying the prescription id 70001.
		Intent adjust = shadowOf(herbal).getNextStartedActivityForResult().intent;
		assertEquals(PrescribeAdjustZYActivity.class.getName(), adjust.getComponent().getClassName());
		assertEquals("70001", adjust.getStringExtra("prescriptionId"));
		assertTrue(adjust.getBooleanExtra("isHistory", false));
		// its herbs come in on a worker thread; the list shown changes only on the main thread
		ActivityController<PrescribeAdjustZYActivity> loading = Robolectric.buildActivity(PrescribeAdjustZYActivity.class, adjust).create();
		ListView herbs = (ListView) loading.get().findViewById(R.id.listview);
		AppTestSupport.joinThreads("$GetDoctorPatientPrescriptionThread");
		assertEquals(herbs.getCount(), herbs.getAdapter().getCount());
		// The rest of the lifecycle runs only after that check, and then the row for 党参 must be
		// found.
		loading.start().resume().visible();
		AppTestSupport.row(herbs, "党参");
	}

	@Test
	public void orderDetailChargesDeliveryByAddressAndGoesToPay() throws Exception {
		Activity detail = Robolectric.buildActivity(PrescribeHistoryDetailActivity.class,
				new Intent().putExtra("orderId", "60001")).setup().get();
		// The bottom menu becoming visible marks the order as loaded and unpaid. Its submit opens
		// the order screen.
		AppTestSupport.waitUntil("the unpaid order", () -> detail.findViewById(R.id.ll_bottom_menu).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.tv_submit).performClick();
		PrescriptionOrderDetailActivity order = (PrescriptionOrderDetailActivity) AppTestSupport.launch(AppTestSupport.nextStarted());
		AppTestSupport.waitUntil("the prices", () -> text(order, R.id.tv_drug_rice).equals("51.66元"));
		assertEquals("14.0元", text(order, R.id.tv_processing_charges));
		// 51.66 for the drugs plus 14.0 processing gives the 65.66 total.
		assertEquals("65.66元", text(order, R.id.tv_total_price));
		order.findViewById(R.id.rl_bottom_menu).performClick();
		// Paying without an address only opens this dialog, which is dismissed so the flow can go
		// on.
		assertEquals("请选择邮寄地址", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		order.findViewById(R.id.rl_address_info).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(order).getNextStartedActivityForResult();
		assertEquals(AddressListActivity.class.getName(), pick.intent.getComponent().getClassName());
		// Gson's fromJson reads leniently, so this text parses with unquoted names and
		// single-quoted values.
		PatientAddress address = new Gson().fromJson("{addressId:80002,contactName:'李四',contactMobile:'13900000002',"
				+ "province:'广东省',city:'广州市',county:'天河区',address:'体育西路1号'}", PatientAddress.class);
		shadowOf(order).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("patientAddress", address));
		// With the address set, the total rises from 65.66 to 82.66, the 17 delivery fee shown for
		// this address.
		AppTestSupport.waitUntil("the delivery fee", () -> text(order, R.id.tv_total_price).equals("82.66元"));
		assertEquals("普通快递 17元", text(order, R.id.tv_delivery_fee));
		assertEquals("预计2-4天送达", text(order, R.id.tv_order_status));
		order.findViewById(R.id.iv_processing_0).performClick();
		// Tapping the first processing option lowers the total from 82.66 to 63.66, a drop of
		// 19.00.
		AppTestSupport.waitUntil("the fee without decoction", () -> text(order, R.id.tv_total_price).equals("63.66元"));

		order.findViewById(R.id.rl_bottom_menu).performClick();
		// The payment request runs asynchronously, so the test polls until the next started
		// activity is the payment screen.
		AppTestSupport.waitUntil("the payment", () -> shadowOf(order).peekNextStartedActivityForResult().intent.getComponent()
				.getClassName().equals(PrescriptionOrderPayActivity.class.getName()));
		Intent pay = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals("PAYRX202403050001", pay.getStringExtra("paymentNo"));
		// The payment screen must receive the last total, 63.66, as the amount due, and the update
		// request must carry the chosen address.
		assertEquals(63.66, pay.getDoubleExtra("needPayPrice", 0), 0.001);
		assertTrue(AppTestSupport.logged("updatePrescriptionOrder", "addressId=80002", "jianyao=1", "deliveryLevel=1"));
	}
}
