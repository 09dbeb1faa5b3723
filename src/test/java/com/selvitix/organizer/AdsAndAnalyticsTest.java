/*
 * Robolectric tests that open the configure screen for a newly created widget and check the banner
 * ad and the Analytics hits that the save button sends. Before each test, setUp runs AsyncTasks
 * inline and installs the Device fake. configure() creates a widget, builds the configure activity
 * for that widget's id and drains the main looper. Hits are counted as a difference from the total
 * read just before a click, so hits sent while the screen opened don't affect the checks.
 */
package com.selvitix.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Map;

import host.device.Device;

/** The AdMob banner while unpaid, and the statistics the configure screen sends to Analytics. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks the screens start run synchronously on the calling thread, so their results
        // exist before any assertion reads views or hits.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
    }

    @Test
    public void unpaidScreenShowsTheBannerAndSavingSendsAnEvent() {
        Activity config = configure();
        ViewGroup banner = (ViewGroup) config.findViewById(R.id.google_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        assertTrue(((AdView) banner.getChildAt(0)).isLoaded());

        // Counting before the click lets the test demand exactly one new hit from saving.
        int hits = EasyTracker.getInstance(app).getSentHits().size();
        config.findViewById(R.id.save_button).performClick();
        List<Map<String, String>> sent = EasyTracker.getInstance(app).getSentHits();
        assertEquals(hits + 1, sent.size());
        // The new hit sits at index hits, one past the end of the list before the click. Its keys
        // are Analytics parameters: &t is the hit type, &ec the category, &ea the action and &cdN
        // the custom dimensions.
        Map<String, String> hit = sent.get(hits);
        assertEquals("event", hit.get("&t"));
        assertEquals("data_about_widget", hit.get("&ec"));
        assertEquals("config_saved", hit.get("&ea"));
        assertEquals("normal", hit.get("&cd1"));
        assertEquals("false", hit.get("&cd4")); // advanced mode: the extra pack is not owned
        assertEquals("clock#0", hit.get("&cd5"));
        assertEquals("contacts#0", hit.get("&cd9"));
    }

    @Test
    public void untickingStatisticsStopsTheEventsUntilTickedAgain() {
        Activity config = configure();
        config.findViewById(R.id.cb_enable_statistics).performClick();
        int hits = EasyTracker.getInstance(app).getSentHits().size();
        config.findViewById(R.id.save_button).performClick();
        // A screen for a new widget still sends nothing on save, so the unticked choice is stored
        // beyond the screen where it was made.
        config = configure(); // a later screen keeps the choice
        config.findViewById(R.id.save_button).performClick();
        assertEquals(hits, EasyTracker.getInstance(app).getSentHits().size());

        config = configure();
        // Ticking the box again on a later screen brings back exactly one hit per save.
        config.findViewById(R.id.cb_enable_statistics).performClick();
        config.findViewById(R.id.save_button).performClick();
        assertEquals(hits + 1, EasyTracker.getInstance(app).getSentHits().size());
    }

    private Activity configure() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(OfficeWidgetProvider.class,
                R.layout.loading_square);
        Activity activity = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Runs the work the screen posted during setup, so its views are in their final state when
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
