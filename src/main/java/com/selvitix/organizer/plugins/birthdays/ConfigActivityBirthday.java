/*
 * Configuration screen for a birthdays app widget, which stores its choices in the "BdaysPlugin"
 * SharedPreferences under keys formatted with the widget id. onCreate reads the widget id from the
 * launching intent and builds a calendar-app spinner, a notification-interval spinner and
 * checkboxes for contacts plus each calendar the calendar content provider reports. Saved values
 * preselect each control. The spinner listeners write their positions into static fields, which
 * every instance in the process shares. The Save button needs at least one checked box; it then
 * writes the package, the interval and a flag per checkbox index, commits, and finishes with
 * RESULT_OK.
 */
package com.selvitix.organizer.plugins.birthdays;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.AddAdapter;
import com.selvitix.organizer.local.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigActivityBirthday extends Activity {
	private static final String TAG = ConfigActivityBirthday.class.getSimpleName();
	// Values
	private static final String CALENDAR_ENABLED = "calendarEnabled";
	/**
	 * The %d is replaced by the widget id so each widget keeps separate settings, e.g. id 7 gives
	 * "OWP-Bdays-notify-Interval-7".
	 */
	public static final String PREFS_BDAYS_INTERVAL = "OWP-Bdays-notify-Interval-%d";
	public static final String PREFS_NAME = "BdaysPlugin";
	/**
	 * Also the prefix of the checkbox flags: prefix + "calendarEnabled" + index, e.g.
	 * "OWP-Bdays-PKG-7calendarEnabled0" for the contacts row.
	 */
	public static final String PREFS_BDAYS_PACKAGE = "OWP-Bdays-PKG-%d";
	/**
	 * Position in the calendar-app spinner: 0 is the automatic entry and any n > 0 maps to
	 * CalendarApplications.get(n - 1). onCreate resets it to 0 before matching the saved package.
	 */
	private static int PREFS_BDAYS_APP = 0;
	// Index of the selected notify interval
	public static int intervalNowNumber = 0;
	String[] names;
	/**
	 * Must stay sorted ascending because onCreate uses Arrays.binarySearch on it, and each value
	 * needs a string resource named "d<value>_day_s", e.g. d14_day_s.
	 */
	public static final int[] intervals = {
		0, 
		1, 
		2, 
		3, 
		4, 
		5, 
		6, 
		7, 
		8, 
		9, 
		10, 
		14, 
		21, 
		30 
		};
	// Layout
	private LinearLayout mCalendarList;
	private LayoutInflater mInflater;
	// Items (CheckBox)
	private ArrayList<CheckBox> mSelectedItems;
	// Calendars
	public static ArrayList<String> calendar_names;
	// Number of listed calendars
	private static int numberOfCalendars;
	// Appwidget id
	private int appWidgetId;
	private int pluginAdd;
	/**
	 * Column indices into each CalPkgVars row.
	 */
	public static int CalPkgVars_NAME = 0, CalPkgVars_PKG = 1, CalPkgVars_PKGACT = 2;
	/**
	 * Rows of label, package and activity. The row whose package is "none" stops the scan in
	 * onCreate, so it must remain last.
	 */
	public String[][] CalPkgVars = { 
			{ "ACalendarPro", "org.withouthat.acalendar", "org.withouthat.acalendar.ACalendarPro" },
			{ "CalenGoo", "com.calengoo.android","com.calengoo.android.Agenda" },
			{ "aCalendar","org.withouthat.acalendar","org.withouthat.acalendar.ACalendar" },
			{ "jorte", "jp.co.johospace.jorte.gcal", "jp.co.johospace.jorte.gcal.EditEvent" },
			{ "none", "none", "none" }
	};


	/**
	 * Chooses the right-aligned layouts for the screen and for each checkbox row.
	 */
	private boolean isRightText = false;

	@Override
	// Start
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// We need the Appwidget ID for saving later (otherwise return)
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// "PluginAdd" equal to 1 later labels the save button as add instead of apply.
			pluginAdd = extras.getInt("PluginAdd");
			// No valid widget id: nothing to configure
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
				finish();
			}
		} else {
			finish();
		}

		setTitle(R.string.birthdays_label);

		// Check for right-aligned text
		final Resources res = getResources();
		final String textAlign = res.getString(R.string.text_align);
		isRightText = textAlign.equals("right");

		setContentView(isRightText ? R.layout.birthday_activity_main_right
				: R.layout.birthday_activity_main);
		// Reference the Linear layout we created to hold our elements
		mCalendarList = (LinearLayout) this
				.findViewById(R.id.calendar_list);

		// Use the inflater to pull in our new layout
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		PackageManager pm = getPackageManager();
		// Load saved preferences
		final SharedPreferences config = this.getSharedPreferences(
				PREFS_NAME, 0);
		// Package saved by an earlier Save. It is "" when automatic was chosen, and "" matches no
		// entry, so position 0 stays selected.
		final String calendar_applicaton = config.getString(
				String.format(PREFS_BDAYS_PACKAGE, appWidgetId), "");
		//get installed calendar applications
		AddAdapter mCalAdapter = new AddAdapter(this);
		// Activities that can edit an event of this MIME type are taken as the installed calendar
		// apps.
		Intent showCalLog = new Intent(Intent.ACTION_EDIT);
		showCalLog.setType("vnd.android.cursor.item/event");
		final List<AddAdapter.selected_app> CalendarApplications = new ArrayList<AddAdapter.selected_app>();
		List<CharSequence> calendar_app_items = new ArrayList<CharSequence>();
		final List<ResolveInfo> pkgCalAppsList;
		calendar_app_items.add(res.getString(R.string.auto_application_label));
		pkgCalAppsList = getPackageManager().queryIntentActivities(showCalLog, 0);
		// Starts at 1 because adapter position 0 is the automatic entry, so idx always equals the
		// adapter position and CalendarApplications index + 1.
		int idx = 1;
		PREFS_BDAYS_APP = 0;
		mCalAdapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label),
				res.getDrawable(android.R.drawable.sym_def_app_icon), 0));
		CharSequence AppLabel;
		for (ResolveInfo activity : pkgCalAppsList) {
			AddAdapter.selected_app app = new AddAdapter.selected_app();
			// Add the activity
			ActivityInfo ai = activity.activityInfo;
			app.PackageName = ai.packageName;
			app.ActivityName = ai.name;
			CalendarApplications.add(app);
			// get application name
					try{
						// Prefers the application label; if the lookup throws, the activity's own
						// label is used.
						AppLabel = pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA));
					} catch (Exception e) {
						AppLabel = activity.loadLabel(pm);
					}
			calendar_app_items.add(AppLabel);
			mCalAdapter.mItems.add(new AddAdapter.ListItem(res, AppLabel, activity.loadIcon(pm), idx));
			// When several entries share a package, the last one wins. ACalendarPro and aCalendar
			// both use org.withouthat.acalendar, so the later index is preselected.
			if (calendar_applicaton.equals(app.PackageName)) {
				PREFS_BDAYS_APP = idx;
			}
			idx++;
		}
		//verifica la presenza di installazione di pacchetti specifici
		for (int CalPkgVars_loopCount=0;CalPkgVars[CalPkgVars_loopCount][CalPkgVars_PKG]!="none" ;CalPkgVars_loopCount++){
			try {
				ApplicationInfo info = getPackageManager().getApplicationInfo(CalPkgVars[CalPkgVars_loopCount][CalPkgVars_PKG],0);
				AddAdapter.selected_app app = new AddAdapter.selected_app();
				app.PackageName = CalPkgVars[CalPkgVars_loopCount][CalPkgVars_PKG];
				app.ActivityName = CalPkgVars[CalPkgVars_loopCount][CalPkgVars_PKGACT];
				CalendarApplications.add(app);
				// get application name
				try{
					AppLabel = pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA));
				} catch (Exception e) {
					AppLabel = info.loadLabel(pm);;
				}
				calendar_app_items.add(AppLabel);
				mCalAdapter.mItems.add(new AddAdapter.ListItem(res, AppLabel, info.loadIcon(pm), idx));
				if (calendar_applicaton.equals(app.PackageName)) {
					PREFS_BDAYS_APP = idx;
				}
				idx++;
			} catch (PackageManager.NameNotFoundException e) {

			}
		}
		//spinner setup
		DialogUtils.setSpinner(this, R.id.calendar_app_spinner, mCalAdapter, PREFS_BDAYS_APP)
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only records the position; nothing is saved until the Save button is pressed.
				PREFS_BDAYS_APP = position;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		//notify interval number check in array
		int nowInterval = config.getInt(String.format(PREFS_BDAYS_INTERVAL, appWidgetId), intervals[2]);

		// Maps the saved day count to its spinner index. The default intervals[2] = 2 days is
		// found at index 2.
		intervalNowNumber = Arrays.binarySearch(intervals, nowInterval);

		// Labels are built in the same order as intervals, so a spinner position is also an
		// intervals index.
		names = new String[intervals.length];
		for (int i=0;i<intervals.length;i++)
		{
			int
			day_str_id = res.getIdentifier("d"+intervals[i]+"_day_s", "string", getPackageName());
			names[i] = res.getString(day_str_id);
		}
		DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber)
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					intervalNowNumber = position;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		
		// Create mSelectedItems array
		mSelectedItems = new ArrayList<CheckBox>();
		// Create calendar array
		calendar_names = new ArrayList<String>();

		// Inflate and add contact item, checked by default
		View view = mInflater.inflate((isRightText ? R.layout.checkbox_list_item_right
				: R.layout.checkbox_list_item), null);
		TextView tv = (TextView) view.findViewById(R.id.item_text);
		CheckBox cb = (CheckBox) view.findViewById(R.id.item_checkbox);
		// Row 0 is always the contacts source, and it is checked when no flag has been saved yet.
		cb.setChecked(config.getBoolean(String.format(PREFS_BDAYS_PACKAGE, appWidgetId) + 
				CALENDAR_ENABLED + 0, true));
		tv.setText(res.getString(R.string.import_from_contacts));

		mCalendarList.addView(view);
		// Add CheckBox to checked items array
		mSelectedItems.add(cb);
		// Add contacts to calender array
		calendar_names.add(res.getString(R.string.import_from_contacts));
		// Stays 1 when no calendar provider resolves, so the save only covers the contacts row.
		numberOfCalendars = mSelectedItems.size();

		/*
		 * Detect calendars
		 */
		Uri calendarInstances = null;

		// Tries the "calendar" authority first, then "com.android.calendar". If neither resolves,
		// no calendars are listed.
		if (getPackageManager().resolveContentProvider("calendar", 0) != null) {
			calendarInstances = Uri.parse("content://calendar");
		} else if (getPackageManager().resolveContentProvider("com.android.calendar", 0) != null){
			calendarInstances = Uri.parse("content://com.android.calendar");
		}

		if (calendarInstances != null){
			String projection[];
			// API levels above 13 name the column calendar_displayName, and older ones name it
			// displayName.
			if(Build.VERSION.SDK_INT > 13)
			{
				projection = new String[] { "calendar_displayName" };
			}
			else
			{
				projection = new String[] { "displayName" };
			}

			Cursor managedCursor;
			managedCursor = getContentResolver().query(
					Uri.parse(calendarInstances+"/calendars"), projection, null, null, null);
			
			Log.d(TAG, DatabaseUtils.dumpCursorToString(managedCursor));

			// Iterate through the cursor and add calendars
			if (managedCursor != null && managedCursor.moveToFirst())
			{
				// Names are appended after the contacts entry, so a calendar at list position i
				// uses checkbox index i and flag suffix i.
				do {
					String calName = managedCursor.getString(managedCursor
							.getColumnIndex(projection[0]));
					calendar_names.add(calName);
				} while (managedCursor.moveToNext());
			}

			if(managedCursor != null)
			{
				managedCursor.close();
			}

			// Inflate our list of calendars from the calendar array
			if (calendar_names != null){
				CheckBox calendarCheckBox;
				TextView calendarText;
				numberOfCalendars = calendar_names.size();
				// Starts at 1 because the contacts row is already added. With two calendars, the
				// size is 3 and the rows use indices 1 and 2, which are unchecked unless saved as
				// true.
				for (int i = 1; i < numberOfCalendars; i++) {
					view = mInflater.inflate((isRightText ? R.layout.checkbox_list_item_right
							: R.layout.checkbox_list_item), null);
					// get calendar name
					calendarText = (TextView) view.findViewById(R.id.item_text);
					// get calendar checkbox
					calendarCheckBox = (CheckBox) view.findViewById(R.id.item_checkbox);
					calendarText.setText(calendar_names.get(i));
					// checked boxes
					calendarCheckBox.setChecked(config.getBoolean(String.format(
							PREFS_BDAYS_PACKAGE, appWidgetId)
							+ CALENDAR_ENABLED + i, false));
					mCalendarList.addView(view);
					mSelectedItems.add(calendarCheckBox);
				}
			}
		}
		final Button save = (Button) this.findViewById(R.id.save_button);
		// Only the button text differs; the save logic is the same for add and apply.
		if(pluginAdd == 1){
			save.setText(R.string.plugin_add);
		} else {
			save.setText(R.string.plugin_apply);
		}
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// First check that at least one calendar is selected
				if (zeroCalendarSelected(getApplicationContext(), numberOfCalendars)){
					// If not display an appropriate warning
					Toast.makeText(getApplicationContext(),R.string.no_calendars_selected,Toast.LENGTH_SHORT).show();
				} else { // If all OK

					String calendar_pkg = "";
					// Converts the spinner position back to a list index, e.g. position 1 gives
					// CalendarApplications.get(0). If the lookup throws, the automatic choice ("")
					// is saved instead.
					try {
						if (PREFS_BDAYS_APP > 0)
							calendar_pkg = CalendarApplications.get(PREFS_BDAYS_APP
									- 1).PackageName;
					} catch (Exception e) {
						// Fall back to automatic selection
						PREFS_BDAYS_APP=0;
						calendar_pkg = "";
					}
					// Save preferences
					SharedPreferences.Editor configEditor = config.edit();
					configEditor.putString(
							String.format(PREFS_BDAYS_PACKAGE, appWidgetId),
							calendar_pkg);
					
					// Stores the day count, not the spinner position, e.g. position 11 saves 14.
					configEditor.putInt(String.format(PREFS_BDAYS_INTERVAL, appWidgetId),
							intervals[intervalNowNumber]);
					// Iterate through and save calendars
					for (int calendarIndex = 0; calendarIndex < numberOfCalendars; calendarIndex++)
						configEditor.putBoolean(String.format(PREFS_BDAYS_PACKAGE, appWidgetId)
								+ CALENDAR_ENABLED + calendarIndex,
								mSelectedItems.get(calendarIndex).isChecked());

					// commit writes synchronously, before finish() returns control to the widget
					// host.
					configEditor.commit();
					// Create intent to return
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);

					// Destroy activity
					finish();
				}
			}
		});
	}

	/**
	 * Returns true when none of the first numberOfCalendars checkboxes is checked, e.g. with the
	 * contacts box and both calendars unchecked it returns true and Save shows the warning. It
	 * stops at the first checked box.
	 */
	private boolean zeroCalendarSelected(Context context, int numberOfCalendars) {
		boolean ret = true;
		for (int i = 0; i < numberOfCalendars; i++){
			if (mSelectedItems.get(i).isChecked()){
				ret = false;
				break;
			}
		}
		return ret;
	}

}
