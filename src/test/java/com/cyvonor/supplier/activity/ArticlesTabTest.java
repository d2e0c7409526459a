/*
 * Exercises the 资讯 tab of IndexActivity against the test server. It waits for the catalog tabs and
 * the first page of articles, pulls past the last page, opens an article in WebViewActivity, and
 * switches catalogs. Loading happens on worker threads, so each check polls with waitUntil, which
 * idles the main looper between tries. Requests are verified through the server's request log.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 资讯 tab (NewsFragment): catalog tabs over a pager of article lists (NewsListFragment). */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTabTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	@Test
	public void catalogsListArticlesAndOpeningOneRecordsTheBrowse() throws Exception {
		AppTestSupport.signIn("d10001");
		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup().get();
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
		// Child 3 of ll_tabs is the fourth bottom tab, the one these checks expect to show the
		// articles.
		tabs.getChildAt(3).performClick();

		// The catalog strip may already exist but stay empty until the catalog request returns, so
		// the test waits for a child.
		AppTestSupport.waitUntil("the catalog tabs", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup catalogs = (ViewGroup) activity.findViewById(R.id.mRadioGroup_content);
				return catalogs != null && catalogs.getChildCount() > 0;
			}
		});
		final ViewGroup catalogs = (ViewGroup) activity.findViewById(R.id.mRadioGroup_content);
		final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.lv_newslist);
		AppTestSupport.waitUntil("the articles", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(list).contains("冠心病的早期信号");
			}
		});
		// texts returns views in layout order, so the first three entries are the first row's
		// title, catalog and date.
		assertEquals(Arrays.asList("冠心病的早期信号", "疾病防治", "2024-03-07"), AppTestSupport.texts(list).subList(0, 3));
		assertTrue(AppTestSupport.logged("loadArticleListV2", "fromAccountType=doctor", "pageNumber=1"));
		assertEquals(Arrays.asList("健康科普", "用药指南", "疾病防治"), AppTestSupport.texts(catalogs));

		// pulling up past the last page asks for nothing and closes the spinner after a second
		ListView rows = list.getRefreshableView();
		// The footer view is fetched once so that the same object can be checked before and after
		// the pull.
		View footer = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		// With a single page, pulling up sends no pageNumber=2 request. After one second of looper
		// time the 正在加载... text is gone.
		assertTrue(list.pullUp());
		assertEquals(Arrays.asList("正在加载..."), AppTestSupport.texts(footer));
		AppTestSupport.idleFor(1000);
		assertTrue(AppTestSupport.texts(footer).isEmpty());
		assertFalse(AppTestSupport.logged("loadArticleListV2", "pageNumber=2"));

		// The row at index 1 of the inner ListView opens the article 冠心病的早期信号, whose id 1006
		// appears both in the URL and in the browse record.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Intent article = AppTestSupport.nextStarted();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		WebViewActivity web = (WebViewActivity) AppTestSupport.launch(article);
		assertEquals("http://m.news-portal.example/cms/1006", shadowOf((WebView) web.findViewById(R.id.webview1)).getLastLoadedUrl());
		// The browse record is sent after the page opens and off the main thread, so it is polled
		// rather than asserted at once.
		AppTestSupport.waitUntil("the browse record", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppTestSupport.logged("saveBrowseRecords", "fromAccountNo=d10001", "objectType=articleDetail",
						"objectId=1006", "title=冠心病的早期信号");
			}
		});
		web.finish();

		// the second catalog tab turns the pager to its page and marks that tab
		catalogs.getChildAt(1).performClick();
		// Catalog tab 1 turns the pager to page 1. The selected flag sits on the tab's first
		// child, not on the tab itself.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.mViewPager)).getCurrentItem());
		assertTrue(((ViewGroup) catalogs.getChildAt(1)).getChildAt(0).isSelected());
	}
}
