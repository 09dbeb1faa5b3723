/*
 * Maps each of nine widget themes to the Android resources, ARGB colors and resource-name
 * fragments used to draw it. Each constant carries an explicit numeric id, which getInstance turns
 * back into a constant. Most accessors switch on the constant and return a drawable, color or
 * string id, a Color int, or a string piece, and themes are grouped differently from method to
 * method. getMoreIcon resolves its drawable by name at run time. Only getBackground keeps state:
 * it caches a WidgetBackground inside the constant, and every caller then shares that one object.
 */
package com.selvitix.organizer.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;

/**
 * Ids are passed to the constructor rather than taken from ordinal(), and getInstance searches by
 * that field, so reordering these constants does not change which constant an id resolves to.
 */
public enum Theme {
    BLACK(0), WHITE(1), TRANSPARENT(2), NOKIA(3), SKETCH_COLOR(4), SKETCH_BLACK(5), NEON_GRADIENT(6), NEON_PURPLE(7), NEON_GREEN(8);

    /**
     * Each tab table has three rows, in tabb, tabr, tabl order, and four columns holding the off,
     * on, top and bottom drawables. getBackgroundPluginsActivity picks a row by the
     * buttons-position id and reads column 0, so every table must keep this three-by-four shape.
     */
    public static final int[][] tabres_all_white = {
            {R.drawable.tabb_off_white, R.drawable.tabb_on_white, R.drawable.tabb_top_white, R.drawable.tabb_bottom_white},
            {R.drawable.tabr_off_white, R.drawable.tabr_on_white, R.drawable.tabr_top_white, R.drawable.tabr_bottom_white},
            {R.drawable.tabl_off_white, R.drawable.tabl_on_white, R.drawable.tabl_top_white, R.drawable.tabl_bottom_white},
    };
    /**
     * Returned for BLACK by getTabResources, and also borrowed by getBackgroundPluginsActivity
     * when the theme is TRANSPARENT.
     */
    public static final int[][] tabres_all_black = {
            {R.drawable.tabb_off_black, R.drawable.tabb_on_black, R.drawable.tabb_top_black, R.drawable.tabb_bottom_black},
            {R.drawable.tabr_off_black, R.drawable.tabr_on_black, R.drawable.tabr_top_black, R.drawable.tabr_bottom_black},
            {R.drawable.tabl_off_black, R.drawable.tabl_on_black, R.drawable.tabl_top_black, R.drawable.tabl_bottom_black},
    };
    /**
     * Returned for TRANSPARENT only by getTabResources; the plugins activity background skips this
     * table and reads the BLACK one.
     */
    public static final int[][] tabres_all_transperent = {
            {R.drawable.tabb_off_transparent, R.drawable.tabb_on_transparent, R.drawable.tabb_top_transparent, R.drawable.tabb_bottom_transparent},
            {R.drawable.tabr_off_transparent, R.drawable.tabr_on_transparent, R.drawable.tabr_top_transparent, R.drawable.tabr_bottom_transparent},
            {R.drawable.tabl_off_transparent, R.drawable.tabl_on_transparent, R.drawable.tabl_top_transparent, R.drawable.tabl_bottom_transparent},
    };

    public static final int[][] tabres_all_nokia = {
            {R.drawable.tabb_off_nokia, R.drawable.tabb_on_nokia, R.drawable.tabb_top_nokia,    R.drawable.tabb_bottom_nokia},
            {R.drawable.tabr_off_nokia, R.drawable.tabr_on_nokia, R.drawable.tabr_top_nokia,    R.drawable.tabr_bottom_nokia},
            {R.drawable.tabl_off_nokia, R.drawable.tabl_on_nokia, R.drawable.tabr_top_nokia,    R.drawable.tabr_bottom_nokia},
    };

    /**
     * The sketch tables are reached only through getTabResources, because
     * getBackgroundPluginsActivity uses mainTexture for both sketch themes.
     */
    public static final int[][] tabres_all_sketch_color = {
            {R.drawable.tabb_off_sketch_color, R.drawable.tabb_on_sketch_color, R.drawable.tabb_top_sketch_color, R.drawable.tabb_bottom_sketch_color},
            {R.drawable.tabr_off_sketch_color, R.drawable.tabr_on_sketch_color, R.drawable.tabr_top_sketch_color, R.drawable.tabr_bottom_sketch_color},
            {R.drawable.tabl_off_sketch_color, R.drawable.tabl_on_sketch_color, R.drawable.tabl_top_sketch_color, R.drawable.tabl_bottom_sketch_color},
    };

