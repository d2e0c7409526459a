/*
 * Calls the static overloads a.a under Robolectric, so the Android Color and span classes really
 * run. The two-argument results are compared through colorOf, and the one-argument results as
 * booleans.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.unionpay.mobile.android.data.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnionPayTextTest {

	/**
	 * Reads the colour of the last ForegroundColorSpan returned across the whole text, so when
	 * several are attached the last one decides.
	 */
	private static int colorOf(SpannableString text) {
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		return spans[spans.length - 1].getForegroundColor();
	}

	@Test
	public void colorsAndColorNames() {
		// the last parseable hex entry before a named colour; unparseable ones are skipped
		assertEquals(Color.parseColor("#ff0000"), colorOf(a.a("银联支付", "ff0000;zz;red;00ff00")));
		assertEquals(Color.rgb(102, 102, 102), colorOf(a.a("银联支付", null)));
		assertEquals(Color.rgb(102, 102, 102), colorOf(a.a("银联支付", "zz")));
		assertTrue(a.a("Red"));
		assertTrue(a.a("lightgray"));
		assertFalse(a.a("orange"));
		assertFalse(a.a(""));
		assertFalse(a.a((String) null));
	}
}
