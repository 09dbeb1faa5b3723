/*
 * Lists every contact row that has a phone number in an indexable list sorted by display name,
 * where the user ticks contacts for one app widget, and returns the ticked ids as the activity
 * result. onCreate queries the contacts into mItems and mSection, loads the saved ids into
 * SelectedContacts and marks the separators, and only then builds the adapter, because rendering
 * reads all of these. Selection is capped at 15 unless OfficeWidgetConfiguration.advancedMode is
 * set. The static helpers read the comma-separated id string kept in SharedPreferences and turn
 * ids back into ContactData in the stored order.
 */
package com.selvitix.organizer.plugins.contacts;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.Trial;
import com.selvitix.organizer.local.utils.lists.indexable.IndexableListView;
import com.selvitix.organizer.local.utils.lists.indexable.StringMatcher;
import com.selvitix.organizer.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ContactsBook extends Activity {

    private int mAppWidgetId;
    private SelectedContacts selectedContacts;
    private Theme mTheme;

    /**
     * Whether a row draws a first-letter header above itself; addSeparator sets VISIBLE.
     */
    public enum SeparatorVisibility {
        VISIBLE,
        GONE
    }

    /**
     * Keeps the ticked ids in tick order, seeded from this widget's saved preference string. It
     * must be created after mAppWidgetId is set, because the constructor reads that id.
     */
    private class SelectedContacts {
        private ArrayList<Integer> listIds = new ArrayList<Integer>();

        private SelectedContacts() {
            List<Integer> savedContacts = readSavedContacts(ContactsBook.this, mAppWidgetId);
            // readSavedContacts returns null when nothing is saved or when any entry is not a
            // number, and in that case the list starts empty.
            if (savedContacts != null) {
                listIds.addAll(savedContacts);
            }
        }

        public void setInList(int id, boolean isSelected) {
            if (isSelected) {
                add(id);
            } else {
                remove(id);
            }
        }

        private void add(int id) {
            listIds.add(id);
        }

        private void remove(int id) {
            // Boxing first makes ArrayList choose remove(Object), which deletes the first equal
            // id. Passing the int would call remove(int) and delete by index instead.
            Integer removableObj = (Integer) id;
            listIds.remove(removableObj);
        }

        public boolean isSelected(int id) {
            return listIds.contains(id);
        }

        public String toList() {
            StringBuilder buff = new StringBuilder();
            for (Integer id : listIds) {
                buff.append(id).append(",");
            }
            return buff.toString();
        }

        public boolean isCanBeAdded() {
            // Example: with 15 ids ticked and advanced mode off, this returns false. The click
            // handler consults it only when ticking, so unticking still works at the cap.
            return OfficeWidgetConfiguration.advancedMode || listIds.size() < 15;
        }

        /**
         * Marks the first item of each run of names that share a first character, walking mItems
         * in query order. The comparison is case-sensitive and starts from character 0, so the
         * first named item gets a header. Example: Alex, Anna, Bob marks Alex and Bob.
         */
        public void addSeparator() {
            char previousChar = 0;
            for (ContactData data : mItems) {
                if (!TextUtils.isEmpty(data.name) && data.name.charAt(0) != previousChar) {
                    previousChar = data.name.charAt(0);
                    data.separatorVisibility = SeparatorVisibility.VISIBLE;
                }
            }
        }

        public ArrayList<Integer> getListIds() {
            // Returns the live list, not a copy; onBackPressed puts it straight into the result
            // intent.
            return listIds;
        }
    }

    private ArrayList<ContactData> mItems = new ArrayList<ContactData>();
    private String mSection = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        mTheme = State.getState(this, mAppWidgetId).getTheme();

        setTitle(R.string.contacts_label);
        setContentView(R.layout.activity_contacts_book);

        // The 15 shown in the restriction note matches the cap checked in isCanBeAdded.
        if (Trial.isNeedBuy(this)) {
            TextView maxCountResriction = (TextView) findViewById(R.id.maxCountRestriction);

            maxCountResriction.setText(getString(R.string.max_contacts_restriction, 15));
            maxCountResriction.setVisibility(View.VISIBLE);
        }

        // The order matters: mItems and mSection must be filled before addSeparator walks mItems
        // and before the adapter copies it.
        getContactsWithNumber();

        selectedContacts = new SelectedContacts();
        selectedContacts.addSeparator();
        final ContactsAdapter adapter = new ContactsAdapter(this, R.layout.contacts_list_item, mItems);
        final IndexableListView listView = (IndexableListView) findViewById(R.id.all_contacts_list_view);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        // Clears a scrapped row's photo so the reused row does not keep the previous contact's
        // image, and creates a holder if the view had none.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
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

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.isSelected);
                // Ticking is refused with a toast once the cap is reached; unticking always goes
                // through.
                if (!checkBox.isChecked() && !selectedContacts.isCanBeAdded()) {
                    Toast.makeText(ContactsBook.this, R.string.max_contacts_count_reached, Toast.LENGTH_SHORT).show();
                    return;
                }
                checkBox.setChecked(!checkBox.isChecked());

                // Both the item flag and the id list are updated, because getView consults both
                // when the row is redrawn.
                ContactData data = (ContactData) listView.getAdapter().getItem(position);
                data.isSelected = checkBox.isChecked();
                selectedContacts.setInList(data.id, checkBox.isChecked());
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        ArrayList<Integer> data = selectedContacts.getListIds();
        intent.putIntegerArrayListExtra(ConfigActivityContacts.SELECTED_CONTACTS_EXTRA, data);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Renders contact rows and indexes them into sections by the first letters gathered in
     * mSection.
     */
    private class ContactsAdapter extends ArrayAdapter<ContactData> implements SectionIndexer {

        private ArrayList<ContactData> stateList = new ArrayList<ContactData>();

        private int textViewResourceId;

        public ContactsAdapter(Context context, int textViewResourceId,
                               ArrayList<ContactData> stateList) {
            super(context, textViewResourceId, stateList);

            // getView reads rows from this copy, taken at construction. It holds the same
            // ContactData objects, so later flag changes on those objects are still seen.
            this.stateList.addAll(stateList);
            this.textViewResourceId = textViewResourceId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Child views are looked up once per new row and cached in a tagged ViewHolder;
            // recycled rows reuse that holder.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(textViewResourceId, null);

                holder = new ViewHolder();
                holder.nameTxtView = (TextView) v.findViewById(R.id.userName);
                holder.phoneTxtVeiw = (TextView) v.findViewById(R.id.userPhone);
                holder.isSelectedCheckBox = (CheckBox) v.findViewById(R.id.isSelected);
                holder.contactPhoto = (ImageView) v.findViewById(R.id.contactPhoto);
                holder.contactPhotoAsText = (TextView) v.findViewById(R.id.contactPhotoAsText);
                holder.separatorView = (TextView) v.findViewById(R.id.separatorForContacts);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            ContactData contactData = stateList.get(position);

            holder.nameTxtView.setText(contactData.name);
            holder.phoneTxtVeiw.setText(contactData.phoneNumber);

            if (contactData.photoUri != null) {
                holder.contactPhotoAsText.setVisibility(View.GONE);
                holder.contactPhoto.setVisibility(View.VISIBLE);
                holder.contactPhoto.setImageURI(Uri.parse(contactData.photoUri));
            } else {
                // Without a photo, the row shows a letter tile coloured by the theme for this
                // position, with colors[0] as the background and colors[1] as the text colour.
                int[] colors = mTheme.getContactTextViewColors(position);
                holder.contactPhotoAsText.setVisibility(View.VISIBLE);
                holder.contactPhoto.setVisibility(View.GONE);
                // With no photo the first character of the name is shown; an empty name shows nothing.
                holder.contactPhotoAsText.setText(TextUtils.isEmpty(contactData.name) ? "" : String.valueOf(contactData.name.charAt(0)));
                holder.contactPhotoAsText.setBackgroundColor(colors[0]);
                holder.contactPhotoAsText.setTextColor(colors[1]);
            }

            // The box is checked if either the item's own flag or the id list marks it, so
            // selections loaded from preferences appear ticked.
            holder.isSelectedCheckBox.setChecked(contactData.isSelected);
            if (selectedContacts.isSelected(contactData.id)) {
                holder.isSelectedCheckBox.setChecked(true);
            }
            // addSeparator marks only items with a non-empty name, so the header shows the name's
            // first character exactly as stored, not upper-cased.
            if (contactData.separatorVisibility == SeparatorVisibility.VISIBLE) {
                holder.separatorView.setVisibility(View.VISIBLE);
                holder.separatorView.setText(String.valueOf(contactData.name.charAt(0)));
            } else {
                holder.separatorView.setVisibility(View.GONE);
            }
            return v;

        }

        @Override
        public int getPositionForSection(int section) {
            // Tries the requested section first, then each earlier one down to 0, and returns the
            // first row that matches; if no section matches, it returns row 0. Section 0 matches
            // names starting with any digit from 0 to 9, and every other section matches the
            // character of mSection at that index, both through StringMatcher.match. Unnamed rows
            // are skipped.
            for (int j = section; j >= 0; j--) {
                for (int i = 0; i < getCount(); i++) {
                    if (TextUtils.isEmpty(getItem(i).name)) continue;
                    if (j == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(getItem(i).name.charAt(0)), String.valueOf(k)))
                                return i;
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(getItem(i).name.charAt(0)), String.valueOf(mSection.charAt(j))))
                            return i;
                    }
                }
            }
            return 0;
        }

        public int getSectionForPosition(int position) {
            // Each position is reported as its own section index.
            return position;
        }

        public Object[] getSections() {
            // Returns one single-character string per letter of mSection, in the order the letters
            // were first met in the query.
            String[] sections = new String[mSection.length()];
            for (int i = 0; i < mSection.length(); i++)
                sections[i] = String.valueOf(mSection.charAt(i));
            return sections;
        }
    }

    private class ViewHolder {
        TextView nameTxtView;
        TextView phoneTxtVeiw;
        TextView separatorView;
        CheckBox isSelectedCheckBox;
        ImageView contactPhoto;
        TextView contactPhotoAsText;
    }

    /**
     * Load contacts, saved in SharedPreferences and show in user selection ListView
     */
    public static ArrayList<ContactData> fillWithSavedContactData(Context context, int appWidgetId) {
        // No saved key, or an empty value, gives an empty list. Otherwise split drops the trailing
        // comma, e.g. "5,3," gives ["5","3"], and the ids are resolved in that order.
        SharedPreferences prefs = context.getSharedPreferences(ConfigActivityContacts.PREFS_NAME, 0);
        String buff = prefs.getString(String.format(ConfigActivityContacts.PREFS_SELECTED_IDS_PATTERN, appWidgetId), null);
        ArrayList<ContactData> list;
        if (buff != null) {
            // buff contain id's and last symbol is "," so we need check it
            if (buff.length() < 1) {
                list = new ArrayList<ContactData>();
            } else {
                String[] ids = buff.split(",");
                list = fillContactData(context, ids);
            }
        } else {
            list = new ArrayList<ContactData>();
        }
        return list;
    }

    /**
     * All ids should be located in selectedIds
     *
     * @return list in user prefer order
     */
    public static ArrayList<ContactData> fillContactData(Context context, String[] selectedIds) {
        // Collects one ContactData per phone row whose _ID is among the ids, then rebuilds the
        // list in the order of selectedIds.
        ArrayList<ContactData> savedContactDataList = new ArrayList<ContactData>();
        // Each id is bound to its own ? placeholder rather than written into the query text. An
        // empty array makes makePlaceholders throw.
        Cursor people = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " IN ( " + makePlaceholders(selectedIds.length) + ")",
                selectedIds, null);
        if (people != null && people.moveToFirst()) {
            do {
                ContactData data = ContactsListInflater.getContactDataFromCursor(people);
                savedContactDataList.add(data);
            } while (people.moveToNext());
        }

        ArrayList<ContactData> sortedContactDataList = new ArrayList<ContactData>(savedContactDataList.size());
        // save user sort direction, we need add empty contactData elements
        while (sortedContactDataList.size() < savedContactDataList.size()) {
            sortedContactDataList.add(null);
        }

        for (int i = 0; i < selectedIds.length; i++) {
            // Empty entries are skipped, ids with no fetched row place nothing, and only the first
            // fetched row with a matching id is placed.
            if (!TextUtils.isEmpty(selectedIds[i])) {
                Integer id = Integer.parseInt(selectedIds[i]);
                for (ContactData data : savedContactDataList) {
                    if (data.id == id) {
                        sortedContactDataList.add(Math.min(i, sortedContactDataList.size()), data);
                        break;
                    }
                }
            }
        }

        // clear non selected contacts
        if (sortedContactDataList != null) {
            Iterator<ContactData> it = sortedContactDataList.iterator();
            while (it.hasNext()) {
                ContactData contactData = it.next();
                if (contactData == null) {
                    it.remove();
                }
            }
        }
        return sortedContactDataList;
    }

    /**
     * Builds len question marks separated by commas, e.g. 3 gives "?,?,?". The capacity len*2-1 is
     * exactly that string's length.
     */
    private static String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    private void getContactsWithNumber() {
        // Sorting by display_name keeps mItems, and the separators derived from it, in name order.
        // Rows whose HAS_PHONE_NUMBER is 0 are skipped.
        Cursor curcontacts = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name");
        if (curcontacts != null) {
            while (curcontacts.moveToNext()) {

                if (curcontacts.getInt(curcontacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) != 0) {
                    ContactData data = ContactsListInflater.getContactDataFromCursor(curcontacts);
                    mItems.add(data);

                    // Unnamed contacts stay in the list but add no section letter.
                    if (data.name == null || data.name.length() < 1) continue;

                    // mSection collects each distinct upper-cased first letter once, in the order
                    // first met; for example anna, Bob, alex gives "AB".
                    char firstLetter = data.name.toUpperCase().charAt(0);
                    if (!mSection.contains(String.valueOf(firstLetter)))
                        mSection += firstLetter;
                }

            }
            curcontacts.close();
        }
    }


    /**
     * Returns null if nothing is saved, because "" splits into one empty entry that fails to
     * parse, and also if any entry is not an integer. A trailing comma is harmless because split
     * drops trailing empty strings.
     */
    public static List<Integer> readSavedContacts(Context context, int appWidgetId) {
        String allContacts = context.getSharedPreferences(ConfigActivityContacts.PREFS_NAME, 0)
                .getString(String.format(ConfigActivityContacts.PREFS_SELECTED_IDS_PATTERN, appWidgetId), "");
        String[] selectedContactsArray = allContacts.split(",");
        Integer[] selectedIdsArray = new Integer[selectedContactsArray.length];
        for (int i = 0; i < selectedContactsArray.length; i++) {
            try {
                selectedIdsArray[i] = Integer.parseInt(selectedContactsArray[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return Arrays.asList(selectedIdsArray);
    }
}