    public static final int[][] tabres_all_sketch_black = {
            {R.drawable.tabb_off_sketch_black, R.drawable.tabb_on_sketch_black, R.drawable.tabb_top_sketch_black, R.drawable.tabb_bottom_sketch_black},
            {R.drawable.tabr_off_sketch_black, R.drawable.tabr_on_sketch_black, R.drawable.tabr_top_sketch_black, R.drawable.tabr_bottom_sketch_black},
            {R.drawable.tabl_off_sketch_black, R.drawable.tabl_on_sketch_black, R.drawable.tabl_top_sketch_black, R.drawable.tabl_bottom_sketch_black},
    };

    public static final int[][] tabres_all_neon_gradient = {
            {R.drawable.tabb_off_neon_gradient, R.drawable.tabb_on_neon_gradient, R.drawable.tabb_top_neon_gradient, R.drawable.tabb_bottom_neon_gradient},
            {R.drawable.tabr_off_neon_gradient, R.drawable.tabr_on_neon_gradient, R.drawable.tabr_top_neon_gradient, R.drawable.tabr_bottom_neon_gradient},
            {R.drawable.tabl_off_neon_gradient, R.drawable.tabl_on_neon_gradient, R.drawable.tabl_top_neon_gradient, R.drawable.tabl_bottom_neon_gradient},
    };

    /**
     * NEON_GREEN and NEON_PURPLE both map to this table in getTabResources, so the two themes
     * share their tab drawables.
     */
    public static final int[][] tabres_all_neon_green = {
            {R.drawable.tabb_off_neon_green, R.drawable.tabb_on_neon_green, R.drawable.tabb_top_neon_green, R.drawable.tabb_bottom_neon_green},
            {R.drawable.tabr_off_neon_green, R.drawable.tabr_on_neon_green, R.drawable.tabr_top_neon_green, R.drawable.tabr_bottom_neon_green},
            {R.drawable.tabl_off_neon_green, R.drawable.tabl_on_neon_green, R.drawable.tabl_top_neon_green, R.drawable.tabl_bottom_neon_green},
    };

    /**
     * X1 tab backgrounds hold four drawables in left, middle, right, all order. This regular set
     * serves six themes in getX1TabBackground: BLACK, NOKIA, TRANSPARENT, WHITE, NEON_GRADIENT and
     * NEON_PURPLE.
     */
    public static final int[] X1_TAB_BACKROUND_REGULAR = {
            R.drawable.tab_background_x1_left_regular,
            R.drawable.tab_background_x1_middle_regular,
            R.drawable.tab_background_x1_right_regular,
            R.drawable.tab_background_x1_all_regular};

    /**
     * getX1TabBackground returns this set only for NEON_GREEN.
     */
    public static final int[] X1_TAB_BACKROUND_NEON_GREEN = {
            R.drawable.tab_background_x1_left_neon_purple,
            R.drawable.tab_background_x1_middle_neon_purple,
            R.drawable.tab_background_x1_right_neon_purple,
            R.drawable.tab_background_x1_all_neon_purple};

    /**
     * Shared by SKETCH_BLACK and SKETCH_COLOR in getX1TabBackground.
     */
    public static final int[] X1_TAB_BACKROUND_SKETCH = {
            R.drawable.tab_background_x1_left_sketch,
            R.drawable.tab_background_x1_middle_sketch,
            R.drawable.tab_background_x1_right_sketch,
            R.drawable.tab_background_x1_all_sketch};

    /**
     * Three entries, not four. The middle entry is a color resource while the two ends are
     * drawables, so a caller must handle index 1 differently. Only NEON_GREEN gets this array;
     * getX1InactiveTabBackground returns null for every other theme.
     */
    public static final int[] X1_INACTIVE_TAB_BACKROUND_NEON_GREEN = {R.drawable.theme_neon_green_x1_inactive_tab_background_left, R.color.neon_green_x1_inactive_background, R.drawable.theme_neon_green_x1_inactive_tab_background_right};

    private static final String LOG_TAG = Theme.class.getSimpleName();

    /**
     * Numeric key for the theme, fixed once in the constructor and independent of declaration
     * order.
     */
    private final int id;

    /**
     * Filled lazily by getBackground and kept for the life of the process. Each enum constant is a
     * single shared instance, so every caller of getBackground on a theme receives the same
     * WidgetBackground object.
     */
    private WidgetBackground mBackground;

    /**
     * Runs once per constant when the enum class is initialised.
     */
    Theme(int id) {
        this.id = id;
    }

