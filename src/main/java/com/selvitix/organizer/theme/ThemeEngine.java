/*
 * Applies a Theme's resources to a widget's RemoteViews: background pieces, text colours, tab
 * backgrounds, dividers, the settings and more icons, and weather separators. setTheme is the
 * entry point. It clears every background piece, draws a lock-screen, two-piece neon or regular
 * background, and then branches on whether the widget is 4x1. The 4x1 tab helpers find "tab_N"
 * view ids by name through the Resources that setTheme stores in a field, so they work only after
 * setTheme has stored it. One shared instance serves all callers, and setTheme is synchronized
 * because it writes that field and tabres_all.
 */
package com.selvitix.organizer.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.WidgetSize;
import com.selvitix.organizer.plugins.weatherandclock.WeatherLayout;

public class ThemeEngine {
	/**
	 * Text views recoloured on a 4x1 widget at default text size. The large variant leaves out
	 * row_text_3 because large text shows one row fewer.
	 */
	public static final int widgetTextViews23_x1[] = {R.id.row_text_0, R.id.row_text_1, R.id.row_text_2, 
		R.id.row_text_3, R.id.plugin_name_x1, R.id.error_text};
	public static final int widgetTextViews23_x1_large[] = {R.id.row_text_0, R.id.row_text_1, R.id.row_text_2,
		R.id.plugin_name_x1, R.id.error_text};
	private static final String LOG_TAG = ThemeEngine.class.getSimpleName();
	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static ThemeEngine mInstance = null;
	/**
	 * The tab resources of the theme applied last, overwritten on each setTheme call that has a
	 * valid theme.
	 */
	public int[][] tabres_all;
	/**
	 * Set from the context in setTheme before the tab helpers that read it run.
	 */
	private Resources res;
	
	private ThemeEngine() {
	}

	/**
	 * Synchronized so that two first calls running at once still create only one instance.
	 */
	public static synchronized ThemeEngine getInstance() {
		if (mInstance == null) {
			mInstance = new ThemeEngine();
		}
		return mInstance;
	}
	
