/*
 * Builds phone-book entries from the stored contacts on each call, with no cache of its own.
 * getContacts turns every row of the contact table into an entry with normalized numbers and a
 * pinyin sort key. findByPhone and searchContacts rebuild that list and scan it. filterContacts
 * and sortContacts work on lists the caller passes in.
 */
package com.baidu.hi.logic;

import android.text.TextUtils;

import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone book of the app's own contacts (type 2 entries; the device's address book gives type
 * 1): every stored contact with a phone or office number, for calls and phone searches.
 */
public final class ContactManager {

    private static final ContactManager INSTANCE = new ContactManager();

    private ContactManager() {
    }

    public static ContactManager getInstance() {
        return INSTANCE;
    }

    /** The app's contacts that have a number, one entry each. */
    public List<ContactEntity> getContacts() {
        List<ContactEntity> list = new ArrayList<>();
        // The whole contact table is read on every call, so each findByPhone or searchContacts
        // call queries it again.
        for (Contact2 contact : ContactManager3.getInstance().queryContacts(null, null, null)) {
            List<String> phones = new ArrayList<>();
            // The mobile number comes before the office number, and the normalized forms are
            // compared, so "010-1234" and "(010)1234" both become "0101234" and yield a single
            // number.
            for (String phone : new String[]{contact.getPhone(), contact.getStaffTel()}) {
                String digits = digits(phone);
                if (!digits.isEmpty() && !phones.contains(digits)) {
                    phones.add(digits);
                }
            }
            if (!phones.isEmpty()) {
                ContactEntity entity = new ContactEntity();
                entity.setType(2);
                entity.setName(contact.getDisplayName());
                entity.setCellphone(phones.toArray(new String[0]));
                // The key is set here so that sortContacts keeps it instead of computing it again.
                entity.sortKey = UtilPinyin.toPinyin(contact.getDisplayName());
                list.add(entity);
            }
        }
        return list;
    }

    /** The app's contact with this number, or null. */
    public ContactEntity findByPhone(String phone) {
        String digits = digits(phone);
        // Input with no digits, '*' or '#' (null, or "abc") matches nothing, so the scan is
        // skipped.
        if (digits.isEmpty()) {
            return null;
        }
        for (ContactEntity entity : getContacts()) {
            for (String number : entity.getCellphone()) {
                // Stored numbers are already normalized, so one equals test is enough; the first
                // entry in table order that holds the number wins.
                if (number.equals(digits)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** The app's contacts whose name, its pinyin or a number holds the keyword. */
    public List<ContactEntity> searchContacts(String keyword) {
        List<ContactEntity> found = new ArrayList<>();
        // The keyword must not be null; names and pinyin are matched without regard to case.
        String key = keyword.toLowerCase();
        for (ContactEntity entity : getContacts()) {
            boolean match = (entity.getName() != null && entity.getName().toLowerCase().contains(key))
                    || (entity.getSortKey() != null && entity.getSortKey().toLowerCase().contains(key));
            for (String number : entity.getCellphone()) {
                // Numbers are matched against the raw keyword, not its digits, so "138 0000" does
                // not match a stored "1380000".
                match = match || number.contains(keyword);
            }
            if (match) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Drops the entries without a number and those whose first number came before. */
    public List<ContactEntity> filterContacts(List<ContactEntity> contacts) {
        List<ContactEntity> kept = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (contacts != null) {
            for (ContactEntity entity : contacts) {
                String[] phones = entity.getCellphone();
                // seen.add is false for a repeat, so only the first entry with a given first
                // number is kept, and the input order stays.
                if (phones != null && phones.length > 0 && !TextUtils.isEmpty(phones[0]) && seen.add(phones[0])) {
                    kept.add(entity);
                }
            }
        }
        return kept;
    }

    /** The entries by the pinyin of their names (a new list). */
    public List<ContactEntity> sortContacts(List<ContactEntity> contacts) {
        List<ContactEntity> sorted = new ArrayList<>();
        if (contacts == null) {
            return sorted;
        }
        for (ContactEntity entity : contacts) {
            if (entity.sortKey == null) {
                // Entries are changed in place; a null name gets the pinyin of an empty string.
                entity.sortKey = UtilPinyin.toPinyin(entity.getName() == null ? "" : entity.getName());
            }
            sorted.add(entity);
        }
        Collections.sort(sorted, new Comparator<ContactEntity>() {
            @Override
            public int compare(ContactEntity a, ContactEntity b) {
                return a.getSortKey().compareToIgnoreCase(b.getSortKey());
            }
        });
        return sorted;
    }

    private static String digits(String phone) {
        StringBuilder sb = new StringBuilder();
        if (phone != null) {
            for (int i = 0; i < phone.length(); i++) {
                char c = phone.charAt(i);
                // Everything else is dropped: "+86 138-0013" becomes "861380013".
                if (Character.isDigit(c) || c == '*' || c == '#') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
