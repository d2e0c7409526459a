// Stand-in for the kankan Android-wheel library (not served by any registry): WheelView, a
// vertical picker whose rows show the adapter's texts around the current item, which sits in the
// middle row and is highlighted. Dragging moves it a row at a time, tapping a row selects that
// row's item, and every change of the current item is reported to the changing listeners.
package com.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int CURRENT_COLOR = 0xFF333333;
    private static final int OTHER_COLOR = 0xFFAAAAAA;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    private int visibleItems;
    private float lastY;
    private boolean dragged;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibleItems(DEFAULT_VISIBLE_ITEMS);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        removeAllViews();
        for (int i = 0; i < count; i++) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setSingleLine(true);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        showItems();
    }

    /** A new adapter keeps the current index when it still exists, else the last item (not reported as a change). */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        currentItem = Math.max(0, Math.min(currentItem, itemsCount() - 1));
        showItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Indexes outside the adapter's items are ignored. */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= itemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        showItems();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void showItems() {
        int first = currentItem - visibleItems / 2;
        for (int i = 0; i < visibleItems; i++) {
            TextView row = (TextView) getChildAt(i);
            int index = first + i;
            row.setText(index >= 0 && index < itemsCount() ? adapter.getItemText(index) : "");
            boolean current = index == currentItem;
            row.setTextColor(current ? CURRENT_COLOR : OTHER_COLOR);
            row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Each drag moves the current item a whole row at a time, with no smooth scrolling or fling,
     * unlike the library's WheelView, which scrolls smoothly and keeps turning after a fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float rowHeight = visibleItems == 0 ? 0 : (float) getHeight() / visibleItems;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = rowHeight > 0 ? (int) ((event.getY() - lastY) / rowHeight) : 0;
                if (steps != 0) {
                    dragged = true;
                    lastY += steps * rowHeight;
                    // Dragging down brings earlier items into the middle row.
                    setCurrentItem(Math.max(0, Math.min(currentItem - steps, itemsCount() - 1)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged && rowHeight > 0) {
                    setCurrentItem(currentItem - visibleItems / 2 + (int) (event.getY() / rowHeight));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