	public synchronized void setTheme(Context mContext, RemoteViews remoteView, 
				State state, WidgetSize widgetType, boolean landMode) {
		Theme theme = state.getTheme();
		boolean x1 = widgetType.equals(WidgetSize.SIZE_4X1);
		// Stays empty for widgets that are not 4x1, so the colour loop below does nothing for
		// them.
		int widgetText[] = {};
		// An unknown theme id only gets logged. The views are left exactly as they were.
		if (theme == null) {
			Log.e(LOG_TAG, "WRONG THEME ID: " + state.theme);
		} else {
			// Cleared first so that pieces from a previous background type do not show through.
			// For example, nine-piece corners would remain under a new single-piece background.
			clearBackground(remoteView);
			if (widgetType.equals(WidgetSize.SIZE_LOCK_SCREEN)) {
				setBackground(remoteView, theme.getLockScreenBackground());
			} else if (theme == Theme.NEON_GRADIENT 
							&& state.getButttonsPosition() == State.ButtonsPosition.BOTTOM 
								&& !x1) {
				setNeonGradientTwoPieceBackground(remoteView);
			} else { 
				setBackground(remoteView, theme.getBackground());
			}
			res = mContext.getResources();
			//Text color setting part
			if (x1) {
				// On 4x1 the NOKIA theme is swapped for TRANSPARENT and saved back into state.
				// Colours, dividers and tabs from here on come from TRANSPARENT. The background
				// set above still came from the theme read at entry.
				if (theme == Theme.NOKIA) { 
					state.theme = Theme.TRANSPARENT.getId();
					theme = Theme.TRANSPARENT;
				}
				// A text size of 0 is the default size with four text rows. Any other value uses
				// the three-row large list.
				if (state.getText_size() == 0) {
					widgetText = widgetTextViews23_x1;
				} else {
					widgetText = widgetTextViews23_x1_large;
				}
			}
			tabres_all = theme.getTabResources();
			int color = theme.getTextColor();
			for (int i = 0; i < widgetText.length; i++) {
				// In landscape the plugin name label keeps its existing colour. Every other listed
				// view gets the theme colour.
				if (!landMode || widgetText[i] != R.id.plugin_name_x1) {
					remoteView.setTextColor(widgetText[i], color);
				}
			}
			remoteView.setViewVisibility(R.id.loading_square_ref, View.GONE);
			if (x1) {
				//Divider setting
				int vDelimResId = theme.getX1VerticalDelim();
				int hDelimResId = theme.getX1HorizontalDelim();
				remoteView.setViewVisibility(R.id.list_view_text_square, View.VISIBLE);
				int numberOfTabs = state.getShowTabs().length;
				// One tab needs no vertical divider, two tabs need vdelim1, and three tabs need
				// vdelim1 and vdelim2.
				if (numberOfTabs >= 2) {
					remoteView.setImageViewResource(R.id.vdelim1, vDelimResId);
				}
				if (numberOfTabs == 3) {
					remoteView.setImageViewResource(R.id.vdelim2, vDelimResId);
				}
				remoteView.setImageViewResource(R.id.row_delim_0, hDelimResId);
				remoteView.setImageViewResource(R.id.row_delim_1, hDelimResId);
				// The third row divider exists only in the default-size layout, which has the
				// extra row.
				if(state.getText_size() == 0) {
					remoteView.setImageViewResource(R.id.row_delim_2, hDelimResId);
				}
				//X1 tabs background setting
				if (!landMode) {
					setX1TabBackground(mContext, remoteView, state, theme);
				} else {
					clearX1TabBackground(mContext, remoteView, state.getWidgetViewMode());
				}
				//X1 inactive tabs background setting
				int[] inactiveTabBackground = theme.getX1InactiveTabBackground();
				// A null array means the theme has no art for inactive tabs, and those tabs keep
				// whatever background they had.
				if (inactiveTabBackground != null) {
					setX1InactiveTabBackground(mContext, remoteView, state, inactiveTabBackground);
				}
			} else {
				//Setting settings icon
				int resid = theme.getSettingsIcon();
				remoteView.setImageViewResource(R.id.settings, resid);
				//Setting buttons background
				int[] tabres = theme.getTabResources()[state.getButttonsPosition().getID()];
				switch (state.getButttonsPosition()) {
				case BOTTOM:
					remoteView.setInt(R.id.tab_bottom, "setBackgroundResource", tabres[3]);
					remoteView.setInt(R.id.tab_off, "setBackgroundResource", tabres[0]);
					remoteView.setInt(R.id.tab_top, "setBackgroundResource", tabres[2]);
					break;
				case RIGHT:
					remoteView.setInt(R.id.tabr_bottom, "setBackgroundResource", tabres[3]);
					remoteView.setInt(R.id.tabr_off, "setBackgroundResource", tabres[0]);
					remoteView.setInt(R.id.tabr_top, "setBackgroundResource", tabres[2]);
					break;
				case LEFT:
					remoteView.setInt(R.id.tabl_bottom, "setBackgroundResource", tabres[3]);
					remoteView.setInt(R.id.tabl_off, "setBackgroundResource", tabres[0]);
					remoteView.setInt(R.id.tabl_top, "setBackgroundResource", tabres[2]);
					break;
				default:
				}
				remoteView.setImageViewResource(R.id.openFullPluginsList, theme.getMoreIcon(state.getButttonsPosition(), mContext));
			}
		}
	}
	
	/**
	 * Finds the view id "tab_<activeTab>" by name. getIdentifier returns 0 when no such view id
	 * exists.
	 */
	private void clearX1TabBackground(Context mContext, RemoteViews remoteView, int activeTab) {
		int tabBackgroundRes = res.getIdentifier("tab_" + activeTab, "id", mContext.getPackageName());
		remoteView.setInt(tabBackgroundRes, "setBackgroundResource", android.R.color.transparent);
	}
	
	/**
	 * Gives each tab except the active one a background by its position: the first tab takes slot
	 * 0, the last slot 2 and any middle tab slot 1. Example: with 3 tabs and active tab 1, tab_0
	 * gets slot 0 and tab_2 gets slot 2. With one tab shown and active, the loop sets nothing.
	 */
	private void setX1InactiveTabBackground(Context mContext, RemoteViews remoteView, 
			State state, int[] inactiveTabBackground) {
		int tabCount = state.getShowTabs().length;
		int activeTab = state.getWidgetViewMode();
		for (int i = 0; i < tabCount; i++) {
			if (i == activeTab) {
				continue;
			}
			int backgroundResId;
			if (i == 0) {
				backgroundResId = inactiveTabBackground[0];
			} else if (i == tabCount - 1) {
				backgroundResId = inactiveTabBackground[2];
			} else {
				backgroundResId = inactiveTabBackground[1];
			}
			int tabResId = res.getIdentifier("tab_" + i, "id", mContext.getPackageName());
			remoteView.setInt(tabResId, "setBackgroundResource", backgroundResId);
		}
	}
	
