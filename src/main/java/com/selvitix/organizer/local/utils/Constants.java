/*
 * Holds app-wide constants: limits for rows, tabs, contacts and unread counts; event names, keys
 * and custom-dimension indexes used by AnalyticsUtils; and codes for text size and clock theme.
 * MAX_ROWS is the only value computed at class load, set once in the static block from the
 * platform version.
 */
package com.selvitix.organizer.local.utils;

import android.os.Build;

import java.util.Locale;

public final class Constants {

    /**
     * A compile-time false constant, so branches guarded by it can be dropped by the compiler.
     */
    public static final boolean DEBUG = false;

    public static final class Contacts {
        public static final int MAX_CONTACTS_COUNT_FREE_MODE = 15;
        public static final int DEFAULT_CONTACTS_COUNT = 15;
    }

    public static final class Analytics {
        /**
         * Category used for every hit sent by logDefaultEvent.
         */
        public static final String CATEGORY_NAME = "data_about_widget";

        public static final String EVENT_CONFIG_SAVED = "config_saved";
        public static final String EVENT_ALIVE_PING = "alive_ping";
        public static final String EVENT_PURCHASE_STARTED = "purchase_started";
        public static final String EVENT_PURCHASE_FINISHED = "purchase_finished";

        /**
         * Indexes passed to Fields.customDimension in AnalyticsUtils.addWidgetParams. The range 1
         * to 4 holds widget details, and shown tabs start at PARAM_PLUGIN.
         */
        public static final int PARAM_WIDGET_TYPE = 1;
        public static final int PARAM_LANGUAGE = 2;
        public static final int PARAM_THEME = 3;
        public static final int PARAM_ADVANCED_MODE = 4;
        /**
         * Tab i goes to dimension PARAM_PLUGIN + i, so with at most PARAM_PLUGIN_MAX_COUNT tabs,
         * they fill dimensions 5 to 10, clear of 1 to 4.
         */
        public static int PARAM_PLUGIN = 5;
        public static final int PARAM_PLUGIN_MAX_COUNT = 6;

        /**
         * Values reported for the widget type dimension; the x1 value is chosen when the provider
         * recognises the widget as x1.
         */
        public static final String PARAM_WIDGET_TYPE_X1 = "4x1";
        public static final String PARAM_WIDGET_TYPE_NORMAL = "normal";
        public static final String PARAM_PURCHASE_SUCCESS = "purchase_success";
        public static final String PARAM_PURCHASE_RESULT = "purchase_success";
    }

    public static final int MAX_ROWS_X1 = 4;
    public static final int UNREAD_TIME_POP3 = 3600000;

    public static final String EXTRA_INSTANCE_NUMBER = "instance_number";
    public static final int TEXT_SIZE_NORMAL = 0;
    public static final int TEXT_SIZE_LARGE = 1;
    public static final int NOKIA_INDICATOR_SCALE = 7; // Nokia indicator
    public static final int THEME_CLOCK_REGULAR = 0;
    public static final int THEME_CLOCK_ELECTRON = 1;

    public static final Locale[] ARABIC_LOCALES = { Locale.CHINA,
            Locale.CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.TAIWAN,
            Locale.TRADITIONAL_CHINESE, Locale.JAPAN, Locale.JAPANESE,
            Locale.KOREA, Locale.KOREAN, Locale.PRC, new Locale("tr", "TR"),
            new Locale("tr"), new Locale("th"), new Locale("tr", "TH"),
            new Locale("hi"), new Locale("hi", "IN"), new Locale("ar"),
            new Locale("ar", "EG"),
            new Locale("ar", "IL") };

    /**
     * Not final because the static block assigns it: 30 rows on Jelly Bean and later, 17 rows
     * before that.
     */
    public static int MAX_ROWS;
    public static final int MAX_TAB_BUTTONS = 12;
    public static final int MAX_COUNT_UNREAD_MSG = 99;
    public static final int MAX_TAB_ON_LOCK_SCREEN = 8;

    // one day in milliseconds
    public static final long STATISTICS_ALIVE_PING_INTERVAL = 86400000L;
    public static final int STATISTICS_ALIVE_PING_START_HOUR = 4;

    public static final class IconsMark {
        public static final String ACTIVE_COLOR = "active_color";

        public static final String CALL_BACK_COLOR = "call_back_color";
        public static final String CALL_BACK_COLOR_ACTIVE = "call_back_color_active";
        public static final String MARK_LISTDATA = "mark_listdata";
        public static final String MARK_LISTDATA_ACTIVE = "mark_listdata_active";

    }

    public static final int MAX_TAB_COUNT_VERTICAL_PORTRAIT = 5;
    public static final int MAX_TAB_COUNT_HORIZONTAL_PORTRAIT = 6;
    public static final int MAX_TAB_COUNT_VERTICAL_LANDSCAPE = 4;
    public static final int MAX_TAB_COUNT_HORIZONTAL_LANDSCAPE = 8;

    static {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            MAX_ROWS = 30;
        } else {
            MAX_ROWS = 17;
        }
    }

}
