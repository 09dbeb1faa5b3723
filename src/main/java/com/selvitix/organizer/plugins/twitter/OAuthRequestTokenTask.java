/*
 * Runs the network call for the request token off the main thread. On success, onPostExecute sends
 * the user to the returned URL with a view intent on the main thread. The context, consumer and
 * provider come from the caller.
 */
package com.selvitix.organizer.plugins.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/**
 * First step of the Twitter sign-in: gets a request token and opens the authorization page in
 * the browser. Twitter then redirects to CALLBACK_URL, which brings the intent back to
 * ConfigActivityTwitter.onNewIntent (RetrieveAccessTokenTask).
 */
public class OAuthRequestTokenTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = OAuthRequestTokenTask.class.getSimpleName();
	/**
	 * Must match the scheme and host that the receiving activity's intent filter declares, or the
	 * redirect would not come back to the app.
	 */
	public static final String CALLBACK_URL = "x-oauthflow-twitter1://callback";

	private Context context;
	private OAuthConsumer consumer;
	private OAuthProvider provider;

	public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
		this.context = context;
		this.consumer = consumer;
		this.provider = provider;
	}

	/**
	 * Retrieves the request token; returns the authorization URL, or null on failure.
	 */
	@Override
	protected String doInBackground(Void... params) {
		try {
			return provider.retrieveRequestToken(consumer, CALLBACK_URL);
		} catch (Exception e) {
			Log.e(TAG, "Error during OAuth request token retrieval", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String url) {
		// A null URL means doInBackground failed; the error is only logged and no page opens.
		if (url == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an activity, and starting an activity from a
		// non-activity context without this flag throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
