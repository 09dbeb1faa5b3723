/*
 * Widget sizes in home-screen cells, each with a label string resource; getWidgetSize maps a cell
 * width and height to one of them.
 */
package com.selvitix.organizer.local.utils;

import com.selvitix.organizer.R;

public enum WidgetSize {
	SIZE_4X3(4,3, R.string.widget_size_4x3),
	SIZE_3X3(3,3, R.string.widget_size_3x3),
	SIZE_4X2(4,2, R.string.widget_size_4x2),
	SIZE_3X2(3,2, R.string.widget_size_3x2),
	/**
	 * Same 4x2 cells and label as SIZE_4X2, so getWidgetSize never returns it; SIZE_4X1 below has
	 * resource id 0, meaning no label.
	 */
	SIZE_LOCK_SCREEN(4,2, R.string.widget_size_4x2),
	SIZE_4X1(4,1, 0);

	public int getCellsWidth() {
		return mCellsWidth;
	}

	public int getCellsHeight() {
		return mCellsHeight;
	}
	
	public int getDescriptionResId() {
		return mDescriptionResId;
	}

	int mCellsWidth;
	int mCellsHeight;
	int mDescriptionResId;
	
	WidgetSize(int cellsWidth, int cellsHeight, int descriptionResId) {
		mCellsWidth = cellsWidth;
		mCellsHeight = cellsHeight;
		mDescriptionResId = descriptionResId;
	}
	
	/**
	 * Any pair not matched here, including 4x3, 4x1 and, for example, 5x5, falls back to SIZE_4X3.
	 */
	public static WidgetSize getWidgetSize(int cellsWidth, int cellsHeight) {
		if (cellsWidth == 3 && cellsHeight == 3) {
			return SIZE_3X3;
		} else if (cellsWidth == 4 && cellsHeight == 2) {
			return SIZE_4X2;
		} else if (cellsWidth == 3 && cellsHeight == 2) {
			return SIZE_3X2;
		}
		return SIZE_4X3;
	}
}
