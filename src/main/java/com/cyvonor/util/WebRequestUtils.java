/*
 * Sends HTTP GET and form-encoded POST requests over HttpURLConnection and returns the response
 * body as text. Every request goes through request, which follows up to five redirects itself,
 * throws IOException for non-2xx codes and decodes the body in readBody. asynPost and asynGet run
 * it on a new thread per call and pass the outcome to deliver, which posts onSuccess or onFailure
 * to the main looper. Timeouts are fields of the one shared instance, read when each connection is
 * opened, so setTimeout changes every request started afterwards.
 */
package com.cyvonor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP 请求工具（单例）：以表单方式（application/x-www-form-urlencoded，UTF-8）POST 参数，
 * 应答正文按字符串返回。
 * <p>
 * synPost 为同步请求，必须在子线程中调用；asynPost、asynGet 在新线程中请求，
 * 结果在主线程回调 {@link CallBack}。
 */
public class WebRequestUtils {

	private static final String TAG = "WebRequestUtils";
	private static final String CHARSET = "UTF-8";
	/** 默认连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	/** 默认读取超时（毫秒） */
	private static final int READ_TIMEOUT = 30 * 1000;
	/** 最多跟随的重定向次数 */
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Created lazily in getInstance, which is synchronized so two threads cannot each create an
	 * instance.
	 */
	private static WebRequestUtils instance;
	/**
	 * Bound to the main looper so deliver can reach the UI thread from the worker threads.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * volatile so a timeout set on the UI thread is seen by worker threads opening connections.
	 */
	private volatile int connectTimeout = CONNECT_TIMEOUT;
	private volatile int readTimeout = READ_TIMEOUT;

	/**
	 * 请求回调
	 *
	 * @param <T> 应答类型
	 */
	public interface CallBack<T> {
		/** 请求成功（HTTP 2xx），response 为应答正文 */
		void onSuccess(String api_url, T response);

		/** 网络异常或服务端返回非 2xx */
		void onFailure(String api_url);

		void onLoading(long total, long current);
	}

	private WebRequestUtils() {
	}

	public static synchronized WebRequestUtils getInstance(Context context) {
		if (instance == null) {
			instance = new WebRequestUtils();
		}
		return instance;
	}

	/**
	 * 设置连接和读取超时（毫秒）。实例为单例，设置后对之后所有请求（包括其它界面的）都生效
	 */
	public void setTimeout(int timeoutMillis) {
		connectTimeout = timeoutMillis;
		readTimeout = timeoutMillis;
	}

	/**
	 * 恢复默认的连接超时（15 秒）和读取超时（30 秒），用于 setTimeout 临时改过之后
	 */
	public void setDefaultSetting() {
		connectTimeout = CONNECT_TIMEOUT;
		readTimeout = READ_TIMEOUT;
	}

	/**
	 * 同步 POST（子线程中调用）
	 *
	 * @return 应答正文（不为 null）
	 * @throws IOException 连接失败、超时，或服务端返回非 2xx 状态
	 */
	public String synPost(String url, Map<String, String> params) throws IOException {
		// encodeParams returns "" rather than null, so an empty or null map still sends a POST
		// with a zero-length body, not a GET.
		return request(url, encodeParams(params).getBytes(CHARSET));
	}

