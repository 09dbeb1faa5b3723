/*
 * Maps a weather condition code such as "10n" to a drawable resource id from one of several themed
 * icon sets, each in a large and a small size. The eighteen codes sit in one ordered list, and
 * every icon table is a parallel int array read at the same position, so "03d" at index 4 picks
 * slot 4 of whichever table is in use. The constructor picks one large and one small table from
 * the Theme it receives. After that, the two getters look up the code's position and read that
 * slot, logging and returning -1 when the code is absent. An instance holds nothing but the two
 * chosen tables, which never change once set.
 */
package com.selvitix.organizer.theme;

import android.util.Log;

import com.selvitix.organizer.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An instance stays bound to one theme for its whole life, because both table fields are final.
 * Building a new instance is the only way to switch icon sets.
 */
public class WeatherIcons {

    // Each icon array below is indexed in the same order as this list
    private static final ArrayList<String> WEATHER_NAME_LIST
            = new ArrayList<String>(Arrays.asList(
            "01d", "01n",
            "02d", "02n",
            "03d", "03n",
            "04d", "04n",
            "09d", "09n",
            "10d", "10n",
            "11d", "11n",
            "13d", "13n",
            "50d", "50n"
    ));

    /**
     * Large icons used by the BLACK and TRANSPARENT themes. The slots line up with the code list:
     * 0 and 1 are the clear day/night pair, 2 and 3 the few-clouds pair, 4–7 and 16–17 share one
     * clouds drawable, 8–11 share rain, 12–13 share thunderstorm, and 14–15 use the blue snow
     * drawable. Every table below follows this same eighteen-slot layout.
     */
    private static final int[] ICONS_LARGE_WHITE
            = new int[]{
            R.drawable.weather_large_sky_clear_day_white,
            R.drawable.weather_large_sky_clear_night_white,
            R.drawable.weather_large_few_clouds_day_white,
            R.drawable.weather_large_few_clouds_night_white,
            R.drawable.weather_large_clouds_white,
            R.drawable.weather_large_clouds_white,
            R.drawable.weather_large_clouds_white,
            R.drawable.weather_large_clouds_white,
            R.drawable.weather_large_rain_white,
            R.drawable.weather_large_rain_white,
            R.drawable.weather_large_rain_white,
            R.drawable.weather_large_rain_white,
            R.drawable.weather_large_thunderstorm_white,
            R.drawable.weather_large_thunderstorm_white,
            R.drawable.weather_large_snow_blue,
            R.drawable.weather_large_snow_blue,
            R.drawable.weather_large_clouds_white,
            R.drawable.weather_large_clouds_white
    };

    /**
     * Small counterpart of the large white table, chosen for the same themes. Each slot must hold
     * the same condition as the large table at that index, so that both getters agree for one
     * code.
     */
    private static final int[] ICONS_SMALL_WHITE
            = new int[]{
            R.drawable.weather_small_sky_clear_day_white,
            R.drawable.weather_small_sky_clear_night_white,
            R.drawable.weather_small_few_clouds_day_white,
            R.drawable.weather_small_few_clouds_night_white,
            R.drawable.weather_small_clouds_white,
            R.drawable.weather_small_clouds_white,
            R.drawable.weather_small_clouds_white,
            R.drawable.weather_small_clouds_white,
            R.drawable.weather_small_rain_white,
            R.drawable.weather_small_rain_white,
            R.drawable.weather_small_rain_white,
            R.drawable.weather_small_rain_white,
            R.drawable.weather_small_thunderstorm_white,
            R.drawable.weather_small_thunderstorm_white,
            R.drawable.weather_small_snow_blue,
            R.drawable.weather_small_snow_blue,
            R.drawable.weather_small_clouds_white,
            R.drawable.weather_small_clouds_white
    };

