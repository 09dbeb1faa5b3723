package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the phone's home screen. It places widgets and opens the configure screen their widget info names, taps
 * their views and tab buttons, reads the tabs' badges, binds their collection views' RemoteViewsServices as a launcher
 * does, reads the rows shown and taps a row (the collection's template PendingIntent sent with the row's fill-in intent).
 */
public final class Launcher {
    private Launcher() {
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Places a widget of the provider on the home screen; returns its id. */
    public static int place(Class<? extends AppWidgetProvider> provider, int initialLayout) {
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets().createWidget(provider, initialLayout);
        idle();
        return id;
    }

    /** Opens the configure screen the provider's widget info names, for the widget. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> configure(Class<? extends AppWidgetProvider> provider, int id) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            XmlResourceParser xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider),
                    PackageManager.GET_META_DATA).loadXmlMetaData(app.getPackageManager(),
                    AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            String name = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setClassName(app, name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(name), intent).setup();
            idle();
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Redraws the widget (APPWIDGET_UPDATE to its provider): saving a configure screen does not redraw by itself in
     * Robolectric.
     */
    public static void update(Class<? extends AppWidgetProvider> provider, int appWidgetId) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId}));
        idle();
    }

    /** The widget as the home screen shows it now. */
    public static View view(int appWidgetId) {
        return widgets().getViewFor(appWidgetId);
    }

    /** The visible views with the id, in layout order. */
    public static List<View> find(View view, int id) {
        List<View> found = new ArrayList<>();
        find(view, id, found);
        return found;
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The user taps the index-th visible view with the id. */
    public static void tap(int appWidgetId, int id, int index) {
        find(view(appWidgetId), id).get(index).performClick();
        idle();
    }

    /** The widget's tab buttons: its visible clickable views with the id, in layout order. */
    public static List<View> tabs(int appWidgetId, int id) {
        List<View> tabs = new ArrayList<>();
        for (View tab : find(view(appWidgetId), id)) {
            if (tab.isClickable()) {
                tabs.add(tab);
            }
        }
        return tabs;
    }

    /** The text of the badge (view with the id) on the tab button, "" when hidden. */
    public static String badge(View tab, int id) {
        View badge = tab.findViewById(id);
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    /**
     * The rows the widget shows: its collection's rows as binding the RemoteViewsService gives them, applied in the list,
     * else the children of the visible view with the id (rows the widget adds itself, or a message).
     */
    public static List<View> rowViews(int appWidgetId, int id) {
        List<View> rows = new ArrayList<>();
        View list = list(view(appWidgetId));
        if (list == null) {
            for (View group : find(view(appWidgetId), id)) {
                for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
                    rows.add(((ViewGroup) group).getChildAt(i));
                }
            }
            return rows;
        }
        RemoteViewsService.RemoteViewsFactory factory = factory(list);
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // as the service hands rows to the launcher: marked as collection items, so their fill-in intents apply
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                    ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            rows.add(row.apply(list.getContext(), (ViewGroup) list));
        }
        return rows;
    }

    /** The user taps a row read by rowViews at its position: the list's item click, as the launcher's list sends it. */
    public static void tapItem(int appWidgetId, View row, int position) {
        AbsListView list = (AbsListView) list(view(appWidgetId));
        ReflectionHelpers.setField(row, "mParent", list); // the row as the list's child
        list.performItemClick(row, position, position);
        idle();
    }

    /** The rows the widget shows: each bound collection row, else each visible text, as its joined texts. */
    public static List<String> rows(int appWidgetId) throws Exception {
        View list = list(view(appWidgetId));
        if (list == null) {
            return trimmed(texts(view(appWidgetId), false));
        }
        List<String> rows = new ArrayList<>();
        RemoteViewsService.RemoteViewsFactory factory = factory(list);
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(String.join(" ", trimmed(texts(apply(factory.getViewAt(i), list), true))));
        }
        return rows;
    }

    /** The user taps the view with the id in the position-th row of the widget's collection. */
    public static void tapRow(int appWidgetId, int position, int id) throws Exception {
        View list = list(view(appWidgetId));
        RemoteViews row = factory(list).getViewAt(position);
        for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (Integer) ReflectionHelpers.getField(action, "mViewId") == id) {
                Intent fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
                ((PendingIntent) list.getTag()).send(list.getContext(), 0, fillIn);
                idle();
                return;
            }
        }
        throw new AssertionError("row " + position + " has no click on view " + id);
    }

    private static View apply(RemoteViews row, View list) {
        return row.apply(list.getContext(), new FrameLayout(list.getContext()));
    }

    @SuppressWarnings("unchecked")
    private static RemoteViewsService.RemoteViewsFactory factory(View list) {
        Intent intent = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mRemoteAdapter"), "mIntent");
        RemoteViewsService service = Robolectric.buildService((Class<RemoteViewsService>) ReflectionHelpers.loadClass(
                Launcher.class.getClassLoader(), intent.getComponent().getClassName()), intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static View list(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AbsListView && ReflectionHelpers.getField(view, "mRemoteAdapter") != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static List<String> trimmed(List<String> texts) {
        for (int i = 0; i < texts.size(); i++) {
            texts.set(i, texts.get(i).trim());
        }
        return texts;
    }

    /** The visible non-blank texts in the view, in layout order; with images, "<drawable name>" for each image shown. */
    public static List<String> texts(View view, boolean images) {
        List<String> texts = new ArrayList<>();
        texts(view, texts, images);
        return texts;
    }

    private static void texts(View view, List<String> texts, boolean images) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (images && view instanceof ImageView && image(view) != null) {
            texts.add("<" + image(view) + ">");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts, images);
            }
        }
    }

    /** The resource name of the drawable an image view shows, or null. */
    public static String image(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id <= 0 ? null : view.getResources().getResourceEntryName(id);
    }

    /** Lets the main looper run what was posted. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
