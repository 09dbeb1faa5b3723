package com.selvitix.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.billing.PlayBillingService;
import host.device.Device;

/**
 * The start: runs the app in Robolectric, its host here, the way a phone does. It opens the launcher activity, places one
 * widget of each provider, opens and saves each widget's configure screen, delivers APPWIDGET_UPDATE, lets the background
 * work finish, binds the widgets' list services as a launcher would, prints each widget's tabs and rows and writes a PNG
 * of each widget and screen to target/start/. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File OUT = new File("target/start");

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OUT.mkdirs();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
        PlayBillingService.install(app, "extra_pack", "inapp", "US$2.99", "full_mode", "subs", "US$0.99");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        screen("launcher", launcher);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        Class<?>[] providers = {OfficeWidgetProvider.class, OfficeWidgetProvider_4x2.class,
                OfficeWidgetProvider_4x1.class, OfficeWidgetProviderLockScreen.class};
        List<Integer> ids = new ArrayList<>();
        for (Class<?> provider : providers) {
            int id = widgets.createWidget((Class<? extends AppWidgetProvider>) provider, R.layout.loading_square);
            ids.add(id);
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(configureActivity(app, provider))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Activity config = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(configure.getComponent().getClassName()), configure).setup().get();
            idle();
            screen("configure_" + provider.getSimpleName(), config);
            config.findViewById(R.id.save_button).performClick();
            idle();
        }

        for (Class<?> provider : providers) {
            int[] providerIds = manager.getAppWidgetIds(new ComponentName(app, provider));
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(app, provider))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, providerIds));
        }
        idle();

        for (int i = 0; i < providers.length; i++) {
            int id = ids.get(i);
            String[] tabs = State.getState(app, id).getShowTabs();
            System.out.println("Widget " + providers[i].getSimpleName() + " #" + id + ", tabs " + Arrays.toString(tabs));
            draw(widgets.getViewFor(id), "widget_" + providers[i].getSimpleName(), 1080,
                    providers[i] == OfficeWidgetProvider_4x1.class ? 300 : 900);
            for (int tab = 0; tab < tabs.length; tab++) {
                List<View> buttons = new ArrayList<>();
                for (int buttonId : new int[] {R.id.tab_for_button, R.id.tab_0, R.id.tab_1, R.id.tab_2}) {
                    find(widgets.getViewFor(id), buttonId, buttons);
                }
                if (tab < buttons.size()) {
                    buttons.get(tab).performClick(); // the user taps the tab
                    idle();
                }
                System.out.println("  tab " + tabs[tab] + ":");
                bindLists(widgets.getViewFor(id), "    ");
            }
        }
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id && view.isClickable()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The configure activity that the provider's widget info names. */
    private static ComponentName configureActivity(Context app, Class<?> provider) throws Exception {
        ActivityInfo info = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider),
                PackageManager.GET_META_DATA);
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        String name = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        return new ComponentName(app.getPackageName(), name);
    }

    /** Binds each collection view's RemoteViewsService the way a launcher does and prints its rows. */
    private static void bindLists(View view, String indent) throws Exception {
        if (view instanceof AbsListView && view.getVisibility() == View.VISIBLE) {
            Object adapter = ReflectionHelpers.getField(view, "mRemoteAdapter");
            if (adapter != null) {
                Intent intent = ReflectionHelpers.getField(adapter, "mIntent");
                @SuppressWarnings("unchecked")
                RemoteViewsService service = Robolectric.buildService(
                        (Class<RemoteViewsService>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
                RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
                factory.onCreate();
                factory.onDataSetChanged();
                for (int i = 0; i < factory.getCount(); i++) {
                    RemoteViews row = factory.getViewAt(i);
                    System.out.println(indent + "row: " + texts(row.apply(view.getContext(), (ViewGroup) view.getParent())));
                }
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindLists(group.getChildAt(i), indent);
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void screen(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        draw(root, name, 1080, 1920);
    }

    private static void draw(View view, String name, int width, int height) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + new File(OUT, name + ".png"));
    }
}