    /**
     * Builds the background on the first call and returns the cached object afterwards. The two
     * sketch themes pass WidgetBackground.RES_IDS_ constants, while every other theme passes a
     * single square_main drawable.
     */
    public WidgetBackground getBackground() {
        if (mBackground != null) return mBackground;
        switch (this) {
            case BLACK:
                mBackground = new WidgetBackground(R.drawable.square_main_black);
                break;
            case NOKIA:
                mBackground = new WidgetBackground(R.drawable.square_main_nokia);
                break;
            case SKETCH_BLACK:
                mBackground = new WidgetBackground(WidgetBackground.RES_IDS_SKETCH_BLACK);
                break;
            case SKETCH_COLOR:
                mBackground = new WidgetBackground(WidgetBackground.RES_IDS_SKETCH_COLOR);
                break;
            case TRANSPARENT:
                mBackground = new WidgetBackground(R.drawable.square_main_transparent);
                break;
            case WHITE:
                mBackground = new WidgetBackground(R.drawable.square_main);
                break;
            case NEON_GRADIENT:
                mBackground = new WidgetBackground(R.drawable.square_main_neon_gradient);
                break;
            case NEON_GREEN:
                mBackground = new WidgetBackground(R.drawable.square_main_neon_green);
                break;
            case NEON_PURPLE:
                mBackground = new WidgetBackground(R.drawable.square_main_neon_purple);
                break;
        }
        // The field is still null here only if a constant has no case above. Such a constant gets
        // IllegalArgumentException instead of a null background.
        if (mBackground != null) return mBackground;
        throw new IllegalArgumentException("Wrong theme enum, check getBackground() method");
    }

    /**
     * Linear scan over values() comparing id fields. An unknown id returns null rather than
     * throwing, so callers must check the result. Example: getInstance(6) gives NEON_GRADIENT, and
     * getInstance(9) gives null.
     */
    public static Theme getInstance(int id) {
        for (Theme theme : values()) {
            if (theme.id == id) return theme;
        }
        return null;
    }

    /**
     * Only the two sketch themes differ, returning "sketch_". Compare
     * getWeatherClockDigitStylePrefix, where NOKIA also gets a prefix of its own.
     */
    public String getWeatherDigitStylePrefix() {
        String name;
        switch (this) {
            case BLACK:
            case NOKIA:
            case TRANSPARENT:
            case WHITE:
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                name = "regular_";
                break;
            case SKETCH_BLACK:
            case SKETCH_COLOR:
                name = "sketch_";
                break;
            // Every constant is listed above, so this branch runs only for a constant added later
            // without a case here. The other throwing default branches in this enum follow the
            // same rule.
            default:
                throw new IllegalStateException("Weather digit style for theme not found, theme: " + this);
        }
        return name;
    }

    /**
     * Returns the same value that getInstance matches against, so getInstance(t.getId()) yields t
     * again.
     */
    public final int getId() {
        return id;
    }

    /**
     * Selects by the argument and ignores this; the no-argument overload passes this. The static
     * table itself is returned, so every theme mapped to it receives the same array instance.
     */
    public int[][] getTabResources(Theme theme) {
        int[][] resources;
        switch (theme) {
            case BLACK:
                resources = tabres_all_black;
                break;
            case NOKIA:
                resources = tabres_all_nokia;
                break;
            case SKETCH_BLACK:
                resources = tabres_all_sketch_black;
                break;
            case SKETCH_COLOR:
                resources = tabres_all_sketch_color;
                break;
            case TRANSPARENT:
                resources = tabres_all_transperent;
                break;
            case WHITE:
                resources = tabres_all_white;
                break;
            case NEON_GRADIENT:
                resources = tabres_all_neon_gradient;
                break;
            // NEON_PURPLE falls through to NEON_GREEN, so both read the same tab table.
            case NEON_GREEN:
            case NEON_PURPLE:
                resources = tabres_all_neon_green;
                break;
            default:
                throw new IllegalStateException("Tab resources for theme not found, theme: " + this);
        }

        return resources;

    }

    /**
     * Used by getBackgroundPluginsActivity for every theme that reaches its default branch.
     */
    public int[][] getTabResources() {
        return getTabResources(this);
    }

    /**
     * All themes use their regular background on the lock screen except Nokia, which has its own.
     */
    public WidgetBackground getLockScreenBackground() {
        // The Nokia lock-screen background is created anew on each call and is never stored in
        // mBackground. Every other theme returns the cached regular background.
        return equals(NOKIA) ? new WidgetBackground(R.drawable.square_main_nokia_lock_screen) : getBackground();
    }

    /**
     * Suffix for x1 resource names. Each theme has a distinct suffix except WHITE, which adds
     * nothing. Example: NEON_GREEN yields "_neon_green".
     */
    public String getX1ResSuffix() {
        String name;
        switch (this) {
            case BLACK:
                name = "_black";
                break;
            case NOKIA:
                name = "_nokia";
                break;
            case SKETCH_BLACK:
                name = "_sketch_black";
                break;
            case SKETCH_COLOR:
                name = "_sketch_color";
                break;
            case TRANSPARENT:
                name = "_transparent";
                break;
            case WHITE:
                name = "";
                break;
            case NEON_GRADIENT:
                name = "_neon_gradient";
                break;
            case NEON_GREEN:
                name = "_neon_green";
                break;
            case NEON_PURPLE:
                name = "_neon_purple";
                break;
            default:
                throw new IllegalStateException("Theme main suffix not found, theme: " + this);
        }
        return name;
    }

