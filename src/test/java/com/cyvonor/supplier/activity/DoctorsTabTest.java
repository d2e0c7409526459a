/*
 * Checks the doctors tab of IndexActivity, reached by clicking child 5 of the tab bar, where 王医生
 * and 刘医生 are listed as online. The first test waits for the first page, then calls pullDown and
 * pullUp on PullToRefreshListView to check the header and footer lines and that no second page is
 * requested, and finally opens a doctor's detail. The second test hands filter results straight to
 * DoctorListFragment.onActivityResult and checks which doctors remain. Both tests run with the
 * h800dp screen qualifier.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvonor.supplier.fragment.DoctorListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The 医生 tab (DoctorListFragment): the doctors online for consultation, with pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class DoctorsTabTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void onlineDoctorsAreListedAndPullingDownReloadsThem() throws Exception {
		AppTestSupport.signIn("d10001");
		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
		// idleFor(0) lets posted work run after the tab click, before the fragment's list is
		// looked up.
		tabs.getChildAt(5).performClick();
		AppTestSupport.idleFor(0);

		final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.listview);
		final ListView rows = list.getRefreshableView();
		// Adapter position 0 is the pull-to-refresh header, and keeping that view lets the test
		// read its text before and after a pull.
		final View header = rows.getAdapter().getView(0, null, rows);
		final Callable<Boolean> listed = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> shown = AppTestSupport.texts(rows);
				// An empty header means no refresh is showing, so the condition holds only once
				// loading is done and both online doctors are listed.
				return AppTestSupport.texts(header).isEmpty() && shown.contains("王医生") && shown.contains("刘医生");
			}
		};
		AppTestSupport.waitUntil("the online doctors", listed);
		// 陈医生 is not online
		assertFalse(AppTestSupport.texts(rows).contains("陈医生"));
		// The first request asks for page 1 with a page size of 5, and the two online doctors fit
		// in that single page.
		assertTrue(AppTestSupport.logged("getOnlineConsultDoctorsV2", "fromAccountNo=d10001", "pageNumber=1", "pageSize=5"));

		// pulling down shows the refresh line until the reloaded page comes back
		assertTrue(list.pullDown());
		assertEquals(Arrays.asList("正在刷新..."), AppTestSupport.texts(header));
		// Waiting on the same condition again means the header has cleared and both doctors are
		// back after the reload.
		AppTestSupport.waitUntil("the reloaded doctors", listed);

		// pulling up past the only page asks for nothing and closes the spinner after a second
		View footer = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		assertTrue(list.pullUp());
		assertEquals(Arrays.asList("正在加载..."), AppTestSupport.texts(footer));
		AppTestSupport.idleFor(1000);
		assertTrue(AppTestSupport.texts(footer).isEmpty());
		assertFalse(AppTestSupport.logged("getOnlineConsultDoctorsV2", "pageNumber=2"));

		// Position 1 is the first doctor row after the header; that doctor is account d10001,
		// which the detail Intent carries.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Intent detail = AppTestSupport.nextStarted();
		assertEquals(DoctorIndexDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("d10001", detail.getStringExtra("doctorAccountNo"));
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void clearingThePriceRangeListsEveryDoctorAgain() throws Exception {
		AppTestSupport.signIn("d10001");
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		((ViewGroup) activity.findViewById(R.id.ll_tabs)).getChildAt(5).performClick();
		AppTestSupport.idleFor(0);
		final ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
		final Callable<Boolean> both = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(rows).contains("刘医生") && AppTestSupport.texts(rows).contains("王医生");
			}
		};
		AppTestSupport.waitUntil("both doctors", both);
		// Finds the DoctorListFragment among the attached fragments by type; if several match, the
		// loop keeps the last one.
		Fragment doctors = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DoctorListFragment) doctors = f;
		}
		// The same Intent is reused, and putExtra overwrites priceRange, so the second call sends
		// the same empty filters with only the price range changed.
		Intent filter = new Intent().putExtra("professional", "").putExtra("voiceValue", "").putExtra("vedioValue", "");
		// Request code 3 with RESULT_OK stands for the filter screen returning; the range 20-29
		// leaves only 刘医生.
		doctors.onActivityResult(3, Activity.RESULT_OK, filter.putExtra("priceRange", "20-29"));
		AppTestSupport.waitUntil("only 刘医生", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(rows).contains("刘医生") && !AppTestSupport.texts(rows).contains("王医生");
			}
		});
		doctors.onActivityResult(3, Activity.RESULT_OK, filter.putExtra("priceRange", ""));
		// An empty price range drops that filter, so both doctors are listed again.
		AppTestSupport.waitUntil("both doctors again", both);
	}
}
