package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvonor.supplier.activity.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paying an order (PrescriptionOrderPayActivity, OrderPayActivity, the WeChat result in WXPayEntryActivity, OrderSuccessActivity):
 * no payment completes here, WeChat is not installed and the Alipay stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PayingTest {

	/**
	 * The same order number is used by both pay screens and by every request checked.
	 */
	private static final String ORDER = "SO202403200001";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	static Activity payScreen(Class<? extends Activity> screen) throws Exception {
		final Activity pay = Robolectric.buildActivity(screen, new Intent().putExtra("orderNo", ORDER)
				.putExtra("orderName", "好医优选订单")).setup().get();
		// The amount comes from the server, not the intent, so the screen is usable only once
		// 57.0元 shows.
		AppTestSupport.waitUntil("the amount", () -> "57.0元".equals(AppTestSupport.text(pay, R.id.tv_need_pay_price)));
		return pay;
	}

	@Test
	public void ordersStayUnpaidWhicheverWayIsChosen() throws Exception {
		Activity pay = payScreen(PrescriptionOrderPayActivity.class);
		assertEquals(Arrays.asList("好医优选订单", "57.0元", "0.0元"), Arrays.asList(AppTestSupport.text(pay, R.id.tv_order_name),
				AppTestSupport.text(pay, R.id.tv_total_price), AppTestSupport.text(pay, R.id.tv_balance)));

		// opened without the amount in its intent, the screen has no way chosen: the server refuses
		pay.findViewById(R.id.rl_bottom_menu).performClick();
		AppTestSupport.toastShows("支付失败,请稍后再试");

		// WeChat: the order goes to the WeChat SDK, which opens nothing here
		pay.findViewById(R.id.iv_weixin_select).performClick();
		pay.findViewById(R.id.rl_bottom_menu).performClick();
		// The request names the way paid and the WeChat channel.
		AppTestSupport.waitUntil("the WeChat order", () -> AppTestSupport.logged("pay", "orderNo=" + ORDER, "payWay=weixin", "wxChannel=patientApp"));
		// Half a second passes with no dialog and no new screen, because WeChat opens nothing
		// here.
		AppTestSupport.idleFor(500);
		assertNull(AppTestSupport.dialogText());
		assertNull(shadowOf(pay).getNextStartedActivity());
		// WeChat's answer comes back through WXPayEntryActivity: cancelled, so not paid
		MMessageActV2.Args answer = new MMessageActV2.Args();
		// These fields route the message to WXPayEntryActivity. The cancel code must end in the
		// "支付失败" dialog.
		answer.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
		answer.targetClassName = WXPayEntryActivity.class.getName();
		answer.content = "weixin://sendresp";
		PayResp resp = new PayResp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		answer.bundle = new Bundle();
		resp.toBundle(answer.bundle);
		answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.send(RuntimeEnvironment.getApplication(), answer);
		Activity entry = AppTestSupport.launch(AppTestSupport.nextStarted());
		// The entry screen handles the answer and closes at once.
		assertTrue(entry.isFinishing());
		StoreDrugsTest.answer("支付失败", R.id.rl_confirm_btn);

		// Alipay: the stand-in PayTask answers unpaid
		pay.findViewById(R.id.iv_alipay_select).performClick();
		pay.findViewById(R.id.rl_bottom_menu).performClick();
		StoreDrugsTest.answer("支付失败", R.id.rl_confirm_btn);
		assertTrue(AppTestSupport.logged("pay", "orderNo=" + ORDER, "payWay=alipay"));

		// the other pay screen finds the order still to be paid, and Alipay fails the same way
		Activity again = payScreen(OrderPayActivity.class);
		again.findViewById(R.id.iv_alipay_select).performClick();
		again.findViewById(R.id.rl_bottom_menu).performClick();
		StoreDrugsTest.answer("支付失败", R.id.rl_confirm_btn);

		Activity success = Robolectric.buildActivity(OrderSuccessActivity.class, new Intent().putExtra("orderNo", ORDER)).setup().get();
		success.findViewById(R.id.tv_home_page).performClick();
		// The home-page button closes the success screen.
		assertTrue(success.isFinishing());
	}
}
