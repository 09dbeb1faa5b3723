package com.selvitix.organizer.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvitix.organizer.ListPlugins;
import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.device.Device;
import host.device.Launcher;

/**
 * The user's hands and eyes on one 4x3 widget of a phone in Robolectric: its settings screen, adding a tab, the tab
 * buttons and their counters, and the list rows as a launcher binds and taps them. Background tasks run inline.
 */
public class TabUser {
	public final Application app = RuntimeEnvironment.getApplication();
	public final int id;

	/** A new widget on a phone whose app was installed daysAgo. */
	public TabUser(int daysAgo) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Device.install(app);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
				System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L;
		id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
	}

	/** The widget's own configure screen for a plugin, as its row in the settings opens it. */
	public <T extends Activity> ActivityController<T> configure(Class<T> screen) {
		ActivityController<T> c = Robolectric.buildActivity(screen,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		Launcher.idle();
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
			Launcher.idle();
		}
		if (caller == null) {
			return;
		}
		shadowOf(caller.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
				shadowOf(screen.get()).getResultIntent());
		caller.pause().resume();
		Launcher.idle();
	}

	public void update() {
		Launcher.update(OfficeWidgetProvider.class, id);
	}

	public void tapTab(int index) {
		Launcher.tabs(id, R.id.tab_for_button).get(index).performClick();
		Launcher.idle();
	}

	/** The new-items counter on the tab, "" when hidden. */
	public String badge(int index) {
		return Launcher.badge(Launcher.tabs(id, R.id.tab_for_button).get(index), R.id.btn_warn);
	}

	/** The rows of the tab's list, or the message the widget shows instead of a list. */
	public List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (View row : Launcher.rowViews(id, R.id.list_view_text_square)) {
			String texts = texts(row);
			rows.add(texts.substring(0, Math.max(0, texts.length() - 3)));
		}
		return rows;
	}

	/** Taps row i; clears the activities started before. */
	public void tapRow(int i) {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		Launcher.tapItem(id, Launcher.rowViews(id, R.id.list_view_text_square).get(i), i);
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
}
