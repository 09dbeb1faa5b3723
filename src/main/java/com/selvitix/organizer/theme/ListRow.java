/*
 * Works out, for one theme and one text alignment, which layout and drawable resources a list row
 * and its section separator use. The constructor first picks three four-slot resource tables
 * (triangle, background, line), a separator text colour and large and small mark drawables for the
 * theme. It then takes one slot from each table by alignment and stores the results in public
 * final fields. The slots are 0 normal-left, 1 normal-right, 2 large-left and 3 large-right. An
 * unhandled theme or alignment throws IllegalStateException, so a half-filled instance is never
 * returned.
 */
package com.selvitix.organizer.theme;

import android.graphics.Color;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

public class ListRow {
	/**
	 * Every table below holds four resource ids in the slot order normal-left, normal-right,
	 * large-left, large-right, and the constructor indexes it with 0 to 3.
	 */
	private static final int[] SEPARATOR_TRIANGLES_GRAY = {R.drawable.theme_default_separator_triangle, R.drawable.theme_default_separator_triangle_right, R.drawable.theme_default_separator_triangle_large, R.drawable.theme_default_separator_triangle_right_large};
	private static final int[] SEPARATOR_TRIANGLES_BLACK = {R.drawable.theme_nokia_separator_triangle, R.drawable.theme_nokia_separator_triangle_right, R.drawable.theme_nokia_separator_triangle_large, R.drawable.theme_nokia_separator_triangle_right_large};
	private static final int[] SEPARATOR_TRIANGLES_SKETCH_COLOR = {R.drawable.theme_sketch_color_separator_triangle, R.drawable.theme_sketch_color_separator_triangle_right, R.drawable.theme_sketch_color_separator_triangle_large, R.drawable.theme_sketch_color_separator_triangle_right_large};
	private static final int[] SEPARATOR_TRIANGLES_SKETCH_BLACK = {R.drawable.theme_sketch_black_separator_triangle, R.drawable.theme_sketch_black_separator_triangle_right, R.drawable.theme_sketch_black_separator_triangle_large, R.drawable.theme_sketch_black_separator_triangle_right_large};
	private static final int[] SEPARATOR_TRIANGLES_NEON_GRADIENT = {R.drawable.theme_neon_gradient_separator_triangle, R.drawable.theme_neon_gradient_separator_triangle_right, R.drawable.theme_neon_gradient_separator_triangle_large, R.drawable.theme_neon_gradient_separator_triangle_right_large};
	private static final int[] SEPARATOR_TRIANGLES_NEON_GREEN = {R.drawable.theme_neon_green_separator_triangle, R.drawable.theme_neon_green_separator_triangle_right, R.drawable.theme_neon_green_separator_triangle_large, R.drawable.theme_neon_green_separator_triangle_right_large};
	/**
	 * The gray and black background and line tables repeat one drawable in all four slots, so
	 * alignment changes nothing for those themes.
	 */
	private static final int[] SEPARATOR_BG_GRAY = {R.drawable.square_solid_gray, R.drawable.square_solid_gray, R.drawable.square_solid_gray, R.drawable.square_solid_gray};
	private static final int[] SEPARATOR_BG_BLACK = {R.drawable.square_solid_black, R.drawable.square_solid_black, R.drawable.square_solid_black, R.drawable.square_solid_black};
	private static final int[] SEPARATOR_BG_SKETCH_COLOR = {R.drawable.theme_sketch_color_separator, R.drawable.theme_sketch_color_separator_right, R.drawable.theme_sketch_color_separator_large, R.drawable.theme_sketch_color_separator_right_large};
	private static final int[] SEPARATOR_BG_SKETCH_BLACK = {R.drawable.theme_sketch_black_separator, R.drawable.theme_sketch_black_separator_right, R.drawable.theme_sketch_black_separator_large, R.drawable.theme_sketch_black_separator_right_large};
	/**
	 * The neon gradient background is an Android colour resource, not a drawable, in all four
	 * slots.
	 */
	private static final int[] SEPARATOR_BG_NEON_GRADIENT = {android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white};
	private static final int[] SEPARATOR_BG_NEON_GREEN = {R.color.neon_green_list_separator, R.color.neon_green_list_separator, R.color.neon_green_list_separator, R.color.neon_green_list_separator};
	private static final int[] SEPARATOR_LINE_GRAY = {R.drawable.square_solid_gray, R.drawable.square_solid_gray, R.drawable.square_solid_gray, R.drawable.square_solid_gray};
	private static final int[] SEPARATOR_LINE_BLACK = {R.drawable.square_solid_black, R.drawable.square_solid_black, R.drawable.square_solid_black, R.drawable.square_solid_black};
	/**
	 * The sketch line tables reuse the normal drawables in the large slots: slot 2 equals slot 0
	 * and slot 3 equals slot 1.
	 */
	private static final int[] SEPARATOR_LINE_SKETCH_COLOR = {R.drawable.theme_sketch_color_list_separator, R.drawable.theme_sketch_color_list_separator_right, R.drawable.theme_sketch_color_list_separator, R.drawable.theme_sketch_color_list_separator_right};
	private static final int[] SEPARATOR_LINE_SKETCH_BLACK = {R.drawable.theme_sketch_black_list_separator, R.drawable.theme_sketch_black_list_separator_right,R.drawable.theme_sketch_black_list_separator, R.drawable.theme_sketch_black_list_separator_right};
	/**
	 * Both neon line tables are the very same array objects as their background tables, so
	 * separatorLineId always equals separatorBgId for those themes.
	 */
	private static final int[] SEPARATOR_LINE_NEON_GRADIENT = SEPARATOR_BG_NEON_GRADIENT;
	private static final int[] SEPARATOR_LINE_NEON_GREEN = SEPARATOR_BG_NEON_GREEN;
	
