/*
 * Robolectric tests of ordering from another doctor's store while signed in as d10001.
 * DoctorStoreSelectActivity starts with a drug list in drugJsonStr, and the tests change
 * quantities with plus and minus while following the total in tv_totalprice. The first test then
 * checks the cart dialog, the confirm screen's price with delivery, the refusal without an
 * address, the address pick, and the pay screen that submitting starts. Row lookups and dialog
 * answers go through StoreDrugsTest's helpers.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.PatientAddress;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ordering from a doctor's store: DoctorStoreSelectActivity, ShoppingCarDialogActivity, DoctorStoreOrderConfirmActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoreOrderTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void aRecommendationFromChatBecomesAnUnpaidOrder() throws Exception {
		// the store message in a chat opens the doctor's store with the recommended drugs in the cart
		final DoctorStoreSelectActivity select = Robolectric.buildActivity(DoctorStoreSelectActivity.class, new Intent()
				.putExtra("doctorAccountNo", "d10002").putExtra("drugJsonStr", "[{\"drugId\":\"sd1004\",\"qty\":3},{\"drugId\":\"sd1001\",\"qty\":1}]"))
				.setup().get();
		ListView drugs = (ListView) select.findViewById(R.id.lv_com_drug);
		// The recommended quantities give 3 × 8.5 for 复方甘草片 plus 1 × 25.5 for 硝苯地平缓释片, which is
		// 51.0 for four items.
		AppTestSupport.waitUntil("the cart total", () -> "合计：51.0元".equals(text(select, R.id.tv_totalprice)));
		assertEquals("4", text(select, R.id.total_tv));
		// One plus on 复方甘草片 adds 8.5, so 51.0 becomes 59.5 and the count becomes 5.
		StoreDrugsTest.row(drugs, "复方甘草片").findViewById(R.id.plus_iv).performClick();
		AppTestSupport.waitUntil("the new total", () -> "合计：59.5元".equals(text(select, R.id.tv_totalprice)));
		assertEquals("5", text(select, R.id.total_tv));

		// the cart shows each drug's own count, and the store's rows stay their own
		select.findViewById(R.id.buy_iv).performClick();
		Activity cart = AppTestSupport.launch(AppTestSupport.nextStarted());
		// The cart lists each drug's name followed by its count.
		assertEquals(Arrays.asList("复方甘草片", "4", "硝苯地平缓释片", "1"), AppTestSupport.texts(cart.findViewById(R.id.listview)));
		cart.finish();
		// After the cart is closed, a plus on 硝苯地平缓释片 adds 25.5, taking the total from 59.5 to
		// 85.0 and the count to 6, and it must leave the other row's amount at 4.
		StoreDrugsTest.row(drugs, "硝苯地平缓释片").findViewById(R.id.plus_iv).performClick();
		AppTestSupport.waitUntil("the total after a plus", () -> "合计：85.0元".equals(text(select, R.id.tv_totalprice)));
		assertEquals("6", text(select, R.id.total_tv));
		assertEquals("4", ((TextView) StoreDrugsTest.row(drugs, "复方甘草片").findViewById(R.id.amount_tv)).getText().toString());

		// done_btn opens the confirm screen, which prices the order through calPrescription with
		// drugType ZCY.
		select.findViewById(R.id.done_btn).performClick();
		final Activity confirm = AppTestSupport.launch(AppTestSupport.nextStarted());
		// 4 x 8.5 + 2 x 25.5, below the free-delivery limit, so 普通快递 adds 10
		AppTestSupport.waitUntil("the price", () -> "合计：95.0元".equals(text(confirm, R.id.tv_total_price)));
		assertEquals("普通快递 10元", text(confirm, R.id.tv_delivery_fee));
		assertEquals("预计48小时内发货", text(confirm, R.id.tv_order_status));
		assertTrue(AppTestSupport.logged("calPrescription", "doctorAccountNo=d10002", "drugType=ZCY", "https"));

		// Submitting before an address is chosen is stopped by the dialog 请选择邮寄地址 (choose a
		// mailing address).
		confirm.findViewById(R.id.tv_submit).performClick();
		StoreDrugsTest.answer("请选择邮寄地址", R.id.rl_confirm_btn);

		// The address row opens AddressListActivity in selectAddress mode, and the PatientAddress
		// built below is returned as its result.
		confirm.findViewById(R.id.rl_address_info).performClick();
		Intent addresses = AppTestSupport.nextStarted();
		assertEquals(AddressListActivity.class.getName(), addresses.getComponent().getClassName());
		assertEquals("selectAddress", addresses.getStringExtra("fromPage"));
		PatientAddress address = new PatientAddress();
		address.setAddressId(31L);
		address.setContactName("张三");
		address.setContactMobile("13900000001");
		address.setProvince("北京市");
		address.setCity("北京市");
		address.setCounty("朝阳区");
		address.setAddress("建国路1号");
		shadowOf(confirm).receiveResult(addresses, Activity.RESULT_OK, new Intent().putExtra("patientAddress", address));
		// The address line joins the province, city, county and street with single spaces.
		assertEquals("北京市 北京市 朝阳区 建国路1号", text(confirm, R.id.tv_address));

		confirm.findViewById(R.id.tv_submit).performClick();
		// The second submit creates the order, sending addressId 31 from the returned address and
		// deliveryLevel 1, and the pay screen opens with the order name 好医优选订单.
		AppTestSupport.waitUntil("the pay screen", () -> shadowOf(confirm).peekNextStartedActivity() != null);
		Intent pay = AppTestSupport.nextStarted();
		assertEquals(PrescriptionOrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("好医优选订单", pay.getStringExtra("orderName"));
		assertTrue(AppTestSupport.logged("addPrescriptionV2", "addressId=31", "deliveryLevel=1", "addByPatient=1", "https"));
	}

	@Test
	public void aDrugTakenOutOfTheCartLeavesTheTotal() throws Exception {
		final DoctorStoreSelectActivity select = Robolectric.buildActivity(DoctorStoreSelectActivity.class, new Intent()
				.putExtra("doctorAccountNo", "d10002").putExtra("drugJsonStr", "[{\"drugId\":\"sd1004\",\"qty\":3},{\"drugId\":\"sd1001\",\"qty\":1}]"))
				.setup().get();
		AppTestSupport.waitUntil("the cart total", () -> "合计：51.0元".equals(text(select, R.id.tv_totalprice)));
		// One minus on 硝苯地平缓释片 removes its single unit, so 51.0 − 25.5 = 25.5.
		StoreDrugsTest.row((ListView) select.findViewById(R.id.lv_com_drug), "硝苯地平缓释片").findViewById(R.id.minus_iv).performClick();
		AppTestSupport.waitUntil("the total without it", () -> "合计：25.5元".equals(text(select, R.id.tv_totalprice)));
	}
}
