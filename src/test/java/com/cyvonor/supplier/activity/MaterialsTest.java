/*
 * Drives the materials screen for the signed-in doctor d10001 and applies for one material. The
 * test waits for two rows and selects the first, then opens the apply screen from the intent the
 * list started. A first submit with a street but no city must end in the screen's city toast. The
 * city picker's result is then handed back by hand, and the second submit must succeed. The logged
 * request is checked for the chosen lookup id, the combined address and the account.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.kankan.wheel.widget.WheelView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the qualification materials list and applying for one, mailed to a picked city. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {

	/**
	 * Every test here signs in as d10001, and the final fromAccountNo=d10001 check depends on
	 * that.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void listsMaterialsAndAppliesForOne() throws Exception {
		final DoctorMaterialActivity materials = Robolectric.buildActivity(DoctorMaterialActivity.class).setup().get();
		final ListView list = (ListView) materials.findViewById(R.id.listview);
		AppTestSupport.waitUntil("the materials", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both conditions are needed: the adapter count shows the data arrived, and a
				// positive child count shows rows were laid out, so getChildAt(0) below is not
				// null.
				return list.getAdapter().getCount() == 2 && list.getChildCount() > 0;
			}
		});
		assertEquals(Arrays.asList("医生名片", "印有您的二维码的名片，患者扫码即可关注您"), AppTestSupport.texts(list.getChildAt(0)));
		// Clicking the radio area of row 0 selects that material; the final assertion expects
		// lookupId=1696 for this selection.
		list.getChildAt(0).findViewById(R.id.rl_radio).performClick();
		materials.findViewById(R.id.tv_startchat).performClick();
		// The apply screen is built from the intent that materials itself started for a result, so
		// any extras it put there reach the new activity.
		final Activity add = AppTestSupport.launch(AppTestSupport.startedForResult(materials));

		// No city yet: the screen's own check.
		AppTestSupport.type(add, R.id.et_address, "人民路1号");
		add.findViewById(R.id.tv_startchat).performClick();
		// The submit click raises a confirmation dialog, and its confirm button is pressed before
		// the missing-city toast is expected.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.toastShows("请选择邮寄城市");

		add.findViewById(R.id.rl_city).performClick();
		Intent pick = AppTestSupport.startedForResult(add);
		Activity picker = AppTestSupport.launch(pick);
		((WheelView) picker.findViewById(R.id.id_province)).setCurrentItem(2);
		((WheelView) picker.findViewById(R.id.id_city)).setCurrentItem(1);
		picker.findViewById(R.id.btn_confirm).performClick();
		// Robolectric does not route results between activities, so the picker's result code and
		// intent are delivered to add by hand, keyed by the same pick intent.
		shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("广东省 , 深圳市", ((TextView) add.findViewById(R.id.tv_city)).getText().toString());

		add.findViewById(R.id.tv_startchat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("物料申领成功", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "物料申领成功".equals(AppTestSupport.dialogText());
			}
		});
		// The sent address joins province and city with a single space, unlike the comma shown in
		// tv_city, and appends the typed street with no separator.
		assertTrue(AppTestSupport.logged("saveDoctorMaterial", "lookupId=1696", "address=广东省 深圳市人民路1号", "fromAccountNo=d10001", "https"));
	}
}
