/*
 * Configuration screen for one widget's Facebook plugin: it reads the widget id and add/apply mode
 * from the intent, then shows a login button, an interval spinner and one checkbox per data item.
 * The Facebook SDK's UiLifecycleHelper reports session changes through callback to
 * onSessionStateChange. That method stores or removes the access token and user name, puts a
 * loading or error message in the cache and refreshes the logged-in label. Saving writes the
 * interval, every item flag and a zeroed last-update time to "FacebookPlugin" preferences, then
 * returns RESULT_OK. Each lifecycle override forwards to uiHelper, which the session handling
 * relies on.
 */
package com.selvitix.organizer.plugins.facebook;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public class ConfigActivityFacebook extends Activity {

    /*
     * Various constants
     */
    public static final String LOG_TAG = "ConfigActivityFacebook";

    public static final String PREFS_NAME = "FacebookPlugin";
    /**
     * The interval and show-data keys are format patterns taking the widget id; show-data keys
     * also get a "-<item index>" suffix.
     */
    public static final String PREFS_FACEBOOK_INTERVAL = "OWP-Facebook-Interval-%d";
    public static final String PREFS_FACEBOOK_SHOW_DATA = "OWP-Facebook-ShowData-%d";
    public static final String PREFS_FACEBOOK_LAST_UPDATED_TIME = "OWP-Facebook-LastUpdatedTime";

    public static final String PREFS_FACEBOOK_USER_INBOX_LAST_UPDATED_TIME = "OWP-Facebook-UserInboxLastUpdatedTime";
    public static final String PREFS_FACEBOOK_ACCESS_TOKEN = "access_token";
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    public static final String PREFS_FACEBOOK_USER_NAME = "OWP-Facebook-UserName";

    // An array that contains data possible to display in the plugin.
    private final int[] dataToDisplay = new int[] { R.string.facebook_inbox, // User inbox
            R.string.friend_requests,
            R.string.read_news_feed
    };

    /**
     * Values are in seconds and ascending, which Arrays.binarySearch in onCreate requires.
     */
    public static int[] intervals = new int[] { 15, // 15 seconds
            30, // 30 seconds
            60, // 1 minute
            300, // 5 minutes
            600, // 10 minutes
            900, // 15 minutes
            1800, // 30 minutes
    };

    public static final int DEFAULT_INTERVAL = 15;

    private int appWidgetId;
    private int pluginAdd;
    String[] names = new String[intervals.length];

    /**
     * An index into intervals; it is static, so all instances of this activity share it.
     */
    public static int intervalNowNumber = 0;

    private boolean isRightText;

    private LinearLayout mCheckBoxList;
    private LayoutInflater mInflater;

    private CheckBox[] mSelectedItems;
    LoginButton mLoginButton;

    private UiLifecycleHelper uiHelper;
    private boolean pendingPublishReauthorization = false;

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        // Computing digests of the app signatures (the result is not used)
        try {
            PackageInfo info = getPackageManager()
                    .getPackageInfo(
                            getPackageName(),
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (Exception e) {
        }

        setTitle(R.string.facebook_label);

        Resources res = getResources();
        // The layout and list rows are chosen from the text_align resource, so right-to-left
        // locales get mirrored layouts.
        isRightText = res.getString(R.string.text_align).equals("right");

        if (isRightText) {
            setContentView(R.layout.config_activity_facebook_right);
        }
        else {
            setContentView(R.layout.config_activity_facebook);
        }

        SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (savedInstanceState != null) {
            pendingPublishReauthorization =
                    savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }

        setLoginButton();

        // The helper must be created here and then driven by every lifecycle override below so
        // that it can track the session and deliver login results to callback.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        Session session = Session.getActiveSession();
        // A session that is already open or closed is applied at once, so the stored token, cache
        // and label match it before any later callback.
        if (session != null &&
                (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }

        String accessTokenString = config.getString(PREFS_FACEBOOK_ACCESS_TOKEN, "");

        // With no stored token, all three cache entries get a session-expired row with error code
        // 1, so the widget shows that message until a login resets the cache.
        if (accessTokenString.equals("")) {
            // storing WidgetDataMulti message to store it in cache
            ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti> ();
            WidgetDataMulti tmpWidgetData = new WidgetDataMulti ();
            tmpWidgetData.res_str = getString(R.string.facebook_session_expired_error);
            tmpWidgetData.error_code = 1;
            result.add(tmpWidgetData);

            // Storing the message in cache for every data item
            for (int i = 0; i < dataToDisplay.length; i++) {
                CachedDataMulti cachedData = new CachedDataMulti(result, 0, "facebook" + i, 1);
                CachedDataMulti.saveData(cachedData, this, 0);
            }
        }


        mCheckBoxList = (LinearLayout) findViewById(R.id.checkbox_list);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSelectedItems = new CheckBox[dataToDisplay.length];

        // Finds the spinner position of the stored interval; with no stored value it looks up
        // intervals[3], 300 seconds, giving position 3.
        intervalNowNumber = Arrays.binarySearch(
                intervals,
                config.getInt(String.format(PREFS_FACEBOOK_INTERVAL, appWidgetId), intervals[3]));

        int i;

        // Builds labels such as "15 <seconds>" for 15 and "5 <minutes>" for 300.
        for (i = 0; i < intervals.length; i++) {
            if (intervals[i] % 60 == 0) {
                names[i] = intervals[i] / 60 + " " + res.getString(R.string.minuts_prefix);
            }
            else {
                names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
            }
        }

        DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                intervalNowNumber = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // One row per data item; each checkbox starts checked when its key is missing, for example
        // "OWP-Facebook-ShowData-7-2" for widget 7, item 2.
        for (i = 0; i < dataToDisplay.length; i++) {
            View view = mInflater.inflate(isRightText ? R.layout.checkbox_list_item_right
                    : R.layout.checkbox_list_item, null);
            TextView tv = (TextView) view.findViewById(R.id.item_text);
            CheckBox cb = (CheckBox) view.findViewById(R.id.item_checkbox);
            tv.setText(getString(dataToDisplay[i]));
            cb.setChecked(config.getBoolean(
                    String.format(PREFS_FACEBOOK_SHOW_DATA, appWidgetId) + "-" + i, true));
            mCheckBoxList.addView(view);
            mSelectedItems[i] = cb;

        }

        Button save = (Button) findViewById(R.id.save_button);
        // A value of 1 means the plugin is being added, which sets the add label; any other value
        // means apply.
        if (pluginAdd == 1) {
            save.setText(R.string.plugin_add);
        }
        else {
            save.setText(R.string.plugin_apply);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check what data is selected to show
                if (zeroItemSelected()) {
                    Utils.showAlertDialog(ConfigActivityFacebook.this, R.string.error_title,
                            R.string.no_facebook_data_selected);
                }
                else {

                    // Writing the data to SharedPreferences
                    SharedPreferences.Editor configEditor = config.edit();
                    configEditor.putInt(String.format(PREFS_FACEBOOK_INTERVAL, appWidgetId), intervals[intervalNowNumber]);

                    int i;

                    // Every item is written explicitly as true or false, so unchecking an item
                    // overrides the default of true.
                    for (i = 0; i < mSelectedItems.length; i++) {
                        boolean checked = false;
                        if (mSelectedItems[i] != null) {
                            checked = mSelectedItems[i].isChecked();
                        }

                        if (checked) {
                            configEditor.putBoolean(
                                    String.format(PREFS_FACEBOOK_SHOW_DATA, appWidgetId) + "-" + i, true);
                        }
                        else {
                            configEditor.putBoolean(
                                    String.format(PREFS_FACEBOOK_SHOW_DATA, appWidgetId) + "-" + i, false);
                        }
                    }

                    // Zero this parameter to force getting the new data
                    configEditor.putLong(PREFS_FACEBOOK_LAST_UPDATED_TIME, 0);
                    configEditor.commit();

                    Intent intent = new Intent();

                    setResult(RESULT_OK, intent);
                    // The activity closes only after a successful save; the error path keeps it
                    // open.
                    finish();
                }

            }
        });
    }

    /*
     *  A helper to set up the login button
     */
    private void setLoginButton() {
        mLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        // The SDK login button asks for the read permissions defined in FaceBookRequestHelper.
        mLoginButton.setReadPermissions(FaceBookRequestHelper.PERMISSIONS_READ);
    }

    /*
     * A method that will return true if all data items are not selected to display.
     */
    private boolean zeroItemSelected() {
        // Null entries count as unchecked; an empty array also returns true.
        for (int i = 0; i < mSelectedItems.length; i++) {
            boolean checked = false;
            if (mSelectedItems[i] != null) {
                checked = mSelectedItems[i].isChecked();
            }

            if (checked) {
                return false;
            }
        }

        return true;
    }

    /*
     *   This Method can be used to track state changing inside the Facebook
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Once the token has been updated, the pending re-authorization flag is cleared.
        if (pendingPublishReauthorization &&
                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
        }

        SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();

        // An open session stores its token; a null or closed session goes to the else branch and
        // logs the user out locally.
        if (session != null && !state.isClosed()) {
            if (state.isOpened()) {
                // if there is no access token inside the prefs file - we have a brand new one.
                String accessToken = config.getString(PREFS_FACEBOOK_ACCESS_TOKEN, null);

                // A missing or empty stored token means this is a new login, so the cache is set
                // to the loading message in place of the earlier error row.
                if (accessToken == null || accessToken.equals("")) {
                    resetCache();
                }

                editor.putString(PREFS_FACEBOOK_ACCESS_TOKEN, session.getAccessToken());
                editor.commit();

                // The user name arrives later, through an asynchronous request that updates the
                // label itself.
                fetchUserInfo();    // Fetching userInfo (Name, Surname)
            }
        }
        else {
            // Removing both keys hides the logged-in label and makes the next start put error rows
            // into the cache again.
            editor.remove(PREFS_FACEBOOK_ACCESS_TOKEN);
            editor.remove(PREFS_FACEBOOK_USER_NAME);
            editor.commit();

            // Resetting the cached message
            resetCache ();

        }
        setViewsOnLoginChange();
    }

    /**
     * Only the "facebook0" cache entry is replaced, with a single loading row; the other items'
     * entries are not changed here.
     */
    private void resetCache () {
        // Replacing the cached message with the loading message
        ArrayList<WidgetDataMulti> alWD = new ArrayList<WidgetDataMulti> ();
        WidgetDataMulti tmpWidgetData = new WidgetDataMulti ();
        tmpWidgetData.show_time = 0;
        tmpWidgetData.res_str = getString(R.string.loading_message);
        alWD.add(tmpWidgetData);

        CachedDataMulti cachedData = new CachedDataMulti(alWD, 0, "facebook0", 3);
        CachedDataMulti.saveData(cachedData, getApplicationContext(), 0);
    }


    private void setViewsOnLoginChange() {
        // The label shows the stored user name when there is one and is hidden otherwise.
        TextView tvLoggedIn = (TextView) findViewById(R.id.tv_facebook_logged_user);

        String userName = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREFS_FACEBOOK_USER_NAME, null);

        if (userName != null) {
            tvLoggedIn.setVisibility(View.VISIBLE);
            tvLoggedIn.setText(String.format(
                    getString(R.string.facebook_logged_in_as),
                    " " + userName));
        }
        else {
            tvLoggedIn.setVisibility(View.GONE);
            tvLoggedIn.setText("");
        }
    }


    /*
     *   A method to get basic information about user (First Name, Last Name)
     */
    private void fetchUserInfo() {
        final Session currentSession = Session.getActiveSession();
        if (currentSession != null) {
            Request request = Request.newMeRequest(currentSession,
                    new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser me, Response response) {

                    // The response is used only if its session is still the active one, so a reply
                    // to an earlier session cannot overwrite the name.
                    if (currentSession == Session.getActiveSession()) {
                        if (me != null) {
                            // Stored as "<first name> <last name>" and shown right away.
                            String user = me.getFirstName() + " " + me.getLastName();
                            SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                            config.edit().putString(PREFS_FACEBOOK_USER_NAME, user).commit();
                            setViewsOnLoginChange();
                        }
                    }
                }
            });

            // Runs in the background; the callback above handles the result.
            Request.executeBatchAsync(request);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The pending flag is read back from the same key that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            pendingPublishReauthorization =
                    savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved before the helper saves its own session state into the same bundle.
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        uiHelper.onSaveInstanceState(outState);
    }
}
