/*
 * Drives the app-update flow under Robolectric against the external test server: the main screen's
 * version check, the upgrade dialog, and UpdateVersionService's download. Each test first waits
 * for the server to accept connections and marks external storage mounted. It then triggers work
 * that runs on worker threads and uses AppTestSupport.waitUntil to idle the main looper until
 * results posted there appear. Outcomes are checked through the server's request log and through
 * the services, broadcasts, toasts and notifications that Robolectric records.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.cyvonor.supplier.service.UpdateVersionService;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.view.DialogUpgrade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		// Robolectric is told external storage is mounted, so any storage-state check the download
		// path makes sees storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The main screen offers the newer version; 立即更新 starts the download, which the stand-in answers 404. */
	@Test
	public void mainScreenOffersUpdateAndFailedDownloadShowsMessage() throws Exception {
		AppTestSupport.signIn("d10001");
		Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("fromSplash", true)).setup();
		// The version check answers off the main thread, so the dialog is polled while the looper
		// idles. Requiring isShowing keeps an already dismissed dialog from passing.
		AppTestSupport.waitUntil("the update offer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof DialogUpgrade && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The log line shows the request carried the app's own version 1.0 and the android device
		// type. The dialog then shows the server's newer 1.1.
		assertTrue(AppTestSupport.logged("checkAppVersion", "version=1.0", "deviceType=android"));
		assertEquals("版本号：V1.1", ((TextView) dialog.findViewById(R.id.tv_main_newVersionCode)).getText().toString());
		assertEquals("修复已知问题，优化视频问诊", ((TextView) dialog.findViewById(R.id.tv_main_newVersionContent)).getText().toString());

		// Clicking rl_confirm must close the dialog and start UpdateVersionService with the
		// package URL as its url extra.
		dialog.findViewById(R.id.rl_confirm).performClick();
		assertFalse(dialog.isShowing());
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateVersionService.class.getName(), start.getComponent().getClassName());
		assertEquals("http://image.app.example/upload/supplier-1.1.apk", start.getStringExtra("url"));
		// Robolectric only records the start of a service, so the test builds and starts it
		// itself. startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(UpdateVersionService.class, start).create().startCommand(0, 1);
		// The server answers this URL with 404, so here the expected outcome is the failure toast.
		AppTestSupport.toastShows("下载出现异常情况，请重试!");
	}

	/** A package stored with uploadServlet downloads; the service announces it with action.appUpdate. */
	@Test
	public void storedPackageDownloadsAndIsAnnounced() throws Exception {
		// Known bytes are written to the cache dir so the downloaded copy can be compared byte for
		// byte.
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "supplier-1.1.apk");
		Files.write(apk.toPath(), "PK apk".getBytes(StandardCharsets.UTF_8));
		// The upload stores the file on the server, and the url field of its JSON reply is what
		// the service downloads.
		String url = new JSONObject(FileUploadUtil.uploadFile("http://upload.app.example/uploadServlet", apk.getPath(), null)).getString("url");
		Robolectric.buildService(UpdateVersionService.class, new Intent().putExtra("url", url)).create().startCommand(0, 1);
		// Only the latest broadcast is checked, so earlier broadcasts from other components do not
		// matter.
		AppTestSupport.waitUntil("the announcement", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
				return !sent.isEmpty() && "action.appUpdate".equals(sent.get(sent.size() - 1).getAction());
			}
		});
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The announcement's apkFilePath names where the service saved the file. Equal bytes show
		// the whole package came through.
		File saved = new File(sent.get(sent.size() - 1).getStringExtra("apkFilePath"));
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		// tapping the notification opens the installer, which is allowed to read the package
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's PendingIntent is unwrapped to the intent it would fire. get(0) takes
		// the first notification posted.
		Intent install = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Without this flag the installer could not read the saved package through the intent's
		// URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
