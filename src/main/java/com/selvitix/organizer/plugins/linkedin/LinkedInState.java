/*
 * Wraps the "linkedin_plugin" shared preferences: the stored access token and secret, expiry and
 * setup time, last update time, update interval, user name, and per-widget flags choosing which
 * kinds of update to show. get() returns a new instance each time, and every setter commits at
 * once, so values written through one instance are visible to the next. The static lists fix which
 * update categories are requested from the API and which returned types are cached. getFilters
 * turns the flags into the list of return types that the agent reads from.
 */
package com.selvitix.organizer.plugins.linkedin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.code.linkedinapi.client.enumeration.NetworkUpdateType;
import com.google.code.linkedinapi.schema.NetworkUpdateReturnType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class LinkedInState {
    private static final String ACCESS_TOKEN          = "time_present";
    private static final String ACCESS_SECRET         = "work_state";
    private static final String EXPIRE                = "last_check_value";
    private static final String LAST_UPDATED_TIME     = "last_update_time_";
    private static final String INTERVAL              = "interval_";
    private static final String SETUP_TIME            = "setup_time";
    private static final String USER_NAME             = "temp_value";

    private static final String PREFS_NAME = "linkedin_plugin";

    /**
     * Default for getUpdateInterval: the second entry of the config activity's interval table.
     */
    public  static final int    DEFAULT_INTERVAL      = ConfigActivityLinkedIn.intervals[1];
    /**
     * One hour in milliseconds: 1*60*60*1000 = 3,600,000. Rows younger than this are marked and
     * counted as new.
     */
    public  static final int    OUTDATED_MESSAGES_TIME =1*60*60*1000;

    /**
     * Every return type the agent caches; clearCache, loadUpdates and parseAndSaveEntries iterate
     * this list.
     */
    public static final List<NetworkUpdateReturnType> UPDATE_RETURN_TYPES;
    /**
     * Update categories passed to both API fetch calls.
     */
    public static final HashSet<NetworkUpdateType> UPDATE_REQUEST_TYPES;
    static {
        UPDATE_RETURN_TYPES = new ArrayList<NetworkUpdateReturnType>();
        UPDATE_RETURN_TYPES.add(NetworkUpdateReturnType.COMPANY_UPDATED);
        UPDATE_RETURN_TYPES.add(NetworkUpdateReturnType.CONNECTION_RECOMMENDED);
        UPDATE_RETURN_TYPES.add(NetworkUpdateReturnType.SHARED_ITEM);
        UPDATE_RETURN_TYPES.add(NetworkUpdateReturnType.VIRAL_UPDATE);
        UPDATE_RETURN_TYPES.add(NetworkUpdateReturnType.CONNECTION_ADDED_CONNECTIONS);
        UPDATE_RETURN_TYPES.add(NetworkUpdateReturnType.NEW_CONNECTIONS);
        UPDATE_RETURN_TYPES.add(NetworkUpdateReturnType.CONNECTION_UPDATED_PROFILE);
        UPDATE_REQUEST_TYPES = new HashSet<NetworkUpdateType>();
        UPDATE_REQUEST_TYPES.add(NetworkUpdateType.COMPANY_FOLLOW_UPDATE);
        UPDATE_REQUEST_TYPES.add(NetworkUpdateType.CONNECTION_UPDATE);
        UPDATE_REQUEST_TYPES.add(NetworkUpdateType.PROFILE_UPDATE);
        UPDATE_REQUEST_TYPES.add(NetworkUpdateType.RECOMMENDATION_UPDATE);
        UPDATE_REQUEST_TYPES.add(NetworkUpdateType.VIRAL_UPDATE);
        UPDATE_REQUEST_TYPES.add(NetworkUpdateType.SHARED_ITEM);

    }

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int widgetId;



    /**
     * Built on the first getFilters call and kept for this instance, so flags changed afterwards
     * are not reflected here.
     */
    private List<NetworkUpdateReturnType> filters;

    public static LinkedInState get(Context context, int appWidgetId) {
        return new LinkedInState(context, appWidgetId);
    }

    /**
     * One editor is created per instance and reused for every write.
     */
    private LinkedInState(Context context, int appWidgetId) {
        prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        editor = prefs.edit( );
        widgetId = appWidgetId;
    }

    //auth params
    public void setAuthParams(String tocken, String secret, long expire) {
        editor.putString( ACCESS_TOKEN, tocken );
        editor.putString( ACCESS_SECRET, secret );
        editor.putLong( EXPIRE, expire );
        editor.putLong( SETUP_TIME, System.currentTimeMillis() );
        editor.commit( );
        setLastUpdateTime(-1);
    }

    public String getTocken() {
        return prefs.getString( ACCESS_TOKEN, null );
    }

    public String getSecret() {
        return prefs.getString( ACCESS_SECRET, null );
    }

    public boolean isLoggedIn() {
        // Both token and secret must be non-null.
        return getTocken() != null && getSecret() != null;
    }

    public void authReset() {
        // Nulls the token and secret, so isLoggedIn turns false, sets expire to -1 and, through
        // setAuthParams, forces a cache clear.
        setAuthParams(null, null, -1);
        setUserName(null);
    }

    /**
     * expire 0 means never expired; a missing expire or setup time (-1) means expired. Otherwise,
     * with setup 1,000,000 and expire 3,600,000, the result turns true after 4,600,000.
     */
    public boolean isExpired() {
        boolean result = true;
        long expire = prefs.getLong( EXPIRE, -1 );
        long setup  = prefs.getLong( SETUP_TIME, -1 );
        if (expire == 0)
            result = false;
        else if (expire != -1 && setup != -1) {
            result = System.currentTimeMillis() > (setup + expire);
        }
        return result;
    }

    //params

    public long getLastUpdateTime() {
        // 0 when never set, which the agent treats like a reset.
        return prefs.getLong( LAST_UPDATED_TIME, 0 );
    }

    public void setLastUpdateTime(long lastTime) {
        editor.putLong( LAST_UPDATED_TIME, lastTime );
        editor.commit( );
    }

    public int getUpdateInterval() {
        return prefs.getInt( INTERVAL, DEFAULT_INTERVAL );
    }

    public void setUpdateInterval(int value) {
        editor.putInt( INTERVAL, value );
        editor.commit( );
    }

    public String getUserName() {
        return prefs.getString( USER_NAME, null );
    }

    public void setUserName(String s) {
        editor.putString( USER_NAME, s );
        editor.commit( );
    }

    public void setCompanyFollow(boolean value) {
        // Flag keys join the type's string form, an underscore and the widget id, so each widget
        // keeps its own choices.
        editor.putBoolean( NetworkUpdateType.COMPANY_FOLLOW_UPDATE + "_" + widgetId, value );
        editor.commit( );
    }

    public void setConnectionUpdate(boolean value) {
        editor.putBoolean( NetworkUpdateType.CONNECTION_UPDATE + "_" + widgetId, value );
        editor.commit( );
    }

    public void setRecommendation(boolean value) {
        editor.putBoolean( NetworkUpdateType.RECOMMENDATION_UPDATE + "_" + widgetId, value );
        editor.commit( );
    }

    public void setSharedItem(boolean value) {
        editor.putBoolean( NetworkUpdateType.SHARED_ITEM + "_" + widgetId, value );
        editor.commit( );
    }

    public void setViral(boolean value) {
        editor.putBoolean( NetworkUpdateType.VIRAL_UPDATE + "_" + widgetId, value );
        editor.commit( );
    }

    public boolean isCompanyFollowEnable() {
        // Defaults to true, so a widget with no saved choice shows every kind.
        return prefs.getBoolean( NetworkUpdateType.COMPANY_FOLLOW_UPDATE + "_" + widgetId, true);
    }

    public boolean isConnectionUpdateEnable() {
        return prefs.getBoolean( NetworkUpdateType.CONNECTION_UPDATE + "_" + widgetId, true);
    }

    public boolean isRecommendationEnable() {
        return prefs.getBoolean( NetworkUpdateType.RECOMMENDATION_UPDATE + "_" + widgetId, true);
    }

    public boolean isSharedItemEnable() {
        return prefs.getBoolean( NetworkUpdateType.SHARED_ITEM + "_" + widgetId, true);
    }

    public boolean isViralEnable() {
        return prefs.getBoolean( NetworkUpdateType.VIRAL_UPDATE + "_" + widgetId, true);
    }

    public List<NetworkUpdateReturnType> getFilters() {

        if (filters == null) {
            filters = new ArrayList<NetworkUpdateReturnType>();
            if (isCompanyFollowEnable())
                filters.add(NetworkUpdateReturnType.COMPANY_UPDATED);
            if (isRecommendationEnable())
                filters.add(NetworkUpdateReturnType.CONNECTION_RECOMMENDED);
            if (isSharedItemEnable())
                filters.add(NetworkUpdateReturnType.SHARED_ITEM);
            if (isViralEnable())
                filters.add(NetworkUpdateReturnType.VIRAL_UPDATE);
            // The one connection-update flag enables three return types at once.
            if (isConnectionUpdateEnable()) {
                filters.add(NetworkUpdateReturnType.CONNECTION_ADDED_CONNECTIONS);
                filters.add(NetworkUpdateReturnType.NEW_CONNECTIONS);
                filters.add(NetworkUpdateReturnType.CONNECTION_UPDATED_PROFILE);
            }
        }
        return filters;
    }


    /**
     * Removes the listed keys and this widget's five flags in one commit.
     */
    public void remove() {
        editor.remove( INTERVAL );
        editor.remove( LAST_UPDATED_TIME );
        editor.remove( ACCESS_TOKEN );
        editor.remove( EXPIRE );
        editor.remove( SETUP_TIME );
        editor.remove( USER_NAME );
        editor.remove( NetworkUpdateType.COMPANY_FOLLOW_UPDATE + "_" + widgetId );
        editor.remove( NetworkUpdateType.CONNECTION_UPDATE + "_" + widgetId );
        editor.remove( NetworkUpdateType.RECOMMENDATION_UPDATE + "_" + widgetId );
        editor.remove( NetworkUpdateType.SHARED_ITEM + "_" + widgetId );
        editor.remove( NetworkUpdateType.VIRAL_UPDATE + "_" + widgetId );
        editor.commit( );
    }
}
