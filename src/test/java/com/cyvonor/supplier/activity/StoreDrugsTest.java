/*
 * Signs in as d10001 and walks the drug screens: pick a top catalog and a subcatalog, find a drug
 * row, and add it to the common or store list. The first test follows the drug to the custom price
 * screen, where a price outside the shown range is refused. It then uses the title bar popup and
 * checks that the store list shows the saved price and loses a removed drug. The helpers row, pick
 * and answer all poll through AppTestSupport.waitUntil, so each step waits for the server reply
 * instead of a fixed delay. The second test checks that a picture that cannot be fetched stops
 * being requested.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The doctor's drug lists: DrugStoreActivity, DoctorStoreActivity and DoctorDrugCustomPriceActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoreDrugsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/** The row of a list showing text, once it is there (scrolling on through the list while it is not on screen). */
	static View row(final AdapterView<?> list, final String text) throws Exception {
		// A one-slot array lets the lambda hand the found view out, since captured locals must be
		// effectively final.
		final View[] found = new View[1];
		AppTestSupport.waitUntil(text, () -> {
			// Only the children currently laid out are scanned, and the loop stops at the first
			// one whose texts contain the text.
			for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
				found[0] = AppTestSupport.texts(list.getChildAt(i)).contains(text) ? list.getChildAt(i) : null;
			}
			if (found[0] == null && list.getCount() > 0) {
				// When nothing matches, the selection jumps to the first position past the visible
				// ones, wrapping through the modulo. With 10 items and 0 to 3 visible it selects
				// 4; with 6 to 9 visible, (9 + 1) % 10 selects 0. The next poll then sees another
				// window.
				list.setSelection((list.getLastVisiblePosition() + 1) % list.getCount());
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void pick(AdapterView<?> list, String text) throws Exception {
		View row = row(list, text);
		// getPositionForView maps the child back to its adapter position, which differs from the
		// child index once the list has scrolled.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** Waits for the dialog showing text and taps its button (rl_confirm_btn, rl_confirm ...). */
	static void answer(final String text, int button) throws Exception {
		AppTestSupport.waitUntil("the dialog " + text, () -> text.equals(AppTestSupport.dialogText()));
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** Catalog 心脑血管 / 降压药 of a store screen, the drug rows it lists. */
	static ListView pickHypertension(Activity store) throws Exception {
		// The subcatalog grid fills only after the first pick's reply, and row's wait covers that.
		pick((AdapterView<?>) store.findViewById(R.id.lv_top1_catalogs), "心脑血管");
		pick((AdapterView<?>) store.findViewById(R.id.gv_top2_catalog), "降压药");
		return ((PullToRefreshListView) store.findViewById(R.id.lv_cy_drug)).getRefreshableView();
	}

	@Test
	public void catalogDrugsGoToTheCommonAndStoreListsAtTheDoctorsOwnPrice() throws Exception {
		DrugStoreActivity drugs = Robolectric.buildActivity(DrugStoreActivity.class).setup().get();
		ListView found = pickHypertension(drugs);
		assertEquals(Arrays.asList("苯磺酸氨氯地平片", "5mg*28片/盒", "辉瑞制药", "¥32.0", "更多价格", "加入常用药", "加入外购药"),
				AppTestSupport.texts(row(found, "苯磺酸氨氯地平片")));
		assertTrue(AppTestSupport.logged("getCYDrugs", "catalogId=88101", "filterStock=1"));
		row(found, "苯磺酸氨氯地平片").findViewById(R.id.tv_add_common).performClick();
		AppTestSupport.waitUntil("the added mark", () -> AppTestSupport.texts(row(found, "苯磺酸氨氯地平片")).contains("已加入常用药"));

		// 常用药: its own price, checked against the range the server gives
		drugs.findViewById(R.id.rl_menu2).performClick();
		row((ListView) drugs.findViewById(R.id.lv_common_drug), "苯磺酸氨氯地平片").findViewById(R.id.ll_more_price).performClick();
		Intent priceScreen = AppTestSupport.nextStarted();
		final DoctorDrugCustomPriceActivity price = (DoctorDrugCustomPriceActivity) AppTestSupport.launch(priceScreen);
		AppTestSupport.waitUntil("the range", () -> AppTestSupport.texts(price.getWindow().getDecorView())
				.contains("调整的下限价格为25.6元(80%),上限价格为48.0元(150%)"));
		// The lower bound is 80% of 32.0, which is 25.6, and the upper is 150%, which is 48.0. So
		// 20 must be refused and 30 accepted.
		AppTestSupport.type(price, R.id.et_firstvisit_price, "20");
		price.findViewById(R.id.tv_edit_bank).performClick();
		answer("药品价格不能低于下限价格", R.id.rl_confirm_btn);
		AppTestSupport.type(price, R.id.et_firstvisit_price, "30");
		price.findViewById(R.id.tv_edit_bank).performClick();
		answer("药品价格已保存", R.id.rl_confirm_btn);
		assertEquals(Activity.RESULT_OK, shadowOf(price).getResultCode());
		// The price screen was built apart from drugs, so its result is handed to drugs explicitly
		// before the list shows the new price.
		shadowOf(drugs).receiveResult(priceScreen, Activity.RESULT_OK, null);
		AppTestSupport.waitUntil("the new price", () -> AppTestSupport.texts(row((ListView) drugs.findViewById(R.id.lv_common_drug),
				"苯磺酸氨氯地平片")).contains("¥30.0"));

		// the title bar menu leads to the missing drug list
		drugs.findViewById(R.id.rl_more).performClick();
		pick((AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "缺药登记");
		assertEquals(PartnerDrugListActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());

		// 优选 (DoctorStoreActivity): add the drug, then it is listed at the doctor's price; swiping removes one
		DoctorStoreActivity store = Robolectric.buildActivity(DoctorStoreActivity.class).setup().get();
		ListView storeFound = pickHypertension(store);
		row(storeFound, "苯磺酸氨氯地平片").findViewById(R.id.tv_add_common).performClick();
		AppTestSupport.waitUntil("the store mark", () -> AppTestSupport.texts(row(storeFound, "苯磺酸氨氯地平片")).contains("已加入优选"));
		store.findViewById(R.id.rl_menu2).performClick();
		ListView mine = (ListView) store.findViewById(R.id.lv_common_drug);
		// The price shown here is the 30.0 saved on the price screen earlier in this test, so that
		// step must come first.
		assertTrue(AppTestSupport.texts(row(mine, "苯磺酸氨氯地平片")).contains("¥30.0"));
		row(mine, "复方甘草片").findViewById(R.id.item_right).performClick();
		AppTestSupport.waitUntil("the removal", () -> AppTestSupport.logged("delDoctorStoreDrugs", "drugId=sd1004"));
		store.findViewById(R.id.rl_menu2).performClick();
		AppTestSupport.waitUntil("the shorter list", () -> !AppTestSupport.texts(mine).contains("复方甘草片"));
		assertTrue(AppTestSupport.texts(mine).contains("苯磺酸氨氯地平片"));
	}

	@Test
	public void aDrugPictureThatCannotBeFetchedIsNotAskedForAgainAndAgain() throws Exception {
		// A baseline is taken because requests for this picture from earlier tests may already be
		// counted.
		long before = AppTestSupport.requests("sd1002.jpg");
		ListView found = pickHypertension(Robolectric.buildActivity(DrugStoreActivity.class).setup().get());
		AppTestSupport.waitUntil("the picture request", () -> AppTestSupport.requests("sd1002.jpg") > before);
		// each list that shows the drug asks once; then no more requests come
		AppTestSupport.idleWhileThreadsRun(1500);
		long asked = AppTestSupport.requests("sd1002.jpg");
		AppTestSupport.idleWhileThreadsRun(1500);
		assertTrue(AppTestSupport.texts(found).contains("苯磺酸氨氯地平片"));
		assertEquals(asked, AppTestSupport.requests("sd1002.jpg"));
	}
}
