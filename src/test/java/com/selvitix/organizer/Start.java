/*
 * Runs the app end to end and leaves what it produced on stdout and in PNG files; it asserts
 * nothing. The single test installs the device data and the store with both products, then opens
 * the launch activity. For each of four widget providers it places a widget and draws and saves
 * its configure screen. It then broadcasts APPWIDGET_UPDATE once per provider and finally walks
 * each widget's tabs, printing rows and drawing images. The ids list keeps widget ids in the order
 * of providers, and the last loop relies on that when it pairs ids.get(i) with providers[i].
 */
package com.selvitix.organizer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.billing.PlayBillingService;
import host.device.Device;
import host.device.Launcher;

/**
 * The start: runs the app in Robolectric, its host here, the way a phone does. It opens the launcher activity, places one
 * widget of each provider, opens and saves each widget's configure screen, delivers APPWIDGET_UPDATE, lets the background
 * work finish, binds the widgets' list services as the launcher (host.device.Launcher) does, prints each widget's tabs and rows and writes a PNG
 * of each widget and screen to target/start/. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The path is relative to the working directory; mkdirs creates it before any image is
     * written.
     */
    private static final File OUT = new File("target/start");

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OUT.mkdirs();
        // AsyncTask bodies run inline, so Launcher.idle finishes their work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
        PlayBillingService.install(app, "extra_pack", "inapp", "US$2.99", "full_mode", "subs", "US$0.99");

        // The launch activity's class is loaded by name from the resolved intent, so whichever
        // activity is declared as the launcher is the one opened.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        screen("launcher", launcher);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        Class<?>[] providers = {OfficeWidgetProvider.class, OfficeWidgetProvider_4x2.class,
                OfficeWidgetProvider_4x1.class, OfficeWidgetProviderLockScreen.class};
        List<Integer> ids = new ArrayList<>();
        for (Class<?> provider : providers) {
            int id = Launcher.place((Class<? extends AppWidgetProvider>) provider, R.layout.loading_square);
            ids.add(id);
            // The configure screen for that id is drawn before save is tapped, so its PNG shows
            // the screen as first opened.
            Activity config = Launcher.configure((Class<? extends AppWidgetProvider>) provider, id).get();
            screen("configure_" + provider.getSimpleName(), config);
            config.findViewById(R.id.save_button).performClick();
            Launcher.idle();
        }

        for (Class<?> provider : providers) {
            int[] providerIds = manager.getAppWidgetIds(new ComponentName(app, provider));
            // One explicit broadcast per provider carries all of that provider's widget ids, so
            // only that provider receives it.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(app, provider))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, providerIds));
        }
        Launcher.idle();

        for (int i = 0; i < providers.length; i++) {
            int id = ids.get(i);
            String[] tabs = State.getState(app, id).getShowTabs();
            System.out.println("Widget " + providers[i].getSimpleName() + " #" + id + ", tabs " + Arrays.toString(tabs));
            // The 4x1 widget is drawn 300 px tall and the others 900, all 1080 wide.
            draw(Launcher.view(id), "widget_" + providers[i].getSimpleName(), 1080,
                    providers[i] == OfficeWidgetProvider_4x1.class ? 300 : 900);
            for (int tab = 0; tab < tabs.length; tab++) {
                List<View> buttons = new ArrayList<>();
                // Tab buttons are gathered across four id kinds because the layouts use different
                // ids; the tab index then picks from the combined list.
                for (int buttonId : new int[] {R.id.tab_for_button, R.id.tab_0, R.id.tab_1, R.id.tab_2}) {
                    buttons.addAll(Launcher.tabs(id, buttonId));
                }
                // When there are fewer buttons than tabs, nothing is tapped, and the rows of the
                // tab already shown are printed again under this tab's name.
                if (tab < buttons.size()) {
                    buttons.get(tab).performClick(); // the user taps the tab
                    Launcher.idle();
                }
                System.out.println("  tab " + tabs[tab] + ":"); // the rows as a launcher binds the list, else the texts
                for (String row : Launcher.rows(id)) {
                    System.out.println("    " + row);
                }
            }
        }
    }

    private static void screen(String name, Activity activity) throws Exception {
        // The whole window is drawn at 1080 × 1920.
        View root = activity.getWindow().getDecorView();
        draw(root, name, 1080, 1920);
    }

    private static void draw(View view, String name, int width, int height) throws Exception {
        // Exact measure specs force the given size whatever the view's layout params; layout then
        // places the view at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + new File(OUT, name + ".png"));
    }
}
