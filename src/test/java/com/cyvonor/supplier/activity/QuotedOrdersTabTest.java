package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.supplier.adapter.DrugQuotedGridAdapter;
import com.example.qrcode.ScannerActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The stand-in keeps its store for the whole run, so quoting goes first and still sees an order to ship. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuotedOrdersTabTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	/** The quoted orders tab of d10001, once the menu item at menuId has loaded its rows. */
	private IndexActivity ordersUnder(int menuId, final String firstRowText) throws Exception {
		AppTestSupport.signIn("d10001");
		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		((ViewGroup) activity.findViewById(R.id.ll_tabs)).getChildAt(2).performClick();
		// the counts come first, then the menu they pick loads its rows
		AppTestSupport.waitUntil("the first rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list(activity) != null && list(activity).getAdapter().getCount() > 2;
			}
		});
		activity.findViewById(menuId).performClick();
		AppTestSupport.waitUntil("the orders", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the click empties the rows at once; they come back with the reply
				return list(activity).getAdapter().getCount() > 2 && AppTestSupport.texts(list(activity)).contains(firstRowText);
			}
		});
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Opens the first order of the list and waits for its items. */
	private static Activity openFirst(ListView list) throws Exception {
		list.performItemClick(list.getChildAt(1), 1, 0);
		final Activity detail = AppTestSupport.launch(AppTestSupport.nextStarted());
		AppTestSupport.waitUntil("the items", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((GridView) detail.findViewById(R.id.gv_drugs)).getChildCount() > 0;
			}
		});
		return detail;
	}

	/** Clicks the submit button, confirms, and waits for the message dialog. */
	private static void submit(Activity detail, final String message) throws Exception {
		detail.findViewById(R.id.rl_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the message " + message, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return message.equals(AppTestSupport.dialogText());
			}
		});
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** Builds the activity that detail started for a result and hands its result back to detail. */
	private static Activity answer(Activity detail, Class<? extends Activity> expected) throws Exception {
		Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return AppTestSupport.launch(started);
	}

	private static void returnResult(Activity detail, Activity from) {
		Intent started = from.getIntent();
		shadowOf(detail).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void quotingNeedsEveryPriceAndUpdatesTheList() throws Exception {
		IndexActivity activity = ordersUnder(R.id.rl_menu1, "黄芪、当归、甘草");
		assertEquals("(2)", ((TextView) activity.findViewById(R.id.tv_menu_count1)).getText().toString());
		assertEquals("(1)", ((TextView) activity.findViewById(R.id.tv_menu_count2)).getText().toString());

		Activity detail = openFirst(list(activity));
		assertEquals("提交报价", ((TextView) detail.findViewById(R.id.tv_submit_name)).getText().toString());
		GridView items = (GridView) detail.findViewById(R.id.gv_drugs);
		assertEquals(3, items.getChildCount());
		// a row recycled for the second item writes what is typed into that item only
		DrugQuotedGridAdapter drugs = (DrugQuotedGridAdapter) items.getAdapter();
		View recycled = drugs.getView(1, drugs.getView(0, null, items), items);
		((EditText) recycled.findViewById(R.id.et_new_price)).setText("0.8");
		((EditText) recycled.findViewById(R.id.et_stock_qty)).setText("40");
		assertEquals(Arrays.asList(null, 0.8), Arrays.asList(drugs.getItem(0).getQuotedPrice(), drugs.getItem(1).getQuotedPrice()));
		assertEquals(Arrays.asList(null, 40L), Arrays.asList(drugs.getItem(0).getPartnerQty(), drugs.getItem(1).getPartnerQty()));
		// bound once more, to the third item, the row shows that item's price and stock: none yet
		drugs.getView(2, recycled, items);
		assertEquals(Arrays.asList("", ""), Arrays.asList(((EditText) recycled.findViewById(R.id.et_new_price)).getText().toString(),
				((EditText) recycled.findViewById(R.id.et_stock_qty)).getText().toString()));
		((EditText) items.getChildAt(0).findViewById(R.id.et_new_price)).setText("0.5");
		((EditText) items.getChildAt(1).findViewById(R.id.et_new_price)).setText("0.8");
		AppTestSupport.type(detail, R.id.et_delivery_fee, "8");
		submit(detail, "甘草未输入价格");

		((EditText) items.getChildAt(2).findViewById(R.id.et_new_price)).setText("0.3");
		submit(detail, "报价提交成功");
		assertTrue(AppTestSupport.logged("updateQuotedOrder", "quotedId=30001", "unitPriceInfo=1,0.5;2,0.8;3,0.3", "deliveryFee=8"));

		// back on the list: (15 x 0.5 + 10 x 0.8 + 6 x 0.3) x 7 doses + 8 delivery
		activity.findViewById(R.id.rl_menu1).performClick();
		final ListView list = list(activity);
		AppTestSupport.waitUntil("the quoted price", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(list.getChildAt(1)).contains("129.1元");
			}
		});

		// a push asks for the list again
		long asked = AppTestSupport.requests("getQuotedOrderList");
		activity.sendBroadcast(new Intent("com.qq.xg.activity.UPDATE_LISTVIEW"));
		AppTestSupport.waitUntil("the list again", () -> AppTestSupport.requests("getQuotedOrderList") > asked);
	}

	@Test
	public void shippingTakesACompanyFromTheListAndANumber() throws Exception {
		IndexActivity activity = ordersUnder(R.id.rl_menu2, "王五 13900000003");
		Activity detail = openFirst(list(activity));
		assertEquals("提交快递单号", ((TextView) detail.findViewById(R.id.tv_submit_name)).getText().toString());
		AppTestSupport.type(detail, R.id.et_express_no, "SF1234567890");
		submit(detail, "请选择快递公司");

		// the scanner stand-in gives no result, so the typed number stays
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		detail.findViewById(R.id.tv_express_scan).performClick();
		returnResult(detail, answer(detail, ScannerActivity.class));
		assertEquals("SF1234567890", ((EditText) detail.findViewById(R.id.et_express_no)).getText().toString());

		detail.findViewById(R.id.rl_express_company).performClick();
		Activity select = answer(detail, BottomSelectDialogActivity.class);
		ListView options = (ListView) select.findViewById(R.id.listview);
		View sf = options.getChildAt(options.getChildCount() - 1);
		options.performItemClick(sf, options.getPositionForView(sf), 0);
		returnResult(detail, select);
		assertEquals("顺丰速运", ((TextView) detail.findViewById(R.id.tv_express_company)).getText().toString());

		submit(detail, "快递单号提交成功");
		assertTrue(AppTestSupport.logged("updateQuotedOrderExpress", "quotedId=30003", "expressCompany=顺丰速运", "expressNo=SF1234567890"));
	}
}
