/*
 * Lets the user sign in to or out of Twitter and choose how often one widget refreshes, storing it
 * all in the "TwitterPlugin" shared preferences that SOWTwitterPlugin also reads. onCreate reads
 * the widget id from the launching intent, wires the sign-in/sign-out button, the interval spinner
 * and the save button, then shows the current login state. Sign-in uses OAuth through signpost:
 * the request token survives activity recreation through onSaveInstanceState, and a callback URI
 * delivered to onNewIntent starts RetrieveAccessTokenTask, which stores the access token and
 * screen name and refreshes the button. The static updateLoginStatus works on views that onCreate
 * keeps in static fields, so it needs onCreate to have run first.
 */
package com.selvitix.organizer.plugins.twitter;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.DialogUtils;

import java.util.Arrays;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * The configuration screen for the Twitter plugin.
 */
public class ConfigActivityTwitter extends Activity {

	public static final String PREFS_NAME = "TwitterPlugin";
	public static final String PREFS_TWITTER_USERNAME = "OWP-Twitter-UserName";
	/**
	 * Per-widget key: the widget id fills %d, e.g. id 7 gives "OWP-Twitter-Interval-7", and the
	 * stored value is in seconds.
	 */
	public static final String PREFS_TWITTER_INTERVAL = "OWP-Twitter-Interval-%d";
	public static final int defaultIntervalIndex = 1;
	/**
	 * Index into intervals of the entry chosen in the spinner; static, so every instance of this
	 * screen shares it.
	 */
	public static int intervalNowNumber = 1;
	/**
	 * Refresh intervals in seconds, kept in ascending order because onCreate looks up the stored
	 * value with Arrays.binarySearch; 300 at index 1 is the default and is shown as "5" minutes.
	 */
	public static int [] intervals = {120, 5*60, 10*60, 15*60, 30*60};
	
	private int appWidgetId;
	/**
	 * Static so that the static updateLoginStatus can reach these views, including from
	 * RetrieveAccessTokenTask once it finishes; onCreate assigns them.
	 */
	private static Button button_auth;
	private static TextView loginStatus;
    private SharedPreferences config;
    
    /**
     * Hold the OAuth state from the start of sign-in until the callback arrives; they are null
     * until createConsumerAndProvider runs.
     */
    private OAuthConsumer consumer;
	private OAuthProvider provider;	
    /**
     * Value of the "PluginAdd" extra; 1 labels the save button as adding the plugin, any other
     * value as applying.
     */
    private int pluginAdd;
    /**
     * Spinner labels, one per entry of intervals, filled in onCreate in the same order.
     */
    String names [] = new String[intervals.length];
    