	/**
	 * Output of the constructor, fixed for the life of the instance.
	 */
	public final int rowLayoutId;
	public final int separatorLayoutId;
	public final int separatorTriangleDrawableId;
	public final int separatorBgId;
	public final int separatorLineId;
	public final int greyCircleId;
	/**
	 * This field is public and not final, so a caller can change the colour after construction.
	 */
	public int separatorTextColor;
	/**
	 * Working values, filled by the theme switch and read only by the alignment switch.
	 */
	private int grayCircleResIdLarge;
	private int grayCircleResIdSmall;
	private int[] separatorTriangles;
	private int[] separatorBg;
	private int[] separatorLine;
	
	ListRow(Theme theme, OfficeWidgetProvider.TextAlign textAlign) {
		// BLACK, TRANSPARENT and WHITE fall through to the same gray tables and common values.
		switch (theme) {
			case BLACK:
			case TRANSPARENT: 
			case WHITE: separatorTriangles = SEPARATOR_TRIANGLES_GRAY;	
						separatorBg = SEPARATOR_BG_GRAY;
						separatorLine = SEPARATOR_LINE_GRAY;
						// These branches set no text colour or mark drawables themselves. Without
						// this call, separatorTextColor and greyCircleId would stay 0.
						setCommonValues();
						break;
			// NOKIA uses black tables and its own mark drawables, with white text.
			case NOKIA:	separatorTriangles = SEPARATOR_TRIANGLES_BLACK;	
						separatorBg = SEPARATOR_BG_BLACK;
						separatorLine = SEPARATOR_LINE_BLACK;
						separatorTextColor = Color.WHITE;
						grayCircleResIdLarge = R.drawable.theme_nokia_large_mark_listdata;
						grayCircleResIdSmall = R.drawable.theme_nokia_small_mark_listdata;
						break;
			case SKETCH_COLOR: separatorTriangles = SEPARATOR_TRIANGLES_SKETCH_COLOR;		
							   separatorBg = SEPARATOR_BG_SKETCH_COLOR;
							   separatorLine = SEPARATOR_LINE_SKETCH_COLOR;
							   setCommonValues();
							   break;
			case SKETCH_BLACK: separatorTriangles = SEPARATOR_TRIANGLES_SKETCH_BLACK;
							   separatorBg = SEPARATOR_BG_SKETCH_BLACK;
							   separatorLine = SEPARATOR_LINE_SKETCH_BLACK;
							   setCommonValues();
							   break;
			case NEON_GRADIENT: separatorTriangles = SEPARATOR_TRIANGLES_NEON_GRADIENT;		
								separatorBg = SEPARATOR_BG_NEON_GRADIENT;
								separatorLine = SEPARATOR_LINE_NEON_GRADIENT;
								separatorTextColor = Color.BLUE; 
								grayCircleResIdLarge = R.drawable.theme_neon_gradient_large_mark_listdata;
								grayCircleResIdSmall = R.drawable.theme_neon_gradient_small_mark_listdata;
			                    break;
			// NEON_GREEN has its own separator tables but borrows the neon gradient mark
			// drawables.
			case NEON_GREEN: separatorTriangles = SEPARATOR_TRIANGLES_NEON_GREEN;		
							 separatorBg = SEPARATOR_BG_NEON_GREEN;
							 separatorLine = SEPARATOR_LINE_NEON_GREEN;
							 separatorTextColor = Color.WHITE;
							 grayCircleResIdLarge = R.drawable.theme_neon_gradient_large_mark_listdata;
							 grayCircleResIdSmall = R.drawable.theme_neon_gradient_small_mark_listdata;
			                 break;
			// NEON_PURPLE uses the same tables and marks as NEON_GRADIENT. It differs only in
			// magenta separator text.
			case NEON_PURPLE: separatorTriangles = SEPARATOR_TRIANGLES_NEON_GRADIENT;	
							  separatorBg = SEPARATOR_BG_NEON_GRADIENT;	
							  separatorLine = SEPARATOR_LINE_NEON_GRADIENT;
							  separatorTextColor = Color.MAGENTA; 
							  grayCircleResIdLarge = R.drawable.theme_neon_gradient_large_mark_listdata;
							  grayCircleResIdSmall = R.drawable.theme_neon_gradient_small_mark_listdata;
			                  break;
			default: throw new IllegalStateException("Theme separators not found, theme: " + theme);
		}
		
		// Runs after the theme switch because it reads the chosen tables. Each branch assigns all
		// six final fields once, and the throwing default lets every final count as assigned.
		// Example: NOKIA with NORMAL_RIGHT takes slot 1, giving
		// theme_nokia_separator_triangle_right, square_solid_black and the small nokia mark.
		switch (textAlign) {
			case LARGE_LEFT:
				rowLayoutId = R.layout.list_element_row_large;
				separatorLayoutId = R.layout.list_element_separator_large;
				separatorTriangleDrawableId = separatorTriangles[2];
				separatorBgId = separatorBg[2];
				separatorLineId = separatorLine[2];
				// Large alignments pair with the large mark drawable, normal ones with the small.
				greyCircleId = grayCircleResIdLarge;
				break;
			case LARGE_RIGHT:
				rowLayoutId = R.layout.list_element_row_right_large;
				separatorLayoutId = R.layout.list_element_separator_right_large;
				separatorTriangleDrawableId = separatorTriangles[3];
				separatorBgId = separatorBg[3];
				separatorLineId = separatorLine[3];
				greyCircleId = grayCircleResIdLarge;
				break;
			case NORMAL_RIGHT:
				rowLayoutId = R.layout.list_element_row_right;
				separatorLayoutId = R.layout.list_element_separator_right;
				separatorTriangleDrawableId = separatorTriangles[1];
				separatorBgId = separatorBg[1];
				separatorLineId = separatorLine[1];
				greyCircleId = grayCircleResIdSmall;
				break;
			case NORMAL_LEFT:
				rowLayoutId = R.layout.list_element_row;
				separatorLayoutId = R.layout.list_element_separator;
				separatorTriangleDrawableId = separatorTriangles[0];
				separatorBgId = separatorBg[0];
				separatorLineId = separatorLine[0];
				greyCircleId = grayCircleResIdSmall;
				break;
			default: throw new IllegalStateException("Theme invalid text align for row, text align: " + textAlign);
		}
	}
	
	/**
	 * Shared by the gray and both sketch themes: white separator text and the default large and
	 * small marks.
	 */
	private void setCommonValues() {
		separatorTextColor = Color.WHITE;
		grayCircleResIdLarge = R.drawable.theme_default_large_mark_listdata;
		grayCircleResIdSmall = R.drawable.theme_default_small_mark_listdata;
	}
}
