// Stand-in for the nightwhistler HtmlSpanner library (not served by any registry): HtmlSpanner,
// HTML to styled text through android.text.Html, with <img> pictures downloaded (so it must run
// off the main thread) and scaled down to the given width.
package net.nightwhistler.htmlspanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlSpanner {
    private static final String TAG = "HtmlSpanner";

    private final Context context;
    private final int maxWidth;

    /** The handler is the one LinkMovementMethodExt reports to; parsing itself sends nothing. */
    public HtmlSpanner(Context context, int maxWidth, Handler handler) {
        this.context = context;
        this.maxWidth = maxWidth;
    }

    @SuppressWarnings("deprecation")
    public Spannable fromHtml(String html) {
        return new SpannableStringBuilder(Html.fromHtml(html, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                return loadImage(source);
            }
        }, null));
    }

    /** Null (Html then shows its placeholder) when the picture cannot be fetched or decoded. */
    private Drawable loadImage(String source) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
            Bitmap bitmap;
            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (maxWidth > 0 && width > maxWidth) {
                height = height * maxWidth / width;
                width = maxWidth;
            }
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            drawable.setBounds(0, 0, width, height);
            return drawable;
        } catch (Exception e) {
            Log.w(TAG, "image " + source + " not loaded", e);
            return null;
        }
    }
}
