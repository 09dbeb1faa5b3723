/*
 * Replaces the parent's height limit with a very large AT_MOST spec, so the grid measures to the
 * full height of all its rows.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for use inside a ScrollView: it measures the height of all its rows, so the
 * surrounding ScrollView scrolls the whole grid and the grid does not scroll itself.
 */
public class ScrollableGridView extends GridView {

	public ScrollableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifted right by two because a MeasureSpec keeps its mode in the top two bits, so the
		// size must fit in the rest.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
