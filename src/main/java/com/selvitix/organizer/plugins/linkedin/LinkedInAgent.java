/*
 * Runs a background worker that fetches network and own-user updates through the LinkedIn API
 * client, turns each one into a two-line widget row, and keeps one cached list per update type
 * through CachedDataMulti. request() starts the worker thread or wakes it from wait(). Each pass
 * checks login and connectivity in checkSession, which builds the client lazily. It clears the
 * cache when the token changed or the stored last update time is unset, fetches updates newer than
 * the newest cached row, merges them into each type's list and notifies the plugin. Widget code
 * reads the same cache, filtered by the user's enabled types, through getEntries and
 * getNewMesageCount, and rest() ends the loop, drops the client and empties the cache.
 */
package com.selvitix.organizer.plugins.linkedin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.SerializableIntent;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.CompanyPersonUpdate;
import com.google.code.linkedinapi.schema.CompanyProfileUpdate;
import com.google.code.linkedinapi.schema.CompanyStatusUpdate;
import com.google.code.linkedinapi.schema.CurrentShare;
import com.google.code.linkedinapi.schema.Network;
import com.google.code.linkedinapi.schema.NetworkUpdateReturnType;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Recommendation;
import com.google.code.linkedinapi.schema.RecommendationsGiven;
import com.google.code.linkedinapi.schema.RecommendationsReceived;
import com.google.code.linkedinapi.schema.Recommendee;
import com.google.code.linkedinapi.schema.Recommender;
import com.google.code.linkedinapi.schema.Share;
import com.google.code.linkedinapi.schema.Update;
import com.google.code.linkedinapi.schema.UpdateAction;
import com.google.code.linkedinapi.schema.UpdateContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class LinkedInAgent implements Runnable {
    /**
     * Used both as the page size for each API fetch and as the cap on each per-type cached list
     * after merging.
     */
    public static final int    MSGS_LIMIT  = 30;
    /**
     * Cache key prefix; each type is stored under this plus the enum name, so SHARED_ITEM is kept
     * under "linkedin" + "SHARED_ITEM".
     */
    public static final String MAIN_PATH   = "linkedin";

    /**
     * Epoch start, used as the fetch start date when no cached row has a positive timestamp.
     */
    private static final Date   ZERO                 = new Date( 0 );

    /**
     * Built lazily by checkSession and set to null by rest(), so the next successful session check
     * creates a new one.
     */
    private LinkedInApiClient   client;
    /**
     * Token seen on the previous pass; when the stored token differs, run() clears the cache
     * before loading.
     */
    private String              lastTocken;
    private Thread              thread;
    private boolean             stopped              = false;
    private Context             context;
    /**
     * Becomes null in the constructor when the activity is not installed, which makes
     * getLaunchIntent fall back to a web address.
     */
    private ComponentName       componentName;

    public LinkedInAgent(Context context) {
        this.context = context;
        componentName = new ComponentName( "com.linkedin.android", "com.linkedin.android.authenticator.LaunchActivity" );
        try {
            // Used only as an existence probe: NameNotFoundException means the LinkedIn app
            // activity is missing.
            this.context.getPackageManager( ).getActivityInfo( componentName, 0 );
        } catch( PackageManager.NameNotFoundException e ) {
            componentName = null;
        }
    }

    /**
     * Synchronized so that notify() is called while holding this object's monitor, the same one
     * run() waits on. A live thread is woken for another pass; otherwise a new thread named after
     * the class starts with stopped reset.
     */
    public synchronized void request() {
        if( thread != null && thread.isAlive( ) ) {
            notify( );
        } else {
            stopped = false;
            thread = new Thread( this, getClass( ).getSimpleName( ) );
            thread.start( );
        }
    }

    /**
     * Cached rows for the enabled types are concatenated in filter order and cut to the widget's
     * row limit. The subList is copied so the caller gets an independent list rather than a view.
     */
    public ArrayList<WidgetDataMulti> getEntries(LinkedInState user, int widgetId) {
        ArrayList<WidgetDataMulti> result =  getCacheEntries(user.getFilters( ) );
        int limit = getMsgNumberLimit(context, widgetId);

        if (result.size() > limit) {
            List<WidgetDataMulti> subList = result.subList(0, limit);
            result =  new ArrayList<WidgetDataMulti>(subList);
        }
        return result;
    }

    /**
     * Sums the counts stored at save time, which are the rows younger than OUTDATED_MESSAGES_TIME.
     * A type with no cache adds nothing.
     */
    public int getNewMesageCount(LinkedInState user) {
        int count = 0;
        for (NetworkUpdateReturnType each : user.getFilters( )) {
            CachedDataMulti data = getCacheDataMulti(each);
            if (data != null)
                count+=data.getNumberOfNotify();
        }
        return count;
    }

    /**
     * Rather than deleting, writes an empty list with a zero count for every known type, so later
     * reads see empty caches; all types share the same empty list instance.
     */
    public synchronized void clearCache() {
        ArrayList<WidgetDataMulti> dataList =  new ArrayList<WidgetDataMulti>();
        for (NetworkUpdateReturnType each : LinkedInState.UPDATE_RETURN_TYPES) {
            CachedDataMulti data = new CachedDataMulti(dataList, 0, MAIN_PATH + each.name() );
            CachedDataMulti.saveData(data, context);
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            LinkedInState user = LinkedInState.get(context, 0);
            if (checkSession()) {
                // A last update time of zero or less (never set, or -1 after setAuthParams) or a
                // token that differs from the previous pass means a new login, so old rows are
                // discarded first.
                if (user.getLastUpdateTime( ) <= 0 || !TextUtils.equals( user.getTocken( ), lastTocken ) ) {
                    lastTocken = user.getTocken( );
                    clearCache();
                }
                // Stamped before loading, so it is set even when the fetch below fails.
                user.setLastUpdateTime(System.currentTimeMillis( ));
                loadUpdates();
                SOWLinkedInPlugin.sentNotify(context);
            }
            // Sleeps until request() notifies; an interrupt is printed and the loop goes on to
            // test stopped again.
            synchronized (this) {
                try {
                    wait( );
                } catch( InterruptedException e ) {
                    e.printStackTrace( );
                }
            }
        }
    }

    private void loadUpdates() {
        try {
            // Start date is one millisecond past the newest cached timestamp across all types, so
            // rows already cached are not fetched again.
            Date startDate = getLastUpdateTime( getCacheEntries( LinkedInState.UPDATE_RETURN_TYPES ) );
            // Both calls ask for up to MSGS_LIMIT items from index 0 within startDate to now; the
            // first covers the network, the second the user's own updates.
            Network allNetwork = client.getNetworkUpdates( LinkedInState.UPDATE_REQUEST_TYPES, 0, MSGS_LIMIT, startDate, new Date(), false);
            Network userNetwork = client.getUserUpdates( LinkedInState.UPDATE_REQUEST_TYPES, 0, MSGS_LIMIT, startDate, new Date() );

            List<Update> allUpdates = allNetwork.getUpdates( ).getUpdateList( );
            List<Update> userUpdates = userNetwork.getUpdates( ).getUpdateList( );
            // User updates are appended to the network list and the combined list is split by
            // type. Any exception here, from the network or a missing result, is printed and the
            // pass ends without saving.
            allUpdates.addAll( userUpdates );
            parseAndSaveEntries(allUpdates);
        } catch( Exception e ) {

            e.printStackTrace( );
        }
    }

    /**
     * Example: rows stamped 1000 and 2500 give Date(2501). An empty list, or rows all stamped zero
     * or less, give ZERO.
     */
    public Date getLastUpdateTime(List<WidgetDataMulti> data) {
        Date time = ZERO;
        if (!data.isEmpty( )) {
            long max = 0;
            for (WidgetDataMulti each : data) {
                if (each.data > max)
                    max = each.data;
            }
            if (max > 0)
                time = new Date(max + 1);
        }
        return time;
    }

    /**
     * For every known type the matching updates are converted, merged with that type's cached rows
     * and saved with a freshly counted number of new rows.
     */
    private void parseAndSaveEntries(List<Update> updates) {
        for (NetworkUpdateReturnType each : LinkedInState.UPDATE_RETURN_TYPES) {
            List<Update> ul = selectEntriesByType( each, updates );
            if (!updates.isEmpty( )) {
                List<WidgetDataMulti> newEntries = parseUpdates( ul );
                List<WidgetDataMulti> mergedEntries = mergeEntries( getTypeCacheEntries( each ), newEntries );
                saveEntries( each, mergedEntries );
            }
        }
    }

    private List<Update> selectEntriesByType(NetworkUpdateReturnType type, List<Update> updates) {
        ArrayList<Update> result = new ArrayList<Update>();
        for (Update each : updates) {
            NetworkUpdateReturnType updateType = each.getUpdateType();
            if (type == updateType)
                result.add( each );
        }
        return result;
    }

    /**
     * The TreeSet orders rows by ComparatorWidgetData, and rows it treats as equal collapse into
     * one. New rows are added first, so a new row is kept over an equal cached one. Example: 25
     * new plus 20 distinct cached rows make 45, and the first 30 in comparator order are kept.
     */
    public ArrayList<WidgetDataMulti> mergeEntries(List<WidgetDataMulti> cacheEntries, List<WidgetDataMulti> newEntries) {
        TreeSet<WidgetDataMulti> fullSet = new TreeSet<WidgetDataMulti>(ComparatorWidgetData.instance);
        fullSet.addAll( newEntries );
        fullSet.addAll( cacheEntries);
        ArrayList<WidgetDataMulti> result =  new ArrayList<WidgetDataMulti>(fullSet);
        if (fullSet.size() > MSGS_LIMIT) {
            List<WidgetDataMulti> subList = result.subList(0, MSGS_LIMIT);
            result = new ArrayList<WidgetDataMulti>(subList);
        }
        return result;
    }

    /**
     * Updates that parse turns into null are dropped, so the result can be shorter than the input.
     */
    public List<WidgetDataMulti> parseUpdates(List<Update> updates) {
        List<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>(updates.size());
        for (Update u : updates) {
            WidgetDataMulti wdm = parse(u);
            if (wdm != null)
                result.add( wdm );
        }
        return result;
    }

    /**
     * The first line is the actor's or company's name and the second is text built from the
     * update. Types not handled below, and company updates with no status, profile or person part,
     * return null. Any exception from a missing nested field is printed and also gives null.
     */
    public WidgetDataMulti parse(Update update) {
        WidgetDataMulti result = null;
        try {
            NetworkUpdateReturnType type = update.getUpdateType( );
            UpdateContent content = update.getUpdateContent( );
            StringBuilder sb = new StringBuilder();
            String name = null;
            if (type == NetworkUpdateReturnType.COMPANY_UPDATED) {
                Company company = content.getCompany( );
                name = company.getName( );
                CompanyProfileUpdate profileUpdate = content.getCompanyProfileUpdate( );
                CompanyPersonUpdate personUpdate = content.getCompanyPersonUpdate( );
                CompanyStatusUpdate companyStatusUpdate = content.getCompanyStatusUpdate( );
                // Company text takes the first part present: status update (share title, else
                // share comment, else company status), then profile action, then person action.
                if (companyStatusUpdate != null) {
                    Share share = companyStatusUpdate.getShare( );
                    if (share != null) {
                        if (share.getContent( ) != null)
                            sb.append( " " + share.getContent( ).getTitle( ) );
                        else if (!TextUtils.isEmpty( share.getComment( ) ))
                            sb.append( " " + share.getComment( ) );
                    }
                    else if (company.getStatus( ) != null)
                        sb.append( context.getString(R.string.new_status) + " " + company.getStatus( ).getName( ) );
                } else if (profileUpdate != null)
                    sb.append( context.getString(R.string.profile_was) + " " + profileUpdate.getAction( ) );
                else if (personUpdate != null)
                    sb.append( getName( personUpdate.getPerson( ) ) + " " + context.getString(R.string.was) + " " + personUpdate.getAction( ) );
                else
                    return null;
            } else if (type == NetworkUpdateReturnType.NEW_CONNECTIONS) {
               name = getName(content.getPerson( ));
               sb.append(context.getString(R.string.linkedin_new_connection));
            } else if (type == NetworkUpdateReturnType.CONNECTION_UPDATED_PROFILE) {
                Person person = content.getPerson();
                name = getName(person);
                sb.append(context.getString(R.string.linkedin_profile_updated));
            } else if (type == NetworkUpdateReturnType.CONNECTION_ADDED_CONNECTIONS) {
                Person person = content.getPerson();
                name = getName(person);
                sb.append(context.getString(R.string.linkedin_added_connection) + " ");
                // Each connection is appended as a quoted name with no separator between entries.
                for (Person p : person.getConnections( ).getPersonList( )) {
                    sb.append(  "' " + getName( p ) + " '" );
                }
            } else if (type == NetworkUpdateReturnType.CONNECTION_RECOMMENDED) {
                Person person = content.getPerson();
                name = getName(person);
                RecommendationsGiven recommandGiven = person.getRecommendationsGiven();
                if (recommandGiven != null) {
                    // Given recommendations are appended before received ones, each written last
                    // name first.
                    for (Recommendation r : recommandGiven.getRecommendationList( )) {
                        Recommendee recommandee = r.getRecommendee();
                        sb.append(context.getString(R.string.linkedin_given_recommendation) + " " + recommandee.getLastName() + " " + recommandee.getFirstName());
                    }
                }
                RecommendationsReceived recommandReceived = person.getRecommendationsReceived();
                if (recommandReceived != null) {
                    for (Recommendation r : recommandReceived.getRecommendationList( )) {
                        Recommender recommander = r.getRecommender();
                        sb.append(context.getString(R.string.linkedin_received_recommendation) + " " + recommander.getLastName() + " " + recommander.getFirstName());
                    }
                }
            } else if (type == NetworkUpdateReturnType.SHARED_ITEM) {
                Person person = content.getPerson();
                name = getName(person);
                CurrentShare share = person.getCurrentShare();
                sb.append(context.getString(R.string.linkedin_smb_shared_smth));
                if (share.getContent( ) != null)
                    sb.append( " '" + share.getContent( ).getTitle( ) + "'" );
                else if (!TextUtils.isEmpty( share.getComment( ) ))
                    sb.append( " '" + share.getComment( ) + "'" );
            } else if (type == NetworkUpdateReturnType.VIRAL_UPDATE) {
                Person person = content.getPerson();
                name = getName(person);
                UpdateAction updateAction = content.getUpdateAction( );
                // Only the LIKE and COMMENT codes add text, both from the original update's share;
                // any other code still yields a row with an empty second line.
                String actionCode = updateAction.getAction( ).getCode( );
                CurrentShare share = updateAction.getOriginalUpdate( ).getUpdateContent( ).getPerson( ).getCurrentShare( );
                if ("LIKE".equals(actionCode)) {
                    sb.append(context.getString(R.string.linkedin_like_share)+" '" + share.getContent( ).getTitle( )+"'");
                }
                if ("COMMENT".equals(actionCode)) {
                    sb.append(context.getString(R.string.linkedin_comented_share)+ " '" + share.getContent( ).getTitle( )+"':\n");
                    sb.append("'" + share.getComment( ) + "'");
                }
            } else {
                return null;
            }

            result = new WidgetDataMulti();
            // The timestamp drives merge order, the next fetch's start date and the freshness
            // count.
            result.data = update.getTimestamp( );
            result.onClickIntent = getLaunchIntent();
            result.multiline_res_str = new String[] {name, sb.toString()};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private ArrayList<WidgetDataMulti> getCacheEntries(List<NetworkUpdateReturnType> filters) {
        ArrayList<WidgetDataMulti> entries = new ArrayList<WidgetDataMulti>();
        for (NetworkUpdateReturnType each : filters) {
            entries.addAll(getTypeCacheEntries(each));
        }
        return entries;
    }

    public ArrayList<WidgetDataMulti> getTypeCacheEntries(NetworkUpdateReturnType type) {
        CachedDataMulti data = getCacheDataMulti( type );
        return data != null ? data.getData( ) : new ArrayList<WidgetDataMulti>();
    }

    /**
     * Synchronized with saveEntries and clearCache so that this agent's cache reads and writes do
     * not interleave.
     */
    public synchronized CachedDataMulti getCacheDataMulti(NetworkUpdateReturnType type) {
        return CachedDataMulti.getData( MAIN_PATH + type.name( ), context );
    }

    public synchronized void saveEntries(NetworkUpdateReturnType type, List<WidgetDataMulti> entries) {
          // The cast needs an ArrayList; mergeEntries returns one.
          CachedDataMulti multiData = new CachedDataMulti((ArrayList<WidgetDataMulti>) entries, countNewMessages(entries), MAIN_PATH + type.name( ));
          CachedDataMulti.saveData(multiData, context);
    }

    /**
     * Also sets each row's icon. Rows younger than one hour get the active icon and are counted: a
     * row 30 minutes old counts, one 2 hours old does not.
     */
    private int countNewMessages(List<WidgetDataMulti> result) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (WidgetDataMulti e : result) {
            if (now - e.data < LinkedInState.OUTDATED_MESSAGES_TIME) {
                e.iconResourceName = "mark_listdata_active";
                count++;
            }
            else
                e.iconResourceName = "mark_listdata";
        }
        return count;
    }

    /**
     * Opens the installed LinkedIn activity found at construction; otherwise a VIEW intent for the
     * website.
     */
    private SerializableIntent getLaunchIntent() {
        SerializableIntent intent = new SerializableIntent( Intent.ACTION_VIEW );
        if (componentName != null) {
            intent.setComponentName(componentName);
        } else {
            intent.setAction( Intent.ACTION_VIEW );
            intent.setData( Uri.parse( "http://www.linkedin.com" ) );
        }
        return intent;
    }


    /**
     * Last name comes first, as in all rows built by parse.
     */
    public String getName(Person person) {
        return person.getLastName() + " " + person.getFirstName();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetworkInfo = conectivityManager.getActiveNetworkInfo( );
        return activeNetworkInfo != null && activeNetworkInfo.isConnected( );
    }

    public int getMsgNumberLimit( Context context,int appWidgetId  ) {
        // Widgets identified as the x1 kind show 4 rows; all others show Constants.MAX_ROWS.
        return OfficeWidgetProvider.isAppWidgetId_x1Widget( appWidgetId, context)?4: Constants.MAX_ROWS;
    }


    /**
     * True only when a token and secret are stored and an active network is connected. The client
     * is built once from the app key and secret resources plus the stored token and secret, and it
     * is reused until rest() clears it.
     */
    public boolean checkSession() {
        boolean result = false;
        LinkedInState user = LinkedInState.get(context, 0);
        if (user.isLoggedIn() && isNetworkAvailable(context)) {
            if (client == null) {
                final String app_key = context.getString(R.string.linkedin_app_key);
                final String app_secret = context.getString(R.string.linkedin_app_secret);
                LinkedInApiClientFactory factory = LinkedInApiClientFactory.newInstance( app_key, app_secret );
                client = factory.createLinkedInApiClient( user.getTocken(), user.getSecret() );
            }
            result = true;
        }
        return result;
    }

    /**
     * Marks the loop to end after its current wait returns, drops the client so the next session
     * check rebuilds it, and empties every cache.
     */
    public void rest() {
        stopped = true;
        client = null;
        clearCache();
    }
}
