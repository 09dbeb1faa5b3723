/*
 * Feedback form that turns a chosen category and a typed question into an email intent. Radio
 * buttons set the category index, a text watcher keeps the character counter current, and Send
 * validates both before building the subject and body. When the phone-info box is checked, the
 * body also gets device details, widget extras, each enabled plugin's state string and the stored
 * error log. The widget's State, loaded from the launch intent's widget ID, supplies the list of
 * enabled tabs. An email chooser then opens and the activity finishes.
 */
package com.selvitix.organizer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.local.utils.ErrorDbHelper;
import com.selvitix.organizer.local.utils.ErrorDbHelper.ErrorInfo;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.plugins.weatherandclock.SOWWetherClockPlugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ContactDeveloperActivity extends Activity {

	/**
	 * -1 until a radio button is chosen; values 0 to 3 are set by onRadioButtonClicked and turned
	 * into category labels in the send handler.
	 */
	protected int PREFS_CATEGORY = -1;
	/**
	 * Falls back to INVALID_APPWIDGET_ID when the launch intent has no widget ID.
	 */
	protected int appWidgetId;
	protected EditText etQuestion;
	protected TextView tvCharsLeft;
	protected Intent launchIntent;
	protected State state;
	protected int questionMaxLength;

	protected ScrollView container;
	
	public final static String EXTRA_WIDGET_LANGUAGE = "widgetLanguage";
	public final static String EXTRA_WIDGET_THEME = "widgetTheme"; 
	public final static String EXTRA_WIDGET_SIZE = "widgetSize"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Resources res = getResources();

		LocaleContainer.setPluginLocale(this);
		
		// Uses the right-aligned layout when the localized text_align resource is "right".
		if (res.getString(R.string.text_align).equals("right")) {
			setContentView(R.layout.contact_developer_right);
		} else {
			setContentView(R.layout.contact_developer);
		}
		container = (ScrollView) findViewById(R.id.sv_feedback_container);
		
		// Shown in the counter and in the too-long message.
		questionMaxLength = res.getInteger(R.integer.feedback_question_max_leght);
		
		launchIntent = getIntent();
		
		tvCharsLeft = (TextView) findViewById(R.id.tv_question_length);
		// The counter reads 0 of the maximum until the first edit.
		tvCharsLeft.setText(getString(R.string.feedback_characters_entered, 0, questionMaxLength)); 
		
		etQuestion = (EditText) findViewById(R.id.question);
		etQuestion.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so typing "Hello" shows 5 of the maximum.
				tvCharsLeft.setText(getString(R.string.feedback_characters_entered, s.length(), questionMaxLength)); 
			}
		});

		appWidgetId = launchIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		state = State.getState(this, appWidgetId);

		Button send = (Button) findViewById(R.id.send_mess);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending is refused until a category is picked.
				if (PREFS_CATEGORY == -1)
				{
					Toast.makeText(ContactDeveloperActivity.this, R.string.please_specify_category_of_request, Toast.LENGTH_SHORT).show();
				} else
				{
					String question = etQuestion.getText().toString();
					// Questions under 3 characters are rejected: "ab" fails, "abc" passes.
					if (TextUtils.isEmpty(question) || question.length() < 3)
					{
						Toast.makeText(ContactDeveloperActivity.this, getString(R.string.please_specify_your_question_count_characters_values, 3, getString(R.string.minimum)), Toast.LENGTH_SHORT).show();
					} else if (question.length() > 200)
					{
						Toast.makeText(ContactDeveloperActivity.this, getString(R.string.please_specify_your_question_count_characters_values, questionMaxLength, getString(R.string.maximum)), Toast.LENGTH_SHORT).show();
					} else
					{
						Resources res = getResources();
						
						String categoryOfRequest = "";
						// The label stays empty if the index matches no case.
						switch (PREFS_CATEGORY)
						{
						case 0 :
							categoryOfRequest = res.getString(R.string.error_problem_with_functionality);
							break;
						case 1 :
							categoryOfRequest = res.getString(R.string.error_problem_with_installation);
							break;
						case 2 :
							categoryOfRequest = res.getString(R.string.request_new_feature);
							break;
						case 3 :
							categoryOfRequest = res.getString(R.string.other);
							break;
						}
						
						Intent i = new Intent(Intent.ACTION_SEND);					
						// The message/rfc822 type steers the chooser toward email apps.
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@widget-dev.example" });
						i.putExtra(Intent.EXTRA_SUBJECT, "Organizer Widget : " + categoryOfRequest + " : " + question);
						
						String body = "Category: " + categoryOfRequest + "\n";
						body += "Message: " + question + "\n";
						CheckBox cb = (CheckBox)findViewById(R.id.cb_phone_info);
						// Device and diagnostic details are added only when the user opts in with
						// this checkbox.
						if (cb.isChecked())
						{
							body += "Phone information:\n";
							body += "Android version: " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + "\n";
							body += "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
							// Get the application version information
							String app_ver = "unknown";
							try {
								// Any failure is swallowed, leaving the version as "unknown".
								PackageInfo pInfo = getPackageManager().getPackageInfo(this.getClass().getPackage().toString().substring(8), PackageManager.GET_META_DATA);
								app_ver = pInfo.versionName + " (" + pInfo.versionCode + ")";
							} catch (Exception e) {
							}
							body += "Application version: " + app_ver + "\n";
							body += "Application options: " + "\n";
							body += "Extra pack: " + OfficeWidgetConfiguration.advancedMode + "\n";
							body += "Display width: " + getResources().getDisplayMetrics().widthPixels + "\n";
							body += "Display height: " + getResources().getDisplayMetrics().heightPixels + "\n";
							body += "Display dpi: " + getResources().getDisplayMetrics().densityDpi + "\n";
							body += "Display dpi factor: " + getResources().getDisplayMetrics().density + "\n";
							body += "System language: " + Locale.getDefault() + "\n";
							
							// The caller passes these values under the EXTRA_ keys; a missing int
							// key reads as 0 and a missing string key as null.
							Bundle extras = launchIntent.getExtras();
							body += "Widget language: " + extras.getInt(EXTRA_WIDGET_LANGUAGE) + "\n";
							body += "Widget theme: " + extras.getInt(EXTRA_WIDGET_THEME) + "\n";
							body += "Widget size: " + extras.getString(EXTRA_WIDGET_SIZE) + "\n";
							body += "Selected plugins: " + Arrays.toString(state.showTabs) + "\n";
							
							body += "-------- Plugin settings --------\n";
							
							// Each enabled tab prefix with a PluginWorker adds its state string; a
							// prefix with no worker is reported only if it contains "clock",
							// through the weather-clock plugin, and is skipped otherwise.
							for (String fullPrefix : state.showTabs) 
							{
								PluginWorker pw = Utils.getPluginWorker(ContactDeveloperActivity.this, appWidgetId, fullPrefix);
								if (pw == null)
								{
									if (fullPrefix.contains("clock"))
									{
										String stateString = SOWWetherClockPlugin.getInstance().getStateString(ContactDeveloperActivity.this, appWidgetId);
										body += "clock"+": "+stateString+"\n";										
									}
								} else
								{
									body += fullPrefix+": "+ pw.getStateString(ContactDeveloperActivity.this, appWidgetId)+"\n";
								}
							}
							
							// Prepare DEBUG info....
							
							body += "-----------------------------\n debug info \n-----------------------------";
							
						    // Times are formatted in GMT, so timestamp 0 prints as
						    // "1970-01-01T00:00Z".
						    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
						    df.setTimeZone(TimeZone.getTimeZone("GMT"));

							ErrorDbHelper db = ErrorDbHelper.getInstance(getApplicationContext());
							List<ErrorInfo> list = db.getErrorsList();
							// Each stored error adds its time, its stack trace and a dashed
							// separator.
							for (ErrorInfo errorInfo : list) 
							{
								body += df.format(new Date(errorInfo.timeStamp)) + ": \n" + errorInfo.stackTrace; 
								body += "-----------------------------\n";
							}										
						}
						
						i.putExtra(Intent.EXTRA_TEXT, body);
						// Without an app that handles the intent, startActivity throws
						// ActivityNotFoundException, which is caught and shown as a toast.
						try {
							startActivity(Intent.createChooser(i, getString(R.string.send_email)));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(ContactDeveloperActivity.this, R.string.there_are_no_email_clients_installed, Toast.LENGTH_SHORT).show();
						}					
						// The form closes whether or not an email client was found.
						finish();
					}
				}
			}
		});
	}

	/**
	 * Public, void and taking one View, which is the signature Android requires for an onClick
	 * handler named in a layout. Each of the four radio IDs maps to a fixed index; any other ID
	 * leaves the previous choice in place.
	 */
	public void onRadioButtonClicked(View view) {

		switch (view.getId()) {
		case R.id.rb_func: // functionality
			PREFS_CATEGORY = 0;
			break;
		case R.id.rb_install: // install
			PREFS_CATEGORY = 1;
			break;
		
		case R.id.rb_featur: // new feature	
			PREFS_CATEGORY = 2;
			break;
		case R.id.rb_other: // other
			PREFS_CATEGORY = 3;
			break;
		}
	}
}
