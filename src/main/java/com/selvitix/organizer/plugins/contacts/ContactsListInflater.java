/*
 * Picks up to 15 contacts for a widget on a background thread and saves their phone row ids in
 * shared preferences. Candidates come from three passes, each run only while fewer than 15 are
 * held. The passes take starred phone rows first, then contacts with a phone ordered by how often
 * they were contacted, then every phone row. ContactsList merges the numbers of one contact, and
 * contains skips entries already held. Once the ids are saved, a broadcast tells listeners that
 * generation has finished.
 */
package com.selvitix.organizer.plugins.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

public class ContactsListInflater {
	private static final String TAG = ContactsListInflater.class.getSimpleName();

    @SuppressLint("NewApi")
	public static void generate(Context context, int mAppWidgetId) {
        // Below Honeycomb nothing runs: no ids are saved and no broadcast is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ContactTaskInflater(context, mAppWidgetId).execute();
        }
	}

	private static void saveSelectedContacts(Context context, int appWidgetId, ArrayList<ContactData> data) {
		StringBuilder buff = new StringBuilder();
		for (ContactData contactData : data) {
			// Each id is followed by a comma, so ids 12 and 40 are stored as "12,40,", and an
			// empty list stores an empty string.
			buff.append(contactData.id).append(",");
		}
        SharedPreferences.Editor settings = context.getSharedPreferences("ContactsPlugin", 0).edit();
		settings.putString(String.format("selected-id-%d", appWidgetId), buff.toString());
		// commit writes synchronously, so the ids are stored before onPostExecute sends the finish
		// broadcast.
		settings.commit();
	}

	/**
	 * Reads a row of the Contacts table: id takes the name's raw contact id, and the lookup key is
	 * kept so the contact's phone rows can be queried.
	 */
	public static ContactData getContactWithLookup(Cursor cur) {
		ContactData data = new ContactData();
		String photo_uri = cur.getString(cur.getColumnIndex(Contacts.PHOTO_URI));
		String name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
		int id = cur.getInt(cur.getColumnIndex(Contacts.NAME_RAW_CONTACT_ID));
		String lookup = cur.getString(cur.getColumnIndex(Contacts.LOOKUP_KEY));
		data.name = name;
		data.photoUri = photo_uri;
		data.id = id;
		data.lookup = lookup;
		return data;
	}

	public static ContactData getContactDataFromCursor(Cursor cur) {
		ContactData data = new ContactData();
		String photo_uri = cur.getString(cur.getColumnIndex(Contacts.PHOTO_URI));
		String name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
		// The normalized number is used when that column exists and holds a value; otherwise the
		// number as entered is read.
		int normalizedNumberColIndex = cur.getColumnIndex(Phone.NORMALIZED_NUMBER);
		String number = null;
		if (normalizedNumberColIndex != -1) {
			number = cur.getString(normalizedNumberColIndex);
		}
		int id = cur.getInt(cur.getColumnIndex(Phone._ID));
		if (number == null) {
			number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
		}
		data.contactId = cur.getInt(cur.getColumnIndex(Phone.CONTACT_ID));
		data.name = name;
		data.phoneNumber = number;
		data.photoUri = photo_uri;
		data.id = id;
		return data;
	}

	private static class ContactTaskInflater extends AsyncTask<Void, Void, Integer> {
		private Context context;
		private int mAppWidgetId;

		private ContactTaskInflater(Context context, int mAppWidgetId) {
			this.context = context;
            this.mAppWidgetId = mAppWidgetId;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ArrayList<ContactData> mContactsList = new ContactsList(context.getContentResolver());
			Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone.STARRED + " = ?", new String[] {"1"}, null);
			if (phones != null) {
				if (phones.moveToFirst()) {
					do {
						ContactData data = getContactDataFromCursor(phones);
						mContactsList.add(data);
					} while (phones.moveToNext() && mContactsList.size() < 15);
				}
				phones.close();
			}
			if ((mContactsList.size() < 15) && Contacts.CONTENT_URI != null && Phone.CONTENT_URI != null) {
				Cursor cur = context.getContentResolver().query(Contacts.CONTENT_URI, null, Contacts.HAS_PHONE_NUMBER + " = ?", new String[] {"1"}, Contacts.TIMES_CONTACTED + " DESC");
				if (cur != null && cur.moveToFirst()) {
					do {
						ContactData data = getContactWithLookup(cur);
						// Only the first phone row of the contact is used; if there is none, data
						// keeps the Contacts row values with contactId 0 and no number.
						phones = context.getContentResolver().query(Phone.CONTENT_URI, null, Contacts.LOOKUP_KEY + " = ?", new String[] {data.lookup}, null);
						if (phones != null) {
							if (phones.moveToFirst()) {
								data = getContactDataFromCursor(phones);
							}
							phones.close();
						}
						if (!mContactsList.contains(data)) {
							mContactsList.add(data);
						}
					} while (cur.moveToNext() && mContactsList.size() < 15);
				}
			}
			if (mContactsList.size() < 15) {
				// No selection or sort order is given, so rows arrive in the provider's default
				// order.
				Cursor allContacts = context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
				if (allContacts != null && allContacts.moveToFirst()) {
					do {
						ContactData data = getContactDataFromCursor(allContacts);
						if (!mContactsList.contains(data)) {
							mContactsList.add(data);
						}
					} while (allContacts.moveToNext() && mContactsList.size() < 15);
				}
			}
			saveSelectedContacts(context, mAppWidgetId, mContactsList);
			return Integer.valueOf(mContactsList.size());
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Runs on the main thread after doInBackground returns; the broadcast carries no
			// extras, not even the widget id.
			context.sendBroadcast(new Intent("com.selvitix.organizer.CONTACTS_GENERATE_FINISH_BROADCAST"));
		}
	}
}
