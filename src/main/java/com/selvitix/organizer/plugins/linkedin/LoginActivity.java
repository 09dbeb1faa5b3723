/*
 * Runs the LinkedIn OAuth sign-in inside a WebView and returns the access code that the final page
 * shows to whoever started the activity. onCreate first wipes the cache and cookies and builds the
 * OAuth service. A background task then fetches a request token and its authorization URL. The
 * token is kept in ConfigActivityLinkedIn.requestTocken, and the URL is loaded into the WebView.
 * Each finished page gets JavaScript that reads the 'access-code' element and hands it to
 * AccessCodeJavaScriptInterface, which sets the result and closes the activity.
 */
package com.selvitix.organizer.plugins.linkedin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;

public class LoginActivity extends Activity {
	public static final String EXTRA_ACCESS_CODE = "ACCESS_CODE";

	LinkedInOAuthService service;
	WebView webview;

	String url;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// The result defaults to cancelled, so leaving with Back or failing before the callback
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED); 
		webview = (WebView)findViewById(R.id.web_view);

		// Clearing the cache and all cookies stops an earlier LinkedIn session from signing in on
		// its own or being reused.
		webview.clearCache(true);

		//no cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		final String app_key = getString(R.string.linkedin_app_key);
		final String app_secret = getString(R.string.linkedin_app_secret);
		service = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(app_key, app_secret);

		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(LoginActivity.this);
				dialog.setMessage(getString(R.string.wait_title));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The token goes in a static field of ConfigActivityLinkedIn, not in this
					// activity. If the call throws, url stays null and onPostExecute takes the
					// error branch.
					ConfigActivityLinkedIn.requestTocken = service.getOAuthRequestToken();
					url = ConfigActivityLinkedIn.requestTocken.getAuthorizationUrl();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@SuppressLint("SetJavaScriptEnabled")
			@Override
			protected void onPostExecute(Void result) {
				try {
					// Any exception from dismissing the dialog is swallowed, so the URL check
					// below still runs.
					dialog.dismiss();
					dialog = null;
				} catch (Exception e) {}
				;

				if(url != null){
					webview.addJavascriptInterface(new AccessCodeJavaScriptInterface(), "CALLBACK");
					webview.getSettings().setJavaScriptEnabled(true);
					webview.setWebViewClient(new WebViewClient(){

						@Override
						public void onPageFinished(WebView view, String url) {
							// Any page other than the authorization URL marks the result OK, still
							// without data, before the script runs.
							if(!url.equals(LoginActivity.this.url)) setResult(RESULT_OK);
							// read the access code from the page and hand it to the JavaScript callback
							view.loadUrl("javascript:window.CALLBACK.processAccessCode("
									+"document.getElementsByClassName('access-code')[0].innerHTML"
									+");");
						}
					});
					webview.loadUrl(url);
				}
				else {
					Toast.makeText(LoginActivity.this, R.string.error_unable_server_connect, Toast.LENGTH_LONG).show();
					LoginActivity.this.finish();
				}
			}

		}.execute();
	}

	private class AccessCodeJavaScriptInterface {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void processAccessCode(String access_code){
			Intent result = new Intent();
			result.putExtra(EXTRA_ACCESS_CODE, access_code);
			// Finishing here hands EXTRA_ACCESS_CODE back with RESULT_OK. It replaces any
			// data-less OK result set earlier.
			setResult(RESULT_OK, result);
			finish();		 
		}
	}
}
