/*
 * Serves as the Twitter data source for the organizer widget: it fetches the signed-in user's home
 * timeline, turns each tweet into a WidgetDataMulti row and keeps the rows in a single
 * CachedDataMulti slot, instance 0, that every widget reads. checkUpdateTime decides when a fetch
 * is due from the per-widget interval and one shared last-update time; AsynkTaskGetData then runs
 * the fetch and hands the statuses to parseStatuses. A row counts as a new notification by
 * comparing the tweet's time with the last time the user tapped the widget, which onReceive
 * records. Credentials and settings come from the same shared preferences that
 * ConfigActivityTwitter writes.
 */
package com.selvitix.organizer.plugins.twitter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.selvitix.organizer.R;
import com.selvitix.organizer.WidgetData;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class SOWTwitterPlugin extends BroadcastReceiver implements PluginWorker {

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that thread-safe.
	 */
	private static class SingletonHolder {
		private static final SOWTwitterPlugin instance = new SOWTwitterPlugin();
	}

	public static SOWTwitterPlugin getInstance() {
		return SingletonHolder.instance;
	}
	
	public static final String PLUG_PREFIX = "twitter";
	
	public static final String BROADCAST_CONST = "twitterPlugin.Broadcast";
	public static final String BROADCAST_ACTIVITY_CONST = "twitterPlugin.Broadcast.Activity";
	public static final String BROADCAST_BACK_CONST = "twitterPlugin.Back.Broadcast";
	/**
	 * A single last-update time shared by all widgets, since the key does not include a widget id.
	 */
	public static final String PREFS_LAST_UPDATE = "LAST_UPDATE ";
	public static final String PREFS_TIME_LAST_NOTIFY = "UpdateTimeLastNotify-%d";
	
	public static final String BROADCAST_ON_CLICK_ACTION_TWITTER = "BROADCAST_ON_CLICK_ACTION_TWITTER";
	
    /**
     * The fetch that checkUpdateTime may start runs asynchronously, so the count returned comes
     * from the cache as it stood before that fetch; it is 0 when nothing is cached.
     */
    public int getNotify(final Context context, final int appWidgetId) {

    	//Forced to update notifications count
    	checkUpdateTime(context, appWidgetId);
    	CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX, context, 0);
    	if (cachedData == null)
    		return 0;
    	return cachedData.getNumberOfNotify();
    }

    public PendingIntent getOnClickActionIntent(final Context context, final int appWidgetId) {
        Intent intentUpdate = new Intent();
        intentUpdate.setAction(BROADCAST_ON_CLICK_ACTION_TWITTER);
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent,
        // with its widget-id extra replaced by the one from the latest call.
        return PendingIntent.getBroadcast(context, 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Page size for the home-timeline request.
     */
    public static int numberOfMessages = 17;
	
	public List<WidgetDataMulti> getData(final Context context, final int appWidgetId) {
		List<WidgetDataMulti> alWidgetDataMultiLine;
		
		CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX, context, 0);
		if (cachedData == null)
			return getLoadingDataMulti(context);
		
		alWidgetDataMultiLine = cachedData.getData();
		if (alWidgetDataMultiLine == null || alWidgetDataMultiLine.size() == 0)
			return getLoadingDataMulti(context);
		
		//Regenerate multiline message to avoid drawing errors
		List<WidgetDataMulti> alWidgetDataMultiLineNew = new ArrayList<WidgetDataMulti>();
		for (WidgetDataMulti wd : alWidgetDataMultiLine)
		{
			if (wd.multiline_res_str != null) {
				wd.res_str = wd.multiline_res_str[0] + ": ";
				wd.res_str = wd.res_str + wd.multiline_res_str[1];
				wd.multiline_res_str = null;
			}
			alWidgetDataMultiLineNew.add(wd);
		}

		return alWidgetDataMultiLineNew;
	}

    private ArrayList<WidgetData> getLoadingData(final Context context) {
		final ArrayList<WidgetData> alWidgetData = new ArrayList<WidgetData>();

		final WidgetData wd1 = new WidgetData();
		wd1.res_str = context.getResources().getString(R.string.loading_message);
		alWidgetData.add(wd1);

		return alWidgetData;
	}
    /**
     * Wraps the single loading row in the multi-line type that callers expect.
     */
    private ArrayList<WidgetDataMulti> getLoadingDataMulti(final Context context) {
    	final ArrayList<WidgetData> alWidgetData = getLoadingData(context);
		final ArrayList<WidgetDataMulti> alWidgetDataMultiLine = new ArrayList<WidgetDataMulti>();
		for (WidgetData wd : alWidgetData)
			alWidgetDataMultiLine.add(wd.converToMulti());
    	return alWidgetDataMultiLine;
    }
    
    /**
     * A fetch is due once the last update plus the interval (seconds, 300 by default) lies in the
     * past, e.g. a last update at t with interval 300 lets any call after t + 300000 ms fetch; the
     * L suffix keeps that product in long arithmetic. The timestamp is written before the fetch
     * starts, so calls in between do not start a second fetch.
     */
    protected void checkUpdateTime(final Context context, int appWidgetID)
    {
    	SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
    	long lastUpdate = config.getLong(SOWTwitterPlugin.PREFS_LAST_UPDATE, 0);
    	int getInterval = config.getInt(String.format(ConfigActivityTwitter.PREFS_TWITTER_INTERVAL, appWidgetID), 
    			ConfigActivityTwitter.intervals[ConfigActivityTwitter.defaultIntervalIndex]);
    	
    	if (lastUpdate + getInterval*1000L < Calendar.getInstance().getTimeInMillis())
    	{
    		SharedPreferences.Editor configEditor = config.edit();
    		configEditor.putLong(SOWTwitterPlugin.PREFS_LAST_UPDATE, 
    							Calendar.getInstance().getTimeInMillis());
    		configEditor.commit();
    		
            Twitter twitter = getTwitter(config);

            // Fetch the home timeline in the background.
            AsynkTaskGetData asynkTaskgd = new AsynkTaskGetData(twitter, context, appWidgetID);

            asynkTaskgd.execute(0);			        
    	}
    }
    
    /**
     * Builds a new client on each call from the stored token and secret; with nothing stored, both
     * are empty strings.
     */
    protected static Twitter getTwitter(SharedPreferences prefs) {
		String token 		= prefs.getString("oauth_token", "");
	    String secret 		= prefs.getString("oauth_token_secret", "");
        AccessToken accessToken = new AccessToken(token, secret);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        twitter.setOAuthAccessToken(accessToken);
        return twitter;
	}
    
    /**
     * Fetches the first page of the home timeline in the background and passes it to parseStatuses
     * on the UI thread; any error makes it return null, so nothing is parsed.
     */
    public class AsynkTaskGetData extends AsyncTask<Integer, Void, List<twitter4j.Status>> {

        final String TAG = getClass().getName();

        Twitter twitter;
        Context mContext;
        int appWidgetId;

        public static final int GET_SCREEN_NAME = 0;

        public AsynkTaskGetData(Twitter twitter, Context context, int appWidgetId) {
            this.twitter = twitter;
            this.mContext = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        protected List<twitter4j.Status> doInBackground(Integer... params) {
        	ResponseList<twitter4j.Status> t = null;
        	try {
            	// Page 1 with numberOfMessages items, which is the 17 most recent statuses unless
            	// that static field is changed.
            	t = twitter.getHomeTimeline(
            			new Paging(1,numberOfMessages));
			} catch (Exception e) {
				// Only authentication errors reach the widget: the cache is replaced by one row
				// holding the message, with error_code 1 and no notifications, while other errors
				// leave the cache untouched.
				if (e.getMessage() != null && e.getMessage().contains("Authentication"))
				{
					ArrayList<WidgetDataMulti> alWD = new ArrayList<WidgetDataMulti>();
					
					final WidgetDataMulti wd2 = new WidgetDataMulti();
					wd2.res_str = e.getMessage();
					wd2.error_code = 1;
					alWD.add(wd2);
					
					int appVersionCode = 0;
		            try {
		            	PackageManager manager = mContext.getPackageManager();
		    			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
		    			appVersionCode = info.versionCode;
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}
					
				    CachedDataMulti cachedData = new CachedDataMulti(
				    		alWD, 0, SOWTwitterPlugin.PLUG_PREFIX, appVersionCode);
				    CachedDataMulti.saveData(cachedData, mContext, 0);
				    
				    // This exact message also signs the user out, through clearCredentials for
				    // widget id 0.
				    if (e.getMessage().equals("Received authentication challenge is null"))
				    	ConfigActivityTwitter.clearCredentials(
				    			mContext.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0),
				    			mContext, 0);
				}
			}
            return t;
        }

        @Override
        protected void onPostExecute(List<twitter4j.Status> result) {

            // A null result means the fetch failed, so the cache from the last success or error
            // stays as it is.
            if (result != null) {
            	SOWTwitterPlugin.this.parseStatuses(mContext, result, appWidgetId);
            }
        }
    }
    
    public void parseStatuses(final Context context, 
    		final List<twitter4j.Status> statuses, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
    	
    	int number_events = 0;
		ArrayList<WidgetDataMulti> alWD = new ArrayList<WidgetDataMulti>();
		
		Calendar now = null, message_time = null;

		// Example: a last tap 20 minutes ago makes tweets from the last 20 minutes active; a
		// widget never tapped (stored 0) gives a huge difference, which the cap below cuts to one
		// hour.
		long diffTimeLastNotify = Calendar.getInstance().getTimeInMillis() - 
							config.getLong(PREFS_TIME_LAST_NOTIFY, 0);
		
		//Notify count down after one hour
		if (diffTimeLastNotify > 60*60*1000)
			diffTimeLastNotify = 60*60*1000;
		
		for (twitter4j.Status status : statuses) {
			String iconResName = "mark_listdata";
			
			final WidgetDataMulti wd = new WidgetDataMulti();
			
			message_time = Calendar.getInstance();

			long date = status.getCreatedAt().getTime();
			message_time.setTimeInMillis(date + diffTimeLastNotify);
			
			now = Calendar.getInstance();
			// now before creation time plus the window means the tweet is inside the window, so it
			// gets the active icon and adds to the count.
			if (now.compareTo(message_time) < 0) {
				number_events++;
				iconResName = "mark_listdata_active";
			}
			wd.iconResourceName = iconResName;
			wd.multiline_res_str = new String[2];
			wd.multiline_res_str[0] = "@" + status.getUser().getScreenName();
			wd.multiline_res_str[1] = status.getText();
			wd.data = date;

			alWD.add(wd);
		}

		// The app's version code is saved with the cache and stays 0 if the package lookup fails.
		int appVersionCode = 0;
        try {
        	PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			appVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// An empty timeline still caches one row, the empty-log message with show_time 0, so
		// readers do not fall back to the loading row.
		if (alWD.size() == 0) {
			final WidgetDataMulti wd = new WidgetDataMulti();
			wd.res_str = context.getString(R.string.empty_twitter_log_msg);
			wd.show_time = 0;
			alWD.add(wd);
		}
		
	    CachedDataMulti cachedData = new CachedDataMulti(
	    		alWD, number_events, SOWTwitterPlugin.PLUG_PREFIX, appVersionCode); 
	    CachedDataMulti.saveData(cachedData, context, 0);
	}

	public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd)
	{
		// Intent created for the configuration activity
		Intent intentActivity = new Intent(context, ConfigActivityTwitter.class);
		intentActivity.putExtra("PluginAdd", pluginAdd);
		intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		return intentActivity;
	}

	public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
		return getData(context, appWidgetId);
	}
	public void forceUpdateCache(Context context, int appWidgetId) {
	}

	/**
	 * Smallest stored interval in seconds among the given widgets, skipping widgets that have
	 * none; e.g. stored values {300, none, 120} give 120, and the result is 0 when no widget has a
	 * value.
	 */
	@Override
	public int getMinimalInterval(Context context, int[] appWidgetIdList) {
		int min = 0;
		SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
    	
		//Take min interval
		ArrayList<Integer> intervals = new ArrayList<Integer>();
		int getInterval;
		for (int appWidgetId : appWidgetIdList)
		{
			getInterval = config.getInt(
					String.format(ConfigActivityTwitter.PREFS_TWITTER_INTERVAL, appWidgetId), 0); 
			if (getInterval != 0)
				intervals.add(getInterval);
		}
		
		if (intervals.size() == 0)
			return 0;
		
		min = intervals.get(0);
		for (int i : intervals)
			if (i < min)
				min = i;
				
		return min;
	}
	
	/**
	 * Forgets this widget's interval and replaces the shared cache with one empty-log row and zero
	 * notifications, so the widget shows the empty message instead of the loading row.
	 */
	@Override
	public void deleteData(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
		final SharedPreferences.Editor configEditor = config.edit();
		configEditor.remove(String.format(ConfigActivityTwitter.PREFS_TWITTER_INTERVAL, appWidgetId));
		configEditor.commit();
		
		CachedDataMulti.deleteData(PLUG_PREFIX, context, 0);
		
		WidgetDataMulti wd_new = new WidgetDataMulti();
		wd_new.res_str = context.getString(R.string.empty_twitter_log_msg);
		ArrayList<WidgetDataMulti> alWD_new = new ArrayList<WidgetDataMulti>();
		alWD_new.add(wd_new);
		
	    CachedDataMulti cachedData = new CachedDataMulti(
	    		alWD_new, 0, PLUG_PREFIX, 0); 
	    CachedDataMulti.saveData(cachedData, context, 0);
	}

	@Override
	public void checkOldConfig(Context context, int appWidgetId,
			int instanceNumber) {
	}

	public void onReceive(final Context context, final Intent intent) {
		// A tap marks everything as read: storing now as the last-notify time shrinks the window
		// in parseStatuses, so after the next fetch only tweets newer than the tap count as new.
		// The site then opens in a new task, which is needed when starting an activity from a
		// receiver's context.
		if (intent.getAction().equals(BROADCAST_ON_CLICK_ACTION_TWITTER)) {
			//Marks notifications as read
			SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.putLong(PREFS_TIME_LAST_NOTIFY, 
							Calendar.getInstance().getTimeInMillis());
			configEditor.commit();
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("https://twitter.com/"));
			context.startActivity(i);							
		}
	}

	/**
	 * Produces e.g. "name, <update> 5 <minutes>" for a 300-second interval, with the not-logged
	 * text in place of the name when no screen name is stored.
	 */
	public String getStateString(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
		Resources res = context.getResources();
    	String state = "";
    	
    	String userLogged = config.getString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, null);
    	if (userLogged == null)
    		state += context.getString(R.string.not_logged);
    	else
    		state += userLogged;
    	state += ", " + context.getString(R.string.update) + " ";
    	
    	int intervalNow = config.getInt(String.format(ConfigActivityTwitter.PREFS_TWITTER_INTERVAL, appWidgetId), 
    			ConfigActivityTwitter.intervals[ConfigActivityTwitter.defaultIntervalIndex]);
    	state += intervalNow / 60 + 
    		" " + res.getString(R.string.minuts_prefix);
    	return state;
	}
	
	/**
	 * Unlike getData, returns the cached rows as they are, keeping any two-part multiline text.
	 */
	public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
		List<WidgetDataMulti> alWidgetDataMultiLine;
		CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX, context, 0);

		if (cachedData == null)
			return getLoadingDataMulti(context);
		
		alWidgetDataMultiLine = cachedData.getData();
		if (alWidgetDataMultiLine == null 
				|| alWidgetDataMultiLine.size() == 0)
			return getLoadingDataMulti(context);

		return alWidgetDataMultiLine;
	}
	public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
		return getDataMultiline(context, appWidgetId);
	}

	public void registerObserver(Context context) {
	}

	public void unregisterObserver(Context context) {
	}

	/**
	 * One instance only, matching the single shared cache slot 0.
	 */
	public int getMaxInstanceCount() {
		return 1;
	}
}