    /**
     * Large black-drawable table, picked by one constructor branch together with
     * ICONS_SMALL_BLACK. Unlike the white and gray sets, its snow slots 14 and 15 point at a black
     * snow drawable rather than the blue one.
     */
    private static final int[] ICONS_LARGE_BLACK
            = new int[]{
            R.drawable.weather_large_sky_clear_day_black,
            R.drawable.weather_large_sky_clear_night_black,
            R.drawable.weather_large_few_clouds_day_black,
            R.drawable.weather_large_few_clouds_night_black,
            R.drawable.weather_large_clouds_black,
            R.drawable.weather_large_clouds_black,
            R.drawable.weather_large_clouds_black,
            R.drawable.weather_large_clouds_black,
            R.drawable.weather_large_rain_black,
            R.drawable.weather_large_rain_black,
            R.drawable.weather_large_rain_black,
            R.drawable.weather_large_rain_black,
            R.drawable.weather_large_thunderstorm_black,
            R.drawable.weather_large_thunderstorm_black,
            R.drawable.weather_large_snow_black,
            R.drawable.weather_large_snow_black,
            R.drawable.weather_large_clouds_black,
            R.drawable.weather_large_clouds_black
    };

    /**
     * Small black table, always selected together with the large black table. It keeps the same
     * slot order, so "13n" at index 15 reads the black snow drawable here too.
     */
    private static final int[] ICONS_SMALL_BLACK
            = new int[]{
            R.drawable.weather_small_sky_clear_day_black,
            R.drawable.weather_small_sky_clear_night_black,
            R.drawable.weather_small_few_clouds_day_black,
            R.drawable.weather_small_few_clouds_night_black,
            R.drawable.weather_small_clouds_black,
            R.drawable.weather_small_clouds_black,
            R.drawable.weather_small_clouds_black,
            R.drawable.weather_small_clouds_black,
            R.drawable.weather_small_rain_black,
            R.drawable.weather_small_rain_black,
            R.drawable.weather_small_rain_black,
            R.drawable.weather_small_rain_black,
            R.drawable.weather_small_thunderstorm_black,
            R.drawable.weather_small_thunderstorm_black,
            R.drawable.weather_small_snow_black,
            R.drawable.weather_small_snow_black,
            R.drawable.weather_small_clouds_black,
            R.drawable.weather_small_clouds_black
    };

    /**
     * Large gray table, which the constructor assigns to the WHITE theme. A light theme therefore
     * gets gray icons. As in the white set, the snow slots reuse the blue drawable.
     */
    private static final int[] ICONS_LARGE_GRAY
            = new int[]{
            R.drawable.weather_large_sky_clear_day_gray,
            R.drawable.weather_large_sky_clear_night_gray,
            R.drawable.weather_large_few_clouds_day_gray,
            R.drawable.weather_large_few_clouds_night_gray,
            R.drawable.weather_large_clouds_gray,
            R.drawable.weather_large_clouds_gray,
            R.drawable.weather_large_clouds_gray,
            R.drawable.weather_large_clouds_gray,
            R.drawable.weather_large_rain_gray,
            R.drawable.weather_large_rain_gray,
            R.drawable.weather_large_rain_gray,
            R.drawable.weather_large_rain_gray,
            R.drawable.weather_large_thunderstorm_gray,
            R.drawable.weather_large_thunderstorm_gray,
            R.drawable.weather_large_snow_blue,
            R.drawable.weather_large_snow_blue,
            R.drawable.weather_large_clouds_gray,
            R.drawable.weather_large_clouds_gray
    };

    /**
     * Small gray table, paired with the large gray one under the WHITE theme. Its length must stay
     * equal to the code list so that every found index lands inside it.
     */
    private static final int[] ICONS_SMALL_GRAY
            = new int[]{
            R.drawable.weather_small_sky_clear_day_gray,
            R.drawable.weather_small_sky_clear_night_gray,
            R.drawable.weather_small_few_clouds_day_gray,
            R.drawable.weather_small_few_clouds_night_gray,
            R.drawable.weather_small_clouds_gray,
            R.drawable.weather_small_clouds_gray,
            R.drawable.weather_small_clouds_gray,
            R.drawable.weather_small_clouds_gray,
            R.drawable.weather_small_rain_gray,
            R.drawable.weather_small_rain_gray,
            R.drawable.weather_small_rain_gray,
            R.drawable.weather_small_rain_gray,
            R.drawable.weather_small_thunderstorm_gray,
            R.drawable.weather_small_thunderstorm_gray,
            R.drawable.weather_small_snow_blue,
            R.drawable.weather_small_snow_blue,
            R.drawable.weather_small_clouds_gray,
            R.drawable.weather_small_clouds_gray
    };

