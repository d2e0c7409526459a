/*
 * Tests the first-use guide and the WeChat sign-in path. The guide test pages a five-page
 * ViewPager to its end, clicks its start button, and checks that login opens and that newfirstuse
 * is stored as false. The sign-in test first builds LoginActivity, then has weixinAnswers build
 * WXEntryActivity from a SendAuth response, once cancelled and once with a fresh code, and checks
 * the toast and the refusal dialog.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.cyvonor.supplier.activity.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first-use guide and the WeChat sign-in hand-over (WXEntryActivity to LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class FirstUseTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	public void guidePagesToItsLastPageWhoseButtonOpensLogin() throws Exception {
		FirstUseActivity activity = Robolectric.buildActivity(FirstUseActivity.class,
				new Intent("com.cyvonor.supplier.activity.firstuse")).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		// Pages 1 to 4 are visited one at a time; the 500 ms idle lets each page change settle
		// before the current item is checked.
		for (int page = 1; page < 5; page++) {
			pager.setCurrentItem(page);
			AppTestSupport.idleFor(500);
			assertEquals(page, pager.getCurrentItem());
		}
		// gotouse is looked up through the pager, on the page view that is attached once page 4 is
		// reached.
		pager.findViewById(R.id.gotouse).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		// With true as the default, the assertion only passes if the flag was actually written as
		// false.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE)
				.getBoolean("newfirstuse", true));
	}

	/** WXEntryActivity reads the auth result from its launch extras, as WeChat delivers it. */
	private void weixinAnswers(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		resp.state = "wx_login_duzun";
		Bundle extras = new Bundle();
		// toBundle writes the response into the Bundle that becomes the launch Intent's extras.
		resp.toBundle(extras);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get();
		// onResp is then called directly with the same response after setup.
		entry.onResp(resp);
		assertTrue(entry.isFinishing());
	}

	@Test
	public void weixinAuthCodeGoesToLoginWhichShowsTheServersRefusal() throws Exception {
		// LoginActivity is set up before any response, so it exists to receive what
		// WXEntryActivity hands over.
		Robolectric.buildActivity(LoginActivity.class, new Intent("com.cyvonor.supplier.activity.login")).setup();

		weixinAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
		AppTestSupport.idleFor(100);
		assertEquals("微信登录取消", ShadowToast.getTextOfLatestToast());

		// System.nanoTime makes the code different on each run, so the logged request can only
		// come from this call.
		final String code = "wxcode" + System.nanoTime();
		weixinAnswers(BaseResp.ErrCode.ERR_OK, code);
		AppTestSupport.waitUntil("the refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "微信授权码无效".equals(AppTestSupport.dialogText());
			}
		});
		assertTrue(AppTestSupport.logged("parseAppUserInfo", "code=" + code));
	}
}
