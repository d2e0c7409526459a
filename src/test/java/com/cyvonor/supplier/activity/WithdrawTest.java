/*
 * Follows one withdrawal under Robolectric as account d10002. It covers the balance screen's
 * balance, the withdrawal screen's checks, choosing a bank card, the over-balance refusal, a
 * withdrawal of 100 and the records list. Screens are chained by hand: each started intent is read
 * from its parent's shadow and launched, and its result is passed back with receiveResult.
 * Balances are parsed as BigDecimal from the shown text so that amounts compare by value. The
 * request log confirms that saveWithdraw and getWithdrawList went over TLS with the expected
 * parameters.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A withdrawal from the balance screen (WithdrawActivity) and the withdrawal records (WithdrawDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {

	/**
	 * Instead of a sign-in, only the stored login name makes d10002 the account; commit writes it
	 * before any screen is built.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10002").commit();
	}

	/** The balance the balance screen shows once unhidden, after its next reply. */
	private static BigDecimal shownBalance(final BalanceActivity balance) throws Exception {
		// The reward list gaining rows marks that the reply has arrived, so the balance text read
		// next is the loaded one.
		AppTestSupport.waitUntil("the balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) balance.findViewById(R.id.lv_reward)).getAdapter().getCount() > 0;
			}
		});
		// new BigDecimal throws on any text that is not a plain number, so the balance must be
		// unhidden before this call.
		return new BigDecimal(text(balance, R.id.balance_tv));
	}

	private static void withdraw(Activity withdraw, String price, final String answer) throws Exception {
		AppTestSupport.type(withdraw, R.id.price_et, price);
		withdraw.findViewById(R.id.withdraw_btn).performClick();
		// The wait ends only when the latest dialog shows exactly the expected answer, so a dialog
		// left from an earlier attempt with other text does not end it.
		AppTestSupport.waitUntil(answer, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer.equals(AppTestSupport.dialogText());
			}
		});
	}

	@Test
	public void withdrawalToACardLowersTheBalanceAndIsListed() throws Exception {
		final BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		// The balance starts hidden, and this toggle shows it so it can be parsed.
		balance.findViewById(R.id.rl_hidebalance).performClick();
		BigDecimal before = shownBalance(balance);
		balance.findViewById(R.id.btn_ll).performClick();
		Intent withdrawIntent = shadowOf(balance).peekNextStartedActivityForResult().intent;
		WithdrawActivity withdraw = (WithdrawActivity) AppTestSupport.launch(withdrawIntent);
		assertEquals("请选择提现方式", text(withdraw, R.id.bankcard_tv));
		// The withdrawal screen must show the same balance with the same scale, because
		// BigDecimal's toString keeps trailing zeros (500.00 is not 500).
		assertEquals(before.toString(), new BigDecimal(text(withdraw, R.id.balance_tv)).toString());
		// With no withdrawal method chosen, withdrawing only toasts.
		withdraw.findViewById(R.id.withdraw_btn).performClick();
		AppTestSupport.toastShows("请选择提现方式");

		// the account line opens the list, whose card is chosen
		withdraw.findViewById(R.id.bankcard_tv).performClick();
		Intent cardsIntent = shadowOf(withdraw).peekNextStartedActivityForResult().intent;
		BankcardChooseActivity cards = (BankcardChooseActivity) AppTestSupport.launch(cardsIntent);
		ListView list = (ListView) cards.findViewById(R.id.listview);
		// The first card is picked and its result intent is handed back to the withdrawal screen
		// by hand; the account line then shows the bank and the card's last four digits.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(withdraw).receiveResult(cardsIntent, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
		assertEquals("中国建设银行(5678)", text(withdraw, R.id.bankcard_tv));

		// 100000 exceeds the balance and is refused in a dialog, which is dismissed before the
		// attempt with 100. The accepted request carries the chosen card as bankAccountId=3.
		withdraw(withdraw, "100000", "提现金额超过可提现余额");
		ShadowDialog.getLatestDialog().dismiss();
		withdraw(withdraw, "100", "提现申请已提交，预计1-3个工作日到账");
		assertTrue(AppTestSupport.logged("saveWithdraw", "bankAccountId=3", "fromAccountNo=d10002", "price=100", "withdrawWay=bank", "https"));

		// confirming goes back to the balance screen, which shows the lowered balance
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		// Confirming the success dialog finishes the withdrawal screen, and its result is then
		// delivered to the balance screen.
		assertTrue(withdraw.isFinishing());
		shadowOf(balance).receiveResult(withdrawIntent, Activity.RESULT_OK, shadowOf(withdraw).getResultIntent());
		AppTestSupport.waitUntil("the lowered balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// compareTo ignores scale, so a before value of 500.00 matches a reply of 400.00
				// or 400.
				return new BigDecimal(text(balance, R.id.balance_tv)).compareTo(before.subtract(new BigDecimal(100))) == 0;
			}
		});

		// the records, newest first, from the withdrawal screen
		balance.findViewById(R.id.btn_ll).performClick();
		// The records open from the withdrawal screen's tv_withdraw link, not from the balance
		// screen.
		AppTestSupport.launch(shadowOf(balance).peekNextStartedActivityForResult().intent).findViewById(R.id.tv_withdraw).performClick();
		WithdrawDetailActivity records = (WithdrawDetailActivity) AppTestSupport.launch(AppTestSupport.nextStarted());
		final ListView rows = ((PullToRefreshListView) records.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the records", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows.getCount() == 2 + 2;
			}
		});
		assertTrue(AppTestSupport.logged("getWithdrawList", "fromAccountNo=d10002", "https"));
		// Texts come newest first: the new ¥100.00 withdrawal's title and amount, then its status
		// at index 3, while index 2 is not compared. Indices 4 to 7 belong to the older ¥50.00
		// record, already credited.
		List<String> texts = BalanceTest.rows(rows);
		assertEquals(Arrays.asList("提现到中国建设银行(6217000010012345678)", "¥100.00"), texts.subList(0, 2));
		assertEquals(Arrays.asList("处理中", "提现到中国建设银行(6217000010012345678)", "¥50.00", "2024-01-20 10:00:00", "已到账"), texts.subList(3, 8));
	}
}
