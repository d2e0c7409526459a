/*
 * Exercises the doctor's education articles in a single test around one screen, mine, whose list
 * is read again near the end. Articles are added three ways: from a system catalog article's
 * detail page, written with a title and content, and by web address once the page reports its
 * title. Each save leads to the new-article screen, whose intent carries the article id or the
 * title. One article is then deleted through the context-menu handler, and a newly built screen
 * must still lack it.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Patient education articles: the doctor's own list, the system catalogs, writing and deleting articles. */
@RunWith(RobolectricTestRunner.class)
public class PatientEducationTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	/**
	 * Matches text anywhere among the view's texts, not in a given row, so order is checked
	 * separately where it matters.
	 */
	private static void shows(final View view, final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(view).contains(text);
			}
		});
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
	}

	private static Intent started(final Class<?> cls) throws Exception {
		// The one-element array lets the inner Callable hand back the intent it found, since
		// locals it captures must be effectively final; each poll uses up one intent, so unrelated
		// starts are skipped.
		final Intent[] next = new Intent[1];
		AppTestSupport.waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = AppTestSupport.nextStarted();
				return next[0] != null && next[0].getComponent().getClassName().equals(cls.getName());
			}
		});
		return next[0];
	}

	@Test
	public void systemArticlesAreAddedWrittenArticlesSavedAndDeleted() throws Exception {
		final PatientEducationActivity mine = Robolectric.buildActivity(PatientEducationActivity.class).setup().get();
		// Rows and their texts live in the refreshable ListView inside PullToRefreshListView, not
		// in the wrapper.
		final ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.lv_my_education)).getRefreshableView();
		shows(rows, "术后复查须知");
		assertTrue(AppTestSupport.logged("saveBrowseRecords", "fromAccountNo=d10001"));
		assertTrue(AppTestSupport.logged("getDoctorArticles", "doctorAccountNo=d10001", "https"));

		// the system catalogs, a catalog's articles, and one of them added to my articles
		mine.findViewById(R.id.rl_sys_education).performClick();
		Activity catalogs = AppTestSupport.launch(started(PatientEducationCatalogActivity.class));
		ListView catalogRows = (ListView) catalogs.findViewById(R.id.lv_reward);
		shows(catalogRows, "糖尿病");
		assertEquals(Arrays.asList("高血压", "糖尿病"), AppTestSupport.texts(catalogRows));
		// Clicking child 0 at position 0 opens the first catalog's articles; the assertion after
		// this shows that an article from the other catalog is absent.
		catalogRows.performItemClick(catalogRows.getChildAt(0), 0, 0);
		Activity articles = AppTestSupport.launch(started(PatientEducationArticleActivity.class));
		ListView articleRows = ((PullToRefreshListView) articles.findViewById(R.id.lv_my_education)).getRefreshableView();
		shows(articleRows, "如何在家测血压");
		assertFalse(AppTestSupport.texts(articleRows).contains("糖尿病足的护理"));
		// The article at position 1 is opened; its page URL ends in 2001, and that id is what the
		// new-article screen and saveArticle receive.
		articleRows.performItemClick(articleRows.getChildAt(1), 1, 0);
		Activity detail = AppTestSupport.launch(started(PatientEducationArticleDetailActivity.class));
		assertEquals("http://m.provider.example/cms/2001", shadowOf((WebView) detail.findViewById(R.id.webview1)).getLastLoadedUrl());
		detail.findViewById(R.id.rl_new_education).performClick();
		assertEquals("2001", started(PatientEducationNewActivity.class).getStringExtra("articleId"));
		assertTrue(AppTestSupport.logged("saveArticle", "contentType=system", "content=2001", "title=高血压患者的饮食"));

		// a new article: the title is required
		Activity editor = Robolectric.buildActivity(PatientEducationArticleNewActivity.class,
				new Intent().putExtra("objectType", "article")).setup().get();
		editor.findViewById(R.id.tv_save).performClick();
		AppTestSupport.toastShows("请输入文章标题");
		AppTestSupport.type(editor, R.id.et_title, "高血压患者运动指导");
		AppTestSupport.type(editor, R.id.et_content, "每周至少五次中等强度运动");
		editor.findViewById(R.id.tv_save).performClick();
		confirm();
		AppTestSupport.toastShows("保存成功");
		assertEquals("高血压患者运动指导", started(PatientEducationNewActivity.class).getStringExtra("title"));

		// an article by its web address: saved only once the page gave its title
		Activity byUrl = Robolectric.buildActivity(PatientEducationArticleNewByUrlActivity.class,
				new Intent().putExtra("objectType", "url")).setup().get();
		AppTestSupport.type(byUrl, R.id.et_content, "http://m.news-portal.example/cms/1006");
		// Saving before the page has reported a title gives the fetch-failure toast.
		byUrl.findViewById(R.id.rl_save).performClick();
		AppTestSupport.toastShows("获取网址内容失败");
		WebView page = (WebView) byUrl.findViewById(R.id.webview1);
		// The title callback of the WebChromeClient is called by hand because Robolectric's
		// WebView loads no page; only after this does save succeed with that title.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "冠心病的早期信号");
		byUrl.findViewById(R.id.rl_save).performClick();
		assertEquals("冠心病的早期信号", started(PatientEducationNewActivity.class).getStringExtra("title"));
		assertTrue(AppTestSupport.logged("saveArticle", "contentType=url", "content=http://m.news-portal.example/cms/1006"));

		// my list now has all four; deleting one through its context menu
		mine.findViewById(R.id.rl_menu1).performClick();
		shows(rows, "冠心病的早期信号");
		assertEquals(Arrays.asList("冠心病的早期信号", "分享链接", "高血压患者运动指导", "每周至少五次中等强度运动", "高血压患者的饮食"),
				AppTestSupport.texts(rows).subList(0, 5));
		// Child 3 is used both as the row view and as the position given to the context-menu info
		// below.
		final View row = rows.getChildAt(3);
		// No menu is opened: a RoboMenuItem with id 1 whose getMenuInfo returns an
		// AdapterContextMenuInfo for that row at position 3 is passed straight to
		// onContextItemSelected.
		mine.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 3, 0);
			}
		});
		confirm();
		AppTestSupport.toastShows("文章删除成功");
		assertFalse(AppTestSupport.texts(rows).contains("高血压患者的饮食"));
		assertTrue(AppTestSupport.logged("delArticle", "fromAccountNo=d10001"));

		// the stand-in no longer lists it when the screen is opened again
		PatientEducationActivity again = Robolectric.buildActivity(PatientEducationActivity.class).setup().get();
		// A newly built screen loads its own list, so the deleted article's absence here does not
		// come from the first screen's adapter.
		ListView rowsAgain = ((PullToRefreshListView) again.findViewById(R.id.lv_my_education)).getRefreshableView();
		shows(rowsAgain, "冠心病的早期信号");
		assertFalse(AppTestSupport.texts(rowsAgain).contains("高血压患者的饮食"));
	}
}
