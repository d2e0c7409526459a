package com.cyvonor.supplier.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvonor.util.WebRequestUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

/** Launch and wait helper shared by the tests: the stand-in server, the main looper, started activities. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	private static final ProxySelector NETWORK = ProxySelector.getDefault();

	/** Takes the network down (every connection goes through a proxy on a closed port, and fails) or brings it back. */
	public static void networkDown(boolean down) {
		ProxySelector.setDefault(!down ? NETWORK : new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** Holds each request whose address contains part (before it connects) until release is counted down; networkDown(false) ends the hold. */
	public static void holdRequests(final String part, final CountDownLatch release) {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				try {
					if (uri.toString().contains(part)) {
						release.await(20, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return NETWORK.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** Waits until the backend stand-in (started by Maven in its own JVM) accepts on port 80. */
	public static void waitForServer() throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 500);
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/** Runs the main looper until the condition holds (worker threads post to it), or fails. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the app's worker threads whose class name contains part, without running the main looper. */
	public static void joinThreads(String part) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().contains(part)) {
				thread.join(10000);
			}
		}
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets about millis of real time pass, in 100 ms steps of main-looper time and of time for the app's threads. */
	public static void idleWhileThreadsRun(long millis) throws InterruptedException {
		for (long passed = 0; passed < millis; passed += 100) {
			idleFor(50);
			Thread.sleep(50);
		}
	}

	/** The next activity the app started, resolving an intent started by action. */
	public static Intent nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent != null && intent.getComponent() == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info != null) {
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		return intent;
	}

	/** Builds and shows the activity that an intent started by the app names. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Every text shown in a view tree, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** The last SMS code the stand-in sent to a mobile (its outbox is target/stub-sms.txt). */
	public static String smsCode(String mobile) throws Exception {
		File outbox = new File("target/stub-sms.txt");
		String code = null;
		if (outbox.exists()) {
			for (String line : Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8)) {
				String[] parts = line.trim().split(" ");
				if (parts.length == 2 && parts[0].equals(mobile)) {
					code = parts[1];
				}
			}
		}
		return code;
	}

	/** The message (R.id.msg) of the dialog on screen, or null when none is showing. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView msg = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.msg);
		return msg == null ? null : msg.getText().toString();
	}

	/** Whether the stand-in logged a request to endpoint carrying every given "k=v" parameter ("https": it came over TLS). */
	public static boolean logged(String endpoint, String... params) throws Exception {
		File log = new File("target/stub-requests.log");
		if (!log.exists()) {
			return false;
		}
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
			boolean match = line.startsWith(endpoint + " ");
			for (int i = 0; match && i < params.length; i++) {
				match = line.contains(" " + params[i] + " ");
			}
			if (match) {
				return true;
			}
		}
		return false;
	}

	/** How many requests to endpoint (an endpoint's name, or the file name of a path the stand-in does not serve) it has logged. */
	public static long requests(String endpoint) throws Exception {
		File log = new File("target/stub-requests.log");
		return !log.exists() ? 0 : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
				.filter(line -> line.startsWith(endpoint + " ")).count();
	}

	/** The stand-in's getPatient reply for an account (accountNo, mobile or registered name). */
	public static JSONObject getPatient(String accountNo) throws Exception {
		return new JSONObject(WebRequestUtils.getInstance(RuntimeEnvironment.getApplication()).synPost(
				"http://m.health-portal.example/gateway/getPatient.action", Collections.singletonMap("fromAccountNo", accountNo)));
	}

	/** The stand-in's stored prescription sent to a patient (getDoctorPatientPrescriptionDetail). */
	public static JSONObject patientPrescription(String patientPrescriptionId) throws Exception {
		return new JSONObject(WebRequestUtils.getInstance(RuntimeEnvironment.getApplication()).synPost(
				"http://api.prescribe.example/gateway/getDoctorPatientPrescriptionDetail.action",
				Collections.singletonMap("patientPrescriptionId", patientPrescriptionId))).getJSONObject("patientPrescription");
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Asks for a code on a screen with login_phone_no / get_validate_btn, waits for the countdown, returns the code. */
	public static String sendCode(final Activity activity, String mobile) throws Exception {
		type(activity, R.id.login_phone_no, mobile);
		activity.findViewById(R.id.get_validate_btn).performClick();
		waitUntil("the countdown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.get_validate_btn)).getText().toString().contains("秒");
			}
		});
		return smsCode(mobile);
	}

	public static void toastShows(final String text) throws Exception {
		waitUntil("the toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until a view shows exactly text. */
	public static void waitForText(final TextView view, final String text) throws Exception {
		waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	public static void waitForText(Activity activity, int id, String text) throws Exception {
		waitForText((TextView) activity.findViewById(id), text);
	}

	/** Waits until a list (laid out at phone size) shows a row with the text, and returns that row. */
	public static View row(final android.widget.ListView list, final String text) throws Exception {
		final View[] found = new View[1];
		waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try {
					list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
					list.layout(0, 0, 1080, 4000);
				} catch (IllegalStateException e) {
					return false; // some screens fill their list's data on a worker thread, then notify
				}
				for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
					found[0] = texts(list.getChildAt(i)).contains(text) ? list.getChildAt(i) : null;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	public static void clickRow(android.widget.ListView list, String text) throws Exception {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Waits for the next activity an activity starts for a result, and returns its intent. */
	public static Intent startedForResult(Activity activity) throws Exception {
		final org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
		waitUntil("the next screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		return shadow.getNextStartedActivityForResult().intent;
	}

	/** A signed-in session for accountNo, as the sign-in screens store it. */
	public static void signIn(String accountNo) {
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", accountNo).putString("IMUserSig_" + accountNo, "sig").commit();
	}
}
