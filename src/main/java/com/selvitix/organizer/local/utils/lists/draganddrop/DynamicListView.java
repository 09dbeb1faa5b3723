/*
 * Reorders the backing list in place while a row is dragged and refreshes the adapter after each
 * move. A long press records the dragged position and asks the parent not to intercept touches;
 * while a drag is active, onTouchEvent swallows moves and turns each finger position into swaps,
 * and up or cancel ends the drag and hands the touch back.
 */
package com.selvitix.organizer.local.utils.lists.draganddrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ListView whose rows are reordered by dragging: a long press picks a row up, and each time the
 * finger passes a neighbouring row the dragged element moves one place in the list given to
 * setContactList (the list the adapter wraps; its stable ids follow the elements). Used inside a
 * ScrollView, so it measures all its rows and keeps the ScrollView from taking the drag.
 */
public class DynamicListView extends ListView {
	private ArrayList<?> mList;
	/**
	 * INVALID_POSITION when no drag is active; otherwise the current index of the dragged element
	 * in mList.
	 */
	private int mDragPosition = INVALID_POSITION;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows past the end of mList, such as footers, cannot be picked up.
				if (mList == null || position >= mList.size())
					return false;
				mDragPosition = position;
				setItemChecked(position, true);
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
		});
	}

	public void setContactList(ArrayList<?> list) {
		mList = list;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragPosition == INVALID_POSITION)
			return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			// The size check keeps a footer or other extra row from being used as a target.
			if (position != INVALID_POSITION && position != mDragPosition && position < mList.size()) {
				int step = position > mDragPosition ? 1 : -1;
				// Adjacent swaps shift every element in between by one: dragging from 1 to 4 swaps
				// 1-2, 2-3 and 3-4, so the element ends at 4 and the old 2, 3 and 4 move to 1, 2
				// and 3.
				while (mDragPosition != position) {
					Collections.swap(mList, mDragPosition, mDragPosition + step);
					mDragPosition += step;
				}
				setItemChecked(mDragPosition, true);
				notifyAdapter();
			}
			// Moves are consumed even without a position change, so the list does not scroll
			// during a drag.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragPosition = INVALID_POSITION;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(false);
			// Passed on so the ListView ends its own gesture state.
			return super.onTouchEvent(event);
		default:
			return true;
		}
	}

	private void notifyAdapter() {
		ListAdapter adapter = getAdapter();
		// With headers or footers the adapter is a wrapper; the change must be reported to the
		// wrapped adapter.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter instanceof BaseAdapter)
			((BaseAdapter) adapter).notifyDataSetChanged();
	}
}
