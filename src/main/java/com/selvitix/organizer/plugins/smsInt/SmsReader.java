package com.selvitix.organizer.plugins.smsInt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.SerializableIntent;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads up to Constants.MAX_ROWS inbox messages, newest first, and stores them in the cache under
 * mPrefix. The count of unread messages is saved as the notify number.
 */
public class SmsReader extends AsyncTask <Integer, Void, Void> {
    private static final String TAG = SmsReader.class.getSimpleName();
    private Context mContext;
    private int mAppWidgetId;
    private String mPrefix;
    public SmsReader(Context mContext, int mAppWidgetId, String prefix){
        this.mContext = mContext;
        this.mAppWidgetId = mAppWidgetId;
        this.mPrefix = prefix;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);


    }

    private class Columns
    {
        static final String
                _ID = "_id",
                THREAD_ID = "thread_id",
                ADDRESS = "address",
                PERSON = "person",
                DATE = "date",
                BODY = "body",
                IS_READ = "read";
    }


    @Override
    protected Void doInBackground(Integer... params) {
        int numberOfNotifies = 0;
        List<WidgetDataMulti> result = new ArrayList<>(Constants.MAX_ROWS);

        Calendar tmp_date = Calendar.getInstance();

        Cursor c = null;
        SharedPreferences config = mContext.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        final String smsAppPackage = config.getString(String.format("OWP-SMS-PKG-%d", mAppWidgetId), "");
        final String smsAppActivity = config.getString(String.format("OWP-SMS-ACT-%d", mAppWidgetId), "");

        PackageManager pmi = mContext.getPackageManager();
        SerializableIntent defaultApp = new SerializableIntent(Intent.ACTION_MAIN );
        // Telephony.Sms.getDefaultSmsPackage exists only from KitKat on, so it is called only
        // above JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && pmi != null) {
            Intent intent = pmi.getLaunchIntentForPackage(Telephony.Sms.getDefaultSmsPackage(mContext));
            if (intent != null) {
                defaultApp.setComponentName(intent.getComponent());
            }
        }


        WidgetDataMulti tmp_str;
        try {
            c = mContext.getContentResolver()
                    .query(SOWSmsPlugin.incomingSMS,
                            new String[]{Columns._ID, Columns.THREAD_ID, Columns.ADDRESS, Columns.PERSON, Columns.DATE, Columns.BODY,
                                    Columns.IS_READ},
                            null, null, Columns.DATE + " DESC LIMIT " + Constants.MAX_ROWS);
            if (c != null && c.moveToFirst()) {
                // The loop also stops early at the last row through the moveToNext check at its
                // end.
                for (Integer rowCount = 0; rowCount < Constants.MAX_ROWS; rowCount++) {
                    tmp_str = new WidgetDataMulti();

                    final String address = c.getString(c.getColumnIndex(Columns.ADDRESS));
                    final String body = c.getString(c.getColumnIndex(Columns.BODY));
                    final long timestamp = c.getLong(c.getColumnIndex(Columns.DATE));
                    tmp_str.data = timestamp;
                    long read = c.getLong(c.getColumnIndex(Columns.IS_READ));
                    String iconResName = "mark_listdata";
                    // read == 0 marks an unread message. It gets the active icon and counts toward
                    // the notify number.
                    if (read == 0){
                        iconResName = "mark_listdata_active";
                        numberOfNotifies++;
                    }
                    tmp_str.iconResourceName = iconResName;

                    tmp_date.setTimeInMillis(timestamp);


                    tmp_str.multiline_res_str = new String[]{get_contact_name(mContext, address), body};

                    final int threadId = c.getInt(c.getColumnIndex(Columns.THREAD_ID));
                    // A per-message intent is set only when no custom app is configured. Otherwise
                    // onClickIntent stays unset.
                    if (TextUtils.isEmpty(smsAppActivity) || TextUtils.isEmpty(smsAppPackage)) {
                        try {
                            // Fall back to the default SMS app when nothing can open a conversation
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (getMessangerAppCount(mContext) <= 0)){
                                tmp_str.onClickIntent = defaultApp;
                            }
                            else {
                                tmp_str.onClickIntent = new SerializableIntent(Intent.ACTION_VIEW);
                                tmp_str.onClickIntent.setData(Uri.parse("content://mms-sms/conversations/" + threadId));
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                    result.add(tmp_str);

                    if (!c.moveToNext()) break;
                }

            }
        }
        catch(Exception e){}
        if(c != null){
            c.close();
        }

        // An empty inbox still caches one placeholder row. getData therefore sees a non-empty list
        // and shows the empty message.
        if (result.size() == 0){
            tmp_str =new WidgetDataMulti();
            tmp_str.multiline_res_str = new String[]{mContext.getString(R.string.empty_sms_log_msg), ""};
            tmp_str.show_time = 0;
            result.add(tmp_str);
        }

        // The cache is written even on failure, so a later read never sees null again until the
        // data is deleted.
        final CachedDataMulti cachedDataMulti = new CachedDataMulti(result, numberOfNotifies, mPrefix, 3);
        CachedDataMulti.saveData(cachedDataMulti, mContext, 0);

        return null;
    }

    private ArrayList<WidgetDataMulti> getEmptyDataMulti(Context context){
        ArrayList<WidgetDataMulti> alWidgetData = new ArrayList<WidgetDataMulti>();
        WidgetDataMulti tmp_str =new WidgetDataMulti();
        tmp_str.multiline_res_str = new String[] {context.getString(R.string.empty_sms_log_msg), ""};
        tmp_str.show_time = 0;
        alWidgetData.add(tmp_str);
        return alWidgetData;
    }



    /**
     * Returns the contact's display name with a trailing ":" when found. Otherwise it returns the
     * raw address unchanged, which may be null.
     */
    private String get_contact_name(Context context, String number){
        Cursor c = null;
        String ret = number;
        try {
            c = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number)),
                    new String[]{ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.HAS_PHONE_NUMBER},
                    ContactsContract.PhoneLookup.HAS_PHONE_NUMBER + "=" + "1",
                    null, null);
            // c may be null here. The resulting exception is caught, so the raw number is
            // returned.
            if (c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) + ":";
            }
        }catch (Exception e){}

        if(c != null){
            c.close();
        }
        return ret;
    }
    /**
     * Counts activities able to view a conversation URI. Thread id 0 is only a probe.
     */
    private static int getMessangerAppCount(Context context){
        Intent showLog = new Intent(Intent.ACTION_VIEW);
        showLog.setData(Uri.parse(
                "content://mms-sms/conversations/" + 0));

        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(showLog, 0);
        return  pkgAppsList.size();

    }

}
