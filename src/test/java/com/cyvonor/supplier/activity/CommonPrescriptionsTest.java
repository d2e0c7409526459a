/*
 * Follows one common herb prescription from its creation on PrescribeAdjustActivity, through the
 * list screen and its detail, to its deletion. It then checks the other common-prescription list
 * and a search on an empty list. The row and clickRow helpers find list rows by their text.
 * clickRow waits for the row before clicking it through the list, so the list's item click
 * listener runs. Each test signs in first, and results passed between the separately built
 * activities are handed over with receiveResult.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Common prescriptions: PrescribeAdjustActivity adds one, the two lists show it, PrescribeCommonDetailActivity deletes it. */
@RunWith(RobolectricTestRunner.class)
public class CommonPrescriptionsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/** The row of a list showing text. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// Only the child views currently laid out are searched. Null means none of them shows the
		// text, which callers either wait on or use to check that a row is gone.
		return null;
	}

	static void clickRow(ListView list, String text) throws Exception {
		AppTestSupport.waitUntil(text, () -> row(list, text) != null);
		View row = row(list, text);
		// Clicks through performItemClick with the row's adapter position, so the list's item
		// click listener runs as it would on a tap.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	@Test
	public void addListOpenAndDeleteACommonPrescription() throws Exception {
		PrescribeAdjustActivity adjust = Robolectric.buildActivity(PrescribeAdjustActivity.class, new Intent()
				.putExtra("doctorAccountNo", "d10001").putExtra("drugType", "ZY").putExtra("isNew", true)
				.putExtra("addCommon", true)).setup().get();
		AppTestSupport.type(adjust, R.id.search_edittext, "黄芪");
		View found = adjust.findViewById(R.id.h_listview);
		AppTestSupport.waitUntil("the search result", () -> AppTestSupport.texts(found).contains("黄芪"));
		((android.view.ViewGroup) ((android.view.ViewGroup) found).getChildAt(0)).getChildAt(0).performClick();
		ListView drugs = (ListView) adjust.findViewById(R.id.listview);
		AppTestSupport.waitUntil("the herb row", () -> row(drugs, "黄芪") != null);
		adjust.findViewById(R.id.save).performClick();
		// Saving with an amount missing gives the 请输入每一味药的数量 toast and no name dialog.
		assertEquals("请输入每一味药的数量", ShadowToast.getTextOfLatestToast());

		EditText amount = (EditText) row(drugs, "黄芪").findViewById(R.id.drug_amount);
		// Lifting a touch on the amount field rebuilds the row. The wait ends once the row holds a
		// different EditText, and that one is edited.
		amount.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		AppTestSupport.waitUntil("the amount to edit", () -> row(drugs, "黄芪").findViewById(R.id.drug_amount) != amount);
		EditText editing = (EditText) row(drugs, "黄芪").findViewById(R.id.drug_amount);
		editing.requestFocus();
		editing.setText("15");
		adjust.findViewById(R.id.save).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming an empty name is refused with a toast, so save is pressed again to reopen the
		// dialog.
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.toastShows("处方名称不能为空");
		adjust.findViewById(R.id.save).performClick();
		name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("黄芪单方");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil("the saved prescription", adjust::isFinishing);
		// RESULT_OK marks a completed save.
		assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
		assertTrue(AppTestSupport.logged("addCommonPrescription", "prescriptionName=黄芪单方", "drugType=ZY"));

		PrescribeCommonListActivity commons = Robolectric.buildActivity(PrescribeCommonListActivity.class).setup().get();
		ListView list = (ListView) commons.findViewById(R.id.listView);
		clickRow(list, "黄芪单方");
		// The list groups names under letter headers, so B and H appear among the rows.
		assertTrue(AppTestSupport.texts(list).containsAll(java.util.Arrays.asList("B", "补中益气汤", "H", "黄芪单方")));
		ShadowActivity.IntentForResult open = shadowOf(commons).getNextStartedActivityForResult();
		PrescribeCommonDetailActivity detail = (PrescribeCommonDetailActivity) AppTestSupport.launch(open.intent);
		AppTestSupport.waitUntil("the herbs", () -> AppTestSupport.texts(detail.findViewById(R.id.listView)).contains("15g"));
		detail.findViewById(R.id.ll_delete).performClick();
		assertEquals("您确定删除该常用方吗", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.toastShows("删除成功");
		assertTrue(detail.isFinishing());
		// The detail's result code and intent are handed to the list here, which makes it reload.
		shadowOf(commons).receiveResult(open.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// Waiting for 四君子汤 as well as the absence of 黄芪单方 shows the list has reloaded rather than
		// just being empty.
		AppTestSupport.waitUntil("the reloaded list", () -> row(list, "黄芪单方") == null && row(list, "四君子汤") != null);

		// a new one of pills and powders: the herbal screen is told which of the two herbal forms
		commons.findViewById(R.id.detail_tv).performClick();
		ShadowActivity.IntentForResult type = shadowOf(commons).getNextStartedActivityForResult();
		shadowOf(commons).receiveResult(type.intent, Activity.RESULT_OK, new Intent().putExtra("content", "丸散膏丹"));
		Intent pills = shadowOf(commons).getNextStartedActivityForResult().intent;
		assertEquals(PrescribeAdjustZYActivity.class.getName(), pills.getComponent().getClassName());
		// 丸散膏丹 is sent to the herb screen as processingWay 3.
		assertEquals(3, pills.getIntExtra("processingWay", -1));

		CommonPrescriptionListActivity other = Robolectric.buildActivity(CommonPrescriptionListActivity.class).setup().get();
		ListView names = (ListView) other.findViewById(R.id.lv_prescription);
		clickRow(names, "感冒常用方");
		// This list holds other prescriptions and not 黄芪单方, and 感冒常用方 opens with drugType ZCY.
		assertFalse(AppTestSupport.texts(names).contains("黄芪单方"));
		assertEquals("ZCY", shadowOf(other).getNextStartedActivityForResult().intent.getStringExtra("drugType"));
	}

	@Test
	public void searchingAnEmptyListShowsNoResults() throws Exception {
		AppTestSupport.signIn("d10003"); // has no common prescriptions
		PrescribeCommonListActivity commons = Robolectric.buildActivity(PrescribeCommonListActivity.class).setup().get();
		AppTestSupport.waitUntil("the list", () -> AppTestSupport.logged("getDoctorPrescriptions", "doctorAccountNo=d10003"));
		commons.findViewById(R.id.doctorlist_ll_select_name).performClick();
		// the list's own (empty) reply can be handled after the typing and clear the results, so
		// the search is typed again until they show
		ListView results = (ListView) commons.findViewById(R.id.listView);
		AppTestSupport.waitUntil("搜索结果", () -> {
			AppTestSupport.type(commons, R.id.doctorlist_et_select_name, "黄");
			AppTestSupport.idleFor(100);
			return AppTestSupport.texts(results).contains("搜索结果");
		});
	}
}
