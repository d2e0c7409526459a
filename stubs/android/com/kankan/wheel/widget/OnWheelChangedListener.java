// Stand-in for the kankan Android-wheel library (not served by any registry): the listener told
// when a WheelView's current item changes.
package com.kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
