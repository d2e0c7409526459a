/*
 * Horizontally scrolling row filled from a ListAdapter, with one LinearLayout child that holds the
 * view getView returns for each position. A DataSetObserver registered on the current adapter
 * calls rebuild on any data change; rebuild discards all item views, scrolls back to the start and
 * creates them again. A click on an item goes to the OnItemClickListener with its position and
 * adapter id.
 */
package com.cyvonor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表：适配器的每一项从左到右排成一行，数据变化（notifyDataSetChanged）时重建全部项。
 * 项不复用，适合项数不多的列表（如药品搜索提示）。
 * 点击某项时回调 OnItemClickListener，其中 parent 参数为 null（本控件不是 AdapterView）。
 */
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayout container;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Change and invalidation both lead to a full rebuild, since no views are kept per position.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// HorizontalScrollView holds a single child, so all items go into this container;
		// WRAP_CONTENT lets it grow wider than the view so it can scroll.
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter first so its later changes no longer rebuild this row;
		// passing null just clears the row.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	private void rebuild() {
		container.removeAllViews();
		// Resets scrolling so a shorter new list is not left scrolled past its end.
		scrollTo(0, 0);
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// convertView is passed as null, so the adapter makes a fresh view for every position
			// on each rebuild.
			final View item = adapter.getView(i, null, container);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						// The listener and adapter fields are read at click time, so
						// setOnItemClickListener works whether called before or after setAdapter.
						onItemClickListener.onItemClick(null, item, position, adapter.getItemId(position));
					}
				}
			});
			container.addView(item);
		}
	}
}