    /**
     * Large table for SKETCH_COLOR. It has its own sketch-colored drawable for every condition,
     * including snow at 14–15.
     */
    private static final int[] ICONS_LARGE_SKETCH_COLOR
            = new int[]{
            R.drawable.weather_large_sky_clear_day_sketch_color,
            R.drawable.weather_large_sky_clear_night_sketch_color,
            R.drawable.weather_large_few_clouds_day_sketch_color,
            R.drawable.weather_large_few_clouds_night_sketch_color,
            R.drawable.weather_large_clouds_sketch_color,
            R.drawable.weather_large_clouds_sketch_color,
            R.drawable.weather_large_clouds_sketch_color,
            R.drawable.weather_large_clouds_sketch_color,
            R.drawable.weather_large_rain_sketch_color,
            R.drawable.weather_large_rain_sketch_color,
            R.drawable.weather_large_rain_sketch_color,
            R.drawable.weather_large_rain_sketch_color,
            R.drawable.weather_large_thunderstorm_sketch_color,
            R.drawable.weather_large_thunderstorm_sketch_color,
            R.drawable.weather_large_snow_sketch_color,
            R.drawable.weather_large_snow_sketch_color,
            R.drawable.weather_large_clouds_sketch_color,
            R.drawable.weather_large_clouds_sketch_color
    };

    /**
     * Small SKETCH_COLOR table, indexed exactly like its large partner.
     */
    private static final int[] ICONS_SMALL_SKETCH_COLOR
            = new int[]{
            R.drawable.weather_small_sky_clear_day_sketch_color,
            R.drawable.weather_small_sky_clear_night_sketch_color,
            R.drawable.weather_small_few_clouds_day_sketch_color,
            R.drawable.weather_small_few_clouds_night_sketch_color,
            R.drawable.weather_small_clouds_sketch_color,
            R.drawable.weather_small_clouds_sketch_color,
            R.drawable.weather_small_clouds_sketch_color,
            R.drawable.weather_small_clouds_sketch_color,
            R.drawable.weather_small_rain_sketch_color,
            R.drawable.weather_small_rain_sketch_color,
            R.drawable.weather_small_rain_sketch_color,
            R.drawable.weather_small_rain_sketch_color,
            R.drawable.weather_small_thunderstorm_sketch_color,
            R.drawable.weather_small_thunderstorm_sketch_color,
            R.drawable.weather_small_snow_sketch_color,
            R.drawable.weather_small_snow_sketch_color,
            R.drawable.weather_small_clouds_sketch_color,
            R.drawable.weather_small_clouds_sketch_color
    };

    /**
     * Large table for SKETCH_BLACK. As with every table, its four clouds slots and two
     * mist-position slots (16–17) all point at the same clouds drawable.
     */
    private static final int[] ICONS_LARGE_SKETCH_BLACK
            = new int[]{
            R.drawable.weather_large_sky_clear_day_sketch_black,
            R.drawable.weather_large_sky_clear_night_sketch_black,
            R.drawable.weather_large_few_clouds_day_sketch_black,
            R.drawable.weather_large_few_clouds_night_sketch_black,
            R.drawable.weather_large_clouds_sketch_black,
            R.drawable.weather_large_clouds_sketch_black,
            R.drawable.weather_large_clouds_sketch_black,
            R.drawable.weather_large_clouds_sketch_black,
            R.drawable.weather_large_rain_sketch_black,
            R.drawable.weather_large_rain_sketch_black,
            R.drawable.weather_large_rain_sketch_black,
            R.drawable.weather_large_rain_sketch_black,
            R.drawable.weather_large_thunderstorm_sketch_black,
            R.drawable.weather_large_thunderstorm_sketch_black,
            R.drawable.weather_large_snow_sketch_black,
            R.drawable.weather_large_snow_sketch_black,
            R.drawable.weather_large_clouds_sketch_black,
            R.drawable.weather_large_clouds_sketch_black
    };

