/*
 * Lazily created singleton that asks every plugin shown on every placed widget to refresh its
 * cached data. forceUpdateOfflinePlugins walks each provider component, each of its widget ids and
 * each tab string in that widget's State. It splits each tab into a prefix and an instance number
 * and calls forceUpdateCache on the worker that Utils returns, skipping tabs with no worker.
 */
package com.selvitix.organizer.local.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.State;

public class PluginManager {
	private static PluginManager instance;
	private PluginManager(){
		
	}
	
	public static PluginManager getInstance(){
		if (instance == null){
			instance = new PluginManager();
		}
		return instance;
		
	}
	public void forceUpdateOfflinePlugins(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		for (ComponentName cn : OfficeWidgetProvider.ComponentsNames) {
			int[] widgetIds = mgr.getAppWidgetIds(cn);
			for (int appWidgetId : widgetIds) {
				State state = State.getState(context,appWidgetId );
				for (int i = 0; i < state.showTabs.length; i++) {
					String plugin = state.showTabs[i];
					PluginWorker pluginWorker = Utils.getPluginWorker(context,appWidgetId, Utils.getPluginPrefix(plugin),Utils.getPluginInstanceNumber(plugin));
					if (pluginWorker != null)
						pluginWorker.forceUpdateCache(context,appWidgetId);

				}

			}
		}
	}
}
