/*
 * Draws the index letters itself in draw and handles touches on the right-hand strip of width
 * mBarWidth. getSections is the single switch: it returns null when the bar is disabled or the
 * adapter, unwrapped from any header wrapper, has no sections, and then neither drawing nor touch
 * handling does anything special. A press that starts in the strip is claimed in
 * onInterceptTouchEvent and then followed in onTouchEvent until the finger lifts.
 */
package com.selvitix.organizer.local.utils.lists.indexable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with an index bar along its right edge: the sections of the adapter's SectionIndexer
 * are drawn from top to bottom, and touching or sliding over one jumps to
 * getPositionForSection. setFastScrollEnabled switches the bar on and off.
 */
public class IndexableListView extends ListView {
	private boolean mIndexBarEnabled;
	private boolean mIndexing;
	private final Paint mPaint;
	private final float mBarWidth;

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// 24 dp converted to pixels; the touch strip and the letter column share this width.
		mBarWidth = 24 * density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		mIndexBarEnabled = enabled;
		invalidate();
	}

	private SectionIndexer getIndexer() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		Object[] sections = indexer == null ? null : indexer.getSections();
		return mIndexBarEnabled && sections != null && sections.length > 0 ? sections : null;
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawn after the rows so the letters appear on top of them.
		super.draw(canvas);
		Object[] sections = getSections();
		if (sections == null)
			return;
		float step = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / sections.length;
		float x = getWidth() - mBarWidth / 2;
		// Centres each label in its cell: with step 40, ascent -11 and descent 3 the first
		// baseline lies 24 below the top padding, so the glyphs span 13 to 27 around the middle at
		// 20.
		float y = getPaddingTop() + (step - mPaint.ascent() - mPaint.descent()) / 2;
		for (Object section : sections) {
			canvas.drawText(String.valueOf(section), x, y, mPaint);
			y += step;
		}
	}

	private boolean inBar(MotionEvent ev) {
		return getSections() != null && ev.getX() >= getWidth() - mBarWidth;
	}

	private void jumpTo(float y) {
		Object[] sections = getSections();
		if (sections == null)
			return;
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Maps the touch to a cell: with 26 sections, height 260 and the finger 95 px below the
		// top padding, 95 * 26 / 260 = 9.5 truncates to section 9; the clamp handles touches above
		// or below the bar.
		int section = height <= 0 ? 0 : (int) ((y - getPaddingTop()) * sections.length / height);
		section = Math.max(0, Math.min(sections.length - 1, section));
		setSelection(getIndexer().getPositionForSection(section));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming the down event here keeps rows from being pressed when the touch begins in the
		// bar.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && inBar(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Whether this gesture belongs to the bar is fixed at the down event; later moves keep
			// jumping even if the finger leaves the strip.
			mIndexing = inBar(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIndexing) {
				mIndexing = false;
				return true;
			}
			break;
		}
		if (!mIndexing)
			return super.onTouchEvent(ev);
		jumpTo(ev.getY());
		return true;
	}
}
