/*
 * Plain holder for one contact row: ids, name, phone, photo, a selection flag, and whether the row
 * starts a new first-letter group.
 */
package com.selvitix.organizer.plugins.contacts;

public class ContactData {

    /**
     * contact _id for query
     */
    public int id;
    /**
     * unique lookup key
     */
    public String lookup;
    public String phoneNumber;
    public String name;
    public String photoUri;
    public boolean isSelected;
    public int contactId;
    public int timeContacted;
    ContactsBook.SeparatorVisibility separatorVisibility = ContactsBook.SeparatorVisibility.GONE;
}