    /**
     * Small SKETCH_BLACK table, selected together with the large one in the same constructor case.
     */
    private static final int[] ICONS_SMALL_SKETCH_BLACK
            = new int[]{
            R.drawable.weather_small_sky_clear_day_sketch_black,
            R.drawable.weather_small_sky_clear_night_sketch_black,
            R.drawable.weather_small_few_clouds_day_sketch_black,
            R.drawable.weather_small_few_clouds_night_sketch_black,
            R.drawable.weather_small_clouds_sketch_black,
            R.drawable.weather_small_clouds_sketch_black,
            R.drawable.weather_small_clouds_sketch_black,
            R.drawable.weather_small_clouds_sketch_black,
            R.drawable.weather_small_rain_sketch_black,
            R.drawable.weather_small_rain_sketch_black,
            R.drawable.weather_small_rain_sketch_black,
            R.drawable.weather_small_rain_sketch_black,
            R.drawable.weather_small_thunderstorm_sketch_black,
            R.drawable.weather_small_thunderstorm_sketch_black,
            R.drawable.weather_small_snow_sketch_black,
            R.drawable.weather_small_snow_sketch_black,
            R.drawable.weather_small_clouds_sketch_black,
            R.drawable.weather_small_clouds_sketch_black
    };

    /**
     * Large table for NEON_GRADIENT, holding one gradient drawable per condition group.
     */
    private static final int[] ICONS_LARGE_NEON_GRADIENT
            = new int[]{
            R.drawable.weather_large_sky_clear_day_neon_gradient,
            R.drawable.weather_large_sky_clear_night_neon_gradient,
            R.drawable.weather_large_few_clouds_day_neon_gradient,
            R.drawable.weather_large_few_clouds_night_neon_gradient,
            R.drawable.weather_large_clouds_neon_gradient,
            R.drawable.weather_large_clouds_neon_gradient,
            R.drawable.weather_large_clouds_neon_gradient,
            R.drawable.weather_large_clouds_neon_gradient,
            R.drawable.weather_large_rain_neon_gradient,
            R.drawable.weather_large_rain_neon_gradient,
            R.drawable.weather_large_rain_neon_gradient,
            R.drawable.weather_large_rain_neon_gradient,
            R.drawable.weather_large_thunderstorm_neon_gradient,
            R.drawable.weather_large_thunderstorm_neon_gradient,
            R.drawable.weather_large_snow_neon_gradient,
            R.drawable.weather_large_snow_neon_gradient,
            R.drawable.weather_large_clouds_neon_gradient,
            R.drawable.weather_large_clouds_neon_gradient
    };

    /**
     * Small NEON_GRADIENT table, paired with the large one.
     */
    private static final int[] ICONS_SMALL_NEON_GRADIENT
            = new int[]{
            R.drawable.weather_small_sky_clear_day_neon_gradient,
            R.drawable.weather_small_sky_clear_night_neon_gradient,
            R.drawable.weather_small_few_clouds_day_neon_gradient,
            R.drawable.weather_small_few_clouds_night_neon_gradient,
            R.drawable.weather_small_clouds_neon_gradient,
            R.drawable.weather_small_clouds_neon_gradient,
            R.drawable.weather_small_clouds_neon_gradient,
            R.drawable.weather_small_clouds_neon_gradient,
            R.drawable.weather_small_rain_neon_gradient,
            R.drawable.weather_small_rain_neon_gradient,
            R.drawable.weather_small_rain_neon_gradient,
            R.drawable.weather_small_rain_neon_gradient,
            R.drawable.weather_small_thunderstorm_neon_gradient,
            R.drawable.weather_small_thunderstorm_neon_gradient,
            R.drawable.weather_small_snow_neon_gradient,
            R.drawable.weather_small_snow_neon_gradient,
            R.drawable.weather_small_clouds_neon_gradient,
            R.drawable.weather_small_clouds_neon_gradient
    };