    /**
     * Same grouping as getWeatherDigitStylePrefix except NOKIA, which gets "electron_" here
     * instead of "regular_".
     */
    public String getWeatherClockDigitStylePrefix() {
        String name;
        switch (this) {
            case BLACK:
            case TRANSPARENT:
            case WHITE:
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                name = "regular_";
                break;
            case NOKIA:
                name = "electron_";
                break;
            case SKETCH_BLACK:
            case SKETCH_COLOR:
                name = "sketch_";
                break;
            default:
                throw new IllegalStateException("Theme weather clock suffix not found, theme: " + this);
        }
        return name;
    }

    /**
     * Matches getTextColor for every theme except WHITE, which gets Color.DKGRAY here instead of
     * Color.BLACK.
     */
    public int getWeatherTextColor() {
        int color;
        switch (this) {
            case BLACK:
            case TRANSPARENT:
            case NEON_GRADIENT:
            case NEON_PURPLE:
                color = Color.WHITE;
                break;
            case NOKIA:
            case SKETCH_BLACK:
            case SKETCH_COLOR:
                color = Color.BLACK;
                break;
            case WHITE:
                color = Color.DKGRAY;
                break;
            case NEON_GREEN:
                color = Color.BLUE;
                break;
            default:
                throw new IllegalStateException("Theme weather text color not found, theme: " + this);
        }
        return color;
    }

    /**
     * Returns an ARGB int from android.graphics.Color, not a resource id, so callers can apply it
     * without resolving resources. Neon green is the only theme with a colored text value.
     */
    public int getTextColor() {
        int color;
        switch (this) {
            case BLACK:
            case NEON_GRADIENT:
            case NEON_PURPLE:
            case TRANSPARENT:
                color = Color.WHITE;
                break;
            case NOKIA:
            case SKETCH_BLACK:
            case SKETCH_COLOR:
            case WHITE:
                color = Color.BLACK;
                break;
            case NEON_GREEN:
                color = Color.BLUE;
                break;
            default:
                throw new IllegalStateException("Theme main text color not found, theme: " + this);
        }
        return color;
    }

    /**
     * Builds a new WeatherIcons from this theme on every call; unlike getBackground, nothing is
     * cached.
     */
    public WeatherIcons getWeatherIcons() {
        return new WeatherIcons(this);
    }

    /**
     * Same mapping as getWeatherNegativeTextColorSuffix, and it lines up with getWeatherTextColor.
     * For example, WHITE gives "_gray" beside Color.DKGRAY, and NEON_GREEN gives "_blue" beside
     * Color.BLUE.
     */
    public String getClockTextColorSuffix() {
        String suffix;
        switch (this) {
            case BLACK:
            case NEON_GRADIENT:
            case NEON_PURPLE:
            case TRANSPARENT:
                suffix = "_white";
                break;
            case NOKIA:
            case SKETCH_BLACK:
            case SKETCH_COLOR:
                suffix = "_black";
                break;
            case WHITE:
                suffix = "_gray";
                break;
            case NEON_GREEN:
                suffix = "_blue";
                break;
            default:
                throw new IllegalStateException("Theme main text color suffix not found, theme: " + this);
        }
        return suffix;
    }

    public String getWeatherNegativeTextColorSuffix() {
        String suffix;
        switch (this) {
            case BLACK:
            case NEON_GRADIENT:
            case NEON_PURPLE:
            case TRANSPARENT:
                suffix = "_white";
                break;
            case NOKIA:
            case SKETCH_BLACK:
            case SKETCH_COLOR:
                suffix = "_black";
                break;
            case WHITE:
                suffix = "_gray";
                break;
            case NEON_GREEN:
                suffix = "_blue";
                break;
            default:
                throw new IllegalStateException("Theme main text color suffix not found, theme: " + this);
        }
        return suffix;
    }

    /**
     * Differs from the negative suffix only for the two accent neon themes: NEON_GREEN gives
     * "_orange" and NEON_PURPLE gives "_yellow". Every other theme gets the same suffix in both
     * methods.
     */
    public String getWeatherPositiveTextColorSuffix() {
        String suffix;
        switch (this) {
            case BLACK:
            case NEON_GRADIENT:
            case TRANSPARENT:
                suffix = "_white";
                break;
            case NOKIA:
            case SKETCH_BLACK:
            case SKETCH_COLOR:
                suffix = "_black";
                break;
            case WHITE:
                suffix = "_gray";
                break;
            case NEON_GREEN:
                suffix = "_orange";
                break;
            case NEON_PURPLE:
                suffix = "_yellow";
                break;
            default:
                throw new IllegalStateException("Theme main text color suffix not found, theme: " + this);
        }
        return suffix;
    }

