/*
 * Configuration screen for one widget instance of the VK plugin. It reads the widget id from the
 * launching intent, loads that widget's VKState, and binds four content check boxes, a
 * login/logout button, an update-interval spinner and a save button to it. Login is handed to
 * LoginActivity, and onActivityResult stores the returned token, user id, expiry and name. Check
 * box states are written back in onPause; the save button only stores the interval and zeroes the
 * last update time so the next poll fetches fresh data.
 */
package com.selvitix.organizer.plugins.vk;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.Utils;

import java.util.Arrays;

/**
 * The configuration screen for the VK plugin.
 */
public class ConfigActivityVK extends Activity {

    /**
     * Request code that lets onActivityResult recognise the result coming back from LoginActivity.
     */
    final private int REQUEST_LOGIN = 1;

    Button bnLogin;
    /**
     * An index into intervals, not a number of seconds; onCreate replaces it with the index of the
     * saved interval, and the spinner overwrites it on selection.
     */
    private int currentInterval = 300;
    private VKState state;
    private int pluginAdd;

    CheckBox cbWallPosts;
    CheckBox cbFriendRequests;
    CheckBox cbComments;
    CheckBox cbInbox;
    /**
     * Update intervals in seconds; they must stay sorted ascending because onCreate finds the
     * saved value with a binary search.
     */
    public static int intervals[] = {15, 30, 60, 300, 600, 900, 1800};
    /**
     * Spinner labels, filled in onCreate in the same order as intervals.
     */
    String names[];

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public static final String TAG = "ConfigActivityVK";

    public ConfigActivityVK() {
        super();

        names = new String[intervals.length];

        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // The value 1 means the widget is being added, which labels the save button "add"
            // instead of "apply".
            pluginAdd = extras.getInt("PluginAdd");
        }


        // все это делаем, только если известен наш appWidgetId;
        // иначе вызываем finish()
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {

            // If they gave us an intent without the widget id, just bail.
            finish();
        } else {
            state = VKState.getInstance(getApplicationContext(), appWidgetId);
            // The text_align resource selects the right-aligned layout variant for locales whose
            // string reads "right".
            boolean b = this.getString(R.string.text_align).equals("right");
            if (b) setContentView(R.layout.config_activity_vk_right);
            else setContentView(R.layout.config_activity_vk);


            cbWallPosts = (CheckBox) findViewById(R.id.cb_vk_wall_posts);
            cbFriendRequests = (CheckBox) findViewById(R.id.cb_vk_friend_requests);
            cbComments = (CheckBox) findViewById(R.id.cb_vk_comments);
            cbInbox = (CheckBox) findViewById(R.id.cb_vk_inbox);

            cbWallPosts.setChecked(state.isWallPostsEnable());
            cbFriendRequests.setChecked(state.isFriendRequestsEnable());
            cbComments.setChecked(state.isCommentsEnable());
            cbInbox.setChecked(state.isInboxEnable());

            bnLogin = (Button) findViewById(R.id.bn_login_vk);
            bnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One button toggles: when logged in it clears the authorization and refreshes
                    // the labels; otherwise it starts the login flow.
                    if (state.isLoggedIn()) {
                        // logout
                        state.authReset();
                        updateUI();
                    } else {
                        // login
                        if (!VKAgent.isNetworkAvailable(
                                ConfigActivityVK.this)) {
                            Toast.makeText(ConfigActivityVK.this, R.string.error_connection_not_avaible, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(ConfigActivityVK.this, LoginActivity.class);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    }
                }
            });

            Button bnSave;
            bnSave = (Button) findViewById(R.id.bn_save);
            bnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean res = false;

                    res |= cbWallPosts.isChecked();
                    res |= cbFriendRequests.isChecked();
                    res |= cbComments.isChecked();
                    res |= cbInbox.isChecked();

                    // At least one content type must be checked; otherwise an error dialog is
                    // shown and the screen stays open.
                    if (!res)
                        Utils.showAlertDialog(ConfigActivityVK.this, R.string.error_title, R.string.no_facebook_data_selected);
                    else {
                        // Converts the selected index back to seconds, e.g. index 4 stores 600.
                        state.setUpdateInterval(intervals[currentInterval]);
                        // A zero last update time makes the plugin's next getNotify treat the
                        // interval as elapsed and request data at once.
                        state.setLastUpdateTime(0);

                        Intent resultValue = new Intent();
                        setResult(RESULT_OK, resultValue);
                        finish();
                    }
                }
            });
            if (pluginAdd == 1) bnSave.setText(R.string.plugin_add);
            else bnSave.setText(R.string.plugin_apply);

            // Finds the index of the stored interval, e.g. 900 seconds gives index 5.
            currentInterval = Arrays.binarySearch(intervals, state.getUpdateInterval());

            for (int i = 0; i < intervals.length; i++) {
                // Whole minutes are shown in minutes and the rest in seconds: 1800 becomes "30"
                // plus the minutes label, while 15 and 30 keep the seconds label.
                if (intervals[i] % 60 == 0)
                    names[i] = intervals[i] / 60 + " " + getString(R.string.minuts_prefix);
                else
                    names[i] = intervals[i] + " " + getString(R.string.seconds_prefix);
            }

            DialogUtils.setSpinner(this, R.id.interval_spinner, names, currentInterval)
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            currentInterval = position;

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });


            updateUI();
        }

    }

    /**
     * Shows the logged-in user's name when one is stored and labels the button log in or log out
     * from the login state.
     */
    private void updateUI() {
        TextView tvLoggedIn = (TextView) findViewById(R.id.tv_vk_logged_user);

        String userName = state.getUserName();
        if (userName != null) {
            tvLoggedIn.setVisibility(View.VISIBLE);
            tvLoggedIn.setText(String.format(getString(R.string.facebook_logged_in_as), userName));
        } else
            tvLoggedIn.setVisibility(View.GONE);

        if (state.isLoggedIn())
            bnLogin.setText(getString(R.string.com_facebook_loginview_log_out_button));
        else
            bnLogin.setText(getString(R.string.com_facebook_loginview_log_in_button));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            // These extra keys must match the ones LoginActivity puts into its result intent.
            String tocken = data.getStringExtra("token");
            String userName = data.getStringExtra("user_name");
            if (userName == null) userName = "Unknown";
            long userId = data.getLongExtra("user_id", -1);
            // The expiry arrives in seconds and is stored in milliseconds; without it, 82800 s (23
            // hours) becomes 82800000 ms.
            long expire = data.getLongExtra("expired",
                    82800L) * 1000L;

            // A missing token or a user id of -1 makes the result unusable, so nothing is stored
            // and an error toast is shown.
            if (tocken == null || userId == -1) {
                Toast.makeText(this, R.string.error_authentication_problem,
                        Toast.LENGTH_LONG).show();
                return;
            }

            state.setAuthParams(tocken, userId, expire);
            state.setUserName(userName);

            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Check box choices are saved on every pause, so they persist even when the user leaves
        // without pressing save.
        state.setWallPosts(cbWallPosts.isChecked());
        state.setFriendRequests(cbFriendRequests.isChecked());
        state.setComments(cbComments.isChecked());
        state.setInbox(cbInbox.isChecked());

        // The agent here is the same lazily created instance SOWVKPlugin uses for requests and
        // cache reads.
        SOWVKPlugin.getInstance().getAgent(getApplicationContext()).rest();
    }

}
