/*
 * Contract each tab plugin implements to supply widget rows, its configuration activity, click
 * intents, refresh timing, observers and per-widget cleanup, with most methods keyed by a widget
 * id. PluginManager calls forceUpdateCache on each worker to refresh its cached data.
 */
package com.selvitix.organizer.local.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public interface PluginWorker {

	/**
	 * A String.format pattern with one integer slot.
	 */
	public static final String PREFS_VERSION_CODE = "OWD-Version-Code-%d";
	public static final int MAX_INSTANCES = 1;

	public List<WidgetDataMulti> getData(Context context, int appWidgetId);

	public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId);

	public List<WidgetDataMulti> getDataMultiline(Context context,
			int appWidgetId);

	public List<WidgetDataMulti> forceGetDataMultiline(Context context,
			int appWidgetId);

	public Intent getConfigActivity(Context context, int appWidgetId,
			int instanse);

	public PendingIntent getOnClickActionIntent(Context context, int appWidgetId);

	public String getStateString(Context context, int appWidgetId);

	/**
	 * Takes a whole array of widget ids, unlike the per-widget methods.
	 */
	public int getMinimalInterval(Context context, int[] appWidgetIds);

	public int getNotify(Context context, int appWidgetId);

	public void registerObserver(Context context);

	public void unregisterObserver(Context context);

	public void deleteData(Context context, int appWidgetId);

	public void checkOldConfig(Context context, int appWidgetId,
			int currentVersionCode);

	public int getMaxInstanceCount();

	public void forceUpdateCache(Context context, int appWidgetId);
}
