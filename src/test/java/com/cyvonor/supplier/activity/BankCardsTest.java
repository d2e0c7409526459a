/*
 * Covers withdrawal accounts. It goes from WithdrawActivity to the card list, deletes a bank card,
 * adds a new one, passes the chosen card back, and starts WeChat binding. Robolectric does not run
 * activities started for a result, so each test launches the recorded intent with
 * AppTestSupport.launch and returns results with receiveResult, linking the screens by hand.
 * Server work runs on worker threads, so results are awaited with waitUntil and requests are
 * checked against the server's log.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Bankcard;
import com.cyvonor.supplier.activity.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Withdrawal accounts: the card list (BankcardChooseActivity), a new card (NewBankActivity), WeChat binding. */
@RunWith(RobolectricTestRunner.class)
public class BankCardsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		// Only loginname is stored here, unlike AppTestSupport.signIn, which also stores an IM
		// signature.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10001").commit();
	}

	/**
	 * Polls until bankcard_tv shows exactly the given label: the bank name, then the last four
	 * digits in parentheses. For example, card 6228480012345678901 at 中国农业银行 shows as
	 * 中国农业银行(8901).
	 */
	private static void cardShown(final WithdrawActivity withdraw, final String card) throws Exception {
		AppTestSupport.waitUntil(card, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return card.equals(((TextView) withdraw.findViewById(R.id.bankcard_tv)).getText().toString());
			}
		});
	}

	@Test
	public void cardIsDeletedAndANewOneIsAddedAndChosen() throws Exception {
		WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class, new Intent().putExtra("withdrawWay", "bank")).setup().get();
		cardShown(withdraw, "中国工商银行(3445)");
		withdraw.findViewById(R.id.bankcard_tv).performClick();
		Intent cardsIntent = shadowOf(withdraw).peekNextStartedActivityForResult().intent;
		final BankcardChooseActivity cards = (BankcardChooseActivity) AppTestSupport.launch(cardsIntent);
		final ListView list = (ListView) cards.findViewById(R.id.listview);
		// BalanceTest.rows flattens each row's texts, so the two cards give four entries, each
		// card followed by its 删除 text.
		assertEquals(Arrays.asList("中国工商银行(3445)", "删除", "招商银行(5678)", "删除"), BalanceTest.rows(list));
		// Child 1 is the second row, the 招商银行 card. The log check below shows its account id is 2.
		list.getChildAt(1).findViewById(R.id.item_right).performClick();
		AppTestSupport.toastShows("删除成功");
		// After a deletion the list reloads from the server, so the test waits until only the
		// first card remains.
		AppTestSupport.waitUntil("the reloaded list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BalanceTest.rows((ListView) cards.findViewById(R.id.listview)).equals(Arrays.asList("中国工商银行(3445)", "删除"));
			}
		});
		assertTrue(AppTestSupport.logged("deleteBankAccounts", "bankAccountIds=2", "fromAccountNo=d10001"));

		cards.findViewById(R.id.rl_add_bank).performClick();
		Intent addIntent = shadowOf(cards).peekNextStartedActivityForResult().intent;
		final NewBankActivity add = (NewBankActivity) AppTestSupport.launch(addIntent);
		add.findViewById(R.id.btn_submit).performClick();
		// Submitting the empty form is refused with the bank prompt.
		AppTestSupport.toastShows("请选择开户行");
		// The bank row gets its click listener only once the bank list has loaded, so clicking
		// earlier would do nothing.
		AppTestSupport.waitUntil("the banks", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.findViewById(R.id.bank_name_rl).hasOnClickListeners();
			}
		});
		add.findViewById(R.id.bank_name_rl).performClick();
		Intent pickIntent = shadowOf(add).peekNextStartedActivityForResult().intent;
		Activity pick = AppTestSupport.launch(pickIntent);
		ListView banks = (ListView) pick.findViewById(R.id.listview);
		// The picker receives the bank names in its list extra. Position 2 is 中国农业银行.
		assertEquals(Arrays.asList("中国工商银行", "中国建设银行", "中国农业银行", "招商银行"), pickIntent.getStringArrayListExtra("list"));
		banks.performItemClick(banks.getChildAt(2), 2, 2);
		// The picker's result is handed back by hand, because Robolectric does not deliver it.
		shadowOf(add).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertEquals("中国农业银行", ((TextView) add.findViewById(R.id.bank_name_tv)).getText().toString());
		AppTestSupport.type(add, R.id.account_et, "6228480012345678901");
		AppTestSupport.type(add, R.id.name_et, "王医生");
		add.findViewById(R.id.btn_submit).performClick();
		// The add screen finishing is the sign that the server accepted the card.
		AppTestSupport.waitUntil("the card to be added", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.isFinishing();
			}
		});
		assertTrue(AppTestSupport.logged("addBankAccount", "bankName=中国农业银行", "bankNo=6228480012345678901", "fullName=王医生"));

		// the new card goes back through the list to the withdrawal screen
		shadowOf(cards).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		// The list screen passes the new card straight on as its own result and finishes.
		assertTrue(cards.isFinishing());
		Intent chosen = shadowOf(cards).getResultIntent();
		assertEquals("bank", chosen.getStringExtra("withdrawWay"));
		assertEquals("中国农业银行", ((Bankcard) chosen.getSerializableExtra("bankcard")).getBankName());
		shadowOf(withdraw).receiveResult(cardsIntent, Activity.RESULT_OK, chosen);
		cardShown(withdraw, "中国农业银行(8901)");
	}

	@Test
	public void unboundWeixinGoesThroughTheSdkAndTheAuthCodeIsRefused() throws Exception {
		// An empty bankAccounts array and weixinBinded 0 start the list with no cards and WeChat
		// unbound.
		BankcardChooseActivity cards = Robolectric.buildActivity(BankcardChooseActivity.class,
				new Intent().putExtra("bankAccounts", "[]").putExtra("weixinBinded", 0)).setup().get();
		assertEquals("未绑定", ((TextView) cards.findViewById(R.id.tv_weixin_bind)).getText().toString());
		cards.findViewById(R.id.rl_weixin).performClick();
		AppTestSupport.idleFor(500);
		// Without WeChat installed the SDK starts no activity, and the list stays open.
		assertNull(AppTestSupport.nextStarted());
		assertFalse(cards.isFinishing());

		// WeChat's answer arrives at WXEntryActivity, which hands the code on
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		// The nanoTime suffix makes the code unique per run, so the log check can only match this
		// request.
		resp.code = "wxbind" + System.nanoTime();
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		// onResp is called directly with the response the SDK would deliver. The server refuses
		// the code, so the toast shows and the label stays 未绑定.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get().onResp(resp);
		AppTestSupport.toastShows("微信授权码无效");
		assertTrue(AppTestSupport.logged("parseAppUserInfo", "code=" + resp.code, "fromAccountNo=d10001"));
		assertEquals("未绑定", ((TextView) cards.findViewById(R.id.tv_weixin_bind)).getText().toString());
	}
}
