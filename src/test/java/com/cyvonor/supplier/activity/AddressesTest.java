/*
 * Robolectric tests of the address list that wait for the test server before each test. The first
 * test signs in as d10001 and opens the list the way the order screen does. It checks that tapping
 * the seeded row finishes the screen with that address and the fromPage value in the result. The
 * second test signs in as d10002 and goes through the new-address form, including its validation
 * toasts and region picker. It checks the logged save request and the refreshed row. It then
 * deletes the address through the long-press menu and checks that the list empties and the delete
 * request was logged.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.cyvonor.model.PatientAddress;
import com.kankan.wheel.widget.WheelView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Postal addresses: choosing one (d10001's seeded address), adding and deleting one (d10002). */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	/** As DoctorStoreOrderConfirmActivity opens it to choose the address. */
	@Test
	public void choosesAnAddress() throws Exception {
		PatientListTest.signIn("d10001");
		AddressListActivity addresses = Robolectric.buildActivity(AddressListActivity.class,
				new Intent().putExtra("addressId", "").putExtra("fromPage", "selectAddress")).setup().get();
		ListView list = (ListView) addresses.findViewById(R.id.listview);
		FamilyMembersTest.waitForItem(list, "朝阳路1号");
		// rows flattens each row's visible texts, so this pins the name and phone, the default
		// mark, the region and the street of the seeded address.
		assertEquals("[王医生 13800138000, 默认, 北京 北京市 朝阳区, 朝阳路1号]", PatientListTest.rows(list).toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(addresses.isFinishing());
		PatientAddress chosen = (PatientAddress) shadowOf(addresses).getResultIntent().getSerializableExtra("patientAddress");
		// The result carries the seeded row's id, 701.
		assertEquals(Long.valueOf(701), chosen.getAddressId());
		assertEquals("selectAddress", shadowOf(addresses).getResultIntent().getStringExtra("fromPage"));
	}

	@Test
	public void addsAndDeletesAnAddress() throws Exception {
		PatientListTest.signIn("d10002");
		AddressListActivity addresses = Robolectric.buildActivity(AddressListActivity.class).setup().get();
		final ListView list = (ListView) addresses.findViewById(R.id.listview);
		addresses.findViewById(R.id.rl_add_address).performClick();
		// The saved request is used later to deliver the form's result back to the list.
		ShadowActivity.IntentForResult open = shadowOf(addresses).getNextStartedActivityForResult();
		// The form is launched separately from its intent, so results between the two screens have
		// to be passed by hand.
		final AddressNewActivity form = (AddressNewActivity) AppTestSupport.launch(open.intent);
		form.findViewById(R.id.rl_bottom_menu).performClick();
		// Submitting the empty form first fails on the missing city.
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.location_btn).performClick();
		final ShadowActivity shadow = shadowOf(form);
		// The region picker is started asynchronously, so the test polls until a started activity
		// appears.
		AppTestSupport.waitUntil("the region picker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult where = shadow.getNextStartedActivityForResult();
		Activity picker = AppTestSupport.launch(where.intent);
		((WheelView) picker.findViewById(R.id.id_province)).setCurrentItem(1);
		((WheelView) picker.findViewById(R.id.id_county)).setCurrentItem(1);
		// Item 1 of the province and county wheels gives the region asserted below; the indices
		// depend on the picker's region data.
		picker.findViewById(R.id.btn_confirm).performClick();
		// The picker was launched on its own, so its result code and intent are handed to the form
		// by hand.
		shadow.receiveResult(where.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("上海 , 上海市,浦东新区", ((Button) form.findViewById(R.id.location_btn)).getText().toString());
		form.findViewById(R.id.rl_bottom_menu).performClick();
		// With a region chosen but no street, validation moves on to the address field.
		assertEquals("请输入邮寄地址", ShadowToast.getTextOfLatestToast());
		AppTestSupport.type(form, R.id.et_address, "世纪大道100号");
		AppTestSupport.type(form, R.id.name_et, "刘医生");
		AppTestSupport.type(form, R.id.mobile_et, "13800138002");
		form.findViewById(R.id.iv_default).performClick();
		form.findViewById(R.id.rl_bottom_menu).performClick();
		AppTestSupport.toastShows("地址已保存");
		// The logged save request must carry the signed-in account, three region ids from the
		// picked region and the default flag set by the tap above.
		assertTrue(AppTestSupport.logged("addPatientAddress", "patientAccountNo=d10002", "provinceId=31", "cityId=3101",
				"countyId=310115", "defaultAddress=true"));
		// Handing the form's result back to the list makes it reload and show the new row.
		shadowOf(addresses).receiveResult(open.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		FamilyMembersTest.waitForItem(list, "世纪大道100号");
		assertEquals("[刘医生 13800138002, 默认, 上海 上海市 浦东新区, 世纪大道100号]", PatientListTest.rows(list).toString());

		// long press: the context menu's 删除
		list.getChildAt(0).performLongClick();
		// The long press opens the context menu as the latest AlertDialog, whose list holds the
		// actions.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		PatientGroupsTest.click(menu, "删除");
		// Deleting shows two dialogs in turn: a confirmation question and then the success
		// message.
		FamilyMembersTest.confirm("确定删除吗？");
		FamilyMembersTest.confirm("删除成功");
		// Deletion completes asynchronously, so the test waits for the adapter count to reach 0.
		AppTestSupport.waitUntil("the empty list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		// The new address received id 702, and the delete request must name it.
		assertTrue(AppTestSupport.logged("delPatientAddresses", "addressId=702"));
	}
}
