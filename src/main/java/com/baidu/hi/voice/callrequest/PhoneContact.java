/*
 * A phone number with a mutable selected flag; the flag starts false and is the only field that
 * can change after construction.
 */
package com.baidu.hi.voice.callrequest;

public class PhoneContact {
    private final String phone;
    private boolean selected;

    public PhoneContact(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
