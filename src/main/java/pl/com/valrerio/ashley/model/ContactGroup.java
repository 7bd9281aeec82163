/*
 * Keeps contacts in the order they were added, with no duplicate check, so adding one twice lists
 * it twice. getContactList hands out the live list, and changes made through it show in
 * getContactListCount.
 */
package pl.com.valrerio.ashley.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts in the order they were added, which is the order of the contact list rows.
 */
public class ContactGroup {

    private final List<Contact> contactList = new ArrayList<>();

    public void addContact(Contact contact) {
        contactList.add(contact);
    }

    public List<Contact> getContactList() {
        return contactList;
    }

    public int getContactListCount() {
        return contactList.size();
    }
}