    /**
     * Large table for NEON_GREEN, with one green drawable per condition group.
     */
    private static final int[] ICONS_LARGE_NEON_GREEN
            = new int[]{
            R.drawable.weather_large_sky_clear_day_neon_green,
            R.drawable.weather_large_sky_clear_night_neon_green,
            R.drawable.weather_large_few_clouds_day_neon_green,
            R.drawable.weather_large_few_clouds_night_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_thunderstorm_neon_green,
            R.drawable.weather_large_thunderstorm_neon_green,
            R.drawable.weather_large_snow_neon_green,
            R.drawable.weather_large_snow_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green
    };

    /**
     * Small NEON_GREEN table, paired with the large one.
     */
    private static final int[] ICONS_SMALL_NEON_GREEN
            = new int[]{
            R.drawable.weather_small_sky_clear_day_neon_green,
            R.drawable.weather_small_sky_clear_night_neon_green,
            R.drawable.weather_small_few_clouds_day_neon_green,
            R.drawable.weather_small_few_clouds_night_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_thunderstorm_neon_green,
            R.drawable.weather_small_thunderstorm_neon_green,
            R.drawable.weather_small_snow_neon_green,
            R.drawable.weather_small_snow_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green
    };

    /**
     * Large table for NEON_PURPLE. Any edit must keep its length and slot order in step with the
     * code list, since the getters read it by the code's index alone.
     */
    private static final int[] ICONS_LARGE_NEON_PURPLE
            = new int[]{
            R.drawable.weather_large_sky_clear_day_neon_purple,
            R.drawable.weather_large_sky_clear_night_neon_green,
            R.drawable.weather_large_few_clouds_day_neon_green,
            R.drawable.weather_large_few_clouds_night_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_rain_neon_green,
            R.drawable.weather_large_thunderstorm_neon_green,
            R.drawable.weather_large_thunderstorm_neon_green,
            R.drawable.weather_large_snow_neon_gradient,
            R.drawable.weather_large_snow_neon_gradient,
            R.drawable.weather_large_clouds_neon_green,
            R.drawable.weather_large_clouds_neon_green
    };

    /**
     * Small table for NEON_PURPLE, read at the same index as the large one for a given code.
     */
    private static final int[] ICONS_SMALL_NEON_PURPLE
            = new int[]{
            R.drawable.weather_small_sky_clear_day_neon_purple,
            R.drawable.weather_small_sky_clear_night_neon_green,
            R.drawable.weather_small_few_clouds_day_neon_green,
            R.drawable.weather_small_few_clouds_night_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_rain_neon_green,
            R.drawable.weather_small_thunderstorm_neon_green,
            R.drawable.weather_small_thunderstorm_neon_green,
            R.drawable.weather_small_snow_neon_gradient,
            R.drawable.weather_small_snow_neon_gradient,
            R.drawable.weather_small_clouds_neon_green,
            R.drawable.weather_small_clouds_neon_green
    };

    /**
     * Tag for the Log.e messages written when a lookup fails. getSimpleName yields "WeatherIcons".
     */
    private static final String LOG_TAG = WeatherIcons.class.getSimpleName();

    /**
     * Large table chosen by the constructor. It refers to the shared static array, not a copy, so
     * writing into it would change the icons for every instance using that theme.
     */
    private final int[] mLargeIcons;
    /**
     * Small table chosen by the constructor, shared by reference in the same way as mLargeIcons.
     */
    private final int[] mSmallIcons;