    /**
     * Its grouping differs from getClockTextColorSuffix. NOKIA gets "_white" here though its text
     * suffix is "_black", and WHITE gets "_black" rather than "_gray".
     */
    public String getClockResSuffix() {
        String name;
        switch (this) {
            case BLACK:
            case NOKIA:
            case NEON_GRADIENT:
            case NEON_PURPLE:
            case TRANSPARENT:
                name = "_white";
                break;
            case SKETCH_BLACK:
            case SKETCH_COLOR:
            case WHITE:
                name = "_black";
                break;
            case NEON_GREEN:
                name = "_blue";
                break;
            default:
                throw new IllegalStateException("Theme clock resource suffix not found, theme: " + this);
        }
        return name;
    }

    /**
     * NEON_GRADIENT has its own icon, while NEON_GREEN and NEON_PURPLE use the default one with
     * the plain themes.
     */
    public int getSettingsIcon() {
        int resId;
        switch (this) {
            case BLACK:
            case TRANSPARENT:
            case WHITE:
            case NEON_GREEN:
            case NEON_PURPLE:
                resId = R.drawable.theme_default_ic_settings;
                break;
            case NOKIA:
                resId = R.drawable.nokia_ic_settings;
                break;
            case SKETCH_BLACK:
                resId = R.drawable.theme_sketch_black_ic_settings;
                break;
            case SKETCH_COLOR:
                resId = R.drawable.theme_sketch_color_ic_settings;
                break;
            case NEON_GRADIENT:
                resId = R.drawable.theme_neon_gradient_ic_settings;
                break;
            default:
                throw new IllegalStateException("Theme settings icon not found, theme: " + this);
        }
        return resId;
    }

    /**
     * All three neon themes share the green big icon, a different grouping from getSettingsIcon.
     */
    public int getBigSettingsIcon() {
        int resId;
        switch (this) {
            case BLACK:
            case TRANSPARENT:
            case WHITE:
                resId = R.drawable.theme_settings_big_gray;
                break;
            case NOKIA:
                resId = R.drawable.theme_settings_big_nokia;
                break;
            case SKETCH_BLACK:
                resId = R.drawable.theme_settings_big_sketch_black;
                break;
            case SKETCH_COLOR:
                resId = R.drawable.theme_settings_big_sketch;
                break;
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                resId = R.drawable.theme_settings_big_green;
                break;
            default:
                throw new IllegalStateException("Theme settings icon not found, theme: " + this);
        }
        return resId;
    }

    /**
     * The buttons-position id picks a row of the tab table, and column 0 takes that row's off
     * drawable. The id must therefore be 0, 1 or 2, or the lookup throws
     * ArrayIndexOutOfBoundsException. Example: WHITE with id 1 reads tabres_all_white[1][0], which
     * is tabr_off_white.
     */
    public int getBackgroundPluginsActivity(State widgetState) {
        int idx = widgetState.getButttonsPosition().getID();
        int resId;

        switch (this) {
            case SKETCH_BLACK:
            case SKETCH_COLOR:
            case NEON_GRADIENT:
                // These three themes skip the tab table and use the mainTexture of the cached
                // background, so getBackground runs here as well.
                resId = this.getBackground().mainTexture;
                break;
            case TRANSPARENT:
                // TRANSPARENT borrows the BLACK table rather than its own.
                resId = getTabResources(Theme.BLACK)[idx][0];
                break;
            default:
                resId = getTabResources()[idx][0];
                break;
        }
        return resId;
    }


    /**
     * Builds the name theme_<name>_more_<position> and resolves it at run time. Example: WHITE
     * with RIGHT gives theme_gray_more_right. Resources.getIdentifier returns 0 when no drawable
     * has that name, so a missing asset shows up as 0 rather than an exception. A null pos throws
     * NullPointerException at the switch.
     */
    public int getMoreIcon(State.ButtonsPosition pos, Context context) {
        String name = "";
        String position = "";
        Resources res = context.getResources();

        switch (pos) {
            case BOTTOM:
                position = "bottom";
                break;
            case RIGHT:
                position = "right";
                break;
            case LEFT:
                position = "left";
                break;
        }
        switch (this) {
            case BLACK:
                name = "black";
                break;
            case NOKIA:
                name = "nokia";
                break;
            case SKETCH_BLACK:
                name = "sketch_black";
                break;
            case SKETCH_COLOR:
                name = "sketch";
                break;
            case TRANSPARENT:
                name = "transparent";
                break;
            case NEON_GRADIENT:
                // NEON_GRADIENT uses the neon_transparent name, not neon_gradient, when forming
                // the resource name.
                name = "neon_transparent";
                break;
            case WHITE:
                // WHITE resolves through the gray name.
                name = "gray";
                break;
            case NEON_GREEN:
                name = "neon_green";
                break;
            case NEON_PURPLE:
                name = "neon_purple";
                break;
        }
        // The lookup goes through the package name from context, so it finds drawables in this
        // app's own resources.
        return res.getIdentifier("theme_" + name + "_more_" + position, "drawable", context.getPackageName());
    }

