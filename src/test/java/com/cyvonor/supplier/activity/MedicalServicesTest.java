/*
 * Walks one signed-in session through another doctor's service list, order creation and the order
 * detail screen in three states. The new order's number is taken from the pay intent and reused to
 * reopen detail screens: to pay again, to cancel, and to see the cancelled state. A separately
 * seeded served order is confirmed by the buyer. An order number the buyer does not own must
 * produce a toast.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Buying a doctor's medical service: MedicalServiceItemsActivity, MedicalServiceAddActivity, MedicalServiceDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class MedicalServicesTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Builds a new detail screen for orderNo and waits until tv_status_name shows status, so
	 * callers get a screen whose order has loaded.
	 */
	static Activity detail(String orderNo, final String status) throws Exception {
		final Activity detail = Robolectric.buildActivity(MedicalServiceDetailActivity.class,
				new Intent().putExtra("orderNo", orderNo)).setup().get();
		AppTestSupport.waitUntil(status, () -> status.equals(AppTestSupport.text(detail, R.id.tv_status_name)));
		return detail;
	}

	@Test
	public void aServiceIsOrderedUnpaidThenCancelledAndAPaidOneConfirmed() throws Exception {
		// as a chat with another doctor opens it: that doctor's services
		Activity items = Robolectric.buildActivity(MedicalServiceItemsActivity.class,
				new Intent().putExtra("doctorAccountNo", "d10002").putExtra("backToPage", "chatActivity")).setup().get();
		ListView rows = (ListView) items.findViewById(R.id.listview);
		// The row for this service lists its texts in order: name, price per visit, description.
		assertEquals(Arrays.asList("上门换药", "60.0元/次", "医生上门为患者换药一次"), AppTestSupport.texts(StoreDrugsTest.row(rows, "上门换药")));
		StoreDrugsTest.pick(rows, "康复理疗");
		Activity add = AppTestSupport.launch(AppTestSupport.nextStarted());
		// The add screen shows the chosen item's name and its price with a ¥ prefix.
		assertEquals(Arrays.asList("康复理疗", "¥120.0"), Arrays.asList(AppTestSupport.text(add, R.id.tv_drug_name), AppTestSupport.text(add, R.id.tv_price)));
		assertEquals(Arrays.asList("说明：", "服务在线下诊所进行", "未服务可随时取消并退款"), AppTestSupport.texts(add.findViewById(R.id.lv_tips)));
		assertEquals(View.VISIBLE, add.findViewById(R.id.tv_new_record).getVisibility());
		AppTestSupport.type(add, R.id.et_content, "腰痛复诊");
		add.findViewById(R.id.tv_startchat).performClick();
		StoreDrugsTest.answer("确定去支付吗？", R.id.rl_confirm);
		// The pay screen starts some time after the confirm, so the test waits until add has
		// started an activity before taking the intent.
		AppTestSupport.waitUntil("the pay screen", () -> shadowOf(add).peekNextStartedActivity() != null);
		Intent pay = AppTestSupport.nextStarted();
		assertEquals(PrescriptionOrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("康复理疗", pay.getStringExtra("orderName"));
		assertEquals(120.0, pay.getDoubleExtra("needPayPrice", 0), 0);
		// The order number appears only in the pay intent, and the rest of the test reopens this
		// order with it.
		String orderNo = pay.getStringExtra("orderNo");

		// the unpaid order: pay again from its detail, or cancel it
		Activity detail = detail(orderNo, "待支付");
		assertEquals(Arrays.asList("王医生  13800138000", "康复理疗", "¥120.0", "腰痛复诊"), Arrays.asList(AppTestSupport.text(detail, R.id.tv_fullName),
				AppTestSupport.text(detail, R.id.tv_item_name), AppTestSupport.text(detail, R.id.tv_price), AppTestSupport.text(detail, R.id.tv_memo)));
		assertEquals(Arrays.asList("取消服务", "去支付"), Arrays.asList(AppTestSupport.text(detail, R.id.tv_un_complete),
				AppTestSupport.text(detail, R.id.tv_complete)));
		// For an unpaid order rl_complete is the pay button; it starts the pay screen again with
		// the same order number.
		detail.findViewById(R.id.rl_complete).performClick();
		AppTestSupport.waitUntil("the pay screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(orderNo, AppTestSupport.nextStarted().getStringExtra("orderNo"));
		// Cancelling shows a confirm dialog and then a result dialog, each answered with its own
		// button.
		detail.findViewById(R.id.rl_un_complete).performClick();
		StoreDrugsTest.answer("您确定取消医疗服务订单吗？", R.id.rl_confirm);
		StoreDrugsTest.answer("医疗服务订单已取消", R.id.rl_confirm_btn);
		assertTrue(AppTestSupport.logged("patientCancelMedicalService", "fromAccountType=patient", "orderNo=" + orderNo));
		// Cancelling finishes this detail screen, so the cancelled status is checked on a new one.
		assertTrue(detail.isFinishing());
		detail(orderNo, "已取消");

		// a paid order the doctor has served: the buyer confirms it
		Activity served = detail("MS202403150001", "服务已完成，待确认");
		// For the served order the cancel control is hidden, and rl_complete confirms completion
		// instead of starting payment.
		assertEquals(View.GONE, served.findViewById(R.id.rl_un_complete).getVisibility());
		served.findViewById(R.id.rl_complete).performClick();
		StoreDrugsTest.answer("您确认服务已完成吗？", R.id.rl_confirm);
		StoreDrugsTest.answer("已确认服务完成", R.id.rl_confirm_btn);
		detail("MS202403150001", "已完成");

		// an order number that is not the buyer's
		Robolectric.buildActivity(MedicalServiceDetailActivity.class, new Intent().putExtra("orderNo", "MS000")).setup();
		AppTestSupport.toastShows("订单不存在");
	}
}
