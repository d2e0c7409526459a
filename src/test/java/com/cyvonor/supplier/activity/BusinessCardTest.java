/*
 * Checks BusinessCardActivity and DoctorStoreQrcodeActivity for the signed-in doctor d10001. It
 * covers their QR codes, the downloaded picture, the doctor's details, the share board, and the
 * materials and poster screens they open. Images and data load on worker threads, so each wait
 * polls with waitUntil while the main looper idles. Screens started from these activities are
 * picked up with nextStarted and built with launch.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.Doctor;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the doctor's business card and drug-store QR code, their share board and material links. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Keeps waiting until the view holds a bitmap exactly 84 pixels wide; any other drawable, or
	 * any other width, does not pass.
	 */
	private static void waitForPicture(final View image) throws Exception {
		AppTestSupport.waitUntil("the QR code", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) image).getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth() == 84;
			}
		});
	}

	@Test
	public void cardAndStoreCodeShowTheDoctor() throws Exception {
		final BusinessCardActivity card = Robolectric.buildActivity(BusinessCardActivity.class).setup().get();
		final ImageView avatar = (ImageView) card.findViewById(R.id.doctor_detail_iv_pic);
		// the layout's icon_doctor; the download may already show by the end of setup()
		final int placeholderWidth = ((BitmapDrawable) card.getResources().getDrawable(R.drawable.icon_doctor)).getBitmap().getWidth();
		waitForPicture(card.findViewById(R.id.img_business_card));
		// the doctor's picture, downloaded from the image host (the seeded one, or one ProfileTest uploaded)
		AppTestSupport.waitUntil("the doctor's picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return avatar.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() != placeholderWidth;
			}
		});
		assertEquals("王医生", ((TextView) card.findViewById(R.id.tv_doctor_name)).getText().toString());
		assertEquals("市第一人民医院 心内科", ((TextView) card.findViewById(R.id.tv_hospital_name)).getText().toString());
		assertEquals("主任医师", ((TextView) card.findViewById(R.id.tv_professional)).getText().toString());
		assertTrue(AppTestSupport.logged("saveBrowseRecords", "objectType=businessCard", "fromAccountNo=d10001"));

		// Sharing: the board sends through the WeChat SDK, which finds no WeChat here and opens nothing.
		card.findViewById(R.id.ll_share).performClick();
		// The share board's intent carries the share type and the serialized Doctor.
		Intent share = AppTestSupport.nextStarted();
		assertEquals("doctorInfoShare", share.getStringExtra("shareType"));
		assertEquals("王医生", ((Doctor) share.getSerializableExtra("doctor")).getName());
		Activity board = AppTestSupport.launch(share);
		board.findViewById(R.id.wechat).performClick();
		// After the WeChat button is clicked, half a second of looper time passes and no activity
		// may have been started.
		AppTestSupport.idleFor(500);
		assertNull(AppTestSupport.nextStarted());

		// Materials from the card: applying without choosing one is refused.
		card.findViewById(R.id.ll_download).performClick();
		Activity materials = AppTestSupport.launch(AppTestSupport.nextStarted());
		// Submitting on the materials screen with nothing chosen must show the 请选择物料 dialog.
		materials.findViewById(R.id.tv_startchat).performClick();
		assertEquals("请选择物料", AppTestSupport.dialogText());

		DoctorStoreQrcodeActivity store = Robolectric.buildActivity(DoctorStoreQrcodeActivity.class).setup().get();
		waitForPicture(store.findViewById(R.id.img_business_card));
		store.findViewById(R.id.ll_download).performClick();
		// The poster opened from the store QR screen shows the doctor's name and mobile, and its
		// intent carries lookupId 1697.
		Activity poster = AppTestSupport.launch(AppTestSupport.nextStarted());
		assertEquals("王医生 13800138000", ((TextView) poster.findViewById(R.id.tv_doctor)).getText().toString());
		assertEquals(1697L, poster.getIntent().getLongExtra("lookupId", -1));
	}
}