    /**
     * Picks one of three static four-entry arrays: the regular set for six themes, the sketch set
     * for both sketch themes, and a separate set for NEON_GREEN.
     */
    public int[] getX1TabBackground() {
        int[] background;
        switch (this) {
            case BLACK:
            case NOKIA:
            case TRANSPARENT:
            case WHITE:
            case NEON_GRADIENT:
            case NEON_PURPLE:
                background = X1_TAB_BACKROUND_REGULAR;
                break;
            case SKETCH_BLACK:
            case SKETCH_COLOR:
                background = X1_TAB_BACKROUND_SKETCH;
                break;
            case NEON_GREEN:
                background = X1_TAB_BACKROUND_NEON_GREEN;
                break;
            default:
                throw new IllegalStateException("Theme x1 tab background not found, theme: " + this);
        }
        return background;
    }

    /**
     * Only NEON_GREEN has inactive tab pieces; every other theme gets null, which callers must
     * check before indexing.
     */
    public int[] getX1InactiveTabBackground() {
        int[] background = null;
        switch (this) {
            case NEON_GREEN:
                background = X1_INACTIVE_TAB_BACKROUND_NEON_GREEN;
                break;
        }
        return background;
    }

    /**
     * The neon themes return a color resource, while the others return drawables, so a caller
     * applying this id must accept both kinds. NOKIA and TRANSPARENT share the transparent
     * delimiter.
     */
    public int getX1VerticalDelim() {
        int resId;
        switch (this) {
            case BLACK:
                resId = R.drawable.vdelim_black;
                break;
            case NOKIA:
            case TRANSPARENT:
                resId = R.drawable.vdelim_transparent;
                break;
            case SKETCH_BLACK:
                resId = R.drawable.vdelim_sketch_black;
                break;
            case SKETCH_COLOR:
                resId = R.drawable.vdelim_sketch_color;
                break;
            case WHITE:
                resId = R.drawable.vdelim;
                break;
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                resId = R.color.neon_green_x1_delimiters;
                break;
            default:
                throw new IllegalStateException("Theme x1 vertical delimiter not found, theme: " + this);
        }
        return resId;
    }

    /**
     * Unlike the vertical form, the neon themes get a drawable here. For the same neon theme, the
     * two delimiter methods therefore return different resource kinds.
     */
    public int getX1HorizontalDelim() {
        int resId;
        switch (this) {
            case BLACK:
                resId = R.drawable.hdelim_black;
                break;
            case NOKIA:
            case TRANSPARENT:
                resId = R.drawable.hdelim_transparent;
                break;
            case SKETCH_BLACK:
                resId = R.drawable.hdelim_sketch_black;
                break;
            case SKETCH_COLOR:
                resId = R.drawable.hdelim_sketch_color;
                break;
            case WHITE:
                resId = R.drawable.hdelim;
                break;
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                resId = R.drawable.theme_neon_x1_hdelim;
                break;
            default:
                throw new IllegalStateException("Theme x1 horizontal delimiter not found, theme: " + this);
        }
        return resId;

    }

    /**
     * The four plain themes share one gray drawable. The neon themes get color resources, with
     * NEON_PURPLE reusing the gradient color.
     */
    public int getWeatherVerticalSeparator() {
        int resId;
        switch (this) {
            case BLACK:
            case NOKIA:
            case TRANSPARENT:
            case WHITE:
                resId = R.drawable.square_solid_gray;
                break;
            case SKETCH_BLACK:
                resId = R.drawable.theme_sketch_black_weather_separator_vertical;
                break;
            case SKETCH_COLOR:
                resId = R.drawable.theme_sketch_color_weather_separator_vertical;
                break;
            case NEON_GRADIENT:
            case NEON_PURPLE:
                resId = R.color.neon_gradient_weather_separator;
                break;
            case NEON_GREEN:
                resId = R.color.neon_green_weather_separator;
                break;
            default:
                throw new IllegalStateException("Theme weather vertical separator not found, theme: " + this);
        }
        return resId;
    }

