/*
 * A contact list that folds phone rows of one contact into a single entry and stores, for each
 * entry, how many call-log rows match its number. add keeps the number with the most calls for
 * each contact id. contains matches by phone row id, and treats a null or nameless entry as
 * already present whenever the list is non-empty.
 */
package com.selvitix.organizer.plugins.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactsList extends ArrayList<ContactData> {

    private static final String TAG = ContactsList.class.getSimpleName();
    private ContentResolver contentResolver;

    public ContactsList(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public boolean contains(Object object) {
        ContactData comparableObject = (ContactData) object;
        for (ContactData savedData : this) {
            if (comparableObject == null || comparableObject.name == null) {
                return true;
            }
            // An id of 0 never matches, so entries without a phone row id are never reported as
            // duplicates.
            if (savedData.id != 0 && savedData.id == comparableObject.id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean add(ContactData contactData) {
        // An entry whose contactId is 0 skips merging and is always appended.
        if (contactData.contactId != 0) {
            for (ContactData addedData : this) {
                if (addedData.contactId == contactData.contactId) {
                    contactData.timeContacted = getCallCount(contactData);
                    // Ties keep the stored number. Example: if the stored entry has 3 calls and
                    // the new one 5, the entry takes the new id, number and count, and the list
                    // size is unchanged.
                    if (addedData.timeContacted < contactData.timeContacted) {
                        addedData.id = contactData.id;
                        addedData.timeContacted = contactData.timeContacted;
                        addedData.phoneNumber = contactData.phoneNumber;
                    }
                    return true;
                }
            }
        }
        contactData.timeContacted = getCallCount(contactData);
        return super.add(contactData);
    }

    private int getCallCount(ContactData data) {
        int count = 0;
        if (TextUtils.isEmpty(data.phoneNumber)) {
            return 0;
        }
        try {
            // Counts call-log rows whose number equals this exact string, so differently formatted
            // numbers are counted apart; an IllegalArgumentException leaves the count at 0.
            Cursor calls = contentResolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.NUMBER + " = ?", new String[]{data.phoneNumber}, null);
            count = calls.getCount();
            calls.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return count;
    }
}
