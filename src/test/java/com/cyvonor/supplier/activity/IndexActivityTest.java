/*
 * Tests the last tab of IndexActivity for a known doctor and for an unknown account. signedInIndex
 * writes a login name and an IM signature into the data preferences, builds the activity as if
 * launched from the splash screen, and clicks the last tab. Each test then waits for the loaded
 * values or for the toast carrying the server's message.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	private IndexActivity signedInIndex(String accountNo) {
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", accountNo).putString("IMUserSig_" + accountNo, "sig").commit();
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
		// Takes the last child of ll_tabs, however many tabs there are.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		return activity;
	}

	@Test
	public void mineTabShowsBalanceAndOpensSettings() throws Exception {
		final IndexActivity activity = signedInIndex("d10001");
		AppTestSupport.waitUntil("the balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for the balance means the account data has arrived, so the total income
				// is checked once without waiting.
				return "3".equals(((TextView) activity.findViewById(R.id.balance_tv)).getText().toString());
			}
		});
		assertEquals("200.0", ((TextView) activity.findViewById(R.id.tv_total_income)).getText().toString());

		activity.findViewById(R.id.rl_weixin).performClick();
		Intent settings = AppTestSupport.nextStarted();
		assertEquals(AppSettingActivity.class.getName(), settings.getComponent().getClassName());
		// launch starts the recorded settings Intent so its bound-WeChat fields can be read.
		AppSettingActivity settingActivity = (AppSettingActivity) AppTestSupport.launch(settings);
		assertEquals("已绑定", ((TextView) settingActivity.findViewById(R.id.tv_weixin_binded)).getText().toString());
		assertEquals("王医生微信", ((TextView) settingActivity.findViewById(R.id.tv_wx_nickname)).getText().toString());
	}

	@Test
	public void unknownAccountShowsTheServersMessage() throws Exception {
		signedInIndex("nobody");
		AppTestSupport.waitUntil("the message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "账号不存在".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