	//Save configuration for certain instance
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Restore the request token of a sign-in that was in progress before recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey("oauth_request_token")) {
			// A recreated activity starts with empty fields, so a fresh consumer must get the
			// saved token before onNewIntent exchanges it for an access token.
			createConsumerAndProvider();
			consumer.setTokenWithSecret(savedInstanceState.getString("oauth_request_token"),
					savedInstanceState.getString("oauth_request_token_secret"));
			provider.setOAuth10a(savedInstanceState.getBoolean("oauth_10a"));
		}

		// Find the widget id from the intent. 
		final Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	    	appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	pluginAdd = extras.getInt("PluginAdd");
	    	// If this activity was started with an intent without an app widget ID, finish.
	        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	finish();
	        }
	    }
	    else {
	    	// With no extras there is no widget id either, so the screen closes in the same way.
	    	finish();
	    }
		
		setTitle(R.string.twitter_label);
		
		config = getSharedPreferences(PREFS_NAME, 0);
		
		Resources res = getResources();
		// The layout depends on the localized text_align string, and only "right" selects the
		// right-aligned layout.
		String alignType = res.getString(R.string.text_align);
		if (alignType.equals("right"))
			setContentView(R.layout.config_activity_twitter_right);
		else
			setContentView(R.layout.config_activity_twitter);
		
		button_auth = (Button)findViewById(R.id.button_auth);
		loginStatus = (TextView)findViewById(R.id.twitter_logged_status);
		
		button_auth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Signed in means both a stored token and a stored screen name; in that case the
				// button signs out, and otherwise it starts sign-in.
				if (!config.getString("oauth_token", "").equals("") && 
						!TextUtils.isEmpty(config.getString(PREFS_TWITTER_USERNAME, "")))
				{
					clearCredentials(config, getApplicationContext(), appWidgetId);
					// A non-empty label makes updateLoginStatus use it as it is and hide the
					// status line, so the null resources and prefs are never read.
					updateLoginStatus(getResources().getString(R.string.sign_in_twitter), null, null);
				}
				else
				{
					try {
						createConsumerAndProvider();
					} catch (Exception e1) {
					}
					// The request-token task gets the consumer and provider just built; the later
					// callback in onNewIntent depends on these same fields.
					new OAuthRequestTokenTask(getApplicationContext(), consumer, provider).execute();
				}
			}
		});

		//Select update interval
		intervalNowNumber = Arrays.binarySearch(intervals, 
				config.getInt(String.format(PREFS_TWITTER_INTERVAL, appWidgetId), intervals[defaultIntervalIndex]));
		// Labels are whole minutes, e.g. 120 seconds becomes "2" followed by the minutes suffix;
		// intervalNowNumber, found above by searching intervals for the stored seconds, picks the
		// first selection.
		for (int i=0; i<intervals.length; i++)
			names[i] = intervals[i] / 60 + " " + res.getString(R.string.minuts_prefix);
		
		AdapterView.OnItemSelectedListener list = 
			new AdapterView.OnItemSelectedListener() {

	            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	            	// The position indexes intervals directly because names was built in the same
	            	// order.
	            	intervalNowNumber = pos;
	            }
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	    };
		
		DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber).
			setOnItemSelectedListener(list);
		
		//Save button
		Button save = (Button)findViewById(R.id.save_button);
		if (pluginAdd == 1)
			save.setText(R.string.plugin_add);
		else
			save.setText(R.string.plugin_apply);
        save.setOnClickListener(new View.OnClickListener() {
        	public void onClick(final View v) {
        		final SharedPreferences.Editor configEditor = config.edit();
        		// Setting the shared last-update time to 0 makes the checkUpdateTime call below
        		// treat the interval as elapsed, so a fetch starts at once.
        		configEditor.putLong(SOWTwitterPlugin.PREFS_LAST_UPDATE, 0);
        		// Stores seconds, not the index, e.g. position 2 saves 600.
        		configEditor.putInt(String.format(PREFS_TWITTER_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
        		configEditor.commit();
        		SOWTwitterPlugin.getInstance().checkUpdateTime(ConfigActivityTwitter.this, appWidgetId);
        		
        	    final Intent resultValue = new Intent();
        	    setResult(RESULT_OK, resultValue);
        	    
        		finish();
        	}
        });
        
        //Show current status
        updateLoginStatus("", getResources(), config);
	}
	
	/**
	 * With a non-empty s, uses it as the button label and hides the status line; with an empty s,
	 * derives the label from prefs and, when signed in, shows "logged in as" with the stored
	 * screen name. res and prefs are read only in the empty case.
	 */
	public static void updateLoginStatus(String s, Resources res, SharedPreferences prefs)
	{
		if (!TextUtils.isEmpty(s))
		{
			loginStatus.setVisibility(View.GONE);
		}
		else if (!prefs.getString("oauth_token", "").equals("") && 
				!TextUtils.isEmpty(prefs.getString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, "")))
		{
			s = res.getString(R.string.sign_out_twitter);
			loginStatus.setVisibility(View.VISIBLE);
			String userLogged = String.format(res.getString(R.string.facebook_logged_in_as), 
					prefs.getString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, ""));
			loginStatus.setText(userLogged);
		}
		else
		{
			s = res.getString(R.string.sign_in_twitter);
			loginStatus.setVisibility(View.GONE);
		}
		
		button_auth.setText(s);
	}
	
	/**
	 * Signs out by removing the token, secret and screen name, then has the plugin drop this
	 * widget's interval and reset the shared cache to the empty message.
	 */
	public static void clearCredentials(SharedPreferences prefs, Context context, int appWidgetId) {
		final SharedPreferences.Editor edit = prefs.edit();
	    edit.remove("oauth_token");
	    edit.remove("oauth_token_secret");
	    edit.remove(ConfigActivityTwitter.PREFS_TWITTER_USERNAME);
	    edit.commit();
	    
	    SOWTwitterPlugin.getInstance().deleteData(context, appWidgetId);
	}

	/**
	 * Finishes sign-in off the UI thread: it trades the request token plus verifier for an access
	 * token, saves it, looks up the screen name and then refreshes the screen.
	 */
	public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, String> {
		private Context context;
	    private OAuthProvider provider;
	    private OAuthConsumer consumer;
	    private SharedPreferences prefs;
	    private Twitter twitter;

	    public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider, SharedPreferences prefs) {
			this.context = context;
			this.consumer = consumer;
			this.provider = provider;
			this.prefs = prefs;
		}

	    /**
	     * Retrieve the oauth_verifier, and store the oauth_token and oauth_token_secret
	     * for future API calls.
	     */
		@Override
		protected String doInBackground(Uri... params) {
	    	final Uri uri = params[0];
	        final String oauth_verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
	        try
			{
	        	// If the exchange throws, the error is ignored and whatever token the consumer
	        	// holds is what gets saved below.
	        	provider.retrieveAccessToken(consumer, oauth_verifier);
			} catch (Exception e) {
			}
	        
			final SharedPreferences.Editor edit = prefs.edit();
		    edit.putString("oauth_token", consumer.getToken());
		    edit.putString("oauth_token_secret", consumer.getTokenSecret());
		    edit.commit();
		     
		    String token 		= prefs.getString("oauth_token", "");
		    String secret 		= prefs.getString("oauth_token_secret", "");
		    
		    // Provide the stored token to the consumer
		    consumer.setTokenWithSecret(token, secret);

		    String loggedUserName = null;
		    
		    // Get the userName
		    twitter = SOWTwitterPlugin.getTwitter(prefs);
		    try {
				loggedUserName = twitter.getScreenName();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		    
			// If the lookup failed, loggedUserName is still null; storing null leaves no screen
			// name, which updateLoginStatus treats as signed out.
			edit.putString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, loggedUserName);
			edit.commit();	
			
			return loggedUserName;
		}

		@Override
		protected void onPostExecute(String loggedUserName) {
			// Runs on the UI thread; the empty label makes updateLoginStatus derive the button
			// text from the saved prefs.
			if (context != null)
			{
				Resources res = context.getResources();
				updateLoginStatus("", res, prefs);
			}
		}
	}
	
	/**
	 * Both objects are rebuilt on each call, which drops any token the previous consumer held.
	 */
	private void createConsumerAndProvider() {
		consumer = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");
	}

    /**
     * Saves the pending request token so that onCreate can restore it if the activity is recreated
     * while sign-in is still under way.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (consumer != null && provider != null) {
            outState.putString("oauth_request_token", consumer.getToken());
            outState.putString("oauth_request_token_secret", consumer.getTokenSecret());
            outState.putBoolean("oauth_10a", provider.isOAuth10a());
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
        final Uri uri = intent.getData();
        // Only callback URIs with this scheme complete sign-in; the task reuses the consumer and
        // provider that hold the request token.
        if (uri != null && uri.getScheme().equals("x-oauthflow-twitter1")) {
        	new RetrieveAccessTokenTask(getApplicationContext(), consumer, provider, prefs).execute(uri);
        }
    }
}
