package com.baidu.hi.eapp.entity;

/** What the signed-in employee may do in the corp (from the corp info the server sends). */
public class CorpPermission {

    /** Manages the corp's apps and may see every member's phone. */
    private boolean topManager;
    /** May place calls to phone numbers (the corp's phone service). */
    private boolean hiPhone;
    /** The corp hides the phone book from its members. */
    private boolean hideContacts;
    /** Members who are offline show as away (status 5) to the others. */
    private boolean hideOffline;
    /** The members may add phone contacts. */
    private boolean phoneContact = true;
    /** The app centre shows the recommended apps category. */
    private boolean recommend;

    public boolean isTopManager() {
        return topManager;
    }

    public void setTopManager(boolean topManager) {
        this.topManager = topManager;
    }

    public boolean isHiPhone() {
        return hiPhone;
    }

    public void setHiPhone(boolean hiPhone) {
        this.hiPhone = hiPhone;
    }

    public boolean isHideContacts() {
        return hideContacts;
    }

    public void setHideContacts(boolean hideContacts) {
        this.hideContacts = hideContacts;
    }

    public boolean isHideOffline() {
        return hideOffline;
    }

    public void setHideOffline(boolean hideOffline) {
        this.hideOffline = hideOffline;
    }

    public boolean isPhoneContact() {
        return phoneContact;
    }

    public void setPhoneContact(boolean phoneContact) {
        this.phoneContact = phoneContact;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }
}
