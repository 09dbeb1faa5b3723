/*
 * Provides the per-widget settings screen for a Google Tasks widget plugin, keyed by the app
 * widget id taken from the launching intent. onCreate builds the refresh-interval spinner, the
 * chooser for the app to open, and one checkbox per cached task list. The save button writes these
 * choices to the "GoogleTasksPlugin" preferences and stores a placeholder cache. The login button
 * starts the account flow: account picker, then onActivityResult, which saves the account name and
 * starts AsyncLoadTaskLists with the Tasks service. Spinner positions live in static fields that
 * the save handler reads back.
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.AddAdapter;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigActivityGoogleTasks extends Activity implements
		View.OnClickListener {

	/**
	 * Keys containing %d are formatted with appWidgetId, so each widget keeps its own values, and
	 * the show-data key also takes a task list id; the user name and task list keys have no
	 * placeholder and are shared by all widgets.
	 */
	public static final String
		PREFS_NAME				= "GoogleTasksPlugin",
		PREFS_GOOGLE_TASKS_INTERVAL	 	= "OWP-GoogleTasks-Interval-%d",
		PREFS_GOOGLE_TASKS_USER_NAME 	= "OWP-GoogleTasks-UserName",
		PREFS_GOOGLE_TASKS_SHOW_DATA 	= "OWP-GoogleTasks-ShowData-%d-%s",
		PREFS_GOOGLE_TASKS_TASK_LISTS 	= "OWP-GoogleTasks-TaskLists",
		PREFS_GOOGLE_TASKS_LAST_UPDATED_TIME 	= "OWP-GoogleTasks-LastUpdatedTime-%d",
		PREFS_GOOGLE_TASKS_ACTIVITY = "OWP-GoogleTAsks-Activity-%d",
		PREFS_GOOGLE_TASKS_PACKAGE  = "OWP-GoogleTAsks-Package-%d";
		
	public static final String LOG_TAG = ConfigActivityGoogleTasks.class
			.getSimpleName();
	public static final int DEFAULT_INTERVAL = 15;
	/**
	 * Request codes that onActivityResult uses to tell which started activity is returning.
	 */
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
	static final int REQUEST_AUTHORIZATION = 1;
	static final int REQUEST_ACCOUNT_PICKER = 2;

	/**
	 * Index into intervals, not seconds; the interval spinner sets it and the save handler reads
	 * it. Being static, it is shared by every instance of this screen.
	 */
	public static int intervalNowNumber = 0;
	/**
	 * Values are in seconds and must stay in ascending order, because onCreate finds the stored
	 * value with Arrays.binarySearch.
	 */
	public static int[] intervals = { DEFAULT_INTERVAL, 30, 60, 300, 600, 900,
			1800 };

	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
	GoogleAccountCredential credential;
	Tasks service;

	private Button mLoginButton;
	private int appWidgetId;
	private boolean isRightText;
	private int pluginAdd;
	
	/**
	 * Spinner labels, one per entry of intervals at the same index.
	 */
	String[] names = new String[intervals.length];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// A value of 1 labels the save button as "add"; any other value, including a missing
			// extra (0), labels it "apply".
			pluginAdd = extras.getInt("PluginAdd");
			// If this activity was started with an intent without an app widget
			// ID, finish.
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
		} else {
			finish();
		}

		setTitle(R.string.google_tasks_label);

		Resources res = getResources();
		// The text_align resource selects the right-aligned layouts here and for the checkbox rows
		// in setDataCheckboxList.
		isRightText = res.getString(R.string.text_align).equals("right");

		// Set the view layout resource to use.
		if (isRightText)
			setContentView(R.layout.config_activity_google_tasks_right);
		else
			setContentView(R.layout.config_activity_google_tasks);
		// setLoginButton needs the layout set above, because it looks up the button and label
		// views.
		final SharedPreferences config = getSharedPreferences(PREFS_NAME, 0);

		setLoginButton();
		
		// With no stored value the default is intervals[3] = 300, giving index 3; a stored 60
		// gives index 2.
		intervalNowNumber = Arrays.binarySearch(intervals, 
				config.getInt(String.format(PREFS_GOOGLE_TASKS_INTERVAL, appWidgetId),
						intervals[3]));
		
		
		// Whole minutes are shown in minutes and other values in seconds: 1800 becomes "30 " plus
		// the minutes label, and 15 becomes "15 " plus the seconds label.
		for (int i = 0; i < intervals.length; i++) {
			if(intervals[i] % 60 == 0) {
				names[i] = (intervals[i] / 60) + " " + res.getString(R.string.minuts_prefix);
			} else {
				names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
			}
		}
		
		DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber)
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						intervalNowNumber = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing
					}
				});

		// The returned candidates line up with the app spinner offset by one, because position 0
		// is the automatic entry.
		final List<AddAdapter.selected_app> gtasksApplications = setGtasksAppSpinner(config);		
		
		setDataCheckboxList(config);

		Button save = (Button) findViewById(R.id.save_button);
		if (pluginAdd == 1)
			save.setText(R.string.plugin_add);
		else
			save.setText(R.string.plugin_apply);
		
		// Bind the action for the save button.
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor configEditor = config.edit();
				// Stores the seconds value for the chosen spinner index and sets this widget's
				// last-updated time to 0.
				configEditor.putInt(String.format(PREFS_GOOGLE_TASKS_INTERVAL, appWidgetId),
						intervals[intervalNowNumber]);
				configEditor.putLong (String.format(PREFS_GOOGLE_TASKS_LAST_UPDATED_TIME, appWidgetId),
						0);
				
				String mail_pkg = "", mail_act = "";
				try {
					// Position 0 (automatic) stores an empty package and activity; position n
					// stores gtasksApplications[n-1]. Any exception while reading falls back to
					// the automatic entry.
					if (PREFS_GTASKS_APP > 0) {
						mail_pkg = gtasksApplications.get(PREFS_GTASKS_APP - 1).PackageName;
						mail_act = gtasksApplications.get(PREFS_GTASKS_APP - 1).ActivityName;
					}
				} catch (Exception e) {
					PREFS_GTASKS_APP = 0;
					mail_pkg = "";
					mail_act = "";
				}
				configEditor.putString(String.format(PREFS_GOOGLE_TASKS_PACKAGE, appWidgetId),
						mail_pkg);
				configEditor.putString(String.format(PREFS_GOOGLE_TASKS_ACTIVITY, appWidgetId),
						mail_act);
				configEditor.commit();
				
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				// Stores a placeholder cache for this widget once the settings are committed.
				resetCache();

				ConfigActivityGoogleTasks.this.finish();
			}
		});

		// The credential asks only for the Tasks scope and starts with the saved account name,
		// which is null when logged out. The service built from it is what runGetTaskLists passes
		// to AsyncLoadTaskLists.
		credential = GoogleAccountCredential.usingOAuth2(this,
				Collections.singleton(TasksScopes.TASKS));
		credential.setSelectedAccountName(config.getString(
				PREFS_GOOGLE_TASKS_USER_NAME, null));
		service = new com.google.api.services.tasks.Tasks
				.Builder(httpTransport, jsonFactory, credential)
				.setApplicationName("OrganizerWidget/4.2").build();

	}

	/**
	 * Position selected in the app spinner; 0 means the automatic entry.
	 */
	private static int PREFS_GTASKS_APP = 0;
	
	/*
	 * get list of all application names and set the list of Spinner_Dialog
	 */
	private List<AddAdapter.selected_app> setGtasksAppSpinner(SharedPreferences config) {
		// Lists every launcher activity and keeps only those whose package or class name contains
		// "tasks" (case-sensitive), or whose lowercased label does. The automatic entry goes first
		// at position 0, and each match gets the next position, starting at 1.
		PackageManager pm = getPackageManager();
		final String gTasksApplications = config.getString(String.format(PREFS_GOOGLE_TASKS_PACKAGE, appWidgetId), "");
		final String gTasksActivity = config.getString(String.format(PREFS_GOOGLE_TASKS_ACTIVITY, appWidgetId), "");
		
		AddAdapter mAdapter = new AddAdapter(this);
		AlertDialog.Builder tasksAppBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.appChooserDialog));
		tasksAppBuilder.setTitle(R.string.select_the_application);

		Intent sendIntent = new Intent(Intent.ACTION_MAIN);
		sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<AddAdapter.selected_app> gtasksApplication = new ArrayList<AddAdapter.selected_app>();
		
		List<CharSequence> gTasksAppItems = new ArrayList<CharSequence>();
		gTasksAppItems.add(getResources().getString(R.string.auto_application_label));
		List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(sendIntent, 0);
		int idx = 1;
		PREFS_GTASKS_APP = 0;
		mAdapter.mItems.add(new AddAdapter.ListItem(getResources(),
				getResources().getString(R.string.auto_application_label),
				getResources().getDrawable(android.R.drawable.sym_def_app_icon), 0));
		for (ResolveInfo activity : pkgAppsList) {
			AddAdapter.selected_app app = new AddAdapter.selected_app();
			ActivityInfo ai = activity.activityInfo;
			app.PackageName = ai.packageName;
			app.ActivityName = ai.name;
			if (ai.packageName.contains("tasks") || ai.name.contains("tasks")
					|| String.valueOf(activity.loadLabel(getPackageManager()))
					.toLowerCase().contains("tasks")) {
				gtasksApplication.add(app);
				CharSequence appLabel = null;
				try {
					// Prefers the application's label and falls back to the activity's own label
					// if the package lookup throws.
					appLabel = pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA));
				} catch (Exception e) {
					appLabel = activity.loadLabel(pm);
				}
				gTasksAppItems.add(appLabel);
				mAdapter.mItems.add(new AddAdapter.ListItem(getResources(),
						appLabel,
						activity.loadIcon(pm), idx));
				// Preselects a row only when both the stored package and the stored activity
				// match.
				if (gTasksApplications.equals(app.PackageName) 
					&& gTasksActivity.equals(app.ActivityName)) 
					PREFS_GTASKS_APP = idx;			
				idx++;
			}
		}
		
		// Second way of locating the stored choice, using selected_app's equality. If it matches
		// the second candidate, indexOf gives 1 and the spinner position becomes 2.
		AddAdapter.selected_app tmpSA = new AddAdapter.selected_app();
		tmpSA.ActivityName = config.getString(String.format(PREFS_GOOGLE_TASKS_ACTIVITY, appWidgetId), "");
		tmpSA.PackageName  = config.getString(String.format(PREFS_GOOGLE_TASKS_PACKAGE , appWidgetId), "");
		if (gtasksApplication.contains(tmpSA))
			PREFS_GTASKS_APP = gtasksApplication.indexOf(tmpSA) + 1;
		
		DialogUtils.setSpinner(this, R.id.gtasks_app_spinner, mAdapter, PREFS_GTASKS_APP)
				.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								PREFS_GTASKS_APP = position;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								// Do nothing
							}
						});
		return gtasksApplication;

	}

	/**
	 * The dialog is shown on the UI thread, and its result comes back to onActivityResult with
	 * REQUEST_GOOGLE_PLAY_SERVICES.
	 */
	void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						connectionStatusCode, ConfigActivityGoogleTasks.this,
						REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
		});
	}

	private void setLoginButton() {
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(this);
		setViewsOnLoginChange();
	}

	/**
	 * Builds a single placeholder entry with show_time 0. When an account name is saved it holds
	 * the loading message with error code 0; otherwise it holds the session-expired message with
	 * error code 1. The entry is saved under this widget's id.
	 */
	private void resetCache() {
		ArrayList<WidgetDataMulti> alWD = new ArrayList<WidgetDataMulti>();
		WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
		tmpWidgetData.show_time = 0;
		tmpWidgetData.res_str = getString(isLoggedIn() ? R.string.loading_message
				: R.string.error_session_expired);
		tmpWidgetData.error_code = isLoggedIn() ? 0 : 1;
		alWD.add(tmpWidgetData);
		CachedDataMulti cachedData = new CachedDataMulti(alWD, 0,
				"google_tasks", 3);
		// Save the cache data
		CachedDataMulti.saveData(cachedData, getApplicationContext(), appWidgetId);
	}

	/**
	 * An account counts as logged in whenever the user name key is non-null.
	 */
	private boolean isLoggedIn() {
		return getSharedPreferences(PREFS_NAME, 0).getString(PREFS_GOOGLE_TASKS_USER_NAME, null) != null;
	}

	/**
	 * When a user name is saved, shows it, labels the button for logout and fetches the task
	 * lists. Otherwise it hides the label and clears the checkbox rows. Both branches rewrite the
	 * placeholder cache.
	 */
	private void setViewsOnLoginChange() {
		TextView tvLoggedIn = (TextView) findViewById(R.id.tv_logged_user);
		String userName = getSharedPreferences(PREFS_NAME, 0).getString(PREFS_GOOGLE_TASKS_USER_NAME, null);
		if (!TextUtils.isEmpty(userName)) {
			tvLoggedIn.setText(String.format(getString(R.string.facebook_logged_in_as), userName));
			tvLoggedIn.setVisibility(View.VISIBLE);
			mLoginButton.setText(R.string.com_facebook_loginview_log_out_button);
			runGetTaskLists();
		} else {
			tvLoggedIn.setVisibility(View.GONE);
			tvLoggedIn.setText("");
			mLoginButton.setText(R.string.com_facebook_loginview_log_in_button);
			((ViewGroup) findViewById(R.id.checkbox_list)).removeAllViews();
		}
		resetCache();
	}

	/**
	 * Acts as a toggle: when logged out it starts the account flow, and when logged in it logs
	 * out.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.login_button) {
			if (!isLoggedIn()) {
				haveGooglePlayServices();
			} else {
				logout();
			}
		}
	}

	/**
	 * Clears the account from both the credential and the preferences and drops the stored task
	 * lists before refreshing the views.
	 */
	private void logout() {
		credential.setSelectedAccountName(null);
		saveAccountName(null);
		getSharedPreferences(PREFS_NAME, 0).edit().remove(PREFS_GOOGLE_TASKS_TASK_LISTS).commit();
		setViewsOnLoginChange();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For Play Services, OK retries the account flow and anything else checks again, which can
		// show the dialog again. For authorization, OK saves the account and reloads the lists,
		// while refusal reopens the picker. For the picker, a cancelled or empty result changes
		// nothing.
		switch (requestCode) {
		case REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode == Activity.RESULT_OK) {
				haveGooglePlayServices();
			} else {
				checkGooglePlayServicesAvailable();
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				String accountName = credential.getSelectedAccountName();
				if (!TextUtils.isEmpty(accountName))
					saveAccountName(accountName);
				runGetTaskLists();
			} else {
				chooseAccount();
			}
			break;
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data.getExtras().getString(
						AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					saveAccountName(accountName);
					runGetTaskLists();
				}
				setViewsOnLoginChange();
			}
			break;
		}
	}

	private void saveAccountName(String accountName) {
		getSharedPreferences(PREFS_NAME, 0).edit()
				.putString(PREFS_GOOGLE_TASKS_USER_NAME, accountName).commit();
	}

	/**
	 * Returns false and shows a dialog only for errors the user can resolve; every other status
	 * returns true.
	 */
	private boolean checkGooglePlayServicesAvailable() {
		final int connectionStatusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
			return false;
		}
		return true;
	}

	/**
	 * Opens the account picker if no account is set on the credential; otherwise it loads the task
	 * lists directly.
	 */
	private void haveGooglePlayServices() {
		// check if there is already an account selected
		if (credential.getSelectedAccountName() == null) {
			chooseAccount();
		} else {
			runGetTaskLists();
		}
	}

	private void runGetTaskLists() {
		// Starts a new task on every call, giving it this activity and the shared service.
		new AsyncLoadTaskLists(this, service).execute();
	}

	private void chooseAccount() {
		try {
			startActivityForResult(credential.newChooseAccountIntent(),
					REQUEST_ACCOUNT_PICKER);
		} catch (ActivityNotFoundException activityNotFoundException) {
			Resources res = getResources();
			Utils.showAlertDialog(this, res.getString(R.string.error_title),
					String.format(res.getString(R.string.something_not_found),
							"Accounts application"));
		}
	}

	void setDataCheckboxList(final SharedPreferences config) {
		final SharedPreferences configFinal;
		// A null config makes the method read the plugin preferences itself.
		if (config == null)
			configFinal = getSharedPreferences(PREFS_NAME, 0);
		else
			configFinal = config;
		List<TaskListLocal> localTaskList = TaskListLocal.loadTaskLists(this);
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup checkboxList = (ViewGroup) findViewById(R.id.checkbox_list);
		// Clearing first means repeated calls rebuild the rows instead of adding duplicates.
		checkboxList.removeAllViews();
		for (final TaskListLocal taskList : localTaskList) {
			View view = inflater.inflate(isRightText ?
					R.layout.checkbox_list_item_right : R.layout.checkbox_list_item, null);
			TextView tv = (TextView) view.findViewById(R.id.item_text);
			CheckBox cb = (CheckBox) view.findViewById(R.id.item_checkbox);
			tv.setText(taskList.name);
			// Each list is shown by default. For widget 7 and list id "abc", the key is
			// "OWP-GoogleTasks-ShowData-7-abc".
			cb.setChecked(configFinal.getBoolean(String.format(PREFS_GOOGLE_TASKS_SHOW_DATA, appWidgetId, taskList.id),
					true));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Each toggle is committed at once, without waiting for the save button.
					configFinal.edit().putBoolean(String.format(
							PREFS_GOOGLE_TASKS_SHOW_DATA, appWidgetId, taskList.id),
							isChecked).commit();
				}
			});
			checkboxList.addView(view);
		}
	}
}
