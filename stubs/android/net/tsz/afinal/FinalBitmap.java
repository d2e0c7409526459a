// Stand-in for the afinal library (not served by any registry): FinalBitmap, showing a web image
// in an ImageView. The picture is downloaded over HttpURLConnection on a worker thread, kept in a
// small memory cache and set on the main thread, unless the view has been given another url since.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /** Memory cache sized in kilobytes: an eighth of the heap. */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    private final Handler main = new Handler(Looper.getMainLooper());
    /** The url each view should show now; a finished download for an older url is dropped. */
    private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

    private FinalBitmap() {
    }

    /**
     * The context is ignored here; afinal's FinalBitmap uses it to place a disk cache, which this
     * stub does not keep.
     */
    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    public void display(final ImageView view, final String url) {
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            wanted.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        wanted.put(view, url);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap != null) {
                    CACHE.put(url, bitmap);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(wanted.get(view))) {
                            wanted.remove(view);
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() / 100 != 2) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e("FinalBitmap", "load failed: " + url, e);
            return null;
        }
    }
}
