/*
 * Lets the user choose and order the contacts shown by one app widget, whose id comes from the
 * launching intent. mContactData is the same list instance given to both the adapter and the
 * DynamicListView, so it is always changed in place and then the adapter is notified. The add
 * button opens ContactsBook for a result, and the returned ids are merged into the list. On each
 * pause the list order is saved to SharedPreferences and the widget's two collection views are
 * told to reload.
 */
package com.selvitix.organizer.plugins.contacts;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.lists.draganddrop.ContactsArrayAdapter;
import com.selvitix.organizer.local.utils.lists.draganddrop.DynamicListView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The configuration screen for the Contacts module.
 */
public class ConfigActivityContacts extends Activity implements View.OnClickListener {

    /**
     * Request code that routes the ContactsBook result into onActivityResult.
     */
    public static final int PICK_CONTACTS_REQUEST = 12;

    public static final String PREFS_NAME = "ContactsPlugin";
    /**
     * Formatted with the widget id, e.g. widget 7 gives "selected-id-7"; the stored value is
     * comma-terminated ids such as "5,3,".
     */
    public static final String PREFS_SELECTED_IDS_PATTERN = "selected-id-%d";
    public static final String SELECTED_CONTACTS_EXTRA = "SELECTED_CONTACTS_EXTRA";

    private static final String TAG = ConfigActivityContacts.class.getSimpleName();
    private DynamicListView mListView;
    private ContactsArrayAdapter mAdapter;
    private ArrayList<ContactData> mContactData;
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the widget ID
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing widget id or missing extras finishes the activity, because every
            // preference key and widget notification uses this id.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        setContentView(R.layout.config_activity_contacts);

        setTitle(R.string.contacts_label);


        mContactData = new ArrayList<ContactData>();
        // The saved contacts are copied into a list owned here, and that same list is handed to
        // the adapter and the list view below.
        mContactData.addAll(ContactsBook.fillWithSavedContactData(this, mAppWidgetId));

        mAdapter = new ContactsArrayAdapter(this, R.layout.contacts_list_item, mContactData, mAppWidgetId);
        mListView = (DynamicListView) findViewById(R.id.selectedContacts);
        mListView.setContactList(mContactData);
        mListView.setAdapter(mAdapter);

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // When a row is scrapped for reuse, its photo is cleared so the row does not keep the
        // previous contact's image. A holder is created if the view had none.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ContactsArrayAdapter.ViewHolder holder = (ContactsArrayAdapter.ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ContactsArrayAdapter.ViewHolder();
                    view.setTag(holder);
                }
                if (holder.contactPhoto != null) {
                    // We clear the image from the ImageView.
                    holder.contactPhoto.setImageDrawable(null);
                    holder.contactPhoto.setImageBitmap(null);
                    holder.contactPhoto.setImageURI(null);
                }
            }
        });

        ((TextView) findViewById(R.id.tab_add_spinner_value)).setText(R.string.plugin_add);
        findViewById(R.id.tab_add_spinner).setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent contactsBookActivity = new Intent(this, ContactsBook.class);
        contactsBookActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        startActivityForResult(contactsBookActivity, PICK_CONTACTS_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        if (requestCode == PICK_CONTACTS_REQUEST && resultCode == RESULT_OK) {
            ArrayList<Integer> selectedContacts = data.getIntegerArrayListExtra("SELECTED_CONTACTS_EXTRA");
            // copy all already selected contacts to preserve order
            ArrayList<ContactData> resultArray = new ArrayList<ContactData>(selectedContacts.size());
            // Contacts that are already listed and still selected keep their current order, and
            // each matched id is removed from selectedContacts so that only new ids remain.
            // Example: listed 1,2,3 and returned [3,1,7] give resultArray [1,3] and leftover [7].
            for(ContactData originalContact : mContactData) {
                Iterator<Integer> iterator = selectedContacts.iterator();
                while (iterator.hasNext()) {
                    Integer selectedId = iterator.next();
                    if(selectedId.equals(originalContact.id)) {
                        resultArray.add(originalContact);
                        iterator.remove();
                    }
                }
            }

            String[] ids = new String[selectedContacts.size()];
            for (int i = 0; i < selectedContacts.size(); i++) {
                ids[i] = String.valueOf(selectedContacts.get(i));
            }

            // The list is refilled in place, so the adapter and the list view, which share it, see
            // the change. New contacts are fetched only when ids remain, because fillContactData
            // needs at least one id. In the example the final order is 1,3,7.
            mContactData.clear();
            mContactData.addAll(resultArray);
            if (ids.length > 0) {
                mContactData.addAll(ContactsBook.fillContactData(this, ids));
            }
            mAdapter.notifyDataSetChanged(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ListAdapter ad = mListView.getAdapter();
        StringBuilder sb = new StringBuilder();
        // Items are written in the adapter's current order as comma-terminated ids, e.g. "1,3,7,",
        // which is the format fillWithSavedContactData reads.
        for (int i = 0; i < ad.getCount(); ++i) {
            ContactData currentUser = (ContactData) ad.getItem(i);
            sb.append(currentUser.id).append(",");
        }

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString(String.format(PREFS_SELECTED_IDS_PATTERN, mAppWidgetId), sb.toString());
        // commit writes synchronously, so the new ids are stored before the widget is notified
        // below.
        editor.commit();

        // Notify app widget that our data changed
        AppWidgetManager.getInstance(this)
                .notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.contacts_grid_bottom);
        AppWidgetManager.getInstance(this)
                .notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.contacts_grid_side);

    }
}
