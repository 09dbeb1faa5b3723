/*
 * Configuration screen for one LinkedIn widget instance. It loads that widget's LinkedInState,
 * mirrors its feed-type flags into checkboxes, lets the user log in or out, and picks a refresh
 * interval. Logging in goes through LoginActivity, whose result carries a verifier code, or the
 * user types the code. The Request task trades that code for an access token and the user's name,
 * and both are written into the state. Checkbox values are written back on every pause, while the
 * interval is stored only when Save succeeds.
 */
package com.selvitix.organizer.plugins.linkedin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.Utils;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;

import java.util.Arrays;

public class ConfigActivityLinkedIn extends Activity implements View.OnClickListener {
    public final static String TAG = "ConfigActivityLinkedIn";
    /**
     * Request reads this token when it exchanges the verifier, so it must be set before that task
     * runs.
     */
    public static LinkedInRequestToken requestTocken;
    /**
     * Refresh intervals in seconds, kept ascending because onCreate finds the stored interval with
     * a binary search.
     */
    public static int[] intervals = new int[] { 5 * 60, 10 * 60, 15 * 60, 30 * 60, 60 * 60 };
    private LinkedInAccessToken accessToken;
    private final int REQUEST_LOGIN = 1;

    private CheckBox cbCompanyFollow;
    private CheckBox cbConnectionUpdate;
    private CheckBox cbRecommendation;
    private CheckBox cbSharedItem;
    private CheckBox cbViral;

    private Button bnLogin;
    private LinkedInState state;
    private Dialog inputDialog;
    private EditText etInputCode;
    private int pluginAdd;
    /**
     * After onCreate this holds an index into intervals; the spinner changes it and Save turns it
     * back into seconds.
     */
    private int currentInterval = intervals[1];
    private String[] names = new String[intervals.length];

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Intent intent = getIntent();
	Bundle extras = intent.getExtras();
	// Without extras the id stays invalid and pluginAdd stays 0, and the check below then finishes
	// at once.
	if (extras != null) {
	    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    pluginAdd = extras.getInt("PluginAdd");
	}

