// Stand-in for the afinal library (not served by any registry): FinalHttp, file downloads over
// HttpURLConnection on a worker thread, reporting to an AjaxCallBack on the main thread
// (onStart, onLoading about once a second and at the end, then onSuccess or onFailure).
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * onStart is posted before the worker thread starts, so it is queued on the main thread ahead of
 * every other callback. A non-2xx status posts onFailure with that status and skips onSuccess.
 * Otherwise save copies the body in 8 KB chunks and posts onLoading at most once a second, then
 * once more at the end. In that last report an unknown length (-1) is replaced by the byte count
 * read. Any exception deletes the target file and posts onFailure with code 0.
 */
public class FinalHttp {
    private static final long LOADING_INTERVAL_MS = 1000;

    /** Saves url into target (creating its folder); a failed download leaves no partial file. */
    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(target);
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        final int status = conn.getResponseCode();
                        if (status / 100 != 2) {
                            final String message = status + " " + conn.getResponseMessage();
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onFailure(new IOException(message), status, message);
                                }
                            });
                            return;
                        }
                        save(conn, file, main, callBack);
                    } finally {
                        conn.disconnect();
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (final Exception e) {
                    file.delete();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e, 0, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private static void save(HttpURLConnection conn, File file, Handler main, final AjaxCallBack<File> callBack)
            throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        final long count = conn.getContentLength();
        long current = 0;
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                current += n;
                long now = SystemClock.uptimeMillis();
                if (now - lastReport >= LOADING_INTERVAL_MS) {
                    lastReport = now;
                    postLoading(main, callBack, count, current);
                }
            }
        }
        postLoading(main, callBack, count < 0 ? current : count, current);
    }

    private static void postLoading(Handler main, final AjaxCallBack<File> callBack, final long count,
            final long current) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(count, current);
            }
        });
    }
}
