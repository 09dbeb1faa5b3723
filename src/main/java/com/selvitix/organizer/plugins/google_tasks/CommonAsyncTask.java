/*
 * Base for the plugin's background jobs: it holds the context and a Google Tasks client, and
 * builds the client from stored settings when none is passed in. Subclasses implement the
 * argument-free doInBackground. The final AsyncTask doInBackground wraps it, returning true on
 * success and false after any IOException. Authentication problems go to the config activity when
 * that is the context; otherwise they are written as an error record into the widget cache.
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

abstract class CommonAsyncTask extends AsyncTask<Void, Void, Boolean>
{
    final Context mContext;
    final Tasks client;

    protected abstract void doInBackground() throws IOException;

    CommonAsyncTask(Context context, Tasks toolsClient)
    {
        mContext = context;
        // A null client means one is built here with the OAuth2 Tasks scope for the account name
        // saved under OWP-GoogleTasks-UserName. If no name is stored, null is handed to the
        // credential.
        if(toolsClient == null)
        {
            SharedPreferences config = context.getSharedPreferences(
                    "GoogleTasksPlugin", Context.MODE_PRIVATE);

            final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();

            //setup auth accounts
            final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Collections.singleton("https://www.googleapis.com/auth/tasks"));
            credential.setSelectedAccountName(config.getString("OWP-GoogleTasks-UserName", null));

            // setup client
            final Tasks.Builder builder = new Tasks.Builder(httpTransport, jsonFactory, credential);

            builder.setApplicationName("OrganizerWidget/4.2");
            client = builder.build();

            Log.d(ConfigActivityGoogleTasks.LOG_TAG, "client created");
        }
        else client = toolsClient;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final Boolean doInBackground(Void... params)
    {
        try
        {
            // Exceptions are matched in order, so the two narrower authentication types are
            // handled before the generic IOException catch.
            doInBackground();
            return true;
        }
        catch (GooglePlayServicesAvailabilityIOException availabilityException)
        {
            // The config activity shows a Play services dialog for the status code, while any
            // other context gets a cached authentication error.
            if(mContext instanceof ConfigActivityGoogleTasks)
                ((ConfigActivityGoogleTasks) mContext).showGooglePlayServicesAvailabilityErrorDialog(
                        availabilityException.getConnectionStatusCode());
            else
                returnGlobalError(R.string.error_gmail_authentication_failed_message);
        }
        catch (UserRecoverableAuthIOException userRecoverableException) {
            // Starts the recovery intent carried by the exception with request code 1, so the user
            // can resolve the sign-in from the activity.
            if(mContext instanceof ConfigActivityGoogleTasks)
                ((ConfigActivityGoogleTasks) mContext).startActivityForResult(
                        userRecoverableException.getIntent(), 1);
            else
                returnGlobalError(R.string.error_gmail_authentication_failed_message);
        }
        catch (IOException e) {
            // Other I/O failures are only logged, and the caller receives false.
            e.printStackTrace();
        }
        return false;
    }

    protected void returnGlobalError(int errorMessage)
    {
        ArrayList<WidgetDataMulti> result = new ArrayList<>();
        WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
        tmpWidgetData.res_str = mContext.getString(errorMessage);
        tmpWidgetData.error_code = 1;
        result.add(tmpWidgetData);
        // Error records are cached for widget id 0 with zero notifications and error_code 1,
        // whichever widget the task serves.
        CachedDataMulti cachedData = new CachedDataMulti(result, 0, "google_tasks", 1);
        CachedDataMulti.saveData(cachedData, mContext, 0);
    }
}
