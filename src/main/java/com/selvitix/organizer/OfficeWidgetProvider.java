/*
 * Receives the broadcasts of all four organizer widget components and turns them into background
 * redraws, one per widget. System updates, counter requests and size changes all end in
 * updateWidget, which keeps at most one WidgetUpdateTask per widget id in a static map shared by
 * every subclass. Tab taps and list-item taps arrive as broadcasts. onReceive passes them to
 * onHandleAction, which either switches the stored tab and redraws or launches the item's intent.
 * Before any redraw is queued, the widget's State is read, changed and stored. Every broadcast
 * also restarts MonitorService if it is not active.
 */
package com.selvitix.organizer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.selvitix.organizer.local.utils.AnalyticsUtils;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.WidgetSize;
import com.selvitix.organizer.local.utils.fullpluginslist.FullPluginsListActivity;
import com.selvitix.organizer.plugins.weatherandclock.SOWWetherClockPlugin;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;


public class OfficeWidgetProvider extends AppWidgetProvider
{

// constants ==
	private static final String LOG_TAG = "OfficeWidgetProvider";
	/**
	 * Scheme of the data URI that makeControlPendingIntent puts on each control intent;
	 * onHandleAction reads the command back from that URI's fragment.
	 */
	public static final String URI_SCHEME = "small_office_widget";


	public static final String ACTION_OPEN_CONFIG_ACTIVITY = "com.selvitix.organizer.OPEN_CONFIG_ACTIVITY";
	public static final String ACTION_OPEN_FULL_PLUGINS_LIST = "com.selvitix.organizer.OPEN_FULL_PLUGINS_LIST";
	public static final String ACTION_WIDGET_CONTROL = "com.selvitix.organizer.WIDGET_CONTROL";
	public static final String ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK = "com.selvitix.organizer.ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK";

	public static final String ACTION_WIDGET_GET_COUNTERS = "com.selvitix.organizer.GET_COUNTERS";
	public static final String GET_COUNTERS_LAST_UPDATE = "GET_COUNTERS_last_update";

	public static final String ACTION_WIDGET_SEND_ALIVE_STATISTICS = "com.selvitix.organizer.SEND_ALIVE_STATISTICS";

	public static final String EXTRA_ONCLICK_ACTION = "onClickAction";
	public static final String EXTRA_ONCLICK_DATA = "onClickData";
	public static final String EXTRA_ONCLICK_COMPONENT_NAME = "onClickComponentName";
	public static final String EXTRA_ONCLICK_EXTRAS_MAP = "onClickExtrasMap";
	public static final String EXTRA_ONCLICK_IS_SEPARATOR = "isSeparator";
	public static final String EXTRA_ONCLICK_PLUGIN_APPWIDGET_ID = "onClickAppWidgetId";
	public static final String EXTRA_ONCLICK_PLUGIN_PREFIX = "onClickPluginPrefix";

	public static final String TEXT_SIZE_EXTRA = "textSize";

	public static final String SHOW_APP = "show_app_";
	public static final String USER_LAST_CLICK = "USER_LAST_CLICK-%d";

	public static final String PREFS_UPDATE_SERVICE_INTERVAL = "SERVICEINTERVAL";
    public static final String PREFS_UPDATE_WIDGET_MODE_PATTERN = "UpdateWMode-%d";
    public static final String PREFS_UPDATE_WIDGET_PLUGIN_ICON_IDS_PATTERN = "PluginIconId-%d-%d";
	public static final String PREFS_UPDATE_WIDGET_SIZE_HORIZONTAL_PATTERN = "PixelSizeHorizontal-%d";
	public static final String PREFS_UPDATE_WIDGET_SIZE_VERTICAL_PATTERN = "PixelSizeVertical-%d";
	public static final String PREFS_UPDATE_WIDGET_CELLS_HORIZONTAL_PATTERN = "SizeHorizontal-%d";
	public static final String PREFS_UPDATE_WIDGET_CELLS_VERTICAL_PATTERN = "SizeVertical-%d";
    public static final String PREFS_SHOW_TAB_PATTERN = "SHOWTABPOSITION-%d";
	public static final String PREFS_NOTIFIES_COUNT_PATTERN = "-CountOfNotifiesForTabs-%d";

	public static final int PLUGIN_CMD_GETINFO = 0;
	public static final int PLUGIN_CMD_GETNOTIFY = 1;
	public static final int PLUGIN_CMD_GETDATA = 2;
	public static final int PLUGIN_CMD_GETACTION = 3;


