// Stand-in for the Android-PullToRefresh library (not served by any registry): PullToRefreshListView,
// a pull-to-refresh wrapper around a ListView. The status line sits in a header row, so item
// positions seen by click and context-menu listeners start at 1 for the first adapter item.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs, View startLabel, View endLabel) {
        // The list takes the XML attributes (divider, selector, ...) but not the id or the
        // visibility, which belong to this wrapper.
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        list.setVisibility(View.VISIBLE);
        list.addHeaderView(wrap(context, startLabel), null, false);
        list.addFooterView(wrap(context, endLabel), null, false);
        return list;
    }

    /** A hidden label would still take its row's height in a ListView; a frame around it shrinks to nothing. */
    private static View wrap(Context context, View label) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        View first = list.getChildAt(0);
        return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = getRefreshableView();
        int count = list.getCount();
        View last = list.getChildAt(list.getChildCount() - 1);
        return last == null || (list.getLastVisiblePosition() >= count - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }
}
