// Stand-in for the youth Banner library (not served by any registry): Banner, a pager of images
// downloaded from the given URLs, with an optional row of dots marking the page shown, and
// optional auto-play that turns to the next page every few seconds.
package com.youth.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private static final String TAG = "Banner";
    /** Banner styles: no indicator, or one dot a page. */
    private static final int STYLE_NO_INDICATOR = 0;
    /** Indicator gravities: left, center, right. */
    private static final int GRAVITY_LEFT = 5;
    private static final int GRAVITY_RIGHT = 7;
    private static final long AUTO_PLAY_DELAY_MS = 3000;

    private final ViewPager pager;
    private final TextView indicator;
    private final List<ImageView> pages = new ArrayList<ImageView>();
    private boolean autoPlay = true;
    private int style = 1;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (autoPlay && pages.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size());
                postDelayed(this, AUTO_PLAY_DELAY_MS);
            }
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // setImages replaces every page, so none of the old ones keeps its place.
                return POSITION_NONE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        indicator.setTextColor(0xFFFFFFFF);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        restartAutoPlay();
    }

    public void setIndicatorGravity(int gravity) {
        int horizontal = gravity == GRAVITY_LEFT ? Gravity.LEFT
                : gravity == GRAVITY_RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        ((LayoutParams) indicator.getLayoutParams()).gravity = Gravity.BOTTOM | horizontal;
        indicator.requestLayout();
    }

    /**
     * Any style other than 0 shows a single row of dots in this stub, whereas the library also has
     * number and title indicators for its other styles.
     */
    public void setBannerStyle(int style) {
        this.style = style;
        showIndicator();
    }

    /** Shows one page a URL; each image appears once downloaded. */
    public void setImages(String[] urls) {
        pages.clear();
        for (String url : urls) {
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pages.add(page);
            load(url, page);
        }
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        showIndicator();
        restartAutoPlay();
    }

    private void load(final String url, final ImageView page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    final Bitmap bitmap;
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        conn.disconnect();
                    }
                    if (bitmap != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                page.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w(TAG, "image " + url + " not loaded", e);
                }
            }
        }).start();
    }

    private void showIndicator() {
        if (style == STYLE_NO_INDICATOR || pages.isEmpty()) {
            indicator.setVisibility(View.GONE);
            return;
        }
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            dots.append(i == pager.getCurrentItem() ? '●' : '○');
        }
        indicator.setText(dots);
        indicator.setVisibility(View.VISIBLE);
    }

    private void restartAutoPlay() {
        removeCallbacks(turnPage);
        if (autoPlay) {
            postDelayed(turnPage, AUTO_PLAY_DELAY_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}
