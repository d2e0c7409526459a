// Stand-in for the Android-PullToRefresh library (not served by any registry): PullToRefreshBase,
// a vertical layout around a scrollable view that asks its listener to reload when the view is
// pulled down at its start or up at its end, and shows a status line until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends of the view may be pulled. */
    public enum Mode { PULL_FROM_START, PULL_FROM_END, BOTH }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** How far (in dp) a drag must travel past an end of the view to count as a pull. */
    private static final int PULL_DISTANCE_DP = 60;

    private final TextView startLabel;
    private final TextView endLabel;
    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;
    private boolean startReady;
    private boolean endReady;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        startLabel = newLabel(context, "正在刷新...");
        endLabel = newLabel(context, "正在加载...");
        refreshableView = createRefreshableView(context, attrs, startLabel, endLabel);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static TextView newLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(0, pad, 0, pad);
        label.setVisibility(View.GONE);
        return label;
    }

    /** Makes the wrapped view and places the two status labels (hidden until a refresh) in it. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs, View startLabel, View endLabel);

    /** Whether the wrapped view shows its very first content, so a pull down means "reload". */
    protected abstract boolean isReadyForPullStart();

    /** Whether the wrapped view shows its very last content, so a pull up means "load more". */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** The pull-down gesture: reloads from the start if the mode allows it and no refresh is running. */
    public boolean pullDown() {
        return refresh(true);
    }

    /** The pull-up gesture: loads more at the end if the mode allows it and no refresh is running. */
    public boolean pullUp() {
        return refresh(false);
    }

    private boolean refresh(boolean fromStart) {
        Mode needed = fromStart ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
        if (refreshing || listener == null || (mode != Mode.BOTH && mode != needed)) {
            return false;
        }
        refreshing = true;
        (fromStart ? startLabel : endLabel).setVisibility(View.VISIBLE);
        if (fromStart) {
            listener.onPullDownToRefresh(this);
        } else {
            listener.onPullUpToRefresh(this);
        }
        return true;
    }

    public void onRefreshComplete() {
        refreshing = false;
        startLabel.setVisibility(View.GONE);
        endLabel.setVisibility(View.GONE);
    }

    /** Watches drags without taking them from the wrapped view, which keeps scrolling as usual. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the release point counts here: a release 60 dp past a ready end triggers the
        // refresh. The library instead moves a header with the drag and takes the touch from the
        // list.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                startReady = isReadyForPullStart();
                endReady = isReadyForPullEnd();
                break;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (dy > distance && startReady) {
                    pullDown();
                } else if (-dy > distance && endReady) {
                    pullUp();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
