/*
 * Shows a transparent popup activity with a scrollable strip of plugin tabs for one home-screen
 * widget, placed next to the widget's on-screen bounds. On a first open, or after the orientation
 * has changed, onResume inflates the layout and LoadAsyncIcons builds one tab per shown plugin
 * plus a trailing settings tab. The finished root view is then stored in the shared
 * CacheViewProvider. Later opens reattach that cached tree and only rerun
 * SetNotificationAndListeners, which refreshes badges and dynamic icons and wires clicks that send
 * control intents to OfficeWidgetProvider. Both paths run the ordering logic in setLayoutParams
 * after layout, and a time receiver redraws clock tabs in the cached tree while the activity is
 * resumed.
 */
package com.selvitix.organizer.local.utils.fullpluginslist;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.theme.Theme;
import com.selvitix.organizer.theme.ThemeEngine;
import com.crashlytics.android.Crashlytics;

public class FullPluginsListActivity extends Activity {
    private static final String TAG = FullPluginsListActivity.class.getSimpleName();

    /**
     * Static so the receiver and the async tasks share one cache across activity instances; it is
     * assigned in onCreate before onResume reads it.
     */
    public static CacheViewProvider cacheProvider;
    LinearLayout fullPluginsListLayout;



    private int fadeInAnimation = R.anim.push_down_in;
    private int fadeOutAnimation = R.anim.push_down_out;
    private int mAppWidgetId;
    /**
     * Screen rectangle of the launching widget, taken from the intent's source bounds; every
     * margin in setLayoutParams is computed from it.
     */
    private Rect bounds;
    private LinearLayout container;
    /**
     * Tab layout resource chosen by initLayout, either the bottom or the side variant, so tabs
     * match the scroll direction.
     */
    private int layoutForInflate;
    private int padding;
    private boolean isStatusBarOnTop;
    /**
     * Status bar height in pixels, recomputed on each resume and subtracted from margins only when
     * isStatusBarOnTop is true.
     */
    private static int statusBar;
    private FrameLayout scrollView;
    /**
     * Orientation the cached tree was built for; it is static so that a new activity instance can
     * tell whether the cache still fits the screen.
     */
    public static int screenOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        Bundle extras = getIntent().getExtras();

