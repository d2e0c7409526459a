/*
 * Uploads a file as a multipart body built from three pieces: a header part, the raw file bytes
 * and a closing boundary. The body is sent with a fixed Content-Length computed up front.
 * uploadFile checks its input and turns any IOException into an empty string. post opens the
 * connection, streams the body and follows 307/308 redirects by resending the whole body to the
 * new location.
 */
package com.cyvonor.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * 文件上传：把一个本地文件以 multipart/form-data（文件字段名 "file"）POST 到上传接口，
 * 返回应答正文（服务端的 JSON，如 {"errorCode":"ACK","result":"..."}）。
 * <p>
 * 同步请求，必须在子线程中调用。附加参数（fromAccountNo、picType 等）由调用方拼在 requestUrl 的查询串里。
 * 失败（文件不存在、网络异常、非 2xx）时返回 ""，不抛异常。
 */
public class FileUploadUtil {

	private static final String TAG = "FileUploadUtil";
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	private static final String FILE_FIELD = "file";
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	/** 307/308 重定向（要求原样重发）最多跟随的次数 */
	private static final int MAX_REDIRECTS = 5;

	private FileUploadUtil() {
	}

	/**
	 * 上传文件
	 *
	 * @param requestUrl 上传地址（可带查询参数）
	 * @param filePath   本地文件路径
	 * @param fileName   上传后使用的文件名（multipart 中的 filename）；为空时用本地文件名
	 * @return 应答正文，失败时为 ""
	 */
	public static String uploadFile(String requestUrl, String filePath, String fileName) {
		if (TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(filePath)) {
			return "";
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			Log.e(TAG, "file not found: " + filePath);
			return "";
		}
		if (TextUtils.isEmpty(fileName)) {
			fileName = file.getName();
		}
		try {
			return post(requestUrl, file, fileName);
		} catch (IOException e) {
			Log.e(TAG, "upload failed: " + requestUrl, e);
			return "";
		}
	}

	/**
	 * 上传图片、录音等文件到各业务的上传接口，做法与 {@link #uploadFile} 相同
	 */
	public static String uploadForumPicFile(String requestUrl, String filePath, String fileName) {
		return uploadFile(requestUrl, filePath, fileName);
	}

	private static String post(String requestUrl, File file, String fileName) throws IOException {
		// A random boundary is unlikely to appear inside the file bytes; it is 14 fixed characters
		// plus 32 hex digits, 46 in all.
		String boundary = "----FileUpload" + UUID.randomUUID().toString().replace("-", "");
		byte[] head = partHead(boundary, fileName);
		// The tail is CRLF, "--", the boundary, "--", CRLF; with the 46-character boundary that is
		// 54 bytes.
		byte[] tail = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(CHARSET);
		// Fixed streaming mode needs the exact byte count, so the file must not change size during
		// the upload; e.g. a 200-byte head, a 1000-byte file and the 54-byte tail give 1254.
		long length = head.length + file.length() + tail.length;

		URL target = new URL(requestUrl);
		// Each pass opens a new connection and writes the body again, because a fixed-length
		// stream cannot be replayed.
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection conn = (HttpURLConnection) target.openConnection();
			try {
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setUseCaches(false);
				// Redirects are handled by hand because automatic following would not resend the
				// POST body.
				conn.setInstanceFollowRedirects(false);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Accept-Charset", CHARSET);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				conn.setFixedLengthStreamingMode(length);

				OutputStream out = conn.getOutputStream();
				try {
					out.write(head);
					copyFile(file, out);
					out.write(tail);
					out.flush();
				} finally {
					out.close();
				}

				int code = conn.getResponseCode();
				// Only 307 and 308 are followed, at most MAX_REDIRECTS times; the sixth such
				// reply, or one without a Location header, falls through to the status check and
				// fails.
				if ((code == 307 || code == 308) && redirects < MAX_REDIRECTS) {
					String location = conn.getHeaderField("Location");
					if (location != null) {
						// Location is resolved against the current URL, so relative redirects also
						// work.
						target = new URL(target, location);
						continue;
					}
				}
				// Any non-2xx status becomes an IOException, which uploadFile turns into "".
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + ": " + target);
				}
				return WebRequestUtils.readBody(conn);
			} finally {
				conn.disconnect();
			}
		}
	}

	/**
	 * 文件部分的头：边界行、Content-Disposition、Content-Type 和空行
	 */
	private static byte[] partHead(String boundary, String fileName) throws IOException {
		// The type is guessed from the file extension, e.g. "a.png" gives image/png; unknown
		// extensions fall back to application/octet-stream.
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		// Quotes and CR/LF are removed so the name cannot close the quoted filename or start a new
		// header line.
		String safeName = fileName.replace("\"", "").replace("\r", "").replace("\n", "");
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(FILE_FIELD)
				.append("\"; filename=\"").append(safeName).append('"').append(LINE_END);
		sb.append("Content-Type: ").append(contentType).append(LINE_END);
		sb.append(LINE_END);
		return sb.toString().getBytes(CHARSET);
	}

	private static void copyFile(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
	}
}
