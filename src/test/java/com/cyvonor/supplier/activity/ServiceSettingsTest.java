/*
 * Robolectric tests of a doctor's service settings, signed in by writing account d10001 straight
 * into the data preferences. The first test turns on the transfer switch on ServiceSetingActivity,
 * then moves to the consult-fee and medical-service screens, checking a refusal, a save and a
 * reload on each. The second saves one patient's fee and checks that ConsultTypeActivity hides the
 * unavailable option and returns the one tapped. Two helpers wait on asynchronous answers:
 * waitForDialog waits for a dialog's text and row waits for a list row to be laid out.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: service settings (transfer switch, consult fees, medical services), one patient's fee, the consult type. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {

	/**
	 * These are the same data preferences the login is read from, and they are also watched for
	 * the cached transfer switch.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
		// commit() writes synchronously, so every screen built afterwards already sees d10001 and
		// its IM signature.
		prefs.edit().putString("loginname", "d10001").putString("IMUserSig_d10001", "sig").commit();
	}

	private static void waitForDialog(final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(AppTestSupport.dialogText());
			}
		});
	}

	/**
	 * Waits until more than index rows are laid out, then returns the child at that position;
	 * getChildAt counts only rows that are laid out.
	 */
	private static View row(final ListView list, final int index) throws Exception {
		AppTestSupport.waitUntil("row " + index, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() > index;
			}
		});
		return list.getChildAt(index);
	}

	@Test
	public void serviceSettingsSaveTransferConsultFeesAndServices() throws Exception {
		// The transfer switch is saved on the server and cached for the account.
		final ServiceSetingActivity service = Robolectric.buildActivity(ServiceSetingActivity.class).setup().get();
		// The per-account key appears once the screen has loaded the doctor's info through
		// getDoctorInfo.
		AppTestSupport.waitUntil("the doctor's setting", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return prefs.contains("acceptTransferPatientOpen_d10001");
			}
		});
		assertTrue(AppTestSupport.logged("getDoctorInfo", "fromAccountNo=d10001", "https"));
		// One click turns the switch on: the cached value becomes 1 and the update is logged with
		// acceptPatientTransfer=1.
		service.findViewById(R.id.v_switch_1).performClick();
		AppTestSupport.waitUntil("the cached switch", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.getInt("acceptTransferPatientOpen_d10001", 0) == 1;
			}
		});
		assertTrue(AppTestSupport.logged("updateAcceptPatientTransfer", "acceptPatientTransfer=1", "fromAccountNo=d10001"));

		// Consult fees: over the limit is refused by the screen, then saved and reloaded.
		service.findViewById(R.id.rl_consult_setting).performClick();
		Activity consult = AppTestSupport.launch(AppTestSupport.nextStarted());
		// The stored fees load as 30 for the first visit and 20 for the return visit.
		waitForText(consult, R.id.et_firstvisit_price, "30");
		assertEquals("初诊咨询费", ((TextView) consult.findViewById(R.id.tv_firstvisit_name)).getText().toString());
		assertEquals("20", ((TextView) consult.findViewById(R.id.et_returnvisit_price)).getText().toString());
		// 250 is above the first-visit limit of 200.0 named in the toast, so the screen refuses
		// it.
		AppTestSupport.type(consult, R.id.et_firstvisit_price, "250");
		consult.findViewById(R.id.tv_edit_bank).performClick();
		AppTestSupport.toastShows("初诊咨询费不能高于200.0元");
		AppTestSupport.type(consult, R.id.et_firstvisit_price, "30");
		AppTestSupport.type(consult, R.id.et_returnvisit_price, "22");
		consult.findViewById(R.id.tv_edit_bank).performClick();
		waitForDialog("咨询设置成功");
		// Saving also sends openConsult=1, and a fresh ConsultSetingActivity must reload the
		// return fee as 22.
		assertTrue(AppTestSupport.logged("updateDoctorServiceSetting", "firstVisitPrice=30", "openConsult=1", "returnVisitPrice=22"));
		Activity reopened = Robolectric.buildActivity(ConsultSetingActivity.class).setup().get();
		waitForText(reopened, R.id.et_returnvisit_price, "22");

		// Medical services: a ticked service needs a price.
		service.findViewById(R.id.rl_medical_service).performClick();
		Activity medical = AppTestSupport.launch(AppTestSupport.nextStarted());
		ListView items = (ListView) medical.findViewById(R.id.lv_service_items);
		// Row 0 loads with the price 60. Row 1 is ticked, given 100 ms for the tick to apply, and
		// then has its price cleared.
		assertEquals("60", ((EditText) row(items, 0).findViewById(R.id.amount_tv)).getText().toString());
		row(items, 1).findViewById(R.id.iv_member_icon).performClick();
		AppTestSupport.idleFor(100);
		((EditText) row(items, 1).findViewById(R.id.amount_tv)).setText("");
		// A ticked service with an empty price blocks the save with 代煎中药未设置价格 (price not set),
		// naming row 1's service.
		medical.findViewById(R.id.tv_edit_bank).performClick();
		assertEquals("代煎中药未设置价格", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		((EditText) row(items, 1).findViewById(R.id.amount_tv)).setText("8");
		// With 8 entered the save succeeds: the dataJson lists both rows in order with unitPrice
		// 60 and 8, and a reopened screen shows 8.
		medical.findViewById(R.id.tv_edit_bank).performClick();
		waitForDialog("医疗服务保存成功");
		Activity medicalAgain = Robolectric.buildActivity(MedicalServiceSetingActivity.class).setup().get();
		ListView saved = (ListView) medicalAgain.findViewById(R.id.lv_service_items);
		assertEquals("8", ((EditText) row(saved, 1).findViewById(R.id.amount_tv)).getText().toString());
		assertTrue(AppTestSupport.logged("updateDoctorMedicalServiceItems", "fromAccountNo=d10001",
				"dataJson=[{\"lookupId\":\"801\",\"drugId\":\"8801\",\"unitPrice\":60},{\"lookupId\":\"802\",\"drugId\":\"8802\",\"unitPrice\":8}]"));
	}

	@Test
	public void patientFeeIsSavedAndConsultTypeReturnsTheChoice() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdatePatientReviewPriceActivity.class).putExtra("patientAccountNo", "p20001");
		Activity price = Robolectric.buildActivity(UpdatePatientReviewPriceActivity.class, intent).setup().get();
		// The tip states the limit of at most 100 yuan, which applies to this patient only.
		waitForText(price, R.id.tv_firstvisit_tip, "不超过100元，仅对该患者有效");
		// A single space counts as no fee and is refused with 请输入复诊费 (enter the return-visit fee).
		AppTestSupport.type(price, R.id.et_firstvisit_price, " ");
		price.findViewById(R.id.save_tv).performClick();
		AppTestSupport.toastShows("请输入复诊费");
		AppTestSupport.type(price, R.id.et_firstvisit_price, "25");
		price.findViewById(R.id.save_tv).performClick();
		// Saving 25 goes through the confirm dialog, and a second screen for the same patient must
		// load 25.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		waitForDialog("更新成功");
		Activity again = Robolectric.buildActivity(UpdatePatientReviewPriceActivity.class, intent).setup().get();
		waitForText(again, R.id.et_firstvisit_price, "25");

		// The consult type picker (as DoctorIndexDetailActivity opens it) hands back the row tapped.
		Intent types = new Intent(RuntimeEnvironment.getApplication(), ConsultTypeActivity.class).putExtra("consultAvail", 1)
				.putExtra("consultPrice", "30元").putExtra("voiceAvail", 1).putExtra("voicePrice", "50元/10分钟").putExtra("vedioAvail", 0);
		// vedioAvail 0 hides the video row, while the voice row shows its price text exactly as
		// passed.
		Activity type = Robolectric.buildActivity(ConsultTypeActivity.class, types).setup().get();
		assertEquals(View.GONE, type.findViewById(R.id.rl_vedio).getVisibility());
		assertEquals("50元/10分钟", ((TextView) type.findViewById(R.id.tv_voice_price)).getText().toString());
		// Tapping the voice row sets RESULT_OK with the content voice for the caller.
		type.findViewById(R.id.rl_voice).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(type).getResultCode());
		assertEquals("voice", shadowOf(type).getResultIntent().getStringExtra("content"));
	}
}
