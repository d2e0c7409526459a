/*
 * Checks, under Robolectric, that the web page screens load the expected address and that the
 * about screen shows the article the test server returns. setUp waits for that server before each
 * test. loadedUrl reads what the shadow of the webview1 WebView last loaded, so a test can check
 * the page without a network. Screens opened by clicks are read from AppTestSupport.nextStarted
 * and then launched, so a test follows one screen into the next.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web page screens (WebViewActivity, WebViewActivityV2) and the about page (AboutUsActivity). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private static final String AGREEMENT = "http://m.service.example/user-agreement-supplier.jsp";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
	}

	private static String loadedUrl(android.app.Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview1)).getLastLoadedUrl();
	}

	@Test
	public void userAgreementLinkOnLoginOpensTheAgreementPage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent("com.cyvonor.supplier.activity.login")).setup().get();
		// The click only starts an intent. The test checks which screen that intent targets before
		// it launches the page.
		login.findViewById(R.id.agreement1).performClick();
		Intent page = AppTestSupport.nextStarted();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

		assertEquals(AGREEMENT, loadedUrl(AppTestSupport.launch(page)));
	}

	@Test
	public void webViewOpensOnlyWebLinksFromAMessageLink() throws Exception {
		// The message link carries the page address URL-encoded in its pageUrl query parameter.
		// The screen must decode it to load exactly AGREEMENT.
		Intent message = new Intent(Intent.ACTION_VIEW, Uri.parse("cyvonor://web?pageUrl=" + Uri.encode(AGREEMENT)));
		assertEquals(AGREEMENT, loadedUrl(Robolectric.buildActivity(WebViewActivity.class, message).setup().get()));

		// Here the same parameter holds a javascript: address. The assertion expects the WebView's
		// last loaded URL to be empty, so that address must not be loaded.
		Intent malformed = new Intent(Intent.ACTION_VIEW, Uri.parse("cyvonor://web?pageUrl=" + Uri.encode("javascript:alert(1)")));
		assertEquals("", loadedUrl(Robolectric.buildActivity(WebViewActivity.class, malformed).setup().get()));
	}

	@Test
	public void webViewV2ShowsTheTitleAndLoadsThePage() {
		WebViewActivityV2 activity = Robolectric.buildActivity(WebViewActivityV2.class,
				new Intent().putExtra("pageUrl", AGREEMENT).putExtra("title", "用户协议")).setup().get();
		assertEquals(AGREEMENT, loadedUrl(activity));
		assertEquals("用户协议", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
		// The back button must finish the screen.
		activity.findViewById(R.id.toback).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutUsShowsTheArticleTheServerAnswers() throws Exception {
		final AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		// The end year comes from the clock at run time, so this expectation stays correct in any
		// year.
		assertEquals("Copyright©2018-" + Calendar.getInstance().get(Calendar.YEAR),
				((TextView) activity.findViewById(R.id.tv_copyright)).getText().toString());
		// The article comes from the server after setup, so the test polls until the content view
		// has any text before comparing it.
		AppTestSupport.waitUntil("the article", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.tv_content)).getText().length() > 0;
			}
		});
		// the article's <br/> and <br /> become line breaks
		assertEquals("医生端是一款面向执业医生的互联网诊疗工具。\r\n医生可在线接诊、视频问诊、开具处方并管理患者。\r\n客服电话：400-000-0000",
				((TextView) activity.findViewById(R.id.tv_content)).getText().toString());
		// The request log shows which article id the screen asked the server for.
		assertTrue(AppTestSupport.logged("getArticleJson", "articleId=446202"));
	}
}