    /**
     * Same mapping as getWeatherVerticalSeparator, except that the sketch themes return their own
     * horizontal drawables.
     */
    public int getWeatherHorizontalSeparator() {
        int resId;
        switch (this) {
            case BLACK:
            case NOKIA:
            case TRANSPARENT:
            case WHITE:
                resId = R.drawable.square_solid_gray;
                break;
            case SKETCH_BLACK:
                resId = R.drawable.theme_sketch_black_weather_separator_horizontal;
                break;
            case SKETCH_COLOR:
                resId = R.drawable.theme_sketch_color_weather_separator_horizontal;
                break;
            case NEON_GRADIENT:
            case NEON_PURPLE:
                resId = R.color.neon_gradient_weather_separator;
                break;
            case NEON_GREEN:
                resId = R.color.neon_green_weather_separator;
                break;
            default:
                throw new IllegalStateException("Theme weather horizontal not found, theme: " + this);
        }

        return resId;
    }


    /**
     * The Recycle lint warning is suppressed because the TypedArray is returned to the caller. The
     * caller owns it and must call recycle() when done.
     */
    @SuppressLint("Recycle")
    public TypedArray getIconsArray(Resources res) {
        TypedArray array;
        switch (this) {
            case BLACK:
            case TRANSPARENT:
            case WHITE:
                array = res.obtainTypedArray(R.array.plugins_icons);
                break;
            case NOKIA:
                array = res.obtainTypedArray(R.array.plugins_icons_nokia);
                break;
            case SKETCH_BLACK:
                array = res.obtainTypedArray(R.array.plugins_icons_sketch_black);
                break;
            case SKETCH_COLOR:
                array = res.obtainTypedArray(R.array.plugins_icons_sketch_color);
                break;
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                array = res.obtainTypedArray(R.array.plugins_icons_neon);
                break;
            default:
                throw new IllegalStateException("Theme plugin icons not found, theme: " + this);
        }
        return array;
    }

    /**
     * Builds a fresh bitmap through ClockIcon on every call; nothing is cached here, as also in
     * getCalendarIcon.
     */
    public Bitmap getClockIcon(Context context) {
        return new ClockIcon(this).build(context);
    }

    public Bitmap getCalendarIcon(Context context) {
        return new CalendarIcon(this).build(context);
    }

    /**
     * Each call returns a new ListRow bound to this theme and the given alignment.
     */
    public ListRow getListRow(OfficeWidgetProvider.TextAlign align) {
        return new ListRow(this, align);
    }


    /**
     * Any format other than 1, including 0 or negatives, selects "small_". Example: NOKIA with
     * format 1 gives "theme_nokia_large_", and SKETCH_BLACK with format 2 gives
     * "theme_sketch_black_small_". BLACK, TRANSPARENT and WHITE share the default prefix.
     */
    public String getListDataIconPrefix(int format) {
        String fstr = format == 1 ? "large_" : "small_";
        String prefix;
        switch (this) {
            case BLACK:
            case TRANSPARENT:
            case WHITE:
                prefix = "theme_default_" + fstr;
                break;
            case NOKIA:
                prefix = "theme_nokia_" + fstr;
                break;
            case SKETCH_BLACK:
                prefix = "theme_sketch_black_" + fstr;
                break;
            case SKETCH_COLOR:
                prefix = "theme_sketch_color_" + fstr;
                break;
            case NEON_GRADIENT:
                prefix = "theme_neon_gradient_" + fstr;
                break;
            case NEON_GREEN:
                prefix = "theme_neon_green_" + fstr;
                break;
            case NEON_PURPLE:
                prefix = "theme_neon_purple_" + fstr;
                break;
            default:
                throw new IllegalStateException("Theme plugin icons not found, theme: " + this);
        }
        return prefix;
    }

    public int getPreviewResId() {
        int resId;
        switch (this) {
            case BLACK:
                resId = R.drawable.theme_preview_black;
                break;
            case NOKIA:
                resId = R.drawable.theme_preview_nokia;
                break;
            case SKETCH_BLACK:
                resId = R.drawable.theme_preview_sketch_black;
                break;
            case SKETCH_COLOR:
                resId = R.drawable.theme_preview_sketch_color;
                break;
            case TRANSPARENT:
                resId = R.drawable.theme_preview_transparent;
                break;
            case WHITE:
                resId = R.drawable.theme_preview_white;
                break;
            case NEON_GRADIENT:
                resId = R.drawable.theme_preview_neon_gradient;
                break;
            case NEON_GREEN:
                resId = R.drawable.theme_preview_neon_green;
                break;
            case NEON_PURPLE:
                resId = R.drawable.theme_preview_neon_purple;
                break;
            default:
                throw new IllegalStateException("Theme preview image not found, theme: " + this);
        }
        return resId;
    }

