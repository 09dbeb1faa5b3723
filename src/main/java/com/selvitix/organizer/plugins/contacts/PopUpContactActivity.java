/*
 * Shows a small call-or-message popup placed over the widget cell that was tapped. onCreate reads
 * the widget id and phone number from the launching intent, then posts a step that positions the
 * image wrapper at the intent's source bounds, adjusted for the status bar. Tapping the phone or
 * SMS area starts the matching activity with the number and closes the popup. Tapping anywhere
 * else on the main layout, or any configuration change, closes it too.
 */
package com.selvitix.organizer.plugins.contacts;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.fullpluginslist.FullPluginsListActivity;

public class PopUpContactActivity extends Activity implements View.OnClickListener {
    private static final String TAG = PopUpContactActivity.class.getSimpleName();
    private LinearLayout imageWrapper;
    private String mContactNumber;
    private boolean isStatusBarOnTop;
    private int mAppWidgetId;
    private int statusBar;
    private Rect bounds;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.accelerate_decelerate_interpolator);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Phone.NUMBER is the key data1, the same key the widget row's fill-in intent uses for
            // the number.
            mContactNumber = extras.getString(Phone.NUMBER);
        } else {
            finish();
        }

        bounds = getIntent().getSourceBounds();
        // A transparent window background lets only the popup content cover the home screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_popup_activity_layout);
        final State appWidgetState = State.getState(this, mAppWidgetId);

        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contactsPopUpLayout);
        imageWrapper = (LinearLayout) findViewById(R.id.imageWrapper);

        // Posted so it runs after the view is attached, when the window can report where the
        // status bar sits and how tall it is.
        mainLayout.post(new Runnable() {

            @Override
            public void run() {
                isStatusBarOnTop = FullPluginsListActivity.isStatusBarOnTopInit(getWindow());
                statusBar = FullPluginsListActivity.getStatusBarHeight(PopUpContactActivity.this);

                final LinearLayout.LayoutParams params = setLayoutParams(appWidgetState);
                imageWrapper.setLayoutParams(params);
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout contactPhoneLayout = (LinearLayout) findViewById(R.id.contactPhoneLayout);
        LinearLayout contactSmsLayout = (LinearLayout) findViewById(R.id.contactSmsLayout);
        contactPhoneLayout.setOnClickListener(this);
        contactSmsLayout.setOnClickListener(this);
    }

    /**
     * Source bounds are in screen coordinates while margins count from the window's content, so
     * the status bar height is taken off the top margin when it sits above. Example: bounds top
     * 300 with a 24 px status bar give topMargin 276.
     */
    private LinearLayout.LayoutParams setLayoutParams(State appWidgetState) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = bounds.top;
        if (isStatusBarOnTop) {
            params.topMargin -= statusBar;
        }
        params.leftMargin = bounds.left;
        params.width = bounds.right - bounds.left;
        params.height = bounds.bottom - bounds.top;
        return params;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The source bounds describe the old layout, so the popup closes rather than being moved.
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.contactPhoneLayout:
                final String uri = "tel:" + mContactNumber;
                // ACTION_CALL places the call at once and needs the CALL_PHONE permission; the
                // data set on the next line is the same URI.
                intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                intent.setData(Uri.parse(uri));
                break;
            case R.id.contactSmsLayout:
                intent = new Intent(Intent.ACTION_VIEW);
                // The sms: scheme opens a messaging app addressed to the number.
                intent.setData(Uri.parse("sms:" + mContactNumber));
                break;
        }
        startActivity(intent);

        finish();
    }
}
