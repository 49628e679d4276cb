/*
 * Reads the device phone book through the contacts content provider, comparing numbers after they
 * are reduced to digits, '*' and '#'. Single-number lookups are memoized in a bounded cache keyed
 * by the normalized number, and the lookup is skipped in corporate mode unless the phone book
 * setting allows it. All methods query the provider synchronously and are meant for worker
 * threads.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.WorkerThread;

import com.baidu.hi.cache.BoundedCache;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.utils.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class ContactsQueryUtil {

    /**
     * Holds up to 1500 entries keyed by normalized number; a miss is stored as null too.
     */
    private static final BoundedCache<String, ContactEntity> cache = new BoundedCache<>(1500);

    @WorkerThread
    public static List<ContactEntity> getPhoneContacts(final Context context) {
        List<ContactEntity> contacts = new ArrayList<>();
        // Without a context or contacts permission the result is an empty list, not null.
        if (context == null || !PermissionManager.hasContactsPermission(context)) {
            return contacts;
        }

        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // No selection is passed, so every phone row is read and filtered in Java.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContactEntity entity = new ContactEntity();
                entity.setType(1);//该联系人为本地通讯录联系人
                entity.setName(cursor.getString(0));
                entity.setCellphone(new String[]{normalizePhone(cursor.getString(1))});
                contacts.add(entity);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return contacts;
    }

    @WorkerThread
    public static ContactEntity findContactByPhone(final Context context, final String phone) {
        ContactEntity entity = null;

        if (EappManager.getInstance().isCorpAuthed() && VoipTimeouts.topmgrShowPhoneBook == 0) {
            // in eapp mode, local contacts are looked up only when topmgrShowPhoneBook is set
            return entity;
        }

        if (context == null || !PermissionManager.hasContactsPermission(context) || phone == null || phone.length() <= 0) {
            return entity;
        }

        String p = normalizePhone(phone);

        // A cached key returns its stored value, which can be null for a number known to be
        // absent.
        if (cache.containsKey(p)) {
            entity = cache.get(p);
            return entity;
        }

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);

        // The first row whose normalized number equals p wins, even if the phone book has later
        // rows with the same number.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String pn = normalizePhone(cursor.getString(1));
                if (pn.equals(p)) {
                    String name = cursor.getString(0);
                    entity = new ContactEntity();
                    entity.setType(1);//该联系人为本地通讯录联系人
                    entity.setName(name);
                    entity.setCellphone(new String[]{pn});
                    break;
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        cache.put(p, entity);  // overwriting so no need check contains

        return entity;
    }

    @WorkerThread
    public static List<ContactEntity> searchContactsByPhone(final Context context, final String phone) {
        List<ContactEntity> entries = new ArrayList<>();

        if (context == null || !PermissionManager.hasContactsPermission(context)) {
            return entries;
        }

        String p = normalizePhone(phone);

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String pn = normalizePhone(cursor.getString(1));
                if (pn.contains(p)) {
                    String name = cursor.getString(0);
                    ContactEntity entity = new ContactEntity();
                    entity.setType(1);
                    entity.setName(name);
                    entity.setCellphone(new String[]{pn});
                    entries.add(entity);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return entries;
    }

    /**
     * Keeps only digits, '*' and '#'; for example "+86 (138) 0013" becomes "861380013", and null
     * or empty input gives "".
     */
    private static String normalizePhone(String phone) {
        String p = "";
        if ((phone != null) && (phone.length() != 0)) {
            StringBuilder phoneBuilder = new StringBuilder();
            int len = phone.length();
            for (int i = 0; i < len; i++) {
                char c = phone.charAt(i);
                // keeps digits (Character.isDigit also accepts non-ASCII digits), '*' and '#'
                if (Character.isDigit(c) || c == '*' || c == '#') {
                    phoneBuilder.append(c);
                }
            }
            p = phoneBuilder.toString();
        }
        return p;
    }
}