    public int getNameResId() {
        int resId;
        switch (this) {
            case BLACK:
                resId = R.string.theme_black;
                break;
            case NOKIA:
                resId = R.string.theme_nokia;
                break;
            case SKETCH_BLACK:
                resId = R.string.theme_sketch_black;
                break;
            case SKETCH_COLOR:
                resId = R.string.theme_sketch_color;
                break;
            case TRANSPARENT:
                resId = R.string.theme_transparent;
                break;
            case WHITE:
                resId = R.string.theme_white;
                break;
            case NEON_GRADIENT:
                resId = R.string.theme_neon_gradient;
                break;
            case NEON_GREEN:
                resId = R.string.theme_neon_green;
                break;
            case NEON_PURPLE:
                resId = R.string.theme_neon_purple;
                break;
            default:
                throw new IllegalStateException("Theme name resource not found, theme: " + this);
        }
        return resId;
    }

    /**
     * Four themes are free here: BLACK, NOKIA, WHITE and NEON_GREEN. TRANSPARENT is not free here
     * but is free in isFreeX1, and it is the only theme whose status differs between the two
     * methods.
     */
    public boolean isFree() {
        boolean isFree;
        switch (this) {
            case BLACK:
            case NOKIA:
            case WHITE:
            case NEON_GREEN:
                isFree = true;
                break;
            case SKETCH_BLACK:
            case SKETCH_COLOR:
            case TRANSPARENT:
            case NEON_GRADIENT:
            case NEON_PURPLE:
                isFree = false;
                break;
            default:
                throw new IllegalStateException("Theme billing status not found, theme: " + this);
        }
        return isFree;
    }

    /**
     * Same as isFree except that TRANSPARENT is true here.
     */
    public boolean isFreeX1() {
        boolean isFree;
        switch (this) {
            case BLACK:
            case NOKIA:
            case TRANSPARENT:
            case WHITE:
            case NEON_GREEN:
                isFree = true;
                break;
            case SKETCH_BLACK:
            case SKETCH_COLOR:
            case NEON_GRADIENT:
            case NEON_PURPLE:
                isFree = false;
                break;
            default:
                throw new IllegalStateException("Theme billing status for x1 widget not found, theme: " + this);
        }
        return isFree;
    }

    /**
     * NOKIA is the only theme without an x1 layout.
     */
    public boolean hasX1Layout() {
        boolean hasLayout;
        switch (this) {
            case BLACK:
            case SKETCH_BLACK:
            case SKETCH_COLOR:
            case TRANSPARENT:
            case WHITE:
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                hasLayout = true;
                break;
            case NOKIA:
                hasLayout = false;
                break;
            default:
                throw new IllegalStateException("Theme x1 layout not found, theme: " + this);
        }
        return hasLayout;
    }

    /**
     * Returns a pair. Index 0 is a background color chosen from ten by i % 10, and index 1 is the
     * text color. Every constant shares the one branch, so the result does not depend on the
     * theme. Example: i = 23 gives remainder 3 and "#FFBB33", while i = 0 or 10 falls to the
     * default "#33B5E5".
     */
    public int[] getContactTextViewColors(int i) {
        int[] colors = new int[2];
        // Set before the switch, so the text color is Color.WHITE whichever color branch runs.
        colors[1] = Color.WHITE;
        switch (this) {
            case BLACK:
            case NOKIA:
            case SKETCH_BLACK:
            case SKETCH_COLOR:
            case TRANSPARENT:
            case WHITE:
            case NEON_GRADIENT:
            case NEON_GREEN:
            case NEON_PURPLE:
                // In Java, a negative i gives a negative remainder, for example -3 % 10 is -3.
                // That matches no case and lands on the default color.
                switch (i % 10) {
                    case 1:
                        colors[0] = Color.parseColor("#AA66CC");
                        break;
                    case 2:
                        colors[0] = Color.parseColor("#99CC00");
                        break;
                    case 3:
                        colors[0] = Color.parseColor("#FFBB33");
                        break;
                    case 4:
                        colors[0] = Color.parseColor("#FF4444");
                        break;
                    case 5:
                        colors[0] = Color.parseColor("#0099CC");
                        break;
                    case 6:
                        colors[0] = Color.parseColor("#9933CC");
                        break;
                    case 7:
                        colors[0] = Color.parseColor("#669900");
                        break;
                    case 8:
                        colors[0] = Color.parseColor("#FF8800");
                        break;
                    case 9:
                        colors[0] = Color.parseColor("#CC0000");
                        break;
                    default:
                        colors[0] = Color.parseColor("#33B5E5");
                        break;
                }

        }
        return colors;
    }
}