    /**
     * Package-private, so only code in the theme package can create one. Each case assigns both
     * final fields before its break. A Theme constant with no case reaches default and throws, and
     * a null theme throws NullPointerException when the switch evaluates it. A new Theme constant
     * therefore needs its own case here, or construction fails at run time.
     */
    WeatherIcons(Theme theme) {
        switch (theme) {
            // BLACK and TRANSPARENT fall through to one branch, so both themes get the white set.
            case BLACK:
            case TRANSPARENT:
                mLargeIcons = ICONS_LARGE_WHITE;
                mSmallIcons = ICONS_SMALL_WHITE;
                break;
            case NEON_GREEN:
                mLargeIcons = ICONS_LARGE_NEON_GREEN;
                mSmallIcons = ICONS_SMALL_NEON_GREEN;
                break;
            case NEON_PURPLE:
                mLargeIcons = ICONS_LARGE_NEON_PURPLE;
                mSmallIcons = ICONS_SMALL_NEON_PURPLE;
                break;
            case NEON_GRADIENT:
                mLargeIcons = ICONS_LARGE_NEON_GRADIENT;
                mSmallIcons = ICONS_SMALL_NEON_GRADIENT;
                break;
            case NOKIA:
                mLargeIcons = ICONS_LARGE_BLACK;
                mSmallIcons = ICONS_SMALL_BLACK;
                break;
            case SKETCH_BLACK:
                mLargeIcons = ICONS_LARGE_SKETCH_BLACK;
                mSmallIcons = ICONS_SMALL_SKETCH_BLACK;
                break;
            case SKETCH_COLOR:
                mLargeIcons = ICONS_LARGE_SKETCH_COLOR;
                mSmallIcons = ICONS_SMALL_SKETCH_COLOR;
                break;
            // The WHITE theme maps to the gray tables, not the white ones.
            case WHITE:
                mLargeIcons = ICONS_LARGE_GRAY;
                mSmallIcons = ICONS_SMALL_GRAY;
                break;
            // The exception message includes the theme, so the failing constant is visible in the
            // stack trace.
            default:
                throw new IllegalStateException("Theme weather icons not found, theme: " + theme);
        }
    }

    // Returns -1 when the weather name is unknown
    public int getLargeIconId(String weatherName) {
        // indexOf compares with equals, so matching is exact and case-sensitive. "10n" gives 11,
        // while "10N", "" or null give -1, since ArrayList.indexOf accepts null. For example,
        // "09d" gives index 8, which reads the rain drawable of the current set.
        int index = WEATHER_NAME_LIST.indexOf(weatherName);

        int resId;

        // The first check rejects the -1 that indexOf returns for an unknown code. The second
        // check keeps a table shorter than the code list from throwing
        // ArrayIndexOutOfBoundsException. With the tables as defined, every found index passes
        // both checks.
        if (index >= 0 && index < mLargeIcons.length)
            resId = mLargeIcons[index];
        else {
            // The method logs at error level and falls back instead of throwing, so a bad code
            // from the caller shows only in the log and in the returned value.
            Log.e(LOG_TAG, "Large weather icon not found: " + weatherName);

            // A drawable loader given -1 will not find a resource, so callers need to test for
            // this value first.
            resId = -1;
        }

        // Both paths meet at this single return, with resId set on each branch.
        return resId;
    }

    // Returns -1 when the weather name is unknown
    public int getSmallIconId(String weatherName) {
        // This is the same lookup against the same list as the large getter, so a code yields the
        // same index in both methods. Only the table that is read differs.
        int index = WEATHER_NAME_LIST.indexOf(weatherName);

        int resId;

        // This applies the same two bounds as the large getter, checked against the small table's
        // own length.
        if (index >= 0 && index < mSmallIcons.length)
            resId = mSmallIcons[index];
        else {
            // "Small" in the message tells the log reader which size failed for the code.
            Log.e(LOG_TAG, "Small weather icon not found: " + weatherName);

            // This is the same -1 sentinel as the large getter, so callers can handle both results
            // alike.
            resId = -1;
        }

        return resId;
    }

}
