// Stand-in for the kankan Android-wheel library (not served by any registry): ArrayWheelAdapter,
// the items of a WheelView taken from a list, each shown as its toString() text.
package com.kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.List;

public class ArrayWheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(Context context, List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public CharSequence getItemText(int index) {
        return String.valueOf(items.get(index));
    }
}
