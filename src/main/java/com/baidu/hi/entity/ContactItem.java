/*
 * UI-side item for a contact list row, holding ids, type, avatar head, name, selection flag and
 * the bound View. The constructor fills only id, type and head; every other field is assigned
 * directly.
 */
package com.baidu.hi.entity;

import android.view.View;

public class ContactItem {

    public boolean selected;
    /**
     * A separate field from imid below: getImId reads this one and getImid reads imid, so each
     * must be filled for the getter a caller uses.
     */
    public long imId;
    public int type;
    public String head;
    public long id;
    /**
     * Holds the row's View reference, set through setView, so the item keeps that view reachable
     * while it lives.
     */
    public View view;
    public long key;
    public long imid;
    public String name;
    public long contactId;
    public long uid;

    /**
     * Leaves imId, imid, name, key, contactId, uid and view at 0 or null.
     */
    public ContactItem(long id, int type, String head) {
        this.id = id;
        this.type = type;
        this.head = head;
    }

    public long getContactId() {
        return contactId;
    }

    public String getHead() {
        return head;
    }

    public long getId() {
        return id;
    }

    public long getImId() {
        return imId;
    }

    public long getImid() {
        return imid;
    }

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public long getUid() {
        return uid;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
