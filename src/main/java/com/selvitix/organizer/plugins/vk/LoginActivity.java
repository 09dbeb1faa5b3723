/*
 * Runs the VK web login. It clears the WebView cache and cookies so an earlier session is not
 * reused, loads the auth URL from the API library, and checks every page start for the redirect
 * URL. A successful redirect yields token, user id and expiry, after which the user's name is
 * fetched on a background thread and everything is returned to the caller as the activity result.
 * An error redirect closes the screen without a result.
 */
package com.selvitix.organizer.plugins.vk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvitix.organizer.R;
import com.perm.kate.api.Api;
import com.perm.kate.api.Auth;
import com.perm.kate.api.User;

import java.util.ArrayList;

public class LoginActivity extends Activity {

    WebView webview;

    String tocken;
    long userId;
    String userName;
    long expire;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        webview = (WebView) findViewById(R.id.web_view);
        // Clearing cache and cookies makes each login ask for credentials again instead of
        // silently reusing a previous account.
        webview.clearCache(true);
        webview.setWebViewClient(new VkontakteWebViewClient());
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();

        String url = Auth.getUrl(getString(R.string.vk_app_id),Auth.getSettings());
        webview.loadUrl(url);
    }

    /**
     * Runs on its own thread because getProfiles does network work; a failure only leaves userName
     * null, and the result is still delivered.
     */
    Runnable requestUserName = new Runnable() {
        @Override
        public void run() {
            try {

                ArrayList<Long> uids = new ArrayList<Long>();
                uids.add(userId);

                Api api = new Api(tocken, LoginActivity.this.getString(R.string.vk_app_id));
                ArrayList<User> uservk = api.getProfiles(uids, null, null, null, null, null);
                if (uservk.size() > 0) {
                    User us = uservk.get(0);
                    // Example: first name "Ann" and last name "Lee" give "Ann Lee".
                    userName = us.first_name + " " + us.last_name;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Setting the result and finishing are posted back to the UI thread.
            runOnUiThread(comeback);
        }
    };

    Runnable comeback = new Runnable() {
        @Override
        public void run() {
            if (tocken != null || userId != 0) {
                Intent intent = new Intent();
                // The expiry is passed on in seconds; ConfigActivityVK converts it to
                // milliseconds.
                intent.putExtra("expired", expire);
                intent.putExtra("token", tocken);
                intent.putExtra("user_id", userId);
                intent.putExtra("user_name", userName);
                LoginActivity.this.setResult(Activity.RESULT_OK, intent);
            }
            // Finishing without setResult leaves the caller with the standard cancelled result.
            finish();
        }
    };


    class VkontakteWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Parsing at page start catches the redirect carrying the token as soon as navigation
            // to it begins.
            parseUrl(url);
        }

    }

    private void parseUrl(String url) {
        try {
            if (url == null)
                return;

            if (url.startsWith(Auth.redirect_url)) {
                if (!url.contains("error=")) {
                    // The parsed array holds token, user id and expiry in that order; a parse
                    // failure is caught below and leaves the login page open.
                    String[] auth = Auth.parseRedirectUrl(url);
                    tocken = auth[0];
                    userId = Long.parseLong(auth[1]);
                    expire = Long.parseLong(auth[2]);
                    new Thread(requestUserName).start();
                } else {
                    finish();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