	/**
	 * 同步请求：body 为 null 时 GET，否则以 body 为表单 POST
	 */
	private String request(String url, byte[] body) throws IOException {
		URL target = new URL(url);
		// post may turn false after a redirect, but body is kept so a 307 or 308 can resend it.
		boolean post = body != null;
		// redirects counts hops already followed; hops 1 to 5 are followed, and a sixth redirect
		// response throws.
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection conn = (HttpURLConnection) target.openConnection();
			try {
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				conn.setUseCaches(false);
				// 重定向自己处理，以便 http 与 https 之间也能跟随
				conn.setInstanceFollowRedirects(false);
				conn.setRequestProperty("Accept-Charset", CHARSET);
				if (post) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=" + CHARSET);
					// Sends a Content-Length header and streams the body without buffering it in
					// the connection; it must be set before getOutputStream.
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
				} else {
					conn.setRequestMethod("GET");
				}

				// For GET this is where the request is sent; network failures and timeouts surface
				// here as IOException to the caller.
				int code = conn.getResponseCode();
				if (isRedirect(code)) {
					String location = conn.getHeaderField("Location");
					if (location == null || redirects >= MAX_REDIRECTS) {
						throw new IOException("HTTP " + code + ", redirect not followed: " + url);
					}
					// Resolving against the current URL handles relative Location values such as
					// "/login" as well as absolute ones on another host or scheme.
					target = new URL(target, location);
					// 307/308 要求用原方法和原参数重发，其余重定向改用 GET
					post = post && (code == 307 || code == 308);
					continue;
				}
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + ": " + url);
				}
				// The body is read before disconnect runs in finally, while the connection is
				// still open.
				return readBody(conn);
			} finally {
				// Runs on every exit, including continue and thrown errors, so each redirect hop
				// closes its own connection.
				conn.disconnect();
			}
		}
	}

	/**
	 * 异步 POST：在新线程中请求，结果在主线程回调
	 */
	public void asynPost(final String url, Map<String, String> params, final CallBack<String> callBack) {
		// 复制一份参数，调用方之后修改 map 不影响本次请求
		final Map<String, String> paramsCopy = params == null
				? new LinkedHashMap<String, String>()
				: new LinkedHashMap<String, String>(params);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Every Exception from the request becomes a null body, so a non-null callback
					// hears back once per call, on success or failure.
					deliver(url, synPost(url, paramsCopy), callBack);
				} catch (Exception e) {
					Log.e(TAG, "request failed: " + url, e);
					deliver(url, null, callBack);
				}
			}
		}, "WebRequest-asynPost").start();
	}

	/**
	 * 异步 GET：在新线程中请求，结果在主线程回调
	 */
	public void asynGet(final String url, final CallBack<String> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null body makes request use GET; no parameters are encoded, so any query
					// must already be part of url.
					deliver(url, request(url, null), callBack);
				} catch (Exception e) {
					Log.e(TAG, "request failed: " + url, e);
					deliver(url, null, callBack);
				}
			}
		}, "WebRequest-asynGet").start();
	}

	/**
	 * 在主线程回调：body 为 null（请求失败）时 onFailure，否则 onSuccess；调用方可直接更新界面或弹出 Toast
	 */
	private void deliver(final String url, final String body, final CallBack<String> callBack) {
		// Without a callback the request still runs, but its result is dropped.
		if (callBack == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// An empty response still counts as success, because readBody returns "" rather
				// than null.
				if (body != null) {
					callBack.onSuccess(url, body);
				} else {
					callBack.onFailure(url);
				}
			}
		});
	}

	private static boolean isRedirect(int code) {
		// 301, 302 and 303 have named constants; 307 and 308 have none in HttpURLConnection, hence
		// the literals.
		return code == HttpURLConnection.HTTP_MOVED_PERM
				|| code == HttpURLConnection.HTTP_MOVED_TEMP
				|| code == HttpURLConnection.HTTP_SEE_OTHER
				|| code == 307 || code == 308;
	}

	/**
	 * 参数编码为 a=1&amp;b=2（UTF-8）；值为 null 时按空串发送
	 */
	private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Null keys are skipped entirely, while null values are sent empty: {a:null, b:"x y"}
			// encodes to a=&b=x+y.
			if (entry.getKey() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append(URLEncoder.encode(entry.getKey(), CHARSET))
					.append('=')
					.append(URLEncoder.encode(value, CHARSET));
		}
		return sb.toString();
	}

	/**
	 * 读取应答正文，编码取自 Content-Type 的 charset，缺省 UTF-8
	 */
	static String readBody(HttpURLConnection conn) throws IOException {
		String charset = CHARSET;
		String contentType = conn.getContentType();
		if (contentType != null) {
			// Parses a header such as text/html; charset="ISO-8859-1" into ISO-8859-1: parts are
			// split on ';', trimmed and stripped of quotes; if several charset parts appear, the
			// last non-empty one wins.
			for (String part : contentType.split(";")) {
				part = part.trim();
				// Lowercasing with Locale.ENGLISH keeps matching independent of the device
				// language's case rules.
				if (part.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
					String value = part.substring("charset=".length()).replace("\"", "").trim();
					if (value.length() > 0) {
						charset = value;
					}
				}
			}
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The whole body is buffered before decoding, so multibyte characters split across
			// 4096-byte reads still decode correctly.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			try {
				return new String(out.toByteArray(), charset);
			} catch (UnsupportedEncodingException e) {
				// A charset name this runtime does not support falls back to UTF-8 instead of
				// failing the request.
				return new String(out.toByteArray(), CHARSET);
			}
		} finally {
			in.close();
		}
	}
}
