/*
 * Vertical index strip that draws 28 labels in equal slots and maps touches to a slot index. Down
 * and move events pick the slot under the finger, show its label in the attached TextView and
 * scroll the attached ListView to that section's first row through the adapter's SectionIndexer.
 * Up or cancel clears the selection and hides the TextView. choose keeps the touched index between
 * events, both to colour it in onDraw and to skip repeated work while the finger stays in one
 * slot.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 列表右侧的字母索引条：从上到下为 ↑、A-Z、#，序号即分区号（0 为 ↑，27 为 #）。
 * 手指按住或滑过某个字母时，在 setTextView 给的 TextView 里显示该字母，并把 setListView 给的列表
 * 滚到该分区的第一行（列表的适配器须实现 SectionIndexer，分区没有数据时返回 -1 则不滚动）；
 * 松开后隐藏该 TextView。
 */
public class SideBar extends View {

	private static final String[] LETTERS = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float maxTextSize;
	private ListView listView;
	private TextView textView;
	/** 正在按住的字母序号，-1 表示没有 */
	private int choose = -1;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Labels never grow past 12 sp, so on a tall strip they stay small instead of filling each
		// slot.
		maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float slot = (float) getHeight() / LETTERS.length;
		// On a 560 px strip each of the 28 slots is 20 px, so text is capped at 16 px unless 12 sp
		// is smaller.
		paint.setTextSize(Math.min(maxTextSize, slot * 0.8f));
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(getResources().getColor(i == choose ? R.color.green_default : R.color.text_mid));
			// ascent is negative, so (slot - ascent - descent) / 2 puts the middle of the text on
			// the middle of the slot.
			float baseline = slot * i + (slot - paint.ascent() - paint.descent()) / 2f;
			canvas.drawText(LETTERS[i], x, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// A touch at y 300 on a 560 px strip gives 300 / 560 * 28 = 15, which is "O"; the
			// clamp covers a finger dragged above or below the view.
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			// Staying in the same slot does nothing, so the list is not scrolled again on each
			// move event.
			if (index != choose) {
				choose = index;
				if (textView != null) {
					textView.setText(LETTERS[index]);
					textView.setVisibility(View.VISIBLE);
				}
				scrollToSection(index);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void scrollToSection(int section) {
		if (listView == null) {
			return;
		}
		// Section 0 jumps to the very top, header views included, without asking the adapter.
		if (section == 0) {
			listView.setSelection(0);
			return;
		}
		Adapter adapter = listView.getAdapter();
		// ListView wraps the adapter when it has headers or footers; unwrapping reaches the
		// SectionIndexer, and adding the header count turns its position back into a list
		// position.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(section);
			if (position >= 0) {
				listView.setSelection(position + listView.getHeaderViewsCount());
			}
		}
	}
}
