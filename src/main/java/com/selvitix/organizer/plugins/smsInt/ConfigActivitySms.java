/*
 * Lets the user configure the SMS widget plugin: its refresh interval and which SMS app it uses.
 * Settings are stored in the "SmsIntPlugin" preferences, with keys that include the widget id.
 * onCreate reads the saved values and lists every activity that handles "sms:" SENDTO intents,
 * after an "auto" entry at position 0. It fills two spinners whose listeners write into static
 * fields, and the save button writes those fields back and finishes with RESULT_OK.
 */
package com.selvitix.organizer.plugins.smsInt;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.AddAdapter;
import com.selvitix.organizer.local.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigActivitySms extends Activity {
	public final static int defaultIntervalNowNumber = 0;
	public static final String PREFS_SMS_ACTIVITY = "OWP-SMS-ACT-%d";
	public static final String PREFS_SMS_PACKAGE = "OWP-SMS-PKG-%d";
	
	/**
	 * Must stay sorted ascending, because onCreate finds the saved value with Arrays.binarySearch.
	 * Values are seconds, from 15 up to 30 minutes.
	 */
	public static int[] intervals = {
		    15, 30, 60, 5 * 60, 10 * 60, 15 * 60, 30 * 60, 
		    };
	public  static int intervalNowNumber = defaultIntervalNowNumber;
	public static final String PREFS_SMS_INTERVAL = "OWP-Sms-Interval-%d";
	public static final String PREFS_SMS_LAST_UPDATE_INTERVAL = "OWP-Sms-Last-Update-Interval";



	private int appWidgetId;
	private int pluginAdd;
	String names[] = new String[intervals.length];
	
	/**
	 * Spinner position of the chosen app. 0 means auto, and n means SmsApplications.get(n - 1).
	 */
	private static int PREFS_SMS_APP = 0;
	public static final String PREFS_NAME = "SmsIntPlugin"; 



	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			pluginAdd = extras.getInt("PluginAdd");
			// finish() does not return, so setup below still runs with the invalid id until the
			// activity closes.
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
		} else {
			finish();
		}
		setTitle(R.string.sms_name);
		Resources res = getResources();
		// The text_align resource picks a right-aligned layout.
		String text_align = res.getString(R.string.text_align);
		if (text_align.equals("right")) {
			setContentView(R.layout.config_activity_sms_right);
		} else {
			setContentView(R.layout.config_activity_sms);
		}

		final SharedPreferences config = getSharedPreferences(PREFS_NAME, 0);
		final PackageManager pm = getPackageManager();
		// Empty strings mean no app was saved, which matches no listed activity and leaves auto
		// selected.
		String sms_applicaton = config.getString(String.format(PREFS_SMS_PACKAGE,appWidgetId), "");
		String sms_activity = config.getString(String.format(PREFS_SMS_ACTIVITY,appWidgetId), "");		

		final AddAdapter mAdapter = new AddAdapter(this); 


		AlertDialog.Builder sms_app_bld = new AlertDialog.Builder(this);
		sms_app_bld.setTitle(R.string.sms_applicaton_label);

		Intent showLog = new Intent(Intent.ACTION_SENDTO);
		showLog.setData(Uri.parse("sms:"));

		final List<AddAdapter.selected_app> SmsApplications = new ArrayList<AddAdapter.selected_app>();
		List<CharSequence> sms_app_items =  new ArrayList<CharSequence>();
		sms_app_items.add(res.getString(R.string.auto_application_label));
		List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(showLog,0);
		// idx starts at 1 because adapter position 0 is the auto entry, keeping adapter positions
		// and SmsApplications offset by one.
		int idx=1; 
		PREFS_SMS_APP = 0;
		mAdapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label),res.getDrawable(android.R.drawable.sym_def_app_icon), 0));				
		for (ResolveInfo activity : pkgAppsList){
			AddAdapter.selected_app app = new AddAdapter.selected_app();
			ActivityInfo ai = activity.activityInfo;
			app.PackageName = ai.packageName;
			app.ActivityName = ai.name;
			SmsApplications.add(app);			
			CharSequence AppLabel;
			try {
				// Prefers the application label and falls back to the activity's own label if the
				// package lookup throws.
				AppLabel =  pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(),PackageManager.GET_META_DATA));
			}
			catch (Exception e) {
				AppLabel =  activity.loadLabel(pm);
			}

			sms_app_items.add(AppLabel);
			mAdapter.mItems.add(new AddAdapter.ListItem(res, AppLabel,activity.loadIcon(pm), idx));				

			if (sms_applicaton.equals(app.PackageName) && sms_activity.equals(app.ActivityName)){
				PREFS_SMS_APP = idx;
			}
			idx ++;
		}

		AddAdapter.selected_app tmpSA = new AddAdapter.selected_app();
		tmpSA.ActivityName = config.getString(String.format(PREFS_SMS_ACTIVITY,appWidgetId), "");
		tmpSA.PackageName = config.getString(String.format(PREFS_SMS_PACKAGE,appWidgetId), "");	
		// Matches the saved package and activity pair again through the list's contains and
		// indexOf. The +1 again skips the auto entry.
		if(SmsApplications.contains(tmpSA)){
			PREFS_SMS_APP = SmsApplications.indexOf(tmpSA) + 1;
		}
		DialogUtils
		.setSpinner(this, R.id.sms_app_spinner, mAdapter, PREFS_SMS_APP)
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				PREFS_SMS_APP = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});



		// A saved 300 gives index 3 (5 minutes). A value that is missing or not listed defaults to
		// 0, which gives a negative result.
		intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_SMS_INTERVAL,appWidgetId), 0));
		// stored interval not in the list (e.g. never saved): fall back to the default entry
		if (intervalNowNumber < 0) {
			intervalNowNumber = defaultIntervalNowNumber;
		}
		for(int n=0;n<intervals.length;n++){
			// Builds labels such as "15 " plus the seconds string and "5 " plus the minutes string
			// for 300.
			if(intervals[n] % 60 == 0 ){
				names[n] = intervals[n] / 60 + " " + res.getString(R.string.minuts_prefix);
			}else{
				names[n] = intervals[n] + " " + res.getString(R.string.seconds_prefix);
			}		
		}
		DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				intervalNowNumber = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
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
				final SharedPreferences.Editor configEditor = config.edit();				
				// Saves the interval in seconds, not the spinner position.
				configEditor.putInt(String.format(PREFS_SMS_INTERVAL,appWidgetId), intervals[intervalNowNumber]);


				//save SMS application
				String sms_pkg = "";
				String sms_act = "";				
				try{
					// Auto, or an index out of range, saves empty package and activity strings.
					if(PREFS_SMS_APP>0){
						sms_pkg = SmsApplications.get(PREFS_SMS_APP-1).PackageName;
						sms_act = SmsApplications.get(PREFS_SMS_APP-1).ActivityName;
					}
				}catch (Exception e) {
					PREFS_SMS_APP = 0;
					sms_pkg = "";
					sms_act = "";
				}
				configEditor.putString(String.format(PREFS_SMS_PACKAGE, appWidgetId), sms_pkg);
				configEditor.putString(String.format(PREFS_SMS_ACTIVITY, appWidgetId), sms_act);


				// commit writes synchronously before the activity finishes.
				configEditor.commit();

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}


}
