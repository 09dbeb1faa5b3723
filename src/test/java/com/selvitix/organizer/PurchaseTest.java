/*
 * Checks the paid parts of the widget against the store service PlayBillingService and against a
 * package whose lastUpdateTime each test sets. Each test builds a fresh configure screen for a new
 * 4x3 widget. It reads plugin picker rows and theme grid cells from that screen, and taps them or
 * the buy button. The results come back as dialogs, toasts, started intents, analytics hits and a
 * shared preference. AsyncTask work runs inline and the main looper is idled after each screen is
 * built, but the store's inventory arrives off the main thread, so awaitPrice must run before any
 * assertion that depends on the store's answer.
 */
package com.selvitix.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.selvitix.organizer.theme.Theme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import host.billing.PlayBillingService;
import host.device.Device;

/** Trial and purchase: the 7-day trial, the locks after it, and buying the extra pack from the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * pickerRow uses these as child indexes of the picker's list, so changing the order of that
     * list moves them.
     */
    private static final int GMAIL = 6, CALENDAR = 3; // rows of the plugin picker (plugins_prefixes)

    /**
     * Set again before every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask body on the calling thread, so idling the main looper is enough for
        // task results to land.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
    }

    @Test
    public void trialCountsFromInstallTimeThenPaidPluginsAndThemesLock() {
        // The store is installed before the screen is built, so the screen's inventory query finds
        // both products.
        openStore();
        // Two days and one hour back leaves 7 − 2.04 ≈ 4.96 days, which is shown as 4, so partial
        // days are dropped. Only lastUpdateTime moves, so the trial is measured from it.
        updatedAgo(2 * DAY + 60 * 60 * 1000);
        Activity config = configure();
        View gmail = pickerRow(config, GMAIL);
        assertEquals("Trial period: 4 days left", text(gmail, R.id.spinner_value));
        assertEquals("Trial period: 4 days left", text(themeCell(config, Theme.SKETCH_BLACK), R.id.tv_theme_name));
        // During the trial the paid plugin's row acts like a free one: tapping it sets the
        // picker's result to the gmail prefix with tab index #0.
        gmail.findViewById(R.id.spinner).performClick();
        assertEquals("gmail#0", shadowOf(list(gmail)).getResultIntent().getStringExtra("tab_plugin_prefix_available"));

        // Eight days back is past the 7-day trial. The price is awaited before the locks are read,
        // so the screen has the store's answer.
        updatedAgo(8 * DAY);
        config = configure();
        awaitPrice(config);
        View locked = pickerRow(config, GMAIL);
        assertEquals(app.getString(R.string.buy_extra_pack_to_unlock_this_plugin), text(locked, R.id.spinner_value));
        locked.findViewById(R.id.spinner).performClick();
        assertEquals(app.getString(R.string.buy_extra_pack_to_unlock_this_plugin),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A free plugin's row shows no lock text.
        assertEquals("", text(pickerRow(config, CALENDAR), R.id.spinner_value));
        View theme = themeCell(config, Theme.SKETCH_BLACK);
        // The paid theme cell is disabled and shows the unlock text in place of its name, while
        // the free BLACK theme stays enabled.
        assertFalse(theme.isEnabled());
        assertEquals(app.getString(R.string.buy_extra_pack_to_unlock), text(theme, R.id.tv_theme_name));
        assertTrue(themeCell(config, Theme.BLACK).isEnabled());
        // Tapping the disabled theme opens a buy dialog whose button carries the price given in
        // openStore.
        tapTheme(config, Theme.SKETCH_BLACK);
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buy extra pack US$2.99", text(buy.getWindow().getDecorView(), R.id.buy_button_inapp));

        updatedAgo(-DAY); // an update time in the future counts as expired
        assertFalse(themeCell(configure(), Theme.SKETCH_BLACK).isEnabled());
    }

    @Test
    public void buyingTheExtraPackGoesToTheStoreWhoseScreenDoesNotComplete() {
        openStore();
        Activity config = configure();
        awaitPrice(config);
        // The button shows the store price only after awaitPrice has seen the answer.
        Button buy = (Button) config.findViewById(R.id.buy_button_inapp);
        assertEquals("Buy extra pack US$2.99", buy.getText().toString());
        assertEquals(View.VISIBLE, config.findViewById(R.id.in_app).getVisibility());

        // Hits are counted before the click, so index hits is the first hit this click sends.
        int hits = EasyTracker.getInstance(app).getSentHits().size();
        buy.performClick();
        List<Map<String, String>> sent = EasyTracker.getInstance(app).getSentHits();
        assertEquals("purchase_started", sent.get(hits).get("&ea"));
        // The purchase runs through a store screen started for a result, with action
        // ACTION_PURCHASE and the extra_pack sku.
        Intent screen = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(PlayBillingService.ACTION_PURCHASE, screen.getAction());
        assertEquals("extra_pack", screen.getStringExtra("sku"));

        buy.performClick(); // the store's screen is still open
        assertEquals(app.getString(R.string.you_need_to_wait_until_payment_process_will_be_finished),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is unlocked while the purchase is pending.
        assertFalse(OfficeWidgetConfiguration.advancedMode);

        shadowOf(config).receiveResult(screen, Activity.RESULT_CANCELED, new Intent()); // the user leaves it
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_purchasing)));
        // getBoolean defaults to true here, so reading false proves the preference was written as
        // false rather than left absent.
        assertFalse(app.getSharedPreferences("OrganizerAdvPrefs", 0).getBoolean("advancedOption", true));
    }

    @Test
    public void anOwnedItemUnlocksOnlyWhenItsSignatureVerifies() throws Exception {
        openStore();
        // own marks an item as owned in the store; full_mode was listed as a subscription in
        // openStore.
        PlayBillingService.own("full_mode");
        Activity config = configure();
        awaitPrice(config); // the placeholder key verifies no purchase: still unpaid
        assertFalse(OfficeWidgetConfiguration.advancedMode);
        assertEquals(View.VISIBLE, config.findViewById(R.id.in_app).getVisibility());

        config.findViewById(R.id.buy_button_inapp).performClick();
        Intent screen = shadowOf(config).getNextStartedActivityForResult().intent;
        // own also returns an intent, which is used here as the purchase screen's result data.
        shadowOf(config).receiveResult(screen, Activity.RESULT_OK, PlayBillingService.own("extra_pack"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("verification failed"));
        assertFalse(OfficeWidgetConfiguration.advancedMode);
        // The paid theme stays disabled after the failed verification.
        assertFalse(themeCell(config, Theme.NEON_PURPLE).isEnabled());
    }

    @Test
    public void withoutTheStoreTheBuyButtonReportsAnError() {
        // openStore is not called, so no store is installed.
        Activity config = configure();
        config.findViewById(R.id.buy_button_inapp).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith(app.getString(R.string.error_purchasing)));
        // The error dialog shows instead of a purchase screen, so no activity is started.
        assertNull(shadowOf(config).getNextStartedActivityForResult());
    }

    /** The Play Store sells the app's two products; it owns nothing for the user. */
    private void openStore() {
        // The arguments come in triples of sku, item type and price.
        PlayBillingService.install(app, "extra_pack", "inapp", "US$2.99", "full_mode", "subs", "US$0.99");
    }

    /** The configure screen of a new 4x3 widget, set up and idle. */
    private Activity configure() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget gives a new id on each call, so every configure() works on a fresh widget.
        int id = widgets.createWidget(OfficeWidgetProvider.class, R.layout.loading_square);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup takes the activity through create, start, resume and visible; idle then drains
        // what the screen posted.
        Activity activity = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class, intent).setup().get();
        idle();
        return activity;
    }

    private void updatedAgo(long millis) {
        // Only lastUpdateTime changes; a negative millis puts it in the future.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis() - millis;
    }

    /** Taps "add tab" and returns row n of the plugin picker it opens. */
    private static View pickerRow(Activity config, int n) {
        config.findViewById(R.id.tab_add_spinner).performClick();
        // Each call taps "add tab" again and builds a new picker, so rows are never read from an
        // earlier picker.
        Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(ListPlugins.class, picker).setup().get();
        return ((ViewGroup) list.findViewById(R.id.viewWidgetConfig)).getChildAt(n);
    }

    /**
     * The row's context is the ListPlugins activity that built it, whose result intent the test
     * reads.
     */
    private static Activity list(View row) {
        return (Activity) row.getContext();
    }

    private static void tapTheme(Activity config, Theme theme) {
        // Cells are matched by adapter item id against Theme.getId, not by position, and a newly
        // built view is passed with the click.
        GridView grid = (GridView) config.findViewById(R.id.gv_themes);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == theme.getId()) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, theme.getId());
            }
        }
    }

    private static View themeCell(Activity config, Theme theme) {
        // The returned view is built by getView with no view to reuse, so its enabled state and
        // text are what the adapter produces now. The method throws with the theme if no item has
        // its id.
        GridView grid = (GridView) config.findViewById(R.id.gv_themes);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == theme.getId()) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        throw new AssertionError(theme);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the store's answer (the inventory is queried on a background thread). */
    private static void awaitPrice(Activity config) {
        // Polls up to 400 times with 5 ms pauses, about two seconds plus idling. It returns either
        // way, so a missing price shows up in the assertion that follows.
        for (int i = 0; i < 400 && !((Button) config.findViewById(R.id.buy_button_inapp)).getText().toString()
                .endsWith("$2.99"); i++) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        // Runs every task due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
