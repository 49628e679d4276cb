/*
 * Sequenced response carrying a list of Contact2 entries and an integer level. It also has an
 * active flag that only code in this package can set.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.entity.Contact2;

import java.util.List;

public class ContactListResponse extends SeqResponse {
    private boolean active;
    private int level;
    private List<Contact2> contacts;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public List<Contact2> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact2> contacts) {
        this.contacts = contacts;
    }
}
