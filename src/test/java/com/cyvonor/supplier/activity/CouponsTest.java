package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The doctor's coupons (CouponListActivity) and paid questions (PayAdviceActivity), each in status tabs. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void couponsAndQuestionsAreListedByStatus() throws Exception {
		Activity coupons = Robolectric.buildActivity(CouponListActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) coupons.findViewById(R.id.listview)).getRefreshableView();
		assertEquals(Arrays.asList("¥", "10", "购药满减券", "满100元可用", "2030-12-31前有效", "去使用"),
				AppTestSupport.texts(StoreDrugsTest.row(rows, "购药满减券")));
		assertTrue(AppTestSupport.texts(rows).contains("问诊优惠券"));
		coupons.findViewById(R.id.rl_menu2).performClick();
		assertEquals(Arrays.asList("¥", "20", "新人礼券", "无门槛", "2024-01-31前有效"), AppTestSupport.texts(StoreDrugsTest.row(rows, "新人礼券")));
		assertEquals(View.VISIBLE, StoreDrugsTest.row(rows, "新人礼券").findViewById(R.id.iv_used_flag).getVisibility());
		coupons.findViewById(R.id.rl_menu3).performClick();
		assertEquals(Arrays.asList("¥", "8", "节日券", "满50元可用", "2023-10-07前有效"), AppTestSupport.texts(StoreDrugsTest.row(rows, "节日券")));
		assertTrue(AppTestSupport.logged("getMyCoupons", "couponStatus=expired", "fromAccountNo=d10001"));

		// questions waiting for the doctor's voice answer, and those answered
		Activity questions = Robolectric.buildActivity(PayAdviceActivity.class).setup().get();
		ListView asked = (ListView) questions.findViewById(R.id.lv_payadvice);
		assertEquals(Arrays.asList("张先生的提问", "已支付￥20", "血压150/95需要吃药吗？", "提问于：2024-03-18 09:30 ,48小时内未回复将退费。"),
				AppTestSupport.texts(StoreDrugsTest.row(asked, "张先生的提问")).subList(0, 4));
		StoreDrugsTest.pick(asked, "张先生的提问");
		assertEquals(VoiceRocordActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		questions.findViewById(R.id.tv_already_answer).performClick();
		assertEquals(Arrays.asList("李女士的提问", "2024-03-10 14:00", "降压药可以停吗？", "点击收听", "45'", "3人听过"),
				AppTestSupport.texts(StoreDrugsTest.row(asked, "李女士的提问")));
	}
}