	/**
	 * Must stay in the same order as ComponentsNames: each subclass finds the index of its own
	 * name here and uses it to pick its ComponentName there.
	 */
	public static String[] ComponentsNamesStrings = new String[]
			{
					"OfficeWidgetProvider",
					"OfficeWidgetProvider_4x1",
					"OfficeWidgetProvider_4x2",
					"OfficeWidgetProviderLockScreen"
			};
	public static final ComponentName[] ComponentsNames = new ComponentName[]
			{
					new ComponentName("com.selvitix.organizer", "com.selvitix.organizer.OfficeWidgetProvider"),
					new ComponentName("com.selvitix.organizer", "com.selvitix.organizer.OfficeWidgetProvider_4x1"),
					new ComponentName("com.selvitix.organizer", "com.selvitix.organizer.OfficeWidgetProvider_4x2"),
					new ComponentName("com.selvitix.organizer", "com.selvitix.organizer.OfficeWidgetProviderLockScreen")
			};

	public  enum TextAlign
	{
		NORMAL_LEFT,
		NORMAL_RIGHT,
		LARGE_LEFT,
		LARGE_RIGHT
	};

	/**
	 * Holds one update task per widget id and is shared by all provider subclasses because it is
	 * static. Only updateWidget reads or writes it, and an entry can be null after a start was
	 * rejected.
	 */
	private static volatile SparseArray<WidgetUpdateTask> mUpdateTasksMap = new SparseArray<WidgetUpdateTask>();

// overridden methods

	@Override
	public void onEnabled(Context context)
	{
		// Starts MonitorService when the first widget instance of this provider appears; onUpdate
		// and onReceive start it again later if it is no longer active.
		context.startService(new Intent(context,MonitorService.class));
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds)
	{
        if (!MonitorService.isActive(context))
        {
            context.startService(new Intent(context,MonitorService.class));
        }
		// Each id gets its own task with a null forceUpdate, which updateWidget treats as a
		// non-user refresh.
		widget_update(context,mgr,appWidgetIds);
	}

