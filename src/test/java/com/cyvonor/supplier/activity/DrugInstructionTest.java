/*
 * Opens the drug leaflet under Robolectric against the server, in the two ways the store uses it.
 * Given a drug, its Medicine and a quantity, it loads the drug's details, HTML description and
 * picture banner. It then returns as its result the quantity changed by the plus button or typed
 * in. With hideOpt and fromPage=store, sharing saves the drug to the doctor's store and opens the
 * share board with a mini program code URL, and a success broadcast records the share. Without any
 * extras it shows an error toast.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvonor.model.Medicine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drug leaflet (DrugInstructionActivity): pictures, HTML description, quantity and sharing. */
@RunWith(RobolectricTestRunner.class)
public class DrugInstructionTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void leafletShowsTheDrugAndReturnsTheChosenQuantityOrSharesIt() throws Exception {
		// as the store's drug list opens it: the row's drug and its quantity
		Medicine medicine = new Medicine();
		medicine.setDrugId("sd1001");
		medicine.setName("硝苯地平缓释片");
		medicine.setStockQty(120);
		final Activity leaflet = Robolectric.buildActivity(DrugInstructionActivity.class, new Intent()
				.putExtra("drugId", "sd1001").putExtra("medicine", medicine).putExtra("qty", 1)).setup().get();
		final TextView desc = (TextView) leaflet.findViewById(R.id.tv_desc);
		// The description is awaited first because the drug's details arrive from the server.
		AppTestSupport.waitUntil("the description", () -> desc.getText().toString().startsWith("本品为钙通道阻滞剂。"));
		assertEquals(Arrays.asList("硝苯地平缓释片", "单价：¥25.5", "规格：10mg*30片/盒", "用于高血压、心绞痛"),
				Arrays.asList(AppTestSupport.text(leaflet, R.id.tv_drug_name), AppTestSupport.text(leaflet, R.id.tv_drug_price),
						AppTestSupport.text(leaflet, R.id.tv_drug_spec), AppTestSupport.text(leaflet, R.id.tv_functions)));
		// The detail list shows label and value pairs in order.
		assertEquals(Arrays.asList("批准文号", "国药准字H20000001", "生产企业", "华北制药", "【适应症】", "高血压、心绞痛", "【用法用量】",
				"口服，一次1片，一日2次"), AppTestSupport.texts(leaflet.findViewById(R.id.lv_druginfo)));
		// two pictures: a page each and a dot each, the first one marked
		ViewGroup banner = (ViewGroup) leaflet.findViewById(R.id.banner1);
		assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
		// There is one dot per picture, and the filled dot marks the first page.
		assertEquals(Arrays.asList("●○"), AppTestSupport.texts(banner));

		// The plus button raises the quantity from 1 to 2, and confirming finishes with RESULT_OK
		// and qty 2.
		leaflet.findViewById(R.id.rl_plus).performClick();
		leaflet.findViewById(R.id.rl_prescription_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(leaflet).getResultCode());
		assertEquals(2, shadowOf(leaflet).getResultIntent().getIntExtra("qty", 0));

		// as the store lists open it: sharing keeps the drug in the doctor's store and hands on its mini program code
		Activity shared = Robolectric.buildActivity(DrugInstructionActivity.class, new Intent().putExtra("drugId", "sd1001")
				.putExtra("hideOpt", "yes").putExtra("fromPage", "store")).setup().get();
		shared.findViewById(R.id.share_iv).performClick();
		// The share board starts after asynchronous work, so its intent is awaited before it is
		// taken.
		AppTestSupport.waitUntil("the share board", () -> shadowOf(shared).peekNextStartedActivity() != null);
		Intent board = AppTestSupport.nextStarted();
		assertEquals(CustomShareBoard.class.getName(), board.getComponent().getClassName());
		// The code's URL joins the drug id and the signed-in account: sd1001 and d10001 give
		// sd1001_d10001.png.
		assertEquals("https://image.pharmacy.example/minicode/sd1001_d10001.png", board.getStringExtra("miniCodePicUrl"));
		AppTestSupport.waitUntil("the store drug", () -> AppTestSupport.logged("saveDoctorStoreDrugs", "drugId=sd1001", "fromAccountNo=d10001"));
		// once WeChat says it was shared, the share is recorded for the doctor
		Activity sharing = AppTestSupport.launch(board);
		// Sends the broadcast that the share board listens for after a completed share.
		sharing.sendBroadcast(new Intent("prescription_send_to_wx_success"));
		AppTestSupport.waitUntil("the browse record", () -> AppTestSupport.logged("saveBrowseRecords", "fromAccountType=doctor", "fromAccountNo=d10001"));

		// without a drug there is nothing to load
		Robolectric.buildActivity(DrugInstructionActivity.class, new Intent()).setup();
		AppTestSupport.toastShows("问诊单不存在");
	}

	@Test
	public void aTypedQuantityIsReturned() throws Exception {
		Medicine medicine = new Medicine();
		medicine.setDrugId("sd1001");
		medicine.setStockQty(120);
		Activity leaflet = Robolectric.buildActivity(DrugInstructionActivity.class, new Intent()
				.putExtra("drugId", "sd1001").putExtra("medicine", medicine).putExtra("qty", 1)).setup().get();
		// The typed quantity replaces the quantity of 1 that was passed in.
		AppTestSupport.type(leaflet, R.id.et_drug_qty, "3");
		leaflet.findViewById(R.id.rl_prescription_confirm).performClick();
		assertEquals(3, shadowOf(leaflet).getResultIntent().getIntExtra("qty", 0));
	}
}
