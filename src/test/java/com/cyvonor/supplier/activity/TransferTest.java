/*
 * Robolectric test of a transfer from one doctor to another on TransferActivity, signed in as
 * d10003 by writing the login name into the data preferences. Balances are read before and after
 * through balanceOf, a direct synchronous post, so the server's numbers can be compared with what
 * the screen did. The test checks the refusal of an empty amount, a transfer of 30 that changes
 * both balances, and a transfer of 500 that exceeds the balance and leads to a recharge payment.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cyvonor.util.WebRequestUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A transfer to a doctor friend (TransferActivity); more than the balance asks for a recharge, which stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	/**
	 * Assigned inside the test and used by the transfer helper, so the helper can run only after
	 * the activity has been built.
	 */
	private TransferActivity transfer;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10003").commit();
	}

	/** The stand-in's balance of an account (a follow-up get). */
	private static BigDecimal balanceOf(String accountNo) throws Exception {
		// Parses accountBalance as a BigDecimal, and BigDecimal.equals also compares scale, so the
		// assertions below need the server to answer 70.00 rather than 70.0.
		return new BigDecimal(new JSONObject(WebRequestUtils.getInstance(RuntimeEnvironment.getApplication()).synPost(
				"http://m.appserver.example/gateway/getDoctorAccountBalance.action",
				Collections.singletonMap("doctorAccountNo", accountNo))).getString("accountBalance"));
	}

	private static void dialogShows(final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(AppTestSupport.dialogText());
			}
		});
	}

	/** Types the amount, taps 转账 and confirms the friend's name. */
	private void transfer(String price) throws Exception {
		// Each call retypes the amount, and the confirmation names the friend from the friendName
		// extra.
		AppTestSupport.type(transfer, R.id.price_et, price);
		transfer.findViewById(R.id.withdraw_btn).performClick();
		dialogShows("您确认转账给好友刘医生吗？");
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
	}

	@Test
	public void transferMovesMoneyAndMoreThanTheBalanceLeadsToAnUnpaidRecharge() throws Exception {
		BigDecimal friendBefore = balanceOf("d10002");
		transfer = Robolectric.buildActivity(TransferActivity.class, new Intent()
				.putExtra("toAccountNo", "d10002").putExtra("friendName", "刘医生")).setup().get();
		assertEquals("刘医生", ((TextView) transfer.findViewById(R.id.bankcard_tv)).getText().toString());
		// Once loaded, the screen shows the starting balance of 100.0.
		AppTestSupport.waitUntil("the balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "转帐金额 (账户余额:100.0元)".equals(((TextView) transfer.findViewById(R.id.tv_balance)).getText().toString());
			}
		});
		// Tapping with no amount gives the dialog 请输入转账金额 (enter an amount), which is dismissed
		// with rl_confirm_btn.
		transfer.findViewById(R.id.withdraw_btn).performClick();
		dialogShows("请输入转账金额");
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();

		AppTestSupport.type(transfer, R.id.et_content, "会诊费");
		transfer("30");
		dialogShows("转账成功");
		assertTrue(AppTestSupport.logged("doctorTransferToDoctor", "fromAccountNo=d10003", "memo=会诊费", "price=30", "toAccountNo=d10002", "https"));
		// 100.0 − 30 leaves 70.00 for d10003, and the friend gains 30; add keeps the friend's
		// scale, for example 50.00 + 30 = 80.00.
		assertEquals(new BigDecimal("70.00"), balanceOf("d10003"));
		assertEquals(friendBefore.add(new BigDecimal(30)), balanceOf("d10002"));

		// 500 is more than the 70 left: the app offers to recharge the difference, which opens the payment
		transfer("500");
		// 500 − 70 = 430.0, which is the amount offered for recharge.
		dialogShows("账户余额不足，需充值430.0元，去充值？");
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the payment", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppTestSupport.logged("recharge", "fromAccountNo=d10003", "price=430.0");
			}
		});
		final Intent[] pay = new Intent[1];
		AppTestSupport.waitUntil("the payment screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Once an intent has been found it is kept, so later polls do not replace it.
				pay[0] = pay[0] != null ? pay[0] : AppTestSupport.nextStarted();
				return pay[0] != null;
			}
		});
		assertEquals(PrescriptionOrderPayActivity.class.getName(), pay[0].getComponent().getClassName());
		// A delta of 0 demands exactly 430.0.
		assertEquals(430.0, pay[0].getDoubleExtra("needPayPrice", 0), 0);
		assertEquals("recharge", pay[0].getStringExtra("orderType"));
		// The recharge is only started and not paid, so the balance stays at 70.00.
		assertEquals(new BigDecimal("70.00"), balanceOf("d10003"));
	}
}
