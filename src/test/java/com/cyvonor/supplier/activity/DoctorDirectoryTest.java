/*
 * Exercises the doctor directory screens under Robolectric against the server, signed in as a
 * seeded doctor. One test opens a doctor from the full list and checks the page's texts, its
 * hidden voice block and its request parameters. It then follows through to the comments list and
 * checks the error toast for an unknown account. The other test opens the online-doctors tab of
 * the main screen and narrows it by a city from the city picker, then by a price band and a video
 * filter. Each picker's result is delivered to the main screen by hand, and the request parameters
 * and the remaining rows are checked.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The doctor directory: all doctors, a doctor's page and comments, the online doctors by city and conditions. */
@RunWith(RobolectricTestRunner.class)
public class DoctorDirectoryTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Clicks the row at position using the view laid out there and an item id of 0; position
	 * counts from the first laid-out child, so the row must already be on screen.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	@Test
	public void aDoctorsPageShowsItsServicesAndComments() throws Exception {
		Activity doctors = Robolectric.buildActivity(DoctorListActivity.class).setup().get();
		ListView list = (ListView) doctors.findViewById(R.id.listview);
		AppTestSupport.waitUntil("the doctors", () -> AppTestSupport.texts(list).containsAll(Arrays.asList("王医生", "刘医生")));
		// The adapter holds three entries, although only two names are awaited.
		assertEquals(3, list.getAdapter().getCount());
		// The second row is expected to be the doctor d10002.
		click(list, 1);
		Intent page = AppTestSupport.nextStarted();
		assertEquals("d10002", page.getStringExtra("doctorAccountNo"));
		Activity index = AppTestSupport.launch(page);
		AppTestSupport.waitUntil("the doctor's page", () -> AppTestSupport.texts(index.getWindow().getDecorView()).containsAll(Arrays.asList(
				"刘医生", "儿科 副主任医师", "擅长：小儿感冒、腹泻", "¥20", "¥60", "小儿感冒", "张**", "回复很及时，很耐心", "向刘医生医生咨询")));
		// The voice consultation block stays hidden on this doctor's page.
		assertEquals(View.GONE, index.findViewById(R.id.ll_voice_comm).getVisibility());
		// The page request carries the viewed doctor's account and numeric id along with the
		// signed-in account, and it uses https.
		assertTrue(AppTestSupport.logged("getDoctorJson", "doctorAccountNo=d10002", "doctorId=10002", "fromAccountNo=d10001", "https"));

		index.findViewById(R.id.tv_comment_more).performClick();
		Activity comments = AppTestSupport.launch(AppTestSupport.nextStarted());
		ListView rows = ((PullToRefreshListView) comments.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the comments", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList("2024-03-02", "张**", "5.0分", "回复很及时，很耐心")));

		// a doctor unknown to the service
		Robolectric.buildActivity(CommentsActivity.class, new Intent().putExtra("doctorAccountNo", "d99999")).setup();
		AppTestSupport.toastShows("医生不存在");
	}

	/**
	 * Runs with an 800dp-tall screen, so the lists lay out enough rows for getChildAt in click to
	 * find the positions used here.
	 */
	@Test
	@Config(qualifiers = "h800dp")
	public void onlineDoctorsAreFilteredByCityAndConditions() throws Exception {
		IndexActivity main = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(5).performClick();
		// Runs the work that the tab click posted, so the online doctors list is showing before it
		// is read.
		AppTestSupport.idleFor(0);
		ListView doctors = ((PullToRefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the online doctors", () -> AppTestSupport.texts(doctors).contains("刘医生"));

		main.findViewById(R.id.rl_filter_city).performClick();
		Intent cityPick = AppTestSupport.nextStarted();
		Activity cities = AppTestSupport.launch(cityPick);
		ListView provinces = (ListView) cities.findViewById(R.id.lv_province);
		ListView cityList = (ListView) cities.findViewById(R.id.lv_city);
		// Provinces appear in the order 全国, 北京, 上海, and before any pick the city list holds a
		// single catch-all entry.
		AppTestSupport.waitUntil("the provinces", () -> AppTestSupport.texts(provinces).equals(Arrays.asList("全国", "北京", "上海")));
		assertEquals(Arrays.asList("所有"), AppTestSupport.texts(cityList));
		// Position 2 is 上海, whose cities are a catch-all entry followed by 上海市.
		click(provinces, 2);
		AppTestSupport.idleFor(0);
		assertEquals(Arrays.asList("全部", "上海市"), AppTestSupport.texts(cityList));
		click(provinces, 1);
		AppTestSupport.idleFor(0);
		// With 北京 picked, city position 1 is 北京市, and picking it fills the picker's result intent
		// with the city's name and codes.
		click(cityList, 1);
		Intent city = shadowOf(cities).getResultIntent();
		assertEquals(Arrays.asList("北京市", "1101", "11"), Arrays.asList(city.getStringExtra("name"), city.getStringExtra("cityId"), city.getStringExtra("provinceId")));
		// The picker's result is delivered to the main screen by hand, as onActivityResult would
		// receive it.
		shadowOf(main).receiveResult(cityPick, Activity.RESULT_OK, city);
		assertEquals("北京市", ((TextView) main.findViewById(R.id.tv_city)).getText().toString());
		// The refreshed request carries the picked city and province codes.
		AppTestSupport.waitUntil("the doctors in 北京市", () -> AppTestSupport.logged("getOnlineConsultDoctorsV2", "cityId=1101", "provinceId=11")
				&& AppTestSupport.texts(doctors).containsAll(Arrays.asList("王医生", "刘医生")));

		// a price band and video consultations
		main.findViewById(R.id.rl_filter_professional).performClick();
		Intent filterPick = AppTestSupport.nextStarted();
		Activity filter = AppTestSupport.launch(filterPick);
		GridView prices = (GridView) filter.findViewById(R.id.gv_consult_price);
		GridView video = (GridView) filter.findViewById(R.id.gv_vedio);
		// Price cell 1 is the 20-29 band and video cell 0 turns on video consultations, as the
		// label and the request below show.
		prices.performItemClick(prices.getChildAt(1), 1, 0);
		video.performItemClick(video.getChildAt(0), 0, 0);
		filter.findViewById(R.id.tv_save).performClick();
		shadowOf(main).receiveResult(filterPick, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		assertEquals("20-29,视频问诊", ((TextView) main.findViewById(R.id.tv_professional)).getText().toString());
		// The request carries both ends of the band and vedioAvail=1; 刘医生 stays in the list while
		// 王医生 drops out.
		AppTestSupport.waitUntil("刘医生 alone", () -> AppTestSupport.logged("getOnlineConsultDoctorsV2", "startPrice=20", "endPrice=29", "vedioAvail=1")
				&& AppTestSupport.texts(doctors).contains("刘医生") && !AppTestSupport.texts(doctors).contains("王医生"));
	}
}
