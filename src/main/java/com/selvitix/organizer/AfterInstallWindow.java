/*
 * Shows a title-less first-run information screen using the plugin locale, with crash reporting
 * started first. A close button finishes the screen. A second button opens a web page in the
 * browser and then finishes. setFirstRunText chooses between two texts depending on whether the
 * device runs API level 11 or higher.
 */
package com.selvitix.organizer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvitix.organizer.local.utils.LocaleContainer;
import com.crashlytics.android.Crashlytics;

public class AfterInstallWindow extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);

		// Runs before the layout is inflated, so the strings loaded with it follow the locale set
		// here.
		LocaleContainer.setPluginLocale(this);
		// Window features must be requested before setContentView; Android throws if this comes
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.global_cfg);
		Button btnQuit = (Button) findViewById(R.id.closeButton);
		
		setFirstRunText();		
		btnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Open the Facebook page
		RelativeLayout fbButton = (RelativeLayout) findViewById(R.id.fb_button);
		fbButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://widget-page.example/"));
				startActivity(browserIntent);
				// Finishing after the launch means pressing back from the browser does not return
				// to this screen.
				finish();
				
			}
		});


	}
	
	
	private void setFirstRunText()
	{
		TextView tvFirstRun = (TextView)findViewById(R.id.tv_first_run_text);
		// Null check lets layouts without this text view load without a crash.
		if (tvFirstRun != null)
		{
			// Set different text for Android SDK before and after 11
			if (Build.VERSION.SDK_INT >= 11)
			{
				tvFirstRun.setText(R.string.first_run_text_after_sdk_11);
			} else
			{
				tvFirstRun.setText(R.string.first_run_text_before_sdk_11);
			}
		}
	}


}
