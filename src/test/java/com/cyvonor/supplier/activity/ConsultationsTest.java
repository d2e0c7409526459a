/*
 * Covers consult screens while signed in as d10001: ordering a text consult from another doctor's
 * page, choosing and ordering a reward, rating a consult, and a hospital's appointments by day.
 * Each test builds its screen with intent extras and waits on texts that arrive from the server.
 * It then checks the pay intent's extras or the logged request parameters. doctorPage serves the
 * first test for two doctors; it waits until the page's button text has moved off its initial
 * value.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Consultations: a text consult order, a reward for the doctor, a comment on a consult, a hospital's appointments. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	private static Activity doctorPage(String accountNo) throws Exception {
		Activity page = Robolectric.buildActivity(DoctorIndexDetailActivity.class, new Intent().putExtra("doctorAccountNo", accountNo)).setup().get();
		// before the doctor is loaded the button reads 向医生咨询
		AppTestSupport.waitUntil("the doctor's page", () -> !"向医生咨询".equals(text(page, R.id.save_tv)));
		// The page is returned only after its button shows the loaded doctor's state.
		return page;
	}

	@Test
	public void aTextConsultIsOrderedFromADoctorsPageAndLeftUnpaid() throws Exception {
		Activity page = doctorPage("d10002");
		page.findViewById(R.id.save_tv).performClick();
		Intent typePick = AppTestSupport.nextStarted();
		assertEquals(ConsultTypeActivity.class.getName(), typePick.getComponent().getClassName());
		// The price string is passed through to the type picker as consultPrice.
		assertEquals("20.0元/24小时", typePick.getStringExtra("consultPrice"));
		Activity types = AppTestSupport.launch(typePick);
		types.findViewById(R.id.rl_consult).performClick();
		// The picker's result is delivered back to the doctor's page, which then starts the order
		// screen.
		shadowOf(page).receiveResult(typePick, Activity.RESULT_OK, shadowOf(types).getResultIntent());

		Activity order = AppTestSupport.launch(AppTestSupport.nextStarted());
		assertEquals("刘医生医生的图文咨询服务", text(order, R.id.tv_returnvisit_tip));
		AppTestSupport.waitUntil("the price", () -> "20.0元/24小时 可发送消息20条".equals(text(order, R.id.tv_price)));
		assertTrue(AppTestSupport.texts(order.findViewById(R.id.lv_reward)).contains("医生将在24小时内回复"));
		order.findViewById(R.id.tv_pay).performClick();
		// The pay screen is started only after the order is placed, so the wait is on a started
		// activity.
		AppTestSupport.waitUntil("the pay screen", () -> shadowOf(order).peekNextStartedActivity() != null);
		Intent pay = AppTestSupport.nextStarted();
		assertEquals(PrescriptionOrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("刘医生图文咨询", pay.getStringExtra("orderName"));
		// needPayPrice equals the 20.0 consult price.
		assertEquals(20.0, pay.getDoubleExtra("needPayPrice", 0), 0);

		// a doctor without online consultation says so on his page
		assertEquals("陈医生医生未开通在线咨询", text(doctorPage("d10003"), R.id.save_tv));
	}

	@Test
	public void aRewardIsChosenAndOrdered() throws Exception {
		Intent chat = new Intent().putExtra("patientRewardNo", "d10001").putExtra("doctorAccountNo", "d10002");
		Activity reward = Robolectric.buildActivity(ConsultRewardAddActivity.class, chat).setup().get();
		GridView gifts = (GridView) reward.findViewById(R.id.gridview_center);
		// Waits until the gifts show exactly these two entries, in this order.
		AppTestSupport.waitUntil("the gifts", () -> AppTestSupport.texts(gifts).equals(Arrays.asList("鲜花 10元", "锦旗 50元")));
		reward.findViewById(R.id.tv_startchat).performClick();
		// Submitting with no gift chosen asks for one in a dialog, and its button closes it.
		assertEquals("请选择心意礼物", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();

		// Index 1 is 锦旗 50元, which the order carries as 心意礼物：锦旗 and 50.0.
		gifts.performItemClick(gifts.getChildAt(1), 1, 0);
		AppTestSupport.type(reward, R.id.et_content, "谢谢刘医生");
		reward.findViewById(R.id.tv_startchat).performClick();
		assertEquals("确定提交吗？", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the pay screen", () -> shadowOf(reward).peekNextStartedActivity() != null);
		Intent pay = AppTestSupport.nextStarted();
		assertEquals("心意礼物：锦旗", pay.getStringExtra("orderName"));
		assertEquals(50.0, pay.getDoubleExtra("totalPrice", 0), 0);
		// The chosen gift is sent as lookupId 602.
		assertTrue(AppTestSupport.logged("addPatientRewardOrder", "doctorAccountNo=d10002", "lookupId=602", "content=谢谢刘医生"));
	}

	@Test
	public void aConsultIsRatedAndTheCommentIsListed() throws Exception {
		Intent message = new Intent().putExtra("doctorAccountNo", "d10002").putExtra("doctorName", "刘医生")
				.putExtra("hosName", "市中医院").putExtra("professional", "儿科").putExtra("orderNo", "CO0901");
		Activity comment = Robolectric.buildActivity(ConsultCommentAddActivity.class, message).setup().get();
		View submit = comment.findViewById(R.id.tv_startchat);
		// submit is visible only when a new comment may be sent; in the reopened case below it is
		// GONE.
		AppTestSupport.waitUntil("the submit button", () -> submit.getVisibility() == View.VISIBLE);
		AppTestSupport.type(comment, R.id.et_content, "讲解清楚");
		submit.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		// Without a star, the confirm dialog leads to the 请选择评分 toast.
		AppTestSupport.toastShows("请选择评分");

		// The fourth star gives the 4.0分 rating listed later.
		comment.findViewById(R.id.iv_star_4).performClick();
		submit.performClick();
		assertEquals("确定提交评价吗？", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the done dialog", () -> "提交成功".equals(AppTestSupport.dialogText()));

		Activity comments = Robolectric.buildActivity(CommentsActivity.class, new Intent().putExtra("doctorAccountNo", "d10002")).setup().get();
		// The pull-to-refresh view wraps the ListView whose rows hold the comments.
		ListView rows = ((PullToRefreshListView) comments.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the new comment", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList("王医生", "4.0分", "讲解清楚")));

		// opened again, the comment is shown and cannot be sent twice
		Activity again = Robolectric.buildActivity(ConsultCommentAddActivity.class, message).setup().get();
		AppTestSupport.waitUntil("the stored comment", () -> "讲解清楚".equals(text(again, R.id.et_content)));
		// With a stored comment, the submit button stays GONE.
		assertEquals(View.GONE, again.findViewById(R.id.tv_startchat).getVisibility());
	}

	@Test
	public void aHospitalsAppointmentsAreShownByDay() throws Exception {
		Activity day = Robolectric.buildActivity(AppointmentActivity.class, new Intent().putExtra("hospitalId", "1")).setup().get();
		ListView list = (ListView) day.findViewById(R.id.listview);
		// Today's list starts with the hospital name, then number, name, sex and phone for each
		// appointment.
		AppTestSupport.waitUntil("today's appointments", () -> AppTestSupport.texts(list).equals(Arrays.asList(
				"市第一人民医院", "A0001#", "张三", "男", "13900000001", "A0002#", "李四", "女", "13900000002")));
		// Child 0 of the horizontal view holds the day items, and item 0 is 今天.
		ViewGroup days = (ViewGroup) ((ViewGroup) day.findViewById(R.id.h_listview)).getChildAt(0);
		assertEquals(Arrays.asList("今天"), AppTestSupport.texts(days.getChildAt(0)).subList(0, 1));
		// Item 2, two days on, has one appointment.
		days.getChildAt(2).performClick();
		AppTestSupport.waitUntil("the appointments two days on", () -> AppTestSupport.texts(list).equals(Arrays.asList(
				"市第一人民医院", "A0003#", "王五", "男", "13900000003")));
		assertTrue(AppTestSupport.logged("getDoctorOrders", "doctorAccountNo=d10001", "hospitalId=1", "https"));
		// Item 1 has none, so the list empties.
		days.getChildAt(1).performClick();
		AppTestSupport.waitUntil("an empty day", () -> AppTestSupport.texts(list).isEmpty());
	}
}
