/*
 * Drives the coupon and paid-question screens under Robolectric against the server that
 * waitForServer waits for, signing in as a seeded doctor before each test. One test pages the
 * coupon list by pulling up. The other walks the coupon status tabs and then answers a waiting
 * paid question with a recorded voice reply. It hands the recorder's result back to the question
 * list and checks that the list reloads empty. Finally it plays answered recordings from a list
 * row and from the answer screen, capturing each shadow media player as it is created so the last
 * one's state and data source can be checked.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.QuestionsBean;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The doctor's coupons (CouponListActivity) and paid questions (PayAdviceActivity), each in status tabs; a waiting
 * question answered by voice, and the answers' recordings played.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		// The recording played at the end is expected under the external storage directory, so
		// external storage is marked mounted for every test here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void pullingUpLoadsTheNextPageOfCoupons() throws Exception {
		// Replaces the account that setUp signed in.
		AppTestSupport.signIn("d10002"); // has eleven coupons
		Activity coupons = Robolectric.buildActivity(CouponListActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) coupons.findViewById(R.id.listview);
		// The refreshable view counts two rows beyond the coupons, so ten coupons on the first
		// page make 12, and the eleventh coupon added by the pull-up makes 13.
		AppTestSupport.waitUntil("the first page", () -> list.getRefreshableView().getCount() == 10 + 2);
		list.pullUp();
		AppTestSupport.waitUntil("the second page", () -> list.getRefreshableView().getCount() == 11 + 2);
		// The page-2 request must carry the account and pageNumber=2, and must go over https.
		assertTrue(AppTestSupport.logged("getMyCoupons", "fromAccountNo=d10002", "pageNumber=2", "https"));
	}

	@Test
	public void couponsAndQuestionsAreListedByStatus() throws Exception {
		Activity coupons = Robolectric.buildActivity(CouponListActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) coupons.findViewById(R.id.listview)).getRefreshableView();
		// row finds the list row holding the given text, and that row's texts are compared in
		// display order.
		assertEquals(Arrays.asList("¥", "10", "购药满减券", "满100元可用", "2030-12-31前有效", "去使用"),
				AppTestSupport.texts(StoreDrugsTest.row(rows, "购药满减券")));
		assertTrue(AppTestSupport.texts(rows).contains("问诊优惠券"));
		// The second tab lists used coupons, and each one shows its used flag.
		coupons.findViewById(R.id.rl_menu2).performClick();
		assertEquals(Arrays.asList("¥", "20", "新人礼券", "无门槛", "2024-01-31前有效"), AppTestSupport.texts(StoreDrugsTest.row(rows, "新人礼券")));
		assertEquals(View.VISIBLE, StoreDrugsTest.row(rows, "新人礼券").findViewById(R.id.iv_used_flag).getVisibility());
		coupons.findViewById(R.id.rl_menu3).performClick();
		assertEquals(Arrays.asList("¥", "8", "节日券", "满50元可用", "2023-10-07前有效"), AppTestSupport.texts(StoreDrugsTest.row(rows, "节日券")));
		// Confirms that the third tab asked the server for expired coupons.
		assertTrue(AppTestSupport.logged("getMyCoupons", "couponStatus=expired", "fromAccountNo=d10001"));

		// questions waiting for the doctor's voice answer, and those answered
		Activity questions = Robolectric.buildActivity(PayAdviceActivity.class).setup().get();
		ListView asked = (ListView) questions.findViewById(R.id.lv_payadvice);
		// Only the row's first four texts are compared, so any texts after them are left
		// unchecked.
		assertEquals(Arrays.asList("张先生的提问", "已支付￥20", "血压150/95需要吃药吗？", "提问于：2024-03-18 09:30 ,48小时内未回复将退费。"),
				AppTestSupport.texts(StoreDrugsTest.row(asked, "张先生的提问")).subList(0, 4));
		// Tapping the waiting question is expected to start the voice recorder, which is captured
		// as the next started intent.
		StoreDrugsTest.pick(asked, "张先生的提问");
		Intent answer = AppTestSupport.nextStarted();
		assertEquals(VoiceRocordActivity.class.getName(), answer.getComponent().getClassName());

		// answered by voice (a take over 15 seconds); the list is loaded again without it
		final Activity record = AppTestSupport.launch(answer);
		record.findViewById(R.id.iv_recording).performClick();
		// Sleeps on the wall clock for 16.5 s, so the take between the start tap and the stop tap
		// lasts past 15 seconds.
		Thread.sleep(16500);
		record.findViewById(R.id.iv_recording).performClick();
		// The send button becoming visible is awaited as the sign that the stopped recording can
		// be sent.
		AppTestSupport.waitUntil("the recording", () -> record.findViewById(R.id.iv_send).getVisibility() == View.VISIBLE);
		record.findViewById(R.id.iv_send).performClick();
		AppTestSupport.waitUntil("回复成功", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "回复成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Dismisses the success dialog through its positive button, and the short idle after it
		// lets the work posted by that click run before the result is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(100);
		// Robolectric does not route results between activities, so the recorder's result code and
		// intent are handed to the question list by hand, as onActivityResult would receive them.
		shadowOf(questions).receiveResult(answer, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
		// The loading view going away marks the reload as finished, and with the waiting question
		// answered the list is then empty.
		AppTestSupport.waitUntil("the list", () -> questions.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		assertEquals(0, asked.getCount());

		// the answered ones play their recordings, in the list and on the answer's own screen
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every data source gets media info with a 60 000 ms duration and no preparation delay, so
		// the shadow player can prepare and start any file or URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Collects each media player's shadow as it is created; the last one collected belongs to
		// the answer screen.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		questions.findViewById(R.id.tv_already_answer).performClick();
		View seeded = StoreDrugsTest.row(asked, "李女士的提问");
		assertEquals(Arrays.asList("李女士的提问", "2024-03-10 14:00", "降压药可以停吗？", "点击收听", "45'", "3人听过"), AppTestSupport.texts(seeded));
		seeded.findViewById(R.id.rl_voice_listening).performClick();
		AppTestSupport.waitForText((TextView) seeded.findViewById(R.id.tv_play), "正在播放");
		// The question just answered now appears on the answered tab, and it opens an answer
		// screen whose intent carries the question bean.
		StoreDrugsTest.pick(asked, "张先生的提问");
		Intent open = AppTestSupport.nextStarted();
		String voiceUrl = ((QuestionsBean) open.getSerializableExtra("question")).getVoiceUrl();
		// The uploaded voice lives under a numbered mp3 path; the URL itself serves as the failure
		// message.
		assertTrue(voiceUrl, voiceUrl.matches("/media/vedio/\\d+\\.mp3"));
		Activity result = AppTestSupport.launch(open);
		assertEquals("王医生 | 主任医师", AppTestSupport.text(result, R.id.tv_doctor_name));
		result.findViewById(R.id.rl_voice_listening).performClick();
		AppTestSupport.waitForText(result, R.id.tv_play, "正在播放");
		final ShadowMediaPlayer played = players.get(players.size() - 1);
		AppTestSupport.waitUntil("the recording playing", () -> played.getState() == ShadowMediaPlayer.State.STARTED);
		// The player reads a local copy named after the URL's last segment: for
		// /media/vedio/123.mp3 the file is the external storage directory plus
		// /.anansupplier/media/123.mp3.
		assertEquals(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/.anansupplier/media"
				+ voiceUrl.substring(voiceUrl.lastIndexOf("/"))), played.getDataSource());
	}
}