        // The same enter and exit animation pair is applied on every close path below, so opening
        // and closing look symmetric.
        overridePendingTransition(fadeInAnimation, fadeOutAnimation);
        cacheProvider = CacheViewProvider.getInstance(this);

        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            finish();
        }
        bounds = getIntent().getSourceBounds();

        //make this activity transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //get screen parameters
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Offset added to the widget's edge when aligning the popup, letting the strip reach
        // slightly past that edge.
        padding = getResources().getDimensionPixelSize(
                R.dimen.padding_more_buttons);
    }

    @Override
    protected void onResume() {
        super.onResume();
        statusBar = getStatusBarHeight(this);

        final State widgetState = State.getState(this, mAppWidgetId);
        Theme theme = widgetState.getTheme();
        // The tree is rebuilt when nothing is cached for this widget or when the current
        // orientation differs from the one the cached tree was built in; otherwise the cached
        // views are reused.
        if(cacheProvider.getCache(mAppWidgetId)==null ||
                screenOrientation != getResources().getConfiguration().orientation){
            setContentView(R.layout.full_plugins_list_activity);
            // Recorded right after inflating so that later resumes in the same orientation take
            // the cached branch.
            screenOrientation = getResources().getConfiguration().orientation;
            ThemeEngine themeEngine = ThemeEngine.getInstance();

            initLayout(widgetState, getWindow().getDecorView());

            try {
                int[] backgroundSelected = themeEngine.tabres_all[widgetState.getButttonsPosition().getID()];
                // Tabs are inflated and given icons in doInBackground and added to the container
                // one by one in onProgressUpdate; caching, listeners and positioning happen in
                // onPostExecute.
                new LoadAsyncIcons(widgetState, theme, container, layoutForInflate, themeEngine, backgroundSelected[1]).execute();
            } catch (NullPointerException ignore) {
            }
        } else {
            ViewGroup cache = cacheProvider.getCache(mAppWidgetId);
            // A view can have only one parent, and the cached tree may still be attached to an
            // earlier instance's content frame, so that parent is emptied before setContentView
            // attaches the tree here.
            ViewGroup viewGroup = (ViewGroup) cache.getParent();
            viewGroup.removeAllViews();
            setContentView(cacheProvider.getCache(mAppWidgetId));
            // container and scrollView are looked up inside the cached tree itself, because it has
            // not yet been laid out in this window.
            initLayout(widgetState, cache);
            // Listeners are set again because the old ones call finish on the activity instance
            // that created them.
            new SetNotificationAndListeners(widgetState, container).execute();
        }
        // Runs on both branches, so a theme change is applied to a cached tree as well.
        container.setBackgroundResource(theme.getBackgroundPluginsActivity(widgetState));

        fullPluginsListLayout = (LinearLayout) findViewById(R.id.fullPluginsListLayout);
        // Posted so it runs after layout, when the container's measured width and height and the
        // content view's top offset are known.
        fullPluginsListLayout.post(new Runnable() {
            @Override
            public void run() {
                isStatusBarOnTop = isStatusBarOnTopInit(getWindow());
                LinearLayout.LayoutParams params = setLayoutParams(widgetState);
                scrollView.setLayoutParams(params);
            }
        });
        scrollView.setVisibility(View.VISIBLE);
        // Taps on the root layout outside the tabs close the popup; tab clicks are handled by each
        // tab's own listener.
        fullPluginsListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(fadeInAnimation, fadeOutAnimation);
            }
        });

        IntentFilter timeChangeIntentFilter = new IntentFilter();
        timeChangeIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        // Registered on each resume and paired with unregisterReceiver in onPause, so clock
        // redraws only happen while the popup is in front.
        registerReceiver(timeChangedReceiver, timeChangeIntentFilter);
    }

    /**
     * The view argument is the root to search, either the decor view after inflating or the cached
     * tree; the buttons position decides between the horizontal and vertical variants.
     */
    private void initLayout(State widgetState, View findViewById) {
        if (widgetState.getButttonsPosition() == State.ButtonsPosition.BOTTOM) {
            layoutForInflate = R.layout.tab_buttons_linear_layout_bottom;
            container = (LinearLayout) findViewById.findViewById(R.id.containerHorizontal);
            scrollView = (HorizontalScrollView) findViewById.findViewById(R.id.listScrollHorizontal);
        } else {
            layoutForInflate = R.layout.tab_buttons_linear_layout_side;
            container = (LinearLayout) findViewById.findViewById(R.id.containerVertical);
            scrollView = (ScrollView) findViewById.findViewById(R.id.listScrollVertical);
        }
    }

    /**
     * Passes the container's length along the scroll axis: width for a bottom strip, height for a
     * side strip.
     */
    private LinearLayout.LayoutParams setLayoutParams(State widgetState) {
        LinearLayout.LayoutParams params;
        if (widgetState.getButttonsPosition() == State.ButtonsPosition.BOTTOM) {
            params = setLayoutParams(widgetState, container.getMeasuredWidth());
        } else {
            params = setLayoutParams(widgetState, container.getMeasuredHeight());
        }
        return params;
    }

    /**
     * Bottom strip: the top margin is the widget's bottom edge minus a fixed strip height, and the
     * strip's right edge is placed at bounds.left + padding. For example, left 300, padding 20 and
     * width 200 give a leftMargin of 120 and a width of 200. With width 400 the strip would not
     * fit, so the width becomes 320 with margin 0 and the strip scrolls. Side strip: the bottom
     * edge is aligned at bounds.top + padding in the same way. For example, top 500, padding 20,
     * height 300 and status bar 50 give a margin of 170 when the bar is on top, otherwise 220.
     */
    private LinearLayout.LayoutParams setLayoutParams(State widgetState, int measuredSize) {
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (widgetState.getButttonsPosition() == State.ButtonsPosition.BOTTOM) {
            params.topMargin = bounds.bottom - getResources().getDimensionPixelSize(R.dimen.full_plugin_list_bottom_height);

            if (isStatusBarOnTop) {
                params.topMargin -= statusBar;
            }
            ((HorizontalScrollView) scrollView).setFillViewport(true);
            if (bounds.left + padding - measuredSize > 0) {
                params.width = measuredSize;
                params.leftMargin = bounds.left + padding - measuredSize;
            } else {
                params.width = bounds.left + padding;
                params.leftMargin = 0;
            }
        } else {
            // The fit test always subtracts the status bar height, even when the bar does not
            // offset the content, so a strip near the top edge falls back to the clamped height
            // sooner.
            if (bounds.top + padding - measuredSize - statusBar > 0) {
                params.height = measuredSize;
                if (isStatusBarOnTop)
                    params.topMargin = bounds.top+padding-measuredSize-statusBar;
                else
                    params.topMargin = bounds.top+padding-measuredSize;
            } else {
                if (isStatusBarOnTop) {
                    params.height = bounds.top+padding-statusBar;
                } else {
                    params.height = bounds.top+padding;
                }
                params.topMargin = 0;
            }

            // The side strip starts at the widget's left edge.
            params.leftMargin = bounds.left;
        }
        return params;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup is closed rather than laid out again; the next open rebuilds the tree because
        // screenOrientation no longer matches.
        finish();
        overridePendingTransition(fadeInAnimation, fadeOutAnimation);
    }

    /**
     * Calendar and clock tabs get their icons redrawn and show no badge, while other tabs show the
     * count that State holds for their index. Badge views are found by resource name plus idx,
     * which is "" here; getIdentifier returns 0 for a name that does not exist, and the show
     * branch then skips the badge. Counts above 99 appear as "99+", so 150 shows "99+" and 7 shows
     * "7".
     */
    private void getPluginsNotifies(View tabWrapper, String plugin, int index, String idx, State state) {

        int numberOfNotifies = 0;
        if (plugin.contains("calendar")){
            changeCalendarIcon(state.getTheme(), tabWrapper);
        } else if (!plugin.contains("clock")){
            numberOfNotifies = state.getNotifiesOfTab(index);
        } else {
            changeClockIcon(state, tabWrapper);
        }

        int warn_bg = getResources().getIdentifier("btn_warn_bg" + idx, "id",
                getPackageName());
        int warn = getResources().getIdentifier("btn_warn" + idx, "id",
                getPackageName());

        if ( numberOfNotifies != 0) {

            int notificationBgId = R.drawable.red_circle;
            // The NOKIA theme uses its own badge background instead of the red circle.
            if(state.theme==Theme.NOKIA.getId()){
                notificationBgId = R.drawable.nokia_notification_bg;
            }

            if (warn != 0 && warn_bg != 0) {
                ((TextView) tabWrapper.findViewById(warn)).setText(numberOfNotifies > 99 ? "99+"
                        : "" + (numberOfNotifies));
                tabWrapper.findViewById(warn_bg).setVisibility(View.VISIBLE);
                ((ImageView) tabWrapper.findViewById(warn_bg)).setImageResource(notificationBgId);
                tabWrapper.findViewById(warn).setVisibility(View.VISIBLE);
            }

        } else {
            tabWrapper.findViewById(warn_bg).setVisibility(View.INVISIBLE);
            tabWrapper.findViewById(warn).setVisibility(View.INVISIBLE);
        }
    }

    private void changeClockIcon(State state, View tabWrapper){
        Theme theme = state.getTheme();
        // The theme supplies the bitmap, so each call reflects the current time; the time receiver
        // relies on this.
        Bitmap clockIcon = theme.getClockIcon(this);
        ImageView back = (ImageView) tabWrapper.findViewById(R.id.btn_background);
        back.setImageBitmap(clockIcon);
    }

    private void changeCalendarIcon(Theme theme, View tabWrapper){
        Bitmap calendarIcon = theme.getCalendarIcon(getApplicationContext());
        ((ImageView)tabWrapper.findViewById(R.id.btn_background)).setImageBitmap(calendarIcon);
    }



    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * id is not found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A content view starting below the window's top means something, normally the status bar,
     * takes space above it. The check is only meaningful after layout, which is why the callers
     * run it from a posted Runnable.
     */
    public static boolean isStatusBarOnTopInit(Window window) {
        int statusBarHeight = 0;
        if (window.findViewById(android.R.id.content) != null) {
            statusBarHeight = window.findViewById(android.R.id.content).getTop();
        }
        return (statusBarHeight != 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity; the explicit calls are there to apply
        // the closing animation.
        finish();
        overridePendingTransition(fadeInAnimation, fadeOutAnimation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(timeChangedReceiver);
    }

    /**
     * On each tick or time change, the clock tabs are redrawn inside the cached tree. This depends
     * on the container's children being in the same order as getShowTabs, which LoadAsyncIcons
     * guarantees by adding tabs in that order. The inner container is found by the id of this
     * activity's container, so the cached copy is updated even when it is not the tree being
     * shown.
     */
    private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            State state = State.getState(context, mAppWidgetId);
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                    action.equals(Intent.ACTION_TIME_TICK)) {
                ViewGroup view = cacheProvider.getCache(mAppWidgetId);
                if (view != null) {
                    LinearLayout containers = (LinearLayout) view.findViewById(container.getId());
                    for (int i = 0; i < state.getShowTabs().length; i++) {
                        if (state.getShowTabs()[i].contains("clock")) {
                            View tab = containers.getChildAt(i);
                            changeClockIcon(state, tab);
                        }
                    }
                }
            }
        }
    };

    /**
     * The loop only reads the children and publishes each one with its position; all view changes
     * happen in onProgressUpdate on the main thread. The last child is always the settings tab
     * added by LoadAsyncIcons, so it is published with the sentinel -1 rather than a tab index.
     */
    private class SetNotificationAndListeners extends AsyncTask<Void, ViewAndIndex, Void>{

        private State widgetState;
        private LinearLayout ll;
        private int SETTINGS_BUTTON_INDEX = -1;

        private SetNotificationAndListeners(State widgetState, LinearLayout ll) {
            this.widgetState = widgetState;
            this.ll = ll;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < ll.getChildCount(); i++) {
                if (i == ll.getChildCount()-1) {
                    publishProgress(new ViewAndIndex(ll.getChildAt(i), SETTINGS_BUTTON_INDEX));
                } else {
                    publishProgress(new ViewAndIndex(ll.getChildAt(i), i));
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final ViewAndIndex... child) {
            super.onProgressUpdate(child);
            final int index = child[0].index;
            // The settings tab has no entry in getShowTabs, so it gets no badge or icon refresh.
            if (index != SETTINGS_BUTTON_INDEX) {
                getPluginsNotifies(child[0].view,  widgetState.getShowTabs()[index],
                        index, "", widgetState);
            }

            child[0].view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (index != SETTINGS_BUTTON_INDEX) {
                            // Sends the "active_" action named after the plugin through
                            // OfficeWidgetProvider for this widget id, and the settings tab sends
                            // the open-config action instead. The popup closes in every case,
                            // including when the PendingIntent was cancelled and only logged.
                            OfficeWidgetProvider.makeControlPendingIntent(
                                    getApplicationContext(),
                                    "active_" + widgetState.getShowTabs()[index], mAppWidgetId)
                                    .send();
                        } else {
                            OfficeWidgetProvider.makeControlPendingIntent(
                                    getApplicationContext(),
                                    "com.selvitix.organizer.OPEN_CONFIG_ACTIVITY",
                                    mAppWidgetId).send();
                        }
                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }

                    finish();
                    overridePendingTransition(fadeInAnimation, fadeOutAnimation);
                }
            });
        }
    }

    /**
     * Carries a tab view and its index through publishProgress, which accepts only one progress
     * type.
     */
    private class ViewAndIndex{
        View view;
        int index;

        private ViewAndIndex(View view, int index) {
            this.view = view;
            this.index = index;
        }
    }

    /**
     * The themeEngine and backgroundSelected arguments are accepted but not kept. container and
     * layoutForInflate are copies taken at start, so a later initLayout call does not affect a
     * running task.
     */
    private class LoadAsyncIcons extends AsyncTask<Void, RelativeLayout, Void> {

        private State widgetState;
        private Theme theme;
        private LinearLayout container;
        private int layoutForInflate;

        private LoadAsyncIcons(State widgetState, Theme theme, LinearLayout container,
                               int layoutForInflate,
                               ThemeEngine themeEngine, int backgroundSelected) {
            this.widgetState = widgetState;
            this.theme = theme;
            this.container = container;
            this.layoutForInflate = layoutForInflate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < widgetState.getShowTabs().length; i++) {
                // Inflated without a parent; the tab is attached only when onProgressUpdate adds
                // it to the container on the main thread.
                RelativeLayout tabWrapper = (RelativeLayout) li.inflate(
                        layoutForInflate, null);

                if (widgetState.getShowTabs()[i].contains("calendar")) {
                    changeCalendarIcon(theme, tabWrapper);
                } else if (widgetState.getShowTabs()[i].contains("clock")){
                    Bitmap clockIcon = theme.getClockIcon(getApplicationContext());
                    ((ImageView)tabWrapper.findViewById(R.id.btn_background)).setImageBitmap(clockIcon);
                } else {
                    // The icon is found by locating the plugin's prefix in the plugins_prefixes
                    // array and using that position in the theme's icon array. The image level
                    // then selects the variant for the plugin's instance number.
                    TypedArray typedArray = widgetState.getTheme().getIconsArray(getResources());
                    String pluginPrefix = Utils.getPluginPrefix(widgetState.getShowTabs()[i]);
                    int pluginIndex = Utils.indexOf(getResources().getStringArray(
                            R.array.plugins_prefixes), pluginPrefix);
                    int imageResId = typedArray.getResourceId(pluginIndex, 0);
                    // Recycled right after its single read, because a new array is fetched for
                    // each tab.
                    typedArray.recycle();
                    ((ImageView) tabWrapper.findViewById(R.id.btn_background))
                            .setImageResource(imageResId);
                    ((ImageView) tabWrapper.findViewById(R.id.btn_background))
                            .setImageLevel(Utils.getPluginInstanceNumber(widgetState.getShowTabs()[i]));
                }
                tabWrapper.setVisibility(View.VISIBLE);
                publishProgress(tabWrapper);
            }

            // Published after all plugin tabs so that the settings tab is always the last child,
            // which is what SetNotificationAndListeners checks for.
            publishProgress(setSettingsIcon(li));
            return null;
        }

        private RelativeLayout setSettingsIcon(LayoutInflater li) {
            RelativeLayout tabWrapper = (RelativeLayout) li
                        .inflate(layoutForInflate, null);
            ((ImageView) tabWrapper
                    .findViewById(R.id.btn_background))
                    .setImageResource(theme.getBigSettingsIcon());
            tabWrapper.setVisibility(View.VISIBLE);
            return tabWrapper;
        }

        @Override
        protected void onProgressUpdate(RelativeLayout... values) {
            super.onProgressUpdate(values);
            container.addView(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The whole popup root is cached, not just the container, so a later open can pass it
            // straight to setContentView.
            final ViewGroup cache = (ViewGroup) FullPluginsListActivity.this.findViewById(R.id.fullPluginsListLayout);
            cacheProvider.addCache(mAppWidgetId, cache);
            new SetNotificationAndListeners(widgetState, FullPluginsListActivity.this.container).execute();
            fullPluginsListLayout = (LinearLayout) findViewById(R.id.fullPluginsListLayout);
            // Positioning is done here and not only in onResume, because tabs added by this task
            // change the container's measured size.
            fullPluginsListLayout.post(new Runnable() {
                @Override
                public void run() {
                    isStatusBarOnTop = isStatusBarOnTopInit(getWindow());
                    LinearLayout.LayoutParams params = setLayoutParams(widgetState);
                    scrollView.setLayoutParams(params);
                }
            });
        }
    }
}
