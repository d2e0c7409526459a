/*
 * Exercises the doctor-friends screen under Robolectric against the server in both of its modes.
 * The first is a plain friends list with search, a profile and a chat. The second, set by the
 * recommendDoctor extra, is a doctor picker for the referral form with a second tab of hospital
 * experts. Paging is tested by setting the activity's private pageSize field through reflection,
 * so two friends fill two pages. The last test counts expert-search requests before and after
 * typing to check that one search sends exactly one request.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Doctor friends: the friends list (from the referral form), a friend's profile and clinic times. */
@RunWith(RobolectricTestRunner.class)
public class DoctorFriendsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void friendsAreListedAndSearchedAndOpenTheirProfile() throws Exception {
		Activity friends = Robolectric.buildActivity(DoctorFriendsActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) friends.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the friends", () -> AppTestSupport.texts(rows).contains("刘医生"));
		// Each friend row also shows the friend's hospital and department.
		assertTrue(AppTestSupport.texts(rows).contains("市中医院 儿科"));

		// Searching a name that matches no friend sends that name in the request and removes 刘医生
		// from the rows.
		AppTestSupport.type(friends, R.id.search_edittext, "赵");
		AppTestSupport.waitUntil("no friend named 赵", () -> AppTestSupport.logged("getDoctorFriends", "doctorName=赵")
				&& !AppTestSupport.texts(rows).contains("刘医生"));
		AppTestSupport.type(friends, R.id.search_edittext, "刘");
		AppTestSupport.waitUntil("刘医生 again", () -> AppTestSupport.texts(rows).contains("刘医生"));

		// Position 1 is expected to hold the friend d10002.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Intent detail = AppTestSupport.nextStarted();
		assertEquals("d10002", detail.getStringExtra("friendAccountNo"));
		Activity profile = AppTestSupport.launch(detail);
		AppTestSupport.waitUntil("the profile and clinic times", () -> AppTestSupport.texts(profile.getWindow().getDecorView())
				.containsAll(java.util.Arrays.asList("刘医生", "儿科 副主任医师", "市中医院", "小儿感冒、腹泻", "周一", "上午")));
		// The profile also loads the friend's clinic times by account.
		assertTrue(AppTestSupport.logged("getDoctorWorkTimeSetting", "doctorAccountNo=d10002"));

		// The profile's action button opens a chat keyed by the friend's account.
		profile.findViewById(R.id.save_tv).performClick();
		Intent chat = AppTestSupport.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("d10002", chat.getStringExtra("identify"));

		// an unknown colleague: the clinic times request says so
		Robolectric.buildActivity(DoctorFriendDetailActivity.class, new Intent().putExtra("friendAccountNo", "d99999")).setup();
		AppTestSupport.toastShows("医生不存在");
	}

	@Test
	public void pullingUpLoadsTheNextPageOfFriends() throws Exception {
		// Replaces the account that setUp signed in.
		AppTestSupport.signIn("d10002"); // friends with 王医生 and 陈医生
		DoctorFriendsActivity friends = Robolectric.buildActivity(DoctorFriendsActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) friends.findViewById(R.id.listview);
		ListView rows = list.getRefreshableView();
		AppTestSupport.waitUntil("the friends", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList("王医生", "陈医生")));
		// pages of one doctor, so that the two friends make two pages
		Field pageSize = DoctorFriendsActivity.class.getDeclaredField("pageSize");
		pageSize.setAccessible(true);
		pageSize.setInt(friends, 1);
		// Pulling down reloads from the first page using the new page size of one.
		list.pullDown();
		// until the first page is in, the status line shows and the earlier rows stay
		AppTestSupport.waitUntil("the first page", () -> AppTestSupport.texts(rows).contains("王医生")
				&& !AppTestSupport.texts(rows).contains("陈医生") && !AppTestSupport.texts(rows).contains("正在刷新..."));
		// Pulling up fetches page 2, which adds 陈医生 after 王医生.
		list.pullUp();
		AppTestSupport.waitUntil("the second page", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList("王医生", "陈医生")));
		assertTrue(AppTestSupport.logged("getDoctorFriends", "fromAccountNo=d10002", "pageNumber=2", "pageSize=1"));
	}

	@Test
	public void pickingADoctorForAReferralReturnsIt() throws Exception {
		Activity form = Robolectric.buildActivity(ReferralRecordAddActivity.class).setup().get();
		// The doctor row on the referral form opens the picker in recommend mode.
		form.findViewById(R.id.rl_doctor_info).performClick();
		Intent pick = AppTestSupport.nextStarted();
		assertTrue(pick.getBooleanExtra("recommendDoctor", false));
		Activity friends = AppTestSupport.launch(pick);
		// In this mode the picker's title reads 选择医生.
		assertEquals("选择医生", AppTestSupport.texts(friends.findViewById(R.id.chat_tv_tousername)).get(0));

		// the hospital experts tab lists the doctors online for consultation
		friends.findViewById(R.id.rl_menu2).performClick();
		ListView experts = (ListView) friends.findViewById(R.id.lv_exports);
		AppTestSupport.waitUntil("the experts", () -> AppTestSupport.texts(experts).contains("王医生"));

		// Back on the friends tab, picking a friend finishes the picker with that friend's account
		// and name, and no toast is shown.
		friends.findViewById(R.id.rl_menu1).performClick();
		ListView rows = ((PullToRefreshListView) friends.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the friends", () -> AppTestSupport.texts(rows).contains("刘医生"));
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		assertTrue(friends.isFinishing());
		Intent result = shadowOf(friends).getResultIntent();
		assertEquals("d10002", result.getStringExtra("toAccountNo"));
		assertEquals("刘医生", result.getStringExtra("toDoctorName"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void anExpertSearchWithNoMatchAsksOnce() throws Exception {
		Activity friends = Robolectric.buildActivity(DoctorFriendsActivity.class, new Intent().putExtra("recommendDoctor", true)).setup().get();
		friends.findViewById(R.id.rl_menu2).performClick();
		ListView experts = (ListView) friends.findViewById(R.id.lv_exports);
		AppTestSupport.waitUntil("the experts", () -> AppTestSupport.texts(experts).contains("王医生"));
		// Counts the online-doctor requests sent so far, so the check below does not depend on how
		// many the experts tab has already sent.
		long before = AppTestSupport.requests("getOnlineConsultDoctorsV2");
		AppTestSupport.type(friends, R.id.search_edittext, "赵");
		AppTestSupport.waitUntil("the search", () -> AppTestSupport.requests("getOnlineConsultDoctorsV2") > before);
		// Keeps idling for 2 s while background threads run, giving any extra request time to show
		// up.
		AppTestSupport.idleWhileThreadsRun(2000);
		// Exactly one request is sent for the search: with 1 before, the count here is 2, and a
		// repeated search would make it 3.
		assertEquals(before + 1, AppTestSupport.requests("getOnlineConsultDoctorsV2"));
	}
}
