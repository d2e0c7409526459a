// Stand-in for the zaaach TopRightMenu library (not served by any registry): TopRightMenu, a
// popup list of menu rows dropped down from a view (usually at the top right of the title bar),
// optionally dimming the activity behind it; a tap on a row closes it and reports the position.
package com.zaaach.toprightmenu;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Each setter only records a value, and showAsDropDown reads them all when it builds a new
 * ListView popup from the item texts gathered so far, so later setter calls affect only the next
 * show. addMenuList appends, so a second call adds the rows again. When animation is on but no
 * style was set, the popup gets style 0, which PopupWindow treats as no animation. With dimming
 * on, the activity window drops to 0.7 alpha and returns to 1 when the popup closes.
 */
public class TopRightMenu {
    private static final float DIM_ALPHA = 0.7f;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    private final Activity activity;
    private final List<MenuItem> items = new ArrayList<MenuItem>();
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean dim = true;
    private boolean animate = true;
    private int animationStyle;
    private OnMenuItemClickListener listener;

    public TopRightMenu(Activity activity) {
        this.activity = activity;
    }

    public TopRightMenu setHeight(int height) {
        this.height = height;
        return this;
    }

    public TopRightMenu setWidth(int width) {
        this.width = width;
        return this;
    }

    /** The rows here carry text only, so there is never an icon to show. */
    public TopRightMenu showIcon(boolean show) {
        return this;
    }

    public TopRightMenu dimBackground(boolean dim) {
        this.dim = dim;
        return this;
    }

    public TopRightMenu needAnimationStyle(boolean animate) {
        this.animate = animate;
        return this;
    }

    public TopRightMenu setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }

    public TopRightMenu addMenuList(List<MenuItem> list) {
        items.addAll(list);
        return this;
    }

    public TopRightMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public TopRightMenu showAsDropDown(View anchor, int xoff, int yoff) {
        List<String> texts = new ArrayList<String>();
        for (MenuItem item : items) {
            texts.add(item.getText());
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, texts));
        final PopupWindow popup = new PopupWindow(list, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
        if (animate) {
            popup.setAnimationStyle(animationStyle);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (listener != null) {
                    listener.onMenuItemClick(position);
                }
            }
        });
        if (dim) {
            setWindowAlpha(DIM_ALPHA);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(1f);
                }
            });
        }
        popup.showAsDropDown(anchor, xoff, yoff);
        return this;
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
