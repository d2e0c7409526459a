/*
 * Checks the doctor's balance screen, its paged record list and the monthly commission statistics
 * for d10001 against the backend's data. Each test builds an activity and polls the main looper
 * until the loaded rows appear. It then compares whole row texts and the requests the backend
 * logged. rows reads every adapter item, so the expected lists also carry any header and footer
 * texts.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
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

/** The balance (BalanceActivity), its records (BalanceDetailActivity) and the commission statistics (BalanceStatActivity). */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		// Signs in by writing only the login name, without the IM signature that
		// AppTestSupport.signIn also stores.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10001").commit();
	}

	/** The texts of every row the list's adapter makes (headers and footers included). */
	static List<String> rows(ListView list) {
		// getView with no recycled view builds each row fresh, so rows that are not laid out on
		// screen are read too.
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.addAll(AppTestSupport.texts(adapter.getView(i, null, list)));
		}
		return out;
	}

	@Test
	public void balanceShowsWhenUnhiddenAndItsRecordsPageAndCommissionPushCloses() throws Exception {
		final BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		AppTestSupport.waitUntil("the rewards", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows((ListView) balance.findViewById(R.id.lv_reward)).contains("患者首次问诊完成，奖励5元");
			}
		});
		// The balance starts masked; the toggle shows the amount, and the total income is shown
		// beside it.
		assertEquals("****", ((TextView) balance.findViewById(R.id.balance_tv)).getText().toString());
		balance.findViewById(R.id.rl_hidebalance).performClick();
		assertEquals("530.0", ((TextView) balance.findViewById(R.id.balance_tv)).getText().toString());
		assertEquals("550.0", ((TextView) balance.findViewById(R.id.tv_total_income)).getText().toString());

		balance.findViewById(R.id.detail_tv).performClick();
		final BalanceDetailActivity detail = (BalanceDetailActivity) AppTestSupport.launch(AppTestSupport.nextStarted());
		final PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.listview);
		AppTestSupport.waitUntil("the first page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The 10 records of the first page plus the two extra rows the pull-to-refresh
				// list counts around them.
				return list.getRefreshableView().getCount() == 10 + 2;
			}
		});
		// The newest record comes first. The last column is the balance after each entry: 530.00,
		// then 480.00, 50.00 less.
		assertEquals(Arrays.asList("处方佣金", "2024-02-12", "+ 50.00", "530.00", "视频问诊收入", "2024-02-11", "+ 50.00", "480.00"),
				rows(list.getRefreshableView()).subList(0, 8));
		// Pulling up asks for page 2, which adds two records (12 + 2 rows).
		assertTrue(list.pullUp());
		AppTestSupport.waitUntil("the second page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getRefreshableView().getCount() == 12 + 2;
			}
		});
		assertTrue(AppTestSupport.logged("getDoctorBalanceLogs", "fromAccountNo=d10001", "pageNumber=2", "https"));

		// 说明: the commission push notice, which the doctor turns off
		detail.findViewById(R.id.detail_tv).performClick();
		AppTestSupport.waitUntil("the notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "开启截佣推送后，每笔处方佣金入账都会推送提醒。确定关闭截佣推送吗？".equals(AppTestSupport.dialogText());
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// Hiding the link and logging the request both follow a reply, so both are polled
		// together.
		AppTestSupport.waitUntil("the notice link to go", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return detail.findViewById(R.id.detail_tv).getVisibility() == View.GONE
						&& AppTestSupport.logged("updateCloseCommissionPush", "fromAccountNo=d10001");
			}
		});
	}

	@Test
	public void statisticsListCommissionsByKindForTheChosenMonth() throws Exception {
		final BalanceStatActivity stat = Robolectric.buildActivity(BalanceStatActivity.class).setup().get();
		final ListView list = (ListView) stat.findViewById(R.id.lv_reward);
		// The current month loads first; the 合计 (total) row marks the load as done.
		AppTestSupport.waitUntil("this month", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(list).contains("合计");
			}
		});
		// Lines are grouped by drug kind, and the total is their sum: 4.5 + 3.0 + 6.0 = 13.5.
		assertEquals(Arrays.asList("中草药", "黄芪", "150", "g", "¥4.5", "当归", "100", "g", "¥3.0",
				"中成药", "六味地黄丸", "2", "盒", "¥6.0", "合计", "¥13.5"), rows(list));

		// radio_2 picks last month, whose lines sum 7.5 + 1.8 = 9.3.
		stat.findViewById(R.id.radio_2).performClick();
		AppTestSupport.waitUntil("last month", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(list).contains("阿莫西林胶囊");
			}
		});
		assertEquals(Arrays.asList("西药", "阿莫西林胶囊", "3", "盒", "¥7.5", "中草药", "黄芪", "60", "g", "¥1.8", "合计", "¥9.3"), rows(list));
		assertTrue(AppTestSupport.logged("getDoctorPrescriptionDrugStat", "dateType=lastMonth", "doctorAccountNo=d10001", "https"));
	}
}
