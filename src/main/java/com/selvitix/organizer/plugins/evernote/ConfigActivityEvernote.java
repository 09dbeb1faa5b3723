/*
 * Configuration screen for one Evernote widget instance: it lets the user sign in to or out of
 * Evernote and pick a refresh interval, then stores the choice in the EvernotePlugin preferences.
 * onCreate reads the widget id, builds the layout and creates the Evernote session. It then wires
 * the login button, the interval spinner and the save button. Login state changes flow through
 * setViewsOnLoginChange, which updates the user label and button text and rewrites the cached
 * widget rows through resetCache. The selected spinner index lives in the static
 * intervalNowNumber, which the save handler turns back into seconds.
 */
package com.selvitix.organizer.plugins.evernote;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.User;
import com.evernote.thrift.transport.TTransportException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public class ConfigActivityEvernote extends Activity implements View.OnClickListener {

	public static final String LOG_TAG = ConfigActivityEvernote.class
			.getSimpleName();

    public static final String PREFS_NAME = "EvernotePlugin";
    /**
     * Keys with %d are formatted with the widget id, so widget 7 gives OWP-Evernote-Interval-7.
     * The last-updated, inbox and user-name keys are shared by all widgets.
     */
    public static final String PREFS_EVERNOTE_INTERVAL = "OWP-Evernote-Interval-%d";
    public static final String PREFS_EVERNOTE_LAST_UPDATED_TIME = "OWP-Evernote-LastUpdatedTime";
    public static final String PREFS_EVERNOTE_USER_INBOX_LAST_UPDATED_TIME = "OWP-Evernote-UserInboxLastUpdatedTime";
    public static final String PREFS_EVERNOTE_SHOW_DATA = "OWP-Evernote-ShowData-%d";
    public static final String PREFS_EVERNOTE_USER_NAME = "OWP-Evernote-UserName";
    public static final int DEFAULT_INTERVAL = 15;

    /**
     * True when the text_align string resource equals right, which selects the right-aligned
     * layout.
     */
    private boolean isRightText;

    /**
     * Spinner labels, one for each entry of intervals and in the same order, filled in onCreate.
     */
    String[] names = new String[intervals.length];

    static final String CONSUMER_KEY  = "YOUR_CONSUMER_KEY"; // YOUR CONSUMER KEY
    static final String CONSUMER_SECRET  = "YOUR_CONSUMER_SECRET"; // YOUR CONSUMER SECRET
    static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
    /**
     * Refresh intervals in seconds, kept in ascending order because onCreate looks them up with
     * Arrays.binarySearch. intervalNowNumber is the index of the current spinner choice in this
     * array; it is static, so every instance of this activity shares it.
     */
    public static int intervalNowNumber = 0, intervals[] = {
            15, 30, 60, 300, 600, 900, 1800 };

    private EvernoteSession mEvernoteSession;
    private Button mLoginButton;

    /**
     * appWidgetId selects the per-widget preference keys. A pluginAdd of 1 labels the save button
     * as an add action, and any other value labels it as apply.
     */
    private int appWidgetId, pluginAdd;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");
            // A missing widget id extra reads as INVALID_APPWIDGET_ID and closes the screen, and a
            // missing PluginAdd reads as 0. finish() does not return from onCreate, so the setup
            // below still runs.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {

                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (Exception e) {
        }

        setTitle(R.string.evernote_label);

        Resources res = getResources();
        isRightText = res.getString(R.string.text_align).equals("right");

        if (isRightText) {
            setContentView(R.layout.config_activity_evernote_right);
        } else {
            setContentView(R.layout.config_activity_evernote);
        }
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The session must exist before setLoginButton, which queries it for the login state and
        // the user store.
        mEvernoteSession = EvernoteSession.getInstance(this, CONSUMER_KEY, CONSUMER_SECRET,
                EVERNOTE_SERVICE);

        setLoginButton();

        // Maps the saved interval back to its array index. With nothing saved, the default
        // intervals[3] of 300 seconds gives index 3.
        intervalNowNumber = Arrays.binarySearch(intervals,
                config.getInt(String.format(PREFS_EVERNOTE_INTERVAL, appWidgetId), intervals[3]));

        // Whole minutes are shown in minutes and the rest in seconds, so 300 becomes 5 plus the
        // minutes label and 15 stays 15 plus the seconds label.
        for (int i=0; i<intervals.length; i++) {
			if ((intervals[i] % 60) == 0) {
				names[i] = (intervals[i] / 60) + " " + res.getString(R.string.minuts_prefix);
			} else {
				names[i] = intervals[i] + " "
						+ res.getString(R.string.seconds_prefix);
			}
		}

        // The spinner starts at the saved index, and each selection overwrites intervalNowNumber,
        // which the save handler reads.
        DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber)
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        intervalNowNumber = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        Button save = (Button) findViewById(R.id.save_button);
        if (pluginAdd == 1) {
            save.setText(R.string.plugin_add);
        } else {
            save.setText(R.string.plugin_apply);
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the chosen interval in seconds for this widget and sets the shared
                // last-updated time to 0. commit writes synchronously, before the activity
                // finishes.
                SharedPreferences.Editor configEditor = config.edit();
                configEditor.putInt(String.format(PREFS_EVERNOTE_INTERVAL, appWidgetId),
                        intervals[intervalNowNumber]);
                configEditor.putLong(PREFS_EVERNOTE_LAST_UPDATED_TIME, 0);
                configEditor.commit();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);

                // Rewrites the cached rows with a loading or session-expired entry before the
                // screen closes.
                resetCache();
                finish();
            }
        });
    }

    /**
     * Looks up the login button and routes its clicks to onClick. It then starts an asynchronous
     * user-name request and shows the current login state, so the name can arrive after the views
     * are first set.
     */
    private void setLoginButton() {
        mLoginButton = (Button) findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);

        fetchUserInfo();

        setViewsOnLoginChange();
    }

    /**
     * Replaces each cached Evernote slot, named evernote0 up to REQUEST_TOTAL minus one, with a
     * single entry. When logged in, that entry is the loading message with error code 0; when
     * logged out, it is the session-expired message with error code 1. With REQUEST_TOTAL at 1,
     * only evernote0 is written.
     */
    private void resetCache() {
        ArrayList<WidgetDataMulti> alWD = new ArrayList<>();
        WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
        tmpWidgetData.show_time = 0;
        tmpWidgetData.res_str = mEvernoteSession.isLoggedIn() ? getString(R.string.loading_message) : getString(R.string.error_session_expired);
        tmpWidgetData.error_code = mEvernoteSession.isLoggedIn() ? 0 : 1;
        alWD.add(tmpWidgetData);

        for (int i = 0; i < EvernoteRequestHelper.REQUEST_TOTAL; i++) {
            CachedDataMulti cachedData = new CachedDataMulti(alWD, 0, "evernote" + i, 3);
            CachedDataMulti.saveData(cachedData, getApplicationContext(), 0);
        }
    }

    /**
     * When logged in, shows the stored user name, or calls fetchUserInfo if no name is stored yet.
     * It sets the button text to log out or log in, and always ends by resetting the cache so the
     * cached rows match the new login state.
     */
    private void setViewsOnLoginChange() {
        TextView tvLoggedIn = (TextView) findViewById(R.id.tv_logged_user);
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userName = config.getString(PREFS_EVERNOTE_USER_NAME, null);
        if (mEvernoteSession.isLoggedIn()) {
            if (! TextUtils.isEmpty(userName)) {
                tvLoggedIn.setText(String.format(getString(R.string.facebook_logged_in_as), userName));
                tvLoggedIn.setVisibility(View.VISIBLE);
            } else {
                fetchUserInfo();
            }
            mLoginButton.setText(R.string.com_facebook_loginview_log_out_button);
        } else {
            tvLoggedIn.setVisibility(View.GONE);
            tvLoggedIn.setText("");
            mLoginButton.setText(R.string.com_facebook_loginview_log_in_button);
        }

        resetCache();
    }

    /**
     * Asks the Evernote user store for the current user asynchronously. On success it takes the
     * display name, then the username, then an empty string, stores the result under
     * PREFS_EVERNOTE_USER_NAME and shows it, hiding the label for an empty name. Errors passed to
     * onException are ignored, and exceptions from creating the client are only printed.
     */
    private void fetchUserInfo() {

        try {
            mEvernoteSession.getClientFactory().createUserStoreClient().getUser(new OnClientCallback<User>() {
                @Override
                public void onSuccess(User data) {
                    String user = data.getName();
                    if (user == null) {
                        user = data.getUsername();
                    }
                    if (user == null) {
                        user = "";
                    }
                    SharedPreferences config = ConfigActivityEvernote.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    config.edit().putString(ConfigActivityEvernote.PREFS_EVERNOTE_USER_NAME, user).commit();
                    TextView tvLoggedIn = (TextView) ConfigActivityEvernote.this.findViewById(R.id.tv_logged_user);
                    if (! TextUtils.isEmpty(user)) {
                        tvLoggedIn.setText(String.format(getString(R.string.facebook_logged_in_as), user));
                        tvLoggedIn.setVisibility(View.VISIBLE);
                    } else {
                        tvLoggedIn.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onException(Exception exception) {
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (TTransportException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Logging out sets the stored user name to an empty string and refreshes the views.
        // Logging in starts the Evernote OAuth flow, whose result arrives in onActivityResult.
        if (view.getId() == R.id.login_button) {
            if(mEvernoteSession.isLoggedIn()) {
                try {
                    mEvernoteSession.logOut(this);
                } catch (InvalidAuthenticationException e) {
                    Log.e(LOG_TAG, "Tried to call logout with not logged in", e);
                }
                final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = config.edit();
                edit.putString(PREFS_EVERNOTE_USER_NAME, "");
                edit.commit();
                setViewsOnLoginChange();
            } else {
                mEvernoteSession.authenticate(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful OAuth result refreshes the views; any other request code or result
        // leaves them unchanged.
        switch (requestCode) {
            case EvernoteSession.REQUEST_CODE_OAUTH:
                if (resultCode == Activity.RESULT_OK) {
                    setViewsOnLoginChange();
                }
                break;
        }
    }
}