	/**
	 * Draws only the active tab. A single tab always uses slot 3 on tab_0. Otherwise the slot
	 * follows the same first, middle and last rule. Example: 2 tabs with active tab 1 puts slot 2
	 * on tab_1.
	 */
	private void setX1TabBackground(Context mContext, RemoteViews remoteView, State state, Theme theme) {
		int[] tabBackgrounds = theme.getX1TabBackground();
		int tabCount = state.getShowTabs().length;
		int activeTab = state.getWidgetViewMode();
		int tabBackground = tabBackgrounds[3];
		if (tabCount == 1) {
			remoteView.setInt(R.id.tab_0, "setBackgroundResource", tabBackground);
		} else {
			if (activeTab == 0) {
				tabBackground = tabBackgrounds[0];
			} else if (activeTab == tabCount - 1) {
				tabBackground = tabBackgrounds[2];
			} else {
				tabBackground = tabBackgrounds[1];
			}
			int tabBackgroundRes = res.getIdentifier("tab_" + activeTab, "id", mContext.getPackageName());
			remoteView.setInt(tabBackgroundRes, "setBackgroundResource", tabBackground);
		}
	}
	
	/**
	 * The two-piece neon background is a separate view that is only made visible here.
	 * clearBackground hides it again on the next call.
	 */
	private void setNeonGradientTwoPieceBackground(RemoteViews remoteView) {
		remoteView.setViewVisibility(R.id.main_square_neon_gradient_tab_bottom, View.VISIBLE);
	}
	
	/**
	 * Hides the neon bottom piece and sets all ten background piece views to transparent.
	 */
	private void clearBackground(RemoteViews remoteView) {
		remoteView.setViewVisibility(R.id.main_square_neon_gradient_tab_bottom, View.GONE);
		remoteView.setInt(R.id.iv_square_all, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_top_left, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_top_right, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_bottom_left, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_bottom_right, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_bottom_center, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_middle_center, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_top_center, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_middle_left, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_middle_right, "setBackgroundResource", android.R.color.transparent);
	}
	
	/**
	 * NINE_PIECE gives the four corners their own drawables and puts mainTexture on the five edge
	 * and centre pieces. SINGLE_PIECE fills only iv_square_all. Any other type leaves the cleared,
	 * transparent background.
	 */
	private void setBackground(RemoteViews remoteView, WidgetBackground background) {
		switch (background.type) {
		case NINE_PIECE:
			remoteView.setInt(R.id.iv_top_left, "setBackgroundResource", background.cornerLeftTop);
			remoteView.setInt(R.id.iv_top_right, "setBackgroundResource", background.cornerRightTop);
			remoteView.setInt(R.id.iv_bottom_left, "setBackgroundResource", background.cornerLeftBottom);
			remoteView.setInt(R.id.iv_bottom_right, "setBackgroundResource", background.cornerRightBottom);
			remoteView.setInt(R.id.iv_bottom_center, "setBackgroundResource", background.mainTexture);
			remoteView.setInt(R.id.iv_middle_center, "setBackgroundResource", background.mainTexture);
			remoteView.setInt(R.id.iv_top_center, "setBackgroundResource", background.mainTexture);
			remoteView.setInt(R.id.iv_middle_left, "setBackgroundResource", background.mainTexture);
			remoteView.setInt(R.id.iv_middle_right, "setBackgroundResource", background.mainTexture);
			break;
		case SINGLE_PIECE:
			remoteView.setInt(R.id.iv_square_all, "setBackgroundResource", background.mainTexture);
			break;
		default:
		}
	}
	
	/**
	 * Which separator views get a drawable depends on the weather layout, and for SMALL_TODAY also
	 * on screen orientation. Views not named for a layout, and every view under an unhandled
	 * layout, keep their current background.
	 */
	public void setWeatherSeparators(Context mContext, RemoteViews weatherView, WeatherLayout weatherLayout, Theme theme) {
		int horizotalSeparator = theme.getWeatherHorizontalSeparator();
		int verticalSeparator = theme.getWeatherVerticalSeparator();
		// Read from the context's current configuration on each call, so a rotation is picked up
		// the next time this runs.
		int orientation = mContext.getResources().getConfiguration().orientation;
		switch (weatherLayout) {
		case FULL:
		case NO_WEEKEND:
			weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizotalSeparator);
			weatherView.setInt(R.id.separator_horizontal_1, "setBackgroundResource", horizotalSeparator);
			break;
		case NO_FORECAST_SIDE:
			weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizotalSeparator);
			break;
		case NO_FORECAST:
			weatherView.setInt(R.id.separator_vertical_0, "setBackgroundResource", verticalSeparator);
			break;
		case SMALL_TODAY:
			if (orientation == Configuration.ORIENTATION_LANDSCAPE){
				weatherView.setInt(R.id.separator_vertical_0, "setBackgroundResource", verticalSeparator);
				weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizotalSeparator);
			} else {
				weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizotalSeparator);
				weatherView.setInt(R.id.separator_horizontal_1, "setBackgroundResource", horizotalSeparator);
			}
			break;
		default:
			
		}
	}
}
