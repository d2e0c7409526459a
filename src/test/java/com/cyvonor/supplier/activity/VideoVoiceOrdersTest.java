/*
 * Drives the doctor's video and voice consultation order screens under Robolectric against the
 * running backend, signed in as d10001. Each test opens the same order list screen for one
 * orderType extra and waits for the rows' texts. It then acts on single rows: paying opens a
 * screen whose extras are checked, cancelling goes through a confirm dialog and then a result
 * dialog, and a row click opens the matching detail screen. Backend calls are checked in the
 * request log by endpoint name and parameters. Each test ends by opening a detail screen with no
 * order number, which shows a not-found toast.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Video and voice consultation orders: the lists, paying or cancelling one, an order's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class VideoVoiceOrdersTest {

	/**
	 * The server must answer before signing in, and every test then acts as d10001, which the
	 * logged fromAccountNo values repeat.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * The list sits inside a pull-to-refresh wrapper, so rows, clicks and child views are taken
	 * from the inner ListView it wraps.
	 */
	private static ListView orders(Activity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
	}

	@Test
	public void videoOrdersArePaidCancelledAndShown() throws Exception {
		// The orderType extra picks which kind of order this one list screen loads and how it is
		// titled: "vedio" here, "voiceComm" in the voice test.
		Activity list = Robolectric.buildActivity(VedioOrderListActivity.class, new Intent().putExtra("orderType", "vedio")).setup().get();
		ListView rows = orders(list);
		AppTestSupport.waitUntil("the video orders", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList(
				"预约时间：2024-05-10 周五 09:00-09:15", "就诊人：王小明", "刘医生", "60.0元/15分钟", "去支付", "就诊人：王小红", "取消")));
		assertEquals("视频门诊", text(list, R.id.chat_tv_tousername));

		// Child 1 is the first order, VD0001, whose status button pays; child 2 is VD0002, whose
		// button cancels. getChildAt only reaches rows that are laid out, and the class runs on an
		// 800dp-high screen.
		rows.getChildAt(1).findViewById(R.id.tv_order_status).performClick();
		AppTestSupport.waitUntil("the pay screen", () -> shadowOf(list).peekNextStartedActivity() != null);
		Intent pay = AppTestSupport.nextStarted();
		assertEquals(Arrays.asList("VD0001", "刘医生视频门诊"), Arrays.asList(pay.getStringExtra("orderNo"), pay.getStringExtra("orderName")));
		// The price extra is a double, compared with zero tolerance: 60.0 matches the row's 60.0元
		// per 15 minutes.
		assertEquals(60.0, pay.getDoubleExtra("totalPrice", 0), 0);

		rows.getChildAt(2).findViewById(R.id.tv_order_status).performClick();
		// Cancelling takes two dialogs: the confirm question first, then the result dialog, each
		// closed with its own button id.
		assertEquals("确定取消订单吗？", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the cancelled dialog", () -> "订单已取消".equals(AppTestSupport.dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		AppTestSupport.waitUntil("the cancelled order", () -> AppTestSupport.texts(rows).contains("已取消"));
		// The cancel request names the signed-in doctor and the second order's number, VD0002.
		assertTrue(AppTestSupport.logged("cancelOrder", "fromAccountNo=d10001", "orderNo=VD0002"));

		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Activity detail = AppTestSupport.launch(AppTestSupport.nextStarted());
		// The detail writes the same slot with "~" where the list used "-", and its price drops
		// the list's ".0" (60元 against 60.0元).
		AppTestSupport.waitUntil("the order", () -> "预约时间：2024-05-10 周五 09:00~09:15".equals(text(detail, R.id.tv_time)));
		assertEquals(Arrays.asList("王小明,男,6岁", "60元/15分钟", "咳嗽三天", "无", "无、无、无"), Arrays.asList(text(detail, R.id.tv_patient_name),
				text(detail, R.id.tv_price), text(detail, R.id.tv_chiefComplain), text(detail, R.id.tv_anamnesis), text(detail, R.id.tv_other)));
		// For this still-unpaid order the bottom menu stays visible.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_bottom_menu).getVisibility());

		// a detail opened without an order number
		Robolectric.buildActivity(VeidoOrderDetailActivity.class).setup();
		AppTestSupport.toastShows("开药问诊单不存在");
	}

	@Test
	public void aVoiceOrderIsShownAndCancelled() throws Exception {
		Activity list = Robolectric.buildActivity(VedioOrderListActivity.class, new Intent().putExtra("orderType", "voiceComm")).setup().get();
		ListView rows = orders(list);
		AppTestSupport.waitUntil("the voice orders", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList(
				"预计回拨时间：待医生确认", "就诊人：张三", "陈医生", "省人民医院 内分泌科", "40元/10分钟", "取消")));
		assertEquals("电话问诊", text(list, R.id.chat_tv_tousername));

		// A voice row opens VoiceOrderDetailActivity rather than the video detail screen, so the
		// intent's component is checked before it is launched.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Intent open = AppTestSupport.nextStarted();
		assertEquals(VoiceOrderDetailActivity.class.getName(), open.getComponent().getClassName());
		Activity detail = AppTestSupport.launch(open);
		AppTestSupport.waitUntil("the order", () -> "待医生确认".equals(text(detail, R.id.tv_status)));
		// The detail loads over TLS: the logged getOrderDetail line for VC0001 ends in "https".
		assertTrue(AppTestSupport.logged("getOrderDetail", "orderNo=VC0001", "https"));
		assertEquals(Arrays.asList("张三,男,45岁,已婚", "40元/10分钟", "口干多饮一月", "空腹血糖偏高", "高血压五年", "无、无、无"),
				Arrays.asList(text(detail, R.id.tv_patient_name), text(detail, R.id.tv_price), text(detail, R.id.tv_chiefComplain),
						text(detail, R.id.tv_anamnesis), text(detail, R.id.tv_medicalHistory), text(detail, R.id.tv_other)));
		// Rejecting from the detail goes through the same confirm and result dialogs as cancelling
		// from the list.
		detail.findViewById(R.id.rl_reject).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("the cancelled dialog", () -> "订单已取消".equals(AppTestSupport.dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		// After the result dialog, the detail sets RESULT_OK for the screen that opened it. This
		// cancel goes to patientCancelVoiceCommOrder, not cancelOrder.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(AppTestSupport.logged("patientCancelVoiceCommOrder", "fromAccountNo=d10001", "orderNo=VC0001"));

		// a detail opened without an order number
		Robolectric.buildActivity(VoiceOrderDetailActivity.class).setup();
		AppTestSupport.toastShows("订单不存在");
	}
}
