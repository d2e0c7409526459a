/*
 * Signs in as d10003, grants camera and storage permissions, and draws on the signature pad with
 * synthetic touch events. Native graphics mode makes the strokes real pixels. A lone tap must be
 * refused with a toast, and clearing must disable saving again. Three zigzag strokes enable
 * saving, which must set RESULT_OK with a picture name that the logged updateDoctorSignPic request
 * also carries. A second launch, without extras, must show the edit button and load a bitmap as
 * wide as the pad.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: the prescription signature, drawn on the pad, uploaded and saved, then shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10003");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Uses the same time for down time and event time and meta state 0, then dispatches straight
	 * to the pad view. The event is recycled afterwards because obtain took it from a pool.
	 */
	private static void touch(View pad, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		pad.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void drawnSignatureIsUploadedSavedAndShown() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class).putExtra("fromActivity", "prescription");
		final SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
		final View pad = sign.findViewById(R.id.signature_pad);

		// A mere dot is too small a picture to be a signature.
		assertFalse(sign.findViewById(R.id.save_button).isEnabled());
		touch(pad, MotionEvent.ACTION_DOWN, 150, 150);
		touch(pad, MotionEvent.ACTION_UP, 150, 150);
		sign.findViewById(R.id.save_button).performClick();
		AppTestSupport.toastShows("处方签名不符合规范，请重签");
		sign.findViewById(R.id.clear_button).performClick();
		assertFalse(sign.findViewById(R.id.save_button).isEnabled());

		// Each stroke starts at x 20 and steps right 12 pixels at a time to x 260, alternating 25
		// pixels above and below its baseline, then lifts at x 270. The baselines are 40, 100 and
		// 160.
		for (int stroke = 0; stroke < 3; stroke++) {
			touch(pad, MotionEvent.ACTION_DOWN, 20, 40 + stroke * 60);
			for (int i = 1; i <= 20; i++) {
				touch(pad, MotionEvent.ACTION_MOVE, 20 + i * 12, 40 + stroke * 60 + (i % 2 == 0 ? 25 : -25));
			}
			touch(pad, MotionEvent.ACTION_UP, 270, 40 + stroke * 60);
		}
		assertTrue(sign.findViewById(R.id.save_button).isEnabled());
		sign.findViewById(R.id.save_button).performClick();
		AppTestSupport.toastShows("处方签名更新成功");
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		String signPic = shadowOf(sign).getResultIntent().getStringExtra("doctorSignPic");
		assertTrue(AppTestSupport.logged("updateDoctorSignPic", "doctorAccountNo=d10003", "doctorSignPic=" + signPic));

		// Opened again, the screen shows the saved signature instead of the pad.
		SignatureActivity again = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		final ImageView saved = (ImageView) again.findViewById(R.id.iv_doctorsign);
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_edit_sign).getVisibility());
		AppTestSupport.waitUntil("the saved signature", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The width must equal the pad's, so a bitmap of any other size does not pass.
				return saved.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) saved.getDrawable()).getBitmap().getWidth() == pad.getWidth();
			}
		});
	}
}