	// If they gave us an intent without the widget id, just bail.
	if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	    finish();
	} else {
	    setTitle(R.string.linkedin_label);

	    state = LinkedInState.get(getApplicationContext(), appWidgetId);
	    boolean isRightText = getString(R.string.text_align).equals("right");
	    if (isRightText)
		setContentView(R.layout.config_activity_linkedin_right);
	    else
		setContentView(R.layout.config_activity_linkedin);

	    cbCompanyFollow = (CheckBox) findViewById(R.id.cb_linkedin_company_follow);
	    cbConnectionUpdate = (CheckBox) findViewById(R.id.cb_linkedin_connection_update);
	    cbRecommendation = (CheckBox) findViewById(R.id.cb_linkedin_recommendation);
	    cbSharedItem = (CheckBox) findViewById(R.id.cb_linkedin_shared_item);
	    cbViral = (CheckBox) findViewById(R.id.cb_linkedin_viral);

	    cbCompanyFollow.setChecked(state.isCompanyFollowEnable());
	    cbConnectionUpdate.setChecked(state.isConnectionUpdateEnable());
	    cbRecommendation.setChecked(state.isRecommendationEnable());
	    cbSharedItem.setChecked(state.isSharedItemEnable());
	    cbViral.setChecked(state.isViralEnable());

	    bnLogin = (Button) findViewById(R.id.bn_login_linkedin);
	    bnLogin.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Acts as a toggle: a logged-in state is reset on the spot, otherwise LoginActivity
		    // starts only when the network is available.
		    if (state.isLoggedIn()) {
			state.authReset();
			updateUI();
		    } else {
			if (LinkedInAgent.isNetworkAvailable(ConfigActivityLinkedIn.this)) {
			    Intent intent = new Intent(ConfigActivityLinkedIn.this, LoginActivity.class);
			    startActivityForResult(intent, REQUEST_LOGIN);
			} else {
			    Toast.makeText(ConfigActivityLinkedIn.this, R.string.error_connection_not_avaible, Toast.LENGTH_SHORT).show();
			}
		    }
		}
	    });

	    final Button bnSave = (Button) findViewById(R.id.bn_save);
	    bnSave.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Save is refused unless at least one feed type is checked.
		    boolean isEnable = cbCompanyFollow.isChecked() || cbConnectionUpdate.isChecked() || cbRecommendation.isChecked()
			    || cbSharedItem.isChecked() || cbViral.isChecked();
		    if (isEnable == false) {
			Utils.showAlertDialog(ConfigActivityLinkedIn.this, R.string.error_title, R.string.no_facebook_data_selected);
		    } else {
			// Turns the spinner index back into seconds, so index 2 stores 900, and sets the last
			// update time to 0 along with the new interval.
			state.setUpdateInterval(intervals[currentInterval]);
			state.setLastUpdateTime(0);

			Intent resultValue = new Intent();
			setResult(RESULT_OK, resultValue);
			finish();
		    }
		}
	    });
	    if (pluginAdd == 1) {
		bnSave.setText(R.string.plugin_add);
	    } else {
		bnSave.setText(R.string.plugin_apply);
	    }

	    // Interval spinner

	    currentInterval = Arrays.binarySearch(intervals, state.getUpdateInterval());

	    for (int i = 0; i < intervals.length; i++) {

		// Whole minutes are labelled in minutes. Every entry in the current table is a multiple of
		// 60, so 300 becomes 5 followed by the minutes string.
		if (intervals[i] % 60 == 0) {
		    names[i] = intervals[i] / 60 + " " + getString(R.string.minuts_prefix);
		} else {
		    names[i] = intervals[i] + " " + getString(R.string.seconds_prefix);
		}

	    }

	    DialogUtils.setSpinner(this, R.id.interval_spinner, names, currentInterval).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
     * Shows the stored name when there is one and labels the login button by login state. The name
     * line and the button label are decided by separate checks.
     */
    private void updateUI() {
	TextView tvLoggedIn = (TextView) findViewById(R.id.tv_linkedin_logged_user);
	String userName = state.getUserName();
	if (userName != null) {
	    tvLoggedIn.setVisibility(View.VISIBLE);
	    tvLoggedIn.setText(String.format(getString(R.string.facebook_logged_in_as), userName));
	} else {
	    tvLoggedIn.setVisibility(View.GONE);
	}

	if (state.isLoggedIn()) {
	    bnLogin.setText(getString(R.string.com_facebook_loginview_log_out_button));
	} else {
	    bnLogin.setText(getString(R.string.com_facebook_loginview_log_in_button));
	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only a successful login result is handled. A code in the ACCESS_CODE extra goes straight to
	// Request; otherwise a dialog asks the user to type it.
	if (resultCode == RESULT_OK && requestCode == REQUEST_LOGIN) {
	    if (data != null && data.hasExtra("ACCESS_CODE")) {
		String accessCode = data.getStringExtra("ACCESS_CODE");
		new Request().execute(accessCode);
	    } else {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please input code");

		View view = getLayoutInflater().inflate(R.layout.input_code_dialog, null);
		builder.setView(view);
		// Both dialog buttons go to this activity's onClick, which relies on etInputCode and
		// inputDialog being set here.
		view.findViewById(R.id.bn_ok).setOnClickListener(this);
		view.findViewById(R.id.bn_cancel).setOnClickListener(this);

		etInputCode = (EditText) view.findViewById(R.id.et_input_code);

		inputDialog = builder.create();
		inputDialog.show();
	    }
	}
    }

    @Override
    public void onClick(View v) {
	// OK passes whatever text was typed to Request, empty or not; Cancel only closes the dialog.
	if (v.getId() == R.id.bn_ok) {
	    inputDialog.dismiss();
	    String code = etInputCode.getText().toString();
	    new Request().execute(code);

	} else if (v.getId() == R.id.bn_cancel) {
	    inputDialog.dismiss();
	}
    }

    @Override
    public void onPause() {
	super.onPause();

	// The feed flags are saved on every pause, whether or not Save was pressed, while the interval
	// is kept only by Save.
	state.setCompanyFollow(cbCompanyFollow.isChecked());
	state.setConnectionUpdate(cbConnectionUpdate.isChecked());
	state.setSharedItem(cbSharedItem.isChecked());
	state.setRecommendation(cbRecommendation.isChecked());
	state.setViral(cbViral.isChecked());

	SOWLinkedInPlugin.getInstance().getAgent(getApplicationContext()).rest();
    }

    /**
     * Trades a verifier code for an access token in the background, then fetches the profile for a
     * display name; a progress dialog covers the wait.
     */
    class Request extends AsyncTask<String, Void, Void> {

	private ProgressDialog dialog;

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    dialog = new ProgressDialog(ConfigActivityLinkedIn.this);
	    dialog.setMessage(getString(R.string.wait_title));
	    dialog.setIndeterminate(true);
	    dialog.setCancelable(true);
	    dialog.show();
	}

	@Override
	protected Void doInBackground(String... params) {
	    try {
		final String app_key = getString(R.string.linkedin_app_key);
		final String app_secret = getString(R.string.linkedin_app_secret);

		LinkedInOAuthService oAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(app_key, app_secret);

		// params[0] is the verifier code. If this call throws, accessToken keeps its earlier value
		// and the rest of the block is skipped.
		accessToken = oAuthService.getOAuthAccessToken(requestTocken, params[0]);

		LinkedInApiClientFactory factory = LinkedInApiClientFactory.newInstance(app_key, app_secret);
		LinkedInApiClient client = factory.createLinkedInApiClient(accessToken);
		Person person = client.getProfileForCurrentUser();

		String userName = person.getLastName() + " " + person.getFirstName();
		state.setUserName(userName);
	    } catch (Exception e) {
		// Exceptions are only printed. onPostExecute decides success by accessToken alone, so a
		// token obtained before a failed profile fetch is still saved.
		e.printStackTrace();
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(Void params) {
	    dialog.dismiss();
	    if (accessToken != null) {

		String token = accessToken.getToken();
		String secret = accessToken.getTokenSecret();
		// The expiry is stored as epoch milliseconds together with the token and its secret.
		long expire = accessToken.getExpirationTime().getTime();

		state.setAuthParams(token, secret, expire);
		updateUI();
	    } else {
		Toast.makeText(ConfigActivityLinkedIn.this, R.string.error_unable_server_connect, Toast.LENGTH_LONG).show();
	    }
	}

    }
}
