package com.selvitix.organizer.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selvitix.organizer.ListPlugins;
import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.device.Device;

/**
 * The user's hands and eyes on one 4x3 widget of a phone in Robolectric: its settings screen, adding a tab, the tab
 * buttons and their counters, and the list rows as a launcher binds and taps them. Background tasks run inline.
 */
public class TabUser {
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets;
	public final int id;

	/** A new widget on a phone whose app was installed daysAgo. */
	public TabUser(int daysAgo) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Device.install(app);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
				System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L;
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		id = widgets.createWidget(OfficeWidgetProvider.class, R.layout.loading_square);
	}

	/** The widget's own configure screen for a plugin, as its row in the settings opens it. */
	public <T extends Activity> ActivityController<T> configure(Class<T> screen) {
		ActivityController<T> c = Robolectric.buildActivity(screen,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		idle();
		return c;
	}


	public ActivityController<OfficeWidgetConfiguration> openSettings() {
		return configure(OfficeWidgetConfiguration.class);
	}

	/** "Add tab", pick the plugin in the list; returns its configure screen. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> addTab(ActivityController<OfficeWidgetConfiguration> settings,
			String prefix) throws Exception {
		settings.get().findViewById(R.id.tab_add_spinner).performClick();
		ActivityController<ListPlugins> list = Robolectric.buildActivity(ListPlugins.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		int index = Arrays.asList(app.getResources().getStringArray(R.array.plugins_prefixes)).indexOf(prefix);
		((ViewGroup) list.get().findViewById(R.id.viewWidgetConfig)).getChildAt(index).findViewById(R.id.spinner)
				.performClick();
		save(list, settings);
		Intent config = shadowOf(settings.get()).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(config.getComponent().getClassName()), config).setup();
	}

	/** Saves the screen; its result reaches the screen that started it (if any), which comes back to the front. */
	public void save(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> caller) {
		View save = screen.get().findViewById(R.id.save_button);
		if (save != null) {
			save.performClick();
			idle();
		}
		if (caller == null) {
			return;
		}
		shadowOf(caller.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
				shadowOf(screen.get()).getResultIntent());
		caller.pause().resume();
		idle();
	}

	public void update() {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, OfficeWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		idle();
	}

	public View tab(int index) {
		List<View> tabs = new ArrayList<View>();
		find(widgets.getViewFor(id), R.id.tab_for_button, tabs);
		return tabs.get(index);
	}

	public void tapTab(int index) {
		tab(index).performClick();
		idle();
	}

	/** The new-items counter on the tab, "" when hidden. */
	public String badge(int index) {
		View badge = tab(index).findViewById(R.id.btn_warn);
		return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
	}

	private static void find(View view, int id, List<View> found) {
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	private View view(int viewId) {
		List<View> found = new ArrayList<View>();
		find(widgets.getViewFor(id), viewId, found);
		return found.get(0);
	}

	/** The launcher binds the list's RemoteViewsService and inflates a row; null past the end. */
	private FrameLayout row(int i) throws Exception {
		Intent intent = ReflectionHelpers.getField(ReflectionHelpers.getField(view(R.id.text_square), "mRemoteAdapter"),
				"mIntent");
		@SuppressWarnings("unchecked")
		RemoteViewsService service = Robolectric.buildService(
				(Class<RemoteViewsService>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		if (i >= factory.getCount()) {
			return null;
		}
		RemoteViews views = factory.getViewAt(i);
		// as the launcher's RemoteViewsAdapter marks collection rows (FLAG_WIDGET_IS_COLLECTION_CHILD)
		ReflectionHelpers.callInstanceMethod(views, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
		FrameLayout frame = new FrameLayout(app);
		frame.addView(views.apply(app, frame));
		return frame;
	}

	/** The rows of the tab's list, or the one message the widget shows instead of a list. */
	public List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		if (ReflectionHelpers.getField(view(R.id.text_square), "mRemoteAdapter") == null) {
			rows.add(texts(view(R.id.list_view_text_square)));
		} else {
			for (FrameLayout row; (row = row(rows.size())) != null;) {
				rows.add(texts(row));
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.set(i, rows.get(i).substring(0, Math.max(0, rows.get(i).length() - 3)));
		}
		return rows;
	}

	/** Taps row i; clears the activities started before. */
	public void tapRow(int i) throws Exception {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		AbsListView list = (AbsListView) view(R.id.text_square);
		FrameLayout row = row(i);
		ReflectionHelpers.setField(row, "mParent", list); // the row sits in the list, as on the home screen
		list.performItemClick(row, i, i);
		idle();
	}

	public static String text(Object root, int viewId) {
		View view = root instanceof Activity ? ((Activity) root).findViewById(viewId) : ((View) root).findViewById(viewId);
		return ((TextView) view).getText().toString();
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().trim() + " / ";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	public static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
