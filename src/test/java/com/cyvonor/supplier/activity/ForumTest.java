/*
 * Drives the forum screens under Robolectric for the signed-in account d10001, and checks both
 * what the lists show and which requests reached the server through AppTestSupport.logged and
 * AppTestSupport.requests. The first test goes from the group list into group 1's topics. There it
 * posts a topic that fails the length check and then succeeds with a gallery picture, replies to a
 * topic, and opens the account's own topics. The second test serves a topic picture from a local
 * socket that cuts the response off, and checks that no file is left on external storage. The
 * third seeds group 7 with eleven topics and checks that paging starts again from the first page
 * after returning from the post screen. shows and click find rows by their visible text, while
 * pageUntil counts getTopics requests rather than rows.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.cyvonor.model.Topic;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.WebRequestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The forum: groups, a group's topics, posting with a picture, replying, and my topics. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	/**
	 * Re-checks, through AppTestSupport.waitUntil with text as its label, whether any text under
	 * view includes text; rows filled by a background load appear only after some passes.
	 */
	private static void shows(final View view, final String text) throws Exception {
		AppTestSupport.waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.texts(view).contains(text);
			}
		});
	}

	/**
	 * Clicks the first laid-out child whose texts contain text, passing the adapter position from
	 * getPositionForView so the item listener gets the right item. Only children currently laid
	 * out are searched, so a row out of sight is reported as missing.
	 */
	private static void click(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getPositionForView(list.getChildAt(i)), 0);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + AppTestSupport.texts(list));
	}

	@Test
	public void postingWithAPictureReplyingAndReadingMyTopics() throws Exception {
		// Each test waits for the server and signs in as d10001 first; the fromAccountNo=d10001
		// checks in the request log depend on that.
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		Activity types = Robolectric.buildActivity(ForumTypeActivity.class).setup().get();
		ListView groups = (ListView) types.findViewById(R.id.lv_formtype);
		shows(groups, "病例讨论与经验分享");
		click(groups, "临床交流");
		Intent open = AppTestSupport.nextStarted();
		// -1 is only the default for an absent extra, so this fails unless clicking 临床交流 put
		// groupId 1 into the started intent.
		assertEquals(1, open.getIntExtra("groupId", -1));
		// the topics come in on a worker thread; the list shown changes only on the main thread, when it is told
		ActivityController<ForumListActivity> opening = Robolectric.buildActivity(ForumListActivity.class, open).create();
		final ListView topicRows = (ListView) opening.get().findViewById(R.id.listview);
		AppTestSupport.joinThreads("$GetTopicsThread");
		// Equal counts after the worker is joined mean its result did not change the adapter's
		// data behind the ListView; otherwise the list would still hold a stale item count.
		assertEquals(topicRows.getCount(), topicRows.getAdapter().getCount());
		// The rest of the lifecycle runs only after the join, so the rows are checked with the
		// screen in front.
		final Activity topics = opening.start().resume().visible().get();
		shows(topicRows, "老年高血压患者用药如何选择？");
		assertTrue(AppTestSupport.texts(topicRows).contains("1评论"));
		assertTrue(AppTestSupport.logged("getTopics", "groupId=1"));

		// a new topic: at least 10 characters, with a picture from the gallery
		topics.findViewById(R.id.post_tv).performClick();
		// The post screen is built from the very intent the list started; the later addTopicV2
		// request with groupId=1 shows that the group travels in it.
		Intent postIntent = AppTestSupport.nextStarted();
		final Activity post = AppTestSupport.launch(postIntent);
		// 请教一个问题 is six characters, under the ten-character minimum, so this first attempt must
		// only show the length toast.
		AppTestSupport.type(post, R.id.content_et, "请教一个问题");
		post.findViewById(R.id.post_tv).performClick();
		AppTestSupport.toastShows("发帖内容不得少于10个字符");
		// An 8 by 8 ARGB PNG in the activity's files directory plays the gallery pick; its name
		// ecg.png must reach the uploadPic request.
		File picture = new File(post.getFilesDir(), "ecg.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		post.findViewById(R.id.add_iv).performClick();
		// The picture chooser is a dialog whose album button starts an ACTION_PICK activity for
		// result; the test answers it with a file Uri for the PNG.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_avatar_album).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The new text has fourteen characters including the comma, so it passes the ten-character
		// check.
		AppTestSupport.type(post, R.id.content_et, "这张心电图大家怎么看，请指教");
		post.findViewById(R.id.post_tv).performClick();
		// The post screen finishing is the sign that its requests are done; pic1 can only hold the
		// uploaded picture's path if the upload answered before the topic was sent.
		AppTestSupport.waitUntil("the post", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return post.isFinishing();
			}
		});
		assertTrue(AppTestSupport.logged("uploadPic", "picType=topic", "file=ecg.png"));
		// pic2 is sent empty because only one picture was added.
		assertTrue(AppTestSupport.logged("addTopicV2", "groupId=1", "content=这张心电图大家怎么看，请指教", "pic2="));
		// pic1 is where the stand-in stored the uploaded picture
		String postLine = null;
		// Keeps the last addTopicV2 line of the log, so an earlier post in the same run cannot
		// match. The file is read as UTF-8 because the content is Chinese.
		for (String line : Files.readAllLines(new File("target/stub-requests.log").toPath(), StandardCharsets.UTF_8)) {
			postLine = line.startsWith("addTopicV2 ") ? line : postLine;
		}
		// The pattern needs a numeric file name under /media/topic/ with .png kept, then a space
		// and more fields, as in " pic1=/media/topic/1234.png pic2=".
		assertTrue(postLine, postLine.matches(".* pic1=/media/topic/\\d+\\.png .*"));
		// The list started the post screen for a result; answering RESULT_OK with no data makes it
		// reload, after which the new topic's row appears.
		shadowOf(topics).receiveResult(shadowOf(topics).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shows(topicRows, "这张心电图大家怎么看，请指教");

		// a topic's replies, and replying (a reply may not be empty)
		click(topicRows, "老年高血压患者用药如何选择？");
		// As with the topic list, the detail screen is only created, so the GetRepliesThread
		// worker can be joined and the counts compared before it becomes visible.
		ActivityController<ForumDetailActivity> reading = Robolectric.buildActivity(ForumDetailActivity.class, AppTestSupport.nextStarted()).create();
		final ListView replies = (ListView) reading.get().findViewById(R.id.listview);
		AppTestSupport.joinThreads("$GetRepliesThread");
		assertEquals(replies.getCount(), replies.getAdapter().getCount());
		final Activity detail = reading.start().resume().visible().get();
		shows(replies, "首选长效钙通道阻滞剂");
		// Sending with an empty box must give the empty-reply toast. The typed reply then appears
		// in the list without reopening the screen.
		detail.findViewById(R.id.send_btn).performClick();
		AppTestSupport.toastShows("回复内容不能为空");
		AppTestSupport.type(detail, R.id.send_content, "同意，注意监测心率");
		detail.findViewById(R.id.send_btn).performClick();
		AppTestSupport.toastShows("发表评论成功");
		shows(replies, "同意，注意监测心率");
		// topicId=501 is the topic clicked above, which the my-topics click below confirms through
		// the Topic extra.
		assertTrue(AppTestSupport.logged("addReplyV2", "topicId=501", "fromAccountNo=d10001", "content=同意，注意监测心率"));

		// my topics: the one I posted and the one I replied to, unread; opening one marks it read
		final Activity mine = Robolectric.buildActivity(ForumMessageActivity.class).setup().get();
		ListView mineRows = (ListView) mine.findViewById(R.id.listview);
		shows(mineRows, "老年高血压患者用药如何选择？");
		assertTrue(AppTestSupport.logged("getMyTopics", "fromAccountNo=d10001", "https"));
		// Exactly two rows in this order: the topic posted in this test, then the one replied to.
		assertEquals(Arrays.asList("这张心电图大家怎么看，请指教", "老年高血压患者用药如何选择？"), AppTestSupport.texts(mineRows));
		click(mineRows, "老年高血压患者用药如何选择？");
		// The click passes the whole Topic object as the topic extra, here the one with id 501.
		assertEquals("501", ((Topic) AppTestSupport.nextStarted().getSerializableExtra("topic")).getTopicId());
		// readTopic is awaited rather than asserted at once, since it may only reach the server
		// after the click returns.
		AppTestSupport.waitUntil("the read mark", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppTestSupport.logged("readTopic", "topicId=501", "fromAccountNo=d10001");
			}
		});
	}

	/** Lays the topics out on a tall screen, where the last row is always in sight, until the stand-in has had count list requests. */
	private static void pageUntil(final ListView rows, final long count) throws Exception {
		AppTestSupport.waitUntil(count + " topic requests", () -> {
			// AT_MOST 4000 lets the list grow to 4000 pixels. Measuring and laying out again on
			// each check gives the list a fresh chance to see its last row and ask for the next
			// page.
			rows.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.AT_MOST));
			rows.layout(0, 0, 1080, 4000);
			return AppTestSupport.requests("getTopics") >= count;
		});
	}

	@Test
	public void aTopicPictureCutOffPartWayIsNotKept() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		// setup gives a full group-7 topic screen, but only its loadPic is used here.
		ForumListActivity topics = Robolectric.buildActivity(ForumListActivity.class, new Intent().putExtra("groupId", 7)).setup().get();
		// a picture host that sends the first part of a picture, then drops the connection
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread drop = new Thread(() -> {
				try (Socket socket = host.accept()) {
					OutputStream out = socket.getOutputStream();
					// The headers promise a chunked body, and the first chunk size 400 is hex for
					// 1024, which the next write supplies. The client sees a good start but no
					// closing chunk.
					out.write("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes(StandardCharsets.US_ASCII));
					out.write(new byte[1024]);
					out.flush();
					// After a pause, SO_LINGER with a zero timeout makes the close at the end of
					// the try reset the connection instead of ending the stream normally.
					Thread.sleep(500);
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			drop.start();
			String url = "http://" + host.getInetAddress().getHostAddress() + ":" + host.getLocalPort() + "/media/topic/cut.jpg";
			// The full URL is what is fetched; the path argument is where the picture would be
			// stored, the file checked below.
			topics.loadPic(url, "/media/topic/cut.jpg", false);
			// join waits up to ten seconds for the host thread to send its part and reset the
			// connection.
			drop.join(10000);
			// Once the cache no longer lists the URL as downloading, the failed download has
			// ended, so the file check below is not racing it.
			AppTestSupport.waitUntil("the failed download", () -> !ImageCache.getInstance().isDownloading(url));
		}
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/.anansupplier/media/topic/cut.jpg").exists());
	}

	@Test
	public void theTopicsPageOnAgainAfterAPost() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
		// eleven topics in a group of their own: one more than a page
		for (int i = 1; i <= 11; i++) {
			Map<String, String> topic = new HashMap<String, String>();
			topic.put("content", "第" + i + "个话题，请大家一起讨论");
			topic.put("fromAccountNo", "d10001");
			topic.put("groupId", "7");
			// Topics are added straight through synPost to addTopicV2, so they already exist on
			// the server when the list first loads.
			WebRequestUtils.getInstance(RuntimeEnvironment.getApplication())
					.synPost("http://m.forum-service.example/gateway/addTopicV2.action", topic);
		}
		// This is the baseline getTopics count: two more requests mean the first page and the
		// next, and four more mean both again after the post.
		long asked = AppTestSupport.requests("getTopics");
		Activity topics = Robolectric.buildActivity(ForumListActivity.class, new Intent().putExtra("groupId", 7)).setup().get();
		ListView rows = (ListView) topics.findViewById(R.id.listview);
		// the first page, then, with its last row in sight, all eleven
		pageUntil(rows, asked + 2);
		shows(rows, "第1个话题，请大家一起讨论");

		// back from the post screen: the list starts again from its first page, and pages on from there
		topics.findViewById(R.id.post_tv).performClick();
		// Answering the post screen's request with RESULT_OK makes the list start over, so two
		// further requests, asked + 4 in all, bring back the first page and the one after it.
		shadowOf(topics).receiveResult(shadowOf(topics).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		pageUntil(rows, asked + 4);
		shows(rows, "第1个话题，请大家一起讨论");
	}
}