	private void widget_update(Context context, AppWidgetManager mgr, int[] appWidgetIds)
	{
		for(int widgetId : appWidgetIds)
		{
			updateWidget(context, widgetId,null);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		for(int widgetId : appWidgetIds)
		{
			// Drops the stored State of every removed widget id.
			State.deleteStateForId(context, widgetId);
		}
	}

	public static boolean isAppWidgetId_x1Widget(int appWidgetId, Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Scans the ids the system reports for the OfficeWidgetProvider_4x1 component one by one;
		// it returns false for ids of any other component and for unknown ids.
		for (int widgetId : appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProvider_4x1.CompNamesIdx]))
		{
			if (widgetId == appWidgetId)
				return true;
		}
		return false;
	}

	public static boolean isAppWidgetOnLockScreen(int appWidgetId, Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		for (int widgetId : appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProviderLockScreen.CompNamesIdx]))
		{
			if (widgetId == appWidgetId)
				return true;
		}
		return false;
	}

	/**
	 * Checks the lock screen list, then 4x1, then 4x2. Any other id, including widgets of the base
	 * component and unknown ids, falls through to SIZE_4X3, so each call can ask AppWidgetManager
	 * for up to three id lists.
	 */
	public static WidgetSize getWidgetSize(int appWidgetId, Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		for (int widgetId : appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProviderLockScreen.CompNamesIdx]))
		{
			if (widgetId == appWidgetId)
				return WidgetSize.SIZE_LOCK_SCREEN;
		}

		for (int widgetId : appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProvider_4x1.CompNamesIdx]))
		{
			if (widgetId == appWidgetId)
				return WidgetSize.SIZE_4X1;
		}

		for (int widgetId : appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProvider_4x2.CompNamesIdx]))
		{
			if (widgetId == appWidgetId)
				return WidgetSize.SIZE_4X2;
		}

		return WidgetSize.SIZE_4X3;
	}

	public static TelephonyManager manager;
	public static final PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId)
	{
	    PendingIntent pendCfgIntent = null;
	    Intent active = new Intent ();
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + "small_office" + "/id/#"+command), String.valueOf(appWidgetId));
    	active.setData(data);
    	if( command.equals(ACTION_OPEN_CONFIG_ACTIVITY))
	    {
	          active.setAction (ACTION_OPEN_CONFIG_ACTIVITY);
	          // NEW_TASK is required because the activity is started from a widget, outside any
	          // activity.
	          active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	          pendCfgIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	    else if (command.equals("open_plugins_list"))
	    {
	    	active.setComponent(new ComponentName(context,FullPluginsListActivity.class));
	    	// Clears any existing task, so the plugin list opens as the only activity of a new
	    	// task.
	    	active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	pendCfgIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);

	    }
	    else
	    {
	          active.setAction (ACTION_WIDGET_CONTROL);
	          // Any other command, such as "update" or "active_<prefix>", becomes an
	          // ACTION_WIDGET_CONTROL broadcast that onReceive hands to onHandleAction.
	          pendCfgIntent = PendingIntent.getBroadcast(context, 0,active, PendingIntent.FLAG_UPDATE_CURRENT);
	    }
	      return pendCfgIntent;
	}


	public void onHandleAction(Context context,int appWidgetId,Intent intent)
	{
		if(ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK.equals(intent.getAction()))
		{
			// Separator rows and items without a plugin prefix do nothing when tapped.
			String pluginPrefix = intent.getStringExtra(EXTRA_ONCLICK_PLUGIN_PREFIX);
			boolean isSeparator = intent.getBooleanExtra(EXTRA_ONCLICK_IS_SEPARATOR,false);
			if(pluginPrefix != null && !isSeparator)
            {
				String action = intent.getStringExtra(EXTRA_ONCLICK_ACTION);
				String data = intent.getStringExtra(EXTRA_ONCLICK_DATA);
				ComponentName cn = intent.getParcelableExtra(EXTRA_ONCLICK_COMPONENT_NAME);
				Map<String,String> extrasMap = null;
				try
				{
					// If the extra is not a Map, the cast fails here, extrasMap stays null and the
					// intent is built without extras.
					extrasMap = (Map<String,String>) intent.getSerializableExtra(EXTRA_ONCLICK_EXTRAS_MAP);
				}
				catch (ClassCastException e)
				{
					e.printStackTrace();
				}

				// A direct intent is tried only when a component or an action was supplied;
				// otherwise control goes straight to the plugin fallback below.
				if (cn != null || action != null)
				{
					try
					{
						Intent actionIntent = new Intent();
						if (cn != null)
							actionIntent.setComponent(cn);
						actionIntent.setAction(action);
						if (data != null)
						{
							actionIntent.setData(Uri.parse(data));
						}
						// Needed because the activity is started from a receiver's context, not
						// from an activity.
						actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (extrasMap != null)
						{
							for (String key : extrasMap.keySet())
							{
								actionIntent.putExtra(key,extrasMap.get(key));
							}
						}
						// the broadcast may come from another app: none of this app's own unexported activities is started for it
						ActivityInfo targetInfo = actionIntent.resolveActivityInfo(context.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
						if (targetInfo == null || targetInfo.exported || !context.getPackageName().equals(targetInfo.packageName))
						{
							// Returning here skips the plugin fallback. An unexported target
							// inside this app, or an exception while starting, falls through to
							// that fallback instead.
							context.startActivity(actionIntent);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// no direct action given, or starting it failed: fall back to the plugin's own click intent
				PluginWorker pluginWorker = Utils.getPluginWorker(
						context,
						appWidgetId,
						Utils.getPluginPrefix(pluginPrefix),
						Utils.getPluginInstanceNumber(pluginPrefix)
				);

				// Utils splits pluginPrefix into a base prefix and an instance number to find the
				// worker. A cancelled PendingIntent is only logged.
				PendingIntent pIntent = pluginWorker.getOnClickActionIntent(context,appWidgetId);
				try
				{
					pIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					e.printStackTrace();
				}
			}

		}
		else if(ACTION_WIDGET_CONTROL.equals(intent.getAction()))
	    {
			// controlType is the fragment set by makeControlPendingIntent, such as "update" or
			// "active_mail".
			String controlType = intent.getData().getFragment();
			State st = State.getState(context, appWidgetId);

			// Keeps the previous view mode so the redraw below can tell whether the tab really
			// changed.
			int force = st.getWidgetViewMode();
			// A plain "update" command changes nothing and starts no redraw here.
			if( !controlType.equalsIgnoreCase("update") ) {
		    	if( controlType.contains("active_")) {
			    	// Skips the seven characters of "active_", so "active_mail" yields "mail",
			    	// which is compared with the tab list. If no tab matches, widgetViewMode keeps
			    	// its value.
			    	String substringPlugPrefix = controlType.substring(7);
			    	for( int i=0; i < st.showTabs.length; i++ ) 
			    	{
			    		if( substringPlugPrefix.equals(st.showTabs[i])) 
			    		{
			    			st.widgetViewMode = i;
			    			break;
			    		}
			    	}

		    	}
		    	// State is stored before the redraw is queued. forceUpdate is true when the mode
		    	// did not change, as when the tab already shown is tapped, and false when it did.
		    	State.storeState(context, appWidgetId, st);
				updateWidget(context,appWidgetId,force == st.getWidgetViewMode());
			}
		}
	}

 	@Override
 	 public void onReceive(Context context, Intent intent)
 	 {
        if (!MonitorService.isActive(context))
        {
            context.startService(new Intent(context,MonitorService.class));
        }
		// A value of 0 means the extra was missing; control actions without a widget id are
		// ignored below.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
		String action = intent.getAction();
 	 	// Lets AppWidgetProvider pass the standard widget broadcasts on to onUpdate, onDeleted,
 	 	// onEnabled and onAppWidgetOptionsChanged.
 	 	super.onReceive(context, intent);
		if(ACTION_WIDGET_CONTROL.equals(action) ||
			ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK.equals(action))
		{
			if (appWidgetId != 0)
				onHandleAction(context,appWidgetId,intent);
		}
 	 	else
		{
			boolean allowed = false;
			if (ACTION_WIDGET_SEND_ALIVE_STATISTICS.equals(action))
			{
				SharedPreferences pr = context.getSharedPreferences("OfficeWidgetPrefsTest",Context.MODE_PRIVATE);
                // Statistics stay on unless the preference was set to false.
                allowed = pr.getBoolean("allow_statistics",true);
				AnalyticsUtils.setEnabled(allowed);
				if (allowed)
				{
					AnalyticsUtils.startSession(context);
				}
            }
 	 	    boolean getCounters = ACTION_WIDGET_GET_COUNTERS.equals(action);
			// Both actions walk every widget of all four components. A counter request redraws
			// each widget, and an alive ping logs one event per widget inside a single analytics
			// session.
			if (getCounters || allowed)
			{
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				for(ComponentName cn : ComponentsNames)
				{
					for (int widgetId : mgr.getAppWidgetIds(cn))
					{
						if (getCounters)
							updateWidget(context, widgetId, null);
						if (ACTION_WIDGET_SEND_ALIVE_STATISTICS.equals(action) && allowed)
							AnalyticsUtils.logDefaultEvent("alive_ping",context,widgetId);
					}
				}
				if (allowed)
					AnalyticsUtils.stopSession(context);
			}
		}
 	  
 	 }

	@SuppressLint("InlinedApi")
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		// 4x1 widgets ignore resizes: nothing is stored for them here and no redraw is queued.
		boolean isX1 = isAppWidgetId_x1Widget(appWidgetId,context);
		if (!isX1)
		{
			int maxH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			int minH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			int maxW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);


			// The cell counts are rough. A maxH of 299 gives (299+1)/100 = 3 rows, and a minW of
			// 250 gives 250/80 = 3 columns; height uses the maximum and width the minimum.
			int height = (maxH + 1) / 100;
			int width = minW / 80;

			State st = State.getState(context, appWidgetId);
			st.cellsHorizontal = width;
			st.cellsVerticval = height;
			// The pixel sizes are the maximum values from the options bundle, stored together with
			// the cell counts.
			st.setSizeHorizontal(maxW);
			st.setSizeVertical(maxH);
			st.storeWidgetSize(context, appWidgetId);

			// resize the clock if one of the tabs shows it
			for (String prefix : st.showTabs)
			{
				// The first tab prefix containing "clock" triggers a single clock resize with the
				// new cell counts.
				if (prefix.contains("clock"))
				{
					SOWWetherClockPlugin.adjustClockSize(context, width, height, appWidgetId);
					break;
				}
			}

			updateWidget(context, appWidgetId, null);
		}
	}

	@TargetApi(11)
	private void updateWidget(Context context,int appWidgetId,Boolean forceUpdate)
	{
		// A running task whose mUserUpdate is set is kept when this call has a null forceUpdate,
		// so a background refresh never cancels it. Any other running task is cancelled with
		// interruption and replaced, and a task that is not running is simply replaced in the map.
		WidgetUpdateTask runningTask = mUpdateTasksMap.get(appWidgetId);
		if (runningTask != null)
		{
			if(runningTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				if( runningTask.mUserUpdate && forceUpdate == null )
					return;
				runningTask.cancel(true);
			}
		}


		WidgetUpdateTask task = new WidgetUpdateTask(context, appWidgetId,forceUpdate);
		// The task is registered before it starts, so a call that arrives in the meantime finds
		// it.
		mUpdateTasksMap.put(appWidgetId,task);
		try
		{

			if (Utils.sdkVersionAbove16())
			{
				// The thread pool lets tasks for different widgets run side by side instead of
				// waiting in line on the default executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				task.execute();
			}
		}
		catch (RejectedExecutionException e)
		{
			e.printStackTrace();
			// A rejected task never runs, so its entry is cleared and the map holds no task for
			// this id.
			mUpdateTasksMap.put(appWidgetId,null);
		}

	}



 	}
