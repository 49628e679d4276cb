/*
 * Sorts contact entries for a lettered index, converting both display names to pinyin through
 * CharacterParser only when their letters tie.
 */
package com.baidu.hi.utils;

import com.baidu.hi.entity.ContactsSelectSort;

import java.util.Comparator;

/** Contacts by index letter (kept in remarkName), "#" last, then by the pinyin of the name. */
public class PinyinComparator implements Comparator<ContactsSelectSort> {
    @Override
    public int compare(ContactsSelectSort a, ContactsSelectSort b) {
        // A null index letter counts as "#", so contacts without one sort into the last group.
        String la = a.getRemarkName() == null ? "#" : a.getRemarkName();
        String lb = b.getRemarkName() == null ? "#" : b.getRemarkName();
        if (!la.equals(lb)) {
            if ("#".equals(la)) {
                return 1;
            }
            if ("#".equals(lb)) {
                return -1;
            }
            // Plain case-sensitive string order between letters, so "B" comes before "a".
            return la.compareTo(lb);
        }
        return CharacterParser.getInstance().toPinyin(a.getDisplayName())
                .compareTo(CharacterParser.getInstance().toPinyin(b.getDisplayName()));
    }
}
