/*
 * Supplies the rows of a widget's contact collection. Each row shows a saved contact's name and
 * number, then either its photo or a colored initial, and carries a fill-in intent for taps. The
 * factory reads the widget id from the binding intent and loads that widget's theme once. It
 * reloads the saved contacts through ContactsBook in onCreate and on every onDataSetChanged,
 * keeping them in one list that getCount and getViewAt read by position. Home-screen activities
 * found in onCreate are granted read access to each photo URI before its row is built, and both
 * the row layout and the photo size follow the widget's current button position.
 */
package com.selvitix.organizer.plugins.contacts;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.State.ButtonsPosition;
import com.selvitix.organizer.theme.Theme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsFillerRemotesViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = ContactsFillerRemotesViewFactory.class.getSimpleName();
    /**
     * Layout resource id of the row built last; getViewAt picks it anew for every row from the
     * button position.
     */
    private int mLayoutInflater;
    private Theme mTheme;
    private int mAppWidgetId;
    private List<ContactData> mContactDataList = new ArrayList<>();
    /**
     * Activities answering the HOME intent, filled in onCreate and read in getViewAt, so rows
     * cannot be built with a photo before onCreate has run.
     */
    private List<ResolveInfo> launcherPackageName;

    private Context mContext;
    private Intent mIntent;

    public ContactsFillerRemotesViewFactory(Context context, Intent intent) {
        this.mContext = context;
        this.mIntent = intent;
        this.mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mTheme = State.getState(context, mAppWidgetId).getTheme();
    }

    @Override
    public void onCreate() {
        mContactDataList.clear();
        // Contacts are looked up by the widget id from the intent extra; a missing extra leaves it
        // as INVALID_APPWIDGET_ID.
        mContactDataList.addAll(ContactsBook.fillWithSavedContactData(mContext, mAppWidgetId));
        launcherPackageName = getLauncherPackageName();
    }

    @SuppressWarnings("deprecation")
    private List<ResolveInfo> getLauncherPackageName() {
        // Matches MAIN plus HOME, so with several home apps installed each of them is returned and
        // later granted access.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = mContext.getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo;
    }


    @Override
    public void onDataSetChanged() {
        // Replaces the whole list rather than merging, so contacts dropped from the saved
        // selection vanish from the widget at the next refresh.
        mContactDataList.clear();
        mContactDataList.addAll(ContactsBook.fillWithSavedContactData(mContext, mAppWidgetId));
    }

    @Override
    public void onDestroy() {
        mContactDataList.clear();
    }

    @Override
    public int getCount() {
        return mContactDataList.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        State appWidgetState = State.getState(mContext, mAppWidgetId);
        // Re-read for every row so a change of button position shows at the next refresh: BOTTOM
        // uses contact_item_bottom, any other value contact_item_side.
        mLayoutInflater = appWidgetState.getButttonsPosition() == ButtonsPosition.BOTTOM ? R.layout.contact_item_bottom : R.layout.contact_item_side;
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), mLayoutInflater);
        // A position past the end of the list, possible when the list shrank after getCount was
        // read, yields a null view.
        if (i >= mContactDataList.size()) {
            rv = null;
        } else {
            ContactData contactData = mContactDataList.get(i);
            int mTextColor = Color.WHITE;
            rv.setTextViewText(R.id.contact_item_name, contactData.name);
            rv.setTextColor(R.id.contact_item_name, mTextColor);
            rv.setTextViewText(R.id.contact_item_phone, contactData.phoneNumber);
            rv.setTextColor(R.id.contact_item_phone, mTextColor);
            float val = mContext.getResources().getDimensionPixelSize(R.dimen.text_size);
            float fontScale = mContext.getResources().getConfiguration().fontScale;

            Log.d(TAG,"FontScale: "+fontScale);
            if (fontScale > 1 && Build.VERSION.SDK_INT >= 16) {
            }
            if (contactData.photoUri != null) {
                // RemoteViews are inflated in the host's process, so each home app is granted read
                // access to the photo URI before the image is set.
                for (ResolveInfo info : launcherPackageName) {
                    Log.d(TAG, "Grand to " + info.activityInfo.packageName);
                    Log.d(TAG, "Photo URI: " + contactData.photoUri);
                    mContext.grantUriPermission(info.activityInfo.packageName, Uri.parse(contactData.photoUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                rv.setViewVisibility(R.id.contact_item_photo, View.VISIBLE);
                rv.setViewVisibility(R.id.contact_item_photo_as_text, View.GONE);
                Log.d(TAG, "Release version: " + android.os.Build.VERSION.RELEASE);
                // Releases before KitKat, and KitKat releases whose name sorts below "4.4.3" (e.g.
                // "4.4.2"), load by URI; everything else, including "5.0", is decoded here into a bitmap.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                        || (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                        && android.os.Build.VERSION.RELEASE.compareTo("4.4.3") <= -1)) {
                    rv.setImageViewUri(R.id.contact_item_photo, Uri.parse(contactData.photoUri));
                } else {
                    // decodeFile returns null when the photo stream cannot be opened or read.
                    rv.setImageViewBitmap(R.id.contact_item_photo, decodeFile(Uri.parse(contactData.photoUri), appWidgetState));
                }
                rv.setViewVisibility(R.id.contact_item_photo_gradient, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.contact_item_photo, View.GONE);
                rv.setViewVisibility(R.id.contact_item_photo_as_text, View.VISIBLE);
                rv.setViewVisibility(R.id.contact_item_photo_gradient, View.GONE);
                // The position is passed on so the theme can pick colors per row.
                setTextAsContactPhoto(rv, contactData, i);
            }
            // Extras carry the phone row id, the number under the key data1 and the widget id; the
            // collection's pending intent template supplies the rest when the photo or the initial
            // is tapped.
            Intent intent = new Intent();
            intent.putExtra("_id", contactData.id);
            intent.putExtra("data1", contactData.phoneNumber);
            intent.putExtra("appWidgetId", mAppWidgetId);
            rv.setOnClickFillInIntent(R.id.contact_item_photo, intent);
            rv.setOnClickFillInIntent(R.id.contact_item_photo_as_text, intent);
        }
        return rv;
    }

    private void setTextAsContactPhoto(RemoteViews rv, ContactData contactData, int i) {
        // Index 0 of the theme's pair is the background color and index 1 the letter color.
        int[] textAsImageColors = mTheme.getContactTextViewColors(i);
        rv.setInt(R.id.contact_item_photo_as_text, "setBackgroundColor", textAsImageColors[0]);
        // Takes the first character of the name; an empty name shows nothing.
        rv.setTextViewText(R.id.contact_item_photo_as_text, TextUtils.isEmpty(contactData.name) ? "" : String.valueOf(contactData.name.charAt(0)));
        rv.setTextColor(R.id.contact_item_photo_as_text, textAsImageColors[1]);
    }

    /**
     * Decodes the photo in two passes: the first reads only its dimensions, the second decodes a
     * copy down-sampled by a power of two so it stays near the size of the row's photo slot.
     * Returns null when either pass fails.
     */
    private Bitmap decodeFile(Uri imageUri, State appWidgetState) {
        Bitmap b = null;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = mContext.getContentResolver().openInputStream(imageUri);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                in.close();
            }

            // The target edge in pixels matches the photo slot of the layout chosen in getViewAt.
            final int REQUIRED_SIZE;
            if (appWidgetState.getButttonsPosition() == ButtonsPosition.BOTTOM) {
                REQUIRED_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.contact_item_photo_width_bottom);
            } else {
                REQUIRED_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.contact_item_photo_width_side);
            }

            // Doubles the sample size while one more halving still leaves both sides at least the
            // target. Example: a 1000x800 image with a target of 100 steps through scale 2 and 4
            // to 8, where 1000/8/2 = 62 stops it, so about 125x100 is decoded.
            int scale = 1;
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
                scale *= 2;

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is needed because the bounds pass consumed and closed the first one.
            InputStream in2 = mContext.getContentResolver().openInputStream(imageUri);
            try {
                b = BitmapFactory.decodeStream(in2, null, o2);
            } finally {
                in2.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    //Loading view to show when RemoteViews not initialized
    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id; with hasStableIds true, the host treats the row at a
        // given position as the same item across refreshes.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
