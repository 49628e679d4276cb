/*
 * Process-wide store of Contact2 objects keyed by their imId, held in one shared concurrent map;
 * getContact returns null for an imid never saved or since removed.
 */
package com.baidu.hi.cache;

import com.baidu.hi.entity.Contact2;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contacts in memory, by imid.
 */
public class ContactCache {

    private static final ContactCache INSTANCE = new ContactCache();

    private final ConcurrentHashMap<Long, Contact2> contacts = new ConcurrentHashMap<>();

    public static ContactCache getInstance() {
        return INSTANCE;
    }

    public Contact2 getContact(long imid) {
        return contacts.get(imid);
    }

    public void saveContacts(List<Contact2> list) {
        for (Contact2 contact : list) {
            // A later contact with the same imId replaces the earlier one.
            contacts.put(contact.imId, contact);
        }
    }

    public void remove(long imid) {
        contacts.remove(imid);
    }
}
